/*
 * Stand-in for the host JVM's PKCS attributes: the attributes of a certification request. The
 * code passes none, so it holds nothing.
 */
package com.ibm.security.pkcsutil;

public class PKCSAttributes {
}
