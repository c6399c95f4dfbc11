/*
 * Maps a case-insensitive algorithm name to a new Bouncy Castle digest. It then feeds the digest
 * either one byte array or a stream read to its end, and copies out a result sized by the digest.
 * Each call builds its own digest object, so calls share no state.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.hsm.software.exception.ParmErrorException;

import java.io.InputStream;

/**
 * 摘要计算：SM3、MD5、SHA1、SHA224、SHA256、SHA384、SHA512、SHA3-224/256/384/512，算法名称不区分大小写
 */
public class MessageDigest {

	private MessageDigest() {
	}

	public static byte[] digest(String algorithm, byte[] data) throws Exception {
		Digest digest = getDigest(algorithm);
		digest.update(data, 0, data.length);
		return doFinal(digest);
	}

	public static byte[] streamDigest(String algorithm, InputStream in) throws Exception {
		Digest digest = getDigest(algorithm);
		byte[] buf = new byte[4096];
		int len;
		// Reads 4096-byte chunks until end of stream and hashes only the len bytes each read
		// filled. The stream is left open for the caller.
		while ((len = in.read(buf)) != -1) {
			digest.update(buf, 0, len);
		}
		return doFinal(digest);
	}

	private static byte[] doFinal(Digest digest) {
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/**
	 * Package-private so other classes in this package, such as the PBKDF2 generator, reuse the
	 * same name table. Hyphenated SHA-2 names such as SHA-256 match no branch and reach the
	 * exception.
	 */
	static Digest getDigest(String algorithm) throws ParmErrorException {
		if ("SM3".equalsIgnoreCase(algorithm)) {
			return new SM3Digest();
		} else if ("MD5".equalsIgnoreCase(algorithm)) {
			return new MD5Digest();
		} else if ("SHA1".equalsIgnoreCase(algorithm)) {
			return new SHA1Digest();
		} else if ("SHA224".equalsIgnoreCase(algorithm)) {
			return new SHA224Digest();
		} else if ("SHA256".equalsIgnoreCase(algorithm)) {
			return new SHA256Digest();
		} else if ("SHA384".equalsIgnoreCase(algorithm)) {
			return new SHA384Digest();
		} else if ("SHA512".equalsIgnoreCase(algorithm)) {
			return new SHA512Digest();
		} else if (algorithm != null && algorithm.toUpperCase().matches("SHA3-(224|256|384|512)")) {
			return new SHA3Digest(Integer.parseInt(algorithm.substring("SHA3-".length())));
		}
		throw new ParmErrorException("digest Algorithm Name error:" + algorithm);
	}
}
