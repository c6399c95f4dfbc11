/*
 * Covers ClearKeyFunction from end to end: loading clear keys of each type, check values, SM2 key
 * pairs, digital envelopes and key holders. It also generates a symmetric key wrapped under a
 * public key and imports it with the matching private key. Round trips are judged by comparing
 * check values instead of key bytes. The last test runs through refused combinations and checks
 * their messages.
 */
package com.icbc.hsm.software.external;

import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.apiLib.Hash;
import com.icbc.hsm.software.apiLib.Signature;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.KeyTranslator;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ClearKeyFunctionTest {

	@Test
	public void loadClearEachTypeAndCheckValues() throws Exception {
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(TestKeys.AES_KEY), "AES"));
		// The AES check value is 16 zero bytes encrypted under the key, given as all 32 hex
		// digits; the type name is passed in lower case.
		assertEquals(Hex.toHexString(aes.doFinal(new byte[16])),
				ClearKeyFunction.getCheckValue(ClearKeyFunction.loadClear(TestKeys.AES_KEY, "aes")));
		// DES and DESede check values are 16 hex digits (8 bytes), and SM4's are 32 (16 bytes).
		assertEquals(16, ClearKeyFunction.getCheckValue(ClearKeyFunction.loadClear(TestKeys.DES_KEY, "DES")).length());
		assertEquals(16, ClearKeyFunction.getCheckValue(ClearKeyFunction.loadClear(TestKeys.DESEDE_KEY, "DESede")).length());
		assertEquals(32, ClearKeyFunction.getCheckValue(ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4")).length());

		// The JDK's encoded RSA keys are converted to PKCS#1 and then hex, the form loadClear
		// takes for RSApublic and RSAprivate.
		String rsaPrivate = Hex.toHexString(KeyTranslator.toPKCS1(TestKeys.rsaJdkPair().getPrivate().getEncoded()));
		String rsaPublic = Hex.toHexString(KeyTranslator.toPKCS1(TestKeys.rsaJdkPair().getPublic().getEncoded()));
		byte[] message = "keys".getBytes();
		Signature rsa = Signature.getInstance("SHA256withRSA");
		assertTrue(rsa.verify(ClearKeyFunction.loadClear(rsaPublic, "RSApublic"), message,
				rsa.sign(ClearKeyFunction.loadClear(rsaPrivate, "RSAprivate"), message)));
		assertEquals("SM2private", TestKeys.sm2Private().getKeyType());
		assertEquals("SM2public", TestKeys.sm2Public().getKeyType());
		// HMAC is not a loadable type here, and loadClear returns null for it instead of throwing.
		assertNull(ClearKeyFunction.loadClear(TestKeys.AES_KEY, "HMAC"));
	}

	@Test
	public void sm2KeyPairAndItsPublicKey() throws Exception {
		Map<String, String> pair = ClearKeyFunction.generateSM2KeyPair();
		assertTrue(pair.get("privateKey").matches("\\p{XDigit}{64}"));
		assertTrue(pair.get("publicKey").matches("04\\p{XDigit}{128}"));
		ClearKeyParameter publicKey = ClearKeyFunction.loadClear(pair.get("publicKey"), "SM2public");
		String fromPublic = ClearKeyFunction.getSM2PublicKey(publicKey);
		// The key returned from the public parameter is lower-cased before comparing; the one
		// derived from the private key already matches the pair as given.
		assertEquals(pair.get("publicKey"), fromPublic.toLowerCase());
		assertEquals(pair.get("publicKey"), ClearKeyFunction.getSM2PublicKey(ClearKeyFunction.loadClear(pair.get("privateKey"), "SM2private")));
		// A key that is not SM2 gives null.
		assertNull(ClearKeyFunction.getSM2PublicKey(ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4")));

		// the public key given back serves the calls that take one
		assertEquals(2, ClearKeyFunction.getInstance("SM4").generateEnvelope(fromPublic).length);
		assertEquals(32, Hash.getInstance("SM3").GenerateHash("m".getBytes(), null, fromPublic).length);
	}

	@Test
	public void envelopeAndKeyHolderGiveTheSameKey() throws Exception {
		ClearKeyFunction sm4 = ClearKeyFunction.getInstance("SM4");
		// Element 0 is the key holder string and element 1 is the envelope opened with the SM2
		// private key; both must yield the same SM4 key.
		String[] holderAndEnvelope = sm4.generateEnvelope(TestKeys.sm2Pair().get("publicKey"));
		ClearKeyParameter fromEnvelope = sm4.decryptEnvelope(TestKeys.sm2Private(), holderAndEnvelope[1]);
		ClearKeyParameter fromHolder = ClearKeyFunction.restoreKeyHolder(holderAndEnvelope[0]).getHsmKeyParameter();
		assertEquals(ClearKeyFunction.getCheckValue(fromHolder), ClearKeyFunction.getCheckValue(fromEnvelope));
		// A holder string that cannot be restored gives null.
		assertNull(ClearKeyFunction.restoreKeyHolder("SM4;00ff;"));
	}

	@Test
	public void generateKeyThenImportKey() throws Exception {
		// Each row holds a key type, a wrapping public key, the matching private key and the key
		// length in bytes. DES, DESede and AES are wrapped under RSA, and SM4 under SM2.
		Object[][] allowed = { { "DES", TestKeys.rsaPublic(), TestKeys.rsaPrivate(), 8 },
				{ "DESede", TestKeys.rsaPublic(), TestKeys.rsaPrivate(), 24 },
				{ "AES", TestKeys.rsaPublic(), TestKeys.rsaPrivate(), 32 },
				{ "SM4", TestKeys.sm2Public(), TestKeys.sm2Private(), 16 } };
		for (Object[] parms : allowed) {
			ClearKeyFunction function = ClearKeyFunction.getInstance((String) parms[0]);
			ClearKeyFunction.KeyHolder holder = function.generateKey((ClearKeyParameter) parms[1], (Integer) parms[3]);
			ClearKeyParameter imported = function.importKey((ClearKeyParameter) parms[2], holder.getWappedExportedKey());
			// getKeySize is in bits, so lengths of 8, 24, 32 and 16 bytes give 64, 192, 256 and
			// 128.
			assertEquals((Integer) parms[3] * 8, imported.getKeySize());
			assertEquals(ClearKeyFunction.getCheckValue(holder.getHsmKeyParameter()), ClearKeyFunction.getCheckValue(imported));
		}
	}

	@Test
	public void refusedKeyCombinationsAndEnvelopes() throws Exception {
		// The third field is the list of types that the message says this kind of public key
		// allows.
		Object[][] refused = { { "SM4", TestKeys.rsaPublic(), "DES/DESede/AES" }, { "AES", TestKeys.sm2Public(), "SM4" } };
		for (Object[] parms : refused) {
			try {
				ClearKeyFunction.getInstance((String) parms[0]).generateKey((ClearKeyParameter) parms[1], 16);
				fail((String) parms[0]);
			} catch (Exception e) {
				assertEquals("generating SymmetricKey type error! allow type: " + parms[2], e.getMessage());
			}
		}
		// A DES envelope fails at key generation, while a public key without its 04 byte and an
		// empty key are refused; only the start of each message is compared.
		String[][] envelopes = { { "DES", TestKeys.sm2Pair().get("publicKey"), "generateEnvelope:generateKey fail!" },
				{ "SM4", TestKeys.sm2Pair().get("publicKey").substring(2), "generateEnvelope:PublicKey plaintext is error !" },
				{ "SM4", "", "generateEnvelope:key is empty !" } };
		for (String[] parms : envelopes) {
			try {
				ClearKeyFunction.getInstance(parms[0]).generateEnvelope(parms[1]);
				fail(parms[2]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(parms[2]));
			}
		}
		try {
			ClearKeyFunction.getInstance("SM4").decryptEnvelope(TestKeys.sm2Private(), "");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("decryptEnvelope:Decipher data is empty"));
		}
	}
}
