/*
 * Models a host machine: its hardware and CPU attributes, its connection and power state, and the
 * set of guests it holds. Guest membership is kept two-way, because add and remove change the
 * guest set and the guest's parent link together. setParent moves the host itself under a Root or
 * a Cluster by writing straight into that parent's host set. equals and hashCode cover only the
 * host's own attributes and what ModelObject compares, and deepEquals also compares guest
 * membership. The nested enums map connection and power states to text and numeric codes for XML
 * binding and lookup.
 */
package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

public class Host extends ModelObject implements Cloneable {
    /**
     * This fields holds the Copyright information for this class
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = Host.class.getName();
    public static final String HOST_ID_NULL_OR_EMPTY = "HOST_ID_NULL_OR_EMPTY";
    /**
     * Both CPU sentinels are -1, a value no real socket or core count can take.
     */
    public static final Integer HOST_CPU_SOCKETS_NOT_AVAILABLE = -1;
    public static final Integer HOST_CPU_CORES_NOT_AVAILABLE = -1;
    public static final String HOST_CPU_DESCRIPTION_NULL_OR_EMPTY = "Unknown CPU information";

    /**
     * Guests held by this host; add and remove keep this set and each guest's parent link in step,
     * and membership follows Guest's equals and hashCode because the set is a HashSet.
     */
    private Set<Guest> vms = new HashSet<Guest>();
    private String vendor;
    private String model;
    private String cpuVendor;
    private String cpuDescription;
    private int cpuNumber;
    private int totalCores;
    private String hostName;
    /**
     * A newly built host counts as connected and powered on until a setter says otherwise.
     */
    private ConnectionState connectionState = ConnectionState.CONNECTED;
    private PowerState powerState = PowerState.POWERED_ON;

