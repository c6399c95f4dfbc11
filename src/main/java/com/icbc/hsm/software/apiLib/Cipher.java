/*
 * Wraps symmetric block encryption and digital-envelope formats around SymmetricCipher and
 * AsymmetricCipher. Each instance fixes the algorithm, chain mode and pad mode when it is created,
 * and holds an IV that its operations read. The plain encipher and decipher methods check the key
 * with Rules.parmCheck and pass straight through, for byte arrays or streams. seal wraps a fresh
 * random symmetric key under an RSA or SM2 public key and unseal reverses this, so both sides need
 * instances with the same settings and IV. encipherHash/decipherHash and sealHash/unSealHash write
 * and parse UrlBase64 text of a bean map carrying the ciphertext, the IV, a key check value or
 * wrapped key, and an SM3 digest that the reading side recomputes; the environment check picks the
 * KeyManager/TempKeyBuilder path or the ClearKey path wherever a key object is built.
 */
package com.icbc.hsm.software.apiLib;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.hsm.json.bean.EncipherHashBean;
import com.icbc.hsm.json.bean.SealHashBean;
import com.icbc.hsm.software.apiLib.internal.KeyManager;
import com.icbc.hsm.software.basic.AsymmetricCipher;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.PBEkeyGenerate;
import com.icbc.hsm.software.basic.Rules;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsm.utils.encoders.UrlBase64;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Instances come only from the getInstance factories; the three strings never change after
 * construction, while the IV can be replaced through setIV and is read by each operation when it
 * runs.
 */
public class Cipher {

	// 纯软密码的API动作名称
	private static final String apiName = "cipher";

	private String algorithm = null;
	private String chainMode = null;
	private String padMode = null;
	/**
	 * Null means no IV was given; encipherHash and sealHash then draw a random block-sized IV per
	 * call, while the other methods pass null on to SymmetricCipher.
	 */
	private byte[] iv = null;

	private Cipher(String algorithm, String chainMode, String padMode,
			byte[] iv) {
		this.algorithm = algorithm;
		this.chainMode = chainMode;
		this.padMode = padMode;
		// Copied so that later writes to the caller's array do not change this instance; a null IV
		// stays null.
		if (iv != null) {
			this.iv = new byte[iv.length];
			System.arraycopy(iv, 0, this.iv, 0, iv.length);
		}
	}

	/**
	 * 默认创建方法：SM2、RSA、RSA-OAEP算法不设置模式和填充；
	 * 其它算法等同于getInstance(algorithm, "CBC", "PKCS5PADDING", null)。
	 * 
	 * @param algorithm
	 *            算法名称
	 * @return Cipher实例
	 */
	public static Cipher getInstance(String algorithm) {
		String chainModeDefault = "CBC";
		String padModeDefault = "PKCS5PADDING";
		byte[] iv = null;
		// The match ignores case, so "rsa" also skips the CBC/PKCS5PADDING defaults and leaves
		// mode, padding and IV null, which getParameter then prints as null.
		if ("SM2".equalsIgnoreCase(algorithm)
						|| "RSA".equalsIgnoreCase(algorithm)||"RSA-OAEP".equalsIgnoreCase(algorithm) )
			return new Cipher(algorithm, null, null, null);

		return getInstance(algorithm, chainModeDefault, padModeDefault, iv);
	}

	/**
	 * 创建方法getInstance(algorithm, chainMode, padMode)，iv为空。
	 * 
	 * @param algorithm
	 *            算法名称
	 * @param chainMode
	 *            模式
	 * @param padMode
	 *            填充模式
	 * @return
	 */
	public static Cipher getInstance(String algorithm, String chainMode,
			String padMode) {
		return getInstance(algorithm, chainMode, padMode, null);
	}

	/**
	 * 创建方法getInstance(algorithm, chainMode, padMode iv)。
	 * 
	 * @param algorithm
	 *            算法名称
	 * @param chainMode
	 *            模式
	 * @param padMode
	 *            填充模式
	 * @param iv
	 *            加密向量
	 * @return
	 */
	public static Cipher getInstance(String algorithm, String chainMode,
			String padMode, byte[] iv) {
		// No names are checked here; an unsupported algorithm or mode only shows up when an
		// operation runs.
		return new Cipher(algorithm, chainMode, padMode, iv);
	}

	/**
	 * 加密操作encipher(key, data)： 按当前对象的算法、模式和填充对data进行加密计算
	 * 
	 * @param key
	 *            密钥对象，目前支持SM4、DES、DESEDE、AES算法
	 * @param plaintext
	 * @return
	 * @throws Exception
	 */
	public byte[] encipher(HsmKeyParameter key, byte[] plaintext)
			throws Exception {
		return cipher(key, plaintext, true);
	}

