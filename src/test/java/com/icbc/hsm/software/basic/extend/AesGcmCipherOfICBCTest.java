/*
 * Encrypts with AesGcmCipherOfICBC and compares the result with the JDK's AES/GCM for the same
 * key, zero nonce and AAD. It then decrypts the result and checks that a single flipped tag bit is
 * refused.
 */
package com.icbc.hsm.software.basic.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.InvalidCipherTextException;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AEADParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.TestKeys;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import java.util.Arrays;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

public class AesGcmCipherOfICBCTest {

	@Test
	public void encryptThenDecryptAndRefuseAChangedTag() throws Exception {
		byte[] key = Hex.decode(TestKeys.AES_KEY);
		byte[] nonce = new byte[12];
		byte[] aad = "header".getBytes();
		byte[] plain = "gcm message".getBytes();
		// A 128-bit tag, a 12-byte all-zero nonce and the header as AAD; the same parameters serve
		// both directions.
		AEADParameters parameters = new AEADParameters(new KeyParameter(key), 128, nonce, aad);

		AesGcmCipherOfICBC cipher = AesGcmCipherOfICBC.getInstance();
		cipher.init(true, parameters);
		byte[] sealed = cipher.docipher(plain);
		// The output is the ciphertext followed by the tag, and getMac returns that tag.
		assertArrayEquals(Arrays.copyOfRange(sealed, plain.length, sealed.length), cipher.getMac());

		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		jdk.updateAAD(aad);
		assertArrayEquals(jdk.doFinal(plain), sealed);

		// The cipher is initialised again before each docipher, here for decryption.
		cipher.init(false, parameters);
		assertArrayEquals(plain, cipher.docipher(sealed));
		// Flips the low bit of the tag's last byte.
		sealed[sealed.length - 1] ^= 1;
		cipher.init(false, parameters);
		try {
			cipher.docipher(sealed);
			fail();
		} catch (InvalidCipherTextException e) {
			// mac check in GCM failed
		}
	}
}
