/*
 * Signs and verifies with the apiLib Signature facade for SM2 and RSA, and checks that the JDK
 * accepts its SHA256withRSA and PSS signatures. signAndVerify is the shared check: a signature
 * must verify over the message and fail over CHANGED, which differs only in its last letter. Other
 * tests show that an SM2 user id changes the signature and that a certificate can stand in for the
 * public key. The last test shows how reformatASN1 normalises the DER integers of a signature.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SignatureTest {

	private static final byte[] MESSAGE = "message to sign".getBytes();
	private static final byte[] CHANGED = "message to sigN".getBytes();

	/**
	 * The signature's parameter string is used as the assertion message, so a failure names the
	 * algorithm.
	 */
	private static void signAndVerify(Signature signature, HsmKeyParameter privateKey, HsmKeyParameter publicKey,
			byte[] message) throws Exception {
		byte[] signed = signature.sign(privateKey, message);
		assertTrue(signature.getParameter(), signature.verify(publicKey, message, signed));
		assertFalse(signature.getParameter(), signature.verify(publicKey, CHANGED, signed));
	}

	@Test
	public void signAndVerifyWithSm2AndRsa() throws Exception {
		signAndVerify(Signature.getInstance("SM3withSM2"), TestKeys.sm2Private(), TestKeys.sm2Public(), MESSAGE);
		// NONEwithSM2 signs the given bytes as they are, so a 32-byte SHA-256 digest is passed in
		// place of the message.
		signAndVerify(Signature.getInstance("NONEwithSM2"), TestKeys.sm2Private(), TestKeys.sm2Public(),
				MessageDigest.getInstance("SHA-256").digest(MESSAGE));
		signAndVerify(Signature.getInstance("SHA256withRSA"), TestKeys.rsaPrivate(), TestKeys.rsaPublic(), MESSAGE);
		signAndVerify(Signature.getInstance("PS256"), TestKeys.rsaPrivate(), TestKeys.rsaPublic(), MESSAGE);

		// the JDK verifies the library's RSA signature
		java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
		jdk.initVerify(TestKeys.rsaJdkPair().getPublic());
		jdk.update(MESSAGE);
		assertTrue(jdk.verify(Signature.getInstance("SHA256withRSA").sign(TestKeys.rsaPrivate(), MESSAGE)));
		// and its PS384 and PS512 signatures, salted with as many bytes as the hash has
		for (int bits : new int[] { 384, 512 }) {
			java.security.Signature pss = java.security.Signature.getInstance("RSASSA-PSS");
			// The salt length is the hash length in bytes, 384 / 8 = 48 and 512 / 8 = 64, and the
			// trailer field is 1.
			pss.setParameter(new PSSParameterSpec("SHA-" + bits, "MGF1", new MGF1ParameterSpec("SHA-" + bits), bits / 8, 1));
			pss.initVerify(TestKeys.rsaJdkPair().getPublic());
			pss.update(MESSAGE);
			assertTrue("PS" + bits, pss.verify(Signature.getInstance("PS" + bits).sign(TestKeys.rsaPrivate(), MESSAGE)));
		}

		try {
			// An algorithm name the facade does not know fails at sign, with a message that starts
			// as checked below.
			Signature.getInstance("SHA256withDSA").sign(TestKeys.rsaPrivate(), MESSAGE);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("signature Algorithm Name error"));
		}
	}

	@Test
	public void theUserIdTakesPartInSm3WithSm2() throws Exception {
		Signature alice = Signature.getInstance("ALICE123@YAHOO.COM".getBytes());
		signAndVerify(alice, TestKeys.sm2Private(), TestKeys.sm2Public(), MESSAGE);
		byte[] signed = alice.sign(TestKeys.sm2Private(), MESSAGE);
		// A signature made under that user id does not verify under the default SM3withSM2
		// instance.
		assertFalse(Signature.getInstance("SM3withSM2").verify(TestKeys.sm2Public(), MESSAGE, signed));
	}

	@Test
	public void verifyWithCertificate() throws Exception {
		byte[] certificate = TestKeys.certificate(TestKeys.sm2Private(), TestKeys.sm2Public());
		Signature signature = Signature.getInstance("SM3withSM2");
		byte[] signed = signature.sign(TestKeys.sm2Private(), MESSAGE);
		assertTrue(signature.verifyWithCert(certificate, MESSAGE, signed));
		assertFalse(signature.verifyWithCert(certificate, CHANGED, signed));
	}

	@Test
	public void reformatAsn1ReencodesRAndSAsUnsignedIntegers() throws Exception {
		// r is encoded with a redundant leading zero and s as a negative number
		byte[] signature = Hex.decode("3009020300000102028001");
		assertArrayEquals(Hex.decode("3008020101020300" + "8001"),
				com.icbc.hsm.software.basic.Signature.reformatASN1(signature));
		// A sequence holding only one integer gives null.
		assertNull(com.icbc.hsm.software.basic.Signature.reformatASN1(Hex.decode("3003020101")));
	}
}
