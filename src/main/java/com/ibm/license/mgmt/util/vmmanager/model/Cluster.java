package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cluster of hosts under a Root. equals and hashCode cover only the ModelObject state; deepEquals
 * adds the hosts.
 */
public class Cluster extends ModelObject {
    /**
     * This fields holds the Copyright information for this class
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private final Set<Host> hosts = new HashSet<Host>();

    /**
     * Adds the host, detaches it from a previous parent, then points its parent link here.
     */
    public boolean add(Host host) {
        boolean ret = hosts.add(host);
        if (host.getParent() != this) {
            host.setParent(null);
        }
        host.setParentNoTrigger(this);
        return ret;
    }

    /**
     * The parent link is cleared only if the host was actually held here.
     */
    public boolean remove(Host host) {
        boolean ret = hosts.remove(host);
        if (ret) {
            host.setParentNoTrigger(null);
        }
        return ret;
    }

    public Set<Host> getHosts() {
        return Collections.unmodifiableSet(hosts);
    }

    @Override
    public List<? extends ModelObject> getChildren() {
        return new ArrayList<ModelObject>(hosts);
    }

    /**
     * Only a Root is accepted as parent; null detaches the cluster from its root.
     */
    @Override
    public void setParent(ModelObject parent) {
        if (parent == null) {
            if (this.parent != null) {
                ((Root) this.parent).getClustersNoTrigger().remove(this);
            }
            setParentNoTrigger(null);
        } else if (parent instanceof Root) {
            setParentNoTrigger(parent);
            ((Root) parent).getClustersNoTrigger().add(this);
        } else {
            throw new IllegalArgumentException(String.format("Unknown parent class for the cluster: %s", getExtId()));
        }
    }

    /**
     * True only if equals holds and the hosts match pairwise by deepEquals.
     */
    public boolean deepEquals(Object obj) {
        if (!equals(obj)) {
            return false;
        }
        Set<Host> thisHosts = new TreeSet<Host>(hosts);
        Set<Host> thatHosts = new TreeSet<Host>(((Cluster) obj).getHosts());
        if (thisHosts.size() != thatHosts.size()) {
            return false;
        }
        Iterator<Host> thatHostIter = thatHosts.iterator();
        for (Host thisHost : thisHosts) {
            if (!thisHost.deepEquals(thatHostIter.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Cluster)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("\t[%s] extId=%s,type=%s\n", getClass().getSimpleName(), getExtId(), getType()));
        for (Host host : hosts) {
            builder.append(String.format("%s\n", host));
        }
        return builder.toString();
    }

    /**
     * Direct access to the host set, without updating any parent links.
     */
    Set<Host> getHostsNoTrigger() {
        return hosts;
    }

    /**
     * Rebuilds each host and re-adds it, so the hosts' and their guests' parent links point back
     * here.
     */
    public void rebuild() {
        Set<Host> hosts = new HashSet<Host>(getHosts());
        this.hosts.clear();
        for (Host host : hosts) {
            host.rebuild();
            add(host);
        }
    }
}
