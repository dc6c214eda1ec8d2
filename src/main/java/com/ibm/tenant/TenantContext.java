package com.ibm.tenant;

import com.ibm.jvm.Dump;
import com.ibm.jvm.InvalidDumpOptionException;
import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Represents a virtual execution context (tenant), within a multitenant VM that runs a subset of code
 * over its own partition (allocation context) of the java heap  
 */
public final class TenantContext extends InternalTenantContext {
	static TenantPermission PERM;

	public static final long ALLOCATION_CONTEXT_STATE_UNBOUND = 0;
	public static final long ALLOCATION_CONTEXT_STATE_BOUND = 1;
	public static final long ALLOCATION_CONTEXT_STATE_UNBINDING = 2;
	private static PostDelegationLoader initializerLoader = null;
	private static Class initializerClass = null;
	private static Runnable initializer = null;
	

	private long _vrc_handle_cpu = 0; 
	private long _vrc_handle_thread_handle = 0;
	private long _vrc_handle_file_read = 0;
	private long _vrc_handle_file_write = 0;
	private long _vrc_handle_file_handle = 0;
	private long _vrc_handle_socket_read = 0;
	private long _vrc_handle_socket_write = 0;
	private long _vrc_handle_socket_handle = 0;
	private long _tenant_handle_map = 0;
	private int DEFAULT_SHUTDOWN_TIMEOUT = 5000;
	
	
	private UncheckedReference<HashMap<Thread,Long>> attachedThreads;
	private long guestCPUNanos = 0;
	
	private static WeakHashMap<String, WeakReference<TenantContext>> tenants;// tenant id to tenant contexts map
	private static List<TenantGlobalListener> globalListeners;
	static class GlobalTenantLock{}
	static final GlobalTenantLock globalTenantLock = new GlobalTenantLock();

	UncheckedReference<List<TenantContextListener>> listeners;
	class TenantContextListenerLock{}
	private final TenantContextListenerLock listenersLock = new TenantContextListenerLock();

	private final String id;
	final TenantConfiguration configuration;
	private volatile UncheckedReference<TenantData> data;
	private volatile int state;
	private UncheckedReference<HashMap<String, Object>> attributes;
	private final TenantContextEvent event = new TenantContextEvent(this);
	private int threadTotal = 0;
	private int daemonThreadTotal = 0;
	private int peakThreadTotal = 0;
	private int totalStartedThreadCount = 0;
	private int exitValue = 0;

	public static final String ROOT_TENANT_ID = "_ROOT_TENANT_";
	public static TenantContext ROOT_TENANT;

	private UncheckedReference<ThreadGroup> mainGroup;

	class TenantContextDestroyLock{}
	final TenantContextDestroyLock destroyLock = new TenantContextDestroyLock();
	private volatile boolean destroyCalled = false;
	private UncheckedReference<ZombieUncaughtExceptionHandler> zombieHandler;

	private native long reclaimHandles();

	private static native long initializeInternal(TenantContext tenant);
	
	
	/*
	 * Implement this in the sidecar connector application. It is invoked on the JVM shutdown
	 * hook so that the sidecar can shutdown client connections. 
	 */
	static native void sidecarShutdownImpl();
	
	private void setMainGroup(ThreadGroup main) {
		mainGroup = new UncheckedReference<ThreadGroup>(main);
	}


	/**
	 * Uncaught exception handle for tenants in the process of being destroyed
	 *
	 */
	private class ZombieUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{
		public void uncaughtException(Thread t, Throwable e) {
			// purposely do nothing to prevent the thread from printing the stack trace
		}		
	}
	
