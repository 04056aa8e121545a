/*
 * Callback contract for BCHttpService, whose onPostExecute calls one of these methods on the UI
 * thread for each finished request.
 */
package com.oblanor.base;

import com.alibaba.fastjson.JSON;

public interface BCHttpResultInterface {
	public void	resultHandler(JSON result);
	public void	errorHandler(final String error);
	public void	faultHandler(final String errorPage);
}
