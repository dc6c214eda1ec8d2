/*
 * Checks the virtualization model tree: a Root holds clusters, hosts and decomissionings, clusters
 * hold hosts, and hosts hold guests, each child linked back to its parent. Nodes are moved by add,
 * setParent and remove, and the old parent must forget the child while the new one holds it. The
 * tests also compare whole trees field by field, rebuild parent links after they were cleared
 * without triggers, and map the enum types to one another.
 */
package com.ibm.license.mgmt.util.vmmanager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.util.vmmanager.VMManagerConstants.VMManagerType;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModelTreeTest {

	/**
	 * Sets the external id and the VMWARE_V_SPHERE type on any model object and returns it, so
	 * nodes can be built inline.
	 */
	private static <T extends ModelObject> T named(T object, String extId) {
		object.setExtId(extId);
		object.setType(VirtualizationType.VMWARE_V_SPHERE);
		return object;
	}

	private static Guest guest(String extId, String ip) {
		Guest guest = named(new Guest(), extId);
		guest.setIpAddress(ip);
		return guest;
	}

	/** A root with cluster c1 holding host h1 (guests g1, g2), host h2 directly under the root, a decomissioning. */
	private static Root tree(String g2Address) {
		Root root = named(new Root(), "root");
		Cluster cluster = named(new Cluster(), "c1");
		Host h1 = named(new Host(), "h1");
		Host h2 = named(new Host(), "h2");
		root.add(cluster);
		cluster.add(h1);
		root.add(h2);
		h1.add(guest("g1", "10.0.0.1"));
		// The g2 address is the only input, so two trees built from the same address are
		// deep-equal.
		h1.add(guest("g2", g2Address));
		Decomissioning decomissioning = named(new Decomissioning(), "d1");
		decomissioning.setDecomissionType(Decomissioning.DecomissionType.WCA_Z_VM);
		decomissioning.setDecomissionDate(new Date(0L));
		// The decomissioning is linked from the child side only; getDecomissions below shows that
		// setParent also registers it with the root.
		decomissioning.setParent(root);
		return root;
	}

	/**
	 * Asserts that the set holds exactly one element and returns it.
	 */
	private static <T extends ModelObject> T only(Set<T> set) {
		assertEquals(1, set.size());
		return set.iterator().next();
	}

	@Test
	void buildsAndChangesTheTree() {
		Root root = tree("10.0.0.2");
		Cluster c1 = only(root.getClusters());
		Host h1 = only(c1.getHosts());
		Host h2 = only(root.getHosts());
		assertSame(root, c1.getParent());
		assertSame(c1, h1.getParent());
		assertSame(root, h2.getParent());
		assertSame(root, only(root.getDecomissions()).getParent());
		// The root holds c1, h2 and d1, and c1 holds h1: three plus one.
		assertEquals(4, root.getChildren().size() + c1.getChildren().size());

		// a host moves from the cluster to the root, and back to another cluster
		root.add(h1);
		// Adding h1 to the root took it out of c1, so the root now holds both hosts directly.
		assertTrue(c1.getHosts().isEmpty());
		assertSame(root, h1.getParent());
		assertEquals(2, root.getHosts().size());
		Cluster c2 = named(new Cluster(), "c2");
		// setParent on the cluster registers it with the root, just as add does.
		c2.setParent(root);
		c2.add(h1);
		assertSame(c2, h1.getParent());
		// Moving h1 into c2 also removes it from the root's own host set; it is still under the
		// root, but through c2.
		assertFalse(root.getHosts().contains(h1));
		assertEquals(2, root.getClusters().size());

		// adding a host to the root that already holds it keeps it held
		assertFalse(root.add(h2));
		// add returns false for a child already held and leaves the link unchanged.
		assertSame(root, h2.getParent());
		assertTrue(root.getHosts().contains(h2));

		// a guest moves between hosts
		Guest g1 = h1.getVMs().stream().filter(g -> g.getExtId().equals("g1")).findFirst().get();
		h2.add(g1);
		assertSame(h2, g1.getParent());
		assertFalse(h1.getVMs().contains(g1));
		assertTrue(h2.getVMs().contains(g1));
		Guest g2 = only(h1.getVMs());
		// setParent from the child side has the same effect as add on the new parent.
		g2.setParent(h2);
		assertTrue(h1.getVMs().isEmpty());
		assertEquals(2, h2.getVMs().size());

		// removing clears the parent
		h2.remove(g1);
		assertNull(g1.getParent());
		// setParent(null) also removes the host from its parent's set.
		h1.setParent(null);
		assertNull(h1.getParent());
		assertTrue(c2.getHosts().isEmpty());
		c2.setParent(null);
		assertNull(c2.getParent());
		assertFalse(root.getClusters().contains(c2));
		// remove returns true when the child was held.
		assertTrue(root.remove(h2));
		assertNull(h2.getParent());
		// A cluster cannot be placed under a host; setParent throws instead of linking.
		assertThrows(IllegalArgumentException.class, () -> c1.setParent(h2));
	}

	@Test
	void comparesTreesDeeply() {
		// deepEquals compares every field down the tree, so a different guest address makes the
		// trees unequal.
		assertTrue(tree("10.0.0.2").deepEquals(tree("10.0.0.2")));
		assertFalse(tree("10.0.0.2").deepEquals(tree("10.0.0.9")));

		Root other = tree("10.0.0.2");
		only(other.getHosts()).setCpuNumber(8);
		assertFalse(tree("10.0.0.2").deepEquals(other));
		// equals is shallower: a changed host cpu number breaks deepEquals but not equals.
		assertEquals(tree("10.0.0.2"), other);
		// compareTo refuses objects of different classes, even with the same external id.
		assertThrows(IllegalArgumentException.class, () -> named(new Host(), "x").compareTo(named(new Cluster(), "x")));
	}

	@Test
	void rebuildRestoresTheParentLinks() {
		Root root = tree("10.0.0.2");
		Cluster c1 = only(root.getClusters());
		Host h1 = only(c1.getHosts());
		Host h2 = only(root.getHosts());
		// setParentNoTrigger clears only the child's own link and leaves it in the parent's set,
		// which rebuild then reads to restore the links.
		c1.setParentNoTrigger(null);
		h1.setParentNoTrigger(null);
		for (Guest guest : h1.getVMs()) {
			guest.setParentNoTrigger(null);
		}
		root.rebuild();
		assertSame(root, c1.getParent());
		assertSame(c1, h1.getParent());
		assertSame(root, h2.getParent());
		assertTrue(root.getHosts().contains(h2));
		for (Guest guest : h1.getVMs()) {
			assertSame(h1, guest.getParent());
		}
		// Rebuilding restores the links without changing any content.
		assertTrue(root.deepEquals(tree("10.0.0.2")));
	}

	@Test
	void enumsMapNamesNumbersAndEachOther() {
		// getByText matches the exact text, punctuation included, and does not accept a lower-case
		// or other form.
		assertSame(VirtualizationType.KVM_RHEVM, VirtualizationType.getByText("KVM_RHEV-M"));
		assertThrows(IllegalArgumentException.class, () -> VirtualizationType.getByText("vsphere"));
		assertSame(VirtualizationType.KVM_RHEVM, VirtualizationType.getVirtualTypeFromVMManagerType(VMManagerType.KVM_RHEV_M));
		// The OTHER manager type falls back to VMWARE_V_SPHERE.
		assertSame(VirtualizationType.VMWARE_V_SPHERE, VirtualizationType.getVirtualTypeFromVMManagerType(VMManagerType.OTHER));
		for (VMManagerType type : new VMManagerType[] { VMManagerType.WCA, VMManagerType.MICROSOFT_HYPER_V,
				VMManagerType.VMWARE_V_SPHERE, VMManagerType.KVM_RHEV_M }) {
			// For the four listed manager types, the number round-trips through VirtualizationType
			// and findByNum.
			assertEquals(type.getNum(), VirtualizationType.toInteger(VirtualizationType.getVirtualTypeFromVMManagerType(type)));
			assertSame(type, VMManagerType.findByNum(type.getNum()));
		}
		assertEquals(2, VirtualizationType.toInteger(VirtualizationType.WCA_POWER_VM));
		// findByNum accepts TYPE_OTHER_UNKNOWN for OTHER but throws on a number with no type, such
		// as 4.
		assertSame(VMManagerType.OTHER, VMManagerType.findByNum(VMManagerConstants.TYPE_OTHER_UNKNOWN));
		assertThrows(IllegalArgumentException.class, () -> VMManagerType.findByNum(4));
		// The set holds the failed-test status but not the suspended-credentials one.
		assertTrue(VMManagerConstants.testConnectionStatusesSet.contains(VMManagerConstants.STATUS_TESTING_CONNESTION_FAILED));
		assertFalse(VMManagerConstants.testConnectionStatusesSet.contains(VMManagerConstants.STATUS_INVALID_CREDENTIALS_SUSPENDED));
		assertSame(Decomissioning.DecomissionType.WCA_POWER_VM, Decomissioning.DecomissionType.getByType(VirtualizationType.WCA_POWER_VM));
		// Null text and an unknown code both give UNKNOWN_STATE_RECEIVED, while
		// PowerState.getInstanceByText throws on this text.
		assertSame(Host.ConnectionState.UNKNOWN_STATE_RECEIVED, Host.ConnectionState.getInstanceByText(null));
		assertSame(Guest.State.UP, Guest.State.getInstanceByText("UP"));
		assertSame(Guest.State.UNKNOWN_STATE_RECEIVED, Guest.State.getInstanceByCode(17));
		assertThrows(IllegalArgumentException.class, () -> Host.PowerState.getInstanceByText("Powered_On"));
	}
}
