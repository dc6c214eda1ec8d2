/*
 * Holds warning message codes as interface constants, so implementing classes read them
 * unqualified; two of the date names repeat LmtErrorCodes names with different codes.
 */
package com.ibm.license.mgmt.util.message;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Enumerates the warning message codes.
 */
public interface LmtWarningCodes
{
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    public static final String SOFT_INV_DATA_CHANGED = "CODUI4028W";
    
    public static final String START_DATE_AFTER_END_DATE = "CODUI4029W";
    
    public static final String SOFTWARE_INVENTORY_START_DATE_BEFORE_LEFT_BOUNDARY = "CODUI4030W";
    
    public static final String SOFTWARE_INVENTORY_DATE_AFTER_CURRENT_DATE = "CODUI4031W";
    
    public static final String SIMPLE_OR_SHARED_PRODUCTS_SELECTED = "CODUI4032W";
}
