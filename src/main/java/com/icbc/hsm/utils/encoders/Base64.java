package com.icbc.hsm.utils.encoders;

/**
 * Base64编解码，即Bouncy Castle的Base64
 */
public class Base64 extends com.icbc.bcprov.org.bouncycastle.util.encoders.Base64 {
}
