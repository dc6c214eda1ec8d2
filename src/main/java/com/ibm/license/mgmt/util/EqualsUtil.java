package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Null-safe equality for equals implementations.
 */
public class EqualsUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @return true if both are null or a equals b
	 */
	public static boolean areEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
