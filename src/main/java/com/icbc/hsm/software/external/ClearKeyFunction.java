/*
 * Works with keys held in clear form: it loads hex key material into ClearKeyParameter, creates
 * SM2 key pairs, computes check values, and generates or imports symmetric keys wrapped under an
 * RSA or SM2 key. Each instance is bound to the symmetric algorithm name given to getInstance.
 * generateKey draws random key bytes, wraps them with the protecting key, and returns a KeyHolder
 * that pairs the clear key with the uppercase hex ciphertext. generateEnvelope packs that
 * ciphertext into a URL-safe Base64 envelope, and decryptEnvelope reverses it through importKey.
 * loadClear and the key-generating and unwrapping methods throw when IcbcEnvironment sets its
 * flag.
 */
package com.icbc.hsm.software.external;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import com.icbc.hsm.json.bean.GenerateEnvelopeBean;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.security.SecureRandom;
import java.util.HashMap;

public class ClearKeyFunction {

    /**
     * Symmetric algorithm name used by generateKey, importKey and generateEnvelope.
     * generateEnvelope compares it case-sensitively, while generateKey and importKey compare it
     * without regard to case.
     */
    private String algorithmType = null;

    private ClearKeyFunction(String algorithmType) {
        this.algorithmType = algorithmType;
    }

    public static ClearKeyFunction getInstance(String algorithmType) {
        return new ClearKeyFunction(algorithmType);
    }

    /**
     * Maps algorithmType to an algorithm name and a private-key flag, then hex-decodes keyValue.
     * For example, "sm2private" becomes getInstance("SM2", true, bytes). Symmetric names are
     * passed through with their case unchanged.
     */
    public static ClearKeyParameter loadClear(String keyValue, String algorithmType) throws Exception {
        // restoreKeyHolder calls this method, so it also returns null when this guard throws.
        if (IcbcEnvironment.isICBCEnvironment()) {
            throw new Exception("ClearKeyFunction not permit");
        }
        //判断算法类型。
        ClearKeyParameter keyParms = null;
        //对称密钥。
        if ("DES".equalsIgnoreCase(algorithmType) || "DESede".equalsIgnoreCase(algorithmType) || "AES".equalsIgnoreCase(algorithmType) || "SM4".equalsIgnoreCase(algorithmType)) {
            keyParms = ClearKeyParameter.getInstance(algorithmType, false, Hex.decode(keyValue));
        } else if ("SM2private".equalsIgnoreCase(algorithmType)) {
            // SM2私钥
            keyParms = ClearKeyParameter.getInstance("SM2", true, Hex.decode(keyValue));
        } else if ("RSAprivate".equalsIgnoreCase(algorithmType)) {
            // RSA私钥
            keyParms = ClearKeyParameter.getInstance("RSA", true, Hex.decode(keyValue));
        } else if ("SM2public".equalsIgnoreCase(algorithmType)) {
            // SM2公钥
            keyParms = ClearKeyParameter.getInstance("SM2", false, Hex.decode(keyValue));
        } else if ("RSApublic".equalsIgnoreCase(algorithmType)) {
            // RSA公钥
            keyParms = ClearKeyParameter.getInstance("RSA", false, Hex.decode(keyValue));
        }
        // The result is null when algorithmType is null or matches none of the eight accepted
        // names.
        return keyParms;
    }

