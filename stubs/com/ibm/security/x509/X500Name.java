/*
 * Stand-in for the host JVM's X.500 name: a distinguished name of common name, organizational
 * unit, organization and country, built with Bouncy Castle.
 */
package com.ibm.security.x509;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X500Name {

	private final org.bouncycastle.asn1.x500.X500Name name;

	public X500Name(String commonName, String organizationUnit, String organizationName, String country) {
		name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).addRDN(BCStyle.OU, organizationUnit)
				.addRDN(BCStyle.O, organizationName).addRDN(BCStyle.C, country).build();
	}

	/** @return the name in Bouncy Castle's form */
	public org.bouncycastle.asn1.x500.X500Name toX500Name() {
		return name;
	}
}
