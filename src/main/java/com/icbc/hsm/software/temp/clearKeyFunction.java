/*
 * Generates a key pair through Generator.generateSM2KeyPair, exposes its halves as hex strings,
 * and signs or verifies data with such hex keys using SM3withSM2 on a curve built from fixed
 * constants. getSM2Instance wraps the pair in SM2KeyContainer, whose hex output has the same shape
 * that Signer.sign and Signer.verify check for. Both inner classes are non-static, so the static
 * factories create a throwaway outer instance to construct them. Signer rebuilds the key
 * parameters from the hex strings on each call, using getDomainParm.
 */
package com.icbc.hsm.software.temp;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.Signature;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

@Deprecated
public class clearKeyFunction {
	
	@Deprecated
	public static SM2KeyContainer getSM2Instance(){
	    // If generation throws, the stack trace is printed and this stays null, so the container
	    // then wraps a null key pair.
	    AsymmetricCipherKeyPair keyPair=null;
		try {
			keyPair = Generator.generateSM2KeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// SM2KeyContainer is an inner class with a private constructor, so an enclosing instance
		// is needed for outer.new.
		clearKeyFunction outer=new clearKeyFunction();
		return outer.new SM2KeyContainer(keyPair);
	}
	
	@Deprecated
	public static Signer getSM2signer() {
		clearKeyFunction outer=new clearKeyFunction();
		return outer.new Signer();
	}
	
	@Deprecated
	public static ECDomainParameters getDomainParm(){
		BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
		BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
		BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
		BigInteger Gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
		BigInteger Gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
		
		// Builds the prime-field curve y^2 = x^3 + ax + b mod p and places base point G on it,
		// with n passed as the order of G. A new object is built on every call.
		ECCurve curve = new ECCurve.Fp(p,a,b);
		ECPoint G = curve.createPoint(Gx,Gy);
		ECDomainParameters ecParam = new ECDomainParameters(curve,G,n);
		return ecParam;
	}

	@Deprecated
	public class SM2KeyContainer{
		private AsymmetricCipherKeyPair keyPair=null;
		
		private SM2KeyContainer(AsymmetricCipherKeyPair keyPair){
			this.keyPair=keyPair;
		}
		
		/**
		 * Formats d as lower-case hex, zero-padded to 64 digits. For example, d = 0xAB gives 62
		 * zeros followed by "ab", which is the 64-digit form that sign requires.
		 */
		public String getClearPrivateKey(){
			ECPrivateKeyParameters sk=(ECPrivateKeyParameters)keyPair.getPrivate();
			return String.format("%1$064x", sk.getD());
		}
		
		/**
		 * Uncompressed point form: "04" followed by X and Y, each padded to 64 hex digits, 130
		 * characters in all, which is the length verify checks.
		 */
		public String getClearPublicKey(){
			ECPublicKeyParameters pk=(ECPublicKeyParameters)keyPair.getPublic();
			return "04"+String.format("%1$064x", pk.getQ().getAffineXCoord().toBigInteger())
					+String.format("%1$064x", pk.getQ().getAffineYCoord().toBigInteger());
		}
	}
	
	@Deprecated
	public class Signer {
		private String date=new SimpleDateFormat("yyyyDDD").format(new Date());

		private boolean expired(){
			if(Integer.parseInt(date)>2020365){
				return false;
			}
			return false;
		}
		
		@Deprecated
		public byte[] sign(String privateKey, byte[] sourceData) throws Exception {
			if(expired())
				throw new Exception("program expired! update to latest verion");
			// Requires exactly 64 hex digits in upper or lower case; null, shorter or longer
			// strings are rejected before any parsing.
			if (privateKey==null || !privateKey.matches("\\p{XDigit}{64}"))
				throw new Exception("private key data error! private key should have 64 XDigits");

			BigInteger d = new BigInteger(privateKey, 16);
			ECPrivateKeyParameters prikey =new ECPrivateKeyParameters(d,getDomainParm());
			// The fixed ID bytes are bound to the key through ParametersWithID, and verify passes
			// the same bytes, so signer and verifier agree on the ID.
			return Signature.sign("SM3withSM2", new ParametersWithID(prikey, Hex.decode("7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A")), sourceData);
		}

		@Deprecated
		public boolean verify(String publicKey, byte[] sourceData, byte[] signData) throws Exception {
			if(expired())
				throw new Exception("program expired! update to latest verion");
			// The key must be 130 hex digits beginning with "04", the form that getClearPublicKey
			// returns.
			if (publicKey==null || !(publicKey.startsWith("04")) || !publicKey.matches("\\p{XDigit}{130}"))
				throw new Exception("public key data error! public key should have 130 XDigits");

			ECDomainParameters dp=getDomainParm();
			ECCurve curve=dp.getCurve();
			// Characters 2 to 65 hold X and characters 66 to 129 hold Y, and createPoint builds
			// the point from these coordinates.
			ECPoint q=curve.createPoint(new BigInteger(publicKey.substring(2, 66), 16), new BigInteger(publicKey.substring(66, 130), 16));
			ECPublicKeyParameters pubKey = new ECPublicKeyParameters(q,dp);
			return Signature.verify("SM3withSM2", new ParametersWithID(pubKey, Hex.decode("7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A7A")), sourceData, signData);
		}
	}

}
