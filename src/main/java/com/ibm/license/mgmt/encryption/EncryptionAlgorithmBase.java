/*
 * Manages labelled AES keys kept in a JCEKS key store. It uses them to encrypt and decrypt
 * passwords as Base64 text and to convert legacy TLM-encoded passwords. It also generates RSA key
 * pairs with a CSR and an encrypted private key file, converts a P12 alias into another key store
 * type, and signs or verifies streams. init must run first: it optionally installs the FIPS
 * providers, chooses the static currentJceProvider and builds the key store and the key
 * generators. registerPasswordKeys then loads the key store and caches keys by label in
 * registeredKeys. encryptPassword, decryptPassword, getRegisteredKey and the instance
 * generateSignature read only that cache.
 */
package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.encryption.util.VersionUtils;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.x509.X500Name;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Defines a generic API for: <li>Encrypting data with registered keys <li>
 * Signing and verifying data <li>Generating a CSR
 * 
 */
public class EncryptionAlgorithmBase {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Charset used to turn plaintext passwords into bytes in encryptPassword and
     * encryptSymmetricWithKey; decryptPassword returns raw bytes, so callers must decode them with
     * the same charset.
     */
    public static final String UTF8_ENCODING_NAME = "UTF-8";

    /**
     * Modulus size in bits applied to the RSA generator in init, so every key pair behind a CSR is
     * 2048 bits.
     */
    private static final int RSA_KEY_SIZE = 2048;

    /**
     * Fixed provider for the JCEKS key store in init and generateEmptyKeyStore, for
     * getSecureRandom and for encrypting private key info, whatever the FIPS mode.
     */
    public static final String IBM_JCE_PROVIDER_NAME = "IBMJCE";

    /**
     * Becomes currentJceProvider only on the FIPS branch taken when the Java version compares
     * below 1.5.0.
     */
    private static final String IBM_JCE_FIPS_PROVIDER_NAME = "IBMJCEFIPS";

    public static final String JCE_TYPE_KEYSTORE = "JCEKS";

    /**
     * Provider classes are loaded by reflection in init, so they are needed on the class path only
     * when FIPS mode is requested.
     */
    private static final String IBM_JSSE_FIPS_PROVIDER_CLASS = "com.ibm.fips.jsse.IBMJSSEFIPSProvider";

    private static final String IBM_JCE_FIPS_PROVIDER_CLASS = "com.ibm.crypto.fips.provider.IBMJCEFIPS";

    private static final String COM_IBM_JSSE2_JSSEFIPS = "com.ibm.jsse2.JSSEFIPS";

    /**
     * Security property keys that select the default SSL socket factory classes; they are set only
     * on the older-JVM FIPS branch of init.
     */
    private static final String SSL_SOCKET_FACTORY = "ssl.SocketFactory.provider";

    private static final String IBM_JSSE_FIPS_SOCKET_FACTORY = "com.ibm.fips.jsse.JSSESocketFactory";

    private static final String SSL_SERVER_SOCKET_FACTORY = "ssl.ServerSocketFactory.provider";

    private static final String IBM_JSSE_FIPS_SERVER_SOCKET_FACTORY = "com.ibm.fips.jsse.JSSEServerSocketFactory";

    /**
     * Algorithm name of the SecureRandom requested from the providers for key generation and for
     * the static getters below.
     */
    private static final String IBM_SECURE_RANDOM_GENERATOR = "IBMSecureRandom";

    /**
     * Static, so it is shared by all instances and by getCurrentSecureRandom. When one instance
     * runs init in FIPS mode on the older-JVM branch, the value changes for the whole JVM, and
     * nothing here resets it.
     */
    private static String currentJceProvider = IBM_JCE_PROVIDER_NAME;

    /**
     * Created and set to 2048 bits in init; getRsaKeyPair uses it without a null check, so CSR
     * generation requires init to have run.
     */
    private KeyPairGenerator rsaKeyPairGenerator;

    /**
     * init sets it up for 128-bit keys. generateRandomKeySpec builds a 256-bit generator only if
     * this is still null, which means init never ran.
     */
    private KeyGenerator keyGenerator;

    /**
     * Set only as init's last step, so an init that throws leaves it false, and a later call
     * retries the whole setup.
     */
    private boolean initialized = false;

    /**
     * Created empty in init and reloaded from the key store content on every call to
     * registerPasswordKeys, getCertificate and the instance generateSignature.
     */
    private KeyStore keyStore = null;

    /**
     * Supplies the key store content (a stream, or else a file name) and the store password from
     * getCph; set only by init.
     */
    private KeyStoreFile keyStoreFile;

    /**
     * Cache from label to Key. registerPasswordKeys adds entries and overwrites any with the same
     * label; nothing in this class removes entries, even after removeAllKeys.
     */
    private Map<String, Key> registeredKeys = new HashMap<String, Key>();

    /**
     * 
     * @return true iff the method 'init' has been executed
     */
    public synchronized boolean isInitialized() {
        // Synchronized on the same monitor as init, so a thread reading the flag sees the state
        // written by a finished init.
        return initialized;
    }

