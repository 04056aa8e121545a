/*
 * Base of the screens that show one list of title rows. The subclass sets its layout before
 * calling super.onCreate; onCreate then finds the "list" ListView, gives it the adapter from
 * createSimpleAdapter and either fetches the data (isNeedFetchData) or builds the list from
 * cached data by calling onFetchDataDone(null). Replies of requests that pass this activity as
 * callback reach onFetchDataDone; errors and faults hide the progress dialog and show the
 * message.
 */
package com.oblanor.erp.comp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SimpleListViewActivity extends Activity implements BCHttpResultInterface {
	protected ListView mListView;
	protected ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mAdapter;
	private ProgressDialog mDialog;

	protected abstract SimpleAdapter createSimpleAdapter();
	protected abstract boolean isNeedFetchData();
	protected abstract void fetchData();
	/**
	 * result is the reply of fetchData, or null when the list is to be built from cached data.
	 */
	protected abstract void onFetchDataDone(JSON result);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = createSimpleAdapter();
		mListView.setAdapter(mAdapter);
		if (isNeedFetchData()) {
			waiting();
			fetchData();
		} else {
			onFetchDataDone(null);
		}
	}

	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	protected void waiting() {
		hideWaiting();
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	protected void hideWaiting() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		onFetchDataDone(result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		new AlterDialogException(this, errorMsg);
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, faultMsg);
	}
}
