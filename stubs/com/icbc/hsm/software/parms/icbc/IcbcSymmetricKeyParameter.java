/*
 * Stand-in for the ICBC in-house environment's symmetric key class: the algorithm and the key
 * bytes. Used by the ICBC-mode tests only; never packaged with the library.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;

public class IcbcSymmetricKeyParameter extends IcbcKeyParameter {

	public IcbcSymmetricKeyParameter(String algorithm, byte[] key) {
		super(algorithm, key);
	}

	public KeyParameter getBCkey() {
		return new KeyParameter(key);
	}
}
