/*
 * Replacement for the UpYun Android upload SDK: sends a file with its policy and signature as a
 * multipart/form-data POST to <upload address>/<bucket>. The upload address is the system
 * property "upyun.upload_url" (default http://v0.api.upyun.com).
 */
package com.upyun.api;

import com.upyun.api.utils.UpYunException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Uploader {
	private static final String BOUNDARY = "----UpYunFormBoundary7MA4YWxkTrZu0gW";

	public static String upload(String policy, String signature, String bucket,
			String localFilePath) throws UpYunException {
		String base = System.getProperty("upyun.upload_url", "http://v0.api.upyun.com");
		File file = new File(localFilePath);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + bucket)
					.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			try {
				writeField(out, "policy", policy);
				writeField(out, "signature", signature);
				write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				write(out, "\r\n--" + BOUNDARY + "--\r\n");
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try {
					copy(in, body);
				} finally {
					in.close();
				}
			}
			String reply = new String(body.toByteArray(), StandardCharsets.UTF_8);
			conn.disconnect();
			if (status != 200) {
				throw new UpYunException("HTTP " + status + ": " + reply);
			}
			return reply;
		} catch (IOException e) {
			throw new UpYunException(e.toString());
		}
	}

	private static void writeField(OutputStream out, String name, String value) throws IOException {
		write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\n\r\n" + value + "\r\n");
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
