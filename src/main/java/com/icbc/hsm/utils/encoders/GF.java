/*
 * Holds one static check that accepts any non-empty run of hex digits, odd lengths included.
 */
package com.icbc.hsm.utils.encoders;

/**
 * 格式检查
 */
public class GF {

	private GF() {
	}

	/**
	 * @return str非空且只含十六进制数字时返回true
	 */
	public static boolean verifyHex(String str) {
		return str != null && str.matches("\\p{XDigit}+");
	}
}
