package com.ibm.license.mgmt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.util.properties.business.Platform;

import org.junit.jupiter.api.Test;

class VersionsTest {

	@Test
	void comparesVersionsPartByPart() {
		assertEquals(0, Version.compareVersion("7.5.0.10", "7.5.0.10"));
		assertEquals(1, Version.compareVersion("7.10", "7.9"));
		assertEquals(-1, Version.compareVersion("7.5", "7.5.0"));
		assertEquals(-1, Version.compareVersion("10", "9a"));
		assertEquals(1, Version.compareCurrentVersion("8.0"));
	}

	@Test
	void mapsVersionsToTheSupportedOnes() {
		assertEquals(Version.VERSION_7_5_0_10, Version.getVersionMapping(null));
		assertEquals(Version.VERSION_2_2, Version.getVersionMapping("2.2.0.1"));
		assertEquals(Version.VERSION_2_2, Version.getVersionMapping(" 2.3 "));
		assertEquals(Version.VERSION_2_1, Version.getVersionMapping("2.1.5"));
		assertEquals(Version.VERSION_2_3_2, Version.getVersionMapping("2.3.0.30"));
		assertEquals(Version.VERSION_2_3_4, Version.getVersionMapping("2.3.1"));
		assertEquals(Version.VERSION_7_1, Version.getVersionMapping("7.1.0.2"));
		assertEquals(Version.VERSION_7_2_1, Version.getVersionMapping("7.2.1.5"));
		assertEquals(Version.VERSION_7_5, Version.getVersionMapping("7.5.0.9"));
		assertEquals("9.0", Version.getVersionMapping("9.0"));
		assertEquals("1.3.4", Version.removeLastDigit("1.3.4.0"));
		assertEquals("7.5", Version.removeLastDigit("7.5"));
		assertEquals("1.3.4.0", Version.addDigits("1.3.4"));
	}

	@Test
	void parsesProcessorQualifiers() {
		String d = Character.toString((char) 7);
		ProcessorValue value = ProcessorValue.parseQualifier("Intel" + d + d + "x86" + d + "E5", null);
		assertEquals("Intel", value.getVendor());
		assertEquals("", value.getBrand());
		assertEquals("x86", value.getType());
		assertEquals("E5", value.getModel());
		assertEquals("Xeon", ProcessorValue.parseQualifier("Intel" + d + "Core" + d + "x86" + d, "Xeon").getBrand());
		assertEquals(new ProcessorValue(2, "INTEL", "", "X86", "e5", 5L), value);
		assertEquals("M", ProcessorValue.parseQualifier("A:B:C:M", null, ":").getModel());
		assertEquals("", ProcessorValue.parseQualifier("A:B:C::", null, ":").getModel());
		assertSame(ProcessorValue.UNKVALUE, ProcessorValue.parseQualifier(d + d + d, "Xeon"));
		assertSame(ProcessorValue.UNKVALUE, ProcessorValue.parseQualifier(d + d + d + d, null));
	}

	@Test
	void tellsX86AndClusterPlatforms() {
		assertTrue(Platform.isX86("X86_64"));
		assertTrue(Platform.isCluster("cluster"));
		assertFalse(Platform.isX86(null));
		assertFalse(Platform.isX86("ppc64"));
		Platform.setAdditionalX86("vx86,zx86");
		try {
			assertTrue(Platform.isX86("ZX86"));
			assertTrue(Platform.getX86PlatformsCommaDellimited().endsWith("'vx86', 'zx86', 'CLUSTER'"));
		} finally {
			Platform.setAdditionalX86(null);
		}
		assertFalse(Platform.isX86("zx86"));
	}
}
