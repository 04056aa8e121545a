/*
 * Sends a JSON request to the server on an AsyncTask and reports the outcome through a
 * BCHttpResultInterface. The fluent setters fix the method, path and callback, and send starts a
 * BCHttpTask. That task builds a GET with URL-encoded query parameters, or a POST with a JSON body
 * that is encrypted unless BCUtil.isDebug is true. It reuses and then stores the cookie store kept
 * in BCUtil, decrypts a 200 reply under the same debug rule, and parses it into a
 * BCHttpResultHandler. onPostExecute sends network failures, exceptions and non-200 statuses to
 * faultHandler, and sends everything else through processResult.
 */
package com.oblanor.base;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BCHttpService {

	/**
	 * Shared by every task this service starts: a failing doInBackground writes it, and
	 * onPostExecute clears it after reporting the fault.
	 */
	private Exception exception = null;
	private HttpRequestType _reqType = HttpRequestType.GET;
	private String _url = null;
	private BCHttpResultInterface _callback;
	
	
	public BCHttpService()
	{
		
	}
	
	public BCHttpService(String url, HttpRequestType reqType)
	{
		_reqType = reqType;
		_url = url;		
	}
	
	public BCHttpService setMethod(HttpRequestType type)
	{
		_reqType = type;
		
		return this;
	}
		
	public BCHttpService setURL(String value) {
		_url = value;
		return this;
	}

	/**
	 * Set this before send: onPostExecute calls _callback with no null check.
	 */
	public BCHttpService setCallback(BCHttpResultInterface callback)
	{
		_callback = callback;	
		return this;
	}
	
	/**
	 * Each call creates a new task, so one service can run several requests at once; these
	 * requests share the exception field.
	 */
	public void send(JSONObject params)
	{
		(new BCHttpTask(this, params)).execute();
	}
	
	private class BCHttpTask extends AsyncTask<String, Integer, String>
	{
		private JSONObject params;
		private BCHttpService svc;
		/**
		 * Stays null when execute throws, which onPostExecute treats as a fault.
		 */
		HttpResponse rsp;
		
		BCHttpResultHandler handler;
		
		private BCHttpTask(BCHttpService _svc, JSONObject _params)
		{
			svc = _svc;
			params = _params;			
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpRequestBase req = makeRequest();
				req.setHeader("Content-type", "application/json");
				
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams para = client.getParams();
				
				HttpConnectionParams.setConnectionTimeout(para, Constants.CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(para, Constants.SOCKET_TIMEOUT);
				
				// Null before the first successful request or after BCUtil.clearCookie; the client
				// then starts with its own empty store.
				CookieStore cookie = BCUtil.getCookie();
				if(cookie != null )
				{
					client.setCookieStore(cookie);
				}
				
				rsp = client.execute(req);
				if(HttpStatus.SC_OK == rsp.getStatusLine().getStatusCode())
				{
					// Only 200 replies save the client's cookies, so a failed request keeps the
					// previously stored ones.
					BCUtil.setCookie(client.getCookieStore());
					
					HttpEntity entity = rsp.getEntity();
					InputStream instream = entity.getContent();
					String ret = convertStreamToString(instream);
					instream.close();
					
					// Must mirror makePostRequest: replies are decrypted exactly when request
					// bodies are encrypted.
					if(!BCUtil.isDebug())
					{
						ret = BCDesEncrypt.decrypt(ret);
					}
					
					// Trimming drops the trailing newline that convertStreamToString adds, and any
					// whitespace before the first character BCHttpResultHandler inspects.
					handler = new BCHttpResultHandler(ret.trim());
				}
			}
			catch (Exception ext)
			{
				exception = ext;				
			}
			
			// The returned string is unused; the outcome travels through the rsp, handler and
			// exception fields.
			return null;
		}
		
		protected void onPostExecute (String result)
		{
			// Runs on the UI thread once doInBackground returns.
			if((rsp != null) && (exception == null))
			{
				if(HttpStatus.SC_OK == rsp.getStatusLine().getStatusCode())
				{
					processResult();
				}
				else
				{
					svc._callback.faultHandler(rsp.getStatusLine().getReasonPhrase());
				}
			}
			else
			{
				// An empty message means there is no HTTP status to report, as after a network,
				// decryption or parse exception.
				svc._callback.faultHandler("");
				exception = null;
			}		
		}
		
		private HttpRequestBase makeRequest() throws UnsupportedEncodingException
		{
			// Any type other than POST builds a GET.
			return (svc._reqType == HttpRequestType.POST) ? makePostRequest() : makeGetRequest();
		}
		
		private HttpRequestBase makeGetRequest() throws UnsupportedEncodingException
		{
			StringBuffer paramBuffer = new StringBuffer();
			if(params != null)
			{
				for(String key : params.keySet())
				{
					paramBuffer.append(key);
					paramBuffer.append("=");
					// Example: params {"a":"x y","b":1} give "a=x+y&b=1&" before the last '&' is
					// dropped; key order follows keySet, and a null value is encoded as "null".
					paramBuffer.append(URLEncoder.encode(String.valueOf(params.getString(key)), "UTF-8"));
					paramBuffer.append("&");
				}
			}
			// drop the trailing '&'
			if(paramBuffer.length() > 0)
			{
				paramBuffer.deleteCharAt(paramBuffer.length() - 1);
			}
			
			// With no params the URL still ends in "?"; GET reads Constants.SERVER_URL directly,
			// while POST goes through BCUtil.getHostURL, which returns the same value.
			String url = Constants.SERVER_URL + svc._url + "?" + paramBuffer.toString();
			
			return new HttpGet(url);
		}
		
		private HttpRequestBase makePostRequest() throws UnsupportedEncodingException
		{		
			String url = BCUtil.getHostURL() + svc._url;
			HttpPost req = new HttpPost(url);
			
			if(params != null)
			{
				if(BCUtil.isDebug())
				{
					req.setEntity(new StringEntity(params.toJSONString(), "UTF8"));
				}
				else
				{
					req.setEntity(new StringEntity(BCDesEncrypt.encrypt(params.toJSONString()), "UTF8"));
				}
			}
			
			return req;
		}
		
		private String convertStreamToString(java.io.InputStream is)
		{
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
			try {
				while ((line = reader.readLine()) != null)
				{
				    // readLine strips line endings, so every line, the last included, gets "\n";
				    // bytes are read in the platform default charset.
				    sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the stream here means the caller's later close on the same stream is
					// a second close.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		
		}
		
		private void processResult()
		{
			// A 401 status is checked before op_result and is reported with an empty message.
			if(handler.illegalLogin())
			{
				svc._callback.errorHandler("");
			} 
			else if(handler.hasError())
			{
				svc._callback.errorHandler(handler.getErrorDescription());
			}
			else
			{
				svc._callback.resultHandler(handler.getResult());
			}
		}
		
	}	
	
	public enum HttpRequestType {
		GET, POST
	}
	
}
