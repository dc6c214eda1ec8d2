package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.StringTokenizer;

/**
 * Provides a single source for getting the release, build, and version number of this LUM build and its
 * plugins.
 * 
 * If you add a new version, make sure you update the following handlers:
 *  - migration handler
 * 
 */
public class Version {
	
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/** Guiven build version. This is that the build will provide
	 * it's properties with.
	 */
	public static final String BUILD_VERSION = "%BUILDVERSION%";
	
	/**
	 * Version placeholder replaced at export time. This is
	 * used by the client to show the correct client version.
	 */
	public static final String STDAS_VERSION = "%VERSION%";
	
	// 
	// Define the versions, if the version is supposed to work with the
	// strings processing you have to define it here.
	//
    public static final String VERSION_1_0 = "1.0";
	public static final String VERSION_1_1 = "1.1";
	public static final String VERSION_1_1_1 = "1.1.1";
	public static final String VERSION_2_1 = "2.1";
	public static final String VERSION_2_2 = "2.2";
	public static final String VERSION_2_3 = "2.3";
	public static final String VERSION_2_3_1 = "2.3.0.10";
	public static final String VERSION_2_3_2 = "2.3.0.20";
	public static final String VERSION_2_3_4 = "2.3.0.40";
	public static final String VERSION_7_1 = "7.1";
	public static final String VERSION_7_1_2 = "7.1.0.2";
	public static final String VERSION_7_2 = "7.2";
	public static final String VERSION_7_2_1 = "7.2.1";
	public static final String VERSION_7_2_2 = "7.2.2";
	public static final String VERSION_7_5 = "7.5";
	public static final String VERSION_7_5_0_10 = "7.5.0.10";
	
	/*
	 * The first part of the version string identifies
	 * the product and release version. Increase only for full release
	 * delivery. The second part identifies the active counter.
	 * Increase for fix pack, IF, anything in between. The third part identifies
	 * a fix before RFE release, 0 means there is no fixes. The forth part 
	 * identifies the RFE version, 0 means there is no RFE. 
	 */
	/** Please set the correct version according to Versioning standard */
	public static final String CURRENT_VERSION = VERSION_7_5_0_10;

	/** no instance!!! */
	private Version() {}

	/**
	 * This method compares the versions provided as parameter.
	 * The check is done according to the LUM versioning standards.
	 * They have to have the same format as setting CURRENT_VERSION.
	 * If there was a change in the stads version scheme this code has to be adapted.
	 * The string comparison only supports the part surrounded by two dots.
	 * 
	 * The versions are going to be compared, in order 0, 1, 2 and 3.
	 * 
	 * @param ver1 The first version to compare
	 * @param ver2 The second version to compare
	 * @return 0 if the ver1 o ver2 are equal, -1 if ver1 < ver2, +1 otherwise
	 */
	public static final int compareVersion(String ver1, String ver2) {
		
		// A null version throws NullPointerException. Repeated dots produce no empty parts.
		StringTokenizer st1 = new StringTokenizer(ver1,".");
		StringTokenizer st2 = new StringTokenizer(ver2,".");
		int val;
		boolean has1 = false;
		boolean has2 = false;
		String stoken1 = null, stoken2 = null;
		do
		{
			has1 = st1.hasMoreElements();
			has2 = st2.hasMoreElements();
			if (!has1 && has2)
			{
				return -1; //ver1 is smaller than ver2
			}
			else if (has1 && !has2)
			{
				return 1; //ver1 is bigger than ver2
			}
			else if (!has1 && !has2)
			{
				return 0; //ver1 equals ver2
			}
			//in this version standard there should always be some letters in between the dots
			stoken1 = st1.nextToken();
			stoken2 = st2.nextToken();
			stoken1 = stoken1.trim().toLowerCase();
			stoken2 = stoken2.trim().toLowerCase();
			// Parts are compared as numbers when both parse. Otherwise the lowercase text is
			// compared, so "10" sorts before "9a".
			try {
				int i1 = Integer.parseInt(stoken1);
				int i2 = Integer.parseInt(stoken2);
				val = i1 - i2;
			}catch (NumberFormatException nfe) {
				//the versions could not be translated into integers, compare as strings
				val = stoken1.compareTo(stoken2);
			}
		}
		while(val == 0);
		
		// val is nonzero here, so the result is exactly -1 or 1.
		return val / Math.abs(val);
	}
	
