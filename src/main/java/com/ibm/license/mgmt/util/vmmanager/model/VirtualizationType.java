package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.vmmanager.VMManagerConstants;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * A type of a virtualization technology
 */
@XmlType(name = "virtual_technology")
@XmlEnum
public enum VirtualizationType {

    /**
     * Each XmlEnumValue equals the constant's text, so XML binding and getByText accept the same
     * strings.
     */
    @XmlEnumValue("VSphere")
    VMWARE_V_SPHERE("VSphere"),
    @XmlEnumValue("Hyper-V")
    MICROSOFT_HYPER_V("Hyper-V"),
    @XmlEnumValue("WCA")
    WCA("WCA"),
    @XmlEnumValue("WCA_VSphere")
    WCA_V_SPHERE("WCA_VSphere"),
    @XmlEnumValue("WCA_P")
    WCA_POWER_VM("WCA_P"),
    @XmlEnumValue("WCA_Z")
    WCA_Z_VM("WCA_Z"),
    @XmlEnumValue("KVM_RHEV-M")
    KVM_RHEVM("KVM_RHEV-M");


    private String text;

    VirtualizationType(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Exact, case-sensitive match. Null or unknown text throws.
     */
    public static VirtualizationType getByText(String text) {
        for (VirtualizationType type : values()) {
            if (type.getText().equals(text)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown text representation");
    }

    /**
     * Gets the virtualization type from VM Manager type.
     * Types without a mapping fall back to VMWARE_V_SPHERE.
     *
     * @param vmmanagerType VM Manager type.
     *
     * @return the matching VirtualizationType
     */
    public static VirtualizationType getVirtualTypeFromVMManagerType(VMManagerConstants.VMManagerType vmmanagerType) {
        // A null argument throws NullPointerException at the switch. The WCA_V_SPHERE,
        // WCA_POWER_VM and WCA_Z_VM types are never returned.
        switch (vmmanagerType) {
            case VMWARE_V_SPHERE:
                return VirtualizationType.VMWARE_V_SPHERE;
            case MICROSOFT_HYPER_V:
                return VirtualizationType.MICROSOFT_HYPER_V;
            case WCA:
                return VirtualizationType.WCA;
            case KVM_RHEV_M:
                return VirtualizationType.KVM_RHEVM;
            default:
                return VirtualizationType.VMWARE_V_SPHERE;

        }
    }

    /**
     * The integer is the VMManagerConstants type, not the ordinal: WCA 0, Hyper-V 1, VSphere 2,
     * KVM 3. The other WCA variants also give 2. A null argument throws NullPointerException.
     */
    public static int toInteger(VirtualizationType type) {
        switch (type) {
            case VMWARE_V_SPHERE:
                return VMManagerConstants.TYPE_V_SPHERE;
            case MICROSOFT_HYPER_V:
                return VMManagerConstants.TYPE_HYPER_V;
            case WCA:
                return VMManagerConstants.TYPE_WCA;
            case KVM_RHEVM:
                return VMManagerConstants.TYPE_KVM_RHEV_M;
            default:
                return VMManagerConstants.TYPE_V_SPHERE;
        }
    }
}
