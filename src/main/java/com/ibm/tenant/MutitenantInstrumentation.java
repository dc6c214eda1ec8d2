/*
 * Gives one tenant its own view of a shared Instrumentation, using the tenant that owns this
 * object when it is built. Each caller transformer is registered with the underlying
 * instrumentation through a wrapper kept in a map, together with a count of how many times it was
 * added. Removal and cleanup use that count to unregister the wrapper the right number of times.
 * Class listing, redefinition and retransformation only touch classes whose loader belongs to this
 * tenant, though listing also shows bootstrap and root-tenant classes. Jars are appended to the
 * system class loader, which all tenants share.
 */
package com.ibm.tenant;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarFile;

import com.ibm.oti.util.Msg;

class MutitenantInstrumentation implements Instrumentation {

	private Instrumentation wrappedInstrumentation;
	/**
	 * Maps each caller transformer to its MutitenantClassFileTransformer wrapper. Keys are matched
	 * by equals and hashCode, and all access is under this object's lock.
	 */
	HashMap transformers = new HashMap();
	private TenantContext myTenant;

	MutitenantInstrumentation(Instrumentation wrappedInstrumentation) {
		this.wrappedInstrumentation = wrappedInstrumentation;
		// The tenant is fixed once at construction and never changes. Every later visibility and
		// ownership check compares against it.
		this.myTenant = TenantContext.getTenantForObject(this);
	}

	/**
	 * Adding without an explicit flag registers the transformer as not able to retransform.
	 */
	public synchronized void addTransformer(ClassFileTransformer transformer) {
		addTransformer(transformer, false);
	}

	public synchronized void addTransformer(ClassFileTransformer transformer,
			boolean canRetran) {
		if (null == transformer) {
			throw new NullPointerException();
		}

		// When the same transformer is added again, its existing wrapper is reused and its count
		// goes up. The wrapper is also registered again with the underlying instrumentation, so
		// after two adds the count is 2 and there are two registrations.
		if (this.transformers.containsKey(transformer)) {
			MutitenantClassFileTransformer wrappedTransformer = (MutitenantClassFileTransformer) this.transformers
					.get(transformer);
			wrappedTransformer.incAddCount();

			this.wrappedInstrumentation.addTransformer(wrappedTransformer,
					canRetran);
		} else {
			MutitenantClassFileTransformer wrappedTransformer = new MutitenantClassFileTransformer(
					transformer);
			wrappedTransformer.incAddCount();
			this.transformers.put(transformer, wrappedTransformer);

			this.wrappedInstrumentation.addTransformer(wrappedTransformer,
					canRetran);
		}
		return;
	}

	public void appendToBootstrapClassLoaderSearch(JarFile newJarFile) {
		/* Currently do the same as add to system */
		appendToSystemClassLoaderSearch(newJarFile);
	}

