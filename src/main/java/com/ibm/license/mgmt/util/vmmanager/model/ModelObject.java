package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.CompareUtil;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.license.mgmt.util.HashCodeUtil;
import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.List;

/**
 * Base of the objects of the VM manager model tree: Root, Cluster, Host, Guest and
 * Decomissioning. Each object has an external id, a virtualization type and a parent. equals and
 * hashCode cover the class, the external id and the type, never the parent.
 */
public abstract class ModelObject implements Comparable<ModelObject> {
    /**
     * This fields holds the Copyright information for this class
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    protected ModelObject parent;

    private String extId;

    private VirtualizationType type;

    public ModelObject getParent() {
        return parent;
    }

    /**
     * Sets the parent link only, without adding this object to the parent's children.
     */
    public void setParentNoTrigger(ModelObject parent) {
        this.parent = parent;
    }

    /**
     * Sets the parent and keeps the parent's children in step.
     */
    public abstract void setParent(ModelObject parent);

    public abstract List<? extends ModelObject> getChildren();

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public VirtualizationType getType() {
        return type;
    }

    public void setType(VirtualizationType type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        int hash = getClass().hashCode();
        hash = HashCodeUtil.hash(hash, getExtId());
        hash = HashCodeUtil.hash(hash, getType());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ModelObject that = (ModelObject) obj;
        return EqualsUtil.areEqual(getExtId(), that.getExtId()) && EqualsUtil.areEqual(getType(), that.getType());
    }

    /**
     * Orders objects of the same class by type, then external id.
     */
    @Override
    public int compareTo(ModelObject other) {
        if (!this.getClass().equals(other.getClass())) {
            throw new IllegalArgumentException("Can't compare managed objects of different type");
        }
        int ret = CompareUtil.compare(getType(), other.getType());
        if (ret != 0) {
            return ret;
        }
        return CompareUtil.compare(getExtId(), other.getExtId());
    }
}
