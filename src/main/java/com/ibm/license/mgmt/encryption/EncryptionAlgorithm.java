package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * The algorithms of the encryption services. toString() gives the name that the JCA calls take.
 */
public enum EncryptionAlgorithm {
    /** RSA key pairs. */
    RSA("RSA"),
    /** AES keys and ciphers. */
    AES("AES"),
    /** The pseudo-random function of the PKCS#8 private key encryption (PBES2). */
    HMAC_SHA256("HmacSHA256"),
    /** The cipher of the PKCS#8 private key encryption: AES with a 256 bit key. */
    AES256("AES_256"),
    /** The signature of generateSignature and verifySignature. */
    SHA256_WITH_RSA("SHA256withRSA"),
    /** The encoding of the passwords of earlier versions. */
    TLM_ENCODE("TLM_ENCODE");

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private final String jcaName;

    private EncryptionAlgorithm(String jcaName) {
        this.jcaName = jcaName;
    }

    @Override
    public String toString() {
        return jcaName;
    }
}