	public void appendToSystemClassLoaderSearch(final JarFile newJarFile) {
		/* All tenants share the current system class loader */
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		try {
			// getDeclaredMethod looks only at the loader's own class, not its superclasses. If
			// that class lacks the method, the NoSuchMethodException catch below ends the call and
			// no jar is appended.
			final Method addMethod = loader.getClass().getDeclaredMethod(
					"appendToClassPathForInstrumentation", //$NON-NLS-1$
					new Class[] { String.class });
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					addMethod.setAccessible(true);
					return null;
				};
			});
			// The loader is given the jar's name, not the JarFile object.
			addMethod.invoke(loader, new Object[] { newJarFile.getName() });
		} catch (NoSuchMethodException e) {
			// Do nothing - don't need to do anything if there is none to
			// invoke on
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
			// A failure thrown inside the loader method comes back unchecked, carrying the
			// original cause. Argument and access failures are ignored.
			throw new RuntimeException(e.getCause());
		}
	}

	public Class[] getAllLoadedClasses() {
		Class[] rawClasses = this.wrappedInstrumentation
				.getAllLoadedClasses();

		ArrayList filteredClasses = new ArrayList();

		for (int i = 0; i < rawClasses.length; i++) {
			ClassLoader clsLoader = rawClasses[i].getClassLoader();
			if (null == clsLoader) {
				/* Null ClassLoaders?  Probably boostrap so just add and continue*/
				filteredClasses.add(rawClasses[i]);
			} else {
				// Classes from any other tenant's loader are left out of the result.
				TenantContext clsLoaderTenant = TenantContext
						.getTenantForObject(clsLoader);
				if (clsLoaderTenant == this.myTenant
						|| clsLoaderTenant == TenantContext.ROOT_TENANT) {
					/* Classes of this tenant or of the root tenant are visible */
					filteredClasses.add(rawClasses[i]);
				}
			}
		}

		return (Class[]) filteredClasses
				.toArray(new Class[filteredClasses.size()]);
	}

	public Class[] getInitiatedClasses(ClassLoader clsLoader) {
		return this.wrappedInstrumentation.getInitiatedClasses(clsLoader);
	}

	public long getObjectSize(Object obj) {
		return this.wrappedInstrumentation.getObjectSize(obj);
	}

	public boolean isModifiableClass(Class<?> clazz) {

		boolean result = false;

		// Classes with a null loader, or with a root-tenant loader, report false here even though
		// getAllLoadedClasses lists them.
		ClassLoader clsLoader = clazz.getClassLoader();
		if (null != clsLoader) {
			if (TenantContext.getTenantForObject(clsLoader) == this.myTenant) {
				result = this.wrappedInstrumentation.isModifiableClass(clazz);
			}
		}

		return result;
	}

	public boolean isNativeMethodPrefixSupported() {
		return this.wrappedInstrumentation.isNativeMethodPrefixSupported();
	}

	public boolean isRedefineClassesSupported() {
		return this.wrappedInstrumentation.isRedefineClassesSupported();
	}

	public boolean isRetransformClassesSupported() {
		return this.wrappedInstrumentation.isRetransformClassesSupported();
	}

	public void redefineClasses(ClassDefinition... classes)
			throws ClassNotFoundException, UnmodifiableClassException {
		// Every definition is checked before any is applied, so a batch holding one foreign or
		// bootstrap class fails whole and nothing is redefined.
		for (int i = 0; i < classes.length; i++) {
			ClassLoader clsLoader = classes[i].getDefinitionClass()
					.getClassLoader();
			if (null == clsLoader
					|| TenantContext.getTenantForObject(clsLoader) != this.myTenant) {
				throw new UnmodifiableClassException(classes[i].toString());
			}
		}

		this.wrappedInstrumentation.redefineClasses(classes);

		return;

	}

	public synchronized boolean removeTransformer(
			ClassFileTransformer transformer) {
		if (null == transformer) {
			throw new NullPointerException();
		}

		boolean result = false;
		if (this.transformers.containsKey(transformer)) {
			MutitenantClassFileTransformer wrappedTransformer = (MutitenantClassFileTransformer) this.transformers
					.get(transformer);
			// decCount returns how many adds remain. Suppose a transformer was added twice and is
			// removed once: the count drops to 1, the map entry stays, and one underlying
			// registration is removed.
			int remainingInstances = wrappedTransformer.decCount();
			if (0 == remainingInstances) {
				this.transformers.remove(transformer);
			}
			this.wrappedInstrumentation.removeTransformer(wrappedTransformer);
			result = true;
		}
		return result;
	}

	public void retransformClasses(Class<?>... classes)
			throws UnmodifiableClassException {
		for (int i = 0; i < classes.length; i++) {
			ClassLoader clsLoader = classes[i].getClassLoader();
			if (null == clsLoader
					|| TenantContext.getTenantForObject(clsLoader) != this.myTenant) {
				throw new UnmodifiableClassException(classes[i].toString());
			}
		}

		this.wrappedInstrumentation.retransformClasses(classes);

		return;
	}

	public synchronized void setNativeMethodPrefix(
			ClassFileTransformer transformer, String pref) {
		if (null == transformer) {
			throw new NullPointerException();
		}

		// The prefix is set on the wrapper, because only the wrapper is registered with the
		// underlying instrumentation.
		if (this.transformers.containsKey(transformer)) {
			this.wrappedInstrumentation.setNativeMethodPrefix(
					(ClassFileTransformer) this.transformers.get(transformer),
					pref);
		} else {
			throw new IllegalArgumentException(Msg.getString("T0U")); //$NON-NLS-1$
		}
		return;
	}

	/* Unregisters all wrapped transformers from the underlying instrumentation */
	synchronized void cleanup() {
		// Empties the map through the iterator, so removing entries while walking it does not
		// break the iteration.
		Iterator keys = this.transformers.keySet().iterator();
		
		while (keys.hasNext()) {
			Object nextValue = this.transformers.get(keys.next());
			keys.remove();
			// each add registered the wrapper once, so it is removed as often as it was added
			do {
				// The do-while removes at least once. With a count of 2, it removes, decCount
				// gives 1, it removes again, and decCount gives 0, which stops the loop.
				this.wrappedInstrumentation.removeTransformer((ClassFileTransformer)nextValue);
			} while (((MutitenantClassFileTransformer) nextValue).decCount() > 0);
		}
	}
}
