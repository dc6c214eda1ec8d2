/*
 * Holds fixed codes, display labels and ids for processor qualifiers: stored codes and matching
 * display strings for unknown, unavailable and x86 cluster values, plus the separator placed
 * between qualifier tokens.
 */
package com.ibm.license.mgmt.util.constants;

public final class ProcessorTypeValues {

    public final static char QUALIFIER_SEPARATOR_CHAR = (char)7;
    public final static int QUALIFIER_TOKENS = 4;

    public final static String UNK_VENDOR = "UNK"; //$NON-NLS-1$
    public final static String UNK_BRAND = "UNK"; //$NON-NLS-1$
    /**
     * Unlike the other unknown codes, the unknown type code is "0" rather than "UNK".
     */
    public final static String UNK_TYPE = "0"; //$NON-NLS-1$
    public final static String UNK_MODEL = "UNK"; //$NON-NLS-1$
    public final static String UNK_VENDOR_DISPLAY = "Other"; //$NON-NLS-1$ // NLS_MARKER   
    public final static String UNK_BRAND_DISPLAY = "Other"; //$NON-NLS-1$ // NLS_MARKER 
    public final static String UNK_TYPE_DISPLAY = "One Core"; //$NON-NLS-1$  // NLS_MARKER
    public final static String UNK_MODEL_DISPLAY = "All"; //$NON-NLS-1$ // NLS_MARKER

    public final static String UNAVAIL_VENDOR = "UNAVAIL"; //$NON-NLS-1$
    public final static String UNAVAIL_BRAND = "UNAVAIL"; //$NON-NLS-1$
    public final static String UNAVAIL_TYPE = "UNAVAIL"; //$NON-NLS-1$
    public final static String UNAVAIL_MODEL = "UNAVAIL"; //$NON-NLS-1$
    public final static long UNAVAIL_PVU_PER_CORE = 100;

    public final static String X86CLUSTER_VENDOR = "All"; //$NON-NLS-1$  // NLS_MARKER
    public final static String X86CLUSTER_BRAND = "Cluster"; //$NON-NLS-1$ // NLS_MARKER
    public final static String X86CLUSTER_TYPE = "x86"; //$NON-NLS-1$
    public final static String X86CLUSTER_MODEL = "All"; //$NON-NLS-1$ // NLS_MARKER

    /**
     * The same character as QUALIFIER_SEPARATOR_CHAR held as a one-character String for
     * string-based joining or splitting, so changing the char changes both.
     */
    public final static String AGGREGATION_PROC_VALUE_SEPARETOR =
                Character.toString(QUALIFIER_SEPARATOR_CHAR);

    /**
     * Three distinct ids; the unavailable and cluster ids are negative, which keeps them apart
     * from the positive unknown id.
     */
    public static final long UNKVALUE_ID = 1;
    public static final long UNAVAIL_ID = -1;
    public static final long CLUSTER_ID = -2;
}
