package com.ibm.license.mgmt.util.constants;

/**
 * Key names for entries in the control table. Each key's text equals its constant's name, and
 * changing the text changes which entry is read. DEFAULT_JNDI_NAME is the exception: it is a JNDI
 * data source name, not a control key. The $NON-NLS-1$ markers tell externalization tools that
 * these strings are not to be translated.
 */
public interface ControlConstants {
    /** 
     * Build version identifier used in software.
     */
    public static final String BUILD_VERSION = "BUILD_VERSION"; // NLS_MARKER //$NON-NLS-1$
    
    /** 
     * Catalog last modified identifier used in control table.
     */
    public static final String CATALOG_LAST_MODIFIED = "CATALOG_LAST_MODIFIED"; // NLS_MARKER //$NON-NLS-1$
    
    /** 
     * VUT last modified identifier used in control table.
     */
    public static final String CHARGE_UNITS_LAST_MODIFIED = "CHARGE_UNITS_LAST_MODIFIED"; // NLS_MARKER //$NON-NLS-1$
    
    /** 
     * Database creation date identifier used in control table.
     */
    public static final String DB_CREATION = "DB_CREATION"; // NLS_MARKER //$NON-NLS-1$
    
    /** 
     * First to reaggregate day identifier used in control table.
     */
    public static final String FIRST_TO_REAGGREGATE_DAY = "FIRST_TO_REAGGREGATE_DAY"; // NLS_MARKER //$NON-NLS-1$  
    
    /** 
     * Last inventory execution time identifier used in control table.
     */
    public static final String LAST_INVENTORY_EXEC_TIME = "LAST_INVENTORY_EXEC_TIME"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * Maximum report length in months identifier used in control table.
     */
    public static final String MAXIMUM_REPORT_LENGTH_IN_MONTHS = "MAXIMUM_REPORT_LENGTH_IN_MONTHS"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * Minimum age of report to delete after a new PVU catalog has been imported, identifier used in control table.
     */
    public static final String SIGNED_REPORT_MINIMUM_AGE_TO_DELETE = "SIGNED_REPORT_MINIMUM_AGE_TO_DELETE"; // NLS_MARKER //$NON-NLS-1$
    
    /** 
     * VUT version identifier used in control table.
     */
    public static final String VUT_VERSION = "VUT_VERSION"; // NLS_MARKER //$NON-NLS-1$

    /**
     * TIER_TABLE_VERSION identifier used in control table.
     */
    public static final String TIER_TABLE_VERSION = "TIER_TABLE_VERSION"; // NLS_MARKER //$NON-NLS-1$
    
    /** 
     * AGENT_SERVER_MAX_OFFSET identifier used in control table.
     */
    public static final String AGENT_SERVER_MAX_OFFSET = "AGENT_SERVER_MAX_OFFSET"; // NLS_MARKER //$NON-NLS-1$

    /** 
     * ADMIN_ID identifier used in control table.
     */
    public static final String ADMIN_ID = "ADMIN_ID"; // NLS_MARKER //$NON-NLS-1$
    
    /*
     * CATALOG_UPDATE_SEQ_NUMBER identifier used in control table.
     */
    public static final String CATALOG_UPDATE_SEQ_NUMBER = "CATALOG_UPDATE_SEQ_NUMBER"; // NLS_MARKER //$NON-NLS-1$

    /**
     * DEFAULT_CUSTOMER_ID identifier used in control table.
     */
    public static final String DEFAULT_CUSTOMER_ID = "DEFAULT_CUSTOMER_ID"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * DEFAULT_DIVISION_ID identifier used in control table.
     */
    public static final String DEFAULT_DIVISION_ID = "DEFAULT_DIVISION_ID"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * SW_SCAN_CONFIG_TIME identifier used in control table.
     */
    public static final String SW_SCAN_CONFIG_TIME = "SW_SCAN_CONFIG_TIME"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * REMOTE_SW_SCAN_CONFIG_TIME identifier used in control table.
     */
    public static final String REMOTE_SW_SCAN_CONFIG_TIME = "REMOTE_SW_SCAN_CONFIG_TIME"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * HW_SCAN_CONFIG_TIME identifier used in control table.
     */
    public static final String HW_SCAN_CONFIG_TIME = "HW_SCAN_CONFIG_TIME"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * FULL_HW_SCAN_CONFIG_TIME identifier used in control table.
     */
    public static final String FULL_HW_SCAN_CONFIG_TIME = "FULL_HW_SCAN_CONFIG_TIME"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * Last data modification identifier used in control table.
     */
    public static final String LAST_DATA_MODIFICATION = "LAST_DATA_MODIFICATION"; // NLS_MARKER //$NON-NLS-1$
    
    /**
     * DEFAULT_JNDI_NAME identifier used to connect to database.
     */
    public static final String DEFAULT_JNDI_NAME = "jdbc/ilmtDB2Connection";
}
