/*
 * Holds a key envelope in the shared JSON map. The key identifier and wrapping algorithm can only
 * be set; the encrypted key can also be read back.
 */
package com.icbc.hsm.json.bean;

/**
 * 密钥数字信封
 */
public class GenerateEnvelopeBean extends MapBean {

	public GenerateEnvelopeBean() {
	}

	public GenerateEnvelopeBean(String json) {
		super(json);
	}

	public void setKid(String kid) {
		put("kid", kid);
	}

	public void setKwAlg(String kwAlg) {
		put("kwAlg", kwAlg);
	}

	public String getEncKey() {
		return get("encKey");
	}

	public void setEncKey(String encKey) {
		put("encKey", encKey);
	}
}
