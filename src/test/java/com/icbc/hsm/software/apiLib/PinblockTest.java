/*
 * Checks Pinblock by opening what it produces: an SM2 form whose fields are split on '#'. The SM4
 * key in the form is recovered with the SM2 private key, and the pinblock is then deciphered under
 * SM4 ECB. PINs are given in clear, or already enciphered under an SM4 or DESede key for
 * translatePin, and the result must always equal CUP_PINBLOCK. The last test runs through bad
 * pinblocks, PINs, accounts and source keys and checks each exception message.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class PinblockTest {

	/**
	 * Nineteen digits: dropping the final check digit 3 and keeping the last twelve gives
	 * 123456789012.
	 */
	static final String ACCOUNT = "6222021234567890123";
	/** PIN 123456 with the twelve account digits before the check digit, 123456789012. */
	static final String CUP_PINBLOCK = "06123456ffffffffffffedcba9876fed";
	/**
	 * The PIN field 06123456ffffffff XOR the account field 0000123456789012; for example, the
	 * third byte is 34 XOR 12 = 26.
	 */
	static final String ISO_PINBLOCK = "06122662a9876fed";

	/** Opens the SM2 form "SM2#publicKey#encryptedKey#encryptedPinblock#account" with the private key. */
	static String openSm2Form(String form) throws Exception {
		// Field 4 is the account field, and it must hold the twelve digits taken from ACCOUNT.
		assertEquals("123456789012", form.split("#")[4]);
		return openSm2Pinblock(form);
	}

	/** The pinblock of the SM2 form, whatever its account field. */
	static String openSm2Pinblock(String form) throws Exception {
		String[] parts = form.split("#");
		assertEquals("SM2", parts[0]);
		// The form carries the public key in Base64 while the pair holds it in hex, so it is
		// decoded and re-encoded as hex before comparing.
		assertEquals(TestKeys.sm2Pair().get("publicKey"), Hex.toHexString(Base64.decode(parts[1])));
		byte[] key = Sm2Cipher.decipher(TestKeys.sm2Private(), Base64.decode(parts[2]));
		return Hex.toHexString(Cipher.getInstance("SM4", "ECB", "NOPADDING")
				.decipher(ClearKeyFunction.loadClear(Hex.toHexString(key), "SM4"), Hex.decode(parts[3])));
	}

	@Test
	public void encipherPinUnderSm2PublicKeyGivesTheCupPinblock() throws Exception {
		assertEquals(CUP_PINBLOCK, openSm2Form(Pinblock.getInstance().encipherPin(TestKeys.sm2Public(), "123456", ACCOUNT)));
		// without an account the account field is all zeros
		assertEquals("06123456ffffffffffffffffffffffff",
				openSm2Pinblock(Pinblock.getInstance().encipherPin(TestKeys.sm2Public(), "123456", null)));
	}

	@Test
	public void translatePinFromSm4AndDesedeToSm2() throws Exception {
		ClearKeyParameter sm4 = ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4");
		String underSm4 = Hex.toHexString(Cipher.getInstance("SM4", "ECB", "NOPADDING").encipher(sm4, Hex.decode(CUP_PINBLOCK)));
		assertEquals(CUP_PINBLOCK, openSm2Form(Pinblock.getInstance().translatePin(sm4, TestKeys.sm2Public(), underSm4, ACCOUNT)));

		ClearKeyParameter desede = ClearKeyFunction.loadClear(TestKeys.DESEDE_KEY, "DESede");
		String underDesede = Hex.toHexString(Cipher.getInstance("DESede", "ECB", "NOPADDING").encipher(desede, Hex.decode(ISO_PINBLOCK)));
		// The ISO instance reads an 8-byte ISO block, but the SM2 form it produces still carries
		// the 16-byte CUP block.
		assertEquals(CUP_PINBLOCK, openSm2Form(Pinblock.getInstance("ISO").translatePin(desede, TestKeys.sm2Public(), underDesede, ACCOUNT)));
	}

	@Test
	public void malformedPinblocksPinsAndKeysAreRefused() throws Exception {
		ClearKeyParameter sm4 = ClearKeyFunction.loadClear(TestKeys.SM4_KEY, "SM4");
		// Equal to CUP_PINBLOCK except that one padding byte is 0f instead of ff, so it deciphers
		// but fails the format check.
		String badFormat = Hex.toHexString(Cipher.getInstance("SM4", "ECB", "NOPADDING").encipher(sm4,
				Hex.decode("06123456ffffffff0fffedcba9876fed")));
		String[][] refused = { { "0123", "pinblock error!" }, { null, "pinblock error!" },
				{ badFormat, "pinblock format error" } };
		for (String[] parms : refused) {
			try {
				Pinblock.getInstance().translatePin(sm4, TestKeys.sm2Public(), parms[0], ACCOUNT);
				fail(parms[1]);
			} catch (Exception e) {
				assertEquals(parms[1], e.getMessage());
			}
		}
		// A PIN with a non-digit, and an eleven-digit account, which is too short to give twelve
		// digits before a check digit.
		String[][] refusedPins = { { "12a4", ACCOUNT, "pin error!" }, { "1234", "12345678901", "pan data error!" } };
		for (String[] parms : refusedPins) {
			try {
				Pinblock.getInstance().encipherPin(TestKeys.sm2Public(), parms[0], parms[1]);
				fail(parms[2]);
			} catch (Exception e) {
				assertEquals(parms[2], e.getMessage());
			}
		}
		try {
			// An AES source key is refused with the key type message.
			Pinblock.getInstance().translatePin(ClearKeyFunction.loadClear(TestKeys.AES_KEY, "AES"), TestKeys.sm2Public(),
					CUP_PINBLOCK, ACCOUNT);
			fail();
		} catch (Exception e) {
			assertEquals("key type error!", e.getMessage());
		}
	}
}
