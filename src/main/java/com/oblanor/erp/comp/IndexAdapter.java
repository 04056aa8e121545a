/*
 * SimpleAdapter given the key its rows are ordered by. The callers sort the data list themselves
 * before notifying the adapter, so the key is not used here.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class IndexAdapter extends SimpleAdapter {
	public IndexAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, String key) {
		super(context, data, resource, from, to);
	}
}
