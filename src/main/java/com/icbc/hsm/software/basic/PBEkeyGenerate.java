package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.exception.ParmErrorException;

/**
 * 基于口令的密钥派生
 */
public class PBEkeyGenerate {

	private PBEkeyGenerate() {
	}

	/**
	 * PBKDF2：以digestAlgorithm（MessageDigest支持的名称）为伪随机函数，由password和salt派生keyLength字节。
	 *
	 * @param algorithm      派生算法，仅支持PBKDF2
	 * @param digestAlgorithm 摘要算法
	 * @param reserved       保留参数，调用方均传null
	 * @param keyLength      派生密钥的字节数
	 * @param salt           盐
	 * @param password       口令
	 * @param iterations     迭代次数
	 */
	public static byte[] generatePBEKey(String algorithm, String digestAlgorithm, String reserved,
			int keyLength, byte[] salt, byte[] password, int iterations) throws Exception {
		// Case-insensitive, so "pbkdf2" passes.
		if (!"PBKDF2".equalsIgnoreCase(algorithm)) {
			throw new ParmErrorException("PBE Algorithm Name error:" + algorithm);
		}
		// The digest name is checked in MessageDigest.getDigest, so an unknown name throws
		// ParmErrorException there.
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(
				MessageDigest.getDigest(digestAlgorithm));
		generator.init(password, salt, iterations);
		// keyLength is in bytes but the generator takes bits: 32 becomes 256 bits, giving a
		// 32-byte key.
		return ((KeyParameter) generator.generateDerivedParameters(keyLength * 8)).getKey();
	}
}
