/*
 * Computes digests with the algorithm name fixed when the instance is built, passing plain byte
 * arrays and streams straight to MessageDigest. The SM2-style variant first digests a prefix made
 * of the identifier's bit length, the identifier, fixed curve constants and the public key
 * coordinates, then digests that prefix digest followed by the message. The HsmKeyParameter
 * variant only works out a "04"-prefixed 130-hex-character public key string from the key object,
 * deriving it from the private scalar when needed, and then calls the string variant.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.InputStream;

/**
 * <p>Title:Hash</p>
 */
public class Hash{
	/**
	 * <pre>
	 * 接口名称：Hash
	 * </pre>
	 */
	public static final String API_NAME = "hash";
	
	/**
	 * Passed unchanged to every MessageDigest call and never checked here, so an unknown name only
	 * fails when a digest is computed.
	 */
	private String hashAlgorithm;
	/**
	 * 
	 * @param hashAlgorithm
	 */
	private Hash(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}
	
	/**
	 * 
	 * @param hashAlgorithm
	 * @return Hash
	 */
	public static Hash getInstance(String hashAlgorithm)
	{
		return new Hash(hashAlgorithm);
	}
	
	/**
	 * 
	 * @param message
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] GenerateHash(byte[] message) throws Exception{
		return MessageDigest.digest(hashAlgorithm, message);
	}
	/**
	 * 
	 * @param inStream
	 * @return byte[]
	 */
	public byte[] GenerateHash(InputStream inStream) throws Exception{
		return MessageDigest.streamDigest(hashAlgorithm, inStream);
	}
	
	/**
	 * 
	 * @param message
	 * @param id
	 * @param SM2Publickey
	 * @return byte[]
	 */
	public byte[] GenerateHash(byte[] message,byte[] id,String SM2Publickey) throws Exception{
		String pubK = null;
		String userId = null;
		// A null id falls back to a fixed default identifier; either way userId ends up as hex
		// text, which the length prefix below relies on.
		if(id == null){
			userId = "31323334353637383132333435363738";
		}else{
			userId = Hex.toHexString(id);
		}
		// 130 characters means the "04" prefix plus 64 hex digits for each of two coordinates;
		// stripping the prefix leaves the 128 coordinate characters that end curveData.
		if((SM2Publickey.length() != 130) || (!SM2Publickey.startsWith("04"))){
			throw new Exception("key data error");
		}else{
			pubK = SM2Publickey.substring(2);
		}
		 String curveData = userId+"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
				 +"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
				 +"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
				 +"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"+pubK;
		 
		// Each hex character carries 4 bits, so a 16-byte id (32 hex characters) gives 128,
		// written as the four hex digits "0080" that open the decoded prefix.
		String lenStr = String.format("%1$04x", userId.length()*4);
		
		
		// za is the prefix digest; the message is appended to it and the pair digested again to
		// give the returned value.
		byte[] za = MessageDigest.digest(hashAlgorithm, Hex.decode(lenStr+curveData));
		byte[] zaAndMessage = new byte[(za.length+message.length)];
		System.arraycopy(za,0,zaAndMessage,0,za.length);
		System.arraycopy(message,0,zaAndMessage,za.length,message.length);
	    return MessageDigest.digest(hashAlgorithm, zaAndMessage);
	}

	/**
	 * 
	 * @param message
	 * @param id
	 * @param hsmKeyParameter
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] GenerateHash(byte[] message,byte[] id,HsmKeyParameter hsmKeyParameter) throws Exception{
		String SM2Publickey = null;
		// A clear SM2 private key yields its public point Q = d·G; a clear SM2 public key supplies
		// its stored string unchanged.
		if(hsmKeyParameter instanceof ClearKeyParameter){
			ClearKeyParameter ckp = (ClearKeyParameter)hsmKeyParameter;
			if("SM2private".equalsIgnoreCase(ckp.getKeyType())){
				CipherParameters bCkey = ckp.getBCkey();
				if(bCkey instanceof ECPrivateKeyParameters){
					ECPrivateKeyParameters private_key = (ECPrivateKeyParameters)bCkey;
					FixedPointCombMultiplier fpcm =new FixedPointCombMultiplier();
					ECPoint q = fpcm.multiply(private_key.getParameters().getG(),private_key.getD());
					// The affine coordinates read next are only defined for a normalized point, so
					// this must come before formatting.
					q = q.normalize();
					// Zero-padding each coordinate to 64 hex digits keeps the string at 130
					// characters even when a coordinate has leading zero bytes, so it passes the
					// length check in the string variant.
					SM2Publickey = "04" + String.format("%1$064x",q.getAffineXCoord().toBigInteger())+
							String.format("%1$064x",q.getAffineYCoord().toBigInteger());
				}
			}else if("SM2public".equalsIgnoreCase(ckp.getKeyType())){
				SM2Publickey = ckp.getPublicKey();
			}
		}
		// The same derivation for ICBC key objects, taken only while the ICBC environment is
		// active.
		if(IcbcEnvironment.isICBCEnvironment() && hsmKeyParameter instanceof IcbcAsymmetricKeyParameter){
			IcbcAsymmetricKeyParameter iakp = (IcbcAsymmetricKeyParameter)hsmKeyParameter;
			if("SM2private".equalsIgnoreCase(iakp.getKeyType())){
				CipherParameters bCkey = iakp.getBCkey();
				if(bCkey instanceof ECPrivateKeyParameters){
					ECPrivateKeyParameters private_key = (ECPrivateKeyParameters)bCkey;
					FixedPointCombMultiplier fpcm =new FixedPointCombMultiplier();
					ECPoint q = fpcm.multiply(private_key.getParameters().getG(),private_key.getD());
					q = q.normalize();
					SM2Publickey = "04" + String.format("%1$064x",q.getAffineXCoord().toBigInteger())+
							String.format("%1$064x",q.getAffineYCoord().toBigInteger());
				}
			}else if("SM2public".equalsIgnoreCase(iakp.getKeyType())){
				SM2Publickey = iakp.getPublicKey();
			}
		}
		// Null here means no branch matched: another key class, another key type, or a private key
		// that is not an EC key.
		if(SM2Publickey != null){
			return this.GenerateHash(message, id, SM2Publickey);
		}else{
			throw new Exception("key type error!");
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

		buffer.append("hashAlgorithm: ").append(hashAlgorithm);
		
		return buffer.toString();
	}
}
