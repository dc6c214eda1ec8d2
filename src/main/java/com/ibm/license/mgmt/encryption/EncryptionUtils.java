package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Settings of the encryption services.
 */
public class EncryptionUtils {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** The system property that holds the password of the services' key stores. */
    public static final String KEY_STORE_PASSWORD_PROPERTY = "license.keystore.password";

    /** The environment variable read when the system property is not set. */
    public static final String KEY_STORE_PASSWORD_VARIABLE = "LICENSE_KEYSTORE_PASSWORD";

    /**
     * @return the password of the key stores and of their entries, from the system property
     *         license.keystore.password or else the environment variable LICENSE_KEYSTORE_PASSWORD;
     *         null when neither is set
     */
    public static String getKeyStorePassword() {
        String password = System.getProperty(KEY_STORE_PASSWORD_PROPERTY);
        return (password != null) ? password : System.getenv(KEY_STORE_PASSWORD_VARIABLE);
    }
}
