/*
 * Signs and verifies byte arrays with SM2, RSA-PSS or PKCS#1 v1.5 RSA, choosing the scheme from
 * the algorithm name. The public sign and verify methods convert the key with Helper.toBCkey and
 * attach an SM2 user ID when the key carries one. They then dispatch to a private sign/verify pair
 * for that scheme, and each pair builds a fresh signer on every call, so calls share no signer
 * state. SM2 signing repeats until validateASN1 accepts the encoded r and s. reformatASN1
 * separately re-encodes an SM2 signature's r and s as unsigned integers while a library system
 * property is switched on.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encoding;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.NullDigest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;

/**
 * PKI 签名与验签
 */
public class Signature {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private Signature() {
    }

    /**
     * PKI 签名
     *
     * @param signatureAlgorithmName 签名算法
     * @param key                    签名用的密钥
     * @param data                   待签名的数据
     * @return 签名完成的签名值
     * @throws Exception
     */
    public static byte[] sign(String signatureAlgorithmName, CipherParameters key, byte[] data) throws Exception {
        // The converted parameters go to the signer, while the caller's key is kept for the
        // instanceof checks that read the SM2 ID.
        CipherParameters bcCipherParameters = Helper.toBCkey(key);
        // True selects SM2Signer's built-in digest; the negated value selects a NullDigest, so the
        // caller's bytes are signed as an already computed hash.
        boolean predHash = true;
        // Names are matched case-insensitively and tried in order: the two SM2 names, the three PS
        // names, then any name ending in WITHRSA. A null name fails every test and reaches the
        // exception.
        if ("SM3WITHSM2".equalsIgnoreCase(signatureAlgorithmName)) {
            // When the environment check is true, only an IcbcAsymmetricKeyParameter supplies the
            // ID. Without an ID, the signer falls back to its default user ID.
            if (IcbcEnvironment.isICBCEnvironment() && key instanceof IcbcAsymmetricKeyParameter) {
                byte[] id = ((IcbcAsymmetricKeyParameter) key).getId();
                if (id != null) {
                    bcCipherParameters = new ParametersWithID(bcCipherParameters, id);
                }
            }
            // When the environment check is false, a ClearKeyParameter supplies the ID instead, so
            // at most one of these two blocks can apply.
            if (!IcbcEnvironment.isICBCEnvironment() && key instanceof ClearKeyParameter) {
                byte[] id = ((ClearKeyParameter) key).getId();
                if (null != id) {
                    bcCipherParameters = new ParametersWithID(bcCipherParameters, id);
                }
            }
            return sm2Sign(bcCipherParameters, data, predHash);
        } else if ("NONEWITHSM2".equalsIgnoreCase(signatureAlgorithmName)) {
            // No ID is attached here, because the data is signed as a precomputed hash.
            return sm2Sign(bcCipherParameters, data, !predHash);
        } else if ("PS256".equalsIgnoreCase(signatureAlgorithmName) || "PS384".equalsIgnoreCase(signatureAlgorithmName) || "PS512".equalsIgnoreCase(signatureAlgorithmName)) {
            return pssSign(signatureAlgorithmName, bcCipherParameters, data);
        } else if (null != signatureAlgorithmName && signatureAlgorithmName.toUpperCase().endsWith("WITHRSA")) {
            // For example, "SHA256withRSA" reaches rsaSign because the suffix test uses the
            // upper-cased name.
            return rsaSign(signatureAlgorithmName, bcCipherParameters, data);
        } else {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        }
    }

