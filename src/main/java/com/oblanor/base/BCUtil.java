/*
 * Static helpers used across the app. They cover a debug check that decides whether BCHttpService
 * encrypts, the cookie store reused between requests, and image storage account and bucket values
 * chosen by AbladeApp's isDemo flag. They also build image URLs from a hex digest of a cid, and
 * shrink local image files and save them as JPEG. The cookie store and the digest are static state
 * shared by every caller.
 */
package com.oblanor.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class BCUtil {

	private static final String TAG = "BCUtil";

	/**
	 * The pattern is compiled on every call, and the result only says whether it matches anywhere
	 * in getHostURL.
	 */
	public static boolean isDebug()
	{
		Pattern pan = Pattern.compile("");
		Matcher match = pan.matcher(getHostURL());
		return match.find();
	}
	
	/**
	 * setCookie writes this after each 200 reply, restoreCookie replaces it and clearCookie nulls
	 * it; BCHttpService reads it for every request.
	 */
	private static CookieStore _userCookie = null;
	
	public static CookieStore getCookie()
	{
		return _userCookie;
	}
	
	/**
	 * Each cookie is also added to AbladeApp's mCookieStore, so that store collects cookies from
	 * every successful reply while _userCookie holds only the latest store; a null value throws
	 * here.
	 */
	public static void setCookie(CookieStore value) {
		_userCookie = value;
		
		for(Cookie ck : _userCookie.getCookies())
			AbladeApp.getInstance().mCookieStore.addCookie(ck);
	}

	/**
	 * Unlike setCookie, this does not copy cookies into AbladeApp's store.
	 */
	public static void restoreCookie(CookieStore value) {
		_userCookie = value;		
	}	
	
	public static void clearCookie()
	{
		Log.d("clear cookie", "done");
		_userCookie = null;
	}
	
	public static String getHostURL()
	{
		return Constants.SERVER_URL;
	}
	
	public static String getUpyunPassword()
	{
		return AbladeApp.getInstance().isDemo ? "DEMO_UPYUN_PASSWORD" : "UPYUN_PASSWORD";
	}
	
	public static String getUpyunUserName()
	{
		return AbladeApp.getInstance().isDemo ? "debug" : "admin";
	}
	
	public static String getUpyunFromKey()
	{
		return AbladeApp.getInstance().isDemo ? "": "";
	}
	
	public static String getBucketName()
	{
		return AbladeApp.getInstance().isDemo ? "demo-bucket" : "main-bucket";
	}
	
	/** The image address: the "upyun_url" setting (preferences "cached") followed by the bucket, else UpYun's bucket host. */
	public static String getUpyunURL()
	{
		String url = AbladeApp.getInstance().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("upyun_url", null);
		if (url != null)
			return url + "/" + getBucketName();
		return "http://" + getBucketName() + ".b0.upaiyun.com";
	}
	
	/**
	 * Null when getInstance fails in the static block, in which case getPathFromCID returns an
	 * empty string.
	 */
	private static MessageDigest md5Digest;
	
	 static 
	    {
	        try {
	            md5Digest = MessageDigest.getInstance("");
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    
	/**
	 * Synchronized because the single shared MessageDigest keeps internal state between calls and
	 * is not safe for concurrent use.
	 */
	public static synchronized String getPathFromCID(String cid)
	{
		if(md5Digest != null)
		{
			byte[] array = md5Digest.digest(cid.getBytes());
			StringBuilder hex = new StringBuilder(array.length * 2);
			
	        for (byte b : array) 
	        {
	        	// Each byte is padded to two hex digits: 0x0A becomes "0a", not "a", and byte -1
	        	// masks to 255 and becomes "ff".
	        	if ((b & 0xFF) < 0x10) {
	        		hex.append("0");
	        	}

	        	hex.append(Integer.toHexString(b & 0xFF));
        	}
	        
	        return hex.toString();
		}
		
		return "";
	}
	

	
	public static String getImgURL(String cid, String imgid)
	{
		// When no digest is available the middle segment is empty, and the URL contains "//"
		// before imgid.
		return getUpyunURL() + "/" + getPathFromCID(cid) + "/" + imgid;
	}
	
	/**
	 * Unlike the other helpers, this is an instance method. It returns -1 when the file is missing
	 * or cannot be opened. For a newly opened stream, available gives the bytes left, which is the
	 * size, but only as an int.
	 */
	public long getFileSizes(File f) { 
		long size = -1; 
		if (f.exists()) {
			FileInputStream fis = null; 
			try { 
				fis = new FileInputStream(f); 
				size = fis.available(); 
			} catch (Exception e) { 
				Log.d(TAG, e.getMessage());
			} finally { 
				try { 
					if (fis != null) {
						fis.close(); 
					}
				} catch (Exception e) { 
					Log.d(TAG, e.getMessage());
				} 
			} 
		}
		
		return size; 
	} 
	
	
		 
	    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	        // 源图片的高度和宽度
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;
	        // Example with reqWidth 480 and reqHeight 800: an image 2000 wide and 3000 tall gives
	        // heightRatio round(3.75)=4 and widthRatio round(4.17)=4, so inSampleSize is 4.
	        if (height > reqHeight || width > reqWidth) {
	            // 计算出实际宽高和目标宽高的比率 
	        	final int heightRatio = Math.round((float) height / (float) reqHeight); 
	            final int widthRatio = Math.round((float) width / (float) reqWidth); 
	            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高 
	            // 一定都会大于等于目标的宽和高。 
	            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio; 
	        } 
	      
	        return inSampleSize;
	 }
	 
    public static Bitmap getSmallBitmap(String filePath ) { 
        final BitmapFactory.Options options = new BitmapFactory.Options(); 
        // This first pass only fills outWidth and outHeight without decoding pixels, and
        // decodeFile returns null here.
        options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(filePath,options); 
      
        // 调用上面定义的方法计算inSampleSize值 
        options.inSampleSize = calculateInSampleSize(options, 480, 800); 
      
        // 使用获取到的inSampleSize值再次解析图片 
        options.inJustDecodeBounds = false; 
        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(filePath, options); 
    } 
    
    public static boolean getJPEG(String bitmapfile, String target)
    {		
        Bitmap bitmap = getSmallBitmap(bitmapfile);

		// If getSmallBitmap returned null, compress throws a NullPointerException, which the last
		// catch turns into false; 50 is the JPEG quality on a 0 to 100 scale.
		try (OutputStream outFile = new FileOutputStream(target)) {
		  bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outFile);
		  outFile.flush();
		  outFile.close();
		  return true;
		}
		catch (FileNotFoundException fe) {
		  fe.printStackTrace();
		  return false;
		}
		catch (IOException ioe) {
		  ioe.printStackTrace();
		  return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    public static String getNotNullString(Object str) {
    	// Null becomes "" and any other object becomes its toString.
    	return (str == null)? "" :str.toString();
    }
}
