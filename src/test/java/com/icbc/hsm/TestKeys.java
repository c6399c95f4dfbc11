/*
 * Caches one SM2 key pair made by the library and one 2048-bit RSA pair made by the JDK. Each is
 * created on first use and reused by every test in the JVM, then wrapped as fresh clear key
 * parameters on each call. It also builds certificates with identical issuer and subject names
 * through CertificateBuilder and turns the PEM output into DER bytes.
 */
package com.icbc.hsm;

import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.hsm.software.cert.CertificateBuilder;
import com.icbc.hsm.software.external.ClearKeyFunction;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

/**
 * Keys and certificates made once through the library's own calls, shared by the tests.
 */
public final class TestKeys {

	/** The key (and plaintext) of the SM4 standard's example. */
	public static final String SM4_KEY = "0123456789abcdeffedcba9876543210";
	public static final String DES_KEY = "133457799bbcdff1";
	public static final String DESEDE_KEY = "0123456789abcdeffedcba987654321089abcdef01234567";
	public static final String AES_KEY = "009e604a6e419cd6a010ed980eea3d8a";

	private static Map<String, String> sm2;
	private static KeyPair rsa;

	private TestKeys() {
	}

	/**
	 * Synchronized so that tests running in parallel create the pair only once. Every caller gets
	 * the same map, so a test must not change it.
	 */
	public static synchronized Map<String, String> sm2Pair() throws Exception {
		if (sm2 == null) {
			sm2 = ClearKeyFunction.generateSM2KeyPair();
		}
		return sm2;
	}

	public static ClearKeyParameter sm2Private() throws Exception {
		return ClearKeyFunction.loadClear(sm2Pair().get("privateKey"), "SM2private");
	}

	public static ClearKeyParameter sm2Public() throws Exception {
		return ClearKeyFunction.loadClear(sm2Pair().get("publicKey"), "SM2public");
	}

	public static synchronized KeyPair rsaJdkPair() throws Exception {
		if (rsa == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			rsa = generator.generateKeyPair();
		}
		return rsa;
	}

	public static ClearKeyParameter rsaPrivate() throws Exception {
		// The JDK encodes the private key as PKCS#8 and the public key as X.509
		// SubjectPublicKeyInfo. Both go through Helper.toClearRsaKey, and the cast relies on it
		// returning a ClearKeyParameter.
		return (ClearKeyParameter) Helper.toClearRsaKey(rsaJdkPair().getPrivate().getEncoded());
	}

	public static ClearKeyParameter rsaPublic() throws Exception {
		return (ClearKeyParameter) Helper.toClearRsaKey(rsaJdkPair().getPublic().getEncoded());
	}

	/** A certificate for subjectKey issued by issuerKey, both names CN=test, as DER. */
	public static byte[] certificate(ClearKeyParameter issuerKey, ClearKeyParameter subjectKey) throws Exception {
		CertificateBuilder builder = new CertificateBuilder();
		// Passing the same key as issuerKey and subjectKey yields a self-signed certificate, since
		// the two names already match.
		builder.setIssuer(new X500Name("CN=test,O=ICBC,C=CN"));
		builder.setSubject(new X500Name("CN=test,O=ICBC,C=CN"));
		builder.setIssuerPrivateKey(issuerKey);
		return pemToDer(builder.generateCertificate(subjectKey));
	}

	public static byte[] pemToDer(String pem) {
		// Strips the BEGIN and END armor lines and all whitespace, leaving only the Base64 body to
		// decode. A string without armor decodes as plain Base64.
		return Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
	}
}