	/**
	 * compareVersion catches NumberFormatException itself and falls back to comparing text.
	 */
	public static final int compareCurrentVersion(String version) throws NumberFormatException {
		return Version.compareVersion(version,Version.CURRENT_VERSION);
	}

	/**
	 * The method maps the version of the database to the supported identifiers
	 * (There are currently different numbers, 2. and 7. versions)
	 * 
	 * @param providedVersion
	 * @return
	 */
	public static final String getVersionMapping(String providedVersion)
	{
		// This is the case if the migration has not migrated the version yet
		if (providedVersion == null)
			return VERSION_7_5_0_10;
		
		String versionToCompare = providedVersion.trim();

		// check 2.2/2.3 versions
		if (versionToCompare.equals(VERSION_2_3) || providedVersion.startsWith(VERSION_2_2))
		{
			return VERSION_2_2;					
		}
		else if (versionToCompare.startsWith(VERSION_2_1))
		{
			return VERSION_2_1;
		}
		else if (compareVersion(providedVersion,VERSION_2_3)>=0 && compareVersion(providedVersion,VERSION_2_3_4)<0)
		{
			return VERSION_2_3_2;
		}
		else if (compareVersion(providedVersion,VERSION_2_3_4)>=0 && compareVersion(providedVersion,VERSION_7_1)<0)
		{
			return VERSION_2_3_4;
		}
		// check 7.x versions
		else if (compareVersion(providedVersion, VERSION_7_1)>=0 && compareVersion(providedVersion, VERSION_7_2)<0)
		{
			return VERSION_7_1;
		}
		else if (compareVersion(providedVersion, VERSION_7_2)>=0 && compareVersion(providedVersion, VERSION_7_2_1)<0)
		{
			return VERSION_7_2;
		}
		else if (compareVersion(providedVersion, VERSION_7_2_1)>=0 && compareVersion(providedVersion, VERSION_7_2_2)<0)
		{
			return VERSION_7_2_1;
		}
		else if (compareVersion(providedVersion, VERSION_7_2_2)>=0 && compareVersion(providedVersion, VERSION_7_5)<0)
		{
			return VERSION_7_2_2;
		}
		else if (compareVersion(providedVersion, VERSION_7_5)>=0 && compareVersion(providedVersion, VERSION_7_5_0_10)<0)
		{
			return VERSION_7_5;
		}
		else if (compareVersion(providedVersion, VERSION_7_5_0_10)>=0 && compareVersion(providedVersion, VERSION_7_5_0_10)<=0)
		{
			return VERSION_7_5_0_10;
		}
		
		return versionToCompare;
	}

	/**
	 * This method cuts the version string before the first '0' character
	 * (including the preceding separator); a version without '0' is returned unchanged
	 * 
	 * example 1.3.4.0 -> 1.3.4
	 * @param providedVersion
	 * @return
	 */
	public static final String removeLastDigit(String providedVersion){
		if (providedVersion==null) return null;
		
		providedVersion = providedVersion.trim();
		int pos = providedVersion.indexOf('0');
		if (-1!=pos){
			providedVersion = providedVersion.substring(0,pos-1);
		}
		
		return providedVersion;
	}
	
	
	/**
	 * This method pads a two or three digit version string to four digits
	 * 
	 * example 1.3.4 -> 1.3.4.0
	 * @param providedVersion
	 * @return
	 */
	public static final String addDigits(String providedVersion){
		if (providedVersion==null) return null;
		
		providedVersion = providedVersion.trim();
		if (providedVersion.matches("\\d+\\.\\d+")) providedVersion+=".0.0";
		else if (providedVersion.matches("\\d+\\.\\d+\\.\\d+")) providedVersion+=".0";
		
		return providedVersion;
	}
	
	
}
