/*
 * Models one decommissioning record, held as a leaf child of a Root. It names a host and a guest
 * by external id and also holds an agent id, a date and a decommission kind. setParent keeps the
 * Root's decommission list in step with the parent link, and hashCode, equals and compareTo each
 * extend the ModelObject base with these fields. The nested DecomissionType maps each kind both to
 * a text label and to a VirtualizationType, and its lookups throw when nothing matches.
 */
package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.CompareUtil;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.util.copyright.Copyright;
import com.ibm.license.mgmt.util.database.DBUtility;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Decomissioning extends ModelObject {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private String hostExtId;
    private String guestExtId;
    private Long agentId;
    private DecomissionType decomissionType;
    private Date decomissionDate;

    public Decomissioning() {
        super();
    }

    @Override
    public List<? extends ModelObject> getChildren() {
        // A decommissioning record is a leaf, so it reports no children.
        return Collections.emptyList();
    }

    /**
     * Detaching (a null parent) removes the record from the current Root's list without triggers
     * and clears the link. Attaching sets the link first and then calls Root.add. A null parent
     * when none is set does nothing, and a parent that is not a Root fails the cast with
     * ClassCastException.
     */
    @Override
    public void setParent(ModelObject parent) {
        Root root = (Root) parent;
        if (parent == null && this.parent != null) {
            ((Root) getParent()).getDecomissionsNoTrigger().remove(this);
            setParentNoTrigger(null);
            return;
        }

        if (root != null) {
            setParentNoTrigger(root);
            root.add(this);
        }
    }

    public Date getDecomissionDate() {
        return decomissionDate;
    }

    public void setDecomissionDate(Date decomissionDate) {
        this.decomissionDate = decomissionDate;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public String getGuestExtId() {
        return guestExtId;
    }
    
    public void setGuestExtId(String guestId) {
        this.guestExtId = guestId;
    }

    public String getHostExtId() {
        return hostExtId;
    }

    public void setHostExtId(String hostId) {
        this.hostExtId = hostId;
    }

    public DecomissionType getDecomissionType() {
        return decomissionType;
    }

    public void setDecomissionType(DecomissionType type) {
        this.decomissionType = type;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The decommission type must be set here, since its text is read directly. agentId prints
        // through %d, which renders a null Long as the text null.
        builder.append(String.format("\t\t[%s] hostExtId=%s,guestExtId=%s, agentId=%d,decomisinDate=%s,decomissionType=%s\n",
                getClass().getSimpleName(), getHostExtId(), getGuestExtId(), getAgentId(), DBUtility.formatDate(getDecomissionDate()),
                getDecomissionType().getText()));
        return builder.toString();
    }

    public enum DecomissionType {
        WCA_V_SPHERE("VMware", VirtualizationType.WCA_V_SPHERE),
        WCA_POWER_VM("pSeries", VirtualizationType.WCA_POWER_VM),
        WCA_Z_VM("zSeries", VirtualizationType.WCA_Z_VM);

        private String text;
        private VirtualizationType type;

        private DecomissionType(String text, VirtualizationType type) {
            this.text = text;
            this.type = type;
        }

        public VirtualizationType getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        /**
         * Returns the first kind whose VirtualizationType equals vType, for example WCA_POWER_VM
         * for VirtualizationType.WCA_POWER_VM. Any type not listed, or null, throws
         * IllegalArgumentException.
         */
        public static DecomissionType getByType(VirtualizationType vType) {
            for (DecomissionType type : values()) {
                if (type.getType().equals(vType)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown virtualization representation");
        }
        
        /**
         * Matching is exact and case-sensitive: "zSeries" gives WCA_Z_VM, but "zseries" or null
         * throws IllegalArgumentException.
         */
        public static DecomissionType getByText(String text) {
            for (DecomissionType type : values()) {
                if (type.getText().equals(text)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown text representation");

        }
    }

    /**
     * Starts from the base hash and folds in the same fields that equals compares, so equal
     * records hash alike.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = HashCodeUtil.hash(hash, getAgentId());
        hash = HashCodeUtil.hash(hash, getExtId());
        hash = HashCodeUtil.hash(hash, getGuestExtId());
        hash = HashCodeUtil.hash(hash, getHostExtId());
        hash = HashCodeUtil.hash(hash, getDecomissionDate());
        hash = HashCodeUtil.hash(hash, getDecomissionType());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Decomissioning)) {
            return false;
        }
        Decomissioning that = (Decomissioning) obj;
        // Requires the base equality to hold and then every field, including extId, to match, with
        // EqualsUtil comparing values that may be null.
        return super.equals(obj)
                && EqualsUtil.areEqual(this.getAgentId(), that.getAgentId())
                && EqualsUtil.areEqual(this.getExtId(), that.getExtId())
                && EqualsUtil.areEqual(this.getGuestExtId(), that.getGuestExtId())
                && EqualsUtil.areEqual(this.getHostExtId(), that.getHostExtId())
                && EqualsUtil.areEqual(this.getDecomissionDate(), that.getDecomissionDate())
                && EqualsUtil.areEqual(this.getDecomissionType(), that.getDecomissionType());
    }

    @Override
    public int compareTo(ModelObject other) {
        // Only records of exactly the same class are comparable; a subclass or another model type
        // throws IllegalArgumentException rather than being ordered.
        if (!this.getClass().equals(other.getClass())) {
            throw new IllegalArgumentException("Can't compare managed objects of different type");
        }
        // Orders first by the base type, then by agent id, guest id, host id, date and finally
        // decommission kind, stopping at the first difference.
        int ret = CompareUtil.compare(getType(), other.getType());
        if (ret != 0) return ret;

        Decomissioning that = (Decomissioning) other;
        ret = CompareUtil.compare(this.getAgentId(), that.getAgentId());
        if (ret != 0) return ret;
        ret = CompareUtil.compare(this.getGuestExtId(), that.getGuestExtId());
        if (ret != 0) return ret;
        ret = CompareUtil.compare(this.getHostExtId(), that.getHostExtId());
        if (ret != 0) return ret;
        ret = CompareUtil.compare(this.getDecomissionDate(), that.getDecomissionDate());
        if (ret != 0) return ret;
        ret = CompareUtil.compare(this.getDecomissionType(), that.getDecomissionType());
        return ret;

    }
}