    /**
     * The digest is chosen by the name's prefix, and RSADigestSigner then hashes the data and
     * signs the PKCS#1 v1.5 DigestInfo. The branches are tried in order, so "SHA384WITHRSA"
     * matches SHA384 before the "SHA3-" test is reached.
     */
    private static byte[] rsaSign(String signatureAlgorithmName, CipherParameters bcCipherParameters, byte[] data) throws Exception {
        Digest digest = null;

        // This method is private, so this check repeats the guard already made in sign.
        if (null == signatureAlgorithmName) {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        } else if (signatureAlgorithmName.toUpperCase().startsWith("MD5")) {
            digest = new MD5Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA1")) {
            digest = new SHA1Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA224")) {
            digest = new SHA224Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA256")) {
            digest = new SHA256Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA384")) {
            digest = new SHA384Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA512")) {
            digest = new SHA512Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA3-")) {
            // 取 "SHA3-" 之后的三位摘要位数，如 256
            String sb = signatureAlgorithmName.substring("SHA3-".length(), "SHA3-".length() + 3);
            // For "SHA3-512WITHRSA" the substring taken is "512", giving SHA3Digest(512). A
            // non-numeric substring makes parseInt throw NumberFormatException.
            digest = new SHA3Digest(Integer.parseInt(sb));

        } else if (signatureAlgorithmName.toUpperCase().startsWith("SM3")) {
            digest = new SM3Digest();
        } else {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        }
        RSADigestSigner rsaDigestSigner = new RSADigestSigner(digest);
        rsaDigestSigner.init(true, bcCipherParameters);
        // The whole array is hashed in a single update, so data must not be null.
        rsaDigestSigner.update(data, 0, data.length);
        return rsaDigestSigner.generateSignature();
    }

    /**
     * The name-to-digest mapping mirrors rsaSign and must stay the same, or signatures made there
     * will not verify. A mismatch returns false; it does not throw.
     */
    private static boolean rsaVerify(String signatureAlgorithmName, CipherParameters bcCipherParameters, byte[] data, byte[] signature) throws Exception {
        Digest digest = null;
        if (null == signatureAlgorithmName) {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        } else if (signatureAlgorithmName.toUpperCase().startsWith("MD5")) {
            digest = new MD5Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA1")) {
            digest = new SHA1Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA224")) {
            digest = new SHA224Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA256")) {
            digest = new SHA256Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA384")) {
            digest = new SHA384Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA512")) {
            digest = new SHA512Digest();
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SHA3-")) {
            // 取 "SHA3-" 之后的三位摘要位数，如 256
            String sb = signatureAlgorithmName.substring("SHA3-".length(), "SHA3-".length() + 3);
            digest = new SHA3Digest(Integer.parseInt(sb));
        } else if (signatureAlgorithmName.toUpperCase().startsWith("SM3")) {
            digest = new SM3Digest();

        } else {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        }
        RSADigestSigner rsaDigestSigner = new RSADigestSigner(digest);
        // Passing false puts the signer into verification mode, which expects the public key.
        rsaDigestSigner.init(false, bcCipherParameters);
        rsaDigestSigner.update(data, 0, data.length);
        return rsaDigestSigner.verifySignature(signature);
    }

    /**
     * The salt length equals the digest's output size: 32 bytes for PS256, 48 for PS384 and 64 for
     * PS512. The single-digest PSSSigner constructor also uses that digest for MGF1.
     */
    private static byte[] pssSign(String signatureAlgorithmName, CipherParameters bcCipherParameters, byte[] data) throws Exception {

        PSSSigner pssSigner = null;
        // PSSSigner applies its own padding, so it is given the raw RSA engine.
        RSAEngine rsaEngine = new RSAEngine();
        if ("PS256".equalsIgnoreCase(signatureAlgorithmName)) {
            SHA256Digest sha256Digest = new SHA256Digest();
            pssSigner = new PSSSigner(rsaEngine, sha256Digest, 32);
        } else if ("PS384".equalsIgnoreCase(signatureAlgorithmName)) {
            SHA384Digest sha384Digest = new SHA384Digest();
            pssSigner = new PSSSigner(rsaEngine, sha384Digest, 48);
        } else if ("PS512".equalsIgnoreCase(signatureAlgorithmName)) {
            SHA512Digest sha512Digest = new SHA512Digest();
            pssSigner = new PSSSigner(rsaEngine, sha512Digest, 64);
        } else {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        }
        pssSigner.init(true, bcCipherParameters);
        pssSigner.update(data, 0, data.length);
        return pssSigner.generateSignature();
    }

