/*
 * Generates an SM2 pair and a 1024-bit RSA pair, and shows each one works by signing and verifying
 * with the basic Signature helpers. It then checks that generateRandom returns the requested
 * length and gives different results on two calls.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GeneratorTest {

	@Test
	public void keyPairsAndRandomBytes() throws Exception {
		byte[] message = "generated".getBytes();
		AsymmetricCipherKeyPair sm2 = Generator.generateSM2KeyPair();
		assertTrue(Signature.verify("SM3withSM2", sm2.getPublic(), message, Signature.sign("SM3withSM2", sm2.getPrivate(), message)));

		AsymmetricCipherKeyPair rsa = Generator.generateRSAKeyPair(1024);
		assertEquals(1024, ((RSAKeyParameters) rsa.getPublic()).getModulus().bitLength());
		assertTrue(Signature.verify("SHA1withRSA", rsa.getPublic(), message, Signature.sign("SHA1withRSA", rsa.getPrivate(), message)));

		byte[] random = Generator.generateRandom(24);
		assertEquals(24, random.length);
		// Two 24-byte draws are not expected to match from a working random source, so equal
		// results fail the test.
		assertFalse(Arrays.equals(random, Generator.generateRandom(24)));
	}
}
