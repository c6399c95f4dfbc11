/*
 * Holds a signature algorithm name and an optional user id and hands signing and verification to
 * the basic Signature class. When an id is held, each call first writes it into the key object
 * passed in, so the caller's key keeps that id after the call returns. verifyWithCert takes the
 * SM2 public key out of an X.509 certificate, loads it as a clear key and verifies with it in the
 * same way.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.cert.CertHelper;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;

import java.util.Arrays;

/**
 * <p>Title:Signature</p>
 */
public class Signature{

	/**
	 * <pre>
	 * 接口名称：signature
	 * </pre>
	 */
	public static final String API_NAME = "signature";
	
	private String signatureAlgorithm = null;
	/**
	 * Null unless set through getInstance(byte[]); a null id leaves keys untouched, so any id they
	 * already carry is used.
	 */
	private byte[] id = null;
	/**
	 * 
	 * @param signatureAlgorithm
	 * @param id
	 */
	private Signature(String signatureAlgorithm,byte[] id)
	{
		this.signatureAlgorithm = signatureAlgorithm;
		if(id != null){
			// Copied, so later changes to the caller's array do not affect the id written into
			// keys.
			this.id = Arrays.copyOf(id, id.length);
		}
	}
	/**
	 * 
	 * @param signatureAlgorithm
	 * @return Signature
	 */
	public static Signature getInstance(String signatureAlgorithm){
		return new Signature(signatureAlgorithm,null);
	}
	/**
	 * 
	 * @param id
	 * @return Signature
	 */
	public static Signature getInstance(byte[] id){
		// Choosing an id always fixes the algorithm to SM3withSM2; the id cannot be combined with
		// another algorithm name.
		String signatureAlgorithm = "SM3withSM2";
		return new Signature(signatureAlgorithm,id);
	}
	
	/**
	 * 
	 * @param hsmKeyParameter
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] sign(HsmKeyParameter hsmKeyParameter,byte[] message) throws Exception{
		
		if(this.id != null){
			// This changes the caller's key object, so a later use of that key elsewhere still
			// carries this id.
			setIDtoKey(hsmKeyParameter);
		}
		return com.icbc.hsm.software.basic.Signature.sign(signatureAlgorithm, hsmKeyParameter, message);
	}
	/**
	 * 
	 * @param hsmKeyParameter
	 * @param message
	 * @param signature
	 * @return boolean
	 * @throws Exception
	 */
	public boolean verify(HsmKeyParameter hsmKeyParameter,byte[] message,byte[] signature) throws Exception{
		if(this.id != null){
			setIDtoKey(hsmKeyParameter);
		}
		return com.icbc.hsm.software.basic.Signature.verify(signatureAlgorithm, hsmKeyParameter, message, signature);
	}
	/**
	 * 
	 * @param cert
	 * @param message
	 * @param signature
	 * @return boolean
	 * @throws Exception
	 */
	public boolean verifyWithCert(byte[] cert,byte[] message,byte[] signature) throws Exception{
		// The certificate must hold an SM2 public key; the key object is built fresh for each
		// call, so setting the id on it affects nothing outside.
		ClearKeyParameter ckp_pubk = ClearKeyFunction.loadClear(CertHelper.parseSM2PublicKeyFromX509Cert(cert), "SM2Public");
		if(this.id != null){
			setIDtoKey(ckp_pubk);
		}
		return com.icbc.hsm.software.basic.Signature.verify(signatureAlgorithm, ckp_pubk, message, signature);
	}
	
	/**
	 * ICBC key objects get the id only while the ICBC environment is active, and clear keys always
	 * get it; any other key class is passed on without the id.
	 */
	private void setIDtoKey(HsmKeyParameter hsmKeyParameter){
		if(IcbcEnvironment.isICBCEnvironment() && hsmKeyParameter instanceof IcbcAsymmetricKeyParameter){
			IcbcAsymmetricKeyParameter iakp = (IcbcAsymmetricKeyParameter)hsmKeyParameter;
			iakp.setId(this.id);
		}
		if(hsmKeyParameter instanceof ClearKeyParameter){
			((ClearKeyParameter) hsmKeyParameter).setId(this.id);
		}
	}
	
	/**
	 * <pre>
	 * 获得参数
	 * </pre>
	 * @return String
	 */
	public String getParameter()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("signatureAlgorithm: ").append(signatureAlgorithm);
		
		return buffer.toString();
	}
}