    /**
     * The digests and salt lengths must match pssSign exactly, because PSS verification checks the
     * salt length.
     */
    private static boolean pssVerify(String signatureAlgorithmName, CipherParameters bcCipherParameters, byte[] data, byte[] signature) throws Exception {
        PSSSigner pssSigner = null;
        RSAEngine rsaEngine = new RSAEngine();
        if ("PS256".equalsIgnoreCase(signatureAlgorithmName)) {
            SHA256Digest sha256Digest = new SHA256Digest();
            pssSigner = new PSSSigner(rsaEngine, sha256Digest, 32);
        } else if ("PS384".equalsIgnoreCase(signatureAlgorithmName)) {
            SHA384Digest sha384Digest = new SHA384Digest();
            pssSigner = new PSSSigner(rsaEngine, sha384Digest, 48);
        } else if ("PS512".equalsIgnoreCase(signatureAlgorithmName)) {
            SHA512Digest sha512Digest = new SHA512Digest();
            pssSigner = new PSSSigner(rsaEngine, sha512Digest, 64);
        } else {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        }
        pssSigner.init(false, bcCipherParameters);
        pssSigner.update(data, 0, data.length);
        return pssSigner.verifySignature(signature);
    }

    /**
     * Every loop pass resets and re-initialises the signer, so a retry draws a new random value
     * and yields a different r and s. The loop ends only when validateASN1 returns true.
     */
    private static byte[] sm2Sign(CipherParameters bcCipherParameters, byte[] data, boolean predefinedHash) throws Exception {
        SM2Signer sm2Signer = null;
        // A NullDigest simply collects the bytes it is given, so in the no-hash mode the signer
        // treats data itself as the message hash.
        Digest digest = new NullDigest();
        if (predefinedHash) {
            sm2Signer = new SM2Signer();
        } else {
            sm2Signer = new SM2Signer(digest);
        }
        byte[] signature = null;
        do {
            sm2Signer.reset();
            sm2Signer.init(true, bcCipherParameters);
            if (!predefinedHash) {
                // init can feed the ID-derived prefix into the digest. Resetting the NullDigest
                // after init drops that prefix, so only the caller's bytes reach the signature.
                digest.reset();
            }
            sm2Signer.update(data, 0, data.length);
            signature = sm2Signer.generateSignature();
            if (!validateASN1(signature)) {
                // A rejected signature is logged to standard output before the next attempt.
                System.out.println("improper signature:" + Hex.toHexString(signature) + " regenerate!");
            }
        } while (!validateASN1(signature));
        return signature;
    }

