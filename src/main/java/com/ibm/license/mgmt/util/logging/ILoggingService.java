/*
 * Declares a logging contract with five severity levels, from error down to trace, plus an
 * accessor that returns a logging service.
 */
package com.ibm.license.mgmt.util.logging;

/**
 * Interface used for logging service
 * 
 *
 */
public interface ILoggingService
{
    ILoggingService getLoggingService();

    void error(String message);
    
    void warn(String message);

    void info(String message);

    void debug(String message);
    
    void trace(String message);

}
