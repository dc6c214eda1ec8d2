/*
 * Prints console messages built through SlmMessage from a key and parameters, and label strings
 * read from a ResourceBundle kept in shared static state. setMessageBundle must succeed before
 * label lookups, otherwise getResource yields not_found markers. main loads the bundle named by
 * its first argument and prints the message keyed by its second.
 */
package com.ibm.license.mgmt.util.message.edi;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.CmnException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.message.SlmMessage;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class provides utility methods to print the message header and
 * message text.
 */
public class CmdMessagePrinter {
  static final String  COPYRIGHT  = Copyright.COPYRIGHT;
  static final String CLASSNAME = CmdMessagePrinter.class.getName();
  /**
   * Shared by every caller in the JVM; it stays null until setMessageBundle succeeds and is reset
   * to null when loading fails.
   */
  private  static ResourceBundle commandBundle = null;
  private  static String messageBundle = null;
  private  static final String MAINMETHOD = "Main";

  public static void main(String args[])
  {
    try {
      if (args.length > 0) {
        setMessageBundle(args[0]);
        if (args.length > 1) {
          printMessage(args[1],
                       null,
                       CmdMessagePrinter.class.getName(),
                       MAINMETHOD);
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing bundle, ends the process with status 1; with no arguments
      // nothing is printed and the method simply returns.
      System.exit(1);
    }
    return;
  }

  /**
   * Set message bundle name
   * @param messageBundleNamePar
   */
  public static void setMessageBundle(String messageBundleNamePar)
      throws MissingResourceException {
    messageBundle = messageBundleNamePar;
    try {
      commandBundle = ResourceBundle.getBundle(messageBundle);
    } catch (MissingResourceException mre) {
      // Clearing the bundle makes later label lookups fall back to not_found markers instead of
      // using a previously loaded bundle; the exception is still rethrown.
      commandBundle = null;
      LT.error(CLASSNAME, mre);
      throw mre;
    }
    return;
  }

  public static void printMessage(String key,
                                  Object loggingClass,
                                  String methodName)
  {
    printMessage(key, null, loggingClass, methodName);
    return;
  }

  public static void printMessage(String key,
                                  Object[] params,
                                  Object loggingClass,
                                  String methodName)
  {
    String msg = null;
    LT.enter(CLASSNAME, "printMessage(key, params, loggingClass, methodName)");
    msg = getMessageString(key, params);
    System.out.println("\n" + msg + "\n");
    LT.exit(CLASSNAME, "printMessage(key, params, loggingClass, methodName)");
    return;
  }

  public static String getMessageString(String key, Object[] params)
  {
    SlmMessage msg = new SlmMessage (key, params);
    try {
      // Formatting uses the JVM default locale; failures are logged and swallowed, so the result
      // is built from whatever SlmMessage holds afterwards.
      msg.format(Locale.getDefault());
    } catch (CmnException e) {
      LT.error(CLASSNAME, e);
    }
    return msg.getTMSID() + ": " + msg.getText();
  }

  public static String getMessageString(String key)
  {
    return getMessageString(key, null);
  }

  public static String getLabelString(String key, Object[] params)
  {
    return (getResource(key, params));
  }

  public static String getLabelString(String key)
  {
    return (getResource(key, null));
  }

  public static void printLabelString(String key, Object[] params)
  {
    System.out.println(getLabelString(key, params));
  }

  public static void printLabelString(String key)
  {
    System.out.println(getLabelString(key));
  }

  private static String getResource(String name, Object[] params)
  {
    String ret = null;
    try {
      // With no bundle loaded, key "Title" yields "not_found:Title" rather than an exception.
      ret = (commandBundle != null) ? commandBundle.getString(name)
                                    : "not_found:" + name;
    if ((ret != null) && (params != null)) {
        // With params the text is a MessageFormat pattern: "Found {0} items" with new Object[]{5}
        // gives "Found 5 items", and MessageFormat itself turns doubled quotes into single ones.
        MessageFormat msgFormat = new MessageFormat(ret);
        ret = msgFormat.format(params);
      } else {
        // Without params no formatting runs, so doubled quotes are collapsed here by hand to match
        // what MessageFormat would produce.
        if ((ret != null) && (params == null)) 
          // replace double ' to single '
          ret = ret.replaceAll("''","'");
      }
    } catch (MissingResourceException mre) {
      // getString throws for an unknown key; the label then becomes "missing resource:" plus the
      // key instead of the exception propagating.
      LT.error(CLASSNAME, mre);
      ret = "missing resource:" + name;
    }
    return ret;
  }
}
