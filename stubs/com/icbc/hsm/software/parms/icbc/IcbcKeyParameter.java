/*
 * Stand-in for the ICBC in-house environment's key base class, which only that environment has.
 * Its presence on the classpath switches the library into ICBC mode (IcbcEnvironment). Used by
 * the ICBC-mode tests only; never packaged with the library.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.hsm.software.basic.HsmKeyParameter;

import java.util.Arrays;

public abstract class IcbcKeyParameter implements HsmKeyParameter {

	private final String algorithm;
	protected final byte[] key;

	protected IcbcKeyParameter(String algorithm, byte[] key) {
		this.algorithm = algorithm;
		this.key = Arrays.copyOf(key, key.length);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public abstract CipherParameters getBCkey() throws Exception;
}