    public static HashMap<String, String> generateSM2KeyPair() throws Exception {
        if (IcbcEnvironment.isICBCEnvironment()) {
            throw new Exception("ClearKeyFunction not permit");
        }
        HashMap<String, String> keys = new HashMap<String, String>();
        AsymmetricCipherKeyPair key = Generator.generateSM2KeyPair();
        ECPrivateKeyParameters sm2Sk = (ECPrivateKeyParameters) key.getPrivate();
        // The format %064x zero-pads the scalar to 64 hex digits (32 bytes), so a small d such as
        // 0x1f gives 62 zeros followed by "1f".
        String sm2SkD = String.format("%1$064x", sm2Sk.getD());
        ECPublicKeyParameters sm2Pk = (ECPublicKeyParameters) key.getPublic();
        String x = String.format("%1$064x", sm2Pk.getQ().getAffineXCoord().toBigInteger());
        String y = String.format("%1$064x", sm2Pk.getQ().getAffineYCoord().toBigInteger());
        // Uncompressed point encoding: "04" plus X plus Y gives 2+64+64 = 130 hex digits, the
        // exact form that generateEnvelope's check accepts.
        String sm2PKstr = "04" + x + y;
        keys.put("privateKey", sm2SkD);
        keys.put("publicKey", sm2PKstr);
        return keys;
    }

