/*
 * Encrypts and decrypts strings with a DES cipher in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. Each public call builds a new Cipher through getEncrypt or
 * getDecrypt, and both take their key from getKey, so both directions use the same key. On any
 * exception the input is logged and returned unchanged instead of being thrown.
 */
package com.oblanor.base;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class BCDesEncrypt {
	
	private static Cipher getEncrypt() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		
		return cipher;
	}
	
	private static Cipher getDecrypt() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		
		return cipher;
	}
	
	/**
	 * The key is rebuilt on every call: the bytes go into a DESKeySpec, and a DES SecretKeyFactory
	 * turns that spec into a key.
	 */
	private static SecretKey getKey() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
	    byte[] keyBytes = "".getBytes();
	    DESKeySpec keySpec = new DESKeySpec(keyBytes);

	    SecretKeyFactory secretFactory = SecretKeyFactory.getInstance("DES");
	    return secretFactory.generateSecret(keySpec);
	}
	
	public static String encrypt(String value) {
		try {
			Cipher cipher = getEncrypt();
			// getBytes uses the platform default charset, so decrypt's new String must run under
			// the same default for the text to round-trip; Base64.DEFAULT adds line breaks to long
			// output.
			value = Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			Log.d("encrypt error", value);
			e.printStackTrace();
		}
		
		// On failure value still holds the plaintext, so the return value alone does not show
		// whether encryption happened.
		return value;
	}
	

	public static String decrypt(String base64Value) {
		try {
			byte[] value = Base64.decode(base64Value, Base64.DEFAULT);
		
			Cipher cipher = getDecrypt();
			byte[] ret = cipher.doFinal(value);
		
			base64Value = new String(ret);
		} catch (Exception e) {
			Log.d("decrpt error", base64Value);
			e.printStackTrace();
		}
		
		// On failure the caller gets back the Base64 input text instead of plaintext.
		return base64Value;
	}	
}
