/*
 * Runs the APIs with key objects built directly from raw bytes, after asserting that the
 * environment check reports true. One SM2 pair is made per class. The tests show that diversified
 * keys, seal and sealHash, signatures with a user ID, SM2 hashes, and PIN encryption and
 * translation all work with these key objects. They also show that both clear-key loading paths
 * are refused here.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.basic.DiversifiedKeyGenerate;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs with the stand-in of the ICBC in-house environment (stubs/) on the classpath, in its own
 * Surefire execution.
 */
public class IcbcModeTest {

	private static final byte[] DATA = "icbc environment data".getBytes();
	/**
	 * Symmetric keys are built straight from bytes because loadClear is refused in this mode, as
	 * clearKeysAreRefused checks.
	 */
	private static final IcbcSymmetricKeyParameter SM4 = new IcbcSymmetricKeyParameter("SM4", Hex.decode(TestKeys.SM4_KEY));
	private static final IcbcSymmetricKeyParameter DESEDE = new IcbcSymmetricKeyParameter("DESede", Hex.decode(TestKeys.DESEDE_KEY));
	private static String sm2PublicHex;
	private static IcbcAsymmetricKeyParameter sm2Private;
	private static IcbcAsymmetricKeyParameter sm2Public;

	@BeforeClass
	public static void sm2Keys() throws Exception {
		assertTrue(IcbcEnvironment.isICBCEnvironment());
		AsymmetricCipherKeyPair pair = Generator.generateSM2KeyPair();
		ECPublicKeyParameters q = (ECPublicKeyParameters) pair.getPublic();
		sm2PublicHex = Hex.toHexString(q.getQ().getEncoded(false));
		// The public key is the uncompressed point encoding, kept as hex for sealHash and
		// GenerateHash. The private key is the scalar D as BigInteger.toByteArray returns it.
		sm2Public = new IcbcAsymmetricKeyParameter("SM2", false, Hex.decode(sm2PublicHex));
		sm2Private = new IcbcAsymmetricKeyParameter("SM2", true, ((ECPrivateKeyParameters) pair.getPrivate()).getD().toByteArray());
	}

	@Test
	public void diversifiedKeyIsTheSourceEncryptedUnderTheKey() throws Exception {
		for (IcbcSymmetricKeyParameter key : new IcbcSymmetricKeyParameter[] { SM4, DESEDE }) {
			// The source is as long as the key: the first 32 hex digits of the DESede test key for
			// SM4, and all 48 for DESede. It therefore encrypts as whole blocks with no padding.
			byte[] source = Hex.decode(TestKeys.DESEDE_KEY.substring(0, 2 * (key == SM4 ? 16 : 24)));
			HsmKeyParameter derived = new DiversifiedKeyGenerate().generate(key, source, "1");
			byte[] expected = Cipher.getInstance(key.getAlgorithm(), "ECB", "NOPADDING").encipher(key, source);
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			// The derived key is judged by what it encrypts, not by its bytes. DATA under a key
			// built from the expected bytes must match DATA under the derived key.
			assertArrayEquals(cipher.encipher(new IcbcSymmetricKeyParameter(key.getAlgorithm(), expected), DATA),
					cipher.encipher(derived, DATA));
		}
	}

	@Test
	public void sealAndSealHashTakeTheirKeysFromTheEnvironment() throws Exception {
		Cipher cipher = Cipher.getInstance("SM4");
		Cipher.SealedPackage sealed = cipher.seal(sm2Public, DATA, null);
		assertArrayEquals(DATA, cipher.unseal(sm2Private, sealed.getEncryptedKey(), sealed.getEncryptedData(), "SM2"));
		// sealHash takes the public key as the hex point string from sm2Keys, while seal takes the
		// key object.
		String pkg = Cipher.getInstance("SM4").sealHash(sm2PublicHex, DATA);
		assertArrayEquals(DATA, Cipher.getInstance("SM4").unSealHash(sm2Private, pkg));
	}

	@Test
	public void environmentKeysSignHashAndProtectPins() throws Exception {
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		byte[] signature = Signature.getInstance(id).sign(sm2Private, DATA);
		assertTrue(Signature.getInstance(id).verify(sm2Public, DATA, signature));
		// The same signature must fail when checked with plain SM3withSM2 and a rebuilt public
		// key. This shows that the ID given to getInstance(id) changes what is signed.
		assertFalse(Signature.getInstance("SM3withSM2").verify(new IcbcAsymmetricKeyParameter("SM2", false,
				Hex.decode(sm2PublicHex)), DATA, signature));
		byte[] e = Hash.getInstance("SM3").GenerateHash(DATA, id, sm2PublicHex);
		assertArrayEquals(e, Hash.getInstance("SM3").GenerateHash(DATA, id, sm2Private));
		assertArrayEquals(e, Hash.getInstance("SM3").GenerateHash(DATA, id, sm2Public));

		// getInstance() and getInstance("ISO") produce different PIN block formats. Each is
		// checked by decrypting with ECB and no padding and comparing with PinblockTest's expected
		// hex.
		String underSm4 = Pinblock.getInstance().encipherPin(SM4, "123456", PinblockTest.ACCOUNT);
		assertEquals(PinblockTest.CUP_PINBLOCK, Hex.toHexString(Cipher.getInstance("SM4", "ECB", "NOPADDING")
				.decipher(SM4, Hex.decode(underSm4))));
		String underDesede = Pinblock.getInstance("ISO").encipherPin(DESEDE, "123456", PinblockTest.ACCOUNT);
		assertEquals(PinblockTest.ISO_PINBLOCK, Hex.toHexString(Cipher.getInstance("DESede", "ECB", "NOPADDING")
				.decipher(DESEDE, Hex.decode(underDesede))));
		// translatePin moves a PIN block from either symmetric key into the SM2 form, and
		// encipherPin with the SM2 key builds that form directly. All three must open to the same
		// block.
		assertEquals(PinblockTest.CUP_PINBLOCK, openSm2Form(Pinblock.getInstance().translatePin(SM4, sm2Public, underSm4, PinblockTest.ACCOUNT)));
		assertEquals(PinblockTest.CUP_PINBLOCK, openSm2Form(Pinblock.getInstance().translatePin(DESEDE, sm2Public, underDesede, PinblockTest.ACCOUNT)));
		assertEquals(PinblockTest.CUP_PINBLOCK, openSm2Form(Pinblock.getInstance().encipherPin(sm2Public, "123456", PinblockTest.ACCOUNT)));
	}

	private static String openSm2Form(String form) throws Exception {
		// The SM2 form splits on '#'. Part 2 is Base64 of an SM4 key encrypted under SM2, and part
		// 3 is hex of the PIN block under that SM4 key. Parts 0 and 1 are not read.
		String[] parts = form.split("#");
		byte[] key = Sm2Cipher.decipher(sm2Private, Base64.decode(parts[2]));
		return Hex.toHexString(Cipher.getInstance("SM4", "ECB", "NOPADDING")
				.decipher(new IcbcSymmetricKeyParameter("SM4", key), Hex.decode(parts[3])));
	}

	@Test
	public void clearKeysAreRefused() throws Exception {
		// Both ways of making clear keys must fail in this mode, each with its exact message.
		try {
			ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4");
			fail();
		} catch (Exception e) {
			assertEquals("ClearKeyFunction not permit", e.getMessage());
		}
		try {
			ClearKeyParameter.getInstance("SM4", false, Hex.decode(TestKeys.SM4_KEY));
			fail();
		} catch (Exception e) {
			assertEquals("clear key function not permit", e.getMessage());
		}
	}
}
