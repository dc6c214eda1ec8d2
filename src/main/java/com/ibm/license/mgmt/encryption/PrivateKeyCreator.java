package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes an encrypted private key to a file in PEM form.
 */
public class PrivateKeyCreator {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public void create(EncryptedPrivateKeyInfo encryptedKey, String fileName) throws IOException {
        String pem = "-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(encryptedKey.getEncoded())
                + "\n-----END ENCRYPTED PRIVATE KEY-----\n";
        try (OutputStream out = new FileOutputStream(fileName)) {
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
