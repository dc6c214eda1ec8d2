/*
 * Checks how LmtException and SlmException keep a message id and its parameters, and what they
 * report when nested in each other or built with no id. No message text is looked up here: text,
 * action, explanation and localized message all return the id itself.
 */
package com.ibm.license.mgmt.util.exceptions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class LmtExceptionTest {

	@Test
	void carriesItsIdAndParameters() {
		Object[] params = { "a", 1 };
		SlmException e = new SlmException("CODDB2001E", params);
		assertEquals("CODDB2001E", e.getErrorCode());
		assertEquals("CODDB2001E", e.getTMSID());
		assertArrayEquals(params, e.getTextParameters());
		assertEquals("ERROR", e.getType());
		// getClassCreationName names the class whose code created the exception, this test, not
		// the exception class.
		assertEquals(LmtExceptionTest.class.getName(), e.getClassCreationName());
		assertEquals("CODDB2001E", e.getText());
		assertEquals("CODDB2001E", e.getAction());
	}

	@Test
	void nestedConstructorsCopyTheNestedLmtExceptionsMessage() {
		LmtException nested = new LmtException("CODDB3021E", new Object[] { "x" });
		// An exception wrapping an LmtException takes over the nested id and parameters, dropping
		// its own id; SlmException ignores a given id in the same way.
		LmtException outer = new LmtException("CODDB2001E", nested);
		assertEquals("CODDB3021E", outer.getErrorCode());
		assertArrayEquals(new Object[] { "x" }, outer.getTextParameters());
		assertEquals("CODDB3021E", new SlmException(nested).getTMSID());
		assertEquals("CODDB3021E", new SlmException("ignored", nested).getTMSID());
	}

	@Test
	void aNestedExceptionOfAnotherKindMakesTheIdTheText() {
		// A nested exception of another type keeps the given id.
		SlmException e = new SlmException("CODIF6007E", new SQLException("lost"));
		assertEquals("CODIF6007E", e.getErrorCode());
		assertEquals("CODIF6007E", e.getText());
		assertEquals("CODIF6007E", e.getExplanation());
		assertEquals("CODIF6007E", e.getLocalizedMessage());
	}

	@Test
	void defaultsToTheInternalError() {
		// No id, or a null nested exception, falls back to CODDB3013E.
		assertEquals("CODDB3013E", new LmtException().getErrorCode());
		assertEquals("CODDB3013E", new LmtException((LmtException) null).getErrorCode());
		assertEquals("CODUI4028W", new SlmException("CODUI4028W").getLocalizedMessage());
	}
}
