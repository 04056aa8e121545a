/*
 * Shows two grids of tappable tiles, one for colors and one for sizes, built from the color and
 * spec template arrays in the application's base data. onCreate loads those arrays first, then
 * reads an earlier color-size JSON array from the intent extra, then binds one adapter to each
 * grid. Both adapters read the activity's arrays directly, so the arrays must be set before the
 * adapters are attached. Each tile is a BlockTextView that switches its own selected look when
 * tapped.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.HashSet;

public class ProductColorSizeSettingActivity extends Activity {
	

	private GridView colorGrid, sizeGrid;
	/**
	 * Rows of the base templates; each row is itself a JSON array whose element at index 1 is the
	 * label shown on a tile.
	 */
	private JSONArray colorArraysBaseData,sizeArraysBaseData;
	private JSONArray currentColorSizeArrays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_product_color_size_setting);
		initBaseColorSizeData();
		//上一次配色,可能为空
		Intent intent = getIntent();
		String colorSizeJson = intent.getStringExtra("COLOR_SIZE_OBJECT");
		currentColorSizeArrays = JSONObject.parseArray(colorSizeJson);
		
		colorGrid = (GridView) findViewById(R.id.colorGrid);
		sizeGrid = (GridView) findViewById(R.id.sizeGrid);
		
		colorGrid.setAdapter(new ColorAdapter());
		sizeGrid.setAdapter(new SizeAdapter());
		
		
	}
	
	/**
	 * Reads industry_spec_templates from the application's base data, which must already be
	 * loaded; getCount and getView on both adapters depend on the two arrays set here.
	 */
	private void initBaseColorSizeData(){
		//颜色和规格的基本数据,获取基本数据
		JSONObject baseData = AbladeApp.getInstance().mBaseData;
		JSONObject industry_spec_templates = baseData.getJSONObject("industry_spec_templates");
		colorArraysBaseData = industry_spec_templates.getJSONArray("color");
		sizeArraysBaseData = industry_spec_templates.getJSONArray("spec");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_color_size_setting, menu);
		return true;
	}

	/*
	 * 自定义按钮控件
	 */
	private class BlockTextView extends TextView {

		/**
		 * The look of this view; the selection itself is kept by position in its adapter's set, so
		 * it stays with its color or size when the view is recycled. Nothing writes it back to the
		 * color or size arrays.
		 */
		private boolean isSelected;
		private int position;
		private HashSet<Integer> selection;
		
		@SuppressWarnings("deprecation")
		public BlockTextView(Context c) {
			super(c);
			// 初始化按钮背景为红色
			this.setBackgroundColor(Color.RED);

			// 注册监听器 当用户点击选中或不选中时会切换
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps alternate between the two drawables: the first tap selects and the next
					// one restores the unselected look.
					if (isSelected == false) {// 点选 
						BlockTextView.this
								.setBackgroundResource(R.anim.product_shape_rounded_rectangle_selected);
						isSelected = true;
						selection.add(position);
					} else {// 取消点选
						BlockTextView.this
								.setBackgroundResource(R.anim.product_shape_rounded_rectangle_unselected);
						isSelected = false;
						selection.remove(position);
					}

				}
			});
		}

		/**
		 * Binds the view to a position of its grid and shows that position's selection; a recycled
		 * view drops the look of the row it showed before.
		 */
		void bind(int position, HashSet<Integer> selection) {
			this.position = position;
			this.selection = selection;
			if (selection.contains(position) != isSelected) {
				setBackgroundResource(isSelected ? R.anim.product_shape_rounded_rectangle_unselected
						: R.anim.product_shape_rounded_rectangle_selected);
				isSelected = !isSelected;
			}
		}
	}

	
	/*
	 * 颜色适配器
	 */
	public class ColorAdapter extends BaseAdapter { 
		private HashSet<Integer> selection = new HashSet<Integer>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BlockTextView view; 
			if (convertView == null) {// 如果没有缓存，创建并配置一个新的视图
				view = new BlockTextView(ProductColorSizeSettingActivity.this);
				// Size and gravity are set only when the view is new, because a recycled
				// convertView already carries them.
				view.setLayoutParams(new GridView.LayoutParams(160, 50));
				view.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				// A recycled tile is rebound below to its new color's text and selection.
				view = (BlockTextView) convertView;  
			}
			
			JSONArray colorInfo = (JSONArray) colorArraysBaseData.get(position);
			view.setText(colorInfo.getString(1));
			view.bind(position, selection);
			return view;
		}

		@Override
		public final int getCount() {
			// One tile per template row, so the grid grows with the base data.
			return colorArraysBaseData.size();
		}

		@Override
		public final Object getItem(int position) {
			return colorArraysBaseData.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
	}
	
	/*
	 * 规格适配器
	 */
	public class SizeAdapter extends BaseAdapter { 
		private HashSet<Integer> selection = new HashSet<Integer>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			BlockTextView view;
			if (convertView == null) {// 如果没有缓存，创建并配置一个新的视图
				view = new BlockTextView(ProductColorSizeSettingActivity.this);
				view.setLayoutParams(new GridView.LayoutParams(160, 50));// px
				view.setGravity(Gravity.CENTER_HORIZONTAL);
				// New color tiles keep the red background from the constructor, but new size tiles
				// start with the unselected drawable.
				view.setBackgroundResource(R.anim.product_shape_rounded_rectangle_unselected);
			} else {
				view = (BlockTextView) convertView;  
			}
			
			JSONArray sizeInfo = (JSONArray) sizeArraysBaseData.get(position);
			view.setText(sizeInfo.getString(1));
			view.bind(position, selection);
			return view;
		}

		@Override
		public final int getCount() {
			return sizeArraysBaseData.size();
		}

		@Override
		public final Object getItem(int position) {
			return sizeArraysBaseData.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
	}

}
