/*
 * Checks the Mac API against reference values built outside it. CBCMAC with SM4 and DES keys is
 * compared with the last block of a CBC encryption made through the library's own Cipher. X9.19
 * with a DESede key is rebuilt step by step with the JDK's DES ciphers. A third test gives each
 * algorithm a key it does not take and expects the same ParmErrorException message. The shared
 * MESSAGE is 30 bytes, so every MAC here covers a final block that needs padding.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MacTest {

	private static final byte[] MESSAGE = "a message of thirty bytes.....".getBytes();

	/** CBC-MAC is the last block of the CBC encryption of the zero-padded message. */
	private static byte[] lastCbcBlock(String algorithm, ClearKeyParameter key, byte[] iv) throws Exception {
		// Rounds the length up to whole blocks and zero-fills the rest. With a 16-byte IV, (30 +
		// 15) / 16 * 16 = 32; with an 8-byte IV, (30 + 7) / 8 * 8 = 32.
		byte[] padded = Arrays.copyOf(MESSAGE, (MESSAGE.length + iv.length - 1) / iv.length * iv.length);
		byte[] encrypted = Cipher.getInstance(algorithm, "CBC", "NOPADDING", iv).encipher(key, padded);
		return Arrays.copyOfRange(encrypted, encrypted.length - iv.length, encrypted.length);
	}

	@Test
	public void cbcMacWithSm4AndDesKeys() throws Exception {
		ClearKeyParameter sm4 = ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4");
		// No IV is passed here, yet the expected value is built with 16 zero bytes, so the test
		// requires the default SM4 IV to be all zeros.
		byte[] mac = Mac.getInstance("CBCMAC").generate(sm4, MESSAGE);
		assertArrayEquals(lastCbcBlock("SM4", sm4, new byte[16]), mac);
		assertTrue(Mac.getInstance("CBCMAC").verify(sm4, MESSAGE, mac));
		assertFalse(Mac.getInstance("CBCMAC").verify(sm4, "another message".getBytes(), mac));

		ClearKeyParameter des = ClearKeyFunction.loadClear(TestKeys.DES_KEY, "DES");
		byte[] iv = Hex.decode("0102030405060708");
		assertArrayEquals(lastCbcBlock("DES", des, iv), Mac.getInstance("CBCMAC", iv).generate(des, MESSAGE));
	}

	@Test
	public void x919RetailMacWithDesedeKey() throws Exception {
		byte[] keyBytes = Hex.decode(TestKeys.DESEDE_KEY);
		ClearKeyParameter key = ClearKeyFunction.loadClear(TestKeys.DESEDE_KEY, "DESede");
		// single DES CBC under K1, then the last block decrypted under K2 and encrypted under K3
		javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
		des.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
		// Zero-pads the 30 bytes to 32, which is four DES blocks, so the final block of the chain
		// starts at offset 24.
		byte[] chain = des.doFinal(Arrays.copyOf(MESSAGE, 32));
		javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
		ecb.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 8, 8, "DES"));
		byte[] block = ecb.doFinal(chain, 24, 8);
		ecb.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, 16, 8, "DES"));
		byte[] expected = ecb.doFinal(block);

		byte[] mac = Mac.getInstance("X9.19").generate(key, MESSAGE);
		assertArrayEquals(expected, mac);
		// The algorithm name is also accepted in lower case.
		assertTrue(Mac.getInstance("x9.19").verify(key, MESSAGE, mac));
	}

	@Test
	public void keysTheMacAlgorithmDoesNotTakeAreRefused() throws Exception {
		// Each row pairs an algorithm with a key it must refuse, and the last row is a null key;
		// every row must fail with the same message.
		Object[][] refused = { { "X9.19", ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4") },
				{ "CBCMAC", TestKeys.sm2Public() }, { "HMAC", ClearKeyFunction.loadClear(TestKeys.AES_KEY, "AES") },
				{ "CBCMAC", null } };
		for (Object[] parms : refused) {
			try {
				Mac.getInstance((String) parms[0]).generate((ClearKeyParameter) parms[1], MESSAGE);
				// The algorithm name becomes the failure message, so a row that did not throw
				// shows which one it was.
				fail((String) parms[0]);
			} catch (ParmErrorException e) {
				assertEquals("key type error!", e.getMessage());
			}
		}
	}
}
