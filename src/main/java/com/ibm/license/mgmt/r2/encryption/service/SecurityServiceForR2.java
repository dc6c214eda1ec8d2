package com.ibm.license.mgmt.r2.encryption.service;

/**
 * Encryption of the passwords of the VM manager data collector, with the key of its own key store.
 */
public interface SecurityServiceForR2 {

    /**
     * @return "{encrypted}" followed by the encrypted password in base64, or null for null
     */
    String encryptPassword(String passwordPlainText);

    /**
     * @return the plain password of a value made by encryptPassword, or null for null
     */
    String decryptPassword(String encryptedPassString);

    /**
     * Replaces the key of the data collector in its key store file with a new one.
     */
    void regenarateKeysForVMMDC() throws SecurityException;
}