    /**
     * This method should be run after instantiating. Initializes the
     * EncryptionAlgorithm.
     * 
     * @param fipsMode
     *            true iff in FIPS mode, false otherwise
     * @param keyStoreFile
     *            the key store used by this object
     * @throws IllegalArgumentException
     *             may be caused by various problems
     * @throws IllegalAccessException
     *             may be caused by various problems
     * @throws InstantiationException
     *             may be caused by various problems
     * @throws ClassNotFoundException
     *             may be caused by various problems
     * @throws NoSuchProviderException
     *             may be caused by various problems
     * @throws CertificateException
     *             may be caused by various problems
     * @throws KeyStoreException
     *             may be caused by various problems
     * @throws NoSuchAlgorithmException
     *             may be caused by various problems
     * @throws UnrecoverableKeyException
     *             may be caused by various problems
     * @throws IOException
     *             may be caused by various problems
     */
    public final synchronized void init(boolean fipsMode, KeyStoreFile keyStoreFile)
            throws IllegalArgumentException, IllegalAccessException, InstantiationException, ClassNotFoundException,
            NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException {
        // A second call returns here even with a different fipsMode or keyStoreFile, so the
        // arguments of the first successful call stay in effect.
        if (initialized) {
            return;
        } // if

        // Provider changes below go through java.security.Security, so they affect every user of
        // the JCA in this JVM, not just this object.
        if (fipsMode) {
            String javaVersion = System.getProperty("java.version");
            // A non-negative comparison result is taken to mean that java.version is 1.5.0 or
            // later.
            boolean isAtLeastJvm15 = VersionUtils.compareVersion(javaVersion, "1.5.0") >= 0;
            if (isAtLeastJvm15) {
                // Insert the FIPS provider right after IBMJCE, or first if
                // IBMJCE is not installed.
                int index = 1;
                // index keeps its default of 1, the first position, when IBMJCE is not installed.
                Provider provider = Security.getProvider(IBM_JCE_PROVIDER_NAME);
                if (provider != null) {
                    // Provider positions are found by scanning the array in preference order,
                    // because Security exposes no direct lookup of a provider's position.
                    Provider[] prov = Security.getProviders();
                    for (int j = 0; j < prov.length; j++) {
                        if (prov[j].getName().equals(IBM_JCE_PROVIDER_NAME)) {
                            // positions count from 1, so IBMJCE stands at j + 1
                            index = j + 2;
                            break;
                        }
                    }
                }
                // ClassNotFoundException and the instantiation exceptions from this reflective
                // load propagate out of init, leaving initialized false.
                Provider provider2 = (Provider) Class.forName(IBM_JCE_FIPS_PROVIDER_CLASS).newInstance();
                // Example: IBMJCE at array index 0 gives j = 0 and index = 2, so the FIPS provider
                // becomes second, and every provider from position 2 onward moves down one.
                Security.insertProviderAt(provider2, index);
                // currentJceProvider stays IBMJCE on this branch; only the provider order and this
                // system property change.
                System.setProperty(COM_IBM_JSSE2_JSSEFIPS, "true");
            } else {
                // Still need to make sure IBMJCEFIPS provider is really inserted
                if (Security.getProvider(IBM_JCE_FIPS_PROVIDER_CLASS) == null) {
                    Provider provider = (Provider) Class.forName(IBM_JCE_FIPS_PROVIDER_CLASS).newInstance();
                    // addProvider appends at the end of the preference list, so the FIPS provider
                    // is reached here by name through currentJceProvider, not by its position.
                    Security.addProvider(provider);
                }
                // From here on, generators, ciphers, PKCS objects and getCurrentSecureRandom all
                // request the FIPS provider by name.
                currentJceProvider = IBM_JCE_FIPS_PROVIDER_NAME;
                if (Security.getProvider(IBM_JSSE_FIPS_PROVIDER_CLASS) == null) {
                    Provider provider = (Provider) Class.forName(IBM_JSSE_FIPS_PROVIDER_CLASS).newInstance();
                    Security.addProvider(provider);
                }
                // Together with the next line, this points the JVM's default SSL socket and server
                // socket factories at the FIPS JSSE classes.
                Security.setProperty(SSL_SOCKET_FACTORY, IBM_JSSE_FIPS_SOCKET_FACTORY);
                Security.setProperty(SSL_SERVER_SOCKET_FACTORY, IBM_JSSE_FIPS_SERVER_SOCKET_FACTORY);
            }
        } // if

        // Stored before the key store is created; later loads, writes and getCph lookups all go
        // through this reference.
        this.keyStoreFile = keyStoreFile;
        // Only an empty instance is created here; its content is loaded later by
        // registerPasswordKeys and the other readers.
        keyStore = KeyStore.getInstance(JCE_TYPE_KEYSTORE, IBM_JCE_PROVIDER_NAME);

        // Requested from currentJceProvider, so after the FIPS switch both generators come from
        // the FIPS provider.
        rsaKeyPairGenerator = KeyPairGenerator.getInstance(EncryptionAlgorithm.RSA.toString(), currentJceProvider);
        rsaKeyPairGenerator.initialize(RSA_KEY_SIZE, SecureRandom.getInstance(IBM_SECURE_RANDOM_GENERATOR, currentJceProvider));
        keyGenerator = KeyGenerator.getInstance(EncryptionAlgorithm.AES.toString(), currentJceProvider);
        // AES keys from this generator are 128 bits; if anything above throws, initialized stays
        // false and the generators may be partly set.
        keyGenerator.init(128, SecureRandom.getInstance(IBM_SECURE_RANDOM_GENERATOR, currentJceProvider));

        this.initialized = true;
    }

    /**
     * Register the keys. If the key store has no entries or one of the keys
     * is not found, an exception is raised.
     * 
     * @param passwordKeys
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws IllegalStateException
     *             if the key store has no entries
     * @throws IllegalStateException
     *             if the key name is not found
     */
    public void registerPasswordKeys(PasswordKey... passwordKeys) throws NoSuchAlgorithmException, CertificateException,
            IOException, KeyStoreException, UnrecoverableKeyException {
        // Requires init, which sets keyStore and keyStoreFile. Loading replaces the key store's
        // previous content, and try-with-resources closes the stream even when loading fails.
        try (InputStream str = openKeyStoreFile()) {
            keyStore.load(str, keyStoreFile.getCph());
        }

        // An empty store is rejected before any label lookup, whatever labels were passed.
        if (keyStore.size() == 0) {
            throw new IllegalStateException("the number of entries in the admin key store cannot be zero.");
        } // if

        // Keys are processed in argument order. If one label is missing, the keys before it are
        // already cached and stay registered.
        for (PasswordKey passwordKey : passwordKeys) {
            // Each entry is unlocked with its own access code; a wrong code raises
            // UnrecoverableKeyException from getKey rather than returning null.
            Key key = keyStore.getKey(passwordKey.getLabel(), passwordKey.getAccessCode());
            if (key == null) {
                throw new IllegalStateException(new StringBuilder("Key was not found:").append(passwordKey.getLabel()).toString());
            } // if

            // A repeated label overwrites the earlier cached key, so the last one read wins.
            this.registeredKeys.put(passwordKey.getLabel(), key);

        } // for
    }

