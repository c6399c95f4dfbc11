/*
 * Provides static SM2 certificate helpers: building a PKCS#10 request, making and checking
 * detached CMS signatures, parsing hex SM2 keys, and checking a certificate's dates, issuer
 * signature and revocation against one CRL. Every key built here is bound to the single sm2p256v1
 * domain held in the static fields. The static block registers the BouncyCastle provider before
 * any method runs. Signing goes through IcbcContentSignerBuilder with SM3, and verification goes
 * through GmContentVerifierProviderBuilder and GmDigestCalculatorProvider. As a result,
 * pkcs7Verify can check what pkcs7Sign produces, as long as the same plain text is supplied again.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.CertException;
import com.icbc.bcpkix.org.bouncycastle.cert.X509CRLHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCRLStore;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCertStore;
import com.icbc.bcpkix.org.bouncycastle.cert.path.CertPathValidationException;
import com.icbc.bcpkix.org.bouncycastle.cert.path.validations.CRLValidation;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSException;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerId;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformationVerifier;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformationVerifierProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500NameBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.style.RFC4519Style;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class CertHelper {
    /**
     * These are the sm2p256v1 curve parameters. dp copies the curve, base point G and order N, and
     * is passed to every key built in this class, so hex keys are always read as points or scalars
     * on this curve.
     */
    private static final X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
    private static final ECDomainParameters dp = new ECDomainParameters(x9.getCurve(), x9.getG(),
            x9.getN());

    static {
        // The provider is registered under the name BC only when none is present, so this block
        // never adds a second instance.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Returns the Base64 DER encoding of a PKCS#10 request signed with SM3withSM2. The public key
     * hex is decoded and placed as-is into the key bit string, with no check of its length or
     * prefix. The private key hex is read as an unsigned big-endian scalar, and the two keys are
     * not checked to form a pair. Only the CN, OU, O and C entries of the subject survive
     * parseSubject.
     */
    public static String generateP10Sm2(String privateKeyHex, String publicKeyHex, String subject) throws OperatorCreationException, IOException {
        // The key algorithm is id-ecPublicKey, with the sm2p256v1 OID as its parameter, which
        // marks the bit string as an SM2 point.
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
        SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(algorithmIdentifier, Hex.decode(publicKeyHex));
        X500Name subjectX500Name = parseSubject(subject);

        PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(subjectX500Name, publicKeyInfo);
        ECPrivateKeyParameters privateKeyParameters = new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), dp);
        DefaultSignatureAlgorithmIdentifierFinder sigFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        AlgorithmIdentifier sigAlg = sigFinder.find("SM3WITHSM2");
        DefaultDigestAlgorithmIdentifierFinder digestFinder = new DefaultDigestAlgorithmIdentifierFinder();
        AlgorithmIdentifier digAlg = digestFinder.find("SM3");

        IcbcContentSignerBuilder icbcContentSignerBuilder = new IcbcContentSignerBuilder(sigAlg, digAlg);
        ContentSigner signer = icbcContentSignerBuilder.build(privateKeyParameters);
        return Base64.toBase64String(builder.build(signer).getEncoded());
    }

    /**
     * Produces Base64 of a DER CMS SignedData over plainText, signed with the hex private key.
     * signCertificate is embedded in the message so that a verifier can find the signer's key
     * there.
     */
    public static String pkcs7Sign(String signPrivateKeyHex, byte[] signCertificate, byte[] plainText) throws CMSException, IOException, CertificateEncodingException, OperatorCreationException {
        // 明文
        CMSProcessableByteArray msg = new CMSProcessableByteArray(plainText);
        // 构造证书集合
        X509CertificateHolder x509Certificate = new X509CertificateHolder(signCertificate);
        JcaCertStore certStore = new JcaCertStore(
                Collections.singletonList(x509Certificate));

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        ECPrivateKeyParameters privateKeyParameters = new ECPrivateKeyParameters(new BigInteger(signPrivateKeyHex, 16), dp);

        // The signature algorithm is copied from the certificate, which is the algorithm its
        // issuer used to sign it, and is paired with SM3 as the digest.
        AlgorithmIdentifier sigAlg = x509Certificate.getSignatureAlgorithm();
        AlgorithmIdentifier digAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        IcbcContentSignerBuilder icbcContentSignerBuilder = new IcbcContentSignerBuilder(sigAlg, digAlg);
        ContentSigner signer = icbcContentSignerBuilder.build(privateKeyParameters);

        // SM3 digests for the signer info are computed by GmDigestCalculatorProvider rather than
        // the base provider.
        GmDigestCalculatorProvider digestCalculatorProvider = new GmDigestCalculatorProvider();
        SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(
                digestCalculatorProvider);
        gen.addSignerInfoGenerator(
                builder.build(signer, x509Certificate));

        // Once the certificate is added, generate is called with false, so the content is not
        // encapsulated. pkcs7Verify must therefore be given the same plain text to check against.
        gen.addCertificates(certStore);
        // 生成CMS SignedData
        CMSSignedData sigData = gen.generate(msg, false);
        return Base64.toBase64String(sigData.getEncoded());
    }

    /**
     * Returns the result of verifySignatures. Any CMSException raised while parsing or verifying
     * yields false after its stack trace is printed.
     */
    public static boolean pkcs7Verify(final byte[] cmsSignedDataBytes, byte[] plainText) {
        try {
            CMSSignedData cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(plainText),
                    cmsSignedDataBytes);

            // For each signer, this looks among the certificates embedded in the message for one
            // matching the SignerId. It takes the first match and builds a verifier from it with
            // the SM2-aware builder and the SM3 digest provider.
            return cmsSignedData.verifySignatures(new SignerInformationVerifierProvider() {
                public SignerInformationVerifier get(SignerId signerId) throws OperatorCreationException {
                    Iterator certs = cmsSignedData.getCertificates().getMatches(signerId).iterator();
                    // A signer with no matching embedded certificate gets no verifier; an
                    // OperatorCreationException is raised instead.
                    if (!certs.hasNext()) {
                        throw new OperatorCreationException("no certificate for the signer");
                    }
                    X509CertificateHolder cert = (X509CertificateHolder) certs.next();
                    return new SignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
                            new DefaultSignatureAlgorithmIdentifierFinder(), new GmContentVerifierProviderBuilder()
                            .build(cert), new GmDigestCalculatorProvider());
                }
            });
        } catch (CMSException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splits the subject on commas, then splits each entry on '='. An RDN is added only for the
     * keys cn, ou, o and c, compared case-insensitively after trimming, and RDNs keep their input
     * order. Values are not trimmed, so "CN= a" gives CN the value " a". An empty subject gives
     * one empty entry, which matches no key, so the result is an empty name.
     */
    private static X500Name parseSubject(String subject) {
        X500NameBuilder builder = new X500NameBuilder(RFC4519Style.INSTANCE);
        X500Name subjectX500Name = null;
        String[] arrSubject = subject.split(",");
        for (int i = 0; i < arrSubject.length; i++) {
            String[] arrTemp = arrSubject[i].split("=");
            if (arrTemp[0].trim().equalsIgnoreCase("cn")) {
                builder.addRDN(RFC4519Style.cn, arrTemp[1]);
            } else if (arrTemp[0].trim().equalsIgnoreCase("ou")) {
                builder.addRDN(RFC4519Style.ou, arrTemp[1]);
            } else if (arrTemp[0].trim().equalsIgnoreCase("o")) {
                builder.addRDN(RFC4519Style.o, arrTemp[1]);
            } else if (arrTemp[0].trim().equalsIgnoreCase("c")) {
                builder.addRDN(RFC4519Style.c, arrTemp[1]);
            }
        }
        subjectX500Name = builder.build();
        return subjectX500Name;
    }

    /**
     * Accepts 130 hex chars starting with 04 (the prefix is stripped) or exactly 128 hex chars. It
     * throws RuntimeException for any other length or when GF.verifyHex rejects the string. The
     * first 64 hex chars become X and the next 64 become Y; for example, "04" followed by 64 chars
     * of X and 64 chars of Y.
     */
    public static ECPublicKeyParameters parsePublicSm2(String pubkey) {
        if (!GF.verifyHex(pubkey)) {
            throw new RuntimeException("SM2 public key format error.");
        }
        String realPubkey = null;
        if (pubkey.length() == 130 && pubkey.startsWith("04")) {
            realPubkey = pubkey.substring(2, 130);
        } else if (pubkey.length() == 128) {
            realPubkey = pubkey;
        } else {
            throw new RuntimeException("SM2 public key format error.");
        }

        return new ECPublicKeyParameters(x9.getCurve().createPoint(
                new BigInteger(realPubkey.substring(0, 64), 16),
                new BigInteger(realPubkey.substring(64, 128), 16)), dp);
    }

    /**
     * Only GF.verifyHex is applied before the hex is read as an unsigned scalar bound to the SM2
     * domain.
     */
    public static ECPrivateKeyParameters parsePrivateSm2(String rawPrivatekey) {
        if (!GF.verifyHex(rawPrivatekey)) {
            throw new RuntimeException("SM2 private key error.");
        }
        return new ECPrivateKeyParameters(new BigInteger(rawPrivatekey, 16), dp);
    }

    /**
     * Returns true when date falls within the certificate's notBefore and notAfter. Badly encoded
     * certBytes surface as IOException.
     */
    public static boolean certDateValidate(byte[] certBytes, Date date) throws IOException {
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certBytes);
        return x509CertificateHolder.isValidOn(date);
    }

    /**
     * Checks that certBytes was signed by the public key in issuerCertBytes. The issuer
     * certificate's own dates and chain are not examined.
     */
    public static boolean certSignatureValidate(byte[] certBytes, byte[] issuerCertBytes) throws IOException, CertException, OperatorCreationException {
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certBytes);
        X509CertificateHolder x509CertificateHolderIssuer = new X509CertificateHolder(issuerCertBytes);
        return x509CertificateHolder.isSignatureValid(new GmContentVerifierProviderBuilder().build(x509CertificateHolderIssuer));
    }

    /**
     * Runs CRLValidation for one certificate against a store that holds only the given CRL, seeded
     * with the certificate's issuer name. Any CertPathValidationException becomes false, so false
     * does not say which check failed.
     */
    public static boolean verifyCRL(byte[] revokedCertCrl, byte[] certBytes) throws IOException, CRLException {
        X509CRLHolder revokedCertCrlHolder = new X509CRLHolder(revokedCertCrl);
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certBytes);
        JcaCRLStore crlStore = new JcaCRLStore(
                Collections.singletonList(revokedCertCrlHolder));
        CRLValidation crlValidation = new CRLValidation(x509CertificateHolder.getIssuer(), crlStore);
        try {
            crlValidation.validate(null, x509CertificateHolder);
        } catch (CertPathValidationException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the key bit string in hex. For an uncompressed SM2 key this is 04 followed by X and
     * Y, 130 chars, which is a form parsePublicSm2 accepts.
     */
    public static String parseSM2PublicKeyFromX509Cert(byte[] certBytes) throws IOException {
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certBytes);
        return Hex.toHexString(x509CertificateHolder.getSubjectPublicKeyInfo().getPublicKeyData().getOctets());
    }
}
