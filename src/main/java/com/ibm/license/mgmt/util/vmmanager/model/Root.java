/*
 * Top of the model tree: holds clusters, hosts that sit directly under it rather than in a
 * cluster, and decommissioning entries, along with the scan date. Each add and remove updates the
 * child's parent link through setParentNoTrigger, so no callback reaches back into this root.
 * equals compares only what ModelObject compares, while deepEquals walks the three child sets in
 * sorted order and compares clusters and hosts deeply. rebuild re-links clusters first and then
 * the hosts still owned by this root.
 */
package com.ibm.license.mgmt.util.vmmanager.model;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Root object
 */
public class Root extends ModelObject {
    /**
     * This fields holds the Copyright information for this class
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * hosts holds only hosts attached straight to the root; toString lists them as not attached to
     * a cluster.
     */
    protected final Set<Cluster> clusters = new HashSet<Cluster>();
    protected final Set<Host> hosts = new HashSet<Host>();
    protected final Set<Decomissioning> decomissions = new HashSet<Decomissioning>();

    /**
     * Stored and returned as the same Date object, so a caller that changes it changes the root's
     * value.
     */
    private Date scanDate;

    public Date getScanDate() {
        return scanDate;
    }

    public void setScanDate(Date scanDate) {
        this.scanDate = scanDate;
    }

    public boolean add(Cluster cluster) {
        boolean ret = clusters.add(cluster);
        // The cluster's parent link is set without telling any earlier parent, and it is set even
        // when the cluster was already a member.
        cluster.setParentNoTrigger(this);
        return ret;
    }

    public boolean remove(Cluster cluster) {
        boolean ret = clusters.remove(cluster);
        // The parent link is cleared only when the element was actually held, so removing a child
        // that belongs elsewhere leaves its link alone.
        if (ret) {
            cluster.setParentNoTrigger(null);
        }
        return ret;
    }

    public Set<Cluster> getClusters() {
        return Collections.unmodifiableSet(clusters);
    }

    /**
     * The host is removed from a previous Cluster or other Root parent. Any other parent type is
     * left untouched, and a host already under this root stays held.
     */
    public boolean add(Host host) {
        boolean ret = hosts.add(host);
        ModelObject prevParent = host.getParent();
        // The check against this root matters: if it were skipped, a host re-added here would be
        // removed from the set it just joined and lose its parent link.
        if (prevParent != null && prevParent != this) {
            if (prevParent instanceof Cluster) {
                ((Cluster) prevParent).remove(host);
            } else if (prevParent instanceof Root) {
                ((Root) prevParent).remove(host);
            }
        }
        host.setParentNoTrigger(this);
        return ret;
    }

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

    public boolean add(Decomissioning decomission) {
        boolean ret = decomissions.add(decomission);
        decomission.setParentNoTrigger(this);

        return ret;
    }

    public boolean remove(Decomissioning decomission) {
        boolean ret = decomissions.remove(decomission);
        if (ret) {
            decomission.setParentNoTrigger(null);
        }

        return ret;
    }

    public Set<Decomissioning> getDecomissions() {
        return Collections.unmodifiableSet(decomissions);
    }

    @Override
    public List<? extends ModelObject> getChildren() {
        // Clusters come first, then hosts, then decommissionings; order inside each group follows
        // HashSet iteration and is unspecified.
        List<ModelObject> children = new ArrayList<ModelObject>(clusters);
        children.addAll(hosts);
        children.addAll(decomissions);
        return children;
    }

    @Override
    public void setParent(ModelObject parent) {
        // The root is always the top of the tree, so every call throws.
        throw new UnsupportedOperationException("Root object does not support setting parent");
    }

