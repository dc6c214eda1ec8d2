/*
 * Runs CmdMessagePrinter's main in-process with System.out captured. The tests check that it
 * prints an id with its bundle text, fills in parameters, and falls back for unknown ids and
 * labels. A missing bundle is run in a child JVM, because that path ends the process with status
 * 1.
 */
package com.ibm.license.mgmt.util.message.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CmdMessagePrinterTest {

	private static final String BUNDLE = "com.ibm.license.mgmt.util.message.LmtMessages";

	/**
	 * Swaps System.out for a buffer during main and restores it in finally even if main throws.
	 * Line separators are turned into \n so the expected strings hold on every platform.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			CmdMessagePrinter.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void printsTheIdAndTheTextOfTheBundleBetweenBlankLines() {
		assertEquals("\nCODDB3008E: The database cannot be accessed.\n\n", run(BUNDLE, "CODDB3008E"));
		assertEquals("\nCODUI4029W: The start date is after the end date.\n\n", run(BUNDLE, "CODUI4029W"));
	}

	@Test
	void fillsInTheParameters() {
		assertEquals("CODDB2001E: A database error occurred: table missing (SQL code -204).",
				CmdMessagePrinter.getMessageString("CODDB2001E", new Object[] { "table missing", "-204" }));
	}

	@Test
	void anUnknownIdStillPrintsTheIdAndAFallbackText() {
		assertEquals("\nNOPE0000E: No text is available for message NOPE0000E\n\n", run(BUNDLE, "NOPE0000E"));
	}

	@Test
	void labelsComeFromTheBundleNamedFirst() {
		// Running main with only the bundle name makes getLabelString read from that bundle; a
		// missing key gives "missing resource:" followed by the key.
		run(BUNDLE);
		assertEquals("The connection pool is full.", CmdMessagePrinter.getLabelString("CODIF6006E"));
		assertEquals("missing resource:nothing", CmdMessagePrinter.getLabelString("nothing"));
	}

	@Test
	void aBundleThatDoesNotExistEndsWithStatusOne() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), CmdMessagePrinter.class.getName(),
				"no.such.Bundle", "CODDB3008E").redirectErrorStream(true).start();
		// The child's output is drained before waitFor so the child cannot block on a full pipe.
		process.getInputStream().readAllBytes();
		assertEquals(1, process.waitFor());
	}
}
