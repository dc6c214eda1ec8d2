package com.ibm.license.mgmt.encryption;

import java.io.InputStream;

/**
 * A key store used by EncryptionAlgorithmBase: its file, its password and, where it is not read
 * from the file, its content.
 */
public interface KeyStoreFile {

    /**
     * @return the name of the key store file
     */
    String getName();

    /**
     * @return the password of the key store
     */
    char[] getCph();

    /**
     * @return the content of the key store, or null when it is read from the file getName()
     */
    InputStream getStream();
}
