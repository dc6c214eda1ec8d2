/*
 * Stand-in for the host JVM's PKCS#10 certification request info: the subject and public key of a
 * request, with its attributes (none here) and provider.
 */
package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.x509.X500Name;

import java.security.PublicKey;

public class CertificationRequestInfo {

	final X500Name subject;

	final PublicKey publicKey;

	final String provider;

	public CertificationRequestInfo(X500Name subject, PublicKey publicKey, PKCSAttributes attributes, String provider) {
		// Attributes are dropped here, unlike a PKCS#10 request info, which encodes them.
		this.subject = subject;
		this.publicKey = publicKey;
		this.provider = provider;
	}
}
