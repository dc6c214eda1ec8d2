package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Null-safe comparison for compareTo implementations.
 */
public class CompareUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @return the comparison of a with b, null ordered before any value
	 */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == null) {
			return (b == null) ? 0 : -1;
		}
		return (b == null) ? 1 : a.compareTo(b);
	}
}
