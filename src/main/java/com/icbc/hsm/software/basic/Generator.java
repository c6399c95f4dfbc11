/*
 * Creates key material: EC key pairs on a curve built from fixed constants, RSA key pairs of a
 * chosen size, and random key bytes derived through PBKDF2. Each method makes its own
 * SecureRandom, so calls share no state and each gives fresh output.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECConstants;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Generator {

    public static AsymmetricCipherKeyPair generateSM2KeyPair() throws Exception {
        // These values are passed to ECCurve.Fp as prime p, coefficients a and b, order n and
        // cofactor h. tx and ty form the base point g handed to ECDomainParameters.
        BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
        BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
        BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
        BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
        BigInteger h = ECConstants.ONE;
        BigInteger tx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
        BigInteger ty = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
        
        ECCurve curve = new ECCurve.Fp(p, a, b, n, h);
        ECPoint g = curve.createPoint(tx, ty);
        ECDomainParameters ecParam = new ECDomainParameters(curve, g, n);
        
        ECKeyPairGenerator generator;
        
        generator = new ECKeyPairGenerator();
        ECKeyGenerationParameters genParam = new ECKeyGenerationParameters(ecParam, new SecureRandom());
        generator.init(genParam);
     
        return generator.generateKeyPair();
    }

    public static AsymmetricCipherKeyPair generateRSAKeyPair(int keyLen) throws Exception {
        RSAKeyPairGenerator generator;
        
        generator = new RSAKeyPairGenerator();
        // The public exponent is 65537 and keyLen is the modulus size in bits, e.g. 2048. 50 is
        // the certainty BouncyCastle's prime tests use.
        RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), keyLen, 50);
        generator.init(genParam);
       
        return generator.generateKeyPair();
    }

    
    /**
     * Runs PBEkeyGenerate's PBKDF2 with SM3 over a fresh 32-byte random password and a 20-byte
     * random salt, passing length and 16 through. Neither input is kept, so the result cannot be
     * reproduced and serves as random key bytes.
     */
    public static byte[] generateRandom(int length) throws Exception{
        SecureRandom secureRandom = new SecureRandom();//随机生成盐
        byte salt[] = new byte[20];
        secureRandom.nextBytes(salt);
        
        byte[] password = new byte[32];//32字节随机口令
        secureRandom.nextBytes(password);
        return PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, length, salt, password, 16);
    }
    
    
    
}
