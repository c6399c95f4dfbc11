/*
 * Builds XML-DSig signatures with the JDK javax.xml.crypto API over a referenced URI and returns
 * the signature document as a string, and validates a signature file against a certificate's
 * public key. The instance settings for base URI, namespace prefix and certificate embedding shape
 * generateDetachedXmlSignature. The static generateXmlSignature uses none of these settings. Both
 * generators cast the private key to RSAPrivateKey and re-sign the canonicalized SignedInfo
 * through Signature.sign, printing the result. test1 and getKeyStore run a sample
 * sign-then-validate flow from a keystore.
 */
package com.icbc.hsm.software.temp;

import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.software.basic.Signature;
import com.icbc.hsm.utils.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XmlSignatureImpl {
	
	private static final Long version = -1L;
	/**
	 * Used only by generateDetachedXmlSignature, whose lookup is exact and case-sensitive.
	 */
	private static HashMap<String, String> algMap = new HashMap<String, String>();
	/**
	 * Applied by generateDetachedXmlSignature and by validateXmlSignature, so relative reference
	 * URIs resolve the same way in both.
	 */
	private String baseURI = null;
	private String defaultNamespacePrefix = null;
	/**
	 * True embeds the whole certificate in KeyInfo; false sends the subject DN and issuer/serial
	 * instead.
	 */
	private boolean insertCertificate = true;
	
	static {
		algMap.put("SHA256", "http://www.w3.org/2001/04/xmlenc#sha256");
		algMap.put("SHA512", "http://www.w3.org/2001/04/xmlenc#sha512");
		algMap.put("SHA1", "http://www.w3.org/2000/09/xmldsig#sha1");
		algMap.put("SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		algMap.put("SHA512withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		algMap.put("SHA1withRSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
	}
	
	public static XmlSignatureImpl getInstance() throws Exception{
		return new XmlSignatureImpl();
	}
	
	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}
	
	public void setDefaultNamespacePrefix(String defaultNamespacePrefix) {
		this.defaultNamespacePrefix = defaultNamespacePrefix;
	}
	
	public void setInsertCertificate(boolean insertCertificate) {
		this.insertCertificate = insertCertificate;
	}

	public String generateDetachedXmlSignature(String signedFilePath, String digestAlg, String signatureAlg, PrivateKey prvKey, X509Certificate x509cert) throws Exception{
		
		Document doc = null;

		// An unlisted or differently cased name gives a null URI, which the factory rejects when
		// the digest and signature methods are built below.
		String digestAlgURL = algMap.get(digestAlg);
		String signatureAlgURL = algMap.get(signatureAlg);
		
		//Create a XMLSignatureFactory that will be used to create the signature objects. 
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		// Create an empty DOM document that will hold the detached signature.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// XML-DSig elements are namespaced, so the builder must be namespace aware.
		dbf.setNamespaceAware(true);
		doc = dbf.newDocumentBuilder().newDocument();
		
		// The parent is an empty document, so the Signature element becomes its root and the only
		// content of the output.
		DOMSignContext dsc = new DOMSignContext(prvKey, doc);

		if(this.baseURI != null){
			dsc.setBaseURI(this.baseURI);
		}
		
		if(this.defaultNamespacePrefix != null){
			dsc.setDefaultNamespacePrefix(this.defaultNamespacePrefix);
		}
		
		// Caching keeps the reference's digest input and the canonicalized SignedInfo readable
		// after signing; the prints and the second signature below read them.
		dsc.setProperty("javax.xml.crypto.dsig.cacheReference",true);

		// Create a Reference to the signed file with the chosen digest algorithm.
		Reference ref = fac.newReference(signedFilePath, fac.newDigestMethod(digestAlgURL, null));
		ArrayList<Reference> refs = new ArrayList<Reference>();
		Collections.addAll(refs,  ref);
		//Create the SignedInfo.
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), fac.newSignatureMethod(signatureAlgURL, null), refs);

		// Create KeyInfo containing the X509Data 
		KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
		
		List x509Content = new ArrayList();

		// In the false branch, KeyInfo carries the subject DN string and an issuer/serial pair
		// built from the certificate.
		if (this.insertCertificate) {
			x509Content.add(x509cert);
		} else {
			X509IssuerSerial issuerSerial = kif.newX509IssuerSerial(x509cert.getIssuerDN().getName(),
					x509cert.getSerialNumber());
			x509Content.add(x509cert.getSubjectDN().getName());
			x509Content.add(issuerSerial);

		}

		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo kinf = kif.newKeyInfo(Collections.singletonList(xd));

		// Create the XMLSignature and sign it.
		XMLSignature signature = fac.newXMLSignature(si, kinf);
		// Signing digests the reference, canonicalizes SignedInfo, signs it with prvKey and
		// appends the Signature element to doc.
		signature.sign(dsc);

		
		System.out.println("ref.getDigestValue(): " + ref.getDigestValue());
		System.out.println("ref.getDigestInputStream(): " + ref.getDigestInputStream());
		System.out.println("si.getCanonicalizedData(): " + si.getCanonicalizedData());
		System.out.println("signature.getSignatureValue().getValue(): " + Base64.toBase64String(signature.getSignatureValue().getValue()));
		
		// Only the modulus and private exponent are used, so no CRT values are carried over; a
		// non-RSA key fails the cast.
		RSAKeyParameters rsaKey = new RSAKeyParameters(true, ((RSAPrivateKey)prvKey).getModulus(),((RSAPrivateKey)prvKey).getPrivateExponent());
		
		// One read of at most 81920 bytes, after which the buffer is cut to the count returned.
		byte[] sigSrc = new byte[80 * 1024];
		int sigSrcLength = si.getCanonicalizedData().read(sigSrc);
		sigSrc = Arrays.copyOf(sigSrc, sigSrcLength);
		
		// Always SHA256withRSA whatever signatureAlg was; this value is printed and is not placed
		// in the document.
		byte[] newSignature = Signature.sign("SHA256withRSA", rsaKey, sigSrc);
		System.out.println("newSignature SHA256withRSA:\n" + Base64.toBase64String(newSignature));
		
		// An identity transform serializes doc, and toString decodes the bytes with the platform
		// default charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(out));
		

		return out.toString();
	}

	/**
	 * Takes the older javax.security.cert certificate type. Only the subject DN and issuer/serial
	 * go into KeyInfo, never the certificate itself.
	 */
	public static String generateXmlSignature(String outputFilePath, String digestAlg, String signatureAlg, PrivateKey prvKey, javax.security.cert.X509Certificate x509cert) throws Exception{
		
		Document doc = null;
		
		// Matching here ignores case, unlike algMap; an unknown name still leaves the URI null.
		String digestAlgURL = null;
		if("SHA256".equalsIgnoreCase(digestAlg)){
			digestAlgURL = "http://www.w3.org/2001/04/xmlenc#sha256";
		}else if("SHA512".equalsIgnoreCase(digestAlg)){
			digestAlgURL = "http://www.w3.org/2001/04/xmlenc#sha512";
		}else if("SHA1".equalsIgnoreCase(digestAlg)){
			digestAlgURL = "http://www.w3.org/2000/09/xmldsig#sha1";
		}
		
		String signatureAlgURL = null;
		if("SHA256withRSA".equalsIgnoreCase(signatureAlg)){
			signatureAlgURL = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		}else if("SHA1withRSA".equalsIgnoreCase(signatureAlg)){
			signatureAlgURL = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}else if("SHA512withRSA".equalsIgnoreCase(signatureAlg)){
			signatureAlgURL = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		}
		
		//Create a XMLSignatureFactory that will be used to create the signature objects.
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		// Create an empty DOM document that will hold the signature.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		doc = dbf.newDocumentBuilder().newDocument();
		
		// Being static, this method applies neither the base URI nor the namespace prefix setting.
		DOMSignContext dsc = new DOMSignContext(prvKey, doc);
		dsc.setProperty("javax.xml.crypto.dsig.cacheReference",true);

		// Create a Reference to the given file with the chosen digest algorithm.
		Reference ref = fac.newReference(outputFilePath, fac.newDigestMethod(digestAlgURL, null));
		ArrayList<Reference> refs = new ArrayList<Reference>();
		Collections.addAll(refs,  ref);
		//Create the SignedInfo.
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), fac.newSignatureMethod(signatureAlgURL, null), refs);

		// Create KeyInfo containing the X509Data 
		KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
		
		X509IssuerSerial issuerSerial = kif.newX509IssuerSerial(x509cert.getIssuerDN().getName(),
				x509cert.getSerialNumber());

		List x509Content = new ArrayList();
		x509Content.add(x509cert.getSubjectDN().getName());
		x509Content.add(issuerSerial);
		
		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo kinf = kif.newKeyInfo(Collections.singletonList(xd));

		// Create the XMLSignature and sign it.
		XMLSignature signature = fac.newXMLSignature(si, kinf);
		signature.sign(dsc);

		// As in the detached variant, prvKey must be an RSAPrivateKey.
		RSAKeyParameters rsaKey = new RSAKeyParameters(true, ((RSAPrivateKey)prvKey).getModulus(),((RSAPrivateKey)prvKey).getPrivateExponent());
		
		byte[] sigSrc = new byte[80 * 1024];
		int sigSrcLength = si.getCanonicalizedData().read(sigSrc);
		sigSrc = Arrays.copyOf(sigSrc, sigSrcLength);
		
		byte[] newSignature = Signature.sign("SHA256withRSA", rsaKey, sigSrc);
		System.out.println("newSignature SHA256withRSA:\n" + Base64.toBase64String(newSignature));
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(out));

		return out.toString();
	}


	public boolean validateXmlSignature(String xmlSignatureFilePath, X509Certificate x509cert) throws Exception{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// reject DOCTYPE declarations so no external entities are resolved
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc;
		// try-with-resources closes the stream even when parsing fails.
		try (FileInputStream in = new FileInputStream(xmlSignatureFilePath)) {
			doc = builder.parse(in);
		}

		// Only the first Signature element in the XML-DSig namespace is checked.
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0)
		{
			throw new Exception("Cannot find Signature element");
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		// A null certificate is rejected only after the file has been parsed.
		if (x509cert != null) {

			DOMValidateContext valContext = new DOMValidateContext(x509cert.getPublicKey(), nl.item(0));
			if(this.baseURI != null){
				valContext.setBaseURI(this.baseURI);
			}
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		
			// Core validity holds only when the SignatureValue and every Reference digest verify.
			boolean coreValidity = signature.validate(valContext);
			System.out.println("signature.validate(valContext): " + coreValidity);

			// Check core validation status.
			if (!coreValidity)
			{
				// On failure the parts are rechecked one by one and printed, to tell a bad
				// SignatureValue from a changed referenced resource.
				StringBuilder sb = new StringBuilder();
				
				boolean sv = signature.getSignatureValue().validate(valContext);
				sb.append("signature validation status: " + sv + "\n");

				// check the validation status of each Reference.
				Iterator<Reference> i = signature.getSignedInfo().getReferences().iterator();
				for (int j=0; i.hasNext(); j++)
				{
					boolean refValid = i.next().validate(valContext);
					sb.append("ref[" + j + "] validity status: " + refValid + "\n");
				}

				System.out.println(sb.toString());
			}

			return coreValidity;
			
		} else {
			throw new Exception("x509cert is null");
		}

	}

	public static void test1() throws Exception{
		String pfxPass = "<pfx-password>";
		String alias = "070-BULK-SIGN-UAT_20200518";
		String keyPass = "<keystore-password>";
		String keyName = "example signer - ds, nr";

		String pfxPath = "E:\\21517039.p12";
		String jksPath = "E:\\xmlfiletest\\070-BULK-SIGN-UAT_20200518.jks";

		String pfxType = "PKCS12";
		// Key and certificate are read from a JKS keystore under one alias with the same password.
		KeyStore ks = getKeyStore(jksPath, keyPass, "jks");
		PrivateKey prvKey = (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

		String sourceFile =  "070-20201220-OC-SDVA-00002-002.xml";
		 
		XmlSignatureImpl xsi = XmlSignatureImpl.getInstance();
		xsi.setBaseURI("file:///E://xmlfiletest//");
		// Issuer/serial mode, with the base URI set so the relative source file name resolves
		// inside that folder.
		xsi.setInsertCertificate(false);
		
		String detachedSignature = xsi.generateDetachedXmlSignature(sourceFile, "SHA256", "SHA256withRSA", prvKey, cert);
		
		System.out.println("=====================================================");
		System.out.println(detachedSignature);


		OutputStream os = null;

		String detachedSignaturePath = "E:\\test.xml.signature";
		String desFilePath = "E:\\xmlfiletest\\signature.xml";
		
		os = new FileOutputStream(desFilePath);
		// getBytes uses the platform default charset, matching the toString that produced the
		// text.
		os.write(detachedSignature.getBytes());
		os.close();

		// Validation runs on the same instance, so the same base URI resolves the reference to the
		// same file.
		boolean result = xsi.validateXmlSignature(desFilePath, cert);
		System.out.println(result);
		
		// The certificate is rebuilt from its DER encoding and a second signature is made against
		// an absolute file URI, which the base URI does not change.
		X509Certificate newCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		System.out.println(xsi.generateDetachedXmlSignature("file:///E://test.xml", "SHA256", "SHA256withRSA", prvKey, newCert));
		
	}
	
	public static void main(String[] args) throws Exception {
		test1();		

	}
	
	public static KeyStore getKeyStore(String ksPath, String ksPass, String ksType)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		KeyStore keystore = KeyStore.getInstance(ksType);
		FileInputStream fis = new FileInputStream(ksPath);
		// finally closes the stream whether or not load succeeds.
		try {
			keystore.load(fis, ksPass.toCharArray());
		} finally {
			fis.close();
		}
		return keystore;
	}

}
