package com.icbc.hsm.utils.encoders;

/**
 * 十六进制编解码，即Bouncy Castle的Hex
 */
public class Hex extends com.icbc.bcprov.org.bouncycastle.util.encoders.Hex {
}
