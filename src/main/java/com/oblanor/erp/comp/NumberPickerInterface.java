/*
 * Callback receiving a picker's previous value and its newly entered, range-clamped value.
 */
package com.oblanor.erp.comp;

public interface NumberPickerInterface {
	public void onValueChange(int old_value, int current_value) ;
}
