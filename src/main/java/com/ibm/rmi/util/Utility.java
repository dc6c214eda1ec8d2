package com.ibm.rmi.util;

/**
 * Values shared by the ORB's classes.
 */
public class Utility {

	/** The platform's line separator. */
	public static final String LINE_SEP = System.lineSeparator();
}
