package com.ibm.license.mgmt.util.message;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * The common error codes, shared by the products' error code classes such as LmtErrorCodes.
 */
public interface CmnErrorCodes
{
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
}
