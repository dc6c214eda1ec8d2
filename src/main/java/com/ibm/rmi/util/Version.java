/*
 * Builds the ORB's identity strings and the SDK version numbers once, at class initialization, and
 * exposes them for display, logging and compatibility checks. Static fields initialize in textual
 * order. The build id comes from PartnerVersionUtil and feeds FULL and MAIN. The Java version
 * property is read under privilege and split into four numbers by the static block. The comparison
 * methods read those numbers, and checkVersions uses them to reject a mismatched ORB and SDK
 * pairing.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {
	private static final String CLASS = Version.class.getName();

	public static final String PROJECT_NAME = "IBM Java ORB";

	/**
	 * FULL and MAIN read this field directly, so it must stay declared above them.
	 */
	public static final String BUILD = getBuildId();

	public static final String FULL = PROJECT_NAME + " build " + BUILD;

	public static final String CFW_VERSION = "IBM CFW level "
			+ com.ibm.ws.channel.framework.Version.versionString;

	/**
	 * The major level is printed in hex and the minor in decimal: major 10 with minor 3 gives
	 * "a.3".
	 */
	public static final String PARTNER_VERSION = Integer
			.toHexString(getVersionMajor())
			+ "." + getVersionMinor();

	public static final String MAIN = FULL + " version " + PARTNER_VERSION;

	private static final String sdkFullVersion = (String) AccessController
			.doPrivileged(new PrivilegedAction() {
				public Object run() {
					String r = System.getProperty("java.fullversion");
					if (r != null)
						r = r.replaceAll("\r?\n", Utility.LINE_SEP);
					return r;
				}
			});

	private static final String sdkVersion = (String) AccessController
			.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return System.getProperty("java.version");
				}
			});

	private static final int sdkMajor;

	private static final int sdkMinor;

	private static final int sdkRev;

	private static final long sdkRel;

	static {
		// This block reads sdkVersion, so it must come after that field's declaration. The array
		// holds major, minor, revision and release, in that order.
		long[] sdkNumbers = setSDKComponent(sdkVersion);
		sdkMajor = (int) sdkNumbers[0];
		sdkMinor = (int) sdkNumbers[1];
		sdkRev = (int) sdkNumbers[2];
		sdkRel = sdkNumbers[3];
	}

	private static long[] setSDKComponent(String version) {
		// Leading digits are required. Up to three more digit runs may follow, each after
		// non-digits, and any trailing text is ignored. For example, "1.8.0_292" gives 1, 8, 0,
		// 292, and "11" gives 11, 0, 0, 0.
		Matcher matcher = Pattern.compile(
				"(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*")
				.matcher(version);

		if (matcher.matches()) {
			int major = Integer.parseInt(matcher.group(1));
			int minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher
					.group(2));
			int revision = matcher.group(3) == null ? 0 : Integer
					.parseInt(matcher.group(3));
			long release = matcher.group(4) == null ? 0 : Long
					.parseLong(matcher.group(4));

			return new long[] { major, minor, revision, release };
		} else {
			// This is thrown during class initialization, so a failure here stops the class from
			// loading.
			throw new IllegalStateException("Unable to parse java.version: '"
					+ version + "' - expected format: "
					+ "'major[.minor[.revision[.release]]]'");
		}
	}

	private static String getBuildId() {
		String buildNo = PartnerVersionUtil.ORB_BUILDLEVEL;
		// The build id is rewritten only when it does not start with "orbdev-userlvl" and the
		// major level is exactly 5927. Otherwise it is returned unchanged.
		if (!buildNo.startsWith("orbdev-userlvl")
				&& (PartnerVersionUtil.ORB_MAJOR == 5927)) {
			if (PartnerVersionUtil.ORB_BUILDLEVEL.startsWith("orb80ifx")) {
				// Everything from index 9 onward is kept after the new prefix.
				buildNo = "orb727ifx-" + buildNo.substring(9, buildNo.length());
			} else {
				// Only the last eleven characters are kept after the new prefix.
				buildNo = "orb727-"
						+ buildNo.substring(buildNo.length() - 11, buildNo
								.length());
			}
		}

		return buildNo;
	}

	public static String asString() {
		return FULL;
	}

	public static String getBuildLevel() {
		return BUILD;
	}

	public static short getVersionMajor() {
		return PartnerVersionUtil.getORB_MAJOR();
	}

	public static short getVersionMinor() {
		return PartnerVersionUtil.getORB_MINOR();
	}

	public static boolean sdkVersionLowerThan(int major, int minor, int revision) {
		// Versions are compared by major, then minor, then revision, and release is ignored. For
		// example, an SDK of 1.3.1 against (1, 4, 0) has equal majors and 3 < 4, so the result is
		// true. Equal versions return false here and in sdkVersionHigherThan.
		return (sdkMajor < major)
				|| ((sdkMajor == major) && (sdkMinor < minor))
				|| ((sdkMajor == major) && (sdkMinor == minor) && (sdkRev < revision));
	}

	public static boolean sdkVersionHigherThan(int major, int minor,
			int revision) {
		return (sdkMajor > major)
				|| ((sdkMajor == major) && (sdkMinor > minor))
				|| ((sdkMajor == major) && (sdkMinor == minor) && (sdkRev > revision));
	}

	public static void logVersions() {
		if (Trc.enabled())
			Trc.info(Trc.FINE, FULL, CLASS, "logVersions:199");

		if (Trc.enabled())
			Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:202");

		if (Trc.enabled())
			Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:205");

		if (Trc.enabled())
			Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor), ", minor=",
					Trc.str(sdkMinor), ", revision=", Trc.str(sdkRev),
					", release=", Trc.str(sdkRel), CLASS, "logVersions:210");
	}

	/**
	 * Checks that the ORB level is compatible with the SDK: an ORB of level
	 * 1.4 or greater needs an SDK of at least 1.4.0, an older ORB needs an SDK
	 * below 1.4.0. A mismatch is reported as an INITIALIZE exception.
	 */
	public static void checkVersions() {
		String errorMessage = "";
		short majorVer = getVersionMajor();
		short minorVer = getVersionMinor();
		try {
			errorMessage = "Cannot use ORB '" + Version.getBuildLevel()
					+ "' with JDK '" + sdkVersion + "'";

			// A 1.4-or-later ORB needs an SDK of at least 1.4.0.
			if (PartnerVersionUtil.isORB14OrGreater(majorVer, minorVer)) {
				if (sdkVersionLowerThan(1, 4, 0)) {
					// Fatal error
					System.err.println(errorMessage);
					throw new IllegalStateException(errorMessage);
				}
			} else if (!sdkVersionLowerThan(1, 4, 0)) {
				System.err.println(errorMessage);
				throw new IllegalStateException(errorMessage);
			}
		} catch (IllegalStateException e) {
			Trc.ffdc(e, CLASS, "checkVersions:240");
			// Both mismatch cases end here: an ffdc record is written, then the error is rethrown
			// as INITIALIZE with COMPLETED_NO.
			throw new INITIALIZE(e.toString(), 0x4942F505,
					CompletionStatus.COMPLETED_NO);
		}
	}

	public static void main(String[] args) {
		System.out.println(MAIN);
	}
}
