/*
 * One static method turns text into its MD5 hex digest for signing; a missing MD5 provider
 * surfaces as an unchecked IllegalStateException instead of a checked exception.
 */
package com.lanrenia.sdk.analy.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名摘要：文本UTF-8字节的MD5，32位小写十六进制
 */
public final class HashUtil {

	public static String hash(String text) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] digest = messageDigest.digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff;
			// %02x pads 0x0a to 0a, so the result is always 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
