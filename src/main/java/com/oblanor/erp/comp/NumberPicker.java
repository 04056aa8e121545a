/*
 * Integer picker made of decrement and increment images around an editable field, bounded by
 * limits set in init. The buttons step the held value and rewrite the text. A text watcher parses
 * each edit, clamps it into range and reports the old and new values through
 * NumberPickerInterface.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblanor.erp.R;

public class NumberPicker extends RelativeLayout {
	  private int mMin;
	  private int mMax;
	  private int mValue;
	  private ImageView mDec;
	  private ImageView mInc;
	  private EditText mInput;
	  /**
	   * Only this constructor inflates the layout and finds the child views; the one-argument
	   * constructor leaves them null, so init works only on instances built from XML.
	   */
	  public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_h_picker, this, true);
		mDec = (ImageView)findViewById(R.id.btn_dec);
		mInc = (ImageView)findViewById(R.id.btn_inc);
		mInput = (EditText)findViewById(R.id.value);
	  }
	  public  NumberPicker(Context context) {
		  super(context);
	  }
	  /**
	   * Must be called before use. It sets the range and starting value and installs all
	   * listeners, so calling it again adds another text watcher.
	   */
	  public void init(int min , int max , int dft, final NumberPickerInterface cb)
	  {
		  final NumberPickerInterface call_back = cb;
		  mMin = min;
		  mMax = max;
		  assert(dft >= min && dft <= max);
		  mValue = dft;
		  mInput.setText(mValue + "");
		  // Clickability is decided once, here, from the starting value.
		  if (this.getValue() == min) mDec.setClickable(false);
		  else  mDec.setClickable(true);
		  if (this.getValue() == max) mInc.setClickable(false);
		  else  mInc.setClickable(true);

		  mDec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at mMin; the text change then triggers the watcher below.
				if (mValue != mMin)
				{
					mValue --;
					mInput.setText(mValue+"");
				}
			}
		  });
		  mInc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mValue < mMax) 
				{
					mValue ++;
					mInput.setText(mValue+"");
				}
			}
		});

		  mInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				String value = s.toString();
				if (value.length() == 0) return;
				// Text is clamped: with range 1..10, typing 25 reports 10 and 0 reports 1; empty
				// or non-numeric text reports nothing.
				int new_value = mMax;
				try {
					new_value  = Integer.parseInt(value);
					if (new_value > mMax ) new_value = mMax;
					else if (new_value < mMin) new_value = mMin;
				} 
				catch (NumberFormatException e)
				{
					return;
				}
				if (call_back != null)
				{
					// Typed edits leave mValue unchanged, so old_value is the last value the
					// buttons set.
					call_back.onValueChange(mValue,new_value);
				}				
			}
		});
	  }
	  /**
	   * Reads the displayed text rather than mValue, and throws NumberFormatException if the field
	   * is empty or non-numeric.
	   */
	  public int getValue()
	  {
		  return Integer.parseInt(mInput.getText().toString());
	  }
}
