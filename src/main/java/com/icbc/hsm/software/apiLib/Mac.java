package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageAuthenticate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.exception.ParmErrorException;

import java.util.Arrays;

/**
 * <p>Title:Mac</p>
 */
public class Mac{
	/**
	 * <pre>
	 * 接口名称：mac
	 * </pre>
	 */
	private static final String apiName = "mac"; 

	private String macAlgorithm=null;
	private byte[] iv = null;
	/**
	 * 
	 * @param macAlgorithm
	 * @param iv
	 */
	private Mac(String macAlgorithm,byte[] iv)
	{
		this.macAlgorithm = macAlgorithm;
		if(iv != null){
			// The IV is copied, so later changes to the caller's array do not affect this
			// instance.
			this.iv = Arrays.copyOfRange(iv, 0, iv.length);
		}	
	}

	/**
	 * 
	 * @param macAlgorithm
	 * @return Mac
	 */
	public static Mac getInstance(String macAlgorithm)
	{
		return getInstance(macAlgorithm,null);
	}
	
	/**
	 * 
	 * @param macAlgorithm
	 * @param iv
	 * @return Mac
	 */
	public static Mac getInstance(String macAlgorithm,byte[] iv)
	{
		return new Mac(macAlgorithm,iv);
	}

	/**
	 * 
	 * @param hsmKeyParameter
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] generate(HsmKeyParameter hsmKeyParameter,byte[] message)throws Exception{
		
		// Checks that the MAC algorithm suits this key type for the "mac" interface before any
		// computation.
		if (!Rules.parmCheck(macAlgorithm, hsmKeyParameter, apiName)) {
			throw new ParmErrorException("key type error!");			
		}
		
		return MessageAuthenticate.authenticate(hsmKeyParameter.getAlgorithm(), macAlgorithm, 
				hsmKeyParameter, iv, message);
	}
	/**
	 * 
	 * @param hsmKeyParameter
	 * @param message
	 * @param mac
	 * @return boolean
	 * @throws Exception
	 */
	public boolean verify(HsmKeyParameter hsmKeyParameter,byte[] message,byte[] mac)throws Exception{
		byte[] digest = null;
		if (!Rules.parmCheck(macAlgorithm, hsmKeyParameter, apiName)) {
			throw new ParmErrorException("key type error!");			
		}
		// Verification recomputes the MAC with the same key, IV and algorithm and compares the
		// bytes. A length mismatch gives false.
		digest = MessageAuthenticate.authenticate(hsmKeyParameter.getAlgorithm(), macAlgorithm, 
				hsmKeyParameter, iv, message);
		return Arrays.equals(mac,digest);
	}
	/**
	 * <pre>
	 * 获得参数
	 * </pre>
	 * @return String
	 */
	public String getParameter()
	{
		StringBuffer buffer  = new StringBuffer();
		
		buffer.append("macAlgorithm: ").append(macAlgorithm);
		
		return buffer.toString();
	}
}
