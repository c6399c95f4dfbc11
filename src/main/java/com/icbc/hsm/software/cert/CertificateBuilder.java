/*
 * Builds an X.509 v3 certificate from the issuer, subject, serial, validity and issuer private key
 * given through setters. It signs the certificate with SM3withSM2 or SHA256withRSA and returns it
 * PEM-encoded. Every setter ignores null, so a field keeps its constructor default or its last
 * value. Issuer, subject and issuer key have no defaults and must be set before
 * generateCertificate, which takes the subject public key on each call. Reusing one builder
 * repeats the same serial unless setSerial is called again.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.bc.BcX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

public class CertificateBuilder {
	private X500Name issuer = null;
	private X500Name subject = null;
	private BigInteger serial = null;
	private Date notBefore = null;
	private Date notAfter = null;
	private HsmKeyParameter issuerPrivateKey = null;

	/**
	 * By default the serial is the current time in milliseconds. notBefore is 50,000 ms (50 s) in
	 * the past, and notAfter is 5,000,000,000,000 ms ahead, about 158 years.
	 */
	public CertificateBuilder() {
		this.serial = BigInteger.valueOf(System.currentTimeMillis());
		this.notBefore = new Date(System.currentTimeMillis() - 50000);
		this.notAfter = new Date(System.currentTimeMillis() + 5000000000000L);

	}

	public void setIssuer(X500Name issuer) {
		if (issuer != null)
			this.issuer = issuer;
	}

	public void setSubject(X500Name subject) {
		if (subject != null)
			this.subject = subject;
	}

	public void setSerial(BigInteger serial) {
		if (serial != null)
			this.serial = serial;
	}

	public void setValidDate(Date notBefore, Date notAfter) {
		if (notBefore != null)
			this.notBefore = notBefore;
		if (notAfter != null)
			this.notAfter = notAfter;
	}

	public void setIssuerPrivateKey(HsmKeyParameter issPrivateKey) {
		if (issPrivateKey != null)
			this.issuerPrivateKey = issPrivateKey;
	}

	/**
	 * Unwraps both keys into BouncyCastle parameters, picks a signer, builds and signs the
	 * certificate, and writes it as a PEM CERTIFICATE block. SM3withSM2 is chosen only when the
	 * issuer key is a ClearKeyParameter whose algorithm is SM2, compared case-insensitively. An
	 * IcbcAsymmetricKeyParameter, or a ClearKeyParameter of any other algorithm, is signed with
	 * SHA256withRSA.
	 */
	public String generateCertificate(HsmKeyParameter subjectPublicKey) throws Exception {
		AsymmetricKeyParameter publicKey = null;
		AsymmetricKeyParameter privateKey = null;
		boolean isSM2 = false;
		// 初始化密钥
		if (subjectPublicKey instanceof ClearKeyParameter) {
			// An unwrap failure is reported as a generic Exception; the cause is only printed, not
			// chained.
			try {
				publicKey = (AsymmetricKeyParameter) ((ClearKeyParameter) subjectPublicKey).getBCkey();
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("subject PublicKey error!");
			}
		}
		if (issuerPrivateKey instanceof ClearKeyParameter) {
			try {
				privateKey = (AsymmetricKeyParameter) ((ClearKeyParameter) issuerPrivateKey).getBCkey();
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("issuer PrivateKey error!");
			}
			if ("SM2".equalsIgnoreCase(((ClearKeyParameter) issuerPrivateKey).getAlgorithm())) {
				isSM2 = true;
			}
		} else if (issuerPrivateKey instanceof IcbcAsymmetricKeyParameter) {
			try {
				privateKey = (AsymmetricKeyParameter) ((IcbcAsymmetricKeyParameter) issuerPrivateKey).getBCkey();
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("issuer Private Key error!");
			}
		}

		// Both branches produce a BcContentSignerBuilder, so the signing and building steps after
		// them are shared.
		BcContentSignerBuilder contentSignerBuilder = null;
		if (isSM2) {
			// sm2 证书生成
			DefaultSignatureAlgorithmIdentifierFinder sigFinder = new DefaultSignatureAlgorithmIdentifierFinder();
			AlgorithmIdentifier sigAlg = sigFinder.find("SM3WITHSM2");
			DefaultDigestAlgorithmIdentifierFinder digestFinder = new DefaultDigestAlgorithmIdentifierFinder();
			AlgorithmIdentifier digAlg = digestFinder.find("SM3");
			contentSignerBuilder = new IcbcContentSignerBuilder(sigAlg, digAlg);
		} else {
			// RSA 证书生成
			DefaultSignatureAlgorithmIdentifierFinder sigFinder = new DefaultSignatureAlgorithmIdentifierFinder();
			AlgorithmIdentifier sigAlg = sigFinder.find("SHA256WITHRSA");
			DefaultDigestAlgorithmIdentifierFinder digestFinder = new DefaultDigestAlgorithmIdentifierFinder();
			AlgorithmIdentifier digAlg = digestFinder.find("SHA256");
			contentSignerBuilder = new BcRSAContentSignerBuilder(sigAlg, digAlg);
		}
		// 初始化签名器
		ContentSigner signer = contentSignerBuilder.build(privateKey);

		// 设置证书内容
		BcX509v3CertificateBuilder builder = new BcX509v3CertificateBuilder(this.issuer, this.serial, this.notBefore,
				this.notAfter, this.subject, publicKey);

		// 生成证书
		X509CertificateHolder holder = builder.build(signer);

		// The OutputStreamWriter and pemOut.toString both use the platform default charset.
		ByteArrayOutputStream pemOut = new ByteArrayOutputStream();
		// pem编码
		PemWriter pemWrite = null;
		try {
			pemWrite = new PemWriter(new OutputStreamWriter(pemOut));
			PemObject obj = new PemObject("CERTIFICATE", holder.getEncoded());
			pemWrite.writeObject(obj);
			// close flushes the writer's buffered characters into pemOut; without it, toString
			// could return incomplete text.
			pemWrite.close();
		} catch (Exception e) {
			throw new CertificateEncodingException("can't encode certificate to PEM");
		}
		return pemOut.toString();
	}

}
