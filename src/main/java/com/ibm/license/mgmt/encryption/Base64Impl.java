package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Base64;

/**
 * Base64 encoding of encrypted values.
 */
public class Base64Impl {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String encoded) {
        return Base64.getDecoder().decode(encoded);
    }
}
