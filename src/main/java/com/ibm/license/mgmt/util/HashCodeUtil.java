package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Null-safe hash code building for hashCode implementations.
 */
public class HashCodeUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final int PRIME = 37;

	/**
	 * @return the seed combined with the hash code of the value; a null value counts as 0
	 */
	public static int hash(int seed, Object value) {
		return PRIME * seed + (value == null ? 0 : value.hashCode());
	}
}
