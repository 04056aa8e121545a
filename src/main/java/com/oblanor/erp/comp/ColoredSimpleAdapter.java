/*
 * SimpleAdapter that, after the normal data binding, paints each row's "head" view by position.
 * Rows 0, 1 and 2 get yellow, green and blue drawables, and every later row gets black.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.oblanor.erp.R;

import java.util.List;
import java.util.Map;

public class ColoredSimpleAdapter extends SimpleAdapter{
	static int index = 0;
	Context ctxt;
	Drawable drawable;
	public ColoredSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.ctxt = context;
	}
	/**
	 * Writes the shared drawable field, which getView reads right after; each call loads the
	 * drawable from resources anew.
	 */
	private void setDrawable(int position)
	{
		switch(position)
		{
		case 0:
			drawable = ctxt.getResources().getDrawable(R.drawable.yellow);
			break;
		case 1:
			drawable = ctxt.getResources().getDrawable(R.drawable.green);
			break;
		case 2:
			drawable = ctxt.getResources().getDrawable(R.drawable.blue);
			break;	
		default:
			drawable = ctxt.getResources().getDrawable(R.drawable.black);
			break;	
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);
		
		// Every row layout must contain a view with id head.
		View hd = view.findViewById(R.id.head);
		setDrawable(position);
		hd.setBackgroundDrawable(drawable);
		
		return view;

	}
}
