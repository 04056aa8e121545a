/*
 * Replacement for the UpYun Android upload SDK: the failure of an upload, carrying its message.
 */
package com.upyun.api.utils;

public class UpYunException extends Exception {

	public UpYunException(String message) {
		super(message);
	}
}
