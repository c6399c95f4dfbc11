package com.icbc.hsm.utils;

import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PrivateKeyFactory;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;
import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.Signature;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KeyTranslatorTest {

	@Test
	public void clearRsaPublicKeyVerifiesAndEncryptsForThePrivateKey() throws Exception {
		CipherParameters privateKey = KeyTranslator.toClearRsaKey(TestKeys.rsaJdkPair().getPrivate().getEncoded());
		CipherParameters publicKey = KeyTranslator.toClearRsaKey(TestKeys.rsaJdkPair().getPublic().getEncoded());
		assertFalse(((RSAKeyParameters) publicKey).isPrivate());
		byte[] message = "translated".getBytes();
		assertTrue(Signature.verify("SHA256withRSA", publicKey, message, Signature.sign("SHA256withRSA", privateKey, message)));
		assertArrayEquals(message, AsymmetricCipher.encipher("PKCS1PADDING", false, privateKey,
				AsymmetricCipher.encipher("PKCS1PADDING", true, publicKey, message)));
		assertNull(KeyTranslator.toClearRsaKey(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void pkcs1AndPemEncodings() throws Exception {
		byte[] rsaPublic = KeyTranslator.toPKCS1(TestKeys.rsaJdkPair().getPublic().getEncoded());
		RSAKeyParameters fromPkcs1 = (RSAKeyParameters) KeyTranslator.toAsymmetricKey(rsaPublic, "RSApublic");
		String rsaPem = KeyTranslator.toPem(rsaPublic, "RSApublic", null);
		assertTrue(rsaPem.startsWith("-----BEGIN PUBLIC KEY-----"));
		RSAPublicKey parsed = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(TestKeys.pemToDer(rsaPem)));
		assertEquals(fromPkcs1.getModulus(), parsed.getModulus());
		byte[] rsaPrivate = KeyTranslator.toPKCS1(TestKeys.rsaJdkPair().getPrivate().getEncoded());
		assertTrue(((RSAKeyParameters) KeyTranslator.toAsymmetricKey(rsaPrivate, "RSAprivate")).isPrivate());
		// private keys are written as whole PKCS#8 keys, under the label of that encoding
		String rsaPrivatePem = KeyTranslator.toPem(rsaPrivate, "RSAprivate", null);
		assertTrue(rsaPrivatePem.startsWith("-----BEGIN PRIVATE KEY-----"));
		assertEquals(TestKeys.rsaJdkPair().getPrivate(),
				KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(TestKeys.pemToDer(rsaPrivatePem))));

		byte[] sm2Public = Hex.decode(TestKeys.sm2Pair().get("publicKey"));
		String sm2Pem = KeyTranslator.toPem(sm2Public, "SM2public", null);
		ECPublicKeyParameters fromPem = (ECPublicKeyParameters) PublicKeyFactory
				.createKey(SubjectPublicKeyInfo.getInstance(TestKeys.pemToDer(sm2Pem)));
		assertEquals(((ECPublicKeyParameters) KeyTranslator.toAsymmetricKey(sm2Public, "SM2public")).getQ(), fromPem.getQ());
		String sm2PrivatePem = KeyTranslator.toPem(sm2Public, "SM2private", Hex.decode(TestKeys.sm2Pair().get("privateKey")));
		assertTrue(sm2PrivatePem.startsWith("-----BEGIN PRIVATE KEY-----"));
		assertEquals(new BigInteger(TestKeys.sm2Pair().get("privateKey"), 16),
				((ECPrivateKeyParameters) PrivateKeyFactory.createKey(TestKeys.pemToDer(sm2PrivatePem))).getD());
		for (String keyType : new String[] { "SM2public", "DSApublic" }) {
			try {
				KeyTranslator.toAsymmetricKey(Hex.decode("05" + TestKeys.sm2Pair().get("publicKey").substring(2)), keyType);
				fail(keyType);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("key"));
			}
		}
	}
}
