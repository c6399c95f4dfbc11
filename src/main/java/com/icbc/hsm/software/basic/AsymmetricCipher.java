/*
 * Encrypts and decrypts with SM2 or RSA, chosen by an algorithm name. encipher is the only entry
 * point. The name SM2 goes to sm2Encryption or sm2Decryption, and every other name goes through
 * buildRSAEngine to pick an RSA padding, after which rsaProcess runs one block. SM2 ciphertext
 * leaves as a DER SEQUENCE of X, Y, C3 and C2 built by encode, and decode turns that back into the
 * raw 04||X||Y||C3||C2 form the engine reads. No fields exist, so calls share no state.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.InvalidCipherTextException;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.OAEPEncoding;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.PSource;

/**
 * 公钥加密
 * 
 *
 */
public class AsymmetricCipher {

    /**
     * All methods are static, so the constructor is private.
     */
    private AsymmetricCipher(){

    }

    /**
     * Encrypts when encrypt is true and decrypts otherwise, over one block of input. The key is
     * first passed through Helper.toBCkey, and the SM2 checks test the type of that result. SM2
     * (in any case) needs a public key to encrypt and a private key to decrypt, or
     * ParmErrorException is thrown.
     */
    public static byte[] encipher(String algorithm,boolean encrypt,CipherParameters key,
                                  byte[] input) throws Exception {
        CipherParameters bcKey = Helper.toBCkey(key);

        if("SM2".equalsIgnoreCase(algorithm)) { //SM2
            if(encrypt) {
                if(bcKey instanceof ECPublicKeyParameters) {
                    return sm2Encryption(bcKey, input);
                }else {
                    throw new ParmErrorException("Cipher key param error, SM2 ECPublicKeyParameters expected");
                }
            }else {
                if(bcKey instanceof ECPrivateKeyParameters) {
                    return sm2Decryption(bcKey, input);
                }else {
                    throw new ParmErrorException("Cipher key param error, SM2 ECPrivateKeyParameters expected");
                }
            }
        }else { //RSA
            AsymmetricBlockCipher cipher = buildRSAEngine(algorithm);
            // A null here means no exact padding name matched, e.g. "RSA/ECB/PKCS1Padding" matches
            // none, so it is reported as a name error.
            if(cipher == null) {
                throw new ParmErrorException("Cipher Algorithm Name error:"+algorithm);
            }
            return rsaProcess(cipher, encrypt, bcKey, input);
        }
    }

    /**
     * Maps a padding name, compared ignoring case, to a BouncyCastle cipher around RSAEngine, or
     * to null. The digest OAEP names use that digest for both the label hash and MGF1. A null
     * label and PSource's default value both mean an empty label, and plain OAEPPadding uses
     * OAEPEncoding's default SHA-1.
     */
    private static AsymmetricBlockCipher buildRSAEngine(String algorithm) {
        AsymmetricBlockCipher cipher = null;

        RSAEngine rsaCipher = new RSAEngine();

        // NOPADDING yields a bare RSAEngine, and rsaProcess keys off that type to allow one extra
        // input byte.
        if("NOPADDING".equalsIgnoreCase(algorithm)) {
            cipher = new RSAEngine();
        }else if("PKCS1PADDING".equalsIgnoreCase(algorithm)){
            cipher = new PKCS1Encoding(rsaCipher);
        }else if("ISO9796-1PADDING".equalsIgnoreCase(algorithm)) {
            cipher = new ISO9796d1Encoding(rsaCipher);
        }else if("OAEPPadding".equalsIgnoreCase(algorithm)){
            cipher = new OAEPEncoding(rsaCipher);
        }else if("OAEPWITHMD5ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            MD5Digest digest = new MD5Digest();
            cipher = new OAEPEncoding(rsaCipher,digest,null);
        }else if("OAEPWITHSHA1ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                || "OAEPWITHSHA-1ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA1Digest digest = new SHA1Digest();
            cipher = new OAEPEncoding(rsaCipher,digest,null);
        }else if("OAEPWITHSHA224ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                || "OAEPWITHSHA-224ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA224Digest digest = new SHA224Digest();
            cipher = new OAEPEncoding(rsaCipher,digest,null);
        }else if("OAEPWITHSHA256ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                || "OAEPWITHSHA-256ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA256Digest digest = new SHA256Digest();
            cipher = new OAEPEncoding(rsaCipher,digest,null);
        }else if("OAEPWITHSHA384ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                || "OAEPWITHSHA-384ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA384Digest digest = new SHA384Digest();
            cipher = new OAEPEncoding(rsaCipher,digest,null);
        }else if("OAEPWITHSHA512ANDMGF1PADDING".equalsIgnoreCase(algorithm)
                || "OAEPWITHSHA-512ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA512Digest digest = new SHA512Digest();
            cipher = new OAEPEncoding(new RSAEngine(),digest,null);
        }else if("OAEPWITHSHA3-224ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA3Digest digest = new SHA3Digest(224);
            cipher = new OAEPEncoding(rsaCipher,digest,PSource.PSpecified.DEFAULT.getValue());
        }else if("OAEPWITHSHA3-256ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA3Digest digest = new SHA3Digest(256);
            cipher = new OAEPEncoding(rsaCipher,digest,PSource.PSpecified.DEFAULT.getValue());
        }else if("OAEPWITHSHA3-384ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA3Digest digest = new SHA3Digest(384);
            cipher = new OAEPEncoding(rsaCipher,digest,PSource.PSpecified.DEFAULT.getValue());
        }else if("OAEPWITHSHA3-512ANDMGF1PADDING".equalsIgnoreCase(algorithm)) {
            SHA3Digest digest = new SHA3Digest(512);
            cipher = new OAEPEncoding(rsaCipher,digest,PSource.PSpecified.DEFAULT.getValue());
        }

        return cipher;
    }

