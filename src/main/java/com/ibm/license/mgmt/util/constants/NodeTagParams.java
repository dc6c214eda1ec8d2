package com.ibm.license.mgmt.util.constants;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Placeholders that are replaced with node values when building machine display names.
 * DEFAULT_NODE_TAG expands to "%VENDOR %TYPE %NAME".
 */
public class NodeTagParams {
    /**
     * Copyright string to be inserted in all products to make a copyright notice.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * String to be displayed on machine names for MODEL value.
     */
    public final static String MODEL = "%MODEL"; // NLS_MARKER  //$NON-NLS-1$
    /**
     * String to be displayed on machine names for MACHINE_TYPE value.
     */
    public final static String TYPE = "%TYPE"; // NLS_MARKER //$NON-NLS-1$
    /**
     * String to be displayed on machine names for VENDOR value.
     */
    public final static String VENDOR = "%VENDOR"; // NLS_MARKER //$NON-NLS-1$
    /**
     * String to be displayed on machine names for NAME hostname value.
     */
    public final static String NAME = "%NAME"; // NLS_MARKER //$NON-NLS-1$
    /**
     * String to be displayed on machine names for ID value.
     */
    public final static String ID = "%ID"; // NLS_MARKER //$NON-NLS-1$
    /**
     * default node name tag
     */
    public static final String DEFAULT_NODE_TAG = VENDOR + " " + TYPE + " " + NAME; //$NON-NLS-1$
}