	/**
	 * 加密操作encipher(key, input, output)： 对input数据流进行加密，计算出的结果写入到output输出流中
	 * 
	 * @param key
	 *            密钥对象
	 * @param input
	 * @param output
	 * @return
	 * @throws Exception
	 */
	public long encipher(HsmKeyParameter key, InputStream input,
			OutputStream output) throws Exception {
		return cipher(key, input, output, true);
	}

	/**
	 * 解密操作decipher方法(key, data)： 按当前对象的算法、模式和填充对data进行解密计算
	 * 
	 * @param key
	 *            密钥对象
	 * @param ciphertext
	 * @return
	 * @throws Exception
	 */
	public byte[] decipher(HsmKeyParameter key, byte[] ciphertext)
			throws Exception {
		return cipher(key, ciphertext, false);
	}

	/**
	 * 解密操作decipher方法(key, input, output)： 对input数据流进行解密，计算出的结果写入到output输出流中
	 * 
	 * @param key
	 *            密钥对象
	 * @param input
	 * @param output
	 * @return
	 * @throws Exception
	 */
	public long decipher(HsmKeyParameter key, InputStream input,
			OutputStream output) throws Exception {
		return cipher(key, input, output, false);
	}

	private byte[] cipher(HsmKeyParameter key, byte[] dat,
			boolean isForEncryption) throws Exception {
		// Rules.parmCheck receives the instance algorithm, the key and the "cipher" action name; a
		// false result stops the call before any data is touched.
		if (!Rules.parmCheck(algorithm, key, apiName))
			throw new ParmErrorException("key type error!");
		// Mode, padding and IV come from this instance, so encipher and decipher on the same
		// instance use matching settings; the boolean selects the direction.
		return SymmetricCipher.blockCipher(algorithm, chainMode, padMode,
				isForEncryption, key, iv, dat);
	}

	private long cipher(HsmKeyParameter key, InputStream input,
			OutputStream output, boolean isForEncryption) throws Exception {
		// Same check as the byte-array path; the result is written to output and the long from
		// SymmetricCipher.streamCipher is returned unchanged.
		if (!Rules.parmCheck(algorithm, key, apiName))
			throw new ParmErrorException("key type error!");
		return SymmetricCipher.streamCipher(algorithm, chainMode, padMode,
				isForEncryption, key, iv, input, output);
	}

	/**
	 * 数字信封方法seal(wrappingKey, dat, padMode)：
	 * 随机生成对称临时密钥，用当前对象的算法和模式加密dat，并用wrappingKey（RSA或SM2公钥）按padMode加密临时密钥。
	 * 
	 * @param wrappingKey
	 *            RSA或SM2公钥
	 * @param dat
	 * @param padMode
	 *            加密临时密钥的填充方式，为空时RSA缺省PKCS1PADDING，SM2缺省SM2
	 * @return
	 * @throws Exception
	 */
	public SealedPackage seal(HsmKeyParameter wrappingKey, byte[] dat,
			String padMode) throws Exception {
		// Temporary key size in bytes for the data algorithm, matched without regard to case: DES
		// 8, DESede 24, AES 32, SM4 16; any other name leaves 0, and that value is passed to
		// generateRandom as is.
		int length = 0;
		if ("DES".equalsIgnoreCase(algorithm))
			length = 8;
		else if ("DESede".equalsIgnoreCase(algorithm))
			length = 24;
		else if ("AES".equalsIgnoreCase(algorithm))
			length = 32;
		else if ("SM4".equalsIgnoreCase(algorithm))
			length = 16;

		// 临时密钥
		byte[] key = generateRandom(length);

		byte[] encryptedKey = null;
		// The padMode argument only governs wrapping of the temporary key and gets a default per
		// wrapping algorithm; when the key is neither RSA nor SM2, nothing is wrapped and
		// encryptedKey stays null.
		if ("RSA".equalsIgnoreCase(wrappingKey.getAlgorithm())) {
			if (padMode == null) {
				padMode = "PKCS1PADDING";
			}
			encryptedKey = AsymmetricCipher.encipher(padMode, true, wrappingKey,
					key);
		}
		if ("SM2".equalsIgnoreCase(wrappingKey.getAlgorithm())) {
			if (padMode == null) {
				padMode = "SM2";
			}
			encryptedKey = AsymmetricCipher.encipher(padMode, true, wrappingKey,
					key);
		}

		ClearKeyParameter clearKey = null;
		// The raw temporary key becomes a key object for this instance's algorithm, through
		// TempKeyBuilder when the environment check is true and ClearKeyParameter otherwise.
		if (IcbcEnvironment.isICBCEnvironment())
			clearKey = TempKeyBuilder.LoadKey(algorithm, false, key);
		else
			clearKey = ClearKeyParameter.getInstance(algorithm, false, key);

		// The data is encrypted with this.padMode and this.iv, not with the wrapping padMode, and
		// no Rules.parmCheck call is made on this path.
		byte[] encryptedData = SymmetricCipher.blockCipher(algorithm, chainMode,
				this.padMode, true, clearKey, iv, dat);
		// Records both paddings: RSA with a null padMode on an SM4/CBC/PKCS5PADDING instance gives
		// "PKCS1PADDING;SM4/CBC/PKCS5PADDING".
		String cipherParameters = padMode + ";" + algorithm + "/" + chainMode
				+ "/" + this.padMode;

		SealedPackage sp = new SealedPackage(encryptedKey, encryptedData,
				cipherParameters);
		return sp;
	}