    /**
     * @return the content of the key store: its stream, or the file keyStoreFile.getName() when it
     *         has none
     */
    private InputStream openKeyStoreFile() throws FileNotFoundException {
        // A stream from keyStoreFile takes priority. Otherwise the named file is opened afresh,
        // and the caller's try-with-resources closes it.
        InputStream str = keyStoreFile.getStream();
        return (str == null) ? new FileInputStream(keyStoreFile.getName()) : str;
    }

    /**
     * 
     * @param passwordKey
     * @return the key represented by by the passwordKey parameter
     * @throws IllegalArgumentException
     *             iff no key related to the label of the passwordKey parameter
     */
    public Key getRegisteredKey(PasswordKey passwordKey) {
        // Looks only at the cache, so a key added to the file after registration is not found
        // until registerPasswordKeys runs again.
        Key key = registeredKeys.get(passwordKey.getLabel());
        if (key == null) {
            throw new IllegalArgumentException(new StringBuilder("Key not found: ").append(passwordKey.getLabel()).toString());
        } // if

        return key;
    }

    /**
     * Returns null until init has finished, so callers can tell that no provider has been chosen
     * yet; the static field may still have been changed by another instance.
     */
    public final String getCurrentJceProvider() {
        if (!initialized) {
            return null;
        } // if
        return currentJceProvider;
    }

    private synchronized Cipher getCipher(EncryptionAlgorithm cipherAlgorithm) {
        Cipher cipher;

        try {
            // Only AES is accepted. The bare transformation name "AES" leaves the mode and padding
            // to the provider's defaults, and both sides of encrypt and decrypt rely on the same
            // defaults.
            if (cipherAlgorithm.equals(EncryptionAlgorithm.AES)) {
                cipher = Cipher.getInstance(EncryptionAlgorithm.AES.toString(), currentJceProvider);
            } else {
                throw new IllegalArgumentException(new StringBuilder("The algorithm ").append(cipherAlgorithm).append(" is not supported.").toString());
            }
        } catch (Exception e) {
            // Any failure, including a missing provider or algorithm, becomes the same "not
            // supported" IllegalArgumentException, and the original exception is dropped.
            throw new IllegalArgumentException(new StringBuilder("The algorithm ").append(cipherAlgorithm).append(" is not supported.").toString());
        }
        return cipher;
    }

