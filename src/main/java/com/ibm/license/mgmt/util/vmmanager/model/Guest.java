/*
 * Models a virtual guest under a Host, with an IP address, a CPU count, an agent id and a running
 * state; it is a leaf with no children. setParent moves the guest between hosts by editing the
 * hosts' guest lists directly, bypassing triggers. The nested State enum maps each state to a text
 * form used for XML binding and to a numeric code. Its lookups fall back to UNKNOWN_STATE_RECEIVED
 * instead of failing.
 */
package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

public class Guest extends ModelObject {

    static final String COPYRIGHT = Copyright.COPYRIGHT;
    private final static String CLASS_NAME = Guest.class.getName();

    public static final String GUEST_ID_NULL_OR_EMPTY = "GUEST_ID_NULL_OR_EMPTY";
    /**
     * Sentinel CPU count of -1 for a guest whose core count is not available. setCPUNum stores
     * whatever it is given, including this value or null.
     */
    public static final Integer GUEST_CPU_CORES_NOT_AVAILABLE = -1;

    /**
     * New guests start in DEFAULT until a real state is set.
     */
    private State state = State.DEFAULT;

    private String ipAddress;
    private Integer cpuNum;
    private Long agentId;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getCPUNum() {
        return cpuNum;
    }

    public void setCPUNum(Integer cpuCoresNum) {
        this.cpuNum = cpuCoresNum;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    @Override
    public List<? extends ModelObject> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public Host getParent() {
        return (Host) super.getParent();
    }

    @Override
    public void setParent(ModelObject parent) {
        // The cast runs before the null checks, so any parent that is not a Host throws
        // ClassCastException, while null passes through to the detach branch.
        Host host = (Host) parent;
        // Detaching only acts when a host is set: the guest is dropped from that host's list and
        // the link is cleared. A null parent with no current parent does nothing.
        if (parent == null && this.parent != null) {
            getParent().getGuestsNoTrigger().remove(this);
            setParentNoTrigger(null);
            return;
        }

        // To attach, the guest leaves its previous host's list, the parent is set and the guest is
        // added straight to the host's list without triggers.
        if (host != null) {
            // Without this removal the guest would stay listed under its old host while pointing
            // to the new one.
            if (this.parent != null) {
                getParent().getGuestsNoTrigger().remove(this);
            }
            setParentNoTrigger(host);
            host.getGuestsNoTrigger().add(this);
        }
    }

    /**
     * Combines the base hash with the same fields that equals checks, so equal guests hash alike.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = HashCodeUtil.hash(hash, getAgentId());
        hash = HashCodeUtil.hash(hash, getCPUNum());
        hash = HashCodeUtil.hash(hash, getIpAddress());
        hash = HashCodeUtil.hash(hash, getState());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Guest)) {
            return false;
        }
        Guest that = (Guest) obj;
        return super.equals(obj)
                && EqualsUtil.areEqual(this.getAgentId(), that.getAgentId())
                && EqualsUtil.areEqual(this.getCPUNum(), that.getCPUNum())
                && EqualsUtil.areEqual(this.getIpAddress(), that.getIpAddress())
                && EqualsUtil.areEqual(this.getState(), that.getState());
    }

    @Override
    public String toString() {
        // The ipAgent label prints agentId, and %d renders a null agent id as the text null.
        return String.format("\t\t\t[%s] extId=%s,ipAgent=%d,cpuNumber=%s,type=%s,ipAddress=%s,state=%s",
                getClass().getSimpleName(), getExtId(), getAgentId(), getCPUNum(), getType(), getIpAddress(),
                getState());
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @XmlType(name = "state")
    @XmlEnum
    public static enum State {
        @XmlEnumValue("default_not_initialized")
        DEFAULT("default_not_initialized", 0),
        @XmlEnumValue("up")
        UP("up", 1),
        @XmlEnumValue("powering_up")
        POWERING_UP("powering_up", 2),
        @XmlEnumValue("reboot_in_progress")
        REBOOT_IN_PROGRESS("reboot_in_progress", 3),
        @XmlEnumValue("restoring_state")
        RESTORING_STATE("restoring_state", 4),
        @XmlEnumValue("migrating")
        MIGRATING("migrating", 5),
        @XmlEnumValue("saving_state")
        SAVING_STATE("saving_state", 6),
        @XmlEnumValue("powering_down")
        POWERING_DOWN("powering_down", 7),
        @XmlEnumValue("wait_for_launch")
        WAIT_FOR_LAUNCH("wait_for_launch", 8),
        @XmlEnumValue("paused")
        PAUSED("paused", 9),
        @XmlEnumValue("suspended")
        SUSPENDED("suspended", 10),
        @XmlEnumValue("image_locked")
        IMAGE_LOCKED("image_locked", 11),
        @XmlEnumValue("unassigned")
        UNASSIGNED("unassigned", 12),
        @XmlEnumValue("not_responding")
        NOT_RESPONDING("not_responding", 13),
        @XmlEnumValue("unknown")
        UNKNOWN("unknown", 14),
        @XmlEnumValue("powered_down")
        POWERED_DOWN("powered_down", 15),
        @XmlEnumValue("down")
        DOWN("down", 16),

        /**
         * Codes 9998 and 9999 sit well above the 0 to 16 range of the regular states.
         */
        NULL_OR_EMPTY_STATE_RECEIVED("null_or_empty_state_received", 9998),
        UNKNOWN_STATE_RECEIVED("unknown_state_received", 9999);

        private String text;
        private int code;

        private State(String text, int code) {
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
         * Scans all constants for the code, so 5 gives MIGRATING. An unmatched code such as 42 is
         * logged and mapped to UNKNOWN_STATE_RECEIVED rather than throwing.
         */
        public static State getInstanceByCode(int code) {
            for (State state : State.values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }

            LT.info(CLASS_NAME, "getInstanceByCode", "Udefined guest state received (code): " + code);
            return UNKNOWN_STATE_RECEIVED;
        }

        /**
         * Compares texts ignoring case, so "UP" gives UP. An unmatched text, including null, is
         * logged and returns UNKNOWN_STATE_RECEIVED, not NULL_OR_EMPTY_STATE_RECEIVED.
         */
        public static State getInstanceByText(String text) {
            for (State state : State.values()) {
                if (state.text.equalsIgnoreCase(text)) {
                    return state;
                }
            }

            LT.info(CLASS_NAME, "getInstanceByText", "Udefined guest state received (text): " + text);
            return UNKNOWN_STATE_RECEIVED;
        }
    }
}
