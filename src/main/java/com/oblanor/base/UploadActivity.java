/*
 * Manages a product's picture gallery: it shows the product's stored images, lets the user pick or
 * take a photo, adds it to the product on the server, and uploads the file to UpYun storage.
 * Adding runs onSelectPhoto, onActivityResult (JPEG compression), sendAddImgs (append_image POST),
 * UploadTask, and finally the subclass hook onUploadFinish. Removing runs a gallery long press, a
 * confirm dialog, sendDelImgs (delete_image POST) and onDelOK. mImgUrls backs the gallery adapter
 * by index, and mDialog holds the single progress dialog that is shared by waiting and
 * hideWaiting.
 */
package com.oblanor.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.ImagePagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class UploadActivity extends Activity {
	/**
	 * Uses the runtime class name, so log lines carry the concrete subclass name.
	 */
	protected String TAG = getClass().getName();
	
	/**
	 * Shared by every gallery cell; RGB_565 uses two bytes per pixel instead of four, which cuts
	 * bitmap memory.
	 */
	protected DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	/**
	 * Position i in the gallery is element i here; the list is cleared and refilled by initImg,
	 * and the adapter reads it directly.
	 */
	protected final ArrayList<String> mImgUrls = new ArrayList<String>();
	protected Gallery gallery;
	protected JSONObject product;

	protected String oblanorPathStr;
	protected String oblanorTargetPathStr;

	/**
	 * Set each time the chooser opens, and read back when the camera returns without a data URI.
	 */
	protected File currentCaptureFile;
	protected ProgressDialog mDialog;

	/**
	 * Order matters: initGallery must run before initImg because initImg notifies the gallery's
	 * adapter. It needs a content view that contains R.id.gallery.
	 */
	protected void init(JSONObject p) {
		product = p;
		initGallery();
		
		// check path
		checkImgPath();
		
		// set image
		if (product != null) {
			initImg(product.getJSONArray("images"));
		}
	}

	/**
	 * mkdir creates one level only, so the parent is made before the target folder; a failure is
	 * only logged.
	 */
	private void checkImgPath() {
		oblanorPathStr = Environment.getExternalStorageDirectory() + File.separator + "oblanor";
		File path = new File(oblanorPathStr);
		if (!path.exists()) {
			if (!path.mkdir())
				Log.d(TAG, "create path:" + oblanorPathStr + " failed.");
		}
		oblanorTargetPathStr = oblanorPathStr + File.separator + "target";
		File oblanorTargetPath = new File(oblanorTargetPathStr);
		if (!oblanorTargetPath.exists()) {
			if (!oblanorTargetPath.mkdir())
				Log.d(TAG, "create path:" + oblanorTargetPathStr + " failed.");
		}
	}

	/**
	 * 选择图片
	 * 
	 * @param view
	 */
	public void onSelectPhoto(View view) {
		// Builds a chooser that offers gallery picking plus, as an extra initial intent, camera
		// capture into currentCaptureFile.
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		currentCaptureFile = new File(oblanorPathStr, genCaptureFileName());
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(currentCaptureFile));
		String chooserTitle = "拍照或者在相册中选择图片";
		Intent chooserIntent = Intent.createChooser(i, chooserTitle);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { intentFromCapture });
		startActivityForResult(chooserIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the one used by onSelectPhoto.
		if (requestCode == 0 && resultCode == RESULT_OK) {//图片URI
			String fileAdd = "";
			// A gallery pick returns a content URI, which is resolved to a file path via the DATA
			// column; with no URI, the capture file path is rebuilt instead. An empty cursor
			// leaves fileAdd empty and nothing happens.
			if(data!=null && data.getData()!=null){
			    Uri _uri = data.getData();
			    Cursor cursor = getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
			    if (cursor != null) {
			        if (cursor.moveToFirst()) fileAdd = cursor.getString(0); 
			        cursor.close(); 
			    }
            }else{
                fileAdd = oblanorPathStr + File.separator + currentCaptureFile.getName();               
            }
			
			if (fileAdd != null && !"".equals(fileAdd)) {
				// Example: fileAdd ".../oblanor/snapshot_5.bmp" gives fileName "snapshot_5.bmp"
				// and output "<target>/snapshot_5.bmp.jpg"; the suffix is appended, not replaced.
				String fileName = fileAdd.substring(fileAdd.lastIndexOf("/") + 1, fileAdd.length());
				String afterCompressFile = oblanorTargetPathStr + File.separator + fileName + ".jpg";
				if (BCUtil.getJPEG(fileAdd, afterCompressFile)) {
					sendAddImgs("file://" + afterCompressFile);
				}
				
			}

		} 
	}

	private String genCaptureFileName() {
		// Yields "snapshot_" followed by the current millisecond count and ".bmp".
		return String.format("%s.bmp", "snapshot_" + System.currentTimeMillis());
	}

	/**
	 * 初始化图像容器
	 */
	protected void initGallery() {
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageGalleryAdapter());
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startImagePagerActivity(position);
			}
		});

		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
			
			
				// Shows the image URL; confirming passes the URL at the pressed position to
				// sendDelImgs.
				AlertDialog ad = new AlertDialog.Builder(UploadActivity.this)  
				.setTitle("从产品中移除图片")  
				.setMessage(mImgUrls.get(position))  
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){  
					public void onClick(DialogInterface dialog, int which) {  
						sendDelImgs(mImgUrls.get(position));
					}  
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						dialog.dismiss();
					}  
				}).create();  
				ad.show();  
				// Returning true consumes the long press, so the click listener does not also open
				// the pager.
				return true;
			}
		});
	}

	/**
	 * Builds one URL per image from the current cid and "_id" plus the extension of "name"; for
	 * example, name "a.png" with _id "x1" gives getImgURL(cid, "x1.png"). A name without a dot
	 * gets no extension. A null array still clears the list but does not notify the adapter.
	 */
	protected void initImg(JSONArray imgs) {
		mImgUrls.clear();
		if (imgs != null) {
			String cid_raw = AbladeApp.getInstance().getCurrentCid();
			for (Object i : imgs) {
				JSONObject item = (JSONObject) i;
				String originalImgName = item.getString("name");
				String extension = originalImgName.lastIndexOf(".") < 0 ? "" : originalImgName.substring(originalImgName.lastIndexOf("."));
				String url = 
						BCUtil.getImgURL(cid_raw, item.getString("_id")+extension);
				mImgUrls.add(url);
			}
			((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * 图像适配器
	 * 
	 */
	private class ImageGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImgUrls.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the URL; the URL is read from mImgUrls by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when given; the inflated layout's root must be an ImageView
			// for the cast.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = (ImageView) getLayoutInflater().inflate( R.layout.item_gallery_image, parent, false);
			}
			ImageLoader.getInstance().displayImage(mImgUrls.get(position), imageView,options);
			return imageView;
		}
	}

	/**
	 * Picks the first image whose _id occurs anywhere in the URL. If none matches, it returns
	 * without a request or a dialog.
	 */
	protected void sendDelImgs(String url) {
		JSONArray imgs = product.getJSONArray("images");
		JSONObject delObject = null;
		for (Object object : imgs) {
			JSONObject jo = (JSONObject) object;
			String imgid = jo.getString("_id");
			if (url.contains(imgid)) {
				delObject = jo;
				break;
			}			
		}
		
		if (delObject == null) {
			return;
		}
		
		// 发请求
		JSONObject postObject = AbladeApp.getInstance().getAppid();
		postObject.put("id", product.getString("_id"));
		JSONObject logObject = new JSONObject();
		logObject.put("uname", AbladeApp.getInstance().getCurUserName());
		logObject.put("time", AbladeApp.getInstance().getNowTimeString());
		// Builds a log entry holding the user, time and removed image id, sent along with the
		// image.
		StringBuffer actionstr = new StringBuffer();
		actionstr.append("删除图片:");
		actionstr.append(delObject.getString("_id"));
		logObject.put("action", actionstr.toString());
		
		postObject.put("image", delObject);  
		postObject.put("log",  logObject); 
		
		String postURL = "/shop/product/delete_image.json";
		BCHttpService svc = new BCHttpService(postURL, BCHttpService.HttpRequestType.POST);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				// The local product's images array is not changed here; the result object goes to
				// onDelOK.
				onDelOK((JSONObject)result);
				hideWaiting();
			}
			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				new AlterDialogException(UploadActivity.this,errorMsg);
			}
			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(UploadActivity.this, faultMsg);
			}
		});
		svc.send(postObject);
		// The dialog is shown after send and is dismissed in each callback.
		waiting();
	}

	protected void sendAddImgs(final String url) {
		// Image type "0" in demo mode, else "1".
		String imgType = AbladeApp.getInstance().isDemo ? "0" : "1";
		String imgName = url.substring(url.lastIndexOf("/")+1);
		
		JSONObject jImgObject = new JSONObject();
		jImgObject.put("name", imgName);
		jImgObject.put("type", imgType);
		// The index equals the current count, so the new image goes at the end.
		jImgObject.put("index", mImgUrls.size());
		// get img size
		jImgObject.put("size", new File(url.substring(url.lastIndexOf("///") + 2)).length());
		JSONObject postObject = AbladeApp.getInstance().getAppid();
		postObject.put("id", product.getString("_id"));
		
		postObject.put("image", jImgObject);
		String postURL = "/shop/product/append_image.json";
		BCHttpService svc = new BCHttpService(postURL, BCHttpService.HttpRequestType.POST);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				JSONObject jo = (JSONObject) result;
				// The upload proceeds only when op_result is the string "true"; other replies do
				// nothing here.
				if (result != null && jo.containsKey("op_result")) {
					if (jo.getString("op_result").equals("true")) {
						JSONArray imgObjects = jo.getJSONArray("ref_object");
						// The first ref_object entry is the server's new image record; its _id
						// becomes the storage key.
						UploadTask uploadTask = new UploadTask(url,imgObjects.getJSONObject(0));
						if (product.getJSONArray("images") == null) {
							product.put("images", new JSONArray());
						}
						// The record is added to the local product and cache before the file
						// upload finishes.
						product.getJSONArray("images").add(imgObjects.getJSONObject(0));
						AbladeApp.getInstance().mCacheManager.updateObj("products", product);					
						// show uploading
						mDialog.setMessage("正在上传图片...");
						uploadTask.execute();
					}
				}
			}

			@Override
			public void errorHandler(String errorMsg) {
				new AlterDialogException(UploadActivity.this,"操作失败 \t" + errorMsg + "请重试");
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				new AlterDialogException(UploadActivity.this,
						"操作失败 \t" + faultMsg + "请重试");
				hideWaiting();
			}
		});
		svc.send(postObject);
		waiting();
	}


	/**
	 * Pairs local file URLs with server image records by index, so the list-based constructor
	 * needs lists of equal length.
	 */
	public class UploadTask extends AsyncTask<Void, Void, String> {

		private ArrayList<String> localurls;
		private JSONArray serverimgs;

		public UploadTask(String _localUrl, JSONObject _serverimg) {
			localurls = new ArrayList<String>();
			localurls.add(_localUrl);
			serverimgs = new JSONArray();
			serverimgs.add(_serverimg);
		}

		public UploadTask(ArrayList<String> _localUrl, JSONArray _serverimgs) {
			localurls = _localUrl;
			serverimgs = _serverimgs;
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = "ok";
			try {
				int size = localurls.size();
				for (int i = 0; i < size; i++) {
					String localurl = localurls.get(i);
					localurl = localurl.substring(localurl.lastIndexOf("///") + 2);
					JSONObject serverimg = serverimgs.getJSONObject(i);
					
		        	String extension = localurl.substring(localurl.lastIndexOf("."));
					// The key is "/", the cid path, "/", the server _id and the local extension,
					// e.g. "/<cidpath>/x1.jpg".
					String SAVE_KEY = File.separator +BCUtil.getPathFromCID(AbladeApp.getInstance().getCurrentCid())+ File.separator + serverimg.getString("_id") + extension;
					// Expiry in epoch seconds, 50000 seconds ahead.
					long EXPIRATION = System.currentTimeMillis() / 1000L + 50000;
					String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION, BCUtil.getBucketName());
					// Signs the policy concatenated with the key from BCUtil, as the UpYun form
					// API expects.
					String signature = UpYunUtils.signature(policy + BCUtil.getUpyunFromKey());
					Uploader.upload(policy, signature, BCUtil.getBucketName(), localurl);
				}
			} catch (UpYunException e) {
				Log.d(TAG, e.getMessage());
				s = "nok";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread, so the subclass may update views with "ok" or "nok".
			onUploadFinish(result);
		}

	}

	/**
	 * Dismiss can throw if the window is gone, so any error is caught and logged; nulling prevents
	 * a second dismiss.
	 */
	protected final void hideWaiting() {
		try {
			Log.d(TAG, "dismiss waiting");
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}

	protected final void waiting() {
		Log.d(TAG,"showWaiting");
		// Hides any earlier dialog first, so at most one progress dialog exists.
		hideWaiting();
		mDialog = ProgressDialog.show(this,"", Constants.loading, true);
	}
	
	protected abstract void onUploadFinish(String result);
	protected abstract void onDelOK(JSONObject resultJson);
	
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		// Passes every gallery URL plus the tapped position, so the pager opens on that image.
		String[] array = mImgUrls.toArray(new String[mImgUrls.size()]);
		intent.putExtra("urls", array);
		intent.putExtra("index", position);
		startActivity(intent);
	}

}
