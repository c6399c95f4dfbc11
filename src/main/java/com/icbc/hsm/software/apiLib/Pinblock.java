/*
 * Turns a clear PIN and account number into an encrypted PIN block and moves PIN blocks between
 * keys. For an SM2 public key, encipherPin builds a 16-byte block, encrypts it under a fresh
 * random SM4 key and wraps that key with SM2, returning one '#'-separated string. For symmetric
 * keys it checks the key against the scheme through Rules.parmCheck and then picks the block
 * format from the key's own algorithm: a 16-byte block for SM4, an 8-byte block for DES and
 * DESede. translatePin decrypts an existing hex block under the source key, recovers the PIN with
 * the matching extractor and sends it back through encipherPin under the target key. Each builder
 * and its extractor derive the account field the same way, so a block only round-trips when the
 * same account code is supplied both times.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.Util;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;

/**
 * <p>Title:Pinblock</p>
 */
public class Pinblock{
	/**
	 * <pre>
	 * 接口名称：pin
	 * </pre>
	 */
	private static final  String apiName = "pin";
	/**
	 * Only used to choose the cipher name given to Rules.parmCheck; the block format itself
	 * follows the key's algorithm.
	 */
	private String pinAlgorithm = null;
	/**
	 * 
	 * @param pinAlgorithm
	 */
	private Pinblock(String pinAlgorithm){
		this.pinAlgorithm = pinAlgorithm;
	}
	/**
	 * <pre>
	 * 获得实例，PIN方案为国密方案。其等同于getInstance(“ICBC”)
	 * </pre>
	 * @return Pinblock
	 */
	public static Pinblock getInstance(){
		return new Pinblock("ICBC");
	}
	/**
	 * <pre>
	 * 获得实例，PIN方案由参数指定
	 * </pre>
	 * @param pinAlgorithm be one of:
	 * <br>1.ISO
	 * <br>2.CUP
	 * <br>3.ICBC
	 * @return Pinblock
	 */
	public static Pinblock getInstance(String pinAlgorithm){
		return new Pinblock(pinAlgorithm);
	}
	
	/**
	 * 
	 * @param publicKey
	 * @param pin
	 * @param acctCode
	 * @return String
	 * @throws Exception
	 */
	String encipherPin(String publicKey,String pin,String acctCode) throws Exception{
		// Accounts longer than 12 digits keep the 12 digits before the last one:
		// "1234567890123456" becomes "456789012345". Null or shorter values pass through, and
		// buildCUPPinblock then rejects 1 to 11 digits.
		String accountCode = null;
		if(null == acctCode || acctCode.length() <= 12){
			accountCode = acctCode;
		}else{
			int len = acctCode.length();
			accountCode = acctCode.substring(len - 1 - 12, len - 1);
		}
		byte[] data = buildCUPPinblock(pin, accountCode);
		// A fresh random salt and password on every call give a new 16-byte SM4 key k each time.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[20];
		random.nextBytes(salt);
		byte[] password = new byte[32];
		random.nextBytes(password);
		byte[] k = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, 16, salt, password, 16);
		HsmKeyParameter transmission_key = null;
		// The environment decides which key class is built, both for the SM4 key here and for the
		// SM2 key below.
		if(IcbcEnvironment.isICBCEnvironment()){
			transmission_key = TempKeyBuilder.LoadKey("SM4", false, k);
		}else{
			transmission_key = ClearKeyParameter.getInstance("SM4", false, k);
		}
		
		HsmKeyParameter key = null;
		if(IcbcEnvironment.isICBCEnvironment()){
			key = TempKeyBuilder.LoadKey("SM2", false, Hex.decode(publicKey));
		}else{
			key = ClearKeyParameter.getInstance("SM2", false, Hex.decode(publicKey));
		}
		
		// k is wrapped under the SM2 public key before its array is zeroed, so the wrapped copy is
		// the only form of k that leaves this method.
		byte[] encryptKData = AsymmetricCipher.encipher("SM2", true, key, k);
	    
