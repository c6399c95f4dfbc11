/*
 * Converts asymmetric keys between raw SM2 values, PKCS#1, PKCS#8, X.509 and PEM forms, using the
 * bundled Bouncy Castle classes and the JCA RSA KeyFactory. toAsymmetricKey is the shared decoder:
 * it turns bytes into Bouncy Castle key parameters chosen by a case-insensitive type string. toPem
 * passes its result through the EC encoders or a KeyFactory before wrapping the DER in PEM.
 * toClearRsaKey and toPKCS1 work from JCA encodings, trying the input as PKCS#8 private first and
 * as X.509 public second. The class holds no state.
 */
package com.icbc.hsm.utils;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import com.icbc.bcprov.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.jce.spec.ECParameterSpec;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemReader;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyTranslator {
	/**
	 * Private, so the class is never instantiated and is used only through its static methods.
	 */
	private KeyTranslator() {

	}

	/**
	 * Decodes keybyte according to keytype, matched case-insensitively against SM2private,
	 * SM2public, RSAprivate and RSApublic; any other type throws. SM2 input is a raw value on the
	 * sm2p256v1 curve, and RSA input is a PKCS#1 DER structure.
	 */
	public static AsymmetricKeyParameter toAsymmetricKey(byte[] keybyte,String keytype) throws Exception {
		if ("SM2private".equalsIgnoreCase(keytype)) {
			X9ECParameters x = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = x.getCurve();
			ECPoint g = x.getG();
			// Both SM2 branches rebuild the same sm2p256v1 domain from the curve, its generator
			// and its order, so the returned key carries its curve.
			ECDomainParameters para = new ECDomainParameters(curve, g, curve.getOrder());
			// Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80
			// or more still gives a positive scalar.
			BigInteger s =   new BigInteger(1,keybyte);
			AsymmetricKeyParameter key = new ECPrivateKeyParameters(s, para);
			return key;
		} else if ("SM2public".equalsIgnoreCase(keytype)) {
			X9ECParameters x = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = x.getCurve();
			ECPoint g = x.getG();
			ECDomainParameters para = new ECDomainParameters(curve, g, curve.getOrder());
			String pubkey =Hex.toHexString(keybyte);
			// Expects an uncompressed SEC 1 point, which is 0x04 followed by X and Y; a compressed
			// point starting 02 or 03 is rejected here.
			if(!pubkey.startsWith("04")){
				throw new Exception("key data error!") ;
			}
			// The fixed offsets assume 32-byte coordinates. A 65-byte input gives 130 hex digits:
			// X is digits 2 to 65 and Y is digits 66 to 129. Input shorter than 33 bytes makes
			// substring throw.
			String px= pubkey.substring(2,66);
			String py= pubkey.substring(66);
			  ECPoint  q = curve.createPoint(new BigInteger(px,16), new BigInteger(py,16)); 
			AsymmetricKeyParameter key = new ECPublicKeyParameters(q, para);
			return key;
		} else if ("RSAprivate".equalsIgnoreCase(keytype)) {
			// getInstance parses keybyte as a DER PKCS#1 RSAPrivateKey sequence, and all eight CRT
			// fields are carried over.
			RSAPrivateKey pkcs1 = RSAPrivateKey.getInstance(keybyte);
			AsymmetricKeyParameter key=new RSAPrivateCrtKeyParameters(
			         pkcs1.getModulus(),
			         pkcs1.getPublicExponent(),
			         pkcs1.getPrivateExponent(),
			         pkcs1.getPrime1(),
			         pkcs1.getPrime2(),
			         pkcs1.getExponent1(),
			         pkcs1.getExponent2(),
				         pkcs1.getCoefficient());
			return key;

		} else if ("RSApublic".equalsIgnoreCase(keytype)) {
			
			// Parses a PKCS#1 RSAPublicKey holding only the modulus and exponent, not an X.509
			// SubjectPublicKeyInfo; the false flag marks the key as public.
			RSAPublicKey pkcs1 = RSAPublicKey.getInstance(keybyte);
			   RSAKeyParameters  key
              = new RSAKeyParameters(
                      false,
                      pkcs1.getModulus(),
                      pkcs1.getPublicExponent());
			return key;
		}else {

			throw new Exception("key type not support! " + keytype);
		}

	}
	
	/**
	 * Returns Bouncy Castle parameters for a DER RSA key of either kind. It returns null when the
	 * bytes are neither a PKCS#8 private key nor an X.509 public key. Any exception in the private
	 * attempt is caught and leads on to the public attempt.
	 */
	public static CipherParameters toClearRsaKey(byte[] key){
		RSAKeyParameters keyParameters=null;

		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");

			PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(key));
			// A CRT key keeps all its factors. A plain private key keeps only the modulus and
			// private exponent, with the true flag marking it private.
			if(priv instanceof RSAPrivateCrtKey ){
				RSAPrivateCrtKey  pKey =	 (RSAPrivateCrtKey) priv;
				keyParameters=new RSAPrivateCrtKeyParameters(
						pKey.getModulus(), pKey.getPublicExponent(),
						pKey.getPrivateExponent(), pKey.getPrimeP(),
						pKey.getPrimeQ(), pKey.getPrimeExponentP(),
						pKey.getPrimeExponentQ(), pKey.getCrtCoefficient());
			}else if(priv instanceof java.security.interfaces.RSAPrivateKey){
				java.security.interfaces.RSAPrivateKey  pKey =(java.security.interfaces.RSAPrivateKey) priv;
				keyParameters=new RSAKeyParameters(true, pKey.getModulus(), pKey.getPrivateExponent()) ;
			} 
		} catch (Exception e) {
		}
		// Null here means the PKCS#8 attempt failed, so the same bytes are tried as an X.509
		// SubjectPublicKeyInfo.
		if(null == keyParameters){
			try{
	
				KeyFactory kf = KeyFactory.getInstance("RSA");
					PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(key)) ;
					java.security.interfaces.RSAPublicKey	publickey =	(java.security.interfaces.RSAPublicKey) pub;

					keyParameters=new RSAKeyParameters(false, publickey.getModulus(), publickey.getPublicExponent()) ;
			}catch (Exception e2) {
			}
		}
		
		
		return keyParameters ;
	}
	
	/**
	 * Re-encodes a PKCS#8 private or X.509 public RSA key as PKCS#1 DER, trying the two forms in
	 * the same order as toClearRsaKey. It returns null when neither parse succeeds.
	 */
	public static byte[] toPKCS1(byte[] key){
		byte[] formKey=null ;

		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(key));
			if(priv instanceof RSAPrivateCrtKey ){
				RSAPrivateCrtKey  pKey =	 (RSAPrivateCrtKey) priv;
				RSAPrivateKey rsaKey = new RSAPrivateKey(pKey.getModulus(), pKey.getPublicExponent(),
						pKey.getPrivateExponent(), pKey.getPrimeP(),
						pKey.getPrimeQ(), pKey.getPrimeExponentP(),
						pKey.getPrimeExponentQ(), pKey.getCrtCoefficient());
				formKey = rsaKey.getEncoded();
			}else if(priv instanceof java.security.interfaces.RSAPrivateKey){
				java.security.interfaces.RSAPrivateKey  pKey =(java.security.interfaces.RSAPrivateKey) priv;
				// Without CRT values the PKCS#1 structure still needs all its fields, so the
				// public exponent, primes, prime exponents and coefficient are written as zero.
				RSAPrivateKey rsaKey = new RSAPrivateKey(pKey.getModulus(), BigInteger.ZERO,
						pKey.getPrivateExponent(),BigInteger.ZERO,
						BigInteger.ZERO, BigInteger.ZERO,
						BigInteger.ZERO, BigInteger.ZERO);
				formKey = rsaKey.getEncoded();
			} 
		} catch (Exception e) {
		}
		if(null == formKey){
			try{
	
				KeyFactory kf = KeyFactory.getInstance("RSA");
					PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(key)) ;
					java.security.interfaces.RSAPublicKey	publickey =	(java.security.interfaces.RSAPublicKey) pub;
					// Only the modulus and public exponent are kept, which gives a PKCS#1
					// RSAPublicKey sequence.
					RSAPublicKey rsaKey = new RSAPublicKey(publickey.getModulus(), publickey.getPublicExponent());
					formKey = rsaKey.getEncoded();
			}catch (Exception e2) {
			}
		}
		
		
		return formKey ;
	}

	/**
	 * Builds a PEM string in which PRIVATE KEY blocks hold PKCS#8 and PUBLIC KEY blocks hold X.509
	 * SubjectPublicKeyInfo. For SM2private, keybyte is the 04-prefixed public point and priKey the
	 * raw scalar. For the other types priKey is not read and keybyte is decoded as in
	 * toAsymmetricKey.
	 */
	public static String toPem(byte[] keybyte,String keytype,byte[] priKey) throws Exception {
		if ("SM2private".equalsIgnoreCase(keytype)) {
			// The public point is embedded in the PKCS#8 output alongside the private scalar.
			AsymmetricKeyParameter pub=toAsymmetricKey( keybyte,  "SM2public") ;
			AsymmetricKeyParameter key=toAsymmetricKey( priKey,  keytype);
			return	convertEncodedDataToPEM("PRIVATE KEY",	convertECPrivateKeyToPKCS8((ECPrivateKeyParameters)key,(ECPublicKeyParameters) pub));
		} else if ("SM2public".equalsIgnoreCase(keytype)) {
			AsymmetricKeyParameter key=toAsymmetricKey( keybyte,  keytype);
			return	convertEncodedDataToPEM("PUBLIC KEY",	convertECPublicKeyToX509((ECPublicKeyParameters)key));
		} else if ("RSAprivate".equalsIgnoreCase(keytype)) {
			AsymmetricKeyParameter key=toAsymmetricKey( keybyte,  keytype);
			RSAPrivateCrtKeyParameters crtKey = (RSAPrivateCrtKeyParameters)key;
			// The PKCS#1 fields go through a JCA KeyFactory because its RSA private keys encode as
			// PKCS#8, so PKCS#1 input comes out as PKCS#8.
			RSAPrivateKeySpec privateKeySpec = new RSAPrivateCrtKeySpec(crtKey.getModulus(), crtKey.getPublicExponent(), crtKey.getExponent(),
					crtKey.getP(), crtKey.getQ(), crtKey.getDP(), crtKey.getDQ(), crtKey.getQInv());
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
		  return	convertEncodedDataToPEM("PRIVATE KEY",	((java.security.interfaces.RSAPrivateKey)privateKey).getEncoded()); 
		} else if ("RSApublic".equalsIgnoreCase(keytype)) {
			AsymmetricKeyParameter key=toAsymmetricKey( keybyte,  keytype);
			// In the same way, a JCA RSA public key encodes as X.509, so PKCS#1 public input
			// becomes a SubjectPublicKeyInfo.
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(((RSAKeyParameters)key).getModulus(), ((RSAKeyParameters)key).getExponent());
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
		    return	convertEncodedDataToPEM("PUBLIC KEY",	((java.security.interfaces.RSAPublicKey)publicKey).getEncoded()); 
		} else {
			throw new Exception("key type not support! " + keytype);
		}

	}

	public static byte[] convertECPublicKeyToX509(ECPublicKeyParameters pk) {
		ECDomainParameters ecParameters = pk.getParameters();
		// BCECPublicKey takes a JCE parameter spec rather than domain parameters, so the spec is
		// rebuilt from the key's own curve, generator, order and cofactor.
		ECParameterSpec spec = new ECParameterSpec(ecParameters.getCurve(), ecParameters.getG(), ecParameters.getN(),
				ecParameters.getH());
		BCECPublicKey javakey = new BCECPublicKey("EC", pk, spec, BouncyCastleProvider.CONFIGURATION);
		// getEncoded returns the DER X.509 SubjectPublicKeyInfo.
		return javakey.getEncoded();

	}

	public static byte[] convertECPrivateKeyToPKCS8(ECPrivateKeyParameters sk, ECPublicKeyParameters pk) {
		ECDomainParameters ecParameters = sk.getParameters();
		ECParameterSpec spec = new ECParameterSpec(ecParameters.getCurve(), ecParameters.getG(), ecParameters.getN(),
				ecParameters.getH());
		BCECPublicKey puk =null;
		// The public key is optional; when pk is null, the private key is built without one.
		if(null!= pk){
			puk =new BCECPublicKey("EC", pk, spec, BouncyCastleProvider.CONFIGURATION);
		}
	
		BCECPrivateKey prk = new BCECPrivateKey("EC", sk, puk, spec, BouncyCastleProvider.CONFIGURATION);
		
		// getEncoded returns the DER PKCS#8 PrivateKeyInfo.
		return prk.getEncoded();

	}

	/**
	 * Wraps the DER bytes in a PEM block labelled with type: a base64 body between BEGIN and END
	 * lines.
	 */
	private static String convertEncodedDataToPEM(String type, byte[] encoded) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PemWriter pem = new PemWriter(new OutputStreamWriter(output));
		try {
			pem.writeObject(new PemObject(type, encoded));
		} finally {
			// Closing flushes the writer chain into output, and this runs before the buffer is
			// read, so the returned text is complete.
			pem.close();
		}
		return new String(output.toByteArray());
	}

	/**
	 * Reads the first PEM block from the text and returns its decoded body; the block's label is
	 * not checked.
	 */
	private static byte[] convertPEMToEncodedData(String in) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream(in.getBytes());
		PemReader pem = new PemReader(new InputStreamReader(input));
		try {
			return pem.readPemObject().getContent();
		} finally {
			pem.close();
		}
	}
}
