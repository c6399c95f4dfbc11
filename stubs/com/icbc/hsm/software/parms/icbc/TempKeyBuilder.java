/*
 * Stand-in for the ICBC in-house environment's builder of temporary keys: in ICBC mode it is the
 * only caller ClearKeyParameter.getInstance accepts (CallerCheck). Used by the ICBC-mode tests
 * only; never packaged with the library.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.hsm.software.parms.ClearKeyParameter;

public class TempKeyBuilder {

	private TempKeyBuilder() {
	}

	public static ClearKeyParameter LoadKey(String algorithm, boolean isPrivate, byte[] key) throws Exception {
		return ClearKeyParameter.getInstance(algorithm, isPrivate, key);
	}
}
