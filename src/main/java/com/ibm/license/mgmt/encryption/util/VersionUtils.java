/*
 * Compares two dot-separated version strings piece by piece and returns -1, 0 or 1, the sign of
 * the first unequal piece, or of which string has more pieces.
 */
package com.ibm.license.mgmt.encryption.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.StringTokenizer;

/**
 * 
 * This class implements a method that compares dot-separated version strings.
 */

public class VersionUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final int compareVersion(String v1, String v2) {
		StringTokenizer st1 = new StringTokenizer(v1, ".");
		StringTokenizer st2 = new StringTokenizer(v2, ".");
		boolean has1 = false;
		boolean has2 = false;
		String stoken1 = null, stoken2 = null;
		int val;

		do {
			has1 = st1.hasMoreElements();
			has2 = st2.hasMoreElements();
			if (!has1 && has2) {
				return -1;
			}
			if (has1 && !has2) {
				return 1;
			}
			if (!has1 && !has2) {
				return 0;
			}

			stoken1 = st1.nextToken().trim().toLowerCase();
			stoken2 = st2.nextToken().trim().toLowerCase();
			// Pieces compare as integers when both parse, otherwise as trimmed lowercase text. For
			// example, "1.10" against "1.9" gives 10 - 9, so 1, and "1.2" against "1.2.0" gives
			// -1.
			try {
				int i1 = Integer.parseInt(stoken1);
				int i2 = Integer.parseInt(stoken2);
				val = i1 - i2;
			} catch (NumberFormatException nfe) {
				val = stoken1.compareTo(stoken2);
			}
		} while (val == 0);
		return val / Math.abs(val);
	}

}
