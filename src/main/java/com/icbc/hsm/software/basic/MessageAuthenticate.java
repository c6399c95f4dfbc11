/*
 * Computes a MAC in one pass. It picks a Bouncy Castle MAC engine from the MAC name and the key
 * algorithm name, converts the library key with Helper.toBCkey, and feeds the whole message
 * through the engine. Names match case-insensitively. Any other name or pairing throws
 * ParmErrorException before the key is converted. A null message fails at message.length.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

/**
 * 消息认证码
 */
public class MessageAuthenticate {

	private MessageAuthenticate() {
	}

	/**
	 * CBCMAC：以密钥的分组算法（DES、DESede、AES、SM4）做CBC，iv为空时用全0，末块补0，结果为一个分组；
	 * X9.19：ANSI X9.19零售MAC，仅DESede密钥，结果8字节。
	 */
	public static byte[] authenticate(String keyAlgorithm, String macAlgorithm, HsmKeyParameter key,
			byte[] iv, byte[] message) throws Exception {
		com.icbc.bcprov.org.bouncycastle.crypto.Mac mac = null;
		if ("CBCMAC".equalsIgnoreCase(macAlgorithm)) {
			BlockCipher cipher = null;
			if ("DES".equalsIgnoreCase(keyAlgorithm)) {
				cipher = new DESEngine();
			} else if ("DESede".equalsIgnoreCase(keyAlgorithm)) {
				cipher = new DESedeEngine();
			} else if ("AES".equalsIgnoreCase(keyAlgorithm)) {
				cipher = new AESEngine();
			} else if ("SM4".equalsIgnoreCase(keyAlgorithm)) {
				cipher = new SM4Engine();
			} else {
				throw new ParmErrorException("MAC key Algorithm Name error:" + keyAlgorithm);
			}
			// The MAC size is the full block in bits, so the result is 8 bytes for DES and DESede
			// and 16 bytes for AES and SM4. For example, a 20-byte message under DES is
			// zero-filled to 24 bytes and yields an 8-byte MAC.
			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8);
		} else if ("X9.19".equalsIgnoreCase(macAlgorithm)) {
			if (!"DESede".equalsIgnoreCase(keyAlgorithm)) {
				throw new ParmErrorException("MAC key Algorithm Name error:" + keyAlgorithm);
			}
			// X9.19 runs single DES over every block and applies the full DESede key only at the
			// last block. That is why the engine is plain DES while the key must be DESede.
			mac = new ISO9797Alg3Mac(new DESEngine());
		} else {
			throw new ParmErrorException("MAC Algorithm Name error:" + macAlgorithm);
		}
		CipherParameters bcKey = Helper.toBCkey(key);
		// A null iv passes the bare key, so chaining starts from zero. Any other iv is wrapped
		// with ParametersWithIV.
		mac.init(iv == null ? bcKey : new ParametersWithIV(bcKey, iv));
		mac.update(message, 0, message.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}
}