	/**
	 * unseal(datakey, encdatakey, encdata) 说明：
	 * datakey是私钥，encdatakey是被公钥加密的随机数，加密算法是指接口参数中设定的公钥算法， encdata是被数字信封加密的业务密文，
	 * encdatakey加密算法与encdata加密算法由调用者给定，并且与seal()接口的调用参数相匹配。
	 * 
	 * @param unwrappingkey
	 * @param encdatakey
	 * @param encdata
	 * @param encdatakeyCipherParameters
	 * @return
	 * @throws Exception
	 */
	public byte[] unseal(HsmKeyParameter unwrappingkey, byte[] encdatakey,
			byte[] encdata, String encdatakeyCipherParameters)
			throws Exception {
		ClearKeyParameter key = null;
		// With false, AsymmetricCipher.encipher decrypts the wrapped key, using
		// encdatakeyCipherParameters in the padding position that padMode fills in seal.
		byte[] datakey = AsymmetricCipher.encipher(encdatakeyCipherParameters,
				false, unwrappingkey, encdatakey);
		if (IcbcEnvironment.isICBCEnvironment())
			key = TempKeyBuilder.LoadKey(algorithm, false, datakey);
		else
			key = ClearKeyParameter.getInstance(algorithm, false, datakey);
		// cipher() applies Rules.parmCheck to the restored key and decrypts with this instance's
		// mode, padding and IV, so these must equal those of the instance that sealed the data.
		return cipher(key, encdata, false);
	}

	/**
	 * unseal(datakey, encdatakey, datakeycipherparams, input, output)
	 * 说明：datakey是私钥，encdatakey是被公钥加密的随机数，datakeycipherparams是解密该随机数的填充方式，
	 * 数据密钥算法与seal接口中的调用参数一致。input是被数字信封加密的业务密文流，解密结果写入output。
	 * 
	 * @param unwrappingkey
	 * @param encdatakey
	 * @param encdatakeyCipherParameters
	 * @param input
	 * @param output
	 * @return
	 * @throws Exception
	 */
	public long unseal(HsmKeyParameter unwrappingkey, byte[] encdatakey,
			String encdatakeyCipherParameters, InputStream input,
			OutputStream output) throws Exception {
		ClearKeyParameter key = null;
		byte[] datakey = AsymmetricCipher.encipher(encdatakeyCipherParameters,
				false, unwrappingkey, encdatakey);
		if (IcbcEnvironment.isICBCEnvironment())
			key = TempKeyBuilder.LoadKey(algorithm, false, datakey);
		else
			key = ClearKeyParameter.getInstance(algorithm, false, datakey);
		// Stream form of the same steps: the wrapped key is unwrapped, then the decrypted stream
		// goes to output.
		return cipher(key, input, output, false);
	}

	/**
	 * 数字信封
	 * RSA公钥加密到数据加密:<br>
	 * 第一步：随机生成对称密钥，并以此密钥加密数据;<br>
	 * 第二步：以RSA公钥加密密钥形成数字信封;<br>
	 * 第三步：数字信封、加密后的数据分别以16进制的方式放置到接口返回值数组中.
	 * 
	 * @param publickey
	 *            RSA公钥对象
	 * @param data
	 *            待加密数据
	 * @return 数组array，array[0]为RSA加密后的数字信封，array[1]为对称加密密文的末尾16字节，
	 *         array[2]为其余的对称加密密文
	 * @throws Exception
	 */
	public String[] rsaDigitalEnvelope(HsmKeyParameter publickey, byte[] data)
			throws Exception {
		if (publickey != null && data != null) {
			// The wrap padding is fixed to OAEPWITHSHA-256ANDMGF1PADDING, while the data
			// algorithm, mode, padding and IV come from this instance.
			Cipher.SealedPackage pkg = seal(publickey, data,
					"OAEPWITHSHA-256ANDMGF1PADDING");
			byte[] encryptedData = pkg.getEncryptedData();
			// Splits the ciphertext: for 48 bytes, element 1 is the hex of bytes 32 to 47 (32 hex
			// characters) and element 2 is the hex of bytes 0 to 31; fewer than 16 bytes would
			// give a negative offset.
			return new String[] {
					Hex.toHexString(pkg.getEncryptedKey()),
					Hex.toHexString(encryptedData, encryptedData.length - 16, 16),
					Hex.toHexString(encryptedData, 0,
							encryptedData.length - 16) };
		} else {
			throw new Exception("Rsa public key or data is null. Please check.");
		}
	}

