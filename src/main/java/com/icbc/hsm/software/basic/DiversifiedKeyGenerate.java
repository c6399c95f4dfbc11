/*
 * Derives a key from source data under an existing symmetric key, using an ECB no-padding
 * encryption when alg is "1". The result is loaded as a clear key only when IcbcEnvironment
 * reports an ICBC environment, and otherwise an exception is thrown. The raw derived bytes are
 * zeroed after LoadKey has consumed them.
 */
package com.icbc.hsm.software.basic;

import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;

import java.util.Arrays;

public class DiversifiedKeyGenerate {

    
    public HsmKeyParameter generate(IcbcSymmetricKeyParameter key, byte[] source, String alg) throws Exception {

        byte[] diversifiedKey = null;
        if("1".equalsIgnoreCase(alg)) {
            diversifiedKey = SymmetricCipher.blockCipher(key.getAlgorithm(), "ECB", "NOPADDING", true,
                    key, null,source);
            
        }else if("2".equalsIgnoreCase(alg)) {
         
        }
        
        if(IcbcEnvironment.isICBCEnvironment()) {
            ClearKeyParameter dKey = TempKeyBuilder.LoadKey(key.getAlgorithm(), false, diversifiedKey);
            Arrays.fill(diversifiedKey, (byte)0x00);
            return dKey;
        }else {
            throw new Exception("clear key function not permit");
        }
    }
    
    
    
    
}
