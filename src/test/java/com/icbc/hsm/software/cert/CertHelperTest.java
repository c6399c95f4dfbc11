/*
 * Exercises CertHelper over self-signed test certificates: signature and date checks, public key
 * extraction, PKCS#10 requests, PKCS#7 signing and verification, CRL checks and parsing of SM2 key
 * strings. Certificates come from TestKeys, and the crl helper builds CRLs signed with the test
 * SM2 private key, so a certificate and its CRLs share one key. Results are cross-checked against
 * Bouncy Castle classes and the JDK where possible.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v2CRLBuilder;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.CRLReason;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.hsm.TestKeys;
import com.icbc.hsm.utils.encoders.Base64;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CertHelperTest {

	private static final byte[] DATA = "signed content".getBytes();

	/**
	 * Builds a CRL for the given issuer that lists each serial as revoked for key compromise,
	 * signed SM3withSM2 with the test SM2 private key. Passing no serial gives an empty list.
	 */
	private static byte[] crl(X500Name issuer, BigInteger... revoked) throws Exception {
		X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer, new Date());
		for (BigInteger serial : revoked) {
			builder.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
		}
		return builder.build(new IcbcContentSignerBuilder(new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
				new AlgorithmIdentifier(GMObjectIdentifiers.sm3)).build(CertHelper.parsePrivateSm2(TestKeys.sm2Pair().get("privateKey"))))
				.getEncoded();
	}

	@Test
	public void certificatesFromSm2AndRsaIssuers() throws Exception {
		byte[] sm2 = TestKeys.certificate(TestKeys.sm2Private(), TestKeys.sm2Public());
		// The certificate is self-signed, so it serves both as the certificate checked and as its
		// issuer.
		assertTrue(CertHelper.certSignatureValidate(sm2, sm2));
		assertTrue(CertHelper.certDateValidate(sm2, new Date()));
		// 6,000,000,000,000 ms is about 190 years ahead, past the certificate's end date.
		assertFalse(CertHelper.certDateValidate(sm2, new Date(System.currentTimeMillis() + 6000000000000L)));
		assertEquals(TestKeys.sm2Pair().get("publicKey"), CertHelper.parseSM2PublicKeyFromX509Cert(sm2));

		byte[] rsa = TestKeys.certificate(TestKeys.rsaPrivate(), TestKeys.rsaPublic());
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(rsa));
		// The JDK checks the RSA certificate's signature against the matching public key and
		// throws if it fails.
		jdk.verify(TestKeys.rsaJdkPair().getPublic());
		assertEquals("SHA256withRSA", jdk.getSigAlgName());
	}

	@Test
	public void p10RequestIsSignedBySm2Key() throws Exception {
		String p10 = CertHelper.generateP10Sm2(TestKeys.sm2Pair().get("privateKey"), TestKeys.sm2Pair().get("publicKey"),
				"CN=alice, OU=it, O=ICBC, C=CN");
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));
		// Spaces are stripped from the parsed subject, so only the order and values of the name
		// parts are compared.
		assertEquals("CN=alice,OU=it,O=ICBC,C=CN", request.getSubject().toString().replace(" ", ""));
		assertTrue(request.isSignatureValid(new GmContentVerifierProviderBuilder()
				.build(CertHelper.parsePublicSm2(TestKeys.sm2Pair().get("publicKey")))));
	}

	@Test
	public void pkcs7SignThenVerify() throws Exception {
		byte[] certificate = TestKeys.certificate(TestKeys.sm2Private(), TestKeys.sm2Public());
		byte[] signed = Base64.decode(CertHelper.pkcs7Sign(TestKeys.sm2Pair().get("privateKey"), certificate, DATA));
		assertTrue(CertHelper.pkcs7Verify(signed, DATA));
		assertFalse(CertHelper.pkcs7Verify(signed, "changed content".getBytes()));
		// Strips the certificates from the signed data; pkcs7Verify then fails, so it needs the
		// signer's certificate inside the message.
		byte[] withoutCertificates = CMSSignedData.replaceCertificatesAndCRLs(new CMSSignedData(signed), null, null, null)
				.getEncoded();
		assertFalse(CertHelper.pkcs7Verify(withoutCertificates, DATA));
	}

	@Test
	public void crlListingTheCertificateFailsIt() throws Exception {
		byte[] certificate = TestKeys.certificate(TestKeys.sm2Private(), TestKeys.sm2Public());
		X509CertificateHolder holder = new X509CertificateHolder(certificate);
		BigInteger serial = holder.getSerialNumber();
		// A CRL from the same issuer that lists only a different serial leaves the certificate
		// passing.
		assertTrue(CertHelper.verifyCRL(crl(holder.getIssuer(), serial.add(BigInteger.ONE)), certificate));
		// A CRL that lists the certificate's own serial makes the check fail.
		assertFalse(CertHelper.verifyCRL(crl(holder.getIssuer(), serial), certificate));
		// a CRL of another issuer says nothing of this certificate
		assertFalse(CertHelper.verifyCRL(crl(new X500Name("CN=other,O=ICBC,C=CN")), certificate));
	}

	@Test
	public void sm2KeyStringsAreParsedOrRefused() throws Exception {
		String publicKey = TestKeys.sm2Pair().get("publicKey");
		// The key is accepted with or without its leading 04 byte and gives the same point either
		// way.
		assertEquals(CertHelper.parsePublicSm2(publicKey).getQ(), CertHelper.parsePublicSm2(publicKey.substring(2)).getQ());
		assertEquals(new BigInteger(TestKeys.sm2Pair().get("privateKey"), 16),
				CertHelper.parsePrivateSm2(TestKeys.sm2Pair().get("privateKey")).getD());
		// Must be refused: the key missing its 04 byte and one further byte, the key with its 04
		// replaced by non-hex letters, and an empty string.
		for (String bad : new String[] { publicKey.substring(4), "zz" + publicKey.substring(2), "" }) {
			try {
				CertHelper.parsePublicSm2(bad);
				fail(bad);
			} catch (RuntimeException e) {
				assertEquals("SM2 public key format error.", e.getMessage());
			}
		}
		try {
			// A negative private value is refused.
			CertHelper.parsePrivateSm2("-1");
			fail();
		} catch (RuntimeException e) {
			assertEquals("SM2 private key error.", e.getMessage());
		}
	}
}
