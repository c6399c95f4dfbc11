/*
 * Stand-in for the ICBC in-house environment's asymmetric key class: an SM2 or RSA key in the
 * form ClearKeyParameter takes it (SM2 private scalar or 04||x||y point, RSA PKCS#1 DER). Used by
 * the ICBC-mode tests only; never packaged with the library.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

public class IcbcAsymmetricKeyParameter extends IcbcKeyParameter {

	private final boolean isPrivate;
	private byte[] id;

	public IcbcAsymmetricKeyParameter(String algorithm, boolean isPrivate, byte[] key) {
		super(algorithm, key);
		this.isPrivate = isPrivate;
	}

	public String getKeyType() {
		return getAlgorithm().toUpperCase() + (isPrivate ? "private" : "public");
	}

	public AsymmetricKeyParameter getBCkey() throws Exception {
		return Helper.toAsymmetricKey(key, getKeyType());
	}

	public String getPublicKey() {
		return isPrivate ? null : Hex.toHexString(key);
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}
}
