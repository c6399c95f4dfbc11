/*
 * Checks Hash against fixed expected digests of "abc", including a lower-case algorithm name and a
 * stream input. It shows that the SM2 hash with a user ID is the same whichever form the public
 * key comes in. It also shows that malformed point strings and non-SM2 keys are refused with fixed
 * messages.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.TestKeys;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HashTest {

	@Test
	public void digestsMatchKnownAnswers() throws Exception {
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(Hash.getInstance("SM3").GenerateHash("abc".getBytes())));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				Hex.toHexString(Hash.getInstance("sha256").GenerateHash(new ByteArrayInputStream("abc".getBytes()))));
		assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532",
				Hex.toHexString(Hash.getInstance("SHA3-256").GenerateHash("abc".getBytes())));
		try {
			// A hyphen after SHA is not an accepted name. Only the message is checked, and it must
			// repeat the rejected name.
			Hash.getInstance("SHA-256").GenerateHash("abc".getBytes());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SHA-256"));
		}
	}

	@Test
	public void sm2HashWithUserIdIsWhatSm3WithSm2Signs() throws Exception {
		byte[] message = "message".getBytes();
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		Hash hash = Hash.getInstance("SM3");
		// e depends on the message, the ID and the public point. The point as a string, the
		// private key and the loaded public key must therefore all give equal bytes.
		byte[] e = hash.GenerateHash(message, id, TestKeys.sm2Pair().get("publicKey"));
		assertArrayEquals(e, hash.GenerateHash(message, id, TestKeys.sm2Private()));
		assertArrayEquals(e, hash.GenerateHash(message, id, TestKeys.sm2Public()));

		// e signed as a prepared hash verifies as SM3withSM2 over the message with the same ID
		byte[] signature = Signature.getInstance("NONEwithSM2").sign(TestKeys.sm2Private(), e);
		assertTrue(Signature.getInstance(id).verify(TestKeys.sm2Public(), message, signature));
	}

	@Test
	public void malformedOrNonSm2KeysAreRefused() throws Exception {
		Hash hash = Hash.getInstance("SM3");
		// The first string drops its leading two hex digits, and the second replaces them with 05.
		// Both must fail as key data, not as a key type.
		for (String key : new String[] { TestKeys.sm2Pair().get("publicKey").substring(2), "05" + TestKeys.sm2Pair().get("publicKey").substring(2) }) {
			try {
				hash.GenerateHash("m".getBytes(), null, key);
				fail(key);
			} catch (Exception e) {
				assertEquals("key data error", e.getMessage());
			}
		}
		try {
			hash.GenerateHash("m".getBytes(), null, TestKeys.rsaPublic());
			fail();
		} catch (Exception e) {
			assertEquals("key type error!", e.getMessage());
		}
	}
}
