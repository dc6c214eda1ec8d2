package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Conversions between arrays and collections.
 */
public class CollectionUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @return a set holding the elements of the array
	 */
	public static <T> Set<T> toSet(T[] array) {
		return new HashSet<T>(Arrays.asList(array));
	}
}
