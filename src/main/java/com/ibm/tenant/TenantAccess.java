package com.ibm.tenant;

import com.ibm.oti.vm.VM;
import com.ibm.rcm.resource.config.ResourceConfig;

import java.lang.management.PlatformManagedObject;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;

import javax.rcm.ResourceAttributes;

/**
 * Bridge into tenant internals. getAccess only succeeds when called from a bootstrap class.
 */
public class TenantAccess {

    private static TenantAccess access = null;
    private static Object tenantAccessLock = new Object();
    
    /**
     * The singleton is created inside the root tenant, and the null check is repeated under
     * tenantAccessLock so only one instance is created.
     */
    public static TenantAccess getAccess() {
        VM.ensureCalledFromBootstrapClass();
        if (null == access) {
            try {
                TenantContext.ROOT_TENANT.primitiveRun(new Runnable() {
                    public void run() {
                        synchronized (tenantAccessLock) {
                            if (null == access) {
                                access = new TenantAccess();
                            }
                        }
                    }
                });
            }
            catch(TenantException e) {
                throw new RuntimeException(e);
            }
        }
        return access;
    }
    
    TenantAccess() {
    }
    
    /**
     * Attempt a System.exit() on the current tenant only.
     * 
     * <P><B>Note:</B> this method is only designed to exit the current tenant.
     *       this method will not operate on the root tenant, which is why you see
     *       the return type is always false. if you call this from the root tenant,
     *       it wont do anything.
     *       <BR><B>Note:</B> this method will only work if you are on a live tenant.
     * @param status the exit code.
     * @return false
     */
    public boolean exit(int status) {
        // A null current tenant or the root tenant is left untouched. Otherwise the tenant is
        // destroyed with shutdown hooks and the calling thread is killed.
        TenantContext currentTenant = TenantContext.current();
        if ((null != currentTenant) && (currentTenant != TenantContext.ROOT_TENANT)) {
            this.destroy(currentTenant, status);
            TenantContext.killThread();
        }
        return false;
    }
    
    /**
     * Attempt a Runtime.halt() on the current tenant only.
     * 
     * <P><B>Note:</B> this method is only designed to halt the current tenant.
     *       this method will not operate on the root tenant, which is why you see
     *       the return type is always false. if you call this from the root tenant,
     *       it wont do anything.
     *       <BR><B>Note:</B> this method will only work if you are on a live tenant.
     * @param status the exit code.
     * @return false
     */
    public boolean halt(int status) {
        TenantContext currentTenant = TenantContext.current();
        //we cache a local version of currentContext in case it is modified, for instance
        //if the tenant exits, its tenant will be null, but we already have a reference so thats ok.
        if ((null != currentTenant) && (currentTenant != TenantContext.ROOT_TENANT)) {
            // Same as exit but without running shutdown hooks.
            this.destroy(currentTenant, false, status);
            TenantContext.killThread();
        }
        return false;
    }
    
