/*
 * Gives a lazily initialized singleton that encrypts and decrypts passwords with one fixed key
 * label. On the first successful getInstance, it loads a key store into memory, initializes a
 * private EncryptionAlgorithmBase in non-FIPS mode and registers that key. Encrypted output is
 * tagged with a prefix, which decryption strips again. Before initialization, or for null input,
 * the password methods return null. Regenerating keys removes and recreates the same labelled key.
 */
package com.ibm.license.mgmt.r2.encryption.service.impl;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.encryption.EncryptionAlgorithmBase;
import com.ibm.license.mgmt.encryption.EncryptionUtils;
import com.ibm.license.mgmt.encryption.KeyStoreFile;
import com.ibm.license.mgmt.encryption.PasswordKey;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.r2.encryption.service.SecurityServiceForR2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class SecurityServiceForR2Impl implements SecurityServiceForR2 {
	
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String ENCRYPTED_PREFIX = "{encrypted}";
	
	private static final String KEY_STORE_FOLDER = "resources" + File.separator + "security";
	
	private static final String KEY_STORE_FILE = "keys_vmmdc.jceks";
	
	private static final String KEY_STORE_FILE_PATH = KEY_STORE_FOLDER + File.separator + KEY_STORE_FILE;
		
	private static final String DATA_COLLECTION_KEY_LABEL = "dataCollectorKey";
	
	/**
	 * One PasswordKey is built at class load with the key store password, and the same object is
	 * used for registering, encrypting, decrypting and regenerating.
	 */
	private static PasswordKey configurationKey = new PasswordKey(DATA_COLLECTION_KEY_LABEL, EncryptionUtils.getKeyStorePassword());
	
	/**
	 * The instance exists from class load, but base stays null until getInstance runs init
	 * successfully.
	 */
	private static SecurityServiceForR2 service = new SecurityServiceForR2Impl();
	
	/**
	 * Declared volatile so that the unsynchronized password methods see the flag that synchronized
	 * getInstance sets.
	 */
	private static volatile boolean isInitialized = false;
	
	private static EncryptionAlgorithmBase base;

	
	private SecurityServiceForR2Impl(){
    }
    
    /**
     * The order matters: the base must be initialized with the key store before the key can be
     * registered on it. Each call builds a fresh key store reader and a fresh base.
     */
    private static void init() throws Exception {
    	
    	KeyStoreFile keyStoreFile = new KeyStoreFileR2Impl();
    	
    	base = new EncryptionAlgorithmBase();
        
        base.init(false, keyStoreFile);
        base.registerPasswordKeys(configurationKey);
    }
    
    public static synchronized SecurityServiceForR2 getInstance() throws InitializationException{
    	// The flag is set only after init returns, so a failed attempt leaves it false and the
    	// next call retries from scratch. The exception is rethrown as InitializationException.
    	if(!isInitialized){
			try {
				init();
				isInitialized = true;
			} catch (Exception e) {
				throw new InitializationException(e);
			}
    	}
    	return service;
    }
    
//---The method returns a string with this structure---
//---{encrypted}<encrypted bytes encoded with Base64>---
    @Override
    public String encryptPassword(String passwordPlainText) {
		
    	String encryptedPassword = null;
    	
    	// Encoding failures become the unchecked SecurityException, so the interface method
    	// declares no checked exception.
    	if(isInitialized && passwordPlainText!=null){
			try {
				encryptedPassword = ENCRYPTED_PREFIX + base.encryptPassword(configurationKey.getLabel(), passwordPlainText);
			} catch (UnsupportedEncodingException e) {
				throw new SecurityException(e);
			}
		} 
    	return encryptedPassword;
    }
    
    @Override
    public String decryptPassword(String encryptedPassString) {
    	
    	String decryptedPassword = null;
    	
		
		// replace removes every occurrence of the prefix, not only a leading one; for example,
		// "{encrypted}QUJD" becomes "QUJD", and input without the prefix is passed through
		// unchanged.
		if(isInitialized && encryptedPassString!=null){
			
//---Strip prefix			
			String base64encoded = encryptedPassString.replace(ENCRYPTED_PREFIX,"");
			
			// The bytes are decoded as UTF-8, the charset encryptPassword encrypts.
			decryptedPassword = new String(base.decryptPassword(configurationKey.getLabel(), base64encoded), StandardCharsets.UTF_8);
			
		} 
		
		return decryptedPassword;
		
	}
    
    @Override
    public void regenarateKeysForVMMDC() throws SecurityException {
    	try {
			// Removal comes first, and generation then recreates keys under the same label. Any
			// failure in either step surfaces as SecurityException.
			base.removeAllKeys(configurationKey);
			base.generateKeys(configurationKey);
		} catch (Exception e) {
			throw new SecurityException(e);
		} 	
    }

    private static String getKeyStoreDir(String keyStoreFileName)
    {		
    	return new File(keyStoreFileName).getParent();
    }

	/**
	 * Reads the whole key store into memory once, when constructed, and hands out one in-memory
	 * stream that restarts at the beginning on each getStream call.
	 */
	private static class KeyStoreFileR2Impl implements KeyStoreFile {

		private ByteArrayInputStream keyStoreStream;
		
		public KeyStoreFileR2Impl() {
			
			// The scheme of this class's own resource URL, taken before the first colon, tells a
			// jar launch ("jar:file:/...") apart from a directory launch ("file:/...").
			String path = SecurityServiceForR2Impl.class.getResource("SecurityServiceForR2Impl.class").toExternalForm().split(":")[0];
			
			if ( path.indexOf("jar") != -1 ) {
			
				 try
				 {
					     // In jar mode the key store is read from the classpath root, under
					     // "/resources/" without the security subfolder. The file branch below
					     // reads a path relative to the working directory.
					     InputStream is = SecurityServiceForR2Impl.class.getResourceAsStream("/resources/" + KEY_STORE_FILE);
					     
					     int valueRead=0;
					     ByteArrayOutputStream output = new ByteArrayOutputStream();
					     while ( (valueRead = is.read() ) != -1 )
					     {
					    	 output.write(new byte[] {(byte)valueRead});
					     }
					     
					     keyStoreStream = new ByteArrayInputStream(output.toByteArray());
					     
					     is.close();
					     output.close();
					 }
					 catch (IOException e )
					 {
					     throw new ExceptionInInitializerError(SecurityServiceForR2Impl.class.getSimpleName() + ".class :: Key store could not be read from resource: " + KEY_STORE_FILE);
				 }
				 
			} else {
				
				byte[] keyFileContent = null;
				
				// In file mode the key store must sit at resources/security under the current
				// working directory, or construction fails with ExceptionInInitializerError.
				if (!new File(KEY_STORE_FILE_PATH).exists()) {
			         throw new ExceptionInInitializerError(SecurityServiceForR2Impl.class.getSimpleName() + ".class :: Key store file does not exist: " + KEY_STORE_FILE_PATH);
				}

				try {
					File f = new File(KEY_STORE_FILE_PATH);
	 		        FileInputStream fis = new FileInputStream(f);
	 		        
	 		        // The buffer is sized from the file length, cast to int.
	 		        keyFileContent = new byte[(int)f.length()];
	 		        
	 		        fis.read(keyFileContent);
	 		        fis.close();
				} catch (IOException e) {
			         throw new ExceptionInInitializerError(SecurityServiceForR2Impl.class.getSimpleName() + ".class :: Key store file could not be read: " + KEY_STORE_FILE_PATH);
				}
				
				keyStoreStream = new ByteArrayInputStream(keyFileContent);
			}
		}
		
		@Override
		public String getName() {
			// Returns the relative file path even when the key store was loaded from the jar.
			return KEY_STORE_FILE_PATH;
		}

		@Override
		public char[] getCph() {
			return EncryptionUtils.getKeyStorePassword().toCharArray();
		}

		@Override
		public ByteArrayInputStream getStream() {
			// With no mark set, reset moves a ByteArrayInputStream back to position zero, so each
			// caller reads the full key store from the start through the same shared stream
			// object.
			keyStoreStream.reset();
			return keyStoreStream;
		}
		
	}
}
