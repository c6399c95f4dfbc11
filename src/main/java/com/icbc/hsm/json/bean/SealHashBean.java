/*
 * Adds to the common encryption fields the content-encryption key, stored under the upper-case
 * name "CEK".
 */
package com.icbc.hsm.json.bean;

/**
 * Cipher.sealHash的报文
 */
public class SealHashBean extends HashBean {

	public SealHashBean() {
	}

	public SealHashBean(String json) {
		super(json);
	}

	public String getCEK() {
		return get("CEK");
	}

	public void setCEK(String cek) {
		put("CEK", cek);
	}
}
