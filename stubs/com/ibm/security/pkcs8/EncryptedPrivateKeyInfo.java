/*
 * Stand-in for the host JVM's PKCS#8 encrypted private key info: a private key encrypted with a
 * password under "PBEWith<digest>And<cipher>" (PBES2 for a "Hmac..." digest), done with the JDK's
 * javax.crypto classes.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.pkcsutil.PKCSException;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptedPrivateKeyInfo {

	private static final int ITERATIONS = 2048;

	private final byte[] encoded;

	public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo keyInfo, String digest, String cipher, String provider)
			throws PKCSException {
		String algorithm = "PBEWith" + digest + "And" + cipher;
		try {
			byte[] salt = new byte[8];
			new SecureRandom().nextBytes(salt);
			Cipher pbe = Cipher.getInstance(algorithm, provider);
			pbe.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm, provider).generateSecret(new PBEKeySpec(password)),
					new PBEParameterSpec(salt, ITERATIONS));
			AlgorithmParameters parameters = pbe.getParameters();
			if (algorithm.startsWith("PBEWithHmac")) {
				// a PBES2 scheme is written under the PBES2 identifier, its own parameters inside
				parameters = AlgorithmParameters.getInstance("PBES2");
				parameters.init(pbe.getParameters().getEncoded());
			}
			encoded = new javax.crypto.EncryptedPrivateKeyInfo(parameters, pbe.doFinal(keyInfo.getEncoded())).getEncoded();
		} catch (GeneralSecurityException | java.io.IOException e) {
			throw new PKCSException("The private key cannot be encrypted with " + algorithm, e);
		}
	}

	/** @return the DER encoding of the encrypted key */
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
