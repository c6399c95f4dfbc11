/*
 * Holds one stateless predicate that decides whether a key's algorithm suits a requested algorithm
 * for one API family. Algorithm names compare case-insensitively, but apiName must be exactly
 * "cipher", "pin" or "mac".
 */
package com.icbc.hsm.software.basic;

/**
 * 密钥与算法、API动作的匹配规则
 */
public class Rules {

	private Rules() {
	}

	/**
	 * cipher：密钥算法与algorithm相同；pin：SM4用SM4密钥，DES与DESede用DES或DESede密钥；
	 * mac：CBCMAC用DES、DESede、AES或SM4密钥，X9.19用DESede密钥。key为空或apiName未知时返回false。
	 */
	public static boolean parmCheck(String algorithm, HsmKeyParameter key, String apiName) {
		if (key == null) {
			return false;
		}
		String keyAlgorithm = key.getAlgorithm();
		if ("cipher".equals(apiName)) {
			return keyAlgorithm != null && keyAlgorithm.equalsIgnoreCase(algorithm);
		} else if ("pin".equals(apiName)) {
			if ("SM4".equalsIgnoreCase(algorithm)) {
				return "SM4".equalsIgnoreCase(keyAlgorithm);
			}
			// For DES-family PINs the two names need not match: DES with a DESede key passes, and
			// so does DESede with a DES key. Any other algorithm, such as AES, yields false here.
			return ("DES".equalsIgnoreCase(algorithm) || "DESede".equalsIgnoreCase(algorithm))
					&& ("DES".equalsIgnoreCase(keyAlgorithm) || "DESede".equalsIgnoreCase(keyAlgorithm));
		} else if ("mac".equals(apiName)) {
			if ("CBCMAC".equalsIgnoreCase(algorithm)) {
				return "DES".equalsIgnoreCase(keyAlgorithm) || "DESede".equalsIgnoreCase(keyAlgorithm)
						|| "AES".equalsIgnoreCase(keyAlgorithm) || "SM4".equalsIgnoreCase(keyAlgorithm);
			}
			return "X9.19".equalsIgnoreCase(algorithm) && "DESede".equalsIgnoreCase(keyAlgorithm);
		}
		return false;
	}
}
