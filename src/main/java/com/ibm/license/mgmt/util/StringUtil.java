package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

public class StringUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static String trimAndRemoveDuplicatedSpaces(String str) {
		// A null str throws NullPointerException. Runs of any whitespace collapse to one space, so
		// " a \t\n b " becomes "a b".
		return str.trim().replaceAll("\\s+"," ");
	}

	/**
	 * Get a substring by length. if the provided string is
	 * smaller then the length return the string as is if
	 * the string is null return null.
	 * 
	 * if the length is below or equal zero return the string sa is.
	 * 
	 * @param str
	 * @param length
	 */
	public static String subsrt (String str, int length) {
		
		if (str != null) {
			
			// valid length ?
			if ((length > 0) 
					&& (length < str.length())) {
				return str.substring(0, length);
			} else {
				return str;
			}
			
		} else {
		// str is null return null	
			return null;
		}
		
		
	}
	
	/**
	 * Checks if a String is not empty, meaning not null and not blank
	 * 
	 * null will return false
	 * " " will return false
	 * "abc" will return true
	 *  
	 * @param str
	 * @return boolean
	 */
	public static boolean isNotBlank(final String str) {

		// trim removes only characters up to U+0020, so other whitespace counts as content.
		if ((str == null) || (str.trim().isEmpty())) {
	
			return false;
			
		}

		return true;
		
	}


	
}
