/*
 * Holds a key in memory XOR-masked with a keystream derived from the key's own SM3 hash, and
 * rebuilds a Bouncy Castle key from it on demand. The constructor hashes the key, draws a random
 * salt on the first getPassword call, and masks the key. getBCkey derives the same keystream
 * again, since the salt is kept, and unmasks it. Public SM2 and RSA keys are stored as a plain
 * copy, and getInstance applies an environment and caller check before building an instance.
 */
package com.icbc.hsm.software.parms;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.utils.CallerCheck;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.SecureRandom;
import java.util.Arrays;

public class ClearKeyParameter implements HsmKeyParameter {
	
	private transient String algorithmType;
	private transient Long keyLengthInBit;
	private transient boolean isPrivate;
	private transient byte[] key;
	private transient byte[] password;
	private transient byte[] salt = null;
	private byte[] id;

	@Override
	public String getAlgorithm() {
		return algorithmType;
	}

	/**
	 * Fixed at construction as eight times the key's byte length.
	 */
	public int getKeySize() {
		return keyLengthInBit.intValue();
	}
	
	public CipherParameters getBCkey() throws Exception{
		// The keystream is as long as the key: a 32-byte key asks for 256 bits, giving 32 bytes.
		byte[] passwordByte = this.getPassword(password, key.length * 8);
		byte[] newKeyByte =null;
		// only public asymmetric keys are kept unmasked
		if (!(("SM2".equalsIgnoreCase(algorithmType) || "RSA".equalsIgnoreCase(algorithmType)) && !isPrivate)) {
			newKeyByte  = this.unwrapKey(key, passwordByte);
		} else {
			newKeyByte = Arrays.copyOfRange(key, 0, key.length);
		}
	
		CipherParameters result = null;
		if("SM2".equalsIgnoreCase(algorithmType) || "RSA".equalsIgnoreCase(algorithmType)){
			// Asymmetric keys are decoded by Helper using the type string from getKeyType; other
			// algorithms become a raw KeyParameter.
			result = Helper.toAsymmetricKey(newKeyByte, getKeyType());
		}else{
			result = new KeyParameter(newKeyByte);
		}
		
		return result;
	}
	
	
	public static ClearKeyParameter getInstance(String algorithmType, byte[] key) throws Exception {
		return getInstance(algorithmType, false, key);
	}
	
	public static ClearKeyParameter getInstance(String algorithmType, boolean isPrivate, byte[] key) throws Exception {
		// When the environment check reports true, the caller must also pass CallerCheck, or no
		// instance is created.
		if(IcbcEnvironment.isICBCEnvironment() && (!CallerCheck.check(ClearKeyParameter.class.getName()))){
			throw new Exception("clear key function not permit");
		}
		
		ClearKeyParameter clearKey = new ClearKeyParameter(algorithmType, isPrivate, key);
		return clearKey;
	}
	
	protected ClearKeyParameter(){
	
	}
	
	protected ClearKeyParameter(String algorithmType, byte[] key) {
		this(algorithmType, false, key);
	}

	protected ClearKeyParameter(String algorithmType, boolean isPrivate, byte[] key) {
		this.algorithmType = algorithmType;
		this.keyLengthInBit = Long.valueOf(key.length * 8);
		this.isPrivate = isPrivate;
				
		try {
			// If hashing fails, an empty password is used, which still yields a keystream.
			this.password = MessageDigest.digest("SM3", key);
		} catch (Exception e) {
			this.password = new byte[]{};
		}
		
		// Must agree with the branch in getBCkey: only non-private SM2 and RSA keys skip masking.
		if ("SM2".equalsIgnoreCase(algorithmType) || "RSA".equalsIgnoreCase(algorithmType)) {
			if (isPrivate) {
				byte[] passwordByte = this.getPassword(this.password, key.length * 8);
				this.key = this.wrapKey(key, passwordByte);
			} else {
				this.key = Arrays.copyOf(key, key.length);
			}
		} else {
			byte[] passwordByte = this.getPassword(this.password, key.length * 8);
			this.key = this.wrapKey(key, passwordByte);
		}
	}

	public void setId(byte[] id) {
		if(id==null) {
			this.id = null;
		}else {
			this.id = Arrays.copyOf(id,id.length);}
	}

	public byte[] getId() {
		if(id==null) {return null;}
		return Arrays.copyOf(id,id.length);
	}
	@Override
	public String toString() {
		return null;
	}
	/**
	 * The stored bytes are the clear key only for non-private SM2 or RSA; a non-private key of
	 * another algorithm comes back in masked form.
	 */
	public String getPublicKey() {
		
		if(!this.isPrivate) {
			return Hex.toHexString(this.key);
		}
	
		return null;
	}
	
	private byte[] getPassword(byte[] password, int length){
		// The salt is made once per instance and reused, which lets getBCkey reproduce the
		// keystream the constructor used.
		if(salt == null){
			SecureRandom rand = new SecureRandom();
			salt = new byte[32];
			rand.nextBytes(salt);
		}
		
		PKCS5S2ParametersGenerator keyParamGen = new PKCS5S2ParametersGenerator(new SM3Digest());
		// PBKDF2 with HMAC-SM3 and 16 iterations over the hash of the key.
		keyParamGen.init(password, salt, 16);
		
		KeyParameter keyParam = (KeyParameter)keyParamGen.generateDerivedParameters(length);
		
		return keyParam.getKey();
		
	}

	private byte[] wrapKey(byte[] keyToBeWrapped, byte[] password){
		byte[] resultKey = new byte[keyToBeWrapped.length];
		for(int i = 0; i < resultKey.length; i++){
			// password must be at least as long as the key, which getPassword's output length
			// ensures.
			resultKey[i] = (byte)(((keyToBeWrapped[i]) ^ password[i]) & 0xFF);
		}
		
		return resultKey;
	}
	
	private byte[] unwrapKey(byte[] key, byte[] password){
		byte[] resultKey = new byte[this.key.length];
		for(int i = 0; i < resultKey.length; i++){
			resultKey[i] = (byte)((this.key[i] ^ password[i]) & 0xFF);
		}
		
		return resultKey;
	}
	
	public String getKeyType(){
		if("SM2".equalsIgnoreCase(algorithmType)){
			if(this.isPrivate){
				return "SM2private";
			}else{
				return "SM2public";
			}
		}else if("RSA".equalsIgnoreCase(algorithmType)){
			if(this.isPrivate){
				return "RSAprivate";
			}else{
				return "RSApublic";
			}
		}else{
			return null;
		}

	}
	
}