    public String getVendor() {
        return this.vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCpuVendor() {
        return this.cpuVendor;
    }

    public void setCpuVendor(String vendor) {
        this.cpuVendor = vendor;
    }

    public String getCpuDescription() {
        return this.cpuDescription;
    }

    public void setCpuDescription(String cpuDescription) {
        this.cpuDescription = cpuDescription;
    }

    public int getCpuNumber() {
        return this.cpuNumber;
    }

    public void setCpuNumber(int cpuNumber) {
        this.cpuNumber = cpuNumber;
    }

    public int getTotalCores() {
        return this.totalCores;
    }

    public void setTotalCores(int totalCores) {
        this.totalCores = totalCores;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(PowerState powerState) {
        this.powerState = powerState;
    }

    /**
     * Returns whether the guest was newly put into this host's set; the guest is still re-parented
     * to this host when it was already a member.
     */
    public boolean add(Guest vm) {
        boolean ret = vms.add(vm);
        // The guest joins this set before its earlier host is told to drop it, and its parent link
        // is written last, so it ends up pointing at this host.
        Host prevHost = vm.getParent();
        if (prevHost != null) {
            prevHost.remove(vm);
        }
        vm.setParent(this);
        return ret;
    }

    /**
     * The guest's parent link is cleared even when it was not in this set; the return value only
     * says whether it was a member.
     */
    public boolean remove(Guest vm) {
        boolean ret = vms.remove(vm);
        vm.setParent(null);
        return ret;
    }

    /**
     * Read-only live view: later changes to the guest set show through, and any attempt to modify
     * it throws UnsupportedOperationException.
     */
    public Set<Guest> getVMs() {
        return Collections.unmodifiableSet(vms);
    }

    @Override
    public List<? extends ModelObject> getChildren() {
        // A fresh list each call, so callers may change it without touching the guest set.
        return new ArrayList<ModelObject>(vms);
    }

    @Override
    public void setParent(ModelObject parent) {
        // Detaching: the current parent drops this host from its own set before the link is
        // cleared.
        if (parent == null && this.parent != null) {
            if (this.parent instanceof Root) {
                ((Root) getParent()).remove(this);
            } else if (this.parent instanceof Cluster) {
                ((Cluster) getParent()).remove(this);
            } else {
                throw new IllegalArgumentException(String.format("Unknown parent class for the host: %s", getHostName()));
            }
            // Clears the link directly as well, so it ends up null even when the parent's remove
            // did not find this host.
            setParentNoTrigger(parent);
        } else if (parent == null) {
            setParentNoTrigger(parent);
        } else if (parent instanceof Root) {
            // Attaching: the host is put into the parent's set through its NoTrigger accessor
            // rather than the parent's add method, so that method's own parent handling is not
            // run.
            setParentNoTrigger(parent);
            ((Root) parent).getHostsNoTrigger().add(this);
        } else if (parent instanceof Cluster) {
            setParentNoTrigger(parent);
            ((Cluster) parent).getHostsNoTrigger().add(this);
        } else {
            // Only Root and Cluster parents are accepted; any other type throws, with the host
            // name in the message.
            throw new IllegalArgumentException(String.format("Unknown parent class for the host: %s", getHostName()));
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Tab-indented so hosts nest under the root and cluster output; the value after
        // coresPerCpu is totalCores, and each guest's own text follows on its own line.
        builder.append(String.format("\t\t[%s] extId=%s,hostname=%s, vendor=%s," +
                                                  "model=%s,procVendor=%s,procDescription=%s," +
                                                  "cpuNumber=%d,coresPerCpu=%d,connectionState=%s,type=%s\n",
                                     getClass().getSimpleName(), getExtId(), getHostName(), getVendor(), getModel(), getCpuVendor(),
                                     getCpuDescription(), getCpuNumber(), getTotalCores(), getConnectionState(), getType()));
        for (Guest vm : vms) {
            builder.append(String.format("%s\n", vm));
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Starts from ModelObject's hash and folds in the same ten attributes equals compares, so
        // equal hosts hash alike; guests are left out of both.
        int hash = super.hashCode();
        hash = HashCodeUtil.hash(hash, getConnectionState());
        hash = HashCodeUtil.hash(hash, getCpuDescription());
        hash = HashCodeUtil.hash(hash, getCpuNumber());
        hash = HashCodeUtil.hash(hash, getCpuVendor());
        hash = HashCodeUtil.hash(hash, getHostName());
        hash = HashCodeUtil.hash(hash, getModel());
        hash = HashCodeUtil.hash(hash, getPowerState());
        hash = HashCodeUtil.hash(hash, getTotalCores());
        hash = HashCodeUtil.hash(hash, getType());
        hash = HashCodeUtil.hash(hash, getVendor());
        return hash;
    }

    public boolean deepEquals(Object obj) {
        if (!equals(obj)) {
            return false;
        }

        // clone is needed to guarantee that both sets are not modified
        Host that = (Host) obj;
        // getVMs gives a read-only view, and removeAll on it would throw, so the other host's
        // guests are copied into a mutable set first.
        Set<Guest> thatGuests = new HashSet<Guest>(that.getVMs());
        Set<Guest> thisGuests = getVMs();

        // Equal sizes plus an empty difference mean the same members: this {a,b} against that
        // {a,c} gives sizes 2 and 2, but {c} is left over, so the result is false.
        boolean result = thisGuests.size() == thatGuests.size();
        thatGuests.removeAll(thisGuests);
        return result && thatGuests.size() == 0;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails this instanceof test and returns false.
        if (!(obj instanceof Host)) {
            return false;
        }

        Host that = (Host) obj;
        // Guests take no part here; deepEquals compares them.
        return super.equals(obj) &&
               EqualsUtil.areEqual(getConnectionState(), that.getConnectionState()) &&
               EqualsUtil.areEqual(getCpuDescription(), that.getCpuDescription()) &&
               EqualsUtil.areEqual(getCpuNumber(), that.getCpuNumber()) &&
               EqualsUtil.areEqual(getCpuVendor(), that.getCpuVendor()) &&
               EqualsUtil.areEqual(getHostName(), that.getHostName()) &&
               EqualsUtil.areEqual(getModel(), that.getModel()) &&
               EqualsUtil.areEqual(getPowerState(), that.getPowerState()) &&
               EqualsUtil.areEqual(getTotalCores(), that.getTotalCores()) &&
               EqualsUtil.areEqual(getType(), that.getType()) &&
               EqualsUtil.areEqual(getVendor(), that.getVendor());
    }

    @Override
    public Object clone() {
        try {
            Host host = (Host) super.clone();
            // super.clone copies fields shallowly, so the clone gets its own guest set; the Guest
            // objects are shared and their parent links still point at this host.
            host.vms = new HashSet<Guest>(vms);
            return host;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because Host implements Cloneable; with assertions disabled the method
            // would return null.
            assert false : "This should never ever happen";
            return null;
        }
    }

    /**
     * Direct access to the guest set, without updating any parent links.
     */
    Set<Guest> getGuestsNoTrigger() {
        // Package-private and returns the live set itself, so callers in this package can change
        // membership in place.
        return vms;
    }

    @XmlType(name = "connection_state")
    @XmlEnum
    public static enum ConnectionState {
        @XmlEnumValue("connected")
        CONNECTED("connected", 0),
        @XmlEnumValue("disconnected")
        DISCONNECTED("disconnected", 1),
        @XmlEnumValue("notResponding")
        NOT_RESPONDING("notResponding", 2),

        @XmlEnumValue("up")
        UP("up", 3),
        @XmlEnumValue("pending_approval")
        PENDING_APPROVAL("pending_approval", 4),
        @XmlEnumValue("connecting")
        CONNECTING("connecting", 5),
        @XmlEnumValue("preparing_for_maintenance")
        PREPARING_FOR_MAINTENANCE("preparing_for_maintenance", 6),
        @XmlEnumValue("maintenance")
        MAINTENANCE("maintenance", 7),
        @XmlEnumValue("initializing")
        INITIALIZING("initializing", 8),
        @XmlEnumValue("installing")
        INSTALLING("installing", 9),
        @XmlEnumValue("reboot")
        REBOOT("reboot", 10),
        @XmlEnumValue("unassigned")
        UNASSIGNED("unassigned", 11),
        @XmlEnumValue("non_operational")
        NON_OPERATIONAL("non_operational", 12),
        @XmlEnumValue("non_responsive")
        NON_RESPONSIVE("non_responsive", 13),
        @XmlEnumValue("down")
        DOWN("down", 14),
        @XmlEnumValue("install_failed")
        INSTALL_FAILED("install_failed", 15),

        @XmlEnumValue("error")
        ERROR("error", 16),

        /**
         * These two codes sit well apart from the contiguous 0 to 16 range of reported states.
         */
        @XmlEnumValue("null_or_empty_state_received")
        NULL_OR_EMPTY_STATE_RECEIVED("null_or_empty_state_received", 9998),
        @XmlEnumValue("unknown_state_received")
        UNKNOWN_STATE_RECEIVED("unknown_state_received", 9999);

        private String text;
        private int code;

        private ConnectionState(String text, int code) {
            this.text = text;
            this.code = code;
        }

        public String getText() {
            return text;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over all constants; a code with no match, such as 17, throws
         * IllegalArgumentException.
         */
        public static ConnectionState getInstanceByCode(int code) {
            for (ConnectionState state : values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            throw new IllegalArgumentException("There is no enum instance wrapping given code: " + code);
        }

        public static ConnectionState getInstanceByText(String text) {
            for (ConnectionState state : values()) {
                // Case-insensitive, so "CONNECTED" matches connected; a null text matches nothing
                // and falls through to the fallback.
                if (state.text.equalsIgnoreCase(text)) {
                    return state;
                }
            }

            LT.info(CLASS_NAME, "getInstanceByText", "Udefined connection state received: " + text);

            // Unmatched text never throws: it is logged and mapped to UNKNOWN_STATE_RECEIVED,
            // including null, which does not map to NULL_OR_EMPTY_STATE_RECEIVED.
            return UNKNOWN_STATE_RECEIVED;
        }

    }

    @XmlType(name = "power_state")
    @XmlEnum
    public static enum PowerState {
        @XmlEnumValue("powered_on")
        POWERED_ON("powered_on", 0),
        @XmlEnumValue("powered_off")
        POWERED_OFF("powered_off", 1),
        @XmlEnumValue("suspended")
        SUSPENDED("suspended", 2),
        @XmlEnumValue("unknown")
        UNKNOWN("unknown", 3);

        private String text;
        private int code;

        private PowerState(String text, int code) {
            this.text = text;
            this.code = code;
        }

        public String getText() {
            return text;
        }

        public int getCode() {
            return code;
        }

        /**
         * Same linear scan as ConnectionState; any code outside 0 to 3 throws.
         */
        public static PowerState getInstanceByCode(int code) {
            for (PowerState state : values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            throw new IllegalArgumentException("There is no enum instance wrapping given code: " + code);
        }

        public static PowerState getInstanceByText(String text) {
            for (PowerState state : values()) {
                // Unlike ConnectionState, the match is case-sensitive and an unmatched or null
                // text throws instead of falling back: "Powered_On" is rejected.
                if (state.text.equals(text)) {
                    return state;
                }
            }

            throw new IllegalArgumentException("There is no enum instance wrapping given text: " + text);
        }
    }

    public void rebuild() {
        // A snapshot is taken before clearing because add changes the guest set while the loop
        // runs.
        Set<Guest> guests = new HashSet<Guest>(getVMs());
        vms.clear();
        for (Guest guest : guests) {
            add(guest);
        }
    }

}
