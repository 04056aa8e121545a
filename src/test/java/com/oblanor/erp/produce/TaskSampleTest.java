/*
 * Tests the production task and sample screens under Robolectric, each opened from the functions
 * page after login. Each list is checked row by row against the server's stored rows for its
 * period. A current row is then added through addNow() and must appear after a refresh. Opening a
 * row leads to a three-tab task screen or a sample detail screen, with further detail screens
 * reached by button label. Server data is read and written only while holding the server's lock.
 */
package com.oblanor.erp.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.R;
import com.oblanor.erp.host.ErpCase;
import com.oblanor.erp.product.QuerySampleMaterialDetail;
import com.oblanor.erp.product.QuerySampleSpecsDetail;
import com.oblanor.erp.product.QueryTaskColorSizeDetail;

import erpserver.ErpServer;

import java.util.List;

import org.junit.Test;

/** Issue 8: production tasks and samples, from the functions page through every tab and detail screen. */
public class TaskSampleTest extends ErpCase {

	@Test
	public void tasksOfThePeriodOpenTheirThreeTabs() {
		QueryProduceTaskActivity q = openFunction(login(), "生产");
		ListView list = (ListView) q.findViewById(R.id.list_view);
		// The list fills asynchronously, so the rows are read only once its count matches the
		// stored 7-day tasks.
		waitFor(() -> list.getAdapter().getCount() == stored("tasks", 7).size());
		assertEquals("生产： 最近7天", ((Button) q.findViewById(R.id.spinner)).getText().toString());
		List<JSONObject> tasks = stored("tasks", 7);
		for (int i = 0; i < tasks.size(); i++) {
			View row = row(list, i);
			assertEquals(tasks.get(i).getString("code"), text(row, R.id.item_sn));
			assertEquals(tasks.get(i).getString("name"), text(row, R.id.item_name));
			// The expected status image comes from the activity's own static status mapping.
			int img = QueryProduceTaskActivity.getImgIdByStatus(tasks.get(i).getString("status"));
			assertEquals(img, resId(row.findViewById(R.id.item_img_state).getBackground()));
		}

		pickPeriod(q, 2);
		waitFor(() -> list.getAdapter().getCount() == stored("tasks", 30).size());
		assertEquals("生产： 最近30天", ((Button) q.findViewById(R.id.spinner)).getText().toString());

		// The copy is of the collection's first row with code NEW-1; after the refresh it must be
		// row 0, shown by its code.
		addNow("tasks", "code", "NEW-1");
		q.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == stored("tasks", 30).size());
		assertEquals("NEW-1", text(row(list, 0), R.id.item_sn));

		JSONObject task = null;
		int at = 0;
		for (JSONObject t : stored("tasks", 30)) {
			// The first task with stock records is picked so the record tab has rows to compare;
			// at is its row position.
			if (t.getJSONArray("stock_records") != null && !t.getJSONArray("stock_records").isEmpty()) {
				task = t;
				break;
			}
			at++;
		}
		list.performItemClick(row(list, at), at, at);
		TaskTabActivity tab = next(q);
		// The tab title shows the task's sn, while the list row shows its code.
		assertEquals("生产单号: " + task.getString("sn"), text(tab, R.id.title_name));
		TabHost host = tab.getTabHost();
		assertEquals(3, host.getTabWidget().getTabCount());

		TaskBasicActivity basic = (TaskBasicActivity) tab.getLocalActivityManager().getActivity("basic");
		View b = basic.getWindow().getDecorView();
		JSONArray specs = task.getJSONArray("spec_lines");
		int num = 0, fin = 0, in = 0;
		for (Object x : specs) {
			// The basic tab shows totals over all spec lines of num, finish_num and in_num.
			num += ((JSONObject) x).getIntValue("num");
			fin += ((JSONObject) x).getIntValue("finish_num");
			in += ((JSONObject) x).getIntValue("in_num");
		}
		assertEquals(task.getString("brand"), text(b, R.id.brand));
		assertEquals(task.getString("name"), text(b, R.id.name));
		assertEquals(task.getString("code"), text(b, R.id.code));
		assertEquals(task.getString("i_type"), text(b, R.id.i_type));
		assertEquals("" + num, text(b, R.id.num));
		// substring(5, 10) keeps the month and day of a "yyyy-MM-dd…" string.
		assertEquals(task.getString("start_time").substring(5, 10), text(b, R.id.produce_start));
		assertEquals(task.getString("end_time").substring(5, 10), text(b, R.id.produce_finish));
		assertEquals("" + fin, text(b, R.id.num_finished));
		assertEquals("" + in, text(b, R.id.num_stocked));
		click(basic, "颜色尺码");
		QueryTaskColorSizeDetail cs = next(basic);
		ListView csList = (ListView) cs.findViewById(R.id.task_color_size_list_view);
		// The colour/size list has one extra row at position 0, so spec line i is row i + 1.
		assertEquals(specs.size() + 1, csList.getAdapter().getCount());
		for (int i = 0; i < specs.size(); i++) {
			JSONObject l = specs.getJSONObject(i);
			View r = row(csList, i + 1);
			assertEquals(l.getString("code"), text(r, R.id.code));
			assertEquals(l.getString("color"), text(r, R.id.color));
			assertEquals(l.getString("spec"), text(r, R.id.spec));
			assertEquals(l.getString("num"), text(r, R.id.num));
			// The finished and stocked counts share one field as "finish/in".
			assertEquals(l.getString("finish_num") + "/" + l.getString("in_num"), text(r, R.id.finish_stock_num));
		}

