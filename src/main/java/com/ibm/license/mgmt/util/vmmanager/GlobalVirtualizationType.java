/*
 * Lists hypervisor kinds, each with a display name and an optional regular expression for the UUID
 * form that kind uses.
 */
package com.ibm.license.mgmt.util.vmmanager;

public enum GlobalVirtualizationType {
    HYPER_V("Hyper-V", "^(([0-9a-zA-Z]){4}-){6}([0-9a-zA-Z]){2}$"),
    VM_WARE("VMware", "([0-9a-fA-F]{8})\\-(([0-9a-fA-F]{4})\\-){4}([0-9a-fA-F]{12})"),
    /**
     * Kinds built with null have no UUID pattern, so getUUIDRegex returns null for them and
     * callers must check before compiling it.
     */
    MSVS("MSVS", null),
    INTEGRITY_VM("Integrity VM", null),
    XEN("XEN", null),
    WPAR("WPAR", null),
    KVM("KVM", "^(([0-9a-fA-F]){8}(-([0-9a-fA-F]){4}){3}-([0-9a-fA-F]){12})$"),
    OTHER("OTHER", null);
    
    private String name;
    private String uuidRegex;
    
    private GlobalVirtualizationType(String name, String uuidRegex) {
        this.name = name;
        this.uuidRegex = uuidRegex;
    }

    public String getName() {
        return name;
    }
    
    public String getUUIDRegex() {
        return uuidRegex;
    }
}
