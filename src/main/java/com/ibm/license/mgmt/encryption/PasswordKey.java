package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * A key of a key store: its label and the password that opens it.
 */
public class PasswordKey {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private final String label;

    private final String accessCode;

    public PasswordKey(String label, String accessCode) {
        this.label = label;
        this.accessCode = accessCode;
    }

    public String getLabel() {
        return label;
    }

    public char[] getAccessCode() {
        return accessCode.toCharArray();
    }
}
