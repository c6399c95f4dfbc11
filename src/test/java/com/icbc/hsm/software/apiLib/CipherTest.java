/*
 * Exercises the symmetric Cipher API with keys loaded from TestKeys hex strings. It covers a
 * known-answer SM4 block, round trips over every algorithm, mode and padding, and agreement with
 * the JDK's AES. It also checks that mismatched keys and parameters are refused and that stream
 * forms equal the byte-array forms. Finally it covers the sealing, envelope and hash-package
 * formats built on the shared RSA and SM2 pairs.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.TestKeys;
import com.icbc.hsm.json.bean.EncipherHashBean;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CipherTest {

	/**
	 * At 37 bytes, DATA is not a multiple of 8 or 16, so every padding scheme has to add bytes.
	 */
	private static final byte[] DATA = "a message of thirty-seven bytes......".getBytes();

	private static ClearKeyParameter key(String algorithm) throws Exception {
		// Any name other than SM4, DES or DESede falls through to the AES key.
		String hex = "SM4".equals(algorithm) ? TestKeys.SM4_KEY : "DES".equals(algorithm) ? TestKeys.DES_KEY
				: "DESede".equals(algorithm) ? TestKeys.DESEDE_KEY : TestKeys.AES_KEY;
		return ClearKeyFunction.loadClear(hex, algorithm);
	}

	@Test
	public void sm4MatchesTheStandardsExample() throws Exception {
		// The plaintext is the key bytes themselves, so one hex string serves both. ECB with no
		// padding turns it into exactly one 16-byte block.
		byte[] plain = Hex.decode(TestKeys.SM4_KEY);
		Cipher cipher = Cipher.getInstance("SM4", "ECB", "NOPADDING");
		byte[] encrypted = cipher.encipher(key("SM4"), plain);
		assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(encrypted));
		assertArrayEquals(plain, cipher.decipher(key("SM4"), encrypted));
	}

	@Test
	public void everyAlgorithmModeAndPaddingRoundTrips() throws Exception {
		for (String algorithm : new String[] { "SM4", "AES", "DES", "DESede" }) {
			int block = algorithm.startsWith("DES") ? 8 : 16;
			for (String mode : new String[] { "CBC", "ECB", "CFB", "OFB" }) {
				for (String padding : new String[] { "PKCS5PADDING", "PKCS7PADDING", "X9.23", "NOPADDING" }) {
					// NOPADDING needs whole blocks, so the data is cut to its first 32 bytes: two
					// SM4 or AES blocks, or four DES blocks.
					byte[] data = "NOPADDING".equals(padding) ? Arrays.copyOf(DATA, 32) : DATA;
					Cipher cipher = Cipher.getInstance(algorithm, mode, padding, new byte[block]);
					byte[] encrypted = cipher.encipher(key(algorithm), data);
					String name = algorithm + "/" + mode + "/" + padding;
					// Guards against a pass-through: the first 32 or 37 output bytes must differ
					// from the input.
					assertTrue(name, !Arrays.equals(data, Arrays.copyOf(encrypted, data.length)));
					assertArrayEquals(name, data, cipher.decipher(key(algorithm), encrypted));
				}
			}
		}
		for (String algorithm : new String[] { "SM4", "AES" }) {
			// GCM takes a 12-byte nonce. The output is the data plus a 16-byte tag, so 37 bytes
			// become 53.
			Cipher gcm = Cipher.getInstance(algorithm, "GCM", "NOPADDING", new byte[12]);
			byte[] encrypted = gcm.encipher(key(algorithm), DATA);
			assertEquals(DATA.length + 16, encrypted.length);
			assertArrayEquals(DATA, gcm.decipher(key(algorithm), encrypted));
		}
	}

	@Test
	public void aesCbcMatchesTheJdk() throws Exception {
		byte[] iv = Hex.decode("0f0e0d0c0b0a09080706050403020100");
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(TestKeys.AES_KEY), "AES"),
				new IvParameterSpec(iv));
		assertArrayEquals(jdk.doFinal(DATA), Cipher.getInstance("AES", "CBC", "PKCS5PADDING", iv).encipher(key("AES"), DATA));
	}

	@Test
	public void wrongKeyIvModeOrPaddingIsRefused() throws Exception {
		try {
			Cipher.getInstance("SM4").encipher(key("AES"), DATA);
			fail();
		} catch (ParmErrorException e) {
			assertEquals("key type error!", e.getMessage());
		}
		// Each row is mode, padding and IV length. The rows are an 8-byte IV for a 16-byte SM4
		// block, two names the API does not take, and ECB with no padding over 37 bytes. Only the
		// message's wording is checked, so any one of the listed words will do.
		String[][] refused = { { "CBC", "PKCS5PADDING", "8" }, { "XTS", "PKCS5PADDING", "16" },
				{ "CBC", "ZEROPADDING", "16" }, { "ECB", "NOPADDING", "16" }, { "CFB", "PKCS5PADDING", "8" },
				{ "OFB", "PKCS5PADDING", "8" } };
		for (String[] parms : refused) {
			try {
				Cipher.getInstance("SM4", parms[0], parms[1], new byte[Integer.parseInt(parms[2])]).encipher(key("SM4"), DATA);
				fail(Arrays.toString(parms));
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().matches("(?s).*(vector|Mode|Padding|aligned).*"));
			}
		}
	}

	@Test
	public void streamsRoundTrip() throws Exception {
		byte[] data = new byte[10000];
		Arrays.fill(data, (byte) 7);
		Cipher cipher = Cipher.getInstance("SM4", "CBC", "PKCS7PADDING", new byte[16]);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The returned count is the plaintext bytes read, 10000. The streamed ciphertext must
		// equal the one-shot ciphertext byte for byte.
		assertEquals(data.length, cipher.encipher(key("SM4"), new ByteArrayInputStream(data), encrypted));
		assertArrayEquals(cipher.encipher(key("SM4"), data), encrypted.toByteArray());
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		cipher.decipher(key("SM4"), new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(data, decrypted.toByteArray());

		// available() is 0 where the first part ends, before the stream does
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		cipher.encipher(key("SM4"), new SequenceInputStream(new ByteArrayInputStream(data, 0, 5000),
				new ByteArrayInputStream(data, 5000, 5000)), joined);
		assertArrayEquals(encrypted.toByteArray(), joined.toByteArray());
	}

	@Test
	public void sealThenUnsealWithRsaAndSm2() throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		Cipher.SealedPackage rsa = cipher.seal(TestKeys.rsaPublic(), DATA, null);
		// The parameters string names the RSA padding and the symmetric transformation, separated
		// by a semicolon. The padding part is what unseal is given as its last argument.
		assertEquals("PKCS1PADDING;AES/CBC/PKCS5PADDING", rsa.getCipherParameters());
		assertArrayEquals(DATA, cipher.unseal(TestKeys.rsaPrivate(), rsa.getEncryptedKey(), rsa.getEncryptedData(), "PKCS1PADDING"));

		Cipher.SealedPackage sm2 = Cipher.getInstance("SM4").seal(TestKeys.sm2Public(), DATA, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Cipher.getInstance("SM4").unseal(TestKeys.sm2Private(), sm2.getEncryptedKey(), "SM2",
				new ByteArrayInputStream(sm2.getEncryptedData()), out);
		assertArrayEquals(DATA, out.toByteArray());
	}

	@Test
	public void rsaDigitalEnvelopePartsDecryptToTheData() throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		String[] parts = cipher.rsaDigitalEnvelope(TestKeys.rsaPublic(), DATA);
		// parts[0] is hex of the AES key wrapped with RSA-OAEP. Passing false to
		// AsymmetricCipher.encipher with the private key unwraps it to 32 bytes. The ciphertext
		// that decipher expects is parts[2] followed by parts[1], in that order.
		byte[] aesKey = AsymmetricCipher.encipher("OAEPWITHSHA-256ANDMGF1PADDING", false, TestKeys.rsaPrivate(),
				Hex.decode(parts[0]));
		assertEquals(32, aesKey.length);
		assertArrayEquals(DATA, cipher.decipher(ClearKeyFunction.loadClear(Hex.toHexString(aesKey), "AES"),
				Hex.decode(parts[2] + parts[1])));
	}

	private static String iv(String pkg) throws Exception {
		// A package is URL-safe Base64 over the bean's JSON text; this helper reads back its iv
		// field.
		return new EncipherHashBean(new String(UrlBase64.decode(pkg), "UTF-8")).getIv();
	}

	@Test
	public void encipherHashThenDecipherHash() throws Exception {
		String pkg = Cipher.getInstance("SM4").encipherHash(key("SM4"), DATA);
		Cipher cipher = Cipher.getInstance("SM4");
		assertArrayEquals(DATA, cipher.decipherHash(key("SM4"), pkg));
		// each package gets an IV of its own, not the one last generated or received
		String next = cipher.encipherHash(key("SM4"), DATA);
		assertNotEquals(iv(pkg), iv(next));
		assertNotEquals(iv(next), iv(cipher.encipherHash(key("SM4"), DATA)));

		String json = new String(UrlBase64.decode(pkg), "UTF-8");
		// Changing only ver from E0 to E1 must fail the hash check, so ver is part of what the
		// package's hash covers.
		String changed = UrlBase64.toBase64String(json.replace("\"ver\":\"E0\"", "\"ver\":\"E1\"").getBytes("UTF-8"));
		try {
			Cipher.getInstance("SM4").decipherHash(key("SM4"), changed);
			fail();
		} catch (ParmErrorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("decipherHash:hash verify fail"));
		}
	}

	@Test
	public void sealHashThenUnSealHash() throws Exception {
		String pkg = Cipher.getInstance("SM4").sealHash(TestKeys.sm2Pair().get("publicKey"), DATA);
		assertArrayEquals(DATA, Cipher.getInstance("SM4").unSealHash(TestKeys.sm2Private(), pkg));
		// An empty package gives null rather than an exception.
		assertNull(Cipher.getInstance("SM4").unSealHash(TestKeys.sm2Private(), ""));
	}
}
