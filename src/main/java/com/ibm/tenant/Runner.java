package com.ibm.tenant;

import com.ibm.jvm.Dump;
import com.ibm.oti.vm.VM;
import com.ibm.rcm.resource.config.ResourceConfig;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceException;

import sun.misc.Version;

/**
 * A Runner is created for each Tenant and runs in a per-Tenant service Thread
 * maintained in the Daemon's main process.
 */
class Runner implements Runnable {
	static final int CONNECTION_BROKEN_ERROR = 255;
	static final int EXIT_ERROR = 1;

	/**
	 * Attribute name used to store the "daemon.app" object in a Tenant's
	 * TenantContext.
	 */
	public final static String ATTR_DAEMON_APP = "daemon.app"; //$NON-NLS-1$

	private AsynchronousSocketChannel channel;
	Session session;

	/**
	 * Cache the paths and associated shareable class loader.
	 */
	static Hashtable<String,SoftReference<ClassLoader>> sharedClassPaths = new Hashtable<String,SoftReference<ClassLoader>>();

	String mainClassName;
	private Properties properties;
	private Map<String, String> env;
	private String[] appArgs;
	final boolean showVersion;
	private String[] javaagents;
	private ArrayList<ParameterParser.RcmVmArg> rcmVmArgs;
	URL[] classpath;
	String auth;

	TenantContext context;
	private RCMResourceUsage resourceReserved = null;

	// counter used to build unique tenant names
	private static AtomicLong index = new AtomicLong(0L);

	/**
	 * constructor
	 *
	 * @param channel
	 * @param session
	 * @param parser
	 *            the result of ParameterParser
	 */
	public Runner(AsynchronousSocketChannel channel, Session session, ParameterParser parser) {
		this.channel = channel;
		this.session = session;

		mainClassName = parser.getMainClassName();
		properties = parser.getProperties();
		env = parser.getEnvs();
		appArgs = parser.getAppArgs();
		rcmVmArgs = parser.getRcmVmArgs();
		classpath = parser.getClasspath();
		auth = parser.getAuth();
		javaagents = parser.getJavaagentArgs();
		showVersion = parser.getShowVersion();

		session.setCommandLine(parser.getCommandLine());

		session.setLauncherPID(env.get("externalprocess.pid")); //$NON-NLS-1$
	}

	/**
	 * Return a new ClassLoader whose parent is a potentially shared
	 * ClassLoader associated with the specified classpath.
	 *
	 * Calls for the same classpath share the same cached parent ClassLoader,
	 * so multiple Tenants can share it.
	 *
	 * @param classPath
	 *            used to identify the ClassLoader
	 * @return a new ClassLoader backed by a cached or new shared ClassLoader
	 */
	public ClassLoader shareClassLoader(String classPath) {

		// Lock-free first lookup; a hit on a live loader skips the lock. On a miss the entry is
		// checked again under the lock so two tenants with the same class path end up with one
		// shared loader.
		SoftReference<ClassLoader> sharedEntry = sharedClassPaths.get(classPath);

		ClassLoader sharedLoader = null;
		if (null != sharedEntry) {
			sharedLoader = sharedEntry.get();
		}

		if (null == sharedLoader) {
			synchronized (sharedClassPaths) {
				sharedEntry = sharedClassPaths.get(classPath);
				if (null != sharedEntry) {
					sharedLoader = sharedEntry.get();
					if (sharedLoader == null) {
						// The SoftReference was cleared by GC, so the stale entry is dropped and a
						// new loader is built below.
						sharedClassPaths.remove(classPath);
					}
				}
				if (null == sharedLoader) {
					try {
						// The shared loader is built through ROOT_TENANT rather than this tenant's
						// context, since later tenants with the same class path reuse it.
						sharedLoader = TenantContext.ROOT_TENANT.primitiveRun(new ParameterizedRunnable<ClassLoader,String>() {
							@Override
							public ClassLoader run(String enteredClassPath) {
								return context.createAppClassLoader(ClassLoader.getSystemClassLoader(), enteredClassPath);
							}
						}, classPath);
						if (null != sharedLoader) {
							VM.setAutoTenantScopeField(sharedLoader, true);
						}
					} catch (TenantException e) {
						throw new RuntimeException(e);
					}
					// If creation returned null, the cached reference holds null and the next call
					// for this class path tries again.
					sharedEntry = new SoftReference<ClassLoader>(sharedLoader);
					sharedClassPaths.put(classPath, sharedEntry);
				}
			}
		}

		// Each tenant gets its own empty-path loader; class lookups go to the shared parent.
		return context.createAppClassLoader(sharedLoader, ""); //$NON-NLS-1$
	}

