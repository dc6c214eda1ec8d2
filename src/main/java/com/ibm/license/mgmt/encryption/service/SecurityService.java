package com.ibm.license.mgmt.encryption.service;

import com.ibm.license.mgmt.encryption.EncryptionAlgorithm;
import com.ibm.license.mgmt.encryption.KeyStoreFile;
import com.ibm.license.mgmt.encryption.PasswordKey;
import com.ibm.license.mgmt.encryption.exception.InitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The encryption services: keys of a key store, symmetric encryption of passwords, signatures and
 * random numbers. See EncryptionAlgorithmBase for what each method does.
 */
public interface SecurityService {

    boolean isInitialized();

    void init(boolean fipsMode, KeyStoreFile keyStoreFile) throws InitializationException;

    void registerPasswordKeys(PasswordKey... passwordKeys) throws NoSuchAlgorithmException, CertificateException,
            IOException, KeyStoreException, UnrecoverableKeyException;

    void generateKeys(KeyStoreFile keyStoreFile, PasswordKey... passwordKeys) throws CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;

    void generateKeys(PasswordKey... passwordKeys) throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException;

    void removeAllKeys(PasswordKey... passwordKeys) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException;

    String decrypt(String base64encoded, EncryptionAlgorithm encryptionAlgorithm);

    byte[] encryptSymmetric(EncryptionAlgorithm cipherAlgorithm, Key key, byte[] plainText);

    byte[] decryptSymmetric(EncryptionAlgorithm cipherAlgorithm, Key key, byte[] cipherText);

    Key getRegisteredKey(PasswordKey passwordKey);

    SecureRandom getSecureRandom(long longValue);

    SecureRandom getCurrentSecureRandom(long longValue);

    String encryptPassword(String passwordLabel, String passwordPlainText) throws UnsupportedEncodingException;

    byte[] decryptPassword(String passwordLabel, String base64encoded);

    Certificate getCertificate(String passwordKeyLabel) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException;

    byte[] generateSignature(EncryptionAlgorithm signatureAlgorithm, PasswordKey passwordKey, InputStream dataToSign)
            throws NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, SignatureException;

    byte[] generateSignature(EncryptionAlgorithm signatureAlgorithm, PrivateKey privateKey, InputStream dataToSign)
            throws NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, SignatureException;

    boolean verifySignature(EncryptionAlgorithm signatureAlgorithm, PublicKey publicKey, InputStream signatureToVerify,
            InputStream dataToVerify) throws NoSuchAlgorithmException, CertificateException, IOException,
            InvalidKeyException, SignatureException;

    boolean verifySignature(EncryptionAlgorithm signatureAlgorithm, Certificate certificate,
            InputStream signatureToVerify, InputStream dataToVerify) throws NoSuchAlgorithmException,
            CertificateException, IOException, InvalidKeyException, SignatureException;
}