    public boolean deepEquals(Object obj) {
        if (!equals(obj)) {
            return false;
        }

        Root that = (Root) obj;
        // sorted copies so both sides are iterated in the same order

        Set<Cluster> thatClusters = new TreeSet<Cluster>(that.getClusters());
        // TreeSet uses natural ordering, so elements must be Comparable; elements that compare as
        // 0 collapse into one, and the size check is on these sorted copies.
        Set<Cluster> thisClusters = new TreeSet<Cluster>(getClusters());
        if (thisClusters.size() != thatClusters.size()) {
            return false;
        }

        Iterator<Cluster> thisClusterIter = thisClusters.iterator();
        Iterator<Cluster> thatClusterIter = thatClusters.iterator();

        // Sizes already matched, so both iterators run out together and elements are paired by
        // sorted position.
        while (thisClusterIter.hasNext() && thatClusterIter.hasNext()) {
            Cluster thisCluster = thisClusterIter.next();
            Cluster thatCluster = thatClusterIter.next();

            if (!thisCluster.deepEquals(thatCluster)) {
                return false;
            }
        }

        Set<Host> thatHosts = new TreeSet<Host>(that.getHosts());
        Set<Host> thisHosts = new TreeSet<Host>(getHosts());
        if (thisHosts.size() != thatHosts.size()) {
            return false;
        }

        Iterator<Host> thisHostIter = thisHosts.iterator();
        Iterator<Host> thatHostIter = thatHosts.iterator();
        while (thisHostIter.hasNext() && thatHostIter.hasNext()) {
            Host thisHost = thisHostIter.next();
            Host thatHost = thatHostIter.next();

            // Host.deepEquals also compares guest sets: hosts h1 and h2 against h1 and h2', where
            // h2' differs only in its guests, fail on the second pair.
            if (!thisHost.deepEquals(thatHost)) {
                return false;
            }
        }

        Set<Decomissioning> thisDecomissions = new TreeSet<Decomissioning>(getDecomissions());
        Set<Decomissioning> thatDecomissions = new TreeSet<Decomissioning>(that.getDecomissions());
        if (thisDecomissions.size() != thatDecomissions.size()) {
            return false;
        }

        Iterator<Decomissioning> thisDecomissionsIter = thisDecomissions.iterator();
        Iterator<Decomissioning> thatDecomissionsIter = thatDecomissions.iterator();
        while (thisDecomissionsIter.hasNext() && thatDecomissionsIter.hasNext()) {
            Decomissioning thisDecomission = thisDecomissionsIter.next();
            Decomissioning thatDecomission = thatDecomissionsIter.next();

            // Decommissionings are compared only with plain equals.
            if (!thisDecomission.equals(thatDecomission)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Root)) {
            return false;
        }

        // Child sets are not compared here; deepEquals does that.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("[%s]\n", getClass().getSimpleName()));

        for (Cluster cluster : clusters) {
            builder.append(String.format("%s\n", cluster));
        }

        // Hosts inside clusters appear in their cluster's text above; this section covers the
        // root's own host set.
        builder.append("Hosts not attached to cluster:\n");
        for (Host host : hosts) {
            builder.append(String.format("%s\n", host));
        }

        builder.append("Decomissionings:\n");
        for (Decomissioning decomission : decomissions) {
            builder.append(String.format("%s\n", decomission));
        }

        return builder.toString();
    }

    /**
     * Direct access to the cluster set, without updating any parent links.
     */
    Set<Cluster> getClustersNoTrigger() {
        return clusters;
    }

    /**
     * Direct access to the host set, without updating any parent links.
     */
    Set<Host> getHostsNoTrigger() {
        // Host.setParent adds itself through this accessor, which bypasses the previous-parent
        // handling in add.
        return hosts;
    }

    /**
     * Direct access to the decomissioning set, without updating any parent links.
     */
    Set<Decomissioning> getDecomissionsNoTrigger() {
        return decomissions;
    }

    public void rebuild() {
        // The locals shadow the fields, hence the explicit this on the sets being cleared.
        Set<Cluster> clusters = new HashSet<Cluster>(getClusters());
        this.clusters.clear();
        for (Cluster cluster : clusters) {
            cluster.rebuild();
            add(cluster);
        }
        Set<Host> hosts = new HashSet<Host>(getHosts());
        this.hosts.clear();
        for (Host host : hosts) {
            // A host whose parent is no longer this root is dropped from the set and not rebuilt.
            if (host.getParent() == this) {
                host.rebuild();
                // The host's parent is this root, so Root.remove runs, finds nothing in the
                // cleared set and returns false; the link is then nulled, and add sees no previous
                // parent and links the host back here.
                host.setParent(null);
                add(host);
            }
        }
    }

}