    /**
     * Unlike the other verify paths, any exception here, such as a malformed signature, is printed
     * and turned into false. The ID and digest choice must match the ones used in sm2Sign.
     */
    private static boolean sm2Verify(CipherParameters bcCipherParameters, byte[] data, byte[] signature, boolean predefinedHash) {
        try {
            SM2Signer sm2Signer = null;
            Digest digest = new NullDigest();
            if (predefinedHash) {
                sm2Signer = new SM2Signer();
            } else {
                sm2Signer = new SM2Signer(digest);
            }
            sm2Signer.init(false, bcCipherParameters);
            if (!predefinedHash) {
                // This is the same reset as in sm2Sign, so verification hashes exactly what
                // signing hashed.
                digest.reset();
            }
            sm2Signer.update(data, 0, data.length);
            return sm2Signer.verifySignature(signature);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 检查 SM2 签名值的 ASN.1 编码：r、s 两个整数的补码字节长度均不得少于 32 字节
     *
     * @param signature 待检查的签名值
     * @return 为空或解析失败返回false，r、s 任一长度不足返回false，否则返回true
     */
    private static boolean validateASN1(byte[] signature) {

        // The result starts true, so a sequence with other than two elements passes this check.
        boolean validate = true;
        ASN1Primitive tempPrimitive = null;

        if (null == signature) {
            return false;
        }

        try {
            // Bytes that do not parse as ASN.1 are rejected, which makes sm2Sign try again.
            tempPrimitive = ASN1Primitive.fromByteArray(signature);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        ASN1Sequence asn1source = (ASN1Sequence) tempPrimitive;
        // The two's-complement length is floor(bitLength/8)+1. So r = 2^247 has 248 bits and gives
        // 32 bytes, which passes, while 2^247-1 gives 31 bytes, which fails.
        if (asn1source.size() == 2) {//普通的sm2 签名数据 应该刚好为2个
            if (((ASN1Integer) asn1source.getObjectAt(0)).getValue().toByteArray().length < 32) {
                validate = false;
            }
            if (((ASN1Integer) asn1source.getObjectAt(1)).getValue().toByteArray().length < 32) {
                validate = false;
            }
        }

        return validate;
    }

    /**
     * 重新格式化签名数据：将 r、s 按无符号整数重新编码为 DER 序列
     *
     * @param signature 原签名值
     * @return 重新编码的签名值；解析失败返回null，非两个元素的序列也返回null
     */
    public static synchronized byte[] reformatASN1(byte[] signature) {
        // The property is set before parsing so the library accepts integer encodings it would
        // otherwise refuse. The method is synchronized so two calls cannot interleave this set and
        // the resets below.
        System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "true");
        ASN1Primitive tempPrimitive = null;
        byte[] reformatSignature = null;
        try {
            tempPrimitive = ASN1Primitive.fromByteArray(signature);
            ASN1Sequence asn1source = (ASN1Sequence) tempPrimitive;
            if (asn1source.size() == 2) {//普通的sm2 签名数据 应该刚好为2个
                // toByteArray returns the signed two's-complement form, which may carry a leading
                // sign byte or, for a negative value, begin with a high bit set.
                byte[] R = ((ASN1Integer) asn1source.getObjectAt(0)).getValue().toByteArray();
                byte[] S = ((ASN1Integer) asn1source.getObjectAt(1)).getValue().toByteArray();
                ASN1EncodableVector ecSignSequence = new ASN1EncodableVector();
                // BigInteger(1, R) reads the bytes as unsigned. For example, the single byte 0xFF
                // (value -1) becomes 255 and is encoded with a leading 00.
                ecSignSequence.add(new ASN1Integer(new BigInteger(1, R)));
                ecSignSequence.add(new ASN1Integer(new BigInteger(1, S)));
                // The output is always a strict DER sequence of two non-negative integers. If the
                // input sequence has any other size, the method returns null.
                reformatSignature = new DERSequence(ecSignSequence).getEncoded(ASN1Encoding.DER);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            // The property is switched off again on the failure path, so it stays on only for the
            // duration of this call.
            System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "false");
            return null;
        }
        System.setProperty("com.icbc.bcprov.org.bouncycastle.asn1.allow_unsafe_integer", "false");
        return reformatSignature;
    }

    /**
     * PKI 验证签名
     *
     * @param signatureAlgorithmName 签名算法
     * @param key                    验签用的密钥
     * @param data                   签名前的数据
     * @param signature              待验证的签名值
     * @return 验签结果
     * @throws Exception
     */
    public static boolean verify(String signatureAlgorithmName, CipherParameters key, byte[] data, byte[] signature) throws Exception {
        // The dispatch and ID rules must stay identical to sign, because SM2 binds the user ID
        // into the hashed value, and a different ID makes a valid signature fail.
        CipherParameters bcCipherParameters = Helper.toBCkey(key);
        boolean predHash = true;
        if ("SM3WITHSM2".equalsIgnoreCase(signatureAlgorithmName)) {
            if (IcbcEnvironment.isICBCEnvironment() && key instanceof IcbcAsymmetricKeyParameter) {
                byte[] id = ((IcbcAsymmetricKeyParameter) key).getId();
                if (id != null) {
                    bcCipherParameters = new ParametersWithID(bcCipherParameters, id);
                }
            }

            if (!IcbcEnvironment.isICBCEnvironment() && key instanceof ClearKeyParameter) {
                byte[] id = ((ClearKeyParameter) key).getId();
                if (null != id) {
                    bcCipherParameters = new ParametersWithID(bcCipherParameters, id);
                }
            }

            return sm2Verify(bcCipherParameters, data, signature, predHash);
        } else if ("NONEWITHSM2".equalsIgnoreCase(signatureAlgorithmName)) {
            // Here too no ID is attached, and the data must be the same precomputed hash that was
            // signed.
            return sm2Verify(bcCipherParameters, data, signature, !predHash);
        } else if ("PS256".equalsIgnoreCase(signatureAlgorithmName) || "PS384".equalsIgnoreCase(signatureAlgorithmName) || "PS512".equalsIgnoreCase(signatureAlgorithmName)) {
            return pssVerify(signatureAlgorithmName, bcCipherParameters, data, signature);
        } else if (null != signatureAlgorithmName && signatureAlgorithmName.toUpperCase().endsWith("WITHRSA")) {
            // A wrong digest prefix in the name throws ParmErrorException instead of returning
            // false.
            return rsaVerify(signatureAlgorithmName, bcCipherParameters, data, signature);
        } else {
            throw new ParmErrorException("signature Algorithm Name error:" + signatureAlgorithmName);
        }
    }
}
