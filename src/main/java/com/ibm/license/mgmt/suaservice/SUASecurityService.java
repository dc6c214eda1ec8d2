package com.ibm.license.mgmt.suaservice;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Encrypts and decrypts database passwords and tokens as strings, each with its own key. Every
 * method returns null for null input instead of throwing an exception.
 */
public interface SUASecurityService {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Performs encryption of the database password.
	 * If null given returns null (no exception should be thrown).
	 * 
	 * @param toEncrypt String to encrypt.
	 * @return Encrypted String.
	 */
	public String encryptDatabasePassword(String toEncrypt);

	/**
	 * Performs decryption of the database password.
	 * If null given returns null (no exception should be thrown).
	 * 
	 * @param toDecrypt String to decrypt.
	 * @return Plaintext String.
	 */
	public String decryptDatabasePassword(String toDecrypt);
	
	/**
	 * Performs encryption of the token.
	 * If null given returns null (no exception should be thrown).
	 * 
	 * @param toEncrypt String to encrypt.
	 * @return Encrypted String.
	 */
	public String encryptToken(String toEncrypt);

	/**
	 * Performs decryption of the token.
	 * If null given returns null (no exception should be thrown).
	 * 
	 * @param toDecrypt String to decrypt.
	 * @return Plaintext String.
	 */
	public String decryptToken(String toDecrypt);

}
