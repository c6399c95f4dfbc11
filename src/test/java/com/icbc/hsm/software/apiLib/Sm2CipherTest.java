/*
 * Round-trips a message through Sm2Cipher with the test SM2 pair. It also checks that enciphering
 * with the private key is refused, with a message naming the public key type that was expected.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.TestKeys;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class Sm2CipherTest {

	@Test
	public void encipherThenDecipher() throws Exception {
		byte[] message = "sm2 message".getBytes();
		byte[] encrypted = Sm2Cipher.encipher(TestKeys.sm2Public(), message);
		assertArrayEquals(message, Sm2Cipher.decipher(TestKeys.sm2Private(), encrypted));
		try {
			Sm2Cipher.encipher(TestKeys.sm2Private(), message);
			fail();
		} catch (Exception e) {
			assertEquals("Cipher key param error, SM2 ECPublicKeyParameters expected", e.getMessage());
		}
	}
}
