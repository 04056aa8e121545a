/*
 * Lists videos from the app-wide mVideos array and plays the one tapped in an external mp4 player.
 * updateData flattens each array element into a map row in mData, and a SimpleAdapter built in
 * initList binds the name and type of each row. onCreate fills the data, builds the list, then
 * schedules one more updateData after 2 seconds; onNewIntent and onRefresh also rebuild the rows.
 */
package com.oblanor.erp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoActivity extends Activity implements AdapterView.OnItemClickListener {
    private final String TAG = "VideoActivity";
    private ListView mListView;
    private SimpleAdapter mAdapter = null;
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    private ProgressBar mProgressBar;
    private ImageView mRefreshBtn;

    /**
     * Created on the main thread, so the delayed refresh runs there and may touch the adapter and
     * views.
     */
    private Handler video_content = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
					updateData();
                    break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        initRefreshBtn();
        // Runs before initList, while mAdapter is still null; the rows land in mData, which
        // initList then binds.
        updateData();
        initList();
        // A second pass 2 s later picks up mVideos if it was still null during onCreate.
        video_content.sendEmptyMessageDelayed(0, 2000);
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	updateData();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }
    private void updateData() {
		JSONArray videos = null;
		// With no video data this returns before clearing, so rows already in the list are kept.
		if (AbladeApp.getInstance().mVideos != null) {
			videos = AbladeApp.getInstance().mVideos;
		} else
			return;
		mData.clear();
		for (Object o : videos) {
			JSONObject jo = (JSONObject) o;
			HashMap<String, Object> _kv = new HashMap<String, Object>();
			_kv.putAll(jo);
			HashMap<String, Object> kv = new HashMap<String, Object>();
			// Each element is a one-key wrapper whose value is the real record; for {"v1":
			// {"name": "A", "type": "mp4", "addr": "..."}} the row becomes name, type and addr.
			// With more than one key, HashMap order decides which value is taken.
			kv.putAll((JSONObject) _kv.values().iterator().next());
			mData.add(kv);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
    }
    private void initList() {
        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new SimpleAdapter(this, mData, R.layout.simple_list_item_video,
            new String[] { "name", "type" },
            new int[] { R.id.name, R.id.type });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
       try {
            // A row with no addr fails at toString; that error, like a missing video player, ends
            // in the catch below.
            String url = ((String)((HashMap<String, Object>)mListView.getItemAtPosition(position)).get("addr")).toString();
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Log.v("URI:::::::::", uri.toString());
            // The mp4 MIME type limits the choice to apps that declare they play that type.
            intent.setDataAndType(uri, "video/mp4");
            startActivity(intent);
            } catch(Exception e) {
              Log.e(TAG, e.getMessage());
            }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    private void initRefreshBtn () {
        mProgressBar = (ProgressBar)findViewById(R.id.refresh_progress);
        mRefreshBtn  = (ImageView)findViewById(R.id.refresh_btn);
    }
    private void waiting() {
        mProgressBar.setVisibility(View.VISIBLE);
        mRefreshBtn.setVisibility(View.GONE);
    }
    private void hideWaiting() {
        mProgressBar.setVisibility(View.GONE);
        mRefreshBtn.setVisibility(View.VISIBLE);
    }

    public void onRefresh (View v) {
        // Reloads the list from the videos array of mBaseData, replacing whatever mVideos held
        // before.
        AbladeApp.getInstance().mVideos = AbladeApp.getInstance().mBaseData.getJSONArray("videos");
        waiting();
        updateData();
        mAdapter.notifyDataSetChanged();
        hideWaiting();
    }
}