    /**
     * Returns the uncompressed hex public key for an SM2 private or public key. Any other key type
     * gives null.
     */
    public static String getSM2PublicKey(ClearKeyParameter clearKey) {
        //判断算法类型。
        String pubkey = null;
        if ("SM2private".equalsIgnoreCase(clearKey.getKeyType())) {
            //取得私钥参数。
            CipherParameters skey = null;
            try {
                // If getBCkey throws, skey stays null and the instanceof test below fails, so the
                // method returns null.
                skey = clearKey.getBCkey();
            } catch (Exception e) {
            }
            if (skey instanceof ECPrivateKeyParameters) {
                //SM2私钥。
                ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) skey;
                // Computes Q = d·G using the base point from the key's own domain parameters.
                // normalize() puts the point in affine form so that the affine coordinates can be
                // read.
                ECPoint point = new FixedPointCombMultiplier()
                        .multiply(privateKey.getParameters().getG(), privateKey.getD()).normalize();
                String x = String.format("%1$064x", point.getAffineXCoord().toBigInteger());
                String y = String.format("%1$064x", point.getAffineYCoord().toBigInteger());
                pubkey = "04" + x + y;
            }
        } else if ("SM2public".equalsIgnoreCase(clearKey.getKeyType())) {
            // getPublicKey() already starts with the uncompressed-point prefix 04; it is returned
            // upper-cased, while the private-key branch yields lowercase digits.
            pubkey = clearKey.getPublicKey().toUpperCase();
        }
        return pubkey;
    }

    /**
     * Derives key bytes with PBKDF2/SM3 from a random 32-byte password and a 20-byte salt, then
     * discards both, so the output cannot be reproduced. generateEnvelope passes a length of 16,
     * 8, 24 or 32 here, through generateKey.
     */
    private byte[] generateRandom(int length) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[20];
        random.nextBytes(salt);
        byte[] password = new byte[32];
        random.nextBytes(password);
        return PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, length, salt, password, 16);
    }

    /**
     * Encrypts an all-zero block in ECB mode without padding and hex-encodes the result. The block
     * is 8 bytes for DES and DESede and 16 bytes for AES and SM4. If encipher throws, the method
     * returns null.
     */
    public static String getCheckValue(ClearKeyParameter key) {
        String hash = null;
        byte[] data = null;
        Cipher cip = Cipher.getInstance(key.getAlgorithm(), "ECB", "NOPADDING");
        if ("DES".equalsIgnoreCase(key.getAlgorithm())) {
            data = new byte[8];
        }
        if ("DESede".equalsIgnoreCase(key.getAlgorithm())) {
            data = new byte[8];
        }
        if ("AES".equalsIgnoreCase(key.getAlgorithm())) {
            data = new byte[16];
        }
        if ("SM4".equalsIgnoreCase(key.getAlgorithm())) {
            data = new byte[16];
        }
        try {
            hash = Hex.toHexString(cip.encipher(key, data));
        } catch (Exception e) {
            //ignore
        }
        return hash;

    }


    /**
     * Rebuilds a KeyHolder from the "algorithm;clear hex;ciphertext" string produced by
     * backupKeyHolder. It returns null for a null or empty blob, for the wrong field count, or
     * when loadClear throws.
     */
    public static KeyHolder restoreKeyHolder(String blob) {
        if (blob == null || blob.length() == 0) {
            return null;
        }
        // split drops trailing empty strings, so "SM4;0A0B;" yields 2 parts and the method returns
        // null.
        String[] array = blob.split(";");
        if (array.length != 3) {
            return null;
        }
        ClearKeyParameter hkp = null;
        try {
            hkp = loadClear(array[1], array[0]);
        } catch (Exception e) {
            return null;
        }
        ClearKeyFunction myClearKeyFunction = ClearKeyFunction.getInstance(array[0]);
        // KeyHolder is an inner class and needs an enclosing instance, so one is created here for
        // the blob's algorithm.
        KeyHolder holder = myClearKeyFunction.new KeyHolder(hkp, array[2]);
        return holder;
    }

    /**
     * Returns a two-element array: [0] is the backupKeyHolder string and [1] is the Base64
     * envelope. It throws ParmErrorException for an empty or malformed key, an unsupported
     * algorithm, or a failed wrap.
     */
    public String[] generateEnvelope(String SM2publicKeyStr) throws Exception {
        if (IcbcEnvironment.isICBCEnvironment()) {
            throw new Exception("ClearKeyFunction not permit");
        }
        String keyParm = "";// 密钥密文（hex字符串）
        KeyHolder keyHolder = null;
        String keyHolderBackup = "";   //keyholder备份串（需返回给上层）
        String[] keyParmAndEnvelope = new String[2];
        GenerateEnvelopeBean keyEnvelope = new GenerateEnvelopeBean();
        String encodedEnvelope = null;
        String encKey = ""; // 加密的密钥内容信息
        if (SM2publicKeyStr != null && SM2publicKeyStr.length() > 0) {
            // matches() tests the whole string, so the key must be exactly 130 hex digits starting
            // with "04". A compressed key or one wrapped in spaces is rejected.
            if (SM2publicKeyStr.matches("(\\p{XDigit}{130})") && SM2publicKeyStr.substring(0, 2).equals("04")) {

                // loadClear compares this value without regard to case, so it loads as a public
                // SM2 key.
                String kekKeyType = "SM2PUBLIC";
                //kid为hex格式的非压缩公钥。
                keyEnvelope.setKid(SM2publicKeyStr);
                //对称密钥算法类型
                int len = 0;
                //判断算法类型。
                if (algorithmType.equals("SM4")) {
                    len = 16;
                } else if (algorithmType.equals("DES")) {
                    len = 8;
                } else if (algorithmType.equals("DESede")) {
                    len = 24;
                } else if (algorithmType.equals("AES")) {
                    len = 32;
                } else {
                    throw new ParmErrorException("generateEnvelope:Symmetric key algorithmType is error !" + algorithmType);
                }
                // 生成密钥
                try {
                    // Because the key-encryption key is SM2, generateKey accepts only SM4. For
                    // DES, DESede or AES it throws, and that error is rethrown just below as
                    // "generateKey fail".
                    keyHolder = this.generateKey(ClearKeyFunction.loadClear(SM2publicKeyStr, kekKeyType), len);
                } catch (Exception e) {
                    throw new ParmErrorException("generateEnvelope:generateKey fail!" + e.getMessage());
                }
                //取得生成的密钥备份串及密钥密文
                try {
                    // backupKeyHolder returns null when the clear key bytes cannot be read, and in
                    // that case element [0] is null.
                    keyHolderBackup = keyHolder.backupKeyHolder();
                    keyParm = keyHolder.getWappedExportedKey();//返回结果为hex字符串
                } catch (Exception e) {
                    throw new ParmErrorException("generateEnvelope:From KeyHolder object to get key fail!" + e.getMessage());
                }
                keyParmAndEnvelope[0] = keyHolderBackup;
                // 编写 envelope 密文（keyParmAndEnvelope[1]）
                encKey = UrlBase64.toBase64String(Hex.decode(keyParm));
                keyEnvelope.setVer("K0");
                keyEnvelope.setKwAlg("SM2/ANS1");
                keyEnvelope.setEncKey(encKey);

                // The serialized envelope is UTF-8 encoded and then URL-safe Base64 encoded.
                // decryptEnvelope undoes these steps in reverse order.
                encodedEnvelope = UrlBase64.toBase64String(keyEnvelope.mapToString().getBytes("UTF-8"));// 返回结果为Base64字符串
                keyParmAndEnvelope[1] = encodedEnvelope;
                return keyParmAndEnvelope;
            } else {
                throw new ParmErrorException("generateEnvelope:PublicKey plaintext is error !" + SM2publicKeyStr);
            }
        } else {
            throw new ParmErrorException("generateEnvelope:key is empty !");
        }
    }

    /**
     * 生成密钥密文。
     *
     * @param kek       ：密钥加密密钥。
     * @param bits      ：密钥长度参数。
     */
    public KeyHolder generateKey(ClearKeyParameter kek, int bits) throws Exception {
        if (IcbcEnvironment.isICBCEnvironment()) {
            throw new Exception("ClearKeyFunction not permit");
        }
        // bits is passed straight to generateRandom as its length.
        byte[] key = generateRandom(bits);
        byte[] enccode = null;
        ClearKeyParameter hkp = null;
        // An RSA key-encryption key works only with DES, DESede or AES. The key is encrypted with
        // PKCS#1 padding, using true as the direction flag that importKey reverses with false.
        if ("RSA".equalsIgnoreCase(kek.getAlgorithm())) {
            if ("SM4".equalsIgnoreCase(algorithmType)) {
                throw new Exception("generating SymmetricKey type error! allow type: DES/DESede/AES");
            }
            enccode = AsymmetricCipher.encipher("PKCS1PADDING", true, kek, key);
            hkp = loadClear(Hex.toHexString(key), algorithmType);
        }
        // An SM2 key-encryption key works only with SM4. The clear copy in the holder is loaded
        // from the same random bytes that were encrypted.
        if ("SM2".equalsIgnoreCase(kek.getAlgorithm())) {
            if (!"SM4".equalsIgnoreCase(algorithmType)) {
                throw new Exception("generating SymmetricKey type error! allow type: SM4");
            }
            enccode = AsymmetricCipher.encipher("SM2", true, kek, key);
            hkp = loadClear(Hex.toHexString(key), algorithmType);
        }
        // The ciphertext is stored as uppercase hex.
        return new KeyHolder(hkp, Hex.toHexString(enccode).toUpperCase());
    }

    /**
     * 导入密钥密文。
     */
    public ClearKeyParameter importKey(ClearKeyParameter keyProtected, String keyParm) throws Exception {
        if (IcbcEnvironment.isICBCEnvironment()) {
            throw new Exception("ClearKeyFunction not permit");
        }
        // keyParm must be hex, the same encoding that generateKey produces.
        byte[] keyenc = Hex.decode(keyParm);
        byte[] key = null;
        if ("RSA".equalsIgnoreCase(keyProtected.getAlgorithm())) {
            if ("SM4".equalsIgnoreCase(algorithmType)) {
                throw new Exception("generating SymmetricKey type error! allow type: DES/DESede/AES");
            }
            key = AsymmetricCipher.encipher("PKCS1PADDING", false, keyProtected, keyenc);
        }
        if ("SM2".equalsIgnoreCase(keyProtected.getAlgorithm())) {
            if (!"SM4".equalsIgnoreCase(algorithmType)) {
                throw new Exception("generating SymmetricKey type error! allow type: SM4");
            }
            key = AsymmetricCipher.encipher("SM2", false, keyProtected, keyenc);
        }
        // The algorithm restrictions match generateKey's, so a key wrapped there can be unwrapped
        // here by an instance with the same algorithmType.
        return loadClear(Hex.toHexString(key), algorithmType);
    }

    /**
     * 密钥导出对象，包含密钥及密钥密文
     */
    public class KeyHolder {

        /**
         * Clear symmetric key. backupKeyHolder reads its raw bytes.
         */
        private ClearKeyParameter internalKey = null;
        /**
         * Uppercase hex ciphertext of internalKey, as produced by generateKey.
         */
        private String exportedKey = null;

        KeyHolder(ClearKeyParameter internalKey, String exportedKey) {
            this.internalKey = internalKey;
            this.exportedKey = exportedKey;
        }

        public ClearKeyParameter getHsmKeyParameter() {
            return this.internalKey;
        }

        public String getWappedExportedKey() {
            return this.exportedKey;
        }

        /**
         * 备份密钥，格式为：算法;密钥明文(hex);密钥密文。
         */
        public String backupKeyHolder() {
            final String algorithm = internalKey.getAlgorithm();
            byte[] keys = null;
            try {
                // Only KeyParameter-backed (symmetric) keys give bytes. If the cast fails or
                // getBCkey throws, keys stays null and the method returns null.
                keys = ((KeyParameter) internalKey.getBCkey()).getKey();
            } catch (Exception e) {
            }
            if (keys == null || keys.length == 0) {
                return null;
            }
            // 1024 is only an initial capacity and does not limit the length.
            StringBuilder buf = new StringBuilder(1024);
            buf.append(algorithm);
            buf.append(";");
            buf.append(Hex.toHexString(keys));
            buf.append(";");
            buf.append(exportedKey);
            return buf.toString();
        }
    }

    // 解开
    public ClearKeyParameter decryptEnvelope(ClearKeyParameter sm2PrivateKey, String encodedEnvelope) throws Exception {
        // Expects an SM2 private key and an instance whose algorithmType is SM4. importKey throws
        // otherwise, and that error is rethrown below as "Decipher key cryptograph fail".
        if (IcbcEnvironment.isICBCEnvironment()) {
            throw new Exception("ClearKeyFunction not permit");
        }
        byte[] encryptedKey = null;
        String parmEncryStr = null; // envelope解码后的字符串
        ClearKeyParameter keyParm = null;
        GenerateEnvelopeBean keyEnvelope = new GenerateEnvelopeBean();
        if (encodedEnvelope != null && encodedEnvelope.length() > 0) {
            try {
                // Reverses the outer URL-safe Base64 layer written by generateEnvelope.
                parmEncryStr = new String(UrlBase64.decode(encodedEnvelope));
            } catch (Exception e) {
                throw new ParmErrorException("decryptEnvelope:Data from UrlBase64String to JsonString fail!" + e.getMessage());
            }
            try {
                keyEnvelope.stringToMap(parmEncryStr);
            } catch (Exception e) {
                throw new ParmErrorException("decryptEnvelope:StringToMap fail!" + e.getMessage());
            }
            // encKey holds the URL-safe Base64 ciphertext that generateEnvelope stored.
            String blob = keyEnvelope.getEncKey();
            if (blob != null && blob.length() > 0) {
                encryptedKey = UrlBase64.decode(blob);
                //解密出密钥明文
                try {
                    // The ciphertext is converted to hex because importKey expects hex input.
                    keyParm = importKey(sm2PrivateKey, Hex.toHexString(encryptedKey));
                } catch (Exception e) {
                    throw new ParmErrorException("decryptEnvelope:Decipher key cryptograph fail!" + e.getMessage());
                }
            } else {
                throw new ParmErrorException("decryptEnvelope:Key cryptograph is empty!" + blob);
            }
        } else {
            throw new ParmErrorException("decryptEnvelope:Decipher data is empty！" + encodedEnvelope);
        }
        return keyParm;
    }
}
