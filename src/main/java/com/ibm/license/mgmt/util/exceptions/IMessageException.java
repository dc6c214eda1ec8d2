package com.ibm.license.mgmt.util.exceptions;

/**
 * An exception that reports an error code, an explanation and an action.
 */
public interface IMessageException {

	/**
	 * @return the error code
	 */
	public String getErrorCode();

	/**
	 * @return what the error means
	 */
	public String getExplanation();

	/**
	 * @return what to do about the error
	 */
	public String getAction();
}
