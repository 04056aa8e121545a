/*
 * Exercises the app's product screens end to end under Robolectric against the test server
 * inherited from ErpCase, checking each screen against the server's product list. Each test logs
 * in, opens the 产品 function and moves through the app by clicking rows and buttons, then takes the
 * activity each click started with next. Replies arrive on another thread, so results are polled
 * with waitFor. Photos are small one-colour bitmaps in a temporary folder, handed to the app
 * through the Media provider, which maps gallery Uris to file paths, or copied to the camera's
 * output Uri. Server data is read and changed inside synchronized(server) blocks.
 */
package com.oblanor.erp.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.comp.ImagePagerActivity;
import com.oblanor.erp.host.ErpCase;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunUtils;

import erpserver.ErpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Products: the catalogue screens, adding with photos, editing and deleting (issue 9). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductTest extends ErpCase {
	/**
	 * Holds the photo files each test writes; JUnit creates a new folder for each test and removes
	 * it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void media() {
		// paths is static and so outlives a test; it is cleared because choosePhoto numbers its
		// Uris by the map's size, and left-over entries would shift them.
		Media.paths.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void catalogueRefreshCategoryInfoAndImages() throws Exception {
		ProductMainActivity main = openFunction(login(), "产品");
		// The main list starts grouped by type, so its titles must equal the distinct i_type
		// values on the server.
		assertEquals(serverValues("i_type"), titles(main));
		main.findViewById(R.id.btn_brand).performClick();
		assertEquals(serverValues("brand"), titles(main));

		// on the server CS2001 gets two photos and a new price, and a product of a new brand appears:
		// the refresh fetches the new product and CS2001, whose uptag changed
		String[] imgIds = { upload(photo("a.jpg", Color.RED, Bitmap.CompressFormat.JPEG)),
				upload(photo("b.jpg", Color.BLUE, Bitmap.CompressFormat.JPEG)) };
		// One day ahead (86400000 ms = 24 h), so the new uptag differs from the one the app cached
		// and the refresh fetches CS2001 again.
		String stamp = ErpServer.iso(new Date(System.currentTimeMillis() + 86400000L));
		synchronized (server) {
			JSONObject p = serverProduct("CS2001");
			p.put("price", "208");
			for (String id : imgIds)
				p.getJSONArray("images").add(new JSONObject().fluentPut("_id", id).fluentPut("name", id + ".jpg"));
			p.put("uptag", stamp);
			p.put("updated_at", stamp);
			// Serialising and parsing gives an independent copy, so the edits below leave CS1001
			// untouched; the new _id and code make it a separate product.
			JSONObject n = JSON.parseObject(serverProduct("CS1001").toJSONString());
			n.put("_id", server.newId());
			n.put("code", "XF1001");
			n.put("brand", "新风");
			server.list("products").add(n);
		}
		// The refresh answers asynchronously, so the test waits until the new brand's title shows
		// before it compares the whole list.
		main.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> titles(main).contains("新风"));
		assertEquals(serverValues("brand"), titles(main));

		// a brand opens its products sorted by code; the search box filters them
		ProductCategoryActivity category = openRow(main, (ListView) main.findViewById(R.id.list), "title", "北风");
		assertEquals(Arrays.asList("CS2001", "KZ2001", "TX2001"), column((ListView) category.findViewById(R.id.list_view), "code"));
		((EditText) category.findViewById(R.id.search_txt)).setText("tx2");
		assertEquals(Arrays.asList("TX2001"), column((ListView) category.findViewById(R.id.list_view), "code"));
		((EditText) category.findViewById(R.id.search_txt)).setText("衬衫");
		ListView found = (ListView) category.findViewById(R.id.list_view);
		assertEquals(Arrays.asList("CS2001"), column(found, "code"));
		// started only checks which activity class the click asked for; the add screen is not
		// opened here.
		click(category, "新增");
		assertEquals(ProductAddActivity.class.getName(), started(category));

		// the product's fields, its colours and sizes, its images and the full-screen pager
		ProductInfoActivity info = openRow(category, found, "code", "CS2001");
		assertEquals("衬衫", text(info, R.id.type));
		assertEquals("北风", text(info, R.id.brand));
		assertEquals("男式商务衬衫", text(info, R.id.name));
		// Shows the price changed on the server, with the ￥ prefix, which proves the refresh
		// replaced the cached CS2001.
		assertEquals("￥208", text(info, R.id.sale_price));
		assertEquals("￥96", text(info, R.id.buyin_price));
		click(info, "颜色尺码");
		QueryProductColorSizeDetail sizes = next(info);
		Adapter rows = ((ListView) sizes.findViewById(R.id.color_size_list_view)).getAdapter();
		JSONArray skus;
		synchronized (server) {
			skus = serverProduct("CS2001").getJSONArray("skus");
		}
		// The colour and size list has one row more than the product has skus, so sku 0 is shown
		// at item 1.
		assertEquals(skus.size() + 1, rows.getCount());
		assertEquals(skus.getJSONObject(0).getString("color"), ((Map<?, ?>) rows.getItem(1)).get("title"));
		assertEquals(skus.getJSONObject(0).getString("spec"), ((Map<?, ?>) rows.getItem(1)).get("value"));

		Gallery gallery = (Gallery) info.findViewById(R.id.gallery);
		// The two images added on the server appear in the order they were appended: red, then
		// blue.
		assertEquals(2, gallery.getCount());
		assertColour(Color.RED, galleryImage(gallery, 0));
		assertColour(Color.BLUE, galleryImage(gallery, 1));
		// Clicking the second image opens the full-screen pager at that same index.
		gallery.performItemClick(galleryView(gallery, 1), 1, 1);
		ImagePagerActivity pager = next(info);
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
		assertColour(Color.BLUE, pagerImage((ViewPager) pager.findViewById(R.id.pager)));
	}

	@Test
	public void addProductWithTwoPhotos() throws Exception {
		ProductMainActivity main = openFunction(login(), "产品");
		click(main, "新增");
		ProductAddActivity add = next(main);
		// The type's 选择 button sits in the type field's parent view; chooseItem then picks 裤装 from
		// the list that opens.
		click((View) add.findViewById(R.id.type).getParent(), "选择");
		chooseItem("裤装");
		((EditText) add.findViewById(R.id.brand)).setText("南岭");
		((BCEditText) add.findViewById(R.id.code)).setText("WT3001");
		((BCEditText) add.findViewById(R.id.name)).setText("羊毛外套");
		((BCEditText) add.findViewById(R.id.sale_price)).setText("399");
		((BCEditText) add.findViewById(R.id.buyin_price)).setText("180");
		// The photos are PNG files, yet the server check further down expects JPEG bytes, so the
		// app re-encodes them before uploading.
		choosePhoto(add, photo("red.png", Color.RED, Bitmap.CompressFormat.PNG));
		choosePhoto(add, photo("green.png", Color.GREEN, Bitmap.CompressFormat.PNG));
		Gallery gallery = (Gallery) add.findViewById(R.id.gallery);
		assertEquals(2, gallery.getCount());
		assertColour(Color.GREEN, galleryImage(gallery, 1));

		click(add, "保存");
		// Saving waits for the server's reply, after which the app starts the info screen.
		waitForStart(ProductInfoActivity.class);
		JSONObject p;
		synchronized (server) {
			p = serverProduct("WT3001");
			assertNotNull(p);
			assertEquals("裤装", p.getString("i_type"));
			assertEquals("南岭", p.getString("brand"));
			// The buying price typed into buyin_price is stored on the server as purchase_price.
			assertEquals("180", p.getString("purchase_price"));
			assertEquals(2, p.getJSONArray("images").size());
		}
		for (Object img : p.getJSONArray("images")) { // uploaded as JPEG files under the bucket
			byte[] b = get(server.url() + "/upyun/main-bucket/" + ((JSONObject) img).getString("_id") + ".jpg");
			// A JPEG file starts with the bytes FF D8; masking with 0xff turns Java's signed byte
			// (-1) into 255, so the comparison can match.
			assertTrue((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8);
		}
		ProductInfoActivity info = next(add);
		assertEquals("羊毛外套", text(info, R.id.name));
		assertEquals("￥399", text(info, R.id.sale_price));
		gallery = (Gallery) info.findViewById(R.id.gallery);
		assertEquals(2, gallery.getCount());
		assertColour(Color.RED, galleryImage(gallery, 0));
		assertColour(Color.GREEN, galleryImage(gallery, 1));

		main.findViewById(R.id.btn_brand).performClick();
		// A product added in the app does not appear in the brand list until a refresh, because
		// the list is built from cached data.
		assertFalse(titles(main).contains("南岭"));
		main.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> titles(main).contains("南岭"));
		assertEquals(serverValues("brand"), titles(main));
	}

	@Test
	public void productWithoutCodeIsRefused() throws Exception {
		ProductMainActivity main = openFunction(login(), "产品");
		click(main, "新增");
		ProductAddActivity add = next(main);
		((BCEditText) add.findViewById(R.id.name)).setText("无编码产品");
		int before;
		synchronized (server) {
			before = server.list("products").size();
		}
		click(add, "保存");
		// The alert is polled for until it shows with its content view, which is where the message
		// text is found.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content) != null);
		String msg = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content)).getText().toString();
		assertTrue(msg, msg.contains("产品编码和名称不能为空"));
		synchronized (server) {
			assertEquals(before, server.list("products").size());
		}
		assertFalse(add.isFinishing());
	}

	@Test
	public void updateImagesBrandThenDelete() throws Exception {
		ProductMainActivity main = openFunction(login(), "产品");
		ProductCategoryActivity category = openRow(main, (ListView) main.findViewById(R.id.list), "title", "裤装");
		ProductInfoActivity info = openRow(category, (ListView) category.findViewById(R.id.list_view), "code", "KZ2001");
		// right_btn on the info screen opens the update screen for the product shown.
		info.findViewById(R.id.right_btn).performClick();
		ProductUpdateActivity update = next(info);
		assertEquals("北风", ((BCEditText) update.findViewById(R.id.brand)).getText().toString());

		// two photos appended and uploaded, then the first removed by a long press
		choosePhoto(update, photo("red.png", Color.RED, Bitmap.CompressFormat.PNG));
		// Each photo is uploaded and appended on the server before the gallery grows, so waiting
		// here fixes the server order as red, then blue.
		waitFor(() -> ((Gallery) update.findViewById(R.id.gallery)).getCount() == 1);
		choosePhoto(update, photo("blue.png", Color.BLUE, Bitmap.CompressFormat.PNG));
		Gallery gallery = (Gallery) update.findViewById(R.id.gallery);
		waitFor(() -> gallery.getCount() == 2);
		String first, second;
		synchronized (server) {
			JSONArray imgs = serverProduct("KZ2001").getJSONArray("images");
			assertEquals(2, imgs.size());
			first = imgs.getJSONObject(0).getString("_id");
			second = imgs.getJSONObject(1).getString("_id");
		}
		assertColour(Color.BLUE, galleryImage(gallery, 1));
		// A long press on position 0 asks for confirmation; the positive button then removes that
		// image.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, galleryView(gallery, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> gallery.getCount() == 1);
		synchronized (server) {
			JSONArray imgs = serverProduct("KZ2001").getJSONArray("images");
			assertEquals(1, imgs.size());
			// The image left is the one that was second, which shows removal goes by position.
			assertEquals(second, imgs.getJSONObject(0).getString("_id"));
		}
		assertColour(Color.BLUE, galleryImage(gallery, 0));

		// a new brand: saved, and the brand list shows it at once
		((BCEditText) update.findViewById(R.id.brand)).setText("东来");
		((BCEditText) update.findViewById(R.id.sale_price)).setText("169");
		click(update, "保存");
		// Saving from the update screen returns to the main screen once the server has answered.
		waitForStart(ProductMainActivity.class);
		synchronized (server) {
			assertEquals("东来", serverProduct("KZ2001").getString("brand"));
			assertEquals("169", serverProduct("KZ2001").getString("price"));
		}
		main = next(update);
		main.findViewById(R.id.btn_brand).performClick();
		// Unlike a product added in the app, a brand changed on the update screen shows in the
		// brand list without a refresh.
		assertEquals(serverValues("brand"), titles(main));
		assertTrue(titles(main).contains("东来"));

		// delete the product: gone from the server and from the lists
		category = openRow(main, (ListView) main.findViewById(R.id.list), "title", "东来");
		info = openRow(category, (ListView) category.findViewById(R.id.list_view), "code", "KZ2001");
		info.findViewById(R.id.right_btn).performClick();
		ProductUpdateActivity update2 = next(info);
		click(update2, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStart(ProductMainActivity.class);
		synchronized (server) {
			// serverProduct gives null once no product on the server has that code.
			assertEquals(null, serverProduct("KZ2001"));
		}
		main = next(update2);
		// The 裤装 type title disappears along with KZ2001, so no other product in the app's data
		// has that type.
		assertFalse(titles(main).contains("裤装"));
		main.findViewById(R.id.btn_brand).performClick();
		assertFalse(titles(main).contains("东来"));
	}

	@Test
	public void imageNamedWithoutDotAndFieldsBackFromUpdate() throws Exception {
		synchronized (server) {
			// An image name with no dot must still be handled; the info screen counts it as one
			// gallery entry.
			serverProduct("TX2001").getJSONArray("images").add(new JSONObject().fluentPut("_id", server.newId()).fluentPut("name", "photo"));
		}
		ProductMainActivity main = openFunction(login(), "产品");
		ProductCategoryActivity category = openRow(main, (ListView) main.findViewById(R.id.list), "title", "T恤");
		ProductInfoActivity info = openRow(category, (ListView) category.findViewById(R.id.list_view), "code", "TX2001");
		assertEquals(1, ((Gallery) info.findViewById(R.id.gallery)).getCount());

		// renamed meanwhile on the server: the update screen removes the image and hands back the product the server sent
		synchronized (server) {
			// Renamed after the info screen was opened, so the new name can only come from the
			// product the update screen gets back from the server.
			serverProduct("TX2001").put("name", "翻领T恤");
		}
		info.findViewById(R.id.right_btn).performClick();
		ProductUpdateActivity update = next(info);
		Gallery gallery = (Gallery) update.findViewById(R.id.gallery);
		assertEquals(1, gallery.getCount());
		// The listener is called directly with a null view; only the position is used to pick the
		// image.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> gallery.getCount() == 0);
		update.onBackPressed();
		// Robolectric does not pass the result back between these activities by itself, so the
		// update screen's result code and intent are handed to the info screen by hand.
		shadowOf(info).receiveResult(update.getIntent(), shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		assertEquals("翻领T恤", text(info, R.id.name));
		assertEquals(0, ((Gallery) info.findViewById(R.id.gallery)).getCount());
	}

	@Test
	public void photoPickersWithoutPathOrUri() throws Exception {
		ProductMainActivity main = openFunction(login(), "产品");
		click(main, "新增");
		ProductAddActivity add = next(main);
		// a gallery row without a file path, a Uri the provider has no row for, then a camera answering without a Uri
		choosePhoto(add, null);
		// No path is registered for id 99, so the query returns an empty cursor and nothing is
		// added.
		answer(add, new Intent().setData(Uri.parse("content://media/external/images/media/99")), null);
		assertEquals(0, ((Gallery) add.findViewById(R.id.gallery)).getCount());
		// An answer without data makes the app use the camera's output file, which answer filled
		// from cam.png.
		answer(add, new Intent(), photo("cam.png", Color.RED, Bitmap.CompressFormat.PNG));
		assertEquals(1, ((Gallery) add.findViewById(R.id.gallery)).getCount());

		// the update screen: the camera's photo is appended and uploaded
		ProductCategoryActivity category = openRow(main, (ListView) main.findViewById(R.id.list), "title", "裤装");
		ProductInfoActivity info = openRow(category, (ListView) category.findViewById(R.id.list_view), "code", "KZ2001");
		info.findViewById(R.id.right_btn).performClick();
		ProductUpdateActivity update = next(info);
		// As on the add screen, a gallery row with no path adds nothing; only the camera photo
		// after it is appended.
		choosePhoto(update, null);
		answer(update, new Intent(), photo("cam2.png", Color.BLUE, Bitmap.CompressFormat.PNG));
		Gallery gallery = (Gallery) update.findViewById(R.id.gallery);
		waitFor(() -> gallery.getCount() == 1);
		assertColour(Color.BLUE, galleryImage(gallery, 0));
	}

	/* ---------------- helpers ---------------- */

	/** Waits until the last activity asked for is of that class (replies arrive on a real thread). */
	private static void waitForStart(Class<?> cls) {
		// peekNextStartedActivity leaves the intent queued, so the next call that follows can
		// still take it.
		waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName());
		});
	}

	/** The titles ProductMain lists, sorted. */
	private static TreeSet<String> titles(ProductMainActivity main) {
		// A TreeSet both sorts and removes duplicates, which makes the result comparable with
		// serverValues.
		return new TreeSet<String>(column((ListView) main.findViewById(R.id.list), "title"));
	}

	private static List<String> column(ListView list, String key) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
		return out;
	}

	/** Clicks the row whose key has that value and starts what it asked for. */
	private static <T extends Activity> T openRow(Activity from, ListView list, String key, String value) {
		// The first row whose value matches is clicked; the assertion names the missing value if
		// none does.
		int row = column(list, key).indexOf(value);
		assertTrue(value, row >= 0);
		// No row view is passed; the row index serves as both position and id.
		list.performItemClick(null, row, row);
		return next(from);
	}

	private TreeSet<String> serverValues(String field) {
		// Sorted and de-duplicated, matching what titles builds from the screen's list.
		TreeSet<String> out = new TreeSet<String>();
		synchronized (server) {
			for (Object p : server.list("products"))
				out.add(((JSONObject) p).getString(field));
		}
		return out;
	}

	/** A small one-coloured picture file in the test's temp folder. */
	private File photo(String name, int colour, Bitmap.CompressFormat format) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// A 60 by 40 bitmap filled with one colour; at quality 100 there is little loss even for
		// JPEG.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(format, 100, out);
		}
		return f;
	}

	/** Puts a file on the server as the app's upload does; returns the image id used in its key. */
	private String upload(File f) throws Exception {
		String id = server.newId();
		// The key is /id.jpg whatever the file's format; the policy expires 600 s after now,
		// counted in seconds.
		String policy = UpYunUtils.makePolicy("/" + id + ".jpg", System.currentTimeMillis() / 1000 + 600, "main-bucket");
		Uploader.upload(policy, UpYunUtils.signature(policy), "main-bucket", f.getPath());
		// The id is what the product's images entries reference as _id.
		return id;
	}

	/** Taps the add-photo button and answers the chooser as the gallery app would: a media Uri of the file (null: no path). */
	private static void choosePhoto(Activity a, File f) throws Exception {
		// Uris are numbered by the map's size plus one, so in a test the first is /1, then /2 and
		// so on.
		Uri uri = Uri.parse("content://media/external/images/media/" + (Media.paths.size() + 1));
		// A null file is stored as a null path, which the provider returns as a row with a null
		// path.
		Media.paths.put(uri, f == null ? null : f.getPath());
		answer(a, new Intent().setData(uri), null);
	}

	/** Taps the add-photo button and answers the chooser with this intent, after a camera saved {@code shot} where asked. */
	private static void answer(Activity a, Intent result, File shot) throws Exception {
		click(a, "添加图片");
		// Tapping 添加图片 must start a chooser for a result; the assertion checks it is
		// ACTION_CHOOSER.
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		if (shot != null) {
			// The chooser's first initial intent is the camera's; its EXTRA_OUTPUT Uri names the
			// file the app expects the picture in.
			Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
			Files.copy(shot.toPath(), new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// The result intent is delivered to the activity as the chooser's RESULT_OK answer.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, result);
	}

	/** Stand-in for the system's media provider: the file path of each gallery Uri; file scans keep the file Uri. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the test and the provider instance Robolectric creates share the same map.
		 */
		static final Map<Uri, String> paths = new HashMap<Uri, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One path column; an unknown Uri gets an empty cursor, and a registered Uri gets one
			// row, its path possibly null.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (paths.containsKey(uri))
				c.addRow(new Object[] { paths.get(uri) });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// Whatever the method, arg is taken as a file path and returned as a file Uri under
			// EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static View galleryView(Gallery g, int position) {
		// getChildAt counts only the views on screen, so the first visible position is subtracted
		// from the adapter position.
		return g.getChildAt(position - g.getFirstVisiblePosition());
	}

	/** The gallery's image at that position once Universal Image Loader has shown it. */
	private static Drawable galleryImage(Gallery g, int position) {
		// Images load asynchronously, so the test polls until the view exists and holds a
		// drawable.
		waitFor(() -> {
			View v = galleryView(g, position);
			return v != null && ((ImageView) v).getDrawable() != null;
		});
		return ((ImageView) galleryView(g, position)).getDrawable();
	}

	private static Drawable pagerImage(ViewPager pager) {
		waitFor(() -> currentPage(pager) != null && ((ImageView) currentPage(pager).findViewById(R.id.image)).getDrawable() != null);
		return ((ImageView) currentPage(pager).findViewById(R.id.image)).getDrawable();
	}

	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page shown is the child whose left edge equals the pager's scroll offset and
			// that has been laid out with a width.
			if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0)
				return page;
		}
		return null;
	}

	private static void assertColour(int expected, Drawable d) {
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Sums the channel differences at the centre pixel and allows under 60, room for JPEG
		// artefacts: expected FF0000 against FE0203 gives 1 + 2 + 3 = 6, a pass.
		int diff = Math.abs(Color.red(c) - Color.red(expected)) + Math.abs(Color.green(c) - Color.green(expected))
				+ Math.abs(Color.blue(c) - Color.blue(expected));
		assertTrue(Integer.toHexString(c) + " is not " + Integer.toHexString(expected), diff < 60);
	}

	private static byte[] get(String url) throws Exception {
		// Reads the whole response body as bytes.
		return new URL(url).openStream().readAllBytes();
	}
}
