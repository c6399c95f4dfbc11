/*
 * Detects, when the class is first loaded, whether a particular parameter class can be found, and
 * records the result in a shared flag. The same static initializer then fills a 32-byte identifier
 * from SecureRandom once. Callers read the flag through isICBCEnvironment and receive a copy of
 * the identifier through getUniqueId.
 */
package com.icbc.hsm.software.config;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ICBC环境识别类
 *
 */
public final class IcbcEnvironment {

    /**
     * 通过排他的方式检测环境
     */
    private static final String ICBC_CLASS_NAME = "com.icbc.hsm.software.parms.icbc.IcbcKeyParameter";

    private IcbcEnvironment() {
    }

    private static byte[] uniqueId = new byte[32];

    /**
     * Starts false and becomes true only when the class lookup succeeds. Because the field is
     * public and mutable, other code can also change it, and isICBCEnvironment reports whatever
     * value it holds.
     */
    public static AtomicBoolean AVAILABLE = new AtomicBoolean(false);

    static {
        enableIcbcIfPossible();
        generateUniqueId();
    }

    private static void enableIcbcIfPossible() {
        if (AVAILABLE.get()) {
            return;
        }
        try {
            Class.forName(ICBC_CLASS_NAME);
            AVAILABLE.set(true);
        } catch (Exception ignore) {
        }
    }

    private static void generateUniqueId() {
        try {
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(uniqueId);
        } catch (Exception e) {
        }
    }

    public static boolean isICBCEnvironment() {
        return AVAILABLE.get();
    }

    public static byte[] getUniqueId() {
        // Returns a fresh copy, so callers cannot alter the shared identifier.
        return Arrays.copyOfRange(uniqueId, 0, uniqueId.length);
    }
}
