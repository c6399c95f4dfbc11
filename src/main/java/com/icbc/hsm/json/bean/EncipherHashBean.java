/*
 * Adds to the common encryption fields only the key identifier, stored under "kid".
 */
package com.icbc.hsm.json.bean;

/**
 * Cipher.encipherHash的报文
 */
public class EncipherHashBean extends HashBean {

	public EncipherHashBean() {
	}

	public EncipherHashBean(String json) {
		super(json);
	}

	public void setKid(String kid) {
		put("kid", kid);
	}
}
