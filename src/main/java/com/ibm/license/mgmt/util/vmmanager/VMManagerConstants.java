/*
 * Groups the integer status and type codes for VM managers, together with arrays and a set of
 * related codes, and an enum that maps each type code to a named constant and back. Status codes
 * and type codes are separate number spaces, so the same value, such as 0 or 1, means different
 * things in each.
 */
package com.ibm.license.mgmt.util.vmmanager;

import com.ibm.license.mgmt.util.CollectionUtils;

import java.util.Set;

public interface VMManagerConstants {

    // statuses
    // wca statuses
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_CONNECTION_FAILED = 2;
    public static final int STATUS_INVALID_CREDENTIALS_ATTEMPTING = 3;
    public static final int STATUS_INVALID_CREDENTIALS_SUSPENDED = -1;
    public static final int STATUS_DUPLICATED_IP = 6;
    public static final int STATUS_INACTIVE = 98;
    public static final int STATUS_UNKNOWN_PROBLEM = 99;
    public static final int STATUS_HARD_TIMEOUT_ERROR = 7;
    // statuses for test connection
    public static final int STATUS_TESTING_CONNESTION = -100;
    public static final int STATUS_TESTING_CONNESTION_SUCCESSFUL = -101;
    public static final int STATUS_TESTING_CONNESTION_FAILED = -102;
    // status groups
    public static final Integer[] TEST_CONNECTION_STATUSES = {STATUS_TESTING_CONNESTION,
            STATUS_TESTING_CONNESTION_SUCCESSFUL, STATUS_TESTING_CONNESTION_FAILED};
    /**
     * Set form of TEST_CONNECTION_STATUSES, built once when the interface is initialised, for
     * membership checks on a status code.
     */
    public static final Set<Integer> testConnectionStatusesSet = CollectionUtils.toSet(TEST_CONNECTION_STATUSES);
    
    //types
    public static final int TYPE_WCA = 0;
    public static final int TYPE_HYPER_V = 1;
    public static final int TYPE_V_SPHERE = 2;
    public static final int TYPE_KVM_RHEV_M = 3;
    public static final int TYPE_OTHER_UNKNOWN = 99;
    
    //status groups
    public static final Integer[] PROBLEM_STATUSES = {STATUS_CONNECTION_FAILED,
            STATUS_INVALID_CREDENTIALS_ATTEMPTING, STATUS_INVALID_CREDENTIALS_SUSPENDED, STATUS_DUPLICATED_IP,
            STATUS_UNKNOWN_PROBLEM, STATUS_HARD_TIMEOUT_ERROR};
    /**
     * TYPE_OTHER_UNKNOWN is not in TYPES, though VMManagerType has a constant for it.
     */
    public static final Integer[] TYPES = {TYPE_WCA, TYPE_HYPER_V, TYPE_V_SPHERE, TYPE_KVM_RHEV_M};

    static public enum VMManagerType {

        VMWARE_V_SPHERE(TYPE_V_SPHERE),
        MICROSOFT_HYPER_V(TYPE_HYPER_V),
        WCA(TYPE_WCA),
        KVM_RHEV_M(TYPE_KVM_RHEV_M),
        OTHER(TYPE_OTHER_UNKNOWN);

        private int num;

        private VMManagerType(int num) {
            this.num = num;
        }

        public int getNum() {
            return num;
        }

        /**
         * Scans every constant for a matching number, so findByNum(3) returns KVM_RHEV_M. A code
         * with no constant, such as 4, throws IllegalArgumentException instead of returning null.
         */
        static public VMManagerType findByNum(int num) {
            for (VMManagerType type : VMManagerType.values()) {
                if (type.getNum() == num) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.format("Unable to find enumeration for value %d", num));
        }
    };
}
