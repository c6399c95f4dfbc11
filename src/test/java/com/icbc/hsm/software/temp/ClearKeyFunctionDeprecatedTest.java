/*
 * Uses the deprecated clearKeyFunction API: a generated SM2 key container gives hex keys, and its
 * signer signs and verifies with them. Key strings of the wrong length are refused with messages
 * that give the expected digit counts.
 */
package com.icbc.hsm.software.temp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@SuppressWarnings("deprecation")
public class ClearKeyFunctionDeprecatedTest {

	@Test
	public void keyContainerAndSignerSignAndVerify() throws Exception {
		clearKeyFunction.SM2KeyContainer keys = clearKeyFunction.getSM2Instance();
		assertTrue(keys.getClearPrivateKey().matches("\\p{XDigit}{64}"));
		assertTrue(keys.getClearPublicKey().matches("04\\p{XDigit}{128}"));

		byte[] data = "deprecated".getBytes();
		clearKeyFunction.Signer signer = clearKeyFunction.getSM2signer();
		byte[] signature = signer.sign(keys.getClearPrivateKey(), data);
		assertTrue(signer.verify(keys.getClearPublicKey(), data, signature));
		assertFalse(signer.verify(keys.getClearPublicKey(), "changed".getBytes(), signature));

		try {
			// Dropping two hex digits leaves 62, short of the 64 required.
			signer.sign(keys.getClearPrivateKey().substring(2), data);
			fail();
		} catch (Exception e) {
			assertEquals("private key data error! private key should have 64 XDigits", e.getMessage());
		}
		try {
			// Dropping the leading 04 leaves 128 digits where 130 are required.
			signer.verify(keys.getClearPublicKey().substring(2), data, signature);
			fail();
		} catch (Exception e) {
			assertEquals("public key data error! public key should have 130 XDigits", e.getMessage());
		}
	}
}
