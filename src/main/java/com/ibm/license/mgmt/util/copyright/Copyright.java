package com.ibm.license.mgmt.util.copyright;

/**
 * This class is used to define a copyright notice that should be inlined in all jars etc
 *
 */
public class Copyright {
    
    /**
     * Defines a string that includes copyrights notice. 
     */
    public static transient String COPYRIGHT = "Licensed Materials - Property of Acme Software\n(C)Copyright Acme Software 2012, 2013.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or disclouser\nrestricted by GSA ADP Schedule Contract with Acme Software\n"; //$NON-NLS-1$
}
