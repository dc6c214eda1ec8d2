/*
 * Stand-in for the host JVM's PKCS#8 private key info: a private key in its PKCS#8 encoding,
 * usable as a java.security.PrivateKey.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class PrivateKeyInfo implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final byte[] encoded;

	private final String algorithm;

	public PrivateKeyInfo(byte[] encoded) throws IOException {
		this.encoded = encoded.clone();
		org.bouncycastle.asn1.ASN1ObjectIdentifier oid = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded)
				.getPrivateKeyAlgorithm().getAlgorithm();
		if (oid.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			algorithm = "RSA";
		} else if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
			algorithm = "EC";
		} else {
			algorithm = oid.getId();
		}
	}

	public PrivateKeyInfo(byte[] encoded, String provider) throws IOException {
		this(encoded);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return "PKCS#8";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
