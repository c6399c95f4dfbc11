/*
 * Stand-in for the ICBC in-house environment's key manager: the key envelope work that
 * ClearKeyFunction does for external callers, in the same formats ("algorithm;hexKey;HEXENCKEY"
 * backups, URL-safe Base64 JSON envelopes), with its keys made through TempKeyBuilder. Used by
 * the ICBC-mode tests only; never packaged with the library.
 */
package com.icbc.hsm.software.apiLib.internal;

import com.icbc.hsm.json.bean.GenerateEnvelopeBean;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

public class KeyManager {

	private final String algorithm;

	private KeyManager(String algorithm) {
		this.algorithm = algorithm;
	}

	public static KeyManager getInstance(String algorithm) {
		return new KeyManager(algorithm);
	}

	/**
	 * @return [0] the key holder backup, [1] the envelope of the new SM4 key under the SM2 public key
	 */
	public String[] generateEnvelope(String sm2PublicKeyHex) throws Exception {
		if (!"SM4".equals(algorithm)) {
			throw new ParmErrorException("generateEnvelope:allow type: SM4");
		}
		if (sm2PublicKeyHex == null || !sm2PublicKeyHex.matches("04\\p{XDigit}{128}")) {
			throw new ParmErrorException("generateEnvelope:PublicKey plaintext is error !" + sm2PublicKeyHex);
		}
		byte[] key = Generator.generateRandom(16);
		byte[] encKey = AsymmetricCipher.encipher("SM2", true,
				TempKeyBuilder.LoadKey("SM2", false, Hex.decode(sm2PublicKeyHex)), key);
		GenerateEnvelopeBean envelope = new GenerateEnvelopeBean();
		envelope.setKid(sm2PublicKeyHex);
		envelope.setVer("K0");
		envelope.setKwAlg("SM2/ANS1");
		envelope.setEncKey(UrlBase64.toBase64String(encKey));
		String backup = algorithm + ";" + Hex.toHexString(key) + ";" + Hex.toHexString(encKey).toUpperCase();
		return new String[] { backup, UrlBase64.toBase64String(envelope.mapToString().getBytes("UTF-8")) };
	}

	public static KeyHolder restoreKeyHolder(String backup) throws Exception {
		String[] fields = backup.split(";");
		return new KeyHolder(TempKeyBuilder.LoadKey(fields[0], false, Hex.decode(fields[1])));
	}

	public HsmKeyParameter decryptEnvelope(HsmKeyParameter sm2PrivateKey, String envelope) throws Exception {
		GenerateEnvelopeBean bean = new GenerateEnvelopeBean(new String(UrlBase64.decode(envelope), "UTF-8"));
		byte[] key = AsymmetricCipher.encipher("SM2", false, sm2PrivateKey, UrlBase64.decode(bean.getEncKey()));
		return TempKeyBuilder.LoadKey(algorithm, false, key);
	}

	public static class KeyHolder {
		private final HsmKeyParameter key;

		KeyHolder(HsmKeyParameter key) {
			this.key = key;
		}

		public HsmKeyParameter getHsmKeyParameter() {
			return key;
		}
	}
}
