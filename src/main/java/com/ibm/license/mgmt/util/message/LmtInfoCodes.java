package com.ibm.license.mgmt.util.message;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Enumerates the information and confirm message codes.
 */
public interface LmtInfoCodes
{
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String ACTION_CONFIRM_SUCCESSFUL     = "CODUI0076I";
    public static final String ACTION_SUCCESSFUL             = "CODUI0040I"; // NO ERRORS
}