    /**
     * 
     * @param cipherAlgorithm
     * @param key
     *            should be the AES key used for decryption
     * @param cipherText
     * @return decrypted information in the cipherText parameter
     * @throws IllegalArgumentException
     *             if key is invalid
     * @throws IllegalArgumentException
     *             if the cipherText parameter length is not a multiple of 16
     */
    public byte[] decryptSymmetric(EncryptionAlgorithm cipherAlgorithm, Key key, byte[] cipherText) {
        // A new Cipher is made for each call, so concurrent callers share no cipher state; only
        // getCipher's lookup is synchronized.
        Cipher cipher = getCipher(cipherAlgorithm);
        try {
            // A key that does not fit the cipher surfaces as IllegalArgumentException carrying
            // only the original message.
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        try {
            // The whole array is processed in one doFinal. Wrong length, bad padding or a wrong
            // key are all reported as IllegalArgumentException.
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * 
     * @param cipherAlgorithm
     *            the encryption algorithm, as defined by EncryptionAlgorithm
     * @param key
     *            should be the AES key used for encryption
     * @param cipherText
     * @return encrypted information in the cipherText parameter
     * @throws IllegalArgumentException
     *             if key is invalid
     */
    public byte[] encryptSymmetric(EncryptionAlgorithm cipherAlgorithm, Key key, byte[] cipherText) {
        // The cipherText parameter holds the data to be encrypted here; the result is the raw
        // cipher bytes, with no Base64.
        Cipher cipher = getCipher(cipherAlgorithm);

        try {
            // Same key and transformation rules as decryptSymmetric, so output from this method
            // decrypts there with the same key.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        try {
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * @param keyLabel
     * @param base64encoded
     *            the base64-encoded password
     * @return the password in clear text
     * @throws IllegalStateException
     *             iff no key related to the keyLabel parameter is registered in
     *             this object
     */
    public byte[] decryptPassword(String keyLabel, String base64encoded) {
        // Reads only the registeredKeys cache. An unknown label gives IllegalStateException here,
        // while encryptPassword gives IllegalArgumentException for the same case.
        final Key key = this.registeredKeys.get(keyLabel);

        if (key == null) {
            throw new IllegalStateException(String.format("cannot decrypt the '%s' since the key is null. " + "Maybe the algorithm has not been initialized.", keyLabel));
        } // if

        // Reverses encryptPassword: Base64 decode, then AES decrypt with the same label's key. The
        // plaintext bytes are returned undecoded, and encryptPassword produced them from UTF-8.
        byte[] decoded = Base64Impl.decode(base64encoded);

        return this.decryptSymmetric(EncryptionAlgorithm.AES, key, decoded);
    }

    /**
     * Facilitate a call to the decryptPassword method.
     * 
     * @param base64encoded
     * @param keyLabel
     *            a key is looked up via this parameter
     * @return decrypted password
     */
    public byte[] symmDecrypt(String base64encoded, String keyLabel) {
        // The argument order is swapped relative to decryptPassword: the encoded text comes first,
        // then the label.
        return this.decryptPassword(keyLabel, base64encoded);
    }

    /**
     * This method is used for decrypt TLM passwords.
     * 
     * @param string
     *            password to be decrypted
     * 
     * @param algorithm
     *            algorithm to be used for decryptions
     * 
     * @return decrypted password
     */
    public final String decrypt(String string, EncryptionAlgorithm algorithm) {
        // TLM_ENCODE is the only algorithm handled. The input bytes and the resulting string both
        // use the platform default charset.
        if (algorithm.equals(EncryptionAlgorithm.TLM_ENCODE)) {
            byte[] bytes = tlmDecode(string.getBytes());
            return new String(bytes);
        }

        throw new IllegalArgumentException(new StringBuilder("Cannot decrypt algorithm ").append(algorithm).toString());
    }

    /**
     * This method is used by decrypt to decrypt TLM passwords.
     * 
     * @param data
     *            data to be decrypted
     * @return decrypted data.
     */
    private byte[] tlmDecode(byte[] data) {
        // The first and last input bytes are dropped without a check. For example, a 6-byte input
        // yields 4 output bytes, taken from data[1] through data[4].
        byte[] out = new byte[data.length - 2];
        for (int i = 0; i < data.length - 2; i++) {
            // Each byte is mapped back through codes2. A -1 entry means the byte is not in alpha2,
            // and the message gives its position within data and its value.
            if (codes2[data[i + 1]] == -1) {
                throw new IllegalArgumentException(new StringBuilder("Wrong character ").append(i + 1).append(" ").append(data[i + 1]).toString());
            }
            out[i] = codes2[data[i + 1]];
        }

        return out;
    }

    // TLM decode tables
    private static byte alpha1[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-+=".getBytes();

    /**
     * Paired by index with alpha1: the entry at index i in one table corresponds to index i in the
     * other, and both tables are indexed by byte value below.
     */
    private static byte alpha2[] = "+2abcpq<HI>KLM*O5PQs;u[de7f-ghiWX6n:3wx]8z=A4BC%EFG@1klm9TUV!RSYZ"
            .getBytes();

    /**
     * codes1 maps an alpha1 byte to its alpha2 partner and codes2 maps back; tlmDecode reads only
     * codes2.
     */
    private static byte codes1[] = new byte[256];

    private static byte codes2[] = new byte[256];
    // TLM decode, end

    /**
     * 
     * Creates LUT (lookup table) for two kind of char-arrays: alpha1 and
     * alpha2, allowing fast access without searching the arrays on each call
     */
    static {
        // Every slot starts at -1 so that bytes outside the alphabets are recognised as invalid
        // instead of mapping to 0.
        for (int i = 0; i < 256; i++) {
            codes1[i] = -1;
        }

        for (int i = 0; i < 256; i++) {
            codes2[i] = -1;
        }

        for (int i = 0; i < alpha1.length; i++) {
            codes1[alpha1[i]] = alpha2[i];
        }

        // The reverse table is built from the same index pairs, so decoding through codes2 undoes
        // a mapping through codes1.
        for (int i = 0; i < alpha1.length; i++) {
            codes2[alpha2[i]] = alpha1[i];
        }
    }

    /**
     * Creates the SecureRandom object of the IBMJCE provider seeded with the
     * given seed.
     * 
     * @return a new 'IBMSecureRandom' random provider
     */
    public static final synchronized SecureRandom getSecureRandom(long seed) {
        try {
            // Always requested from IBMJCE, even in FIPS mode; each call returns a new instance.
            SecureRandom result = SecureRandom.getInstance(IBM_SECURE_RANDOM_GENERATOR, IBM_JCE_PROVIDER_NAME);
            result.setSeed(seed);
            return result;
        } catch (NoSuchAlgorithmException e) {
            // Both lookup failures are rethrown as the same unchecked IllegalStateException, so
            // callers need not declare the checked exceptions.
            throw new java.lang.IllegalStateException(new StringBuilder("Error getting instance of IBMSecureRandom from provider IBMJCE- Exception message=")
                    .append(e.getMessage()).toString());
        } catch (NoSuchProviderException e) {
            throw new java.lang.IllegalStateException(new StringBuilder("Error getting instance of IBMSecureRandom from provider IBMJCE- Exception message=")
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Creates the SecureRandom object of the current JCE provider seeded with
     * the given seed.
     * 
     * @return a new 'IBMSecureRandom' random provider
     */
    public static final synchronized SecureRandom getCurrentSecureRandom(long seed) {
        try {

            // Reads the static provider name, so the result depends on whether any instance has
            // run init in FIPS mode. It also works before init, using IBMJCE.
            SecureRandom result = SecureRandom.getInstance(IBM_SECURE_RANDOM_GENERATOR, currentJceProvider);
            result.setSeed(seed);
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new java.lang.IllegalStateException(new StringBuilder("Error getting instance of IBMSecureRandom from provider ")
                    .append(currentJceProvider).append("- Exception message=").append(e.getMessage()).toString());
        } catch (NoSuchProviderException e) {
            throw new java.lang.IllegalStateException(new StringBuilder("Error getting instance of IBMSecureRandom from provider ")
                    .append(currentJceProvider).append("- Exception message=").append(e.getMessage()).toString());
        }
    }

    /**
     * Returns a new RSA key pair.
     * 
     * @return a new RSA key pair.
     */
    private final synchronized KeyPair getRsaKeyPair() {
        // Synchronized because the single generator is shared; it throws NullPointerException
        // before init because the field is still null.
        return rsaKeyPairGenerator.generateKeyPair();
    }

    /**
     * Returns the given privateKey in a form of EncryptedPrivateKeyInfo using
     * keyPassword for protecting the key.
     * 
     * @param privateKey
     * @param keyPassword
     * @return the given key in a form of EncryptedPrivateKeyInfo.
     * @throws IOException
     * @throws PKCSException
     */
    private final synchronized EncryptedPrivateKeyInfo getEncryptedPrivateKeyInfo(PrivateKey privateKey, String keyPassword) throws IOException, PKCSException {
        // The private key's encoding is wrapped as PKCS#8 PrivateKeyInfo under the current
        // provider before being encrypted.
        PrivateKeyInfo pki = new PrivateKeyInfo(privateKey.getEncoded(), currentJceProvider);

        // The key is protected with the password using the HMAC_SHA256 and AES256 algorithm names,
        // always through IBMJCE.
        return new EncryptedPrivateKeyInfo(keyPassword.toCharArray(), pki, EncryptionAlgorithm.HMAC_SHA256.toString(),
                EncryptionAlgorithm.AES256.toString(), IBM_JCE_PROVIDER_NAME);
    }

    /**
     * Creates certification request using provided publicKey, privateKey and
     * distinguished name.
     * 
     * @param publicKey
     * @param privateKey
     * @param dn
     * @return certification request.
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws PKCSException
     */
    private final synchronized CertificationRequest getCertificationRequest(PublicKey publicKey, PrivateKey privateKey, X500Name dn)
            throws NoSuchAlgorithmException, IOException, PKCSException {
        // No PKCS#9 attributes are put in the request; null is passed on as is.
        PKCSAttributes pkcsAttributes = null;

        CertificationRequestInfo certReqInfo = new CertificationRequestInfo(dn, publicKey, pkcsAttributes, currentJceProvider);

        // The request is signed with the matching private key using SHA256, which lets the issuer
        // check that the requester holds the key.
        return new CertificationRequest(certReqInfo, privateKey, "SHA256", currentJceProvider);
    }

    /**
     * Writes the given private key to the given file, encrypted with the
     * given keyPassword.
     * 
     * @param privateKey
     * @param keyFileName
     * @param keyPassword
     * @throws IOException
     * @throws PKCSException
     */
    private void generateKeyFile(PrivateKey privateKey, String keyFileName, String keyPassword) throws IOException, PKCSException {
        // The key is encrypted with keyPassword before PrivateKeyCreator writes it to keyFileName.
        new PrivateKeyCreator().create(getEncryptedPrivateKeyInfo(privateKey, keyPassword), keyFileName);
    }

    /**
     * Generates CSR file and writes it to the given csrFileName.
     * 
     * @param publicKey
     * @param privateKey
     * @param commonName
     * @param organizationUnit
     * @param organizationName
     * @param country
     * @param csrFileName
     * @throws IOException
     * @throws PKCSException
     * @throws NoSuchAlgorithmException
     */
    private void generateCsrFile(PublicKey publicKey, PrivateKey privateKey, String commonName, String organizationUnit, String organizationName, String country,
            String csrFileName) throws IOException, PKCSException, NoSuchAlgorithmException {
        // create DN
        X500Name x500Name = new X500Name(commonName, organizationUnit, organizationName, country);

        // The distinguished name is built from the four name parts in the order common name, unit,
        // organisation, country.
        CertificationRequest request = this.getCertificationRequest(publicKey, privateKey, x500Name);

        // The request is written as Base64 text to csrFileName.
        request.writeBASE64(csrFileName);
    }

    /**
     * Generates CSR and key files.
     * 
     * @param csrFileName
     * @param keyFileName
     * @param keyPassword
     * @param commonName
     * @param organizationUnit
     * @param organizationName
     * @param country
     * @throws PKCSException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public void createCertificateSigningRequestAndKeys(String csrFileName, String keyFileName, String keyPassword, String commonName, String organizationUnit,
            String organizationName, String country) throws PKCSException, NoSuchAlgorithmException, IOException {
        // Each call makes a fresh 2048-bit pair that is never put in the key store; the only copy
        // of the private key is the key file written below.
        KeyPair rsaKeyPair = getRsaKeyPair();

        // The CSR is written first, so if writing the key file fails, a CSR file is left behind
        // with no usable key file.
        generateCsrFile(rsaKeyPair.getPublic(), rsaKeyPair.getPrivate(), commonName, organizationUnit, organizationName, country, csrFileName);

        generateKeyFile(rsaKeyPair.getPrivate(), keyFileName, keyPassword);
    }

    /**
     * This method converts P12 files to a CMS keystore, or to a PKCS12
     * keystore in OS400 mode.
     * The P12 file can contain multiple keys and certificates.
     * However, only an individual alias within that P12
     * keystore file is converted.
     * 
     * @param p12CompleteFileName
     *            the complete filename of the P12 file
     * @param p12Password
     *            the P12 password
     * @param outputCompleteFileName
     *            the complete name of the output keystore file
     * @param outputPassword
     *            the new output keystore password
     * @param privateCertificateLabel
     *            your private certificate alias
     * @param os400mode
     *            true to write a PKCS12 keystore instead of a CMS one
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws Exception
     */
    public void convertP12(String p12CompleteFileName, String p12Password, String outputCompleteFileName, String outputPassword, String privateCertificateLabel,
            boolean os400mode)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, Exception {

        // Now let's create the destination keystore
        KeyStore outputKeystore = null;
        // Neither type names a provider, so "CMS" works only if an installed provider offers that
        // key store type.
        if (os400mode) {
            outputKeystore = KeyStore.getInstance("PKCS12");
        } else {
            outputKeystore = KeyStore.getInstance("CMS");
        }
        // Loading from null creates an empty store ready for entries.
        outputKeystore.load(null, outputPassword.toCharArray());

        // now let's open the P12 file
        KeyStore p12Keystore = KeyStore.getInstance("PKCS12");
        // The P12 password unlocks both the file and, further down, the private key entry.
        try (InputStream is = new FileInputStream(p12CompleteFileName)) {
            p12Keystore.load(is, p12Password.toCharArray());
        }

        // let's check if the privateCertificateLabel is present
        if (!p12Keystore.isKeyEntry(privateCertificateLabel)) {
            throw new Exception("The label " + privateCertificateLabel + " in the input kesytore is missing or is not a private certificate");
        }

        // let's get the certificate chain starting from our alias
        Certificate[] certChain = p12Keystore.getCertificateChain(privateCertificateLabel);
        // At least the key's own certificate and one issuer are required, so a chain holding a
        // single certificate is rejected.
        if (certChain.length < 2) {
            throw new Exception("The certificate chain starting from " + privateCertificateLabel + " label is invalid "
                    + "since contains less than 2 certificates");
        }
        // now from last cert to first one
        int maxindex = certChain.length - 1;
        // Index 0 is skipped because it is the key's own certificate, stored with the key below.
        // For a chain of 3, j takes 2 and then 1, and each is stored under its alias from the P12
        // file.
        for (int j = maxindex; j > 0; j--) {
            Certificate currCert = certChain[j];
            String currLabel = p12Keystore.getCertificateAlias(currCert);
            outputKeystore.setCertificateEntry(currLabel, currCert);
        }

        // now the main private client cert and corresponding private key
        Key sourceKey = p12Keystore.getKey(privateCertificateLabel, p12Password.toCharArray());

        // The key's encoding is rewrapped as PrivateKeyInfo, and the entry is protected with the
        // output key store password.
        PrivateKeyInfo sourcePrivatekeyinfo = new PrivateKeyInfo(sourceKey.getEncoded());
        Certificate sourceKeyCertificates[] = new Certificate[1];
        // The key entry's chain holds only this one certificate; its issuers went in as separate
        // certificate entries above.
        sourceKeyCertificates[0] = p12Keystore.getCertificate(privateCertificateLabel); // this also belongs to the chain!
        // save it, encrypting it with the same o/p keystore password
        outputKeystore.setKeyEntry(privateCertificateLabel, sourcePrivatekeyinfo, outputPassword.toCharArray(), sourceKeyCertificates);

        // ok. Now let's save the destination keystore
        File outFile = new File(outputCompleteFileName);
        // An existing output file is deleted first; if that fails, a FileNotFoundException is
        // thrown and nothing is written.
        if (outFile.exists()) {
            if (!outFile.delete()) {
                throw new FileNotFoundException("Failed to delete: " + outFile);
            }
        }
        // The output store is written with outputPassword; the stream is closed only after store
        // returns.
        FileOutputStream fos = new FileOutputStream(outFile);
        outputKeystore.store(fos, outputPassword.toCharArray());
        fos.close();
    }

    /**
     * This method converts a TLM-encoded password to a password encrypted
     * with the registered key represented by keyLabel.
     * 
     * @param keyLabel
     *            the label of the key necessary for encryption
     * @param runtimePasswdOld
     *            the encrypted password from old version.
     * @return an encrypted password with the current JCE provider
     * @throws UnsupportedEncodingException
     */
    public String convertPassword(String keyLabel, String runtimePasswdOld) throws UnsupportedEncodingException {

        // first decrypt the password
        String decryptedPassword = decrypt(runtimePasswdOld, EncryptionAlgorithm.TLM_ENCODE);

        // then re-encrypt it with current JCE
        return encryptPassword(keyLabel, decryptedPassword);
    }

    /**
     * The method encrypts the input parameter 'password' with a key represented
     * by the 'keyLabel' parameter
     * 
     * @param keyLabel
     * @param password
     *            in plain text
     * @return (base64-encoded, encrypted) password
     * @throws UnsupportedEncodingException
     * @throws IllegalArgumentException
     *             if no keys are represented by keyLabel parameter
     */
    public String encryptPassword(String keyLabel, String password) throws UnsupportedEncodingException {
        // Reads only the cache, so the label must have been passed to registerPasswordKeys first.
        final Key key = this.registeredKeys.get(keyLabel);

        if (key == null) {
            throw new IllegalArgumentException(String.format("cannot encrypt the '%s' password since the related key is null.", keyLabel));
        } // if

        // Plaintext is encoded as UTF-8, encrypted with AES, then Base64 encoded; decryptPassword
        // reverses these steps in the opposite order.
        byte[] encrypted = encryptSymmetric(EncryptionAlgorithm.AES, key, password.getBytes(UTF8_ENCODING_NAME));

        return Base64Impl.encode(encrypted);
    }

    /**
     * Removes the keys with the labels of the given password keys from the
     * key store file.
     * 
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public void removeAllKeys(PasswordKey... passwordKeys) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // No provider is named, unlike the key store created in init, so the JVM's provider order
        // picks the JCEKS implementation.
        KeyStore keystore = KeyStore.getInstance(JCE_TYPE_KEYSTORE);

        try (InputStream str = openKeyStoreFile()) {
            keystore.load(str, keyStoreFile.getCph());
        }

        // Matching aliases are gathered first and deleted in a second loop, so the alias
        // enumeration is never walked while entries are being removed.
        Enumeration<String> aliases = keystore.aliases();

        List<String> l = new ArrayList<String>();

        // A set gives constant-time label checks; repeated labels and labels missing from the
        // store have no effect.
        Set<String> passwordsLabelsSet = new HashSet<String>();

        for (PasswordKey passwordKey : passwordKeys) {
            passwordsLabelsSet.add(passwordKey.getLabel());
        } // for

        while (aliases.hasMoreElements()) {
            String name = aliases.nextElement();
            if (passwordsLabelsSet.contains(name)) {
                l.add(name);
            }
        }

        for (String s : l) {
            keystore.deleteEntry(s);
        }

        // The result is always written to keyStoreFile.getName(), even when the content was read
        // from a stream, and it overwrites that file. registeredKeys still holds the removed keys.
        FileOutputStream streamToKeystore = new FileOutputStream(keyStoreFile.getName());

        keystore.store(streamToKeystore, keyStoreFile.getCph());

        streamToKeystore.close();
    }

    /**
     * Adds a new random key for each of the given password keys to the
     * keyStoreFile.getName() file.
     * 
     * @param keyStoreFile
     * @param passwordKeys
     * 
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public void generateKeys(KeyStoreFile keyStoreFile, PasswordKey... passwordKeys) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Reads the named file directly and ignores getStream, so this method requires the key
        // store file to exist on disk.
        KeyStore kstore = KeyStore.getInstance(JCE_TYPE_KEYSTORE);

        try (FileInputStream streamFromKeystore = new FileInputStream(keyStoreFile.getName())) {
            kstore.load(streamFromKeystore, keyStoreFile.getCph());
        }

        for (PasswordKey passwordKey : passwordKeys) {
            // Each label gets a new random AES key protected by its own access code; setKeyEntry
            // replaces any entry already stored under that label.
            addKey(generateRandomKeySpec(), passwordKey.getLabel(), kstore, passwordKey.getAccessCode());
        }

        // The whole store is rewritten with the store password from getCph; keys added here reach
        // registeredKeys only after registerPasswordKeys runs again.
        FileOutputStream streamToKeystore = new FileOutputStream(keyStoreFile.getName());

        kstore.store(streamToKeystore, keyStoreFile.getCph());

        streamToKeystore.close();
    }

    /**
     * Adds a new random key for each of the given password keys to the key
     * store file registered in this object.
     * 
     * @param passwordKeys
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public void generateKeys(PasswordKey... passwordKeys) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Uses the KeyStoreFile given to init, so this overload requires init.
        this.generateKeys(keyStoreFile, passwordKeys);
    }

    /**
     * Adds the skeySpec parameter to the keystore under the given label
     * 
     * @param skeySpec
     * @param label
     * @param keystore
     * @param keyPassword
     *            key's password in keystore
     */
    public static void addKey(SecretKeySpec skeySpec, String label, KeyStore keystore, String keyPassword) throws KeyStoreException {
        addKey(skeySpec, label, keystore, keyPassword.toCharArray());
    }

    /**
     * Adds the skeySpec parameter to the keystore under the given label
     * 
     * @param skeySpec
     * @param label
     * @param keystore
     * @param keyPassword
     *            key's password in keystore
     */
    public static void addKey(SecretKeySpec skeySpec, String label, KeyStore keystore, char[] keyPassword) throws KeyStoreException {
        // A null certificate chain is passed because secret key entries carry no certificates; an
        // existing entry with the same label is replaced.
        keystore.setKeyEntry(label, skeySpec, keyPassword, null);
    }

    /**
     * Deletes key
     * 
     * @param label
     * @param keystore
     */
    public static void deleteKey(String label, KeyStore keystore) throws KeyStoreException {
        keystore.deleteEntry(label);
    }

    /**
     * This method generates an empty JCEKS Keystore using the cph set by the
     * KeyStoreFile which was previously registered to the associated
     * EncryptionAlgorithmBase object
     * 
     * @param keystorePath
     *            the path of the empty keystore to be generated
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public void generateEmptyKeyStore(String keystorePath) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
            IOException {
        // Needs init, because the store password comes from the KeyStoreFile set there. Any
        // existing file at keystorePath is overwritten.
        KeyStore keystore = KeyStore.getInstance(JCE_TYPE_KEYSTORE, IBM_JCE_PROVIDER_NAME);

        keystore.load(null, keyStoreFile.getCph());

        File kstoreFile = new File(keystorePath);

        FileOutputStream fos = new FileOutputStream(kstoreFile);

        keystore.store(fos, keyStoreFile.getCph());

        fos.close();
    }

    /**
     * Returns new random SecretKeySpec.
     * 
     * @return a new SecretKeySpec.
     * 
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public synchronized SecretKeySpec generateRandomKeySpec() throws NoSuchAlgorithmException, NoSuchProviderException {
        // The lazy path is taken only when init has not run, and it yields 256-bit keys, while
        // init sets up 128-bit ones.
        if (keyGenerator == null) {
            keyGenerator = KeyGenerator.getInstance(EncryptionAlgorithm.AES.toString(), currentJceProvider);
            keyGenerator.init(256, SecureRandom.getInstance(IBM_SECURE_RANDOM_GENERATOR, currentJceProvider));
        } // if

        // The shared generator is used under this object's lock, because KeyGenerator instances
        // are not documented as thread-safe.
        SecretKey skey = keyGenerator.generateKey();
        byte[] raw = skey.getEncoded();

        // The raw key bytes are rewrapped as an AES SecretKeySpec so the result can go straight to
        // addKey.
        return new SecretKeySpec(raw, EncryptionAlgorithm.AES.toString());
    }

    // Encrypts with the given key only when pwdLabel is a registered key label
    public String encryptSymmetricWithKey(String password, String pwdLabel, SecretKeySpec key) throws UnsupportedEncodingException {
        // The label only gates the call: encryption uses the key passed in, not the registered
        // key. An unknown label leaves encrypted null.
        byte encrypted[] = null;

        if (registeredKeys.containsKey(pwdLabel)) {
            encrypted = encryptSymmetric(EncryptionAlgorithm.AES, key, password.getBytes(UTF8_ENCODING_NAME));
        }

        return Base64Impl.encode(encrypted);
    }

    // Formats the bytes as a list of Java byte literals
    public static String asHex(byte buf[]) {
        // Each byte becomes "(byte)0x", two hex digits and a comma. For example, 5 gives
        // "(byte)0x05," and -1, masked to 255, gives "(byte)0xff,". The last byte keeps its
        // trailing comma, and an empty array gives "".
        StringBuffer strbuf = new StringBuffer(buf.length * 9);
        for (int i = 0; i < buf.length; i++) {
            strbuf.append("(byte)0x");
            // Masking with 0xff maps negative bytes into 0 to 255, and values below 16 get a
            // leading zero so that every byte has two digits.
            if ((buf[i] & 0xff) < 0x10)
                strbuf.append("0");
            strbuf.append(Long.toString(buf[i] & 0xff, 16));
            strbuf.append(",");
        }
        return strbuf.toString();
    }

    /**
     * 
     * @param alias
     * @return the certificate from keyStore represented by alias
     * @throws IllegalArgumentException
     *             if the certificate to be returned cannot be found in
     *             keyStore
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public Certificate getCertificate(String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The key store is reloaded on every call, so the result reflects the key store content at
        // the time of the call.
        try (InputStream str = openKeyStoreFile()) {
            keyStore.load(str, keyStoreFile.getCph());
        }
        // KeyStore returns null for an unknown alias; that is turned into IllegalArgumentException
        // below.
        final Certificate cert = keyStore.getCertificate(alias);
        if (cert == null) {
            throw new IllegalArgumentException(new StringBuilder("Certificate not found: ").append(alias).toString());
        } // if
        return cert;
    }

    /**
     * 
     * @param algorithm
     * @param passwordKey
     * @param dataToSign
     * @return the signature calculated for the data in dataToSign iff the
     *         passwordKey.getLabel() is a registered key label in this
     *         object. Otherwise, throws an IllegalArgumentException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IllegalArgumentException
     *             if passwordKey.getLabel() is not a registered key label in
     *             this object
     * @throws IllegalArgumentException
     *             if dataToSign is null.
     */
    public byte[] generateSignature(EncryptionAlgorithm algorithm, PasswordKey passwordKey, InputStream dataToSign) throws NoSuchAlgorithmException,
            CertificateException, IOException, InvalidKeyException, SignatureException {

        // The key store is reloaded, but the signing key comes from registeredKeys, so the label
        // must already be registered.
        try (InputStream str = openKeyStoreFile()) {
            keyStore.load(str, keyStoreFile.getCph());
        }

        // The registered key must be a PrivateKey for this cast; an AES key registered under the
        // label fails here with ClassCastException.
        return generateSignature(algorithm, (PrivateKey) this.getRegisteredKey(passwordKey), dataToSign);
    }

    /**
     * 
     * @param signatureAlgorithm
     * @param key
     * @param dataToSign
     * @return the signature calculated for the data in dataToSign
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IllegalArgumentException
     *             if dataToSign is null.
     */
    public static byte[] generateSignature(EncryptionAlgorithm signatureAlgorithm, PrivateKey key, InputStream dataToSign) throws NoSuchAlgorithmException,
            CertificateException, IOException, InvalidKeyException, SignatureException {

        // Checked before any provider lookup, so a null stream fails fast with
        // IllegalArgumentException.
        if (dataToSign == null) {
            throw new IllegalArgumentException("Invalid inputStream reference");
        } // if

        // No provider is named, so the JVM's provider order chooses, and that order includes any
        // FIPS provider placed by init.
        final Signature signature = Signature.getInstance(signatureAlgorithm.toString());
        signature.initSign(key);

        // The data is read in 1024-byte chunks until read returns -1. The stream is left open for
        // the caller, who owns it.
        final byte[] buffer = new byte[1024];
        int count = 0;

        while ((count = dataToSign.read(buffer)) != -1) {
            signature.update(buffer, 0, count);
        }
        return signature.sign();
    }

    /**
     * 
     * @param signatureAlgorithm
     * @param key
     * @param signatureToVerify
     * @param dataToVerify
     * @return true, if signatureToVerify represents the signature of
     *         dataToVerify parameter or false, if the signature and data do not
     *         match
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IllegalArgumentException
     *             if signatureToVerify or dataToVerify is null
     */
    public static boolean verifySignature(EncryptionAlgorithm signatureAlgorithm, PublicKey key, InputStream signatureToVerify,
            InputStream dataToVerify) throws NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, SignatureException {
        // Both streams are checked before any lookup or reading.
        if (signatureToVerify == null || dataToVerify == null) {
            throw new IllegalArgumentException("Invalid parameter references the signatureToVerify or dataToVerify");
        } // if

        final byte[] buffer = new byte[1024];
        int count = 0;
        // Provider choice follows the JVM order, as in generateSignature, so signing and verifying
        // resolve the algorithm the same way.
        final Signature signature = Signature.getInstance(signatureAlgorithm.toString());
        signature.initVerify(key);

        // All data is fed to the verifier before the signature is read, and the single buffer is
        // then reused for the signature.
        while ((count = dataToVerify.read(buffer)) != -1) {
            signature.update(buffer, 0, count);
        }

        // The signature stream is gathered in full in memory, because verify takes a byte array.
        final ByteArrayOutputStream signatureToVerifyOutputStream = new ByteArrayOutputStream();

        try {
            while ((count = signatureToVerify.read(buffer)) != -1) {
                signatureToVerifyOutputStream.write(buffer, 0, count);
            }
            // A signature that does not match returns false; neither input stream is closed here.
            return signature.verify(signatureToVerifyOutputStream.toByteArray());
        } finally {
            signatureToVerifyOutputStream.close();
        }

    }

    /**
     * 
     * @param signatureAlgorithm
     * @param certificate
     * @param signatureToVerify
     * @param dataToVerify
     * @return true, if signatureToVerify represents the signature of
     *         dataToVerify parameter or false, if the signature and data do not
     *         match
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IllegalArgumentException
     *             if certificate is null
     * @throws IllegalArgumentException
     *             if signatureToVerify or dataToVerify is null
     */
    public static boolean verifySignature(EncryptionAlgorithm signatureAlgorithm, Certificate certificate,
            InputStream signatureToVerify, InputStream dataToVerify) throws NoSuchAlgorithmException, CertificateException, IOException, InvalidKeyException, SignatureException {
        if (certificate == null) {
            throw new IllegalArgumentException("Invalid certificate reference");
        } // if
        // Only the certificate's public key is used; the call is then handled by the PublicKey
        // overload.
        return verifySignature(signatureAlgorithm, certificate.getPublicKey(), signatureToVerify,
                dataToVerify);
    }
}
