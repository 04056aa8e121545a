/*
 * CookieStore kept in its own private SharedPreferences file, so the server session survives a
 * restart of the app. Each cookie is stored under "name@domain" as a JSON object holding name,
 * value, domain, path and expiry (milliseconds, absent for a session cookie); the constructor
 * rebuilds them as BasicClientCookie. Adding an expired cookie removes the stored one of the same
 * name and domain.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BetterPersistantCookieStore implements CookieStore {
	private HashMap<String, Cookie> mCookies = new HashMap<String, Cookie>();
	private SharedPreferences mSharedPreferences;

	public BetterPersistantCookieStore(Context context) {
		mSharedPreferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		Date now = new Date();
		for (Map.Entry<String, ?> entry : mSharedPreferences.getAll().entrySet()) {
			JSONObject obj = JSON.parseObject(entry.getValue().toString());
			BasicClientCookie ck = new BasicClientCookie(obj.getString("name"), obj.getString("value"));
			ck.setDomain(obj.getString("domain"));
			ck.setPath(obj.getString("path"));
			if (obj.containsKey("expiry")) {
				ck.setExpiryDate(new Date(obj.getLongValue("expiry")));
			}
			if (!ck.isExpired(now)) {
				mCookies.put(entry.getKey(), ck);
			}
		}
	}

	private String getKey(Cookie cookie) {
		return cookie.getName() + "@" + cookie.getDomain();
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		String key = getKey(cookie);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (cookie.isExpired(new Date())) {
			mCookies.remove(key);
			editor.remove(key);
		} else {
			mCookies.put(key, cookie);
			JSONObject obj = new JSONObject();
			obj.put("name", cookie.getName());
			obj.put("value", cookie.getValue());
			obj.put("domain", cookie.getDomain());
			obj.put("path", cookie.getPath());
			if (cookie.getExpiryDate() != null) {
				obj.put("expiry", cookie.getExpiryDate().getTime());
			}
			editor.putString(key, obj.toJSONString());
		}
		editor.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(mCookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = mCookies.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				editor.remove(entry.getKey());
				it.remove();
				removed = true;
			}
		}
		editor.commit();
		return removed;
	}

	@Override
	public synchronized void clear() {
		mCookies.clear();
		mSharedPreferences.edit().clear().commit();
	}
}