    /**
     * Destroys the given tenant with the given exit code, unless destroy has
     * already been called on it.
     * 
     * @param tenant the tenant to destroy.
     * @param bIsRunShutdownHook true if it should cause the Shutdown hook to run.
     * @param status the exit code.
     */
    public void destroy(final TenantContext tenant, final boolean bIsRunShutdownHook, final int status) {
        // Runs with this class's privileges regardless of the caller's.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                // Under destroyLock, a repeated destroy is a no-op and the first exit value is
                // kept. Exceptions from destroy are only logged.
                synchronized(tenant.destroyLock) {
                    if (!tenant.destroyAlreadyCalled()) {
                        tenant.setExitValue(status);
                        try {
                            tenant.destroy(bIsRunShutdownHook);
                        } catch (TenantException e) {
                            VM.tenantDebug("Error during TenantContext.destroy() -> " + e.toString());
                        }
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * Destroys the given tenant with the given exit code, running the shutdown hooks.
     * 
     * @param tenant the tenant to destroy.
     * @param status the exit code.
     */
    public void destroy(final TenantContext tenant, final int status) {
        this.destroy(tenant, true, status);
    }
    
    /**
     * Signals the given thread to execute the runnable asynchronously.
     * @param thread the thread to execute on.
     * @param event the runnable to execute.
     */
    public boolean signalAsyncEvent(Thread thread, Runnable event) {
        return CodeInjector.signalAsyncEvent(thread, event);
    }

    public boolean setSocketChannel(TenantContext context, AsynchronousSocketChannel channel) {
        return context.setSocketChannel(channel);
    }

    public ThreadFactory getRootWrappedThreadFactory(ThreadFactory factory) {
        return new RootTenantThreadFactoryDecorator(factory);
    }

    /**
     * Applies the tenant's configured system properties.
     */
    @SuppressWarnings("unchecked")
    public boolean completeTenantInitialization(TenantContext tenant) throws TenantException {

        TenantConfiguration configuration = tenant.getConfiguration();
        final ReturnValue< Iterator<Object> > propsForSet = new ReturnValue< Iterator<Object> >();
        final ReturnValue< Iterator<String> > propsForClear = new ReturnValue< Iterator<String> >();

        /* Set up the system properties first*/
        final Properties properties;
        properties = configuration.getProperties();

        if (null != properties) {
            // Iterators are obtained inside the root tenant.
            TenantContext.ROOT_TENANT.primitiveRun(new Runnable() {
                public void run() {
                    propsForSet.setResult(properties.keySet().iterator());
                    propsForClear.setResult(TenantContext.excludedProperties().iterator());
                }
            });

            /*
             * Clear the excluded properties first, then set the tenant's properties.
             */
            while (propsForClear.getResult().hasNext()) {
                String property = propsForClear.getResult().next();
                System.clearProperty(property);
            }

            // Excluded properties are cleared first, so a tenant property with an excluded name
            // still ends up set. Keys and values must be Strings and are interned.
            while (propsForSet.getResult().hasNext()) {
                String key = (String)propsForSet.getResult().next();
                String value = (String)properties.get(key);
                System.setProperty(key.intern(), value.intern());
            }

            /*
             * Mark multi tenancy as enabled.
             */
            System.setProperty("com.ibm.tenant.enabled", "true");
        }
        // Always true. With null properties nothing is changed, not even the enabled flag.
        return true;
    }

    public void ensureAllocationAndInitializeDefaultsForTenant(int[][] slots) {
        TenantContext tenant = TenantContext.current();
        TenantData data = tenant.getData();
        // slots rows follow SlotType order: B32, B64, REF, B64_INITSTATUS.
        data.ensureAllocation(slots[0], slots[1], slots[2], slots[3]);
        data.initializeDefaults(slots[0], slots[1], slots[2], slots[3]);
    }

    @SuppressWarnings("unchecked")
    public ReturnValue allocateSlots(final int[] slotCounts, final Class clazz) throws TenantException {
        final ReturnValue< int[][] > retVal = new ReturnValue< int[][] >();
        // Allocation runs in the root tenant. ensureAllocation below runs in the caller's context.
        TenantContext.ROOT_TENANT.primitiveRun(new Runnable() {
            public void run() {
                int[][] slots = new int[4][];
                slots[0] = TenantDataRepo.allocate( slotCounts[0], SlotType.B32 );
                slots[1] = TenantDataRepo.allocate( slotCounts[1], SlotType.B64 );
                slots[2] = TenantDataRepo.allocate( slotCounts[2], SlotType.REF );
                slots[3] = TenantDataRepo.allocate( slotCounts[3], SlotType.B64_INITSTATUS );
                retVal.setResult(slots);
            }
        });

        TenantDataRepo.ensureAllocation(retVal.getResult()[0], retVal.getResult()[1], retVal.getResult()[2], retVal.getResult()[3], clazz);
        return retVal;
    }

    public int[] allocateSlots(int slotNum, int slotType){
        return TenantDataRepo.allocate(slotNum, slotType);
    }

    public void freeSlots(int[] indices32, int[] indices64, int[] indicesObj, int[] indicesInitStatus) {
        TenantDataRepo.free(indices32, indices64, indicesObj, indicesInitStatus);
    }
    
    /*
     * Obj-specific helper methods
     */
    public Object safeReadObj(TenantContext tc, int index){
        return tc.getData().safeReadObj(index);
    }
    public void ensureAllocationAndWriteObj(TenantContext tc, int index, Object value){
        tc.getData().ensureAllocationAndWriteObj(index, value);
    }
    
    /**
     * @return the classloader of the input tenant.
     */
    public ClassLoader getClassLoader(TenantContext tc) {
        return tc.getConfiguration().getClassLoader();
    }
    
    /**
     * @return the properties of the input tenant.
     */
    public Properties getProperties(TenantContext tc) {
        return tc.getConfiguration().getProperties();
    }
    
    public void addGlobalListener(final TenantGlobalListener o) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                TenantContext.addGlobalListener(o);
                return null;
            }
        });
    }
    
    public void removeGlobalListener(final TenantGlobalListener o) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                TenantContext.removeGlobalListener(o);
                return null;
            }
        });
    }
    
    public void addListener(final TenantContext tc, final TenantContextListener o) {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                tc.addListener(o);
                return null;
            }
        });
    }
    
    public void removeListener(final TenantContext tc, final TenantContextListener o) {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                tc.removeListener(o);
                return null;
            }
        });
    }
    
    public Map<ResourceAttributes, ResourceConfig> getResourceConstraints(TenantContext tc) {
        TenantConfiguration config = tc.getConfiguration();
        if (null != config) {
            return config.getResourceConstraints();
        }
        return null;
    }
    
    public Object getAttribute(TenantContext tc, String name) {
        return tc.getAttribute(name);
    }
    
    public void setAttribute(TenantContext tc, String name, Object value) {
        tc.setAttribute(name, value);
    }
    
    public boolean primitiveRun(TenantContext tc, Runnable code) throws TenantException {
        return tc.primitiveRun(code);
    }
    
    public <T,V> T primitiveRun(TenantContext tc, ParameterizedRunnable<T,V> code, V runnableData) throws TenantException {
        return tc.primitiveRun(code, runnableData);
    }
    
    public synchronized Thread[] getAttachedThreads(TenantContext tenant) {
        return tenant.getAttachedThreads();
    }
    
    public void threadStarting(TenantContext tc, Thread thread) {
        try {
            tc.preRegisterThread(thread);
        } catch(TenantException e) {
            throw new TenantRuntimeException(e);
        }
    }
    
    /**
     * Registration is rolled back only if the thread had been allowed to register.
     */
    public void threadStartFailed(TenantContext tc, Thread currentThread, boolean allowedToRegister) {
        if(allowedToRegister)  {
            tc.registerAborted(currentThread);
        }
    }

    public TenantContext[] getAllLive( ) {
        return AccessController.doPrivileged( new PrivilegedAction< TenantContext[] >() {
            public TenantContext[] run() {
                return TenantContext.getAllLive();
            }
        } );
    }

    public Map<String, String> getEnvironment(TenantContext tc) {
        TenantConfiguration config = tc.getConfiguration( );
        if (null != config) {
            return config.getEnvironment( );
        }

        return null;
    }

    
    /**
     * Returns url unchanged when it is null, when MTJCL is off, or when it already belongs to
     * targetContext. Otherwise it is rebuilt inside the target from a copied spec string. On
     * MalformedURLException the original is returned.
     */
    public URL safeCopy(URL url, TenantContext targetContext) {
        if(url==null) {
            return url;
        }
        TenantContext theTenantContext = null;
        if(TenantGlobals.isMTJCLEnabled()) {
            if(TenantContext.getTenantForObject(url)!=targetContext) {
                theTenantContext = targetContext;
            }
        }
        if(null==theTenantContext) {
            return url;
        }
        final ReturnValue<URL> result = new ReturnValue<URL>();
        final ReturnValue<MalformedURLException> err = new ReturnValue<MalformedURLException>();
        try {
            final ReturnValue<ReturnValue<URL>> paramHolder = new ReturnValue<ReturnValue<URL>>();
            // The holder is created inside the target tenant so the container belongs there; the
            // value is stored into it from outside.
            theTenantContext.primitiveRun(new Runnable() {
                public void run() {
                    ReturnValue<URL> urlHolder = new ReturnValue<URL>();
                    paramHolder.setResult(urlHolder);
                }
            });
            paramHolder.getResult().setResult(url);
            theTenantContext.primitiveRun(new Runnable() {
                public void run() {
                    try {
                        result.setResult(new URL(paramHolder.getResult().getResult(), safeCopy(paramHolder.getResult().getResult().toString(), targetContext)));
                    } catch (MalformedURLException e) {
                        err.setResult(e);
                    }
                }
            });
        }
        catch(TenantException e) {
            throw new RuntimeException(e);
        }
        if(err.getResult()!=null) {
            return url;
        }
        return result.getResult();
    }
    /**
     * Same ownership rules as the URL overload. The concatenation runs inside the target tenant so
     * the result is allocated there.
     */
    public String safeCopy(String s, TenantContext targetContext) {
        if(s==null) {
            return s;
        }
        TenantContext theTenantContext = null;
        if(TenantGlobals.isMTJCLEnabled()) {
            if(TenantContext.getTenantForObject(s)!=targetContext) {
                theTenantContext = targetContext;
            }
        }
        if(null==theTenantContext) {
            return s;
        }
        final ReturnValue<String> result = new ReturnValue<String>();
        try {
            final ReturnValue<ReturnValue<String>> paramHolder = new ReturnValue<ReturnValue<String>>();
            theTenantContext.primitiveRun(new Runnable() {
                public void run() {
                    ReturnValue<String> stringHolder = new ReturnValue<String>();
                    paramHolder.setResult(stringHolder);
                }
            });
            paramHolder.getResult().setResult(s);
            theTenantContext.primitiveRun(new Runnable() {
                public void run() {
                    result.setResult(new String("").concat(paramHolder.getResult().getResult()));
                }
            });
        }
        catch(TenantException e) {
            throw new RuntimeException(e);
        }
        return result.getResult();
    }

    /**
     * Adds the tenant manager MXBean to the list of platform mbeans
     * when called from the root tenant.
     * 
     * @param newMBeans the list of platform mbeans
     */
    public void addToPlatformMBeans(List<PlatformManagedObject> newMBeans) {
        // Only the root tenant adds the MXBean; other tenants leave the list unchanged.
        if (TenantContext.ROOT_TENANT == TenantContext.current()) {
            newMBeans.add(TenantManagerMXBeanImpl.singleton);
        }
    }

    public boolean isObjectInRootTenant(Object object){
        return TenantContext.isObjectInRootTenant(object);
    }
}
