/*
 * Wraps an EditText and a clear button in one inflated layout, keeping the button visible only
 * while the field has focus and holds text. The XML constructor copies hint, IME options and input
 * type from styled attributes onto the inner field. setText and setClearBtnVisible let callers set
 * the button's visibility directly.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblanor.erp.R;

public class BCEditText extends RelativeLayout {
	LayoutInflater inflater = null;
	EditText edit_text;
	ImageView btn_clear;
	public BCEditText(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		initViews();
	}
	
	public BCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditTx);
		initViews();
		try {
			// Index 0 is read as the hint, 1 as IME options (default IME_ACTION_NEXT) and 2 as
			// input type (default plain text); any exception while applying them is only printed,
			// leaving the field's defaults.
			String ht = attributes.getString(R.styleable.ClearableEditTx_hint);
			edit_text.setHint(ht);
			int tp = attributes.getInt(R.styleable.ClearableEditTx_inputType, InputType.TYPE_CLASS_TEXT);
			edit_text.setInputType(tp);
			int imeOptions = attributes.getInt(R.styleable.ClearableEditTx_imeOptions, EditorInfo.IME_ACTION_NEXT);
			edit_text.setImeOptions(imeOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		attributes.recycle();
	}
	public BCEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
		initViews();
	}
	void initViews() {
		inflater.inflate(R.layout.clear_edit_text, this, true);
		edit_text = (EditText)findViewById(R.id.clearable_edit);
		btn_clear = (ImageView)findViewById(R.id.clearable_button_clear);
		// Starts hidden because the field is empty before any text is set.
		btn_clear.setVisibility(View.INVISIBLE);
		initClearBtn();
		
		edit_text.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the button even when text remains; gaining focus shows it
				// only for non-empty text.
				if (!hasFocus) {
					btn_clear.setVisibility(View.INVISIBLE);
				} else {
					if (edit_text.getText().length() > 0)
						btn_clear.setVisibility(View.VISIBLE);
					else
						btn_clear.setVisibility(View.INVISIBLE);
				}

			}
		});
		
		
		
		edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Fires for every edit, including programmatic setText calls, so clearing to empty
				// hides the button.
				if (s.length() > 0)
					btn_clear.setVisibility(View.VISIBLE);
				else
					btn_clear.setVisibility(View.INVISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s)  {}});
	}
	/**
	 * Only wires the clear button's click; emptying the text then triggers the watcher, which
	 * hides the button.
	 */
	void initClearBtn() {
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit_text.setText("");
			}
		});
	}
	
	public Editable getText() {
		return edit_text.getText();
	}
	public void setText(String s) {
		edit_text.setText(s);
		// The watcher shows the button for non-empty text, so this hides it again: setText("abc")
		// leaves the button invisible until the next edit or focus gain.
		setClearBtnVisible(false);
	}
	public EditText getEditText() {
		return edit_text;
	}
	public void setClearBtnVisible(boolean v) {
		if (!v) btn_clear.setVisibility(View.INVISIBLE);
		else btn_clear.setVisibility(View.VISIBLE);
	}
	
}
