/*
 * Runs the library end to end on one UTF-8 message. An SM4 key loaded from a hex string encrypts
 * the message in CBC mode with PKCS5 padding, and the same Cipher decrypts it. Then a generated
 * SM2 key pair signs the message with SM3withSM2 and verifies the signature with the public half;
 * its two halves are looked up by name in the returned map and loaded separately.
 */
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.Signature;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

import java.util.HashMap;

/**
 * Loads an SM4 key and encrypts and decrypts a message, then makes an SM2 key pair and signs and
 * verifies the message.
 */
public class Sm4Sm2Example {

	public static void main(String[] args) throws Exception {
		byte[] message = "Transfer 100.00 to account 6222021234567890123".getBytes("UTF-8");

		ClearKeyParameter sm4Key = ClearKeyFunction.loadClear("0123456789abcdeffedcba9876543210", "SM4");
		// The IV is sixteen zero bytes, one SM4 block. Decryption needs the same IV, and the
		// shared Cipher carries it. Padding grows the 46-byte message to 48 bytes.
		Cipher cipher = Cipher.getInstance("SM4", "CBC", "PKCS5PADDING", new byte[16]);
		byte[] ciphertext = cipher.encipher(sm4Key, message);
		System.out.println("SM4 ciphertext: " + Hex.toHexString(ciphertext));
		System.out.println("SM4 decrypted:  " + new String(cipher.decipher(sm4Key, ciphertext), "UTF-8"));

		HashMap<String, String> keyPair = ClearKeyFunction.generateSM2KeyPair();
		ClearKeyParameter privateKey = ClearKeyFunction.loadClear(keyPair.get("privateKey"), "SM2private");
		ClearKeyParameter publicKey = ClearKeyFunction.loadClear(keyPair.get("publicKey"), "SM2public");
		Signature signature = Signature.getInstance("SM3withSM2");
		byte[] signed = signature.sign(privateKey, message);
		System.out.println("SM2 public key: " + keyPair.get("publicKey"));
		System.out.println("SM2 signature:  " + Hex.toHexString(signed));
		System.out.println("SM2 verified:   " + signature.verify(publicKey, message, signed));
	}
}
