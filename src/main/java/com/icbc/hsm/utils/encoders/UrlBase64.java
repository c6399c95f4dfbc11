/*
 * Adds a String-returning encoder on top of the inherited byte-array encoder.
 * Strings.fromByteArray turns each encoded byte into one character.
 */
package com.icbc.hsm.utils.encoders;

import com.icbc.bcprov.org.bouncycastle.util.Strings;

/**
 * URL安全的Base64编解码，即Bouncy Castle的UrlBase64
 */
public class UrlBase64 extends com.icbc.bcprov.org.bouncycastle.util.encoders.UrlBase64 {

	/**
	 * @return data的URL安全Base64编码字符串
	 */
	public static String toBase64String(byte[] data) {
		return Strings.fromByteArray(encode(data));
	}
}
