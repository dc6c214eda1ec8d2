/*
 * Integer codes 0 to 3 name the four slot kinds passed to TenantDataRepo.allocate.
 */
package com.ibm.tenant;

public class SlotType {
    public static final int B32 = 0;
    public static final int B64 = 1;
    public static final int REF = 2;
    public static final int B64_INITSTATUS = 3;
    
    /**
     * One past the highest code above.
     */
    public static final int TOTAL_SLOT_TYPES = 4;
}
