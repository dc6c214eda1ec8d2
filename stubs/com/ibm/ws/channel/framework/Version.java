/*
 * Stand-in for the channel framework's Version class, which belongs to the application server
 * and is not here: it holds only the level string that com.ibm.rmi.util.Version reports.
 */
package com.ibm.ws.channel.framework;

public class Version {

	public static final String versionString = "cf-stand-in-1.0";
}
