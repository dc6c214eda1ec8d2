/*
 * Stand-in for the host JVM's JCE provider named "IBMJCE", which this JDK does not have. Each
 * service is handed on to the JDK's own providers (SUN, SunRsaSign, SunJCE); it adds the names
 * the code asks for: the "IBMSecureRandom" SecureRandom (SUN's SHA1PRNG) and the "CMS" key store
 * type (SUN's PKCS12).
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class IBMJCE extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String[] DELEGATES = { "SUN", "SunRsaSign", "SunJCE" };

	public IBMJCE() {
		this("IBMJCE", "Stand-in JCE provider handing on to the JDK's providers");
	}

	protected IBMJCE(String name, String info) {
		super(name, "1.0", info);
	}

	/**
	 * Services are only looked up here and never registered, so getServices() on this stub lists
	 * none, unlike the real IBMJCE, which lists the algorithms it implements.
	 */
	@Override
	public synchronized Service getService(String type, String algorithm) {
		String delegated = algorithm;
		if (type.equals("SecureRandom") && algorithm.equalsIgnoreCase("IBMSecureRandom")) {
			delegated = "SHA1PRNG";
		} else if (type.equals("KeyStore") && algorithm.equalsIgnoreCase("CMS")) {
			delegated = "PKCS12";
		}
		for (String name : DELEGATES) {
			Provider provider = Security.getProvider(name);
			Service target = (provider == null) ? null : provider.getService(type, delegated);
			if (target != null) {
				return new Delegated(this, target, algorithm);
			}
		}
		return null;
	}

	/** A service of this provider whose implementation comes from the JDK provider's service. */
	private static final class Delegated extends Service {

		private final Service target;

		Delegated(Provider provider, Service target, String algorithm) {
			super(provider, target.getType(), algorithm, target.getClassName(), null, null);
			this.target = target;
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			return target.newInstance(constructorParameter);
		}

		@Override
		public boolean supportsParameter(Object parameter) {
			return target.supportsParameter(parameter);
		}
	}
}
