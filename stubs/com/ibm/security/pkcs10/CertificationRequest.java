/*
 * Stand-in for the host JVM's PKCS#10 certification request: the request info signed with a
 * private key, built and written in PEM form with Bouncy Castle.
 */
package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.PrivateKey;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificationRequest {

	private final PKCS10CertificationRequest request;

	/**
	 * @param digest the digest of the signature, such as "SHA256"; the key's algorithm completes it
	 */
	public CertificationRequest(CertificationRequestInfo info, PrivateKey privateKey, String digest, String provider)
			throws PKCSException {
		try {
			request = new JcaPKCS10CertificationRequestBuilder(info.subject.toX500Name(), info.publicKey)
					.build(new JcaContentSignerBuilder(digest + "with" + privateKey.getAlgorithm()).setProvider(provider)
							.build(privateKey));
		} catch (OperatorCreationException e) {
			throw new PKCSException("The certification request cannot be signed", e);
		}
	}

	/** Writes the request to the file in PEM form. */
	public void writeBASE64(String fileName) throws IOException {
		try (Writer file = new FileWriter(fileName); JcaPEMWriter pem = new JcaPEMWriter(file)) {
			pem.writeObject(request);
		}
	}
}
