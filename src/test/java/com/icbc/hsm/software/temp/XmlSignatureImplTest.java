/*
 * Signs XML files with XmlSignatureImpl and validates the signatures, using files written to a
 * temporary folder for each test, the test RSA pair and its self-signed certificate. A detached
 * signature refers to the data file instead of holding it, so rewriting the file after signing
 * must make validation fail. This is checked both for an absolute file URI and for a relative
 * reference resolved against a base URI. A second test passes the certificate in the older
 * javax.security.cert form, through a small wrapper.
 */
package com.icbc.hsm.software.temp;

import com.icbc.hsm.TestKeys;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The test JVM runs with src/test/resources/xmldsig.security, which allows file: references.
 */
public class XmlSignatureImplTest {

	/**
	 * TemporaryFolder creates a fresh directory for each test and deletes it afterwards, so tests
	 * do not see each other's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static X509Certificate certificate() throws Exception {
		// The JDK parses the DER bytes into a certificate that can be passed to both signing and
		// validation.
		byte[] der = TestKeys.certificate(TestKeys.rsaPrivate(), TestKeys.rsaPublic());
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Overwrites any file of the same name, which the first test relies on to change data.xml
		// after signing.
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void detachedSignatureValidatesUntilTheFileChanges() throws Exception {
		PrivateKey privateKey = TestKeys.rsaJdkPair().getPrivate();
		X509Certificate certificate = certificate();
		File data = write("data.xml", "<payment><amount>100.00</amount></payment>");

		XmlSignatureImpl withCertificate = XmlSignatureImpl.getInstance();
		File signature = write("data.sig", withCertificate.generateDetachedXmlSignature(data.toURI().toString(),
				"SHA256", "SHA256withRSA", privateKey, certificate));

		XmlSignatureImpl relative = XmlSignatureImpl.getInstance();
		// The relative name data.xml below is resolved against this base, and no certificate is
		// inserted into this signature; validation still receives the certificate as a parameter.
		relative.setBaseURI(folder.getRoot().toURI().toString());
		relative.setInsertCertificate(false);
		File relativeSignature = write("relative.sig", relative.generateDetachedXmlSignature("data.xml", "SHA512",
				"SHA512withRSA", privateKey, certificate));

		assertTrue(withCertificate.validateXmlSignature(signature.getPath(), certificate));
		assertTrue(relative.validateXmlSignature(relativeSignature.getPath(), certificate));
		// New content under the same name, so both signatures that reference it must now fail.
		write("data.xml", "<payment><amount>900.00</amount></payment>");
		assertFalse(withCertificate.validateXmlSignature(signature.getPath(), certificate));
		assertFalse(relative.validateXmlSignature(relativeSignature.getPath(), certificate));
	}

	@Test
	public void generateXmlSignatureWithTheOlderCertificateType() throws Exception {
		X509Certificate certificate = certificate();
		File data = write("data.xml", "<payment><amount>100.00</amount></payment>");
		// This static method takes the older certificate type, wrapped around the JDK certificate.
		String signature = XmlSignatureImpl.generateXmlSignature(data.toURI().toString(), "SHA256", "SHA256withRSA",
				TestKeys.rsaJdkPair().getPrivate(), new LegacyCertificate(certificate));
		assertTrue(XmlSignatureImpl.getInstance().validateXmlSignature(write("data.sig", signature).getPath(), certificate));
	}

	/** The caller's own javax.security.cert.X509Certificate over a java.security.cert one. */
	private static class LegacyCertificate extends javax.security.cert.X509Certificate {
		private final X509Certificate cert;

		LegacyCertificate(X509Certificate cert) {
			this.cert = cert;
		}

		public java.security.Principal getIssuerDN() {
			return cert.getIssuerDN();
		}

		public BigInteger getSerialNumber() {
			return cert.getSerialNumber();
		}

		public java.security.Principal getSubjectDN() {
			return cert.getSubjectDN();
		}

		public byte[] getEncoded() {
			// The members that throw here are left unsupported, so the test passes only if signing
			// needs none of them.
			throw new UnsupportedOperationException();
		}

		public void verify(PublicKey key) {
			throw new UnsupportedOperationException();
		}

		public void verify(PublicKey key, String sigProvider) {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return cert.toString();
		}

		public PublicKey getPublicKey() {
			return cert.getPublicKey();
		}

		public void checkValidity() {
			throw new UnsupportedOperationException();
		}

		public void checkValidity(Date date) {
			throw new UnsupportedOperationException();
		}

		public int getVersion() {
			// java.security.cert counts versions from 1 and this type reports one less, so a v3
			// certificate gives 2.
			return cert.getVersion() - 1;
		}

		public Date getNotBefore() {
			return cert.getNotBefore();
		}

		public Date getNotAfter() {
			return cert.getNotAfter();
		}

		public String getSigAlgName() {
			return cert.getSigAlgName();
		}

		public String getSigAlgOID() {
			return cert.getSigAlgOID();
		}

		public byte[] getSigAlgParams() {
			return cert.getSigAlgParams();
		}
	}
}