	/**
	 * Derives length bytes with PBEkeyGenerate, using PBKDF2 over SM3, from a new 20-byte salt and
	 * a 32-byte password, both drawn from SecureRandom and neither returned.
	 */
	private byte[] generateRandom(int length) throws Exception {
		SecureRandom secureRandom = new SecureRandom();
		byte[] salt = new byte[20];
		secureRandom.nextBytes(salt);
		byte[] password = new byte[32];
		secureRandom.nextBytes(password);
		byte[] key = PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null,
				length, salt, password, 16);
		return key;
	}

	/**
	 * getParameter()：以字符类型返回当前对象的算法、加密模式、填充模式和iv。
	 * 
	 * @return String
	 */
	public String getParameter() {
		// Output reads like "algorithm: SM4; chainMode: CBC; padMode: PKCS5PADDING; iv: null",
		// with the IV shown as hex when it is set.
		StringBuffer sb = new StringBuffer();
		sb.append("algorithm: ").append(algorithm).append("; ");
		sb.append("chainMode: ").append(chainMode).append("; ");
		sb.append("padMode: ").append(padMode).append("; ");
		sb.append("iv: ")
				.append(iv == null ? "null" : Hex.toHexString(iv));
		return sb.toString();
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getIV() {
		return iv;
	}

	public void setIV(byte[] iv) {
		// Stores the array as given, unlike the constructor, which copies; every later operation
		// on this instance uses the new IV.
		this.iv = iv;
	}

	/**
	 * Result of seal: the wrapped temporary key, the data ciphertext and the parameter string. As
	 * an inner class, each instance keeps a reference to the Cipher that made it; its constructor
	 * is package-private, and the getters return the stored arrays.
	 */
	public class SealedPackage {
		private byte[] encryptedKey = null;
		private byte[] encryptedData = null;
		private String cipherParameters = null;

		SealedPackage(byte[] encryptedKey, byte[] encryptedData,
				String cipherParameters) {
			this.encryptedKey = encryptedKey;
			this.encryptedData = encryptedData;
			this.cipherParameters = cipherParameters;
		}

		public byte[] getEncryptedKey() {
			return encryptedKey;
		}

		public byte[] getEncryptedData() {
			return encryptedData;
		}

		public String getCipherParameters() {
			return cipherParameters;
		}
	}

	/**
	 * BLOCK类加密操作（分散式密钥管理）：使用
	 * parameter和algorithm及iv（初始化向量）对dat进行blockCipher加密处理，并将
	 * 加密后内容及MAC以EncipherHashBean的UrlBase64字符串返回
	 * 
	 * @param parameter
	 *            对称密钥
	 * @param dat
	 *            待加密数据
	 * @return String
	 */
	public String encipherHash(HsmKeyParameter parameter, byte[] dat)
			throws Exception {

		// 用于计算MAC的数据，EncData为明文的SM3散列值
		EncipherHashBean entityAllData = null;
		// 对称加密类base64,包含密钥算法+对称加密算法+加密数据+散列值MAC
		EncipherHashBean sealHashData = null;
		// business data
		byte[] ciphertxt = null;
		// key check value
		byte[] keyCheckVal = null;
		// SM3 Hash
		byte[] businessMAC = null;
		// To calculate the hash is the length of the string
		String original = null;
		// Splicing back after encryption,with MAC value of the entire text
		String target = null;
		// entityAllData is the bean that is hashed for the MAC and carries the plaintext digest as
		// EncData; sealHashData is the returned bean with the ciphertext and the MAC. Each other
		// field is set the same way on both.
		entityAllData = new EncipherHashBean();
		sealHashData = new EncipherHashBean(null);
		entityAllData.setVer("E0");
		sealHashData.setVer("E0");
		// parameters check
		if (!Rules.parmCheck(algorithm, parameter, apiName)) {// algorithm
			throw new ParmErrorException(
					"encipherHash:key&algorithm&apiName inconformity!");
		}

		if (dat == null || dat.length <= 0) {
			throw new ParmErrorException("encipherHash:encipher data is empty！");
		}

		BlockCipher blockCipher = null;

		// The engine is only used to read the block size for a random IV; matching ignores case,
		// and any other algorithm is rejected.
		if ("SM4".equalsIgnoreCase(algorithm)) {// sm4
			blockCipher = new SM4Engine();
		} else if ("DES".equalsIgnoreCase(algorithm)) {// des
			blockCipher = new DESEngine();
		} else if ("DESede".equalsIgnoreCase(algorithm)) { // desede
			blockCipher = new DESedeEngine();
		} else if ("AES".equalsIgnoreCase(algorithm)) {// aes
			blockCipher = new AESEngine();

		} else {
			throw new ParmErrorException(
					"encipherHash:symmetrical key Algorithm Name error:"
							+ algorithm);
		}
		// Header such as "SM4/CBC/PKCS5PADDING"; decipherHash does not read it back, so the
		// decrypting instance must already have the same settings.
		StringBuilder capturedData = new StringBuilder();
		capturedData.append(algorithm).append("/").append(chainMode).append("/")
				.append(padMode);
		entityAllData.setEncAlg(capturedData.toString());// EncAlg(加密算法)
		sealHashData.setEncAlg(capturedData.toString());// EncAlg(加密算法)

		// a package without an instance IV gets a fresh random one, never kept for the next
		byte[] iv = this.iv;
		if (iv == null) {
			iv = new byte[blockCipher.getBlockSize()];
			SecureRandom srand = new SecureRandom();
			srand.nextBytes(iv);
		}
		// The IV travels in the output, so decipherHash uses it instead of its own instance IV.
		entityAllData.setIv(UrlBase64.toBase64String(iv));
		sealHashData.setIv(UrlBase64.toBase64String(iv));
		// excuting encipher !
		try {

			// Any failure is rethrown as ParmErrorException with the cause's message appended, as
			// in the later steps.
			ciphertxt = SymmetricCipher.blockCipher(algorithm, chainMode,
					padMode, true, parameter, iv, dat);
			sealHashData.setEncData(UrlBase64.toBase64String(ciphertxt));

		} catch (Exception e) {
			throw new ParmErrorException("encipherHash:encipher fail!"
					+ e.getMessage());
		}

		// The key check value from SymmetricCipher.getCheckValue goes into Kid on both beans, so
		// the MAC covers it.
		keyCheckVal = SymmetricCipher.getCheckValue(algorithm, parameter);
		entityAllData.setKid(UrlBase64.toBase64String(keyCheckVal));// kid the
																	// KeyCheckVal(trans
																	// by BASE64)
		sealHashData.setKid(UrlBase64.toBase64String(keyCheckVal));// kid the
																	// KeyCheckVal(trans
																	// by BASE64)

		Hash hash = Hash.getInstance("SM3");
		try {
			// First SM3 pass: the plaintext digest replaces EncData in the hashed bean, which ties
			// the MAC to the plaintext rather than to the ciphertext.
			businessMAC = hash.GenerateHash(dat);
		} catch (Exception e) {
			throw new ParmErrorException("encipherHash:first Hash fail!"
					+ e.getMessage());
		}

		entityAllData.setEncData(UrlBase64.toBase64String(businessMAC));// set
																		// the
																		// hash
																		// of
																		// plainText
																		// by
																		// SM3
		original = entityAllData.mapToString();// get the map(String)
		// Second SM3 pass over the UTF-8 text of the whole hashed bean gives the MAC; decipherHash
		// rebuilds this text and must reach identical bytes.
		try {
			businessMAC = hash.GenerateHash(original.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new ParmErrorException("encipherHash:second Hash fail!"
					+ e.getMessage());
		}

		sealHashData.setMac(UrlBase64.toBase64String(businessMAC));// set the
																	// hash of
																	// entityAllData
																	// by SM3
		target = sealHashData.mapToString();// set Mac to map
		// The serialized bean is UrlBase64-encoded once more, so the caller gets a single URL-safe
		// string.
		return UrlBase64.toBase64String(target.getBytes("UTF-8"));// return of
																	// HASHBEAN
																	// String
	}

	/**
	 * 
	 * BLOCK类解密操作（分散式密钥管理）：使用parameter和algorithm及报文中的iv（初始化向量）对base64data指定的内容进行
	 * 解密处理，并校验MAC。
	 * 
	 * @param parameter
	 *            对称密钥
	 * @param base64data
	 *            encipherHash返回的字符串
	 * @return byte[]
	 */
	@SuppressWarnings("deprecation")
	public byte[] decipherHash(HsmKeyParameter parameter, String base64data)
			throws Exception {
		// Record deciphered data converted from base64 type
		String jsonText = null;
		// Container for plain text data
		byte[] plainTxtByte = null;
		// Base64Data
		EncipherHashBean entityAllData = null;
		// For verifying hashMac
		String hashMacStr = null;
		// The decrypted data is hashed again for verification
		byte[] hashVerifyByte = null;
		// parameters check
		if (!Rules.parmCheck(algorithm, parameter, apiName)) {// algorithm
			throw new ParmErrorException(
					"decipherHash:key&algorithm&apiName inconformity!");
		}

		// Null or empty input is an error here, whereas unSealHash returns null for it.
		if (base64data == null || (!(base64data.length() > 0))) {
			throw new ParmErrorException("decipherHash:encipher data is empty！");
		}
		/*
		 * split Base64String to jsonText
		 */
		entityAllData = new EncipherHashBean(null);
		try {
			// Removes the outer UrlBase64 layer added by encipherHash to recover the serialized
			// bean text.
			jsonText = new String(UrlBase64.decode(base64data));
		} catch (Exception e) {
			throw new ParmErrorException(
					"decipherHash:data from Base64String to JsonString fail!"
							+ e.getMessage());
		}
		/*
		 * set jsonText to map
		 */
		try {
			entityAllData.stringToMap(jsonText);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:stringToMap fail!"
					+ e.getMessage());
		}

		// The MAC is read before the map is changed below.
		hashMacStr = entityAllData.getMac();// get Mac
		/*
		 * decipher business ciphertext
		 */
		try {
			// The IV comes from the message, not from this instance; the chain mode and padding
			// still come from this instance.
			byte[] base64dat = UrlBase64.decode(entityAllData.getEncData());
			byte[] iv = UrlBase64.decode(entityAllData.getIv());
			plainTxtByte = SymmetricCipher.blockCipher(algorithm, chainMode,
					padMode, false, parameter, iv, base64dat);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:decipher fail!"
					+ e.getMessage());

		}

		Hash hash = Hash.getInstance("SM3");
		try {
			hashVerifyByte = hash.GenerateHash(plainTxtByte);
		} catch (Exception e) {
			throw new ParmErrorException("decipherHash:first Hash fail!"
					+ e.getMessage());
		}

		try {
			// Rebuilds the bean as encipherHash hashed it: the mac entry is removed and EncData
			// becomes the plaintext digest, so ver, header, IV and kid are covered as received.
			entityAllData.removeKey("mac");
			entityAllData.setEncData(UrlBase64.toBase64String(hashVerifyByte));
		} catch (Exception e) {
			throw new ParmErrorException(
					"decipherHash:modify hash data fail!" + e.getMessage());
		}

		String original = entityAllData.mapToString();// get the map(String)

		try {
			hashVerifyByte = hash.GenerateHash(original.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new ParmErrorException(
					"decipherHash:second Hash fail! maybe the hashData is error"
							+ e.getMessage());

		}
		// The plaintext is returned only if the recomputed MAC text matches the received one,
		// compared without regard to case; otherwise an exception is thrown.
		if (hashMacStr.equalsIgnoreCase(UrlBase64.toBase64String(hashVerifyByte))) {
			return plainTxtByte;
		} else {
			throw new ParmErrorException("decipherHash:hash verify fail！");
		}
	}

	/**
	 * 
	 * 数字信封加密操作：生成随机密钥，用该密钥及当前实例中指定的算法和iv（初始化向量）对数据进行
	 * 数字信封操作，并以SealHashBean的UrlBase64字符串返回.
	 * 
	 * @param parameter
	 *            生成数字信封所用的密钥参数
	 * @param plainText
	 *            待信封保护的业务数据.
	 * @return String
	 */
	public String sealHash(String parameter, byte[] plainText) throws Exception {
		// SealHashBean
		SealHashBean entityAllData = null;
		// _SealHashBean
		SealHashBean sealHashData = null;
		// business data
		byte[] ciphertxt = null;
		// SM3 Hash
		byte[] businessMAC = null;
		// To calculate the hash is the length of the String
		String original = null;
		// Splicing back after encryption,with MAC value of the entire text
		String target = null;
		// HsmKeyParameter
		HsmKeyParameter hsmKeyParameter = null;
		// result of generateEnvelope()
		String[] keyArry = null;

		entityAllData = new SealHashBean();
		sealHashData = new SealHashBean(null);

		// Both the key specification string and the plaintext must be non-null and non-empty.
		if (parameter == null || (!(parameter.length() > 0)) || plainText == null
				|| (!(plainText.length > 0))) {
			throw new ParmErrorException("sealHash:key is empty !");
		}

		// Exact, case-sensitive names are required here; because only these four pass, the engine
		// choice further down always assigns blockCipher.
		if (algorithm.equals("SM4") || algorithm.equals("DESede")
				|| algorithm.equals("DES") || algorithm.equals("AES")) {
			/*
			 * calling to get a random key: [0] key holder, [1] CEK
			 */
			try {
				// The same environment check picks KeyManager or ClearKeyFunction here and in the
				// restore step, so both steps use one key source.
				if (IcbcEnvironment.isICBCEnvironment())
					keyArry = KeyManager.getInstance(algorithm).generateEnvelope(
							parameter);
				else
					keyArry = ClearKeyFunction.getInstance(algorithm)
							.generateEnvelope(parameter);
			} catch (Exception e) {
				throw new ParmErrorException(
						"sealHash:generateEnvelope to get random symmetric key fail!"
								+ e.getMessage());
			}
			try {
				// The key holder in element 0 is restored to the key object that encrypts the
				// data; unlike encipherHash, no Rules.parmCheck is applied to it.
				if (IcbcEnvironment.isICBCEnvironment())
					hsmKeyParameter = KeyManager.restoreKeyHolder(keyArry[0]).getHsmKeyParameter();
				else
					hsmKeyParameter = ClearKeyFunction.restoreKeyHolder(keyArry[0])
							.getHsmKeyParameter();
			} catch (Exception e) {
				throw new ParmErrorException(
						"sealHash:Get symmetric key object fail!" + e.getMessage());
			}
		}

		else {
			throw new ParmErrorException("sealHash:algorithm is error!");
		}

		entityAllData.setVer("E0");
		sealHashData.setVer("E0");

		// sealHashBean
		BlockCipher blockCipher = null;
		// select the algorithm of symmetrical key
		if ("SM4".equalsIgnoreCase(algorithm)) {
			blockCipher = new SM4Engine();

		} else if ("DES".equalsIgnoreCase(algorithm)) {
			blockCipher = new DESEngine();
		} else if ("DESede".equalsIgnoreCase(algorithm)) {
			blockCipher = new DESedeEngine();
		} else if ("AES".equalsIgnoreCase(algorithm)) {
			blockCipher = new AESEngine();
		}

		/*
		 * set header
		 */
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(algorithm).append("/").append(chainMode)
				.append("/").append(padMode);
		entityAllData.setEncAlg(stringBuilder.toString());// EncAlg(加密算法)
		sealHashData.setEncAlg(stringBuilder.toString());// EncAlg(加密算法)

		// As in encipherHash, a null instance IV gives a random block-sized IV for this call only,
		// which travels in the output.
		byte[] iv = this.iv;
		if (iv == null) {
			iv = new byte[blockCipher.getBlockSize()];
			SecureRandom srand = new SecureRandom();
			srand.nextBytes(iv);
		}
		entityAllData.setIv(UrlBase64.toBase64String(iv));
		sealHashData.setIv(UrlBase64.toBase64String(iv));
		// excuting encipher !
		try {
			ciphertxt = SymmetricCipher.blockCipher(algorithm, chainMode, padMode,
					true, hsmKeyParameter, iv, plainText);
			sealHashData.setEncData(UrlBase64.toBase64String(ciphertxt));
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:encipher fail!"
					+ e.getMessage());
		}

		// CEK
		entityAllData.setCEK(keyArry[1]);
		// The wrapped key is set on both beans before hashing, so the MAC also covers it.
		sealHashData.setCEK(keyArry[1]);

		Hash hash = Hash.getInstance("SM3");
		try {
			// Same two SM3 passes as encipherHash: the plaintext digest goes into EncData of the
			// hashed bean, then the digest of that bean's UTF-8 text becomes the MAC.
			businessMAC = hash.GenerateHash(plainText);
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:first Hash fail!"
					+ e.getMessage());
		}

		entityAllData.setEncData(UrlBase64.toBase64String(businessMAC));// set the
																	// hash of
																	// plainText
																	// by SM3
		original = entityAllData.mapToString();// get the map(String)
		try {
			businessMAC = hash.GenerateHash(original.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new ParmErrorException("sealHash:second Hash fail!"
					+ e.getMessage());
		}
		sealHashData.setMac(UrlBase64.toBase64String(businessMAC));// set the hash of
																// entityAllData
																// by SM3
		target = sealHashData.mapToString();// set Mac to map

		return UrlBase64.toBase64String(target.getBytes("UTF-8"));// return of the map String
	}

	/**
	 * 
	 * 数字信封解密操作：使用parameter解开信封中的随机密钥，再用该密钥及当前实例中指定的算法解密业务密文并校验MAC。
	 * 输入为空时返回null。
	 * 
	 * @param parameter
	 *            解开数字信封所用的密钥.
	 * @param jsonText
	 *            sealHash返回的字符串.
	 * @return byte[]
	 */
	@SuppressWarnings("deprecation")
	public byte[] unSealHash(HsmKeyParameter parameter, String jsonText)
			throws Exception {
		// Record deciphered data converted from base64 type
		String base64DataStr = null;
		// Container for plain text data
		byte[] plainTxtByte = null;
		// SealHashBean
		SealHashBean entityAllData = null;
		// For verifying hashMac
		byte[] hashVerifyByte = null;
		// hashmac
		String hashMacStr = null;
		// CEK,Content Encryption Key
		String CEK = null;
		// HsmKeyParameter,obtained by decryptEnvelope(CEK)
		HsmKeyParameter hsmKeyParameter = null;

		entityAllData = new SealHashBean(null);

		// Null or empty input returns null instead of throwing.
		if (jsonText == null || (!(jsonText.length() > 0))) {
			return null;
		}

		/*
		 * split Base64String to jsonText
		 */
		try {
			base64DataStr = new String(UrlBase64.decode(jsonText));
		} catch (Exception e) {
			throw new ParmErrorException(
					"unSealHash:data from UrlBase64String to JsonString fail!"
							+ e.getMessage());
		}

		/*
		 * set jsonText to map
		 */
		try {
			entityAllData.stringToMap(base64DataStr);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:stringToMap fail!");
		}

		hashMacStr = entityAllData.getMac();// get Mac

		CEK = entityAllData.getCEK();

		// jsonText is reused to hold the UrlBase64 ciphertext taken from EncData.
		jsonText = entityAllData.getEncData();

		// Both the wrapped key and the ciphertext must be present before any unwrapping.
		if (CEK == null || (!(CEK.length() > 0))
				|| jsonText == null || (!(jsonText.length() > 0))) {
			throw new ParmErrorException(
					"unSealHash:from SealHashBean map to get data is empty!");
		} else {
			if (algorithm.equals("SM4") || algorithm.equals("DESede")
					|| algorithm.equals("DES") || algorithm.equals("AES")) {
				/*
				 * to decryptEnvelope the kay
				 */
				try {
					// decryptEnvelope unwraps the content key with parameter; on the
					// non-environment path parameter is cast to ClearKeyParameter, and a failed
					// cast is caught and rethrown as ParmErrorException like the other failures.
					if (IcbcEnvironment.isICBCEnvironment())
						hsmKeyParameter = KeyManager.getInstance(
								algorithm).decryptEnvelope(parameter, CEK);
					else
						hsmKeyParameter = ClearKeyFunction.getInstance(algorithm)
								.decryptEnvelope((ClearKeyParameter) parameter, CEK);
				} catch (Exception e) {
					throw new ParmErrorException(
							"unSealHash:decryptEnvelope to get random symmetric key fail!"
									+ e.getMessage());
				}
			} else {
				throw new ParmErrorException("unSealHash:algorithm is error!");
			}
		}

		/*
		 * decipher business ciphertext
		 */

		try {
			// The IV comes from the message, while mode and padding come from this instance.
			byte[] iv = UrlBase64.decode(entityAllData.getIv());
			byte[] base64dat = UrlBase64.decode(jsonText);
			plainTxtByte = SymmetricCipher.blockCipher(algorithm, chainMode,
					padMode, false, hsmKeyParameter, iv, base64dat);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:decipher"
					+ " business ciphertext fail!" + e.getMessage());
		}

		Hash hash = Hash.getInstance("SM3");
		try {
			hashVerifyByte = hash.GenerateHash(plainTxtByte);
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:first Hash fail!"
					+ e.getMessage());
		}

		try {
			// Rebuilds the hashed bean as sealHash did, so ver, header, IV and CEK as received are
			// all covered by the check.
			entityAllData.removeKey("mac");
			entityAllData.setEncData(UrlBase64.toBase64String(hashVerifyByte));
		} catch (Exception e) {
			throw new ParmErrorException("unSealHash:modify hash data fail!"
					+ e.getMessage());
		}

		String original = entityAllData.mapToString();// get the map(String)

		try {
			hashVerifyByte = hash.GenerateHash(original.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new ParmErrorException(
					"unSealHash:second Hash fail! maybe the hashData is error"
							+ e.getMessage());
		}
		// Same MAC comparison as decipherHash, without regard to case.
		if (hashMacStr.equalsIgnoreCase(UrlBase64.toBase64String(hashVerifyByte))) {
			return plainTxtByte;
		} else {
			throw new ParmErrorException("unSealHash:hash verify fail！");
		}

	}
}
