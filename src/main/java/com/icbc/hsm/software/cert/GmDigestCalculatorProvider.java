/*
 * Supplies digest calculators for CMS processing. It computes SM3 itself and hands every other
 * algorithm to the BouncyCastle base provider.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.DigestCalculator;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;

import java.io.IOException;
import java.io.OutputStream;

public class GmDigestCalculatorProvider extends BcDigestCalculatorProvider {
    public DigestCalculator get(final AlgorithmIdentifier algorithm)
            throws OperatorCreationException {
        // Each call creates its own SM3Digest and stream, so calculators from separate calls never
        // share state. The caller's AlgorithmIdentifier is returned unchanged, parameters
        // included.
        if (algorithm.getAlgorithm().equals(GMObjectIdentifiers.sm3)) {
            return new DigestCalculator() {
                Digest dig = new SM3Digest();
                final DigestOutputStream stream = new DigestOutputStream(dig);

                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithm;
                }

                public OutputStream getOutputStream() {
                    return stream;
                }

                // doFinal resets the digest, so call this once after all data is written. A second
                // call with no new writes returns the SM3 hash of empty input.
                public byte[] getDigest() {
                    return stream.getDigest();
                }
            };

        } else {
            return super.get(algorithm);
        }
    }

    /**
     * Turns every write into a digest update without storing bytes. flush and close keep
     * OutputStream's default behaviour.
     */
    private static class DigestOutputStream extends OutputStream {
        private Digest dig;

        DigestOutputStream(Digest dig) {
            this.dig = dig;
        }

        public void write(byte[] bytes, int off, int len) throws IOException {
            dig.update(bytes, off, len);
        }

        public void write(byte[] bytes) throws IOException {
            dig.update(bytes, 0, bytes.length);
        }

        /**
         * Only the low 8 bits of b are hashed, as the OutputStream contract requires.
         */
        public void write(int b) throws IOException {
            dig.update((byte) b);
        }

        byte[] getDigest() {
            byte[] res = new byte[dig.getDigestSize()];

            dig.doFinal(res, 0);
            return res;
        }
    }
}