		// Tab 1 hosts "material" and tab 2 "order_log"; each activity exists only after its tab is
		// tapped.
		host.getTabWidget().getChildTabViewAt(1).performClick();
		Activity material = tab.getLocalActivityManager().getActivity("material");
		assertTrue(material instanceof TaskMaterialActivity);
		ListView mList = (ListView) material.findViewById(R.id.list);
		JSONArray lines = task.getJSONArray("lines");
		assertEquals(lines.size(), mList.getAdapter().getCount());
		for (int i = 0; i < lines.size(); i++) {
			JSONObject l = lines.getJSONObject(i);
			View r = row(mList, i);
			assertEquals(l.getString("code"), text(r, R.id.code));
			assertEquals(l.getString("name"), text(r, R.id.name));
			assertEquals(l.getString("num"), text(r, R.id.num));
			assertEquals(l.getString("unit"), text(r, R.id.unit));
		}

		host.getTabWidget().getChildTabViewAt(2).performClick();
		Activity records = tab.getLocalActivityManager().getActivity("order_log");
		assertTrue(records instanceof TaskMaterialRecordActivity);
		ListView rList = (ListView) records.findViewById(R.id.list);
		JSONArray recs = task.getJSONArray("stock_records");
		assertEquals(recs.size(), rList.getAdapter().getCount());
		for (int i = 0; i < recs.size(); i++) {
			JSONObject l = recs.getJSONObject(i);
			View r = row(rList, i);
			// Each record row shows the month and day of the record's time.
			assertEquals(l.getString("time").substring(5, 10), text(r, R.id.date));
			assertEquals(l.getString("name"), text(r, R.id.name));
			assertEquals(l.getString("num"), text(r, R.id.num));
		}
	}

	@Test
	public void samplesOfThePeriodOpenDetailSpecsAndMaterials() {
		QuerySampleActivity q = openFunction(login(), "打样");
		ListView list = (ListView) q.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == stored("samples", 7).size());
		List<JSONObject> samples = stored("samples", 7);
		for (int i = 0; i < samples.size(); i++) {
			// The list shows "DY" plus the sample's sn.
			assertEquals("DY" + samples.get(i).getString("sn"), text(row(list, i), R.id.sn_show));
			assertEquals(samples.get(i).getString("name"), text(row(list, i), R.id.name));
		}

		// Period index 0 corresponds to stored(..., 1), the screen's shortest period.
		pickPeriod(q, 0);
		waitFor(() -> list.getAdapter().getCount() == stored("samples", 1).size());
		assertEquals("打样： 今天", ((Button) q.findViewById(R.id.spinner)).getText().toString());

		addNow("samples");
		q.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == stored("samples", 1).size());
		// addNow() gives the new sample sn 99990101001, so the refreshed list must start with it.
		assertEquals("DY99990101001", text(row(list, 0), R.id.sn_show));

		int at = list.getAdapter().getCount() - 1;
		// The last row of today's list is matched to the stored sample at the same index.
		JSONObject sample = stored("samples", 1).get(at);
		list.performItemClick(row(list, at), at, at);
		SampleDetailActivity d = next(q);
		View v = d.getWindow().getDecorView();
		String user = null;
		synchronized (server) {
			// The detail screen shows the name of the user whose _id equals the sample's userid.
			for (Object u : server.data().getJSONArray("users")) {
				if (((JSONObject) u).getString("_id").equals(sample.getString("userid")))
					user = ((JSONObject) u).getString("name");
			}
		}
		assertEquals("单号:DY" + sample.getString("sn"), text(v, R.id.title));
		assertEquals(sample.getString("c_name"), text(v, R.id.c_name));
		assertEquals(sample.getString("name"), text(v, R.id.name));
		assertEquals("￥" + sample.getString("price"), text(v, R.id.price));
		assertEquals(sample.getString("num"), text(v, R.id.num));
		assertEquals(sample.getString("created_at").substring(5, 10), text(v, R.id.create_time));
		assertEquals(sample.getString("maker"), text(v, R.id.ptn_maker));
		assertEquals(sample.getString("lathe"), text(v, R.id.ptn_lathe));
		assertEquals(user, text(v, R.id.userid));

		click(d, "规格");
		QuerySampleSpecsDetail specs = next(d);
		ListView sList = (ListView) specs.findViewById(R.id.spec_list_view);
		JSONArray sp = sample.getJSONArray("specs");
		// As on the task screen, the spec list has one extra row first; each spec is a [title,
		// value] array.
		assertEquals(sp.size() + 1, sList.getAdapter().getCount());
		for (int i = 0; i < sp.size(); i++) {
			assertEquals(sp.getJSONArray(i).getString(0), text(row(sList, i + 1), R.id.item_title));
			assertEquals(sp.getJSONArray(i).getString(1), text(row(sList, i + 1), R.id.item_value));
		}

		click(d, "物料");
		QuerySampleMaterialDetail mats = next(d);
		ListView mList = (ListView) mats.findViewById(R.id.material_list_view);
		JSONArray lines = sample.getJSONArray("lines");
		assertEquals(lines.size(), mList.getAdapter().getCount());
		for (int i = 0; i < lines.size(); i++) {
			JSONObject l = lines.getJSONObject(i);
			View r = row(mList, i);
			// Each material row prefixes its values with fixed labels, and the price with "￥".
			assertEquals("名称:" + l.getString("name"), text(r, R.id.name));
			assertEquals("供应商:" + l.getString("pv_name"), text(r, R.id.pv_name));
			assertEquals("规格:" + l.getString("spec"), text(r, R.id.spec));
			assertEquals("单位:" + l.getString("unit"), text(r, R.id.unit));
			assertEquals("数量:" + l.getString("num"), text(r, R.id.num));
			assertEquals("单价:￥" + l.getString("price"), text(r, R.id.price));
		}
	}

	@Test
	public void searchNarrowsTasksAndSamples() {
		ProduceHomeTabActivity home = login();
		QueryProduceTaskActivity q = openFunction(home, "生产");
		waitFor(() -> ((ListView) q.findViewById(R.id.list_view)).getAdapter().getCount() == stored("tasks", 7).size());
		// The second task's name must match only that task, or the single-hit assert fails.
		JSONObject task = stored("tasks", 7).get(1);
		((EditText) q.findViewById(R.id.search_txt)).setText(task.getString("name"));
		ListView found = (ListView) q.findViewById(R.id.list_view);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(task.getString("code"), text(row(found, 0), R.id.item_sn));
		found.performItemClick(row(found, 0), 0, 0);
		TaskTabActivity tab = next(q);
		assertEquals("生产单号: " + task.getString("sn"), text(tab, R.id.title_name));

		QuerySampleActivity s = openFunction(home, "打样");
		ListView all = (ListView) s.findViewById(R.id.list_view);
		waitFor(() -> all.getAdapter().getCount() == stored("samples", 7).size());
		JSONObject sample = stored("samples", 7).get(1);
		// The unfiltered row's time is read before searching. Search hits use other view ids (sn,
		// create_time) than the full list (sn_show, created_at), yet must show the same time.
		String time = text(row(all, 1), R.id.created_at);
		((EditText) s.findViewById(R.id.search_txt)).setText(sample.getString("c_name"));
		ListView hits = (ListView) s.findViewById(R.id.list_view);
		assertEquals(1, hits.getAdapter().getCount());
		assertEquals("DY" + sample.getString("sn"), text(row(hits, 0), R.id.sn));
		assertEquals(sample.getString("name"), text(row(hits, 0), R.id.name));
		assertEquals(time, text(row(hits, 0), R.id.create_time));
		hits.performItemClick(row(hits, 0), 0, 0);
		SampleDetailActivity d = next(s);
		assertEquals("单号:DY" + sample.getString("sn"), text(d, R.id.title));
	}

	/** Stores a copy of the collection's first row, made now with sn 99990101001 and the given key/value pairs. */
	private void addNow(String name, String... fields) {
		synchronized (server) {
			// Each new row starts as a copy of the collection's first row, so it has every field
			// the screens read.
			JSONObject r = (JSONObject) server.data().getJSONArray(name).getJSONObject(0).clone();
			r.put("sn", "99990101001");
			r.put("created_at", ErpServer.now());
			// Extra fields come as key, value pairs; an odd count ends in
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < fields.length; i += 2)
				r.put(fields[i], fields[i + 1]);
			server.data().getJSONArray(name).add(r);
		}
	}
}
