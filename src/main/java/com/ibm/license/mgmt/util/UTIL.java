package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * String presence checks: a null or empty string counts as null.
 */
public class UTIL {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean notNull(String str) {
		return !isNull(str);
	}
}
