/*
 * Gives typed access to the encryption fields shared by both hash packages. Each getter returns
 * null for a field that was never set or read from JSON.
 */
package com.icbc.hsm.json.bean;

/**
 * 加密报文的公共字段：加密算法、iv、密文（或明文散列）和MAC
 */
public abstract class HashBean extends MapBean {

	protected HashBean() {
	}

	protected HashBean(String json) {
		super(json);
	}

	public void setEncAlg(String encAlg) {
		put("encAlg", encAlg);
	}

	public String getIv() {
		return get("iv");
	}

	public void setIv(String iv) {
		put("iv", iv);
	}

	public String getEncData() {
		return get("encData");
	}

	public void setEncData(String encData) {
		put("encData", encData);
	}

	public String getMac() {
		return get("mac");
	}

	public void setMac(String mac) {
		put("mac", mac);
	}
}
