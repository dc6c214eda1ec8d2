/*
 * Encrypts and decrypts database passwords and tokens, each with its own password key, through one
 * shared encryption base that is loaded from a key store. Callers get the singleton through
 * getInstance, which builds the base on the first call. Until that succeeds, the encrypt and
 * decrypt methods return null for any input that would need the cipher. Encrypted values carry a
 * text prefix, so encrypting a prefixed value, or decrypting an unprefixed one, returns the input
 * unchanged. The key store bytes are read once: from classpath resources when the class is loaded
 * from a jar, and otherwise from a path relative to the working directory.
 */
package com.ibm.license.mgmt.suaservice.impl;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.encryption.EncryptionAlgorithmBase;
import com.ibm.license.mgmt.encryption.EncryptionUtils;
import com.ibm.license.mgmt.encryption.KeyStoreFile;
import com.ibm.license.mgmt.encryption.PasswordKey;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.suaservice.SUASecurityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class SUASecurityServiceImpl implements SUASecurityService {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Both encrypt methods check for this marker so a value is not encrypted twice, and both
	 * decrypt methods strip it before passing the rest to the base.
	 */
	private static final String ENCRYPTED_PREFIX = "{encrypted}";

	/** Subdirectory containing the key store */
	private static final String KEY_STORE_FOLDER = "resources" + File.separator
			+ "security";

	/** Key store file basename */
	private static final String KEY_STORE_FILE = "keys_ilmt.jks";

	/** Key store file name (including the key store folder) */
	private static final String KEY_STORE_FILE_PATH = KEY_STORE_FOLDER
			+ File.separator + KEY_STORE_FILE;

	/** Encryption key label */
	private static final String DB_PASS_KEY_LABEL = "databasepasswordencryptionkey";

	/** Encryption key label */
	private static final String TOKEN_KEY_LABEL = "tokenencryptionkey";

	private static PasswordKey dbPassKey = new PasswordKey(DB_PASS_KEY_LABEL,
			EncryptionUtils.getKeyStorePassword());

	private static PasswordKey tokenKey = new PasswordKey(TOKEN_KEY_LABEL,
			EncryptionUtils.getKeyStorePassword());

	private static SUASecurityService service = new SUASecurityServiceImpl();

	/**
	 * Set only after init returns; being volatile, any method that reads true also sees the base
	 * assigned by init.
	 */
	private static volatile boolean isInitialized = false;

	private static EncryptionAlgorithmBase base;

	private SUASecurityServiceImpl() {
	}

	/**
	 * Builds the key store wrapper, initializes the base from it, and then registers both keys, so
	 * their labels can be passed to encryptPassword and decryptPassword.
	 */
	private static void init() throws Exception {
		KeyStoreFile keyStoreFile = new SUAStoreFile();
		base = new EncryptionAlgorithmBase();
		base.init(false, keyStoreFile);
		base.registerPasswordKeys(dbPassKey);
		base.registerPasswordKeys(tokenKey);
	}

	/**
	 * Synchronized, so concurrent first calls run init once. If init fails, the flag stays false,
	 * the cause is wrapped in InitializationException, and the next call tries init again.
	 */
	public static synchronized SUASecurityService getInstance() throws InitializationException {
		if (!isInitialized) {
			try {
				init();
				isInitialized = true;
			} catch (Exception e) {
				throw new InitializationException(e);
			}
		}
		return service;
	}

	@Override
	public String encryptDatabasePassword(String toEncrypt) {
		String encryptedPassword = null;
		// For example, "{encrypted}abc" is returned as is, while null takes this branch but skips
		// encryption and returns null.
		if ((toEncrypt == null) || (!toEncrypt.startsWith(ENCRYPTED_PREFIX))) {
			if (isInitialized) {
				if (toEncrypt != null) {
					try {
						encryptedPassword = ENCRYPTED_PREFIX
								+ base.encryptPassword(
										dbPassKey.getLabel(), toEncrypt);
					} catch (UnsupportedEncodingException e) {
						throw new SecurityException(e);
					}
				}
			}
		} else {
			return toEncrypt;
		}
		return encryptedPassword;
	}

	@Override
	public String decryptDatabasePassword(String toDecrypt) {
		String decryptedPassword = null;
		// Only prefixed input is decrypted; a plain "secret" is returned unchanged, and so is
		// null.
		if ((toDecrypt != null) && (toDecrypt.startsWith(ENCRYPTED_PREFIX))) {
			if (isInitialized) {
				if (toDecrypt != null) {
					// Removing the prefix leaves the encoded ciphertext that decryptPassword
					// expects.
					String base64encoded = toDecrypt.replace(ENCRYPTED_PREFIX,
							"");
					// The bytes become text as UTF-8, the charset encryptPassword encrypts.
					decryptedPassword = new String(base.decryptPassword(
							dbPassKey.getLabel(), base64encoded), StandardCharsets.UTF_8);
				}
			}
		} else {
			return toDecrypt;
		}
		return decryptedPassword;
	}

	/**
	 * Extracts the key store directory from a key store file name.
	 * 
	 * @param keyStoreFileName
	 *            Key store file name.
	 * @return Key store directory.
	 */
	private static String getKeyStoreDir(String keyStoreFileName) {
		return new File(keyStoreFileName).getParent();
	}

	private static class SUAStoreFile implements KeyStoreFile {

		private ByteArrayInputStream keyStoreStream;

		public SUAStoreFile() {

			// Takes the part of the class's resource URL before the first colon; for a class
			// loaded from a jar it is "jar", and then the key store is read from the classpath.
			if ((SUASecurityServiceImpl.class
					.getResource("SUASecurityServiceImpl.class"))
					.toExternalForm().split(":")[0].indexOf("jar") != -1) {
				try {
					InputStream is = SUASecurityServiceImpl.class
							.getResourceAsStream("/resources/" + KEY_STORE_FILE);
					int valueRead = 0;
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// Copies the resource into memory, so the stream can later be rewound and read
					// again.
					while ((valueRead = is.read()) != -1) {
						output.write(new byte[] { (byte) valueRead });
					}
					keyStoreStream = new ByteArrayInputStream(
							output.toByteArray());
					is.close();
					output.close();
					return;
				} catch (IOException e) {
					throw new ExceptionInInitializerError(
							"SUASecurityServiceImpl.class() :: Key store could not be read from resource: "
									+ KEY_STORE_FILE);
				}
			}

			byte[] keyFileContent = null;

			// check that the key store actually exists
			if (!new File(KEY_STORE_FILE_PATH).exists()) {
				throw new ExceptionInInitializerError(
						"SUASecurityServiceImpl.class :: Key store file does not exist: "
								+ KEY_STORE_FILE_PATH);
			}
			try {
				File f = new File(KEY_STORE_FILE_PATH);
				FileInputStream fis = new FileInputStream(f);
				// The buffer is sized to the file's length.
				keyFileContent = new byte[(int) f.length()];
				fis.read(keyFileContent);
				fis.close();
			} catch (Exception e) {
				throw new ExceptionInInitializerError(
						"SUASecurityServiceImpl.class :: Key store file could not be read: "
								+ KEY_STORE_FILE_PATH);
			}
			keyStoreStream = new ByteArrayInputStream(keyFileContent);
		}

		@Override
		public String getName() {
			return SUASecurityServiceImpl.KEY_STORE_FILE_PATH;
		}

		@Override
		public char[] getCph() {
			// Returns a new char array on each call.
			return EncryptionUtils.getKeyStorePassword().toCharArray();
		}

		@Override
		public ByteArrayInputStream getStream() {
			// Rewinds to the start before each use, so every caller reads the whole key store.
			keyStoreStream.reset();
			return keyStoreStream;
		}
	}

	@Override
	public String encryptToken(String toEncrypt) {
		String encryptedToken = null;
		// Follows the same rules as encryptDatabasePassword, but uses the token key.
		if ((toEncrypt == null) || (!toEncrypt.startsWith(ENCRYPTED_PREFIX))) {
			if (isInitialized) {
				if (toEncrypt != null) {
					try {
						encryptedToken = ENCRYPTED_PREFIX
								+ base.encryptPassword(tokenKey.getLabel(),
										toEncrypt);
					} catch (UnsupportedEncodingException e) {
						throw new SecurityException(e);
					}
				}
			}
		} else {
			return toEncrypt;
		}
		return encryptedToken;
	}

	@Override
	public String decryptToken(String toDecrypt) {
		String decryptedToken = null;
		// Follows the same rules as decryptDatabasePassword, but uses the token key.
		if ((toDecrypt != null) && (toDecrypt.startsWith(ENCRYPTED_PREFIX))) {
			if (isInitialized) {
				if (toDecrypt != null) {
					String base64encoded = toDecrypt.replace(ENCRYPTED_PREFIX,
							"");
					decryptedToken = new String(base.decryptPassword(tokenKey.getLabel(), base64encoded), StandardCharsets.UTF_8);
				}
			}
		} else {
			return toDecrypt;
		}
		return decryptedToken;
	}
}
