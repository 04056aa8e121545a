/*
 * Replacement for the UpYun Android upload SDK: builds the upload policy (base64 of a JSON
 * object with bucket, save-key and expiration) and its signature (lowercase MD5 hex).
 */
package com.upyun.api.utils;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class UpYunUtils {

	public static String makePolicy(String saveKey, long expiration, String bucket) {
		JSONObject policy = new JSONObject(true);
		policy.put("bucket", bucket);
		policy.put("save-key", saveKey);
		policy.put("expiration", expiration);
		return Base64.getEncoder().encodeToString(
				policy.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	public static String signature(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					source.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
