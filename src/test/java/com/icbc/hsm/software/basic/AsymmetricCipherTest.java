/*
 * Drives AsymmetricCipher.encipher, whose boolean chooses encryption (true) or decryption (false),
 * through RSA paddings, RSA length limits and SM2. The RSA tests round-trip and cross-check
 * against the JDK's OAEP. The SM2 test checks that reformatC1C2C3 yields bytes the bundled
 * SM2Engine decrypts in C1C2C3 mode.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;
import org.junit.Test;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AsymmetricCipherTest {

	private static final byte[] MESSAGE = "rsa message".getBytes();

	@Test
	public void rsaPaddingsRoundTripAndMatchTheJdk() throws Exception {
		for (String padding : new String[] { "PKCS1PADDING", "OAEPWITHSHA-256ANDMGF1PADDING" }) {
			byte[] encrypted = AsymmetricCipher.encipher(padding, true, TestKeys.rsaPublic(), MESSAGE);
			// The test RSA key is 2048 bits, so every ciphertext is 256 bytes whatever the
			// padding.
			assertEquals(256, encrypted.length);
			assertArrayEquals(padding, MESSAGE, AsymmetricCipher.encipher(padding, false, TestKeys.rsaPrivate(), encrypted));
		}
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, TestKeys.rsaJdkPair().getPublic(),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		// The name without the hyphen in SHA256 is taken as the same OAEP padding, with SHA-256
		// used for both the digest and MGF1.
		assertArrayEquals(MESSAGE, AsymmetricCipher.encipher("OAEPWITHSHA256ANDMGF1PADDING", false, TestKeys.rsaPrivate(),
				jdk.doFinal(MESSAGE)));
	}

	@Test
	public void inputLongerThanThePaddingAllowsIsRefused() throws Exception {
		try {
			// PKCS#1 v1.5 padding leaves 256 - 11 = 245 bytes for data, so 246 is one byte too
			// many.
			AsymmetricCipher.encipher("PKCS1PADDING", true, TestKeys.rsaPublic(), new byte[246]);
			fail();
		} catch (ParmErrorException e) {
			assertEquals("Cipher input exceed max length:245", e.getMessage());
		}
		// With no padding the input may fill the whole 256-byte modulus.
		assertEquals(256, AsymmetricCipher.encipher("NOPADDING", true, TestKeys.rsaPublic(), new byte[256]).length);
	}

	@Test
	public void reformatC1C2C3GivesWhatSm2EngineDecryptsInThatOrder() throws Exception {
		byte[] der = AsymmetricCipher.encipher("SM2", true, TestKeys.sm2Public(), MESSAGE);
		byte[] c1c2c3 = AsymmetricCipher.reformatC1C2C3(der);
		// C1 is a 65-byte uncompressed point (the 04 byte plus 32-byte x and y), C2 is as long as
		// the message, and C3 is a 32-byte SM3 hash.
		assertEquals(1 + 64 + MESSAGE.length + 32, c1c2c3.length);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(false, Helper.toBCkey(TestKeys.sm2Private()));
		assertArrayEquals(MESSAGE, engine.processBlock(c1c2c3, 0, c1c2c3.length));
	}
}
