/*
 * Gives callers one security service whose key, password, symmetric-cipher and signature work is
 * handed to a single static EncryptionAlgorithmBase held by every instance. init is the only
 * method with its own logic. It checks that the key store file exists and holds an inter-process
 * lock on that file's directory while the shared base initializes. It turns any failure into
 * InitializationException and logs the security provider list before and after. Once the shared
 * base reports itself initialized, later init calls do nothing, so initialization happens once per
 * class loader, not once per instance. The signature and secure-random overloads that call static
 * helpers do not touch the shared instance at all.
 */
package com.ibm.license.mgmt.encryption.service.impl;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.encryption.EncryptionAlgorithm;
import com.ibm.license.mgmt.encryption.EncryptionAlgorithmBase;
import com.ibm.license.mgmt.encryption.KeyStoreFile;
import com.ibm.license.mgmt.encryption.PasswordKey;
import com.ibm.license.mgmt.encryption.ProcessLocker;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.encryption.service.SecurityService;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.security.pkcsutil.PKCSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class SecurityServiceImpl implements SecurityService {


    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = SecurityServiceImpl.class.getName();

    /*
     * Shared by all instances of this service.
     */
    private static EncryptionAlgorithmBase base = new EncryptionAlgorithmBase();


    @Override
	public boolean isInitialized() {
        // The answer comes from the shared base, so it is true for every instance as soon as any
        // instance, or other code using the same base, has initialized it.
        return base.isInitialized();
    }

    @Override
    public void init(boolean fipsMode, KeyStoreFile keyStoreFile) throws InitializationException {

        LT.enter(CLASS_NAME, "init()");

        // When the base is already initialized, only an info line is logged, and the fipsMode and
        // key store given to this call are ignored.
        if (!isInitialized()) {

            // The existence check runs before any lock is taken, because the lock is keyed on the
            // file's parent directory. A missing file or a null name fails here without touching
            // the shared base.
            validateKeyStoreFile(keyStoreFile.getName());

            LT.debug(CLASS_NAME, "init", "Inizializing security with fips mode=" + fipsMode);
            LT.debug(CLASS_NAME, "init", "Current providers list="
                                         + securityProvidersToString());

            // Throwable is caught, not just Exception, so errors raised during initialization also
            // reach the caller as InitializationException. On failure the second provider log line
            // is skipped.
            try {
                initEncryptionAlgorithm(fipsMode,
                                        keyStoreFile);
            } catch (Throwable exc) {
                throw new InitializationException(exc);
            }

            // Logging the list again after base.init lets the two lines be compared to see any
            // providers that initialization registered.
            LT.debug(CLASS_NAME, "init", "Now the providers list is="
                                         + securityProvidersToString());
        } else {
            LT.info(CLASS_NAME, "init", "Already initialized");
        }

        LT.exit(CLASS_NAME, "init()");
    }

    @Override
    public void registerPasswordKeys(PasswordKey... passwordKeys)
                    throws NoSuchAlgorithmException,
                    CertificateException, IOException, KeyStoreException,
                    UnrecoverableKeyException
    {
        // Keys are registered on the shared base, so a key registered through one instance can be
        // looked up through any other.
        base.registerPasswordKeys(passwordKeys);
    }


    @Override
    public void generateKeys(KeyStoreFile keyStoreFile, PasswordKey... passwordKeys)
                    throws CertificateException,
                    IOException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException
    {
        base.generateKeys(keyStoreFile, passwordKeys);
    }


    @Override
    public void generateKeys(PasswordKey... passwordKeys) throws CertificateException, IOException,
                    KeyStoreException, NoSuchAlgorithmException,
                    NoSuchProviderException {
        base.generateKeys(passwordKeys);
    }


    @Override
    public void removeAllKeys(PasswordKey... passwordKeys) throws KeyStoreException,
                    NoSuchAlgorithmException,
                    CertificateException, IOException
    {
        base.removeAllKeys(passwordKeys);
    }


    @Override
	public String decrypt(String base64encoded,
                          EncryptionAlgorithm encryptionAlgorithm)
    {
        return base.decrypt(base64encoded, encryptionAlgorithm);
    }


    @Override
	public byte[] encryptSymmetric(EncryptionAlgorithm cipherAlgorithm, Key key, byte[] plainText) {
        // Symmetric encryption uses the caller's Key and algorithm directly. Nothing registered in
        // the base is needed to pick the key.
        return base.encryptSymmetric(cipherAlgorithm, key, plainText);
    }


    @Override
	public byte[] decryptSymmetric(EncryptionAlgorithm cipherAlgorithm, Key key, byte[] cipherText) {
        return base.decryptSymmetric(cipherAlgorithm, key, cipherText);
    }


    @Override
	public Key getRegisteredKey(PasswordKey passwordKey) {
        // The lookup runs against keys registered on the shared base through registerPasswordKeys.
        return base.getRegisteredKey(passwordKey);
    }


    @Override
    public SecureRandom getSecureRandom(long longValue) {
        // Static helper call; the result does not depend on whether init has run on this service.
        return EncryptionAlgorithmBase.getSecureRandom(longValue);
    }


    @Override
	public SecureRandom getCurrentSecureRandom(long longValue) {
        return EncryptionAlgorithmBase.getCurrentSecureRandom(longValue);
    }


    @Override
	public String encryptPassword(String passwordLabel, String passwordPlainText)
                    throws UnsupportedEncodingException
    {
        return base.encryptPassword(passwordLabel, passwordPlainText);
    }


    @Override
	public byte[] decryptPassword(String passwordLabel, String base64encoded) {
        return base.decryptPassword(passwordLabel, base64encoded);
    }


    public void createCertificateSigningRequestAndKeys(String certificateSigningRequestName,
                                                       String keyStoreFileName,
                                                       String keyPassword,
                                                       String cn,
                                                       String orgUnit,
                                                       String orgName,
                                                       String country) throws PKCSException,
                    NoSuchAlgorithmException,
                    IOException
    {
        base.createCertificateSigningRequestAndKeys(certificateSigningRequestName,
                                                    keyStoreFileName,
                                                    keyPassword,
                                                    cn,
                                                    orgUnit,
                                                    orgName,
                                                    country);
    }


    @Override
    public Certificate getCertificate(String passwordKeyLabel)
                    throws KeyStoreException,
                    NoSuchAlgorithmException, CertificateException, IOException {
        return base.getCertificate(passwordKeyLabel);
    }


    @Override
    public byte[] generateSignature(EncryptionAlgorithm signatureAlgorithm,
                                    PasswordKey passwordKey,
                                    InputStream dataToSign)
                    throws NoSuchAlgorithmException, CertificateException, IOException,
                    InvalidKeyException, SignatureException
    {
        // The signing key comes from the PasswordKey through the shared base instance, unlike the
        // PrivateKey overload below.
        return base.generateSignature(signatureAlgorithm, passwordKey, dataToSign);
    }


    @Override
    public byte[] generateSignature(EncryptionAlgorithm signatureAlgorithm,
                                    PrivateKey privateKey,
                                    InputStream dataToSign)
                    throws NoSuchAlgorithmException, CertificateException, IOException,
                    InvalidKeyException, SignatureException
    {
        // The caller supplies the private key, so the static helper is used and the shared base
        // instance plays no part.
        return EncryptionAlgorithmBase.generateSignature(signatureAlgorithm, privateKey, dataToSign);
    }


    @Override
	public boolean verifySignature(EncryptionAlgorithm signatureAlgorithm,
                                   PublicKey publicKey,
                                   InputStream signatureToVerify,
                                   InputStream dataToVerify)
                    throws NoSuchAlgorithmException, CertificateException, IOException,
                    InvalidKeyException, SignatureException
    {
        // Both verify overloads are static helpers. One takes a bare public key, the other a
        // certificate carrying it; neither reads shared state.
        return EncryptionAlgorithmBase.verifySignature(signatureAlgorithm, publicKey, signatureToVerify, dataToVerify);
    }


    @Override
	public boolean verifySignature(EncryptionAlgorithm signatureAlgorithm,
                                   Certificate certificate,
                                   InputStream signatureToVerify,
                                   InputStream dataToVerify)
                    throws NoSuchAlgorithmException, CertificateException, IOException,
                    InvalidKeyException, SignatureException
    {
        return EncryptionAlgorithmBase.verifySignature(signatureAlgorithm,
                                                           certificate, signatureToVerify, dataToVerify);
    }


    /**
     * Holds an inter-process lock around base.init so that initialization runs inside the lock for
     * the key store's directory. The lock is keyed on the directory, not the file itself.
     */
    private void initEncryptionAlgorithm(boolean fipsMode,
                                         KeyStoreFile keyStoreFile) throws Exception
    {

        LT.debug(CLASS_NAME, "init", "engaging inter-process lock");
		// The lock is engaged before the try, so a failure to engage propagates without a dismiss
		// call, while any failure inside base.init still reaches the finally below.
		ProcessLocker.LockId admlock = ProcessLocker.engage(getKeyStoreDir(keyStoreFile
				.getName()));
		try {
			base.init(fipsMode, keyStoreFile);
		} finally {
			LT.debug(CLASS_NAME, "init", "dismissing inter-process lock");
			// Dismissing in finally releases the lock whether base.init returns or throws, and the
			// exception then continues to init, where it is wrapped.
			ProcessLocker.dismiss(admlock);
		}
    }


    /**
     * Throws InitializationException for a null name or a path that does not exist; the message
     * contains the name as given, including the text null.
     */
    private static void validateKeyStoreFile(String keyStoreFileName)
                    throws InitializationException
    {
        if (keyStoreFileName == null || !new File(keyStoreFileName).exists()) {
            throw new InitializationException("Key store file does not exist: "
                                              + keyStoreFileName);
        }
    }


    private static String getKeyStoreDir(String keyStoreFileName)
    {
        // File.getParent returns null for a bare name without a directory part, so "keys.jceks"
        // yields null while "conf/keys.jceks" yields "conf".
        return new File(keyStoreFileName).getParent();
    }


    /**
     * Builds a one-line, space-separated list of providers in preference order, each numbered from
     * 1. For example, two providers named A and B give "1-A 2-B", and no providers give an empty
     * string.
     */
    private static String securityProvidersToString() {

        Provider pr[] = Security.getProviders();
        StringBuffer providersList = new StringBuffer();
        for (int j = 0; j < pr.length; j++) {
            if (j != 0) {
                providersList.append(" ");
            }
            providersList.append((j + 1) + "-").append(pr[j].getName());
        }
        return providersList.toString();
    }
}
