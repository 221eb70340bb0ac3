/*
 * Static helpers: a SHA-1 hex digest, and 3DES encryption and decryption between UTF-8 text and
 * Base64. Each method catches every exception, prints it and returns null.
 */
package com.hp.android.tanggang.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import android.util.Base64;

/**
 * 加密工具: 请求签名 SHA-1, 密码/令牌 3DES 加解密 (Base64 文本).
 */
public class SecurityUtil {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	/**
	 * SHA-1 摘要, 小写十六进制; 失败返回 null
	 */
	public static String SHA1(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes as two hex digits, so the 20 digest bytes
				// always give 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 3DES 加密, 返回 Base64 (NO_WRAP); 失败返回 null
	 */
	public static String encrypt(String str, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// DESedeKeySpec needs at least 24 key bytes; a shorter key fails here and the method
			// returns null.
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
			// PKCS5 padding rounds up to 8-byte blocks, so a 5-byte text gives 8 bytes, which
			// Base64 turns into 12 characters.
			byte[] bytes = cipher.doFinal(str.getBytes("UTF-8"));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 3DES 解密 Base64 文本; 失败返回 null
	 */
	public static String decrypt(String str, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key));
			// The input must be unwrapped Base64, matching what encrypt produces.
			byte[] bytes = cipher.doFinal(Base64.decode(str, Base64.NO_WRAP));
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static SecretKey getKey(byte[] key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		return factory.generateSecret(new DESedeKeySpec(key));
	}
}
