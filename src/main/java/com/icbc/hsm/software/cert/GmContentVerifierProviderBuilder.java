/*
 * Extends BouncyCastle's lightweight verifier builder so that SM2 signatures can be checked. It
 * maps SM2 OIDs to a key parser and to an SM2Signer with the matching digest. CertHelper uses it
 * both for certificate signatures and for CMS signer verification.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;

public class GmContentVerifierProviderBuilder extends BcContentVerifierProviderBuilder {
    /**
     * When the key's algorithm OID equals sm2sign_with_sm3, the raw bit string is hex-encoded and
     * parsed by CertHelper.parsePublicSm2 on the SM2 curve. Any other OID, id-ecPublicKey
     * included, goes to PublicKeyFactory.
     */
    @Override
    protected AsymmetricKeyParameter extractKeyParameters(SubjectPublicKeyInfo publicKeyInfo) throws IOException {
        if (publicKeyInfo.getAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sm3)) {
            return CertHelper.parsePublicSm2(Hex.toHexString(publicKeyInfo.getPublicKeyData().getOctets()));
        } else {
            return PublicKeyFactory.createKey(publicKeyInfo);
        }
    }

    /**
     * Picks the digest from the signature OID: SM3, SHA-256, SHA-384 or SHA-512 for the four SM2
     * variants. Any other OID raises OperatorCreationException, so signatures outside these four
     * cannot be verified through this builder.
     */
    protected Signer createSigner(AlgorithmIdentifier sigAlgId)
            throws OperatorCreationException {
        Digest dig;

        if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sm3)) {
            dig = new SM3Digest();
        } else if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sha256)) {
            dig = new SHA256Digest();
        } else if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sha384)) {
            dig = new SHA384Digest();
        } else if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sha512)) {
            dig = new SHA512Digest();
        } else {
            throw new OperatorCreationException("Unsupported hash algorithm");
        }

        // Each call makes a new SM2Signer, so verifiers share no signer state.
        return new SM2Signer(dig);
    }
}