	/**
	 * Calls finalCleanup() when this tenant context is garbage collected.
	 */
	private class TenantContextFinalizer {
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			finalCleanup();
		}
	}
	private TenantContextFinalizer finalizer = new TenantContextFinalizer();

	private long startTime = -1;
	private long stopTime = -1;

	/**
	 * Register for notification of tenant events. The specified listener will be
	 * notified of the events of this tenant context.
	 * @param o an TenantContextListener object, which must not be null.
	 */
	void addListener(TenantContextListener o) {
		checkPermission();
		synchronized (listenersLock) {
			listeners.get().add(o);
		}
	}

	/**
	 * Retrieves the current tenant context for the calling thread.
	 * @return a TenantContext object representing the tenant in which the current
	 * thread is executing, or null if the current thread is not running in a
	 * tenant, or multi-tenant support is not available on the system.
	 */
	public static TenantContext current() {
		return getCurrentImpl();
	}

	/**
	 * Retrieves the current tenant ID for the calling thread.
	 * @return a String ID identifying the tenant in which the current thread is
	 * executing, or null if the current thread is not running in a tenant, or
	 * multi-tenant support is not available on the system.
	 */
	public static String currentTenantID() {
		TenantContext tc = current();
		return (null != tc) ? tc.getID() : null;
	}

	static TenantContext get(String id) {
		checkPermission();
		
		TenantContext tenant = null;
		synchronized (globalTenantLock) {
			WeakReference<TenantContext> tenantRef = tenants.get(id);
			if (null != tenantRef) {
				tenant = tenantRef.get();
			}
		}
		return tenant;
	}
	
	@SuppressWarnings("unchecked")
	static TenantContext[] getAllLive() {
		checkPermission();
		
		ArrayList<TenantContext> allTenants = new ArrayList<TenantContext>();
		WeakReference<TenantContext>[] weakRefArray = new WeakReference[0];
		synchronized (globalTenantLock) {
			// The references are copied under the lock and dereferenced outside it. Collected
			// tenants are skipped.
			weakRefArray = tenants.values().toArray(weakRefArray);
		}
		for (WeakReference<TenantContext> tenantRef : weakRefArray) {
			TenantContext tenant = tenantRef.get();
			// State 4 marks a tenant being destroyed, and such tenants are left out here.
			if (null != tenant && 4 != tenant.getState()) {
				allTenants.add(tenant);
			}
		}
		return allTenants.toArray(new TenantContext[allTenants.size()]);
	}

	@SuppressWarnings("unchecked")
	static TenantContext[] getAll() {
		checkPermission();
		
		ArrayList<TenantContext> allTenants = new ArrayList<TenantContext>();
		WeakReference<TenantContext>[] weakRefArray = new WeakReference[0];
		synchronized (globalTenantLock) {
			weakRefArray = tenants.values().toArray(weakRefArray);
		}
		for (WeakReference<TenantContext> tenantRef : weakRefArray) {
			TenantContext tenant = tenantRef.get();
			if (null != tenant) {
				allTenants.add(tenant);
			}
		}
		return allTenants.toArray(new TenantContext[allTenants.size()]);
	}

	static void checkPermission() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			System.getSecurityManager().checkPermission(PERM);
		}
	}

	static TenantContext create(String id) throws TenantException {
		return create(id, TenantConfiguration.getDefault());
	}

	static TenantContext create(String id, TenantConfiguration configuration) throws TenantException {
		TenantContext context;
		synchronized (globalTenantLock) {
			if (id == null || configuration == null) {
				throw new IllegalArgumentException(Msg.getString("T00")); //$NON-NLS-1$
			}
			checkPermission();
			// An id stays taken while the map holds an entry for it, even if that entry's
			// WeakReference has been cleared.
			if (null != tenants.get(id)) {
				throw new TenantException(Msg.getString("T01", id)); //$NON-NLS-1$
			}
			context = createInternal(id, configuration);
		}
		return context;
	}

	@SuppressWarnings("unchecked")
	private static TenantContext createInternal(String id, TenantConfiguration configuration) throws TenantException {
		TenantContext t;
		synchronized (globalTenantLock) {
			// The creation steps run in order under globalTenantLock. The state becomes 1 before
			// the library initializer runs, so tenant threads started during initialization wait
			// in threadStartHook. The state becomes 2 only after listeners and instrumentation are
			// set up.
			t = new TenantContext(id, configuration);
			setHostTenant(t, t.data.get());
			initializeInternal(t);
			t.setState(1);
			// The initializer is loaded and instantiated once, by the first tenant created, and
			// then run in every new tenant. If loading fails it stays null, so the next creation
			// tries again. The failed tenant is never added to tenants.
			if(null==initializer)
			{
				try {
					initializerLoader = new PostDelegationLoader();
					initializerClass = initializerLoader.loadClass("com.ibm.tenant.ClassLibraryInitializer");
					initializer = (Runnable) initializerClass.newInstance();
				}catch(Throwable cause) {
					throw new TenantException("Fatal Error during initialization", cause);
				}
			}
			t.primitiveRun(initializer);
			// The tenant becomes visible to get and getAll only after the library initializer has
			// run in it.
			tenants.put(id, new WeakReference<TenantContext>(t));
			if (globalListeners != null) {
				Iterator<TenantGlobalListener> i = globalListeners.iterator();
				while (i.hasNext()) {
					i.next().tenantGlobalCreated(t.event);
				}
			}
			
			t.primitiveRun(new Runnable() {
				@Override
				public void run() {
					// The instrumentation wrapper is created while running inside the new tenant.
					t.tenantInstrumentation = new UncheckedReference<MutitenantInstrumentation>(new MutitenantInstrumentation(globalTenantInstrumentation));
				}
			});
			
			t.setState(2);
			triggerVMHookByStateImpl(t.tenantNativeDataRef, t.state, 0);
		}
		return t;
	}

	private static native void triggerVMHookByStateImpl(long nativeDataRef, int stateValue, int exitValue);
	
	static void addGlobalListener(TenantGlobalListener o) {
		checkPermission();
		
		TenantContext listenerContext = TenantContext.getTenantForObject(o);
		// Listeners whose owning tenant is null or is the root tenant are accepted. Any other
		// owner is rejected.
		if(null != listenerContext && !ROOT_TENANT.equals(listenerContext)) {
			throw new RuntimeException("Attempted to add a non ROOT allocated listener to the globalListeners list. listenerContext=" + listenerContext.getID() );
		}
		synchronized (globalTenantLock) {
			globalListeners.add(o);
		}
	}

	static void removeGlobalListener(TenantGlobalListener o) {
		checkPermission();
		synchronized (globalTenantLock) {
			globalListeners.remove(o);
		}
	}

	void removeListener(TenantContextListener o) {
		checkPermission();
		synchronized (listenersLock) {
			listeners.get().remove(o);
		}
	}

	
	private void initializeNonPrimitiveFields() {
		data = new UncheckedReference<TenantData>(TenantDataRepo.createTenantData());
		zombieHandler = new UncheckedReference<ZombieUncaughtExceptionHandler>(new ZombieUncaughtExceptionHandler());
		listeners = new UncheckedReference<List<TenantContextListener>>(new ArrayList<TenantContextListener>(5));
		
	}
	
	static final int FIELD_INIT_STAGE_NON_PRIMITIVE = 0;
	static final int FIELD_INIT_STAGE_HASH_MAPS     = 1;
	/**
	 * Carries a tenant and a stage so field creation can run through primitiveRun inside the
	 * tenant. An unknown stage throws.
	 */
	static class FieldInitializerRunnable implements Runnable{
		TenantContext tenant;
		int initializationStage;
		
		FieldInitializerRunnable(TenantContext tenant, int initializationStage){
			this.tenant = tenant;
			this.initializationStage = initializationStage;
		}
		
		public void run() {
			switch(initializationStage) {
			case FIELD_INIT_STAGE_NON_PRIMITIVE:
				tenant.initializeNonPrimitiveFields();
				break;
			case FIELD_INIT_STAGE_HASH_MAPS:
				tenant.instantiateHashMaps();
				break;	
			default:
				throw new RuntimeException("Unknown initializationStage: " + initializationStage);
			}
		}
		
	}

	/**
	 * Construct a TenantContext.
	 * @param id Tenant identifier
	 * @param configuration Tenant Configuration properties
	 * @throws OutOfMemoryError if the allocation context cannot be bound
	 */
	private TenantContext(String id, TenantConfiguration configuration) {
		this.id = id;
		this.configuration = configuration;
		allocationContextRef = bindToAllocationContext(configuration.getHeapMinimum(), configuration.getHeapMaximum());
		// Zero from the native bind means no allocation context could be bound, and this is
		// reported as OutOfMemoryError.
		if (0 == allocationContextRef) {
			throw new OutOfMemoryError(Msg.getString("T0H", id)); //$NON-NLS-1$
		}

		String tenantWorkingDir = null;
		String externalPid = null;
		Map<String,String> environment = configuration.getEnvironment();
		if (null != environment) {
			tenantWorkingDir = environment.get("externalprocess.workingDirectory");
			externalPid = environment.get("externalprocess.pid");
		}
		tenantNativeDataRef = createTenantNativeDataImpl(id, tenantWorkingDir, externalPid, allocationContextRef);
		
		// This is a reference comparison. Only the ROOT_TENANT_ID constant itself selects the root
		// path; an equal string from elsewhere does not.
		if(ROOT_TENANT_ID == id) {
			initializeNonPrimitiveFields();
		}else {
			// data holds the root tenant's value until initializeNonPrimitiveFields replaces it
			// while running inside the new tenant.
			data=ROOT_TENANT.data;
			try {
				// Fields of a non-root tenant are created while running in that tenant rather than
				// in the caller's.
				primitiveRun(new FieldInitializerRunnable(this,FIELD_INIT_STAGE_NON_PRIMITIVE));
			} catch (TenantException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}	
	
	private native long bindToAllocationContext(long minimumHeap, long maximumHeap);
	
    private native long createTenantNativeDataImpl(String id, String workingDirectory, String externalPid, long allocationContextRef);
    private native void destroyTenantNativeDataImpl(long nativeDataRef);
    private native void unbindFromAllocationContextImpl(long allocationContextRef);
	
	/**
	 * Retrieve the unique identifier for the tenant.
	 * @return The unique identifier for this tenant
	 */
	public String getID() { return id; }
	
	/**
	 * Retrieve the configuration of the tenant. See TenantConfiguration for details.
	 * @return TenantConfiguration
	 */
	TenantConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Retrieve the current TenantState.
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * Update current state of the TenantContext
	 * @param state the new state to be updated
	 */
	private synchronized void setState(int state) {
		this.state = state;
		// State 2 records the start time and state 8 the stop time. notifyAll wakes threads
		// waiting in threadStartHook.
		if(state == 2)
			startTime = System.currentTimeMillis();
		if(state == 8)
			stopTime = System.currentTimeMillis();
		notifyAll();
	}

	TenantData getData() {
		return data.get();
	}

	/**
	 * private getter for the attribute hash map
	 * @return The hash map of string to object
	 */
	private HashMap<String, Object> attributes() { 
		lazilyInitializeHashMaps();
		return attributes.get();
	}
	
	
	/**
	 * Retrieve an attribute of the execution context.
	 * @return Object attribute
	 */
	Object getAttribute(String name) {
		return attributes().get(name);
	}
	

	/**
	 * Get the set of all attribute names associated with this tenant
	 * @return Set<String> all attribute names associated with this tenant
	 */
	Set<String> getAttributeNames() {
		return attributes().keySet();
	}

	/**
	 * Retrieve the time the tenant was started
	 * @return The time the tenant was started
	 */
	long getStartTime() {
		return startTime;
	}

	/**
	 * Retrieve the time the tenant was stopped
	 * @return The time the tenant was stopped
	 */
	long getStopTime() {
		return stopTime;
	}
	
	/**
	 * Store an attribute with the given name and value into the attribute hash map.
	 * A null value removes the attribute.
	 * @param name Unique identifier for the attribute
	 * @param o Object which the attribute maps to
	 */
	void setAttribute(String name, Object o) {
		if (o == null) {
			attributes().remove(name);
		} else {
			attributes().put(name, o);
		}
	}

	/**
	 * Remove the attribute with the specified name from the hash map.
	 * @param name Unique identifier for the attribute
	 */
	void removeAttribute(String name) {
		attributes().remove(name);
	}
	
	/**
	 * Pre register a thread to the tenant
	 * @param registerThread The thread to be pre registered
	 * @throws TenantException if the tenant has already been finalized
	 */
	@SuppressWarnings("rawtypes")
	synchronized void preRegisterThread(Thread registerThread) throws TenantException {
		if (state == 8) {
			throw new TenantException(Msg.getString("T02", id)); //$NON-NLS-1$
		}

		int i = 0;
		// Listeners are told in order. If one throws, only those already told get
		// tenantContextAttachAborted; the listener that threw does not. Their own failures are
		// ignored so every one of them is tried.
		TenantContextListener[] notifyList = getListenersArray();
		try {
			for (i = 0; i < notifyList.length; i++) {
				notifyList[i].tenantContextAboutToAttach(event, registerThread);
			}
		} catch (Throwable e) {
			for (int j = 0; j < i; j++) {
				try {
					notifyList[j].tenantContextAttachAborted(event, registerThread);
				} catch (Throwable t) {
				}
			}
			// RuntimeExceptions pass through unchanged. Checked exceptions and Errors are wrapped
			// in TenantRuntimeException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new TenantRuntimeException(e);
		}
		
		// The pending count is raised only after every listener has accepted the attach.
		pendingAttach(registerThread);
	}

	/**
	 * Variable to count started but not yet registered threads 
	 * This is needed since we have to add a thread to the tenant
	 * before letting it do its thing but it also needs to be prevented
	 * from entering the tenant if the tenant gets destroyed before it starts.
	 */
	private long pendingAttaches = 0;

	synchronized void pendingAttach(Thread t) {
		pendingAttaches++;
	}

	synchronized void pendingAttachComplete(Thread t) {
		if (0 == pendingAttaches) {
			// Zero here means there were more completes than pendingAttach calls. The bookkeeping
			// is out of balance, so this fails hard instead of going negative.
			throw new InternalError("Invalid pendingAttach count"); //$NON-NLS-1$
		}
		pendingAttaches--;
		ifDestroyedCompleteDestroyIfNoRemainingThreads();
	}

	void registerAborted(Thread registerThread) {
		@SuppressWarnings("rawtypes")
		TenantContextListener[] notifyList = getListenersArray();
		try {
			for (@SuppressWarnings("rawtypes") TenantContextListener listener : notifyList) {
				listener.tenantContextAttachAborted(event, registerThread);
			}
		} catch (Throwable e) {
		}
		pendingAttachComplete(registerThread);
	}


	/**
	 * Registers the current thread as attached to this tenant
	 */
	@SuppressWarnings("rawtypes")
	private synchronized void registerAttachedThread() throws TenantException {
		
		if (state == 8) {
			throw new TenantException(Msg.getString("T02", id)); //$NON-NLS-1$
		}
		Thread registerThread = Thread.currentThread();	
		
		// This stores the thread's CPU time at attach. On unregister, the difference is added to
		// guestCPUNanos. getCPUNanos adds the running difference for threads still attached.
		attachedThreads().put(registerThread, VM.updateThreadCPUTime());
		
		if (registerThread.isDaemon()) {
			daemonThreadTotal++;
		} else {
			threadTotal++;
		}
		if (daemonThreadTotal + threadTotal > peakThreadTotal) {
			peakThreadTotal = daemonThreadTotal + threadTotal;
		}
		totalStartedThreadCount++;

		// This consumes the pending attach left by preRegisterThread or pendingAttach. Calling
		// this method without one throws InternalError. The state 8 check above runs first, so a
		// finalized tenant leaves the count untouched.
		pendingAttachComplete(registerThread);
		
		TenantContextListener[] listenersArray = getListenersArray();
		for (TenantContextListener listener : listenersArray) {
			try {
				listener.tenantContextAttached(event);
			} catch (Throwable t) {
			}
		}
			
	}

	private synchronized void internalUnregisterThread() {
		internalUnregisterThread(true);
		ifDestroyedCompleteDestroyIfNoRemainingThreads();
	}

	private synchronized void unregisterAttachedThread() {
		internalUnregisterThread(false);
		ifDestroyedCompleteDestroyIfNoRemainingThreads();
	}

	@SuppressWarnings("rawtypes")
	private synchronized void internalUnregisterThread(boolean checkCurrent) {
		// This form is used from threadEndHook. It does nothing when the thread's current tenant
		// is not this one, so an ending thread never decrements another tenant's counts.
		if (checkCurrent && !this.equals(current())) {
			return;
		}
		Thread currentThread = Thread.currentThread();
		Long initialCPU_L = attachedThreads().remove(currentThread);
		if(null != initialCPU_L) {
			long initialCPU = initialCPU_L.longValue();
			long finalCPU = VM.updateThreadCPUTime();
			// Example: a thread attached at 2,000,000 ns of CPU that leaves at 5,000,000 ns adds
			// 3,000,000 ns to guestCPUNanos.
			guestCPUNanos += finalCPU - initialCPU;
		}		
		if (currentThread.isDaemon()) {
			daemonThreadTotal--;
		} else {
			threadTotal--;
		}
		
		TenantContextListener[] listenersArray = getListenersArray();
		for (TenantContextListener listener : listenersArray) {
			try {
				listener.tenantContextDetached(event);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Destroy the tenant by triggering tenant shutdown hook and then interrupting all the attached threads.
	 * 
	 * @param bIsRunShutdownHook flag indicating whether the shutdown hook needs to be run.
	 * @throws TenantException 
	 */
	void destroy(boolean bIsRunShutdownHook) throws TenantException {
		checkPermission();
				
		synchronized (this) {
			// This is set before the state checks, so even a rejected call makes
			// destroyAlreadyCalled return true.
			destroyCalled=true;
			// State 4 means a destroy is already under way, 8 means the tenant was finalized, and
			// 1 means creation has not finished. Each of these is rejected.
			if (state == 4) {
				throw new TenantException(Msg.getString("T06", id)); //$NON-NLS-1$
			}
			if (state == 8) {
				throw new TenantException(Msg.getString("T07", id)); //$NON-NLS-1$
			}
			if (state == 1) {
				throw new TenantException(Msg.getString("T0D", id)); //$NON-NLS-1$
			}

			setState(4);
		}
		
		/*
		 * Get the destroy timeout value set by the user. If none is set then use the default value
		 */	
		int shutdownTimeout = DEFAULT_SHUTDOWN_TIMEOUT;
		try {
			if(null != configuration.getProperties()) {
				String shutdownTimeoutString = configuration.getProperties().getProperty("com.ibm.tenant.shutdowntimeout");
				if(null != shutdownTimeoutString) {
					shutdownTimeout = Integer.parseInt(shutdownTimeoutString);
				}
			}	
		} catch (Exception e) {
			// ignore, keep the default timeout
		}
		
		if(bIsRunShutdownHook) {
			// The sidecar shutdown runs on its own thread inside the tenant, so a hung hook delays
			// destroy by at most shutdownTimeout milliseconds.
			Thread shutdownThread = new Thread() {
				public void run() {
					try {
						primitiveRun(new Runnable() {
							@Override
							public void run() {
								sidecarShutdownImpl();
							}
						});
					} catch (TenantException te) {
					}
				}
			};
			shutdownThread.start();
			try {
				shutdownThread.join(shutdownTimeout);
			} catch (InterruptedException e) {
			}
		}
		
		synchronized (this) {
			primitiveRun(new Runnable() {
				@Override
				public void run() {
					tenantInstrumentation.get().cleanup(); // remove all instrumentations added
				}
			});

			@SuppressWarnings({ "unchecked", "rawtypes" })
			Thread[] threads = primitiveRun(new ParameterizedRunnable<Thread[],Void>(){
				@Override
				public Thread[] run(Void runnableData) {
					return attachedThreads().keySet().toArray(new Thread[attachedThreads().keySet().size()]);
				}},null);
			// The zombie handler is installed before the interrupts. Exceptions that the
			// interrupts cause in tenant threads then end silently instead of printing stack
			// traces.
			for (Thread t : threads) {
				t.setUncaughtExceptionHandler(zombieHandler.get());
			}
			reclaimHandles();
			for (Thread t : threads) {
				t.interrupt();
			}
		}

		TenantContextListener[] listenersArray = primitiveRun(new ParameterizedRunnable<TenantContextListener[],Void>(){
			@Override
			public TenantContextListener[] run(Void runnableData) {
				return getListenersArray();
			}},null);
		for (TenantContextListener listener : listenersArray) {
			try {
				listener.tenantContextDestroyed(event);
			} catch (Throwable t) {
			}
		}
		

		synchronized (this) {
			synchronized (globalTenantLock) {
				Iterator<TenantGlobalListener> i = globalListeners.iterator();
				while (i.hasNext()) {
					try {
						i.next().tenantGlobalDestroyed(event);
					} catch (TenantException te) {
						
					}
				}
			}
		
			triggerVMHookByStateImpl(tenantNativeDataRef, state, getExitValue());
		}
		
		// This runs outside the synchronized blocks. Attached threads must be able to take this
		// tenant's monitor while they unregister.
		asyncDestroyTenant(shutdownTimeout);
	}
	
	
	/*
	 * If threads are still attached, starts a thread in the root tenant that waits
	 * for them to finish and forces them out once the timeout is reached.
	 */
	private void asyncDestroyTenant(final int destroyTimeout) throws TenantException {
		// This covers the case where no thread is attached, so the context can be unbound right
		// away.
		ifDestroyedCompleteDestroyIfNoRemainingThreads();

		int attachedTenantThreads = 0;
		synchronized (this) {
			attachedTenantThreads = (threadTotal + daemonThreadTotal);
		}
		if (0 != attachedTenantThreads) {
			final TenantContext context = this;

			ROOT_TENANT.primitiveRun(new ParameterizedRunnable<Void,TenantContext>(){

				public Void run(TenantContext unused) {
					// The waiting thread is created while running in the root tenant, so it
					// belongs to the root tenant rather than the one being destroyed. The check in
					// run enforces this.
					new Thread(new Runnable() {
						public void run() {
							TenantContext currentContext = current();
							if(ROOT_TENANT != currentContext) {
								throw new RuntimeException("Attempted to destroy tenant from non-root context: " + currentContext);
							}			
							destroyTenantThreads(context, destroyTimeout);					
						}				
					}).start();
					return null;
				}}, this);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private static void destroyTenantThreads(final TenantContext context, final int destroyTimeout) {
		long start = System.nanoTime();
		
		// Milliseconds to nanoseconds, for example 5000 ms gives 5,000,000,000 ns.
		long timeout = destroyTimeout * 1000000L;
		for (long delta = 0; delta < timeout; delta = System.nanoTime() - start) {
			try {
				Thread[] interruptedAttachedTenantThreads = null;
				synchronized (context) {
					if (0 != context.threadTotal + context.daemonThreadTotal) {
						interruptedAttachedTenantThreads = context.primitiveRun(new ParameterizedRunnable<Thread[],TenantContext>(){
							@Override
							public Thread[] run(TenantContext tenant) {
								return tenant.getAttachedThreads();
							}}, context);
					}
				}

				if ((null == interruptedAttachedTenantThreads) || (0 == interruptedAttachedTenantThreads.length)) {
					break;
				}
				
				// wait briefly on the first remaining thread
				interruptedAttachedTenantThreads[0].join(100);
			} catch (InterruptedException ie) {
				if (TenantGlobals.isDebugEnabled()) {
					VM.tenantDebug("Unexpected interrupt exception: " + ie + " tenant: " + context); //$NON-NLS-1$
				}
			} catch (TenantException e) {
				if (TenantGlobals.isDebugEnabled()) {
					VM.tenantDebug("Unexpected tenant exception : " + e + " tenant: " + context); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		try {
			synchronized (context) {
				if (0 != context.threadTotal + context.daemonThreadTotal) {
					Thread[] attachedTenantThreads = context.primitiveRun(new ParameterizedRunnable<Thread[],TenantContext>(){
						@Override
						public Thread[] run(TenantContext tenant) {
							return tenant.getAttachedThreads();
						}}, context);

					for (Thread t : attachedTenantThreads) {
						// Threads still attached after the deadline are made to throw
						// TenantDestroyException asynchronously. runThread does not report that
						// exception as uncaught.
						CodeInjector.signalAsyncEvent(t, new Runnable() {

							public void run() {
								AccessController.doPrivileged(new PrivilegedAction<Void>() {
									public Void run() {
										throw new TenantDestroyException();
									}
								});
							}
						});
					}
				}
			}
		} catch (TenantException e) {
			if (TenantGlobals.isDebugEnabled()) {
				VM.tenantDebug("Unexpected tenant exception : " + e + " tenant: " + context); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Destroy the tenant by triggering tenant shutdown hook and then interrupting all the attached threads.
	 * 
	 * @throws TenantException 
	 */
	void destroy() throws TenantException {
		destroy(true);
	}
	
	/**
	 * Has destroy been called on this tenant
	 */
	synchronized boolean destroyAlreadyCalled(){
		return destroyCalled;
	}
	
	/**
	 * Called from finalizer when tenent object becomes dead
	 */
	synchronized void finalCleanup() {
		// no guarantee that the root tenant finalizer is called.
		if (this != TenantContext.ROOT_TENANT) {
			destroyTenantNativeDataImpl(tenantNativeDataRef);
			setState(8);
		}
	}
	
	/**
	 * Unbinds the allocation context once a destroyed tenant has no attached or pending threads left
	 */
	private synchronized void ifDestroyedCompleteDestroyIfNoRemainingThreads() {
		// The allocation context is unbound only once destroy has moved the state to 4, no thread
		// is attached, and no attach is in flight. Whichever thread leaves last triggers it.
		if (state == 4 && attachedThreads().isEmpty() && 0 == pendingAttaches) { 
			unbindFromAllocationContextImpl(allocationContextRef);
			if(TenantGlobals.isDebugEnabled()){
				VM.dumpString("Last thread: "+Thread.currentThread().getName()+" reclaimed "+this.getID()+"' native data.\n"); //$NON-NLS-1$
			}
		}
	}	
	
	/**
	 * Lazily initialize the hash maps assumes one is null if and only if the other is null
	 */
	@SuppressWarnings("unchecked")
	private void lazilyInitializeHashMaps() {
		if (null == attachedThreads || null == attributes ) { 
			// Maps for a non-root tenant are created while running inside that tenant. The root
			// tenant creates them directly.
			if(this==ROOT_TENANT) {
				instantiateHashMaps();
			}else {
				try {
					primitiveRun(new FieldInitializerRunnable(this,FIELD_INIT_STAGE_HASH_MAPS));
				} catch (TenantException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}			
		}
	}

	synchronized private void instantiateHashMaps() {
		// The null check is repeated under the monitor, so concurrent first callers create the
		// maps only once. Both maps are always assigned together, which is why checking
		// attachedThreads alone is enough.
		if (null == attachedThreads){
			attachedThreads = new UncheckedReference<HashMap<Thread,Long>>(new HashMap<Thread,Long>());
			attributes = new UncheckedReference<HashMap<String, Object>>(new HashMap<String, Object>(0));
		}
	}

	
	@SuppressWarnings("unchecked")
	HashMap<Thread,Long> attachedThreads() { 
		lazilyInitializeHashMaps();
		return attachedThreads.get();
	}

	synchronized Thread[] getAttachedThreads() {
		return attachedThreads().keySet().toArray(new Thread[attachedThreads.get().size()]);
	}

	
	synchronized int getNonDaemonThreadTotal() {
		return threadTotal;
	}
	
	synchronized Thread[] internalGetAttachedThreads() {
		return internalGetAttachedThreadsImpl();
	}
	
	/**
	 * Retrieves the approximate amount of CPU time consumed by this tenant.
	 * @return the estimated CPU time, in nanoseconds.
	 */
	@SuppressWarnings("unchecked")
	public synchronized long getCPUNanos() {
		// The total is the CPU time of threads that already left plus, for each attached thread,
		// the CPU time used since it attached.
		long currentNanos, initialNanos;
		long totalCPU = guestCPUNanos;
		for (Thread t : attachedThreads().keySet()) {
			currentNanos = getCPUNanos(t);	
			initialNanos = attachedThreads.get().get(t).longValue();
			totalCPU += (currentNanos - initialNanos);
		}
		return totalCPU;
	}
	
	private long getCPUNanos(Thread thread) {
		long nanos = 0;
		try {
			nanos = VM.getThreadCPUTime(thread);
		} catch (UnsupportedOperationException cpuUnsupported) {
		}
		return nanos;
	}		

	native Thread[] internalGetAttachedThreadsImpl();

	/**
	 * Provides a textual description of the TenantContext object
	 */
	public String toString() {
		return "[TenantContext:" + id + "]"; //$NON-NLS-1$
	}

	ParameterizedRunnable<Void,Runnable> parameterizedRunnableInstance = new ParameterizedRunnable<Void,Runnable>(){
		@Override
		public Void run(Runnable runnableData) {
			runnableData.run();
			return null;
		}
	};
	 
	static {
		tenantFlags = VM.getTenantFlags();
		if (! TenantGlobals.isTenantEnabled()) {
			PERM = null;
			ROOT_TENANT = null;
			tenants = null;
			globalListeners = null;
		} else {
			if (TenantGlobals.isDebugEnabled()) {
				VM.dumpString("\n***** TenantContext initializing ****\n"); //$NON-NLS-1$
			}
			
			try {		
				TenantAccessFactory.setAccess(new TenantAccess());
				
				// make sure the TenantState class is loaded and initialized
				try {
					Class.forName(TenantState.class.getName());
				} catch (ClassNotFoundException  e) {
					// Shouldn't happen - ignore
				}
								
				// initialize tenant mechanism which has to happen after all the field initializers (otherwise stuff gets nulled out)
				ROOT_TENANT = new TenantContext(ROOT_TENANT_ID, TenantConfiguration.getDefault());
				setHostTenant(ROOT_TENANT, ROOT_TENANT.data.get());
				initializeInternal(ROOT_TENANT);

				ROOT_TENANT.setState(1);
				ROOT_TENANT.setCurrent(ROOT_TENANT);

				InternalTenantContext.setInitialized(true);
				TenantGlobals.setRootTenantInitialized(true);

				if (TenantGlobals.isDebugEnabled()) {
					VM.dumpString("\n***** Root Tenant initialized ****\n"); //$NON-NLS-1$
				}
				
			} catch (TenantException e) {
				throw new RuntimeException(e);
			}
				
			// tenants is filled only after ROOT_TENANT is built, and only the root is in it at
			// first. When tenancy is disabled, PERM, ROOT_TENANT, tenants and globalListeners all
			// stay null.
			PERM = new TenantPermission();
			synchronized (globalTenantLock) {
				tenants = new WeakHashMap<String, WeakReference<TenantContext>>();
				tenants.put(ROOT_TENANT_ID, new WeakReference<TenantContext>(ROOT_TENANT));
				globalListeners = new ArrayList<TenantGlobalListener>();
				excludedProperties = new HashSet<String>();
			}
		}
	}
	
    private static int tenantFlags;
	
	
	
	
	private void doWithoutRCM(TenantRunnable code) throws TenantException {
		// maskRCMImpl reports whether masking was already on. Only the call that turned it on
		// turns it off, so nested calls leave an outer mask in place.
		boolean alreadyMasked = maskRCMImpl();
		try {
			code.run();
		} finally {
			if (!alreadyMasked) {
				unMaskRCMImpl();
				
			}
		}
	}

	interface TenantRunnable {
		void run() throws TenantException;
	}

	/**
	 * Execute the given code in the tenant context.
	 * 
	 * @param code operation to execute with the new tenant context.
	 * @throws TenantException for various possible problems as well as if the tenant is in the process of being destroyed
	 */
	boolean run(Runnable code) throws TenantException {
		// When already in this tenant the code runs directly, with no register or unregister.
		if (current() == this) {			
			code.run();			
			return true;
		}

		return runWithSwitch(code);
	}

	/*
	 * Moves the current thread from its tenant to this tenant while the code runs
	 * and moves it back afterwards. The switchStatus records how far the switch got.
	 */
	
	
	private boolean runWithSwitch(final Runnable code) throws TenantException {
		final TenantContext oldTenant = current();
		final Thread currentThread = Thread.currentThread();
		final TenantContext newTenant = this;
		
		class SwitchStatus {
			boolean unregisterRequired = false;
			boolean allCodeRun = false;
			boolean newTenantRegistered = false;
			TenantException registrationException;
			boolean registrationRollback;
			boolean registrationReversed;
		}

		final SwitchStatus switchStatus = new SwitchStatus();
		
		checkPermission();

		if (null != currentThread) {
			doWithoutRCM(new TenantRunnable() {
				public void run() throws TenantException {
					// This notifies the new tenant's listeners and leaves one pending attach on
					// it. That pending attach must be balanced by registerAttachedThread on
					// success, or by registerAborted if the switch fails.
					newTenant.preRegisterThread(currentThread);
					synchronized (oldTenant) {
						oldTenant.pendingAttach(currentThread);
						// Raising the old tenant's pending count before leaving it keeps that
						// tenant from unbinding its allocation context while this thread is away.
						// A destroy completes only when no threads are attached and
						// pendingAttaches is zero. The later registerAttachedThread on the old
						// tenant consumes this count again.
						oldTenant.unregisterAttachedThread();
					}
					switchStatus.unregisterRequired = true;
				}
			});
		}

		try {
			newTenant.primitiveRunNoMask(new ParameterizedRunnable<Void,Void>(){
				public Void run(Void v) {
					// This is false when the current thread was null, in which case nothing was
					// pre-registered and no registration bookkeeping is done.
					if (switchStatus.unregisterRequired) {
						try {
							doWithoutRCM(new TenantRunnable() {				
								public void run() throws TenantException {
									synchronized (newTenant) {
										newTenant.registerAttachedThread();
									}	
									switchStatus.newTenantRegistered = true;
								}
							});
						} catch (TenantException e) {
							// record the registration failure and skip the code
							switchStatus.registrationException = e;
							return null;
						}
					}
					code.run();
					
					switchStatus.allCodeRun = true;
					return null;
				}}, null);
		} catch (TenantException e) {
			// re-register with the old tenant and abort the pending attach on the new one
			if (switchStatus.unregisterRequired) {
				// The switch failed, so undo the earlier steps. The thread goes back into the old
				// tenant, which consumes the old pending attach. The new tenant's pending attach
				// is aborted so its count returns to zero.
				doWithoutRCM(new TenantRunnable() {			
					public void run() throws TenantException {
						synchronized (oldTenant) {
							oldTenant.registerAttachedThread();
						}
						newTenant.registerAborted(currentThread);
						switchStatus.registrationRollback = true;
					}
				});
			}
			
			throw e;
		}
		// After the rollback path the thread is already back in the old tenant, so the reverse
		// switch runs only when no rollback happened. The old tenant is re-registered first. The
		// thread therefore never counts as attached to neither tenant, which could let a destroyed
		// tenant finish early.
		if (switchStatus.unregisterRequired && !switchStatus.registrationRollback) {
			doWithoutRCM(new TenantRunnable(){
				public void run() throws TenantException {
					synchronized (oldTenant) {
						oldTenant.registerAttachedThread();
					}
					newTenant.unregisterAttachedThread();
					switchStatus.registrationReversed = true;
				}});
		}
		return true;

	}

	/*
	 * Runs the code in this tenant with the runtime monitor masked
	 */
	boolean primitiveRun(Runnable code) throws TenantException {
		boolean alreadyMasked = maskRCMImpl();
		try {
			primitiveRunNoMask(parameterizedRunnableInstance, code);
		} finally {
			if (!alreadyMasked) {
				unMaskRCMImpl();
			}
		}
		return true;
	}


	<T,V> T primitiveRun(ParameterizedRunnable<T,V> code, V runnableData) throws TenantException {
		return primitiveRun(code, runnableData, getConfiguration().getClassLoader());
	}
	
	<T,V> T primitiveRun(ParameterizedRunnable<T,V> code, V runnableData, ClassLoader classLoader) throws TenantException {
		boolean alreadyMasked = maskRCMImpl();
		T result;
		try {		
			result = primitiveRunNoMask(code, runnableData, classLoader);
		} finally {
			if (!alreadyMasked) {
				unMaskRCMImpl();
				
			}
		}
		return result;

	}
	
    private <T,V> T primitiveRunNoMask(ParameterizedRunnable<T,V> code, V runnableData) throws TenantException {
    	return primitiveRunNoMask(code, runnableData, getConfiguration().getClassLoader());
    }	
    
    private <T,V> T primitiveRunNoMask(ParameterizedRunnable<T,V> code, V runnableData, ClassLoader newContextClassLoader) throws TenantException {
		
    	// already in this tenant: run directly without switching
		TenantContext oldTenant = current();
		TenantContext newTenant = this;
		
    	// Running in the current tenant needs no native switch.
    	if (newTenant == oldTenant) {
    		return code.run(runnableData);
    	}

    	return runImpl(code, runnableData, newContextClassLoader);
    }
	
    private native <T,V> T runImpl(ParameterizedRunnable<T, V> code, V runnableData, ClassLoader newContextClassLoader) throws TenantException;

	
	int getExitValue() {
		return exitValue;
	}


	void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}	
	
	
	private static void threadStartHook() throws TenantException {
		TenantContext c = current();
		
		if (TenantGlobals.isDebugEnabled()) {
			VM.tenantDebug("TenantContext.threadStartHook( thread=" //$NON-NLS-1$
					+ Thread.currentThread().toString() + ", tenant=" //$NON-NLS-1$
					+ currentTenantID() + ")"); //$NON-NLS-1$
		}
		
		synchronized (c) {
			// Threads started during creation wait while the state is 1, until setState(2) calls
			// notifyAll. Interrupts are ignored, so only a state change ends the wait.
			while (c.getState() == 1) {
				try {
					if (TenantGlobals.isDebugEnabled()) {
						VM.tenantDebug("TenantContext.threadStartHook( Tenant not ready, about to wait - thread=" //$NON-NLS-1$
								+ Thread.currentThread().toString() + ", tenant=" //$NON-NLS-1$
								+ currentTenantID()+")"); //$NON-NLS-1$
					}
					c.wait();
					if (TenantGlobals.isDebugEnabled()) {
						VM.tenantDebug("TenantContext.threadStartHook( Tenant signaled, out of wait - thread=" //$NON-NLS-1$
							+ Thread.currentThread().toString() + ", tenant=" //$NON-NLS-1$
							+ currentTenantID() + ", state="+c.getState()+")"); //$NON-NLS-1$
					}
				} catch (InterruptedException e) {
					// ignore
				}
			}
			
			// This can throw if the tenant was finalized (state 8) while the thread waited.
			c.registerAttachedThread();
			if(TenantGlobals.isDebugEnabled()){
				VM.tenantDebug("TenantContext.threadStartHook(thread=" + Thread.currentThread() + ", tenant=" + currentTenantID() +", pendingAttaches="+c.pendingAttaches + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private static void threadEndHook() {
		Thread t = Thread.currentThread();		
		TenantContext c = current();
		
		if (TenantGlobals.isDebugEnabled()) {
			VM.tenantDebug("TenantContext.threadEndHook( thread=" + t.toString() + ", tenant=" //$NON-NLS-1$ //$NON-NLS-2$
					+ c.getID() + ")");  //$NON-NLS-1$
		}
		
		c.internalUnregisterThread();
	}
	
	static void completeInitialization() {
		InternalTenantContext.setTenantInitialized();

		triggerVMHookByStateImpl(ROOT_TENANT.tenantNativeDataRef, ROOT_TENANT.state, 0);
		
		// query this thread's CPU time on the root tenant
		ROOT_TENANT.getCPUNanos(Thread.currentThread());   
		
		System.setProperty("com.ibm.tenant.enabled", "true");
		System.loadLibrary("net");
		System.loadLibrary("nio");
		
		// The root tenant goes to state 2 after the native libraries are loaded and before the
		// bootstrap thread registers.
		ROOT_TENANT.setState(2);
		try {
			// registerAttachedThread consumes a pending attach, so one is added first for the
			// bootstrap thread.
			ROOT_TENANT.pendingAttach(Thread.currentThread());
			ROOT_TENANT.registerAttachedThread();
		} catch (TenantException cantHappen) {
			throw new RuntimeException(cantHappen);
		}
		ClassLoader loader = ROOT_TENANT.createAppClassLoader(ClassLoader.getSystemClassLoader());
				
		TenantConfiguration.getDefault().setClassLoader(loader);

		if (TenantGlobals.isDebugEnabled()) {
			VM.dumpString("\n***** Tenant Bootstrap complete ****\n");
		}
	}
		
	public long getCommittedHeap() {
		return getCommittedHeapImpl(allocationContextRef);
	}
	private native long getCommittedHeapImpl(long allocationContextRef);
	
	public long getUsedHeap() {
		return getUsedHeapImpl(allocationContextRef);
	}

	ThreadGroup getMainGroup() { 
		if(null!=mainGroup) {
			return mainGroup.get();
		}
		return null;
	}
	private native long getUsedHeapImpl(long allocationContextRef);


	public static native TenantContext getTenantForObject(Object o);
	static native boolean isObjectInRootTenant(Object o);


	static Instrumentation globalTenantInstrumentation;
	UncheckedReference<MutitenantInstrumentation> tenantInstrumentation = null;

	static void setGlobalIntrumentation(final Instrumentation tenantIntrumentation) {
		globalTenantInstrumentation = tenantIntrumentation;
	}
	
	private static void OutputExceptionPrefix() {
		System.err.print(Msg.getString("T0W", Thread.currentThread().getName())); //$NON-NLS-1$
	}
	
	static private Set<String> excludedProperties;

	static void excludeProperty(String toExclude) {
		excludedProperties.add(toExclude);
	}
	
	static Set<String> excludedProperties() {
		return excludedProperties;
	}

	//this must be run in the context of the new tenant so that agent classes are loaded from the tenant's classLoader
	boolean registerJavaAgent(String jarfileName, final String agentArgs) throws Exception  {
		final boolean[] result = new boolean[1];
		result[0]= true;
		
		File jarFile = new File(jarfileName);
		if (!jarFile.isFile())
			result[0] = false;
		
		final String[] premainClass = new String[1];
		Manifest manifest = null;
		
		// the spec requires a manifest. If it is bad or there isn't one, return false;
		try {
			if(result[0]) { 
				try (JarFile jar = new JarFile(jarFile)) {
					manifest = jar.getManifest();
					// A missing or empty Premain-Class makes the jar unusable. A file that cannot be
					// read as a jar has the same effect.
					premainClass[0] = manifest.getMainAttributes().getValue("Premain-Class"); //$NON-NLS-1$
					if(null == premainClass[0] || premainClass[0].equals(""))
						result[0] = false;
				}
			}
		} catch(Exception badmanifest) {
			result[0] = false;
		}
		
		if (!result[0]) {
			System.err.println(Msg.getString("T0X", jarfileName));
			return result[0];
		}
		
		final ReturnValue<Exception> exception = new ReturnValue<Exception>();
		// The agent class is loaded and premain is called inside this tenant. premain(String,
		// Instrumentation) is tried before premain(String). Exceptions are stored and rethrown on
		// the calling thread.
		run(new Runnable() {   //run on my tenant
			Class[] args_full = new Class[] {String.class, Instrumentation.class};
			Class[] args_min = new Class[] {String.class};
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					Class agentClass = null;
					try {
						agentClass = configuration.getClassLoader().loadClass(premainClass[0]);
					} catch (ClassNotFoundException nf) {
						OutputExceptionPrefix();
						nf.printStackTrace();
						result[0] = false;
					}
					Method method = null;
					NoSuchMethodException noSuchMethodException = null;
					if(true == result[0]) {
						try {
							// first look for premain(String, Instrumentation)
							method = agentClass.getMethod("premain", args_full);
						} catch(NoSuchMethodException noMethod) {
							noSuchMethodException = noMethod;
						}

						if(method != null) { // found premain(String, Instrumentation)...call it
							method.invoke(agentClass, agentArgs, tenantInstrumentation.get());
						} else { // otherwise look for premain(String)
							try {
								method = agentClass.getMethod("premain", args_min);
								if(method != null) { // found premain(String)...call it
									method.invoke(agentClass, agentArgs);
								} 										
							} catch(NoSuchMethodException noMethod2) {
								OutputExceptionPrefix();
								noSuchMethodException.printStackTrace();
								result[0] = false;
							}
						}
					}
	
					if(!result[0])
						System.err.println(Msg.getString("T0Y"));
				} catch (Exception e) {
					e.printStackTrace();
					exception.setResult(e);
					result[0] = false;
				}
				
			}});
		
		if (exception.getResult() != null) {
			throw exception.getResult();
		}
		return result[0];
	}
	

	public interface RunnableWithReturn<T>{
		public T run();
	}
		
	protected boolean setSocketChannel(AsynchronousSocketChannel channel) {
		// check channel is non null
		if(null == channel)
			throw new NullPointerException();
		else
			return setSocketChannelImpl(channel);
	}
		
	private native boolean setSocketChannelImpl(AsynchronousSocketChannel channel);
	
	// ***** native methods ***** 
	static native boolean maskRCMImpl();
	static native void unMaskRCMImpl();

	public ClassMemoryUsage getClassMemoryUsage(){
		return getClassMemoryUsageImpl();
	}

	private native ClassMemoryUsage getClassMemoryUsageImpl();
	

	String heapDump(HeapDumpType type, String filename)
		throws TenantException
	{
		StringBuffer request = new StringBuffer();
		
		if (type == HeapDumpType.CLASSIC)
			request.append("heap:opts=CLASSIC");
		else
			request.append("heap:opts=PHD");
		
		if (null != filename) {
			String trimmedFilename = filename.trim();
			if (! trimmedFilename.isEmpty()) {
				// Dump options are separated by commas, so a file name containing one is rejected.
				// A blank name adds no file option.
				if (trimmedFilename.contains(","))
					throw new TenantException("Invalid dump filename specified.");
				request.append(",file=");
				request.append(trimmedFilename);
			}
		} else {
			// Use default filename for dumps.
			String tenantWorkingDir = null;
			Map<String, String> environment = configuration.getEnvironment();
			if (null != environment) {
				tenantWorkingDir = environment.get("externalprocess.workingDirectory");
			}
			// With a null name, the file goes to the tenant's working directory when the
			// environment gives one, and otherwise to the default pattern.
			if (null != tenantWorkingDir)  // If tenant has working directory, set dump file in tenant working directory.
				request.append(",file=%tenantwdheapdump.%Y%m%d.%H%M%S.%tenantid.%pid.%seq.phd");
			else
				request.append(",file=heapdump.%Y%m%d.%H%M%S.%pid.%seq.phd");
		}
		
		request.append(",request=exclusive+compact+prepwalk+tenant");
		
		try {
			return Dump.triggerDump(request.toString());
		} catch (InvalidDumpOptionException e) {
			throw new TenantException(e.getLocalizedMessage(), e);
		}
	}
	
	ClassLoader createAppClassLoader(ClassLoader parent) {
		return getAppClassLoaderImpl0(parent);
	}

	ClassLoader createAppClassLoader(ClassLoader parent, String classPath) {
		return getAppClassLoaderImpl1(parent, classPath);
	}

	private native ClassLoader getAppClassLoaderImpl0(ClassLoader parent);
	private native ClassLoader getAppClassLoaderImpl1(ClassLoader parent, String classPath);

	boolean freeze() { return freezeImpl(); }
	native boolean freezeImpl();

	boolean thaw() { return thawImpl(); }
	native boolean thawImpl();

	long getPendingAttaches() {
		return pendingAttaches;
	}
	
	/**
	 * This sets the peak to the current total of daemon and non-daemon threads.
	 */
	void resetPeakThreadCount() {
		peakThreadTotal = daemonThreadTotal + threadTotal;
	}
	
	static native boolean isTenantFinalizableObjectQueueNonEmpty(long allocationContextRef);

	/**
	 * @param allocationContextRef
	 * @return current state of the allocation context represented by the address passed as parameter
	 */
	static native long getAllocationContextBindState(long allocationContextRef);

	static native void setRecycleIfUnboundForAllocationContext(long allocationContextRef, boolean recycle);
	
	@SuppressWarnings("unchecked")
	private TenantContextListener[] getListenersArray(){
		TenantContextListener[] listenersArray = null;
		synchronized (listenersLock) { // guard against concurrent listener changes
			if(null!=listeners.get()) {
				int numListeners = listeners.get().size();
				listenersArray = listeners.get().toArray(new TenantContextListener[numListeners]);
			}
		}
		return listenersArray;
	}

	/**
	 * Kills the tenant through the native implementation. See also destroy().
	 */
	boolean kill(){
		return killImpl();
	}
	native boolean killImpl();

	
	
	/**
	 * Call in the context of the thread that we want to reuse.
	 */
	private void runThread(final Thread thread) throws TenantException {
		// threadEndHook runs only if threadStartHook completed. An exception during start
		// registration therefore never causes an unregister without a matching register.
		final boolean []calledStartHook = new boolean[]{false};  // array so the flag can be set from the anonymous runnable
		try{
			final ReturnValue<Throwable> returnValue = new ReturnValue<Throwable>();
			primitiveRunNoMask(new ParameterizedRunnable<Void,Void>() {
				public Void run(Void runnableData) {
					try{
						threadStartHook();
						calledStartHook[0]=true;
						thread.run();
					}catch(Throwable t){
						returnValue.setResult(t);
					}
					return null;
				}
			}, null, null);
			
			final Throwable throwable = returnValue.getResult();
			
			// TenantDestroyException is the forced exit used by destroyTenantThreads, so it is not
			// reported. Any other throwable goes to the describe hook and the VM
			// uncaught-exception handling inside this tenant.
			if (null != throwable && !(throwable instanceof TenantDestroyException)) {
				primitiveRun(new Runnable() {
					public void run() {
						triggerExceptionDescribeHook(throwable);
						VM.uncaughtException(thread, throwable);
					}});
			}
		}finally{
			if(calledStartHook[0]){
				primitiveRun(new Runnable(){
					public void run(){
						threadEndHook();
					}
				});
				
			}
		}
	}
	
	private void triggerExceptionDescribeHook(Throwable throwable) {
    	if (null != throwable) {
    		triggerExceptionDescribeHookImpl(throwable);
    	}
    }
	native private void triggerExceptionDescribeHookImpl(Throwable throwable);
	
	private static native void killThreadImpl(); 

	static void killThread() {
		final TenantContext context = current();
		final Thread currentThread = Thread.currentThread();
		try {
			// The pending attach keeps this tenant from unbinding its context between
			// unregistering here and the native kill. The root tenant releases it just before
			// calling killThreadImpl.
			context.pendingAttach(currentThread);
			context.unregisterAttachedThread();
			ROOT_TENANT.primitiveRun(new Runnable(){
				public void run() {
					context.pendingAttachComplete(currentThread);
					killThreadImpl();
				}});
		} catch (TenantException ignored) {}
	}
}
