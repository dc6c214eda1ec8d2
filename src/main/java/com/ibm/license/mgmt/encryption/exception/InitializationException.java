package com.ibm.license.mgmt.encryption.exception;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * The encryption services could not be initialised.
 */
public class InitializationException extends Exception {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