        Arrays.fill(k, (byte) 0);
		// The 16-byte block fills exactly one SM4 block, which is why ECB with no padding is
		// enough.
		byte[] encryptData = SymmetricCipher.blockCipher("SM4","ECB","NOPadding",true,
				transmission_key,null,data);
		Arrays.fill(data, (byte) 0);	
		// The result is "SM2#", the Base64 public key bytes, the Base64 wrapped key, the hex
		// encrypted block and the account code, separated by "#". A null account code is appended
		// as the text "null".
		StringBuilder sb = new StringBuilder();
		sb.append("SM2").append("#");
		String publicKeybase64 = Base64.toBase64String(Hex.decode(publicKey));
		sb.append(publicKeybase64).append("#");
		String data1 = Base64.toBase64String(encryptKData);
		sb.append(data1).append("#");
		String data2 = Hex.toHexString(encryptData);
		sb.append(data2).append("#");
		sb.append(accountCode);
		return sb.toString();
	}
	/**
	 * 
	 * @param hsmKeyParameter
	 * @param pin
	 * @param acctCode
	 * @return String
	 * @throws Exception
	 */
	public String encipherPin(HsmKeyParameter hsmKeyParameter,String pin,String acctCode) throws Exception{
		String blockCipher = null;		
		// ISO maps to DES, while CUP and ICBC map to SM4; any other scheme leaves blockCipher null
		// for parmCheck.
		if("ISO".equalsIgnoreCase(pinAlgorithm)){
			blockCipher = "DES";		   
		}else if("CUP".equalsIgnoreCase(pinAlgorithm)){
			blockCipher = "SM4";
		}else if("ICBC".equalsIgnoreCase(pinAlgorithm)){
			blockCipher = "SM4";
		}
		// SM2 public keys of either key class take the envelope path and return early; any other
		// key type in these classes is rejected before parmCheck is reached.
		if(IcbcEnvironment.isICBCEnvironment() && hsmKeyParameter instanceof IcbcAsymmetricKeyParameter){
			IcbcAsymmetricKeyParameter keyParameter = (IcbcAsymmetricKeyParameter)hsmKeyParameter;
			if("SM2public".equalsIgnoreCase(keyParameter.getKeyType())){
				String publicKey = keyParameter.getPublicKey();
				return encipherPin(publicKey, pin, acctCode);
			}else{
				throw new ParmErrorException("key type error!");
			}
	
		}
		
		if(hsmKeyParameter instanceof ClearKeyParameter){
			ClearKeyParameter ckp = (ClearKeyParameter)hsmKeyParameter;
			if("SM2public".equalsIgnoreCase(ckp.getKeyType())){
				String publicKey = ckp.getPublicKey();
				return encipherPin(publicKey, pin, acctCode);
			}else{
				throw new ParmErrorException("key type error!");
			}
	
		}
		
		if(!Rules.parmCheck(blockCipher, hsmKeyParameter, apiName)){
			throw new ParmErrorException("key type error!");		
		}		
// The format depends on the key's algorithm: SM4 keys get the 16-byte block, which allows a null
// account, while DESede and DES keys get the 8-byte block, which needs at least 12 account digits.
ENCRYPT:{
			 if("SM4".equalsIgnoreCase(hsmKeyParameter.getAlgorithm())){
					byte[] data = buildCUPPinblock(pin, acctCode);				
					byte[] encryptData = SymmetricCipher.blockCipher("SM4","ECB","NOPadding",true,
							hsmKeyParameter,null,data);
					Arrays.fill(data, (byte) 0);
					return Hex.toHexString(encryptData);
		   }else if("DESede".equalsIgnoreCase(hsmKeyParameter.getAlgorithm())){
				 byte[] pinblockData = buildISOPinblock(pin, acctCode);
                 byte[] encryptData = SymmetricCipher.blockCipher("DESede","ECB","NOPadding",true,
                		 hsmKeyParameter,null,pinblockData);
                 Arrays.fill(pinblockData, (byte) 0);
  		         return Hex.toHexString(encryptData);
            }else if("DES".equalsIgnoreCase(hsmKeyParameter.getAlgorithm())){
			     byte[] pinblockData = buildISOPinblock(pin, acctCode);
                 byte[] encryptData = SymmetricCipher.blockCipher("DES","ECB","NOPadding",true,
                		 hsmKeyParameter,null,pinblockData);
                 Arrays.fill(pinblockData, (byte) 0);
   		         return Hex.toHexString(encryptData);
		    }
		 }
		return Hex.toHexString(null);
	}
	
	/**
	 * 
	 * @param sourceKey
	 * @param targetKey
	 * @param pinblock
	 * @param acctCode
	 * @return String
	 * @throws Exception
	 */
	public String translatePin(HsmKeyParameter sourceKey,HsmKeyParameter targetKey,String pinblock,String acctCode) throws Exception{
		String cipherApiPin = null;		
		byte[] dataPin = null;
		// The hex length of the block chooses the decryption: 16 characters (8 bytes) means DESede
		// and 32 characters (16 bytes) means SM4; any other length is rejected.
		if(pinblock == null){
			throw new ParmErrorException("pinblock error!");
		}else if(pinblock.length()== 16){
			cipherApiPin = "DESede";
		}else if(pinblock.length()== 32){
			cipherApiPin = "SM4";
		}else{
			throw new ParmErrorException("pinblock error!");
		}
		
		if(!Rules.parmCheck(cipherApiPin, sourceKey, apiName)){
			throw new ParmErrorException("key type error!");		
		}else{
			// The recovered PIN is encrypted again by the public encipherPin, so the target key
			// decides the output format; for example, a 32-character SM4 block becomes a
			// 16-character block under a DES key.
			String clearPin = null;
DECRYPT:{
			 if("SM4".equalsIgnoreCase(cipherApiPin)){
				    dataPin = SymmetricCipher.blockCipher("SM4","ECB","NOPadding",false,
						sourceKey,null,Hex.decode(pinblock));
					clearPin = extractCUPPinblock(dataPin, acctCode);

			  }else if("DESede".equalsIgnoreCase(cipherApiPin)){
				    dataPin = SymmetricCipher.blockCipher("DESede","ECB","NOPadding",false,
						sourceKey,null,Hex.decode(pinblock));
					clearPin = extractISOPinblock(dataPin, acctCode);
			  }else if("DES".equalsIgnoreCase(cipherApiPin)){
				    dataPin = SymmetricCipher.blockCipher("DES","ECB","NOPadding",false,
						sourceKey,null,Hex.decode(pinblock));
					clearPin = extractISOPinblock(dataPin, acctCode);
			 }
		   }
			return encipherPin(targetKey,clearPin ,acctCode);
		}
	}

	/**
	 * 16字节PIN块：长度与PIN补F，与账号字段异或
	 * @param pin
	 * @param acctCode
	 * @return byte[]
	 * @throws Exception
	 */
	private static byte[] buildCUPPinblock(String pin,String acctCode) throws Exception{
		// The PIN field is "0", a single hex digit for the length, the digits and then F padding,
		// cut to 32 hex characters; PIN "1234" gives "041234" followed by 26 F's. A 12-digit PIN
		// formats its length as "C", giving "0C".
		if(pin == null || !pin.matches("\\p{Digit}{4,12}")){
			throw new Exception("pin error!");
		}
		if(acctCode != null && !acctCode.matches("\\p{Digit}+")){
			throw new Exception("pan error!");
		}
		String pinField = ("0" + String.format("%1$01X", pin.length()) + pin
				+ "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 32);
		String panField = null;
		// The account field is 20 zeros followed by 12 digits, making 32 hex characters; a null
		// account gives all zeros, so the XOR leaves the PIN field unchanged.
		if(acctCode == null){
			panField = "00000000000000000000000000000000";
		}else if(acctCode.length() == 12){
			panField = "0000" + "0000000000000000" + acctCode;
		}else if(acctCode.length() > 12){
			// 取去掉最后一位后的右边12位
			String pan = acctCode.substring(acctCode.length() - 1 - 12, acctCode.length() - 1);
			panField = "0000" + "0000000000000000" + pan;
		}else{
			throw new Exception("pan data error!");
		}
		return Util.Xor(Hex.decode(pinField), Hex.decode(panField));
	}

	/**
	 * 
	 * @param pinblock
	 * @param acctCode
	 * @return String
	 * @throws Exception
	 */
	private static String extractCUPPinblock(byte[] pinblock,String acctCode) throws Exception{
		// Reverses buildCUPPinblock: XOR with the same account field, read the first byte as the
		// length, check that it is 4 to 12, and require F's after the digits.
		if(pinblock == null || pinblock.length != 16){
			throw new Exception("pinblock error!");
		}
		if(acctCode != null && !acctCode.matches("\\p{Digit}+")){
			throw new Exception("pan error!");
		}
		String panField = null;
		if(acctCode == null){
			panField = "00000000000000000000000000000000";
		}else if(acctCode.length() == 12){
			panField = "0000" + "0000000000000000" + acctCode;
		}else if(acctCode.length() > 12){
			String pan = acctCode.substring(acctCode.length() - 1 - 12, acctCode.length() - 1);
			panField = "0000" + "0000000000000000" + pan;
		}else{
			throw new Exception("pan data error!");
		}
		String pinField = Hex.toHexString(Util.Xor(pinblock, Hex.decode(panField)));
		// 长度字段为十六进制
		int pinLen = Integer.parseInt(pinField.substring(0, 2), 16);
		if(pinLen > 12 || pinLen < 4){
			throw new Exception("pin length error");
		}
		// Hex.toHexString yields lowercase, so the text is upper-cased before the F check; with at
		// most 12 digits at least 18 padding characters remain, so "F+" always has something to
		// match.
		if(!pinField.substring(pinLen + 2).toUpperCase().matches("F+")){
			throw new Exception("pinblock format error");
		}
		return pinField.substring(2, 2 + pinLen);
	}

	/**
	 * 8字节PIN块：长度与PIN补F，与账号字段异或
	 * @param pin
	 * @param acctCode
	 * @return byte[]
	 * @throws Exception
	 */
	private static byte[] buildISOPinblock(String pin,String acctCode) throws Exception{
		// Here the account is required and must have at least 12 digits, because the 8-byte block
		// XORs a 16-hex-character field "0000" plus 12 digits.
		if(pin == null || !pin.matches("\\p{Digit}{4,12}")){
			throw new Exception("pin error!");
		}
		if(acctCode == null || !acctCode.matches("\\p{Digit}{12,}")){
			throw new Exception("pan error!");
		}
		// A 12-digit PIN fills 14 characters and then 2 F's; a 4-digit PIN, as in
		// "041234FFFFFFFFFF", gets 10.
		String pinField = ("0" + String.format("%1$01X", pin.length()) + pin + "FFFFFFFFFF").substring(0, 16);
		String panField = null;
		if(acctCode.length() == 12){
			panField = "0000" + acctCode;
		}else if(acctCode.length() > 12){
			String pan = acctCode.substring(acctCode.length() - 1 - 12, acctCode.length() - 1);
			panField = "0000" + pan;
		}
		return Util.Xor(Hex.decode(pinField), Hex.decode(panField));
	}

	/**
	 * 
	 * @param pinblock
	 * @param acctCode
	 * @return String
	 * @throws Exception
	 */
	private static String extractISOPinblock(byte[] pinblock,String acctCode) throws Exception{
		// Accepts any digit string here, then rejects accounts shorter than 12 digits with a
		// separate error below.
		if(pinblock == null || pinblock.length != 8){
			throw new Exception("pinblock error!");
		}
		if(acctCode == null || !acctCode.matches("\\p{Digit}+")){
			throw new Exception("pan error!");
		}
		String panField = null;
		if(acctCode.length() == 12){
			panField = "0000" + acctCode;
		}else if(acctCode.length() > 12){
			String pan = acctCode.substring(acctCode.length() - 1 - 12, acctCode.length() - 1);
			panField = "0000" + pan;
		}else{
			throw new Exception("pan data error!");
		}
		String pinField = Hex.toHexString(Util.Xor(pinblock, Hex.decode(panField)));
		// 长度字段为十六进制
		int pinLen = Integer.parseInt(pinField.substring(0, 2), 16);
		if(pinLen > 12 || pinLen < 4){
			throw new Exception("pin length error");
		}
		if(!pinField.substring(pinLen + 2).toUpperCase().matches("F*")){
			throw new Exception("pinblock format error");
		}
		return pinField.substring(2, 2 + pinLen);
	}
}
