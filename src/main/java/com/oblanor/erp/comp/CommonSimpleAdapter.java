/*
 * Plain SimpleAdapter shared by the list screens; subclasses override getView to decorate rows.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class CommonSimpleAdapter extends SimpleAdapter {
	public CommonSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
}
