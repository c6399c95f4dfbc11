/*
 * Converts key material between encoded bytes and BouncyCastle parameter objects. toAsymmetricKey
 * decodes raw SM2 scalars or points, or PKCS#1 RSA structures, chosen by a key-type string.
 * toClearRsaKey and toPKCS1 accept PKCS#8 private or X.509 public RSA encodings and re-encode them
 * as PKCS#1, and toClearRsaKey also wraps the result as a key parameter. toBCkey unwraps such
 * wrapper parameters back into the underlying BouncyCastle key, and
 * IcbcEnvironment.isICBCEnvironment() decides whether ICBC wrapper types are built or unwrapped.
 */
package com.icbc.hsm.software.utils;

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
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class Helper {
	
	private Helper(){}
	
	/**
	 * Dispatches on keyType, compared case-insensitively; an unknown type falls through to the
	 * exception at the end.
	 */
	public static AsymmetricKeyParameter toAsymmetricKey(byte[] data, String keyType) throws Exception {
		if("SM2private".equalsIgnoreCase(keyType)){
			X9ECParameters curveParm = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = curveParm.getCurve();
			ECPoint G = curveParm.getG();
			// The domain order comes from curve.getOrder() instead of a separately supplied n.
			ECDomainParameters domainParm = new ECDomainParameters(curve, G, curve.getOrder());
			// Signum 1 reads data as an unsigned big-endian number, so a leading byte above 0x7F
			// still gives a positive d.
			BigInteger d = new BigInteger(1,data);
			return new ECPrivateKeyParameters(d,domainParm);
		}
		
		if("SM2public".equalsIgnoreCase(keyType)){
			X9ECParameters curveParm = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = curveParm.getCurve();
			ECPoint G = curveParm.getG();
			ECDomainParameters domainParm = new ECDomainParameters(curve, G, curve.getOrder());
			// Expects the uncompressed form 0x04 || X || Y. After hex encoding, X is the 64 digits
			// after "04" and Y is everything left, so a 65-byte input gives a 64-digit Y.
			String key = Hex.toHexString(data);
			if(!key.startsWith("04"))
				throw new Exception("key data error!");
			String x = key.substring(2, 66);
			String y = key.substring(66);
			ECPoint Q = curve.createPoint(new BigInteger(x, 16), new BigInteger(y, 16));
			return new ECPublicKeyParameters(Q, domainParm);
		}
		
		if("RSAprivate".equalsIgnoreCase(keyType)){
			// data must be a DER PKCS#1 RSAPrivateKey structure, and every CRT field is carried
			// over into the BouncyCastle key.
			RSAPrivateKey key = RSAPrivateKey.getInstance(data);
			return new RSAPrivateCrtKeyParameters(key.getModulus(),key.getPublicExponent(),key.getPrivateExponent(),
					key.getPrime1(),key.getPrime2(),key.getExponent1(),key.getExponent2(),key.getCoefficient());
		}
		
		if("RSApublic".equalsIgnoreCase(keyType)){
			RSAPublicKey key = RSAPublicKey.getInstance(data);
			// The false argument marks these parameters as a public key.
			return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
		}
			
		throw new Exception("key type not support! " + keyType);
	}
	
	public static CipherParameters toBCkey(CipherParameters param) throws Exception{
		// A parameter matched by none of the checks below is returned as given, and a later match
		// overwrites an earlier one.
		CipherParameters key=param;
		if(param instanceof ClearKeyParameter){
			key=((ClearKeyParameter)param).getBCkey();
		}
		// ICBC wrapper types are only unwrapped inside the ICBC environment; elsewhere they are
		// returned unchanged.
		if(IcbcEnvironment.isICBCEnvironment()){
			if(param instanceof IcbcSymmetricKeyParameter){
				key=((IcbcSymmetricKeyParameter)param).getBCkey();
			}
			if(param instanceof IcbcAsymmetricKeyParameter){
				key=((IcbcAsymmetricKeyParameter)param).getBCkey();
			}
		}
		return key;
	}
	
	public static CipherParameters toClearRsaKey(byte[] keydata){
		ClearKeyParameter keyparm=null;
		try {
			// First attempt: parse keydata as a PKCS#8 private key and re-encode it as PKCS#1. Any
			// exception here, including one from building the wrapper, leaves keyparm null and
			// falls through to the public-key attempt.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			java.security.interfaces.RSAPrivateKey key=(java.security.interfaces.RSAPrivateKey)keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keydata));
			
			RSAPrivateKey rsaPrivateKey=null;
			if(key instanceof RSAPrivateCrtKey){
				RSAPrivateCrtKey crtKey=(RSAPrivateCrtKey)key;
				rsaPrivateKey=new RSAPrivateKey(crtKey.getModulus(), crtKey.getPublicExponent(), crtKey.getPrivateExponent(),
						crtKey.getPrimeP(), crtKey.getPrimeQ(), crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient());
			}else if(key instanceof java.security.interfaces.RSAPrivateKey){
				// without CRT components only modulus and private exponent are known
				rsaPrivateKey=new RSAPrivateKey(key.getModulus(), BigInteger.ZERO, key.getPrivateExponent(),
						BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
			}
			// The boolean argument marks the key as private, and both branches receive the same
			// PKCS#1 DER bytes.
			if(rsaPrivateKey!=null){
		        if(IcbcEnvironment.isICBCEnvironment()){
		        	keyparm=TempKeyBuilder.LoadKey("RSA", true, rsaPrivateKey.getEncoded());
		        }else{
		        	keyparm=ClearKeyParameter.getInstance("RSA", true, rsaPrivateKey.getEncoded());
		        }
			}
		} catch (Exception e) {
		}
        // Second attempt: parse keydata as an X.509 SubjectPublicKeyInfo and re-encode it as a
        // PKCS#1 RSAPublicKey. If this also fails, the method returns null.
        if(keyparm==null) {
    		try {
    			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    			java.security.interfaces.RSAPublicKey key=(java.security.interfaces.RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(keydata));
    			RSAPublicKey rsaPublicKey=new RSAPublicKey(key.getModulus(), key.getPublicExponent());
    	        if(IcbcEnvironment.isICBCEnvironment()) {
    	        	keyparm=TempKeyBuilder.LoadKey("RSA", false, rsaPublicKey.getEncoded());
    			}else {
    	        	keyparm=ClearKeyParameter.getInstance("RSA", false, rsaPublicKey.getEncoded());
    			}
    		} catch (Exception e) {
    		}
        }
        return keyparm;
	}
	
	public static byte[] toPKCS1(byte[] keydata) {
		byte[] key=null;
		try {
			// Uses the same parsing order as toClearRsaKey but returns the PKCS#1 DER bytes
			// themselves. A null result means keydata is neither a PKCS#8 private nor an X.509
			// public RSA key.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			java.security.interfaces.RSAPrivateKey priv=(java.security.interfaces.RSAPrivateKey)keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keydata));
			
			if(priv instanceof RSAPrivateCrtKey){
				RSAPrivateCrtKey crtKey=(RSAPrivateCrtKey)priv;
				RSAPrivateKey rsaPrivateKey=new RSAPrivateKey(crtKey.getModulus(), crtKey.getPublicExponent(), crtKey.getPrivateExponent(),
						crtKey.getPrimeP(), crtKey.getPrimeQ(), crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient());
	        	key=rsaPrivateKey.getEncoded();
			}else if(priv instanceof java.security.interfaces.RSAPrivateKey){
				// without CRT components only modulus and private exponent are known
				RSAPrivateKey rsaPrivateKey=new RSAPrivateKey(priv.getModulus(), BigInteger.ZERO, priv.getPrivateExponent(),
						BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
				key=rsaPrivateKey.getEncoded();
			}
		} catch (Exception e) {
		}
        if(key==null) {
    		// Reached only when the private-key parse produced no encoding.
    		try {
    			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    			java.security.interfaces.RSAPublicKey pub=(java.security.interfaces.RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(keydata));
    			
    			RSAPublicKey rsaPublicKey=new RSAPublicKey(pub.getModulus(), pub.getPublicExponent());
    			key=rsaPublicKey.getEncoded();
    		} catch (Exception e) {
    		}
        }
        return key;
	}

}
