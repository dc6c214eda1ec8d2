/*
 * Stand-in for the host JVM's PKCS exception: a failure to build or write a PKCS structure.
 */
package com.ibm.security.pkcsutil;

public class PKCSException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCSException(String message, Throwable cause) {
		super(message, cause);
	}
}
