package com.ibm.rmi.util;

/**
 * The level and version numbers of this ORB build, and the checks made on them.
 */
public class PartnerVersionUtil {

	/** The build level of this ORB. */
	public static final String ORB_BUILDLEVEL = "orb727-20150612.01";

	/**
	 * The major version number. Its upper two hex digits hold the Java level the ORB belongs to:
	 * 0x1727 is an ORB of Java 1.7.
	 */
	public static final short ORB_MAJOR = 0x1727;

	/** The minor version number. */
	public static final short ORB_MINOR = 0;

	public static short getORB_MAJOR() {
		return ORB_MAJOR;
	}

	public static short getORB_MINOR() {
		return ORB_MINOR;
	}

	/**
	 * @return whether the version belongs to an ORB of Java 1.4 or later, the Java level being the
	 *         upper two hex digits of the major number
	 */
	public static boolean isORB14OrGreater(short major, short minor) {
		return (major & 0xFFFF) >= 0x1400;
	}
}
