package com.ibm.license.mgmt.util.logging;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging and tracing facade of the library. Every call is handed on to the
 * java.util.logging logger named after this package; null arguments are accepted.
 */
public class LT {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final Logger LOGGER = Logger.getLogger("com.ibm.license.mgmt");

	private LT() {
	}

	public static void enter(String className, String method) {
		LOGGER.entering(className, method);
	}

	public static void exit(String className, String method) {
		LOGGER.exiting(className, method);
	}

	public static void debug(String className, String message) {
		LOGGER.logp(Level.FINE, className, null, message);
	}

	public static void debug(String className, String method, String message) {
		LOGGER.logp(Level.FINE, className, method, message);
	}

	public static void trace(String className, String method, String message) {
		LOGGER.logp(Level.FINEST, className, method, message);
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void info(String className, String method, String message) {
		LOGGER.logp(Level.INFO, className, method, message);
	}

	public static void warning(String message) {
		LOGGER.warning(message);
	}

	public static void error(String message) {
		LOGGER.severe(message);
	}

	public static void error(String message, Throwable thrown) {
		LOGGER.log(Level.SEVERE, message, thrown);
	}

	public static void error(String className, String method, String message) {
		LOGGER.logp(Level.SEVERE, className, method, message);
	}

	public static void error(String className, String method, Throwable thrown) {
		LOGGER.logp(Level.SEVERE, className, method, thrown != null ? thrown.getMessage() : null, thrown);
	}
}
