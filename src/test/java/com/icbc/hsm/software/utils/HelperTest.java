package com.icbc.hsm.software.utils;

import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.TestKeys;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.utils.KeyTranslator;
import org.junit.Test;

import java.security.interfaces.RSAPublicKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HelperTest {

	@Test
	public void toClearRsaKeyAndToPkcs1() throws Exception {
		ClearKeyParameter privateKey = (ClearKeyParameter) Helper.toClearRsaKey(TestKeys.rsaJdkPair().getPrivate().getEncoded());
		ClearKeyParameter publicKey = (ClearKeyParameter) Helper.toClearRsaKey(TestKeys.rsaJdkPair().getPublic().getEncoded());
		assertEquals("RSAprivate", privateKey.getKeyType());
		assertEquals("RSApublic", publicKey.getKeyType());
		RSAKeyParameters bcPublic = (RSAKeyParameters) Helper.toBCkey(publicKey);
		assertFalse(bcPublic.isPrivate());
		assertEquals(((RSAPublicKey) TestKeys.rsaJdkPair().getPublic()).getModulus(), bcPublic.getModulus());
		assertTrue(((RSAKeyParameters) Helper.toBCkey(privateKey)).isPrivate());

		byte[] pkcs8 = TestKeys.rsaJdkPair().getPrivate().getEncoded();
		assertArrayEquals(KeyTranslator.toPKCS1(pkcs8), Helper.toPKCS1(pkcs8));
		assertNull(Helper.toClearRsaKey(new byte[] { 1, 2, 3 }));
		assertNull(Helper.toPKCS1(new byte[] { 1, 2, 3 }));
	}
}