	final void setTenantChannels(String daemonConsoleEncoding) {
		LaunchedAppOutputStream stdoutStream = new LaunchedAppOutputStream(channel, 8192, 3);
		LaunchedAppOutputStream stderrStream = new LaunchedAppOutputStream(channel, 8192, 4);

		PrintStream stdout = null;
		PrintStream stderr = null;
		boolean bUseSystemDefault = true;
		UnsupportedEncodingException encodingExp = null;

		String definedConsoleEncoding = System.getProperty("console.encoding"); //$NON-NLS-1$
		if (null != definedConsoleEncoding && definedConsoleEncoding.length() != 0) {
			try {
				stdout = new PrintStream(stdoutStream, true, definedConsoleEncoding);
				stderr = new PrintStream(stderrStream, true, definedConsoleEncoding);
				bUseSystemDefault = false;
			} catch (UnsupportedEncodingException e) {
				encodingExp = e;
			}
		}

		// console.encoding is tried first; if it is unsupported the daemon encoding is used and
		// the earlier exception is printed to the new stderr.
		if (bUseSystemDefault) {
			try {
				stdout = new PrintStream(stdoutStream, true, daemonConsoleEncoding);
				stderr = new PrintStream(stderrStream, true, daemonConsoleEncoding);
				if (null != encodingExp) {
					encodingExp.printStackTrace(stderr);
				}
			} catch (UnsupportedEncodingException e) {
				// The daemon's own encoding is expected to be supported.
				throw new AssertionError(e);
			}
		}

		TenantConfiguration tenantConfig = context.getConfiguration();

		// set stderr
		tenantConfig.setErr(stderr);
		System.setErr(stderr);

		// set stdout
		tenantConfig.setOut(stdout);
		System.setOut(stdout);

		// set stdin
		tenantConfig.setIn(new BufferedInputStream(new LaunchedAppInputStream()));
		System.setIn(tenantConfig.getIn());
	}

