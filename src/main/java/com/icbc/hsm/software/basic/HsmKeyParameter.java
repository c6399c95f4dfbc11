package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;

/**
 * 密钥参数：所有API接受的密钥类型
 */
public interface HsmKeyParameter extends CipherParameters {

	/**
	 * @return 密钥算法名称，如SM4、DESede、SM2、RSA
	 */
	String getAlgorithm();
}
