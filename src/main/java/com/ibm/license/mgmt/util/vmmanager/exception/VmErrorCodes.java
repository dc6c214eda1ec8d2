package com.ibm.license.mgmt.util.vmmanager.exception;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Each code is CODVM followed by four digits and E, except VM_MANAGER_MALFORMED_URL, which uses
 * the CODIF prefix. A new code should take the next free number rather than reuse one.
 */
public class VmErrorCodes {
    
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
    * General error occurred.
    */
   public static final String INTERNAL_ERROR = "CODVM0000E";
   
   /**
    * Received VM version string was not in valid format (hyper visor name, release).
    * release format: x.y.z
    */
   public static final String INVALID_VM_VERSION_FORMAT = "CODVM0001E";
   
   /**
    * Connection with managed host failed.
    */
   public static final String COMMUNICATION_ERROR = "CODVM0002E";
   
   /**
    * Invalid user or password for specified managed host.
    */
   public static final String INVALID_CREDENTIALS = "CODVM0003E";
   
   /**
    * When cannot connect to robot with already established connection by querying managed host.
    */
   public static final String COMMUNICATION_ERROR_AFTER_CONNECTING = "CODVM0004E";
   
   /**
    * Querying vmm failed due to bad/invalid url.
    */
   public static final String COMMUNICATION_ERROR_FOR_URL = "CODVM0005E";
   
   /**
    * Hard timeout occurred during vmm synchronization.
    */
   public static final String HARD_TIMEOUT_ERROR = "CODVM0006E";
   
   /**
    * Reserved vmm message code.
    */
   public static final String VM_MANAGER_MALFORMED_URL = "CODIF8197E";
}
