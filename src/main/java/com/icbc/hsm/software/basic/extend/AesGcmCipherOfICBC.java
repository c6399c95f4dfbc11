/*
 * Holds one AES-GCM cipher for one-shot encryption or decryption under AEAD parameters. init must
 * run before docipher, and getMac returns the tag once docipher has run doFinal.
 */
package com.icbc.hsm.software.basic.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.GCMBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.gcm.GCMMultiplier;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AEADParameters;

public class AesGcmCipherOfICBC {

	private GCMBlockCipher cipher=null;
	private AEADParameters parameters=null;
	
	public static AesGcmCipherOfICBC getInstance() {
		return new AesGcmCipherOfICBC();
	}
	
	public void init(boolean forEncryption, AEADParameters parameters) {
		init(null, forEncryption, parameters);
	}

	/**
	 * Each call builds a new GCMBlockCipher; a null multiplier selects the library's default one.
	 */
	private void init(GCMMultiplier multiplier,boolean forEncryption, AEADParameters parameters) {
		this.parameters=parameters;
		this.cipher=new GCMBlockCipher(new AESEngine(),multiplier);
		this.cipher.init(forEncryption, parameters);
	}

	public byte[] docipher(byte[] input) throws Exception{
		if(cipher==null) throw new Exception("cipher instance not initialized!");
		// On encryption the output size includes the tag; on decryption it excludes it.
		byte[] output=new byte[cipher.getOutputSize(input.length)];
		int ol=cipher.processBytes(input, 0, input.length, output, 0);
		ol+=cipher.doFinal(output, ol);
		return output;
	}
	/**
	 * Needs init first, since cipher is null until then.
	 */
	public byte[] getMac() {
		return this.cipher.getMac();
	}
	
	public void reset() {
		this.cipher.reset();
		this.parameters=null;
	}
}
