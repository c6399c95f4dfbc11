package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;

/**
 * <p>Title:Sm2Cipher</p>
 */
public class Sm2Cipher{

	private Sm2Cipher(){}
	/**
	 * <pre>
	 * 接口名称：SM2 Encipher
	 * </pre>
	 * @param hsmKeyParameter
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] encipher(HsmKeyParameter hsmKeyParameter, byte[] message) throws Exception{
		if(message.length > 256){
		}
		// The flag true picks encryption.
		return AsymmetricCipher.encipher("SM2", true, hsmKeyParameter, message);
	}
	
	/**
	 * <pre>
	 * 接口名称：SM2 Decipher
	 * </pre>
	 * @param hsmKeyParameter
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] decipher(HsmKeyParameter hsmKeyParameter, byte[] message) throws Exception{
		if(message.length > 256){
		}		
		// This is the same call as encipher, but the flag false picks decryption.
		return AsymmetricCipher.encipher("SM2", false, hsmKeyParameter, message);
	}
}
