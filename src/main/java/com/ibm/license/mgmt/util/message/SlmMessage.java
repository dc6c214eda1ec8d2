package com.ibm.license.mgmt.util.message;

import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.exceptions.CmnException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message of the product: its id and parameters, and the text read from the LmtMessages bundle.
 */
public class SlmMessage
{
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** The bundle that holds the text of every message id. */
    public static final String BUNDLE_NAME = "com.ibm.license.mgmt.util.message.LmtMessages";

    private final String key;

    private final Object[] params;

    private String text;

    /**
     * @param key the message id
     * @param params the parameters of the text, may be null
     */
    public SlmMessage(String key, Object[] params)
    {
        this.key = key;
        this.params = params;
        this.text = "No text is available for message " + key;
    }

    /**
     * Reads the text of the message for the locale and fills in its parameters.
     *
     * @param locale the locale of the text
     * @throws CmnException if the bundle or the message id cannot be found; the text stays the
     *             fallback then
     */
    public void format(Locale locale) throws CmnException
    {
        try {
            String pattern = ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
            text = new MessageFormat(pattern, locale).format(params);
        } catch (MissingResourceException e) {
            throw new CmnException("Message " + key + " cannot be formatted: " + e.getMessage());
        }
    }

    public String getTMSID()
    {
        return key;
    }

    public String getText()
    {
        return text;
    }
}