	/**
	 * run method, implements the main logic for a Runner
	 */
	public void run() {
		String strErr = null;

		try {
			// A null context (invalid configuration, session already closed with a message) fails
			// at getID() and ends in the Throwable handler and exit(1).
			context = createTenantContext();
			
			Thread.currentThread().setName(getClass().getName() + " for " + context.getID());
			
			// setTenantChannels requires its creation within the Tenant processing
			final String classPathSharingDefault = System.getProperty("javad.shareClasspathDefault");
			final String daemonConsoleEncoding = System.getProperty("ibm.system.encoding");
			// Streams, class loader and version output are set inside the tenant so that
			// System.setOut/setErr/setIn and the loader apply to this tenant.
			context.run(new Runnable() {
				@Override
				public void run() {
					Runner.this.setTenantChannels(daemonConsoleEncoding);
					
					ClassLoader loader = null;
					// The tenant's com.ibm.tenant.shareClasspath wins over the daemon-wide
					// default; "true" or an empty value turns sharing on, any other value turns it
					// off, including over the default.
					String classPath = context.getConfiguration().getProperties().getProperty("java.class.path");
					if (null != classPath) {
						String classPathSharing = context.getConfiguration().getProperties().getProperty("com.ibm.tenant.shareClasspath");
						if (null != classPathSharing) {
							if (classPathSharing.equalsIgnoreCase("true") ||
								classPathSharing.equalsIgnoreCase("")
							) {
								loader = shareClassLoader(classPath);
							}
						} else if (null != classPathSharingDefault) {
							if (classPathSharingDefault.equalsIgnoreCase("true") ||
								classPathSharingDefault.equalsIgnoreCase("")
							) {
								loader = shareClassLoader(classPath);
							}
						}
					}
					
					if (null == loader) {
						loader = context.createAppClassLoader(ClassLoader.getSystemClassLoader());
					}
					
					context.getConfiguration().setClassLoader(loader);
					VM.setHostTenant(loader, context);

					if (showVersion) {
						Version.print(System.out);
					}
				}
			});

			Thread.currentThread().setName("Runner thread for " + context.getID()); //$NON-NLS-1$
			session.setTenant(context);

			DaemonApp app = new DaemonApp(mainClassName, context, channel,
					session, javaagents);
			context.setAttribute(ATTR_DAEMON_APP, app);

			// the returning code is the exit code from running the DaemonApp
			int exitCode = app.start(appArgs);
			// Dropping the reference keeps this frame from holding the DaemonApp while the tenant
			// is destroyed and checked for leaks.
			app = null;

			if (doObjectLeakageValidation) {
				// when this returns we have destroyed the Tenant
				if (!destroyTenantAndCheckForUnbind(exitCode)) {
					// the Tenant will not go away if we return, so force the issue
					exit(OBJECT_LEAKAGE_ERROR);
					// The leaked tenant would outlive this thread, so the whole process is ended.
					System.exit(OBJECT_LEAKAGE_ERROR);
				}

			} else {
				// we have run the DaemonApp, now cleanup the Tenant artifacts
				TenantAccessFactory.getAccess().destroy(context, exitCode);
			}

			// exit with return code from the DaemonApp
			exit(exitCode);
			return;
		} catch (ClassNotFoundException e) {
			strErr = com.ibm.oti.util.Msg.getString( //$NON-NLS-1$
					"T0P", mainClassName); //$NON-NLS-1$
		} catch (TenantException e) {
			strErr = com.ibm.oti.util.Msg.getString("T0T", e.getMessage(), e.getClass()); //$NON-NLS-1$
		} catch (Throwable e) {
			strErr = com.ibm.oti.util.Msg.getString("T0T", e.getMessage(), e.getClass()); //$NON-NLS-1$
		}

		// If the tenant was already destroyed, no error is sent and it is not destroyed again; its
		// exit value is used.
		if ((null == context) || (!context.destroyAlreadyCalled())) {
			Log.debug("Runner.run() failed to launch tenant error=" + strErr); //$NON-NLS-1$

			// write error message to stderr
			Msg stderrMessage = Msg.createStderrMessage(strErr);
			session.writeMsg(stderrMessage);

			// cleanup
			if (null != context) {
				TenantAccessFactory.getAccess().destroy(context, 1);
			}
		}

		// error exit
		if (null != context) {
			exit(context.getExitValue());
		} else {
			exit(1);
		}
	}



	private TenantConfiguration createAndValidateTenantConfiguration() {
		RCMResourceUsage resourceReserve = new RCMResourceUsage();
		RCMResourceUsage resourceLimit = new RCMResourceUsage();
		TenantConfiguration configuration = new TenantConfiguration();

		// With no RCM arguments nothing is reserved, so resourceReserved stays null and close/exit
		// have nothing to release.
		if(rcmVmArgs.size() == 0) {
			return configuration; // return a configuration object with default values
		}

		Map<ResourceAttributes, ResourceConfig> resConfigs = new HashMap<ResourceAttributes, ResourceConfig>();
		for(ParameterParser.RcmVmArg arg : rcmVmArgs) {
			if("threads".equals(arg.getResourceName())) {
				resourceReserve.setThread(arg.getReservation());
				resourceLimit.setThread(arg.getLimit());
			} else if("cpu".equals(arg.getResourceName())) {
				resourceReserve.setCpu(arg.getReservation());
				resourceLimit.setCpu(arg.getLimit());
			} else if("diskIO".equals(arg.getResourceName())){
				// One diskIO or netIO argument sets both read and write to the same reservation
				// and limit.
				resourceReserve.setDiskRead(arg.getReservation());
				resourceReserve.setDiskWrite(arg.getReservation());
				resourceLimit.setDiskRead(arg.getLimit());
				resourceLimit.setDiskWrite(arg.getLimit());
			} else if("netIO".equals(arg.getResourceName())){
				resourceReserve.setNetRead(arg.getReservation());
				resourceReserve.setNetWrite(arg.getReservation());
				resourceLimit.setNetRead(arg.getLimit());
				resourceLimit.setNetWrite(arg.getLimit());
			} else if("heap".equals(arg.getResourceName())){
				configuration.setHeapMinimum(arg.getReservation());
				configuration.setHeapMaximum(arg.getLimit());
			}
		}
		RCMResourceUsage.generateResourceConfigAndFillToMap(resourceReserve, resourceLimit, resConfigs);
		configuration.setResourceConstraints(resConfigs);

		// The reservation is made before the heap check; if that check fails, close() releases it
		// again.
		if(!this.validateAndReserveResources(resourceReserve,resourceLimit)) {
			configuration = null;
		}

		if(null != configuration && !validateTenantConfiguration(configuration)) {
			configuration = null;
		}

		return configuration;
	}