    private static byte[] rsaProcess(AsymmetricBlockCipher cipher,boolean encrypt,CipherParameters key, byte[] input) throws ParmErrorException, InvalidCipherTextException, Exception {
        // init must precede the check, because getInputBlockSize depends on the key size and the
        // direction set here.
        cipher.init(encrypt,key);

        // Only encryption is length-checked. For a 2048-bit modulus RSAEngine reports 255 bytes,
        // so NoPadding accepts up to 256 bytes, while padded modes are held to their own smaller
        // block size.
        if(encrypt) {
            if( !(cipher instanceof RSAEngine) && input.length > cipher.getInputBlockSize()){
                //PKCS1Padding、ISO9796-1Padding、OAEPPadding
                throw new  ParmErrorException("Cipher input exceed max length:"+cipher.getInputBlockSize());
            }else if(cipher instanceof RSAEngine && input.length > cipher.getInputBlockSize()+1) {
                //NoPadding时允许比块长度多一个字节
                throw new  ParmErrorException("Cipher input exceed max length:"+cipher.getInputBlockSize());
            }
        }

        byte[] output = null;
        try {
            // The whole input is processed as a single block, with no chunking.
            output = cipher.processBlock(input, 0, input.length);
        } catch (InvalidCipherTextException e) {
            //错误由bc输出，不等同于映射异常
            throw e;
        }

        return output;
    }

    /**
     * encode returns null for some random C1 points. Encryption is therefore repeated, for at most
     * five attempts, until an attempt yields a DER encoding.
     */
    private static byte[] sm2Encryption(CipherParameters key,byte[] message) throws Exception{
        CipherParameters param ;

        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // The SecureRandom feeds the per-encryption random value, so each retry produces a
        // different C1 point.
        param = new ParametersWithRandom(key, new SecureRandom());

        byte[] cipherText = null;
        int time = 0;
        while (time++ < 5) {
            if (cipherText == null) {
                sm2Engine.init(true, param);
                cipherText = sm2Engine.processBlock(message, 0, message.length);
                cipherText = encode(cipherText);// 将C1 C3 C2密文转为DER编码，不满足时重试
            }else {
                break;
            }
        }
        return cipherText;
    }

    private static byte[] sm2Decryption(CipherParameters key,byte[] message) throws Exception {
        // decode runs first, because the engine reads 04||X||Y||C3||C2 and not the DER SEQUENCE. A
        // failed C3 check surfaces from processBlock.
        byte[] inData = decode(message);// DER编码转为04||C1||C3||C2
        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2Engine.init(false, key);
        return sm2Engine.processBlock(inData, 0, inData.length);
    }

    /**
     * 重新按照标准拼装sm2密文
     * 
     */
    private static byte[] encode(byte[] data) throws Exception{
        // The raw engine output starts with the 0x04 marker. Bytes 1-32 are X, 33-64 are Y, 65-96
        // are the C3 digest and the rest is C2, which assumes 32-byte coordinates.
        byte[] C1X = Arrays.copyOfRange(data, 1, 32+1);
        byte[] C1Y = Arrays.copyOfRange(data, 33, 32*2+1);
        byte[] C3 = Arrays.copyOfRange(data, 65, 32*3+1);
        byte[] C2 = Arrays.copyOfRange(data, 97, data.length);

        // The first three hex digits are below 8 only when the first byte is 0x00 and the second
        // is below 0x80. For example, a coordinate starting 007F gives 7 and is rejected, while
        // 0080 gives 8 and passes. An accepted coordinate therefore has a toByteArray length of 32
        // or 33, which decode restores to 32.
        String check1 = Hex.toHexString(C1X).substring(0,3);
        String check2 = Hex.toHexString(C1Y).substring(0,3);
        //X、Y前三位十六进制值小于8时返回null
        if( Integer.parseInt(check1,16) < 8 || Integer.parseInt(check2,16)< 8){
            return null;
        }

        ASN1EncodableVector sequence = new ASN1EncodableVector();
        // Signum 1 reads each coordinate as unsigned, so a leading byte of 0x80 or more gains a
        // zero sign byte instead of turning negative.
        sequence.add(new ASN1Integer(new BigInteger(1, C1X)));//SEQUENCE{INT1, INT2, OCT STRING, OCT STRING}
        sequence.add(new ASN1Integer(new BigInteger(1, C1Y)));
        sequence.add(new DEROctetString(C3));
        sequence.add(new DEROctetString(C2));

        DERSequence result = new DERSequence(sequence);
        return result.getEncoded("DER");
    }

