/*
 * Plugs an SM2 signer into the Bouncy Castle lightweight content-signer builder, which supplies
 * key handling and output; only the choice of signer is overridden.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM3withSM2签名器，GmContentVerifierProviderBuilder的签名对应
 */
public class IcbcContentSignerBuilder extends BcContentSignerBuilder {

    public IcbcContentSignerBuilder(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digAlgId) {
        super(sigAlgId, digAlgId);
    }

    /**
     * Both identifiers are ignored. Whatever IDs the builder was given, signing is always SM2 over
     * an SM3 digest.
     */
    protected Signer createSigner(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digAlgId)
            throws OperatorCreationException {
        return new SM2Signer(new SM3Digest());
    }
}
