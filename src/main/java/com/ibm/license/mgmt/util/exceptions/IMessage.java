package com.ibm.license.mgmt.util.exceptions;

import java.util.Date;

/**
 * A message identified by its TMS id, with its text parameters.
 */
public interface IMessage {

	/**
	 * @param msgSource
	 *            the source the message comes from
	 */
	public void setMessageSource(String msgSource);

	/**
	 * @return the message identifier
	 */
	public String getTMSID();

	/**
	 * @return the parameters of the message text, may be null
	 */
	public Object[] getTextParameters();

	/**
	 * @return whether help is available for the message
	 */
	public boolean isHelpAvailable();

	/**
	 * @return when the message was created
	 */
	public Date getCreationDate();

	/**
	 * @return the name of the class that created the message
	 */
	public String getClassCreationName();

	/**
	 * @return the type of the message
	 */
	public String getType();

	/**
	 * @return the text of the message
	 */
	public String getText();
}
