/*
 * Checks the Version utility: the line its main prints, comparisons against the running Java
 * version, and the version log that appears only when tracing is switched on by a system property.
 * Output is captured by swapping System.out or System.err around each call.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.ras.Trc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

	/**
	 * Redirects out or err to a buffer while the action runs and always restores the given
	 * original stream; the caller must pass the stream that matches err.
	 */
	private static String captured(PrintStream original, Runnable action, boolean err) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(buffer, true);
		if (err) {
			System.setErr(stream);
		} else {
			System.setOut(stream);
		}
		try {
			action.run();
		} finally {
			if (err) {
				System.setErr(original);
			} else {
				System.setOut(original);
			}
		}
		return buffer.toString();
	}

	@Test
	void theCommandPrintsTheVersionLine() {
		assertEquals("IBM Java ORB build orb727-20150612.01 version 1727.0" + System.lineSeparator(),
				captured(System.out, () -> Version.main(new String[0]), false));
	}

	@Test
	void comparesWithTheRunningSdk() {
		// Bounds are built from the running feature release so the checks hold on any JDK; a much
		// older version such as 1.4.0 does not count as lower.
		int feature = Runtime.version().feature();
		assertTrue(Version.sdkVersionLowerThan(feature + 1, 0, 0));
		assertTrue(Version.sdkVersionHigherThan(feature - 1, 9, 9));
		assertFalse(Version.sdkVersionLowerThan(1, 4, 0));
		assertFalse(Version.sdkVersionHigherThan(feature + 1, 0, 0));
		// The first short decides here: 0x1400 passes and 0x1310 does not.
		assertTrue(PartnerVersionUtil.isORB14OrGreater((short) 0x1400, (short) 0));
		assertFalse(PartnerVersionUtil.isORB14OrGreater((short) 0x1310, (short) 9));
		Version.checkVersions();
	}

	@Test
	void logsTheVersionsWhenTracingIsOn() {
		// With the property unset nothing is written to err; the property is cleared in finally so
		// later tests start without tracing.
		assertEquals("", captured(System.err, Version::logVersions, true));
		System.setProperty(Trc.ENABLED_PROPERTY, "true");
		try {
			String trace = captured(System.err, Version::logVersions, true);
			assertTrue(trace.contains(Version.FULL), trace);
			assertTrue(trace.contains("IBM CFW level cf-stand-in-1.0"), trace);
			assertTrue(trace.contains("SDK major=" + Runtime.version().feature() + ", minor="), trace);
		} finally {
			System.clearProperty(Trc.ENABLED_PROPERTY);
		}
	}
}
