/*
 * Stand-in for the host JVM's FIPS JCE provider class, which this JDK does not have: the provider
 * named "IBMJCEFIPS", handing each service on to the JDK's providers like the IBMJCE stand-in.
 */
package com.ibm.crypto.fips.provider;

import com.ibm.crypto.provider.IBMJCE;

public class IBMJCEFIPS extends IBMJCE {

	private static final long serialVersionUID = 1L;

	public IBMJCEFIPS() {
		super("IBMJCEFIPS", "Stand-in FIPS JCE provider handing on to the JDK's providers");
	}
}