    /**
     * Parses a DER SEQUENCE of INTEGER X, INTEGER Y, OCTET STRING C3 and OCTET STRING C2, and
     * rebuilds 04||X||Y||C3||C2 for SM2Engine in C1C3C2 mode. A size other than four throws, and
     * wrong element types fail the casts.
     */
    public static byte[] decode(byte[] data) throws Exception{
        ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(data) ;
        if (sequence.size() != 4) {
            throw new Exception("encrypted data error!");
        } else{
            byte[] C1X= ((ASN1Integer) sequence.getObjectAt(0)).getValue().toByteArray();
            // A top-bit-set coordinate carries a zero sign byte, making 33 bytes, which is
            // dropped. A coordinate whose leading byte is zero can arrive as 31 bytes and gets a
            // 0x00 prefix.
            if(C1X.length==33) {
                C1X = Arrays.copyOfRange(C1X,1, C1X.length);
            }
            if(C1X.length==31) {
                byte[] temp= new byte[C1X.length+1];
                System.arraycopy(Hex.decode("00"), 0, temp, 0, 1);
                System.arraycopy(C1X, 0, temp, 1, C1X.length);
                C1X= temp;
            }

            // Y gets the same normalisation to 32 bytes as X.
            byte[] C1Y = ((ASN1Integer) sequence.getObjectAt(1)).getValue().toByteArray();
            if(C1Y.length==33) {
                C1Y= Arrays.copyOfRange(C1Y,1, C1Y.length);
            }
            if(C1Y.length==31) {
                byte[] temp= new byte[C1Y.length+1];
                System.arraycopy(Hex.decode("00"), 0, temp, 0, 1);
                System.arraycopy(C1Y, 0, temp, 1, C1Y.length);
                C1Y= temp;
            }

            byte[] C3 = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
            byte[] C2 = ((DEROctetString) sequence.getObjectAt(3)).getOctets();

            // For example, a 10-byte C2 gives 1+32+32+32+10 = 107 bytes.
            byte[] tdata=new byte[1+C1X.length+C1Y.length+C3.length+C2.length];
            System.arraycopy(Hex.decode("04"),0,tdata,0,Hex.decode("04").length);
            System.arraycopy(C1X,0,tdata,1,C1X.length);
            System.arraycopy(C1Y,0,tdata,1+C1X.length,C1Y.length);
            System.arraycopy(C3,0,tdata,1+C1X.length+C1Y.length,C3.length);
            System.arraycopy(C2,0,tdata,1+C1X.length+C1Y.length+C3.length,C2.length);

            return tdata;
        }
    }

    /**
     * DER（ASN.1）密文转换为非DER的04||C1||C2||C3
     * 
     */
    public static byte[] reformatC1C2C3(byte[] data) throws Exception{
        // Parses and normalises exactly as decode does, but writes C2 before C3, which is the
        // C1C2C3 order rather than the engine's C1C3C2.
        ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(data) ;
        if (sequence.size() != 4) {
            throw new Exception("encrypted data error!");
        } else{
            byte[] C1X= ((ASN1Integer) sequence.getObjectAt(0)).getValue().toByteArray();
            if(C1X.length==33) {//去掉符号前缀
                C1X = Arrays.copyOfRange(C1X,1, C1X.length);
            }else if(C1X.length==31){//不足32字节时前补0
                // The new array is zero-filled, so copying 31 bytes at offset 1 leaves one 0x00
                // prefix.
                byte[] temp= new byte[32];
                System.arraycopy(C1X, 0, temp, 1, C1X.length);
                C1X = Arrays.copyOfRange(temp,0, temp.length);
            }

            byte[] C1Y = ((ASN1Integer) sequence.getObjectAt(1)).getValue().toByteArray();
            if(C1Y.length==33) {//去掉符号前缀
                C1Y= Arrays.copyOfRange(C1Y,1, C1Y.length);
            }else if(C1Y.length==31){//不足32字节时前补0
                byte[] temp= new byte[32];
                System.arraycopy(C1Y, 0, temp, 1, C1Y.length);
                C1Y = Arrays.copyOfRange(temp,0, temp.length);
            }

            byte[] C3 = ((DEROctetString) sequence.getObjectAt(2)).getOctets();
            byte[] C2 = ((DEROctetString) sequence.getObjectAt(3)).getOctets();

            byte[] tdata=new byte[1+C1X.length+C1Y.length+C2.length+C3.length];
            System.arraycopy(Hex.decode("04"),0,tdata,0,Hex.decode("04").length);
            System.arraycopy(C1X,0,tdata,1,C1X.length);
            System.arraycopy(C1Y,0,tdata,1+C1X.length,C1Y.length);
            System.arraycopy(C2,0,tdata,1+C1X.length+C1Y.length,C2.length);
            System.arraycopy(C3,0,tdata,1+C1X.length+C1Y.length+C2.length,C3.length);

            return tdata;
        }
    }

}