	private boolean validateTenantConfiguration(TenantConfiguration configuration) {
		// A tenant's heap maximum may not exceed the daemon's own maximum heap.
		if(configuration.getHeapMaximum() > Runtime.getRuntime().maxMemory()) {
			Object[] args = new Object[] {this.mainClassName, new Long(configuration.getHeapMaximum()), new Long(Runtime.getRuntime().maxMemory())};
			Msg msg = Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("T0Q", args)); //$NON-NLS-1$
			close(msg);
			return false;
		}

		return true;
	}

	/**
	 * Create the TenantContext
	 *
	 * @return the new TenantContext, or null if the configuration is invalid
	 * @throws TenantException
	 */
	public TenantContext createTenantContext() throws TenantException {
		TenantConfiguration configuration = createAndValidateTenantConfiguration();
		if (null == configuration) {
			return null;
		}

		configuration.setProperties(properties);
		configuration.setEnvironment(env);
		configuration
				.setClassLoader(Thread.currentThread().getContextClassLoader());

		// The counter makes names unique per process, e.g. "1.Foo" and "2.Foo" for two launches of
		// Foo.
		TenantContext tenant = TenantContext.create(index.incrementAndGet() + "." //$NON-NLS-1$
				+ mainClassName, configuration);

		return tenant;

	}

	
	/**
	 * Keep the resource this tenant has been reserved.
	 *
	 * @param tenantReserve
	 * @throws ResourceException
	 */
	private void setReservedResource(RCMResourceUsage tenantReserve) throws ResourceException {
		// A Runner holds at most one reservation; a second one is refused with ResourceException.
		if (null != resourceReserved) {
			String strErr = com.ibm.oti.util.Msg.getString("R6C");
			throw new ResourceException(strErr);
		} else {
			resourceReserved = tenantReserve;
		}
	}

	/**
	 * check the maximum and then try to reserve the resource.
	 *
	 * @param resourceReservation
	 * @param resourceLimit
	 * @return true if the resources were reserved
	 */
	private boolean validateAndReserveResources(RCMResourceUsage resourceReservation, RCMResourceUsage resourceLimit) {
		boolean success = false;
		String errorMsg = RCMResourceUsage.checkAndApplyReservation(resourceReservation, resourceLimit);

		if (null == errorMsg) {
			setReservedResource(resourceReservation);
			success = true;
		} else {
			Msg msg = Msg.createStderrMessage(errorMsg);
			close(msg);
		}

		return success;
	}

	/**
	 * Close session.
	 *
	 * @param msg
	 */
	void close(Msg msg) {
		// Releasing and clearing the field means a later close() or exit() does not release the
		// reservation twice.
		if (null != resourceReserved) {
			RCMResourceUsage.relinquishReservation(resourceReserved);
			resourceReserved = null;
		}
		session.close(msg);
	}

	/**
	 * exit according to the return code.
	 *
	 * @param exitCode
	 */
	void exit(int exitCode) {
		if (null != resourceReserved) {
			RCMResourceUsage.relinquishReservation(resourceReserved);
			resourceReserved = null;
		}
		session.exit(exitCode);
	}

	/**
	 * For a launched tenant, this OutputStream is used as a wrapper of the
	 * channel.
	 *
	 */
	class LaunchedAppOutputStream extends OutputStream {
		private ByteBuffer buffer;
		int msgType;

		/**
		 * Constructor.
		 *
		 * The channel is not used directly; data is sent through the session.
		 *
		 * @param channel
		 * @param bufferSize
		 * @param msgType
		 */
		LaunchedAppOutputStream(AsynchronousSocketChannel channel, int bufferSize, int msgType) {
			this.msgType = msgType;
			buffer = ByteBuffer.allocateDirect(bufferSize);
		}

		public synchronized void write(int b) throws IOException {
			byte data = (byte) b;

			// Flush only when full, so the 8193rd byte written to an 8192-byte buffer sends the
			// first 8192 first.
			if (!buffer.hasRemaining()) {
				flush();
			}

			buffer.put(data);
		}

		public synchronized void flush() throws IOException {
			final int size = buffer.position();
			if(0 == size) {
				return;
			}
			
			ReturnValue<Msg> returnVal = new ReturnValue<Msg>();
			try {
				TenantContext.ROOT_TENANT.primitiveRun(new Runnable(){
					@Override
					public void run() {
						// The message body is allocated through the root tenant, sized to exactly
						// the buffered bytes.
						returnVal.setResult(new Msg(msgType, new byte[size]));
					}
				});
			} catch (TenantException e) {
				throw new IOException(e);
			}
			Msg msg = returnVal.getResult();
			buffer.rewind();
			buffer.get(msg.body);
			// Position goes back to 0 before sending; if the send fails the buffered data is
			// discarded, not retried.
			buffer.rewind();

			boolean messageSent = session.writeMsg(msg);

			if (!messageSent) {
				throw new IOException("Connection broken"); //$NON-NLS-1$
			}
		}

		public synchronized void close() throws IOException {
			flush();
		}
	}

	class LaunchedAppInputStream extends InputStream {
		class TenantStdinLock { }
		TenantStdinLock lock = new TenantStdinLock();

		/**
		 * Read one byte in the input stream, return -1 if EOS is hit.
		 */
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int rt = read(b);
			if (rt == 1) {
				// Masking maps byte value -1 to 255, so only a failed or empty read returns -1.
				return b[0] & 0xFF;
			} else {
				return -1;
			}
		}

		/**
		 * Read data into buffer.
		 *
		 * This is implemented synchronously for simplicity.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (null == b) {
				throw new NullPointerException();
			} else if (off < 0 || len < 0 || off + len > b.length) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}

			// re-target the task to the Launcher daemon process
			ByteBuffer bb = ByteBuffer.allocate(4);
			// Request body is the wanted length as a 4-byte big-endian int, e.g. len 100 gives 00
			// 00 00 64.
			bb.putInt(len);
			bb.rewind();

			Msg stdinRequest = new Msg(1, bb.array());

			// The lock pairs each request with its reply, so two threads reading System.in cannot
			// take each other's data.
			int bytesRead;
			// serialize access to STDIN IO for this Tenant
			// Each Java thread in a launched Tenant that does a read on
			// System.in will be blocked here
			// All I/O is done synchronously
			synchronized (lock) {
				// send the control message to Launcher to request STDIN data
				boolean sentRequest = session.writeMsg(stdinRequest);
				if (!sentRequest) {
					session.terminateSessionIfConnectionBroken();
					throw new IOException("Connection broken"); //$NON-NLS-1$
				}

				// wait for the STDIN data reply
				Msg stdinReply = Msg.readNext(session.channel, 1);
				if (null == stdinReply) {
					// NO RETRY, assume that the channel has broken
					Log.debug("Error reading STDIN reply for session=" //$NON-NLS-1$
							+ session);
					session.terminateSessionIfConnectionBroken();
					throw new IOException("Connection broken"); //$NON-NLS-1$
				}

				// we may get less than len bytes, relay that to the caller
				bytesRead = stdinReply.body.length;

				Log.debug("Read nbyte=" + bytesRead + " from remote stdin, expected=" //$NON-NLS-1$ //$NON-NLS-2$
						+ len + " for session=" + session); //$NON-NLS-1$

				// fill the byte buffer
				System.arraycopy(stdinReply.body, 0, b, off, bytesRead);
			}
			
			return bytesRead;
		}

		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}
	}
	
	/**
	 * Optional validation, enabled with the javad.objectLeakValidation
	 * property, which checks that the objects/allocation context of a Tenant
	 * are released and unbound after the Tenant is destroyed. The unbinding
	 * of the allocation context is used to detect leaked objects.
	 */
	
	private static final int OBJECT_LEAKAGE_ERROR = 0x6C65616B;	

	private static boolean doObjectLeakageValidation;
	private static boolean dumpOnObjectLeak;

	static {
		// Read once at class load; only a case-insensitive "true" enables either option.
		String objectLeakValidationString = System.getProperty("javad.objectLeakValidation"); //$NON-NLS-1$

		if (null == objectLeakValidationString) {
			doObjectLeakageValidation = false;
		} else {
			doObjectLeakageValidation = objectLeakValidationString.equalsIgnoreCase("true"); //$NON-NLS-1$
		}

		String dumpOnObjectLeakString = System.getProperty("javad.dumpOnObjectLeak"); //$NON-NLS-1$

		if (null == dumpOnObjectLeakString) {
			dumpOnObjectLeak = false;
		} else {
			dumpOnObjectLeak = dumpOnObjectLeakString.equalsIgnoreCase("true"); //$NON-NLS-1$
		}
	}

	private static final int maximumNumberOfGCsForLeakageValidation = 10;

	/**
	 * Destroy the tenant specified and detect if certain number of GCs
	 * are needed to force the tenant to disappear.
	 *
	 * @param exitCode the exit code to be used to destroy the tenant
	 * @return true if the tenant is freed afterwards; false otherwise
	 */
	private boolean destroyTenantAndCheckForUnbind(int exitCode) {
		long allocationContextRef = context.getAllocationContextRef();
		
		boolean allocationContextUnbound = false;
		long allocationContextBindState = TenantContext.getAllocationContextBindState(allocationContextRef);
		
		// Only states 1 and 2 (BOUND or UNBINDING) may be checked; state 0 below counts as
		// unbound.
		if (1L != allocationContextBindState
				&& 2L != allocationContextBindState
		) {
			throw new RuntimeException("Checking an AllocationContext that's not BOUND or UNBINDING.  AC: " //$NON-NLS-1$
					+ Long.toHexString(allocationContextRef)
					+ " State: " //$NON-NLS-1$
					+ Long.toHexString(allocationContextBindState)
			);
		}

		// do not recycle the allocation context while checking for the unbind
		TenantContext.setRecycleIfUnboundForAllocationContext(allocationContextRef, false);
	
		// Clearing the session and field references removes this Runner's own hold on the tenant
		// before collecting.
		TenantAccess.getAccess().destroy(context, exitCode);
		session.setTenant(null);
		context = null;

		// Up to 10 rounds of GC and finalization; finalizers may be what still holds tenant
		// objects, so the pending queue is drained each round.
		for (int i = 0; i < maximumNumberOfGCsForLeakageValidation; i++) {
			// increase the chance of getting the Tenant disappeard in one GC
			System.gc();
			System.gc();

			while (ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount() > 0) {
				System.runFinalization();
			}

			System.runFinalization();
			System.gc();
			System.gc();

			if (0L == TenantContext.getAllocationContextBindState(allocationContextRef)) {
				allocationContextUnbound = true;
				break;
			}
		}

		if (!allocationContextUnbound) {
			Log.debug("Failed to destroy Tenant with Allocation Context: " //$NON-NLS-1$
					+ Long.toHexString(allocationContextRef)
			);
			
			if (dumpOnObjectLeak) {
				Dump.SystemDump();
			}
		}

		// allow the allocation context to be recycled again
		TenantContext.setRecycleIfUnboundForAllocationContext(allocationContextRef, true);
		return allocationContextUnbound;
	}
}
