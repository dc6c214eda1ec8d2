package com.ibm.CORBA.ras;

/**
 * The ORB's trace. Trace lines go to the standard error stream while the system property
 * com.ibm.CORBA.ras.Trc.enabled is "true"; tracing is off by default.
 */
public class Trc {

	/** The system property that turns tracing on. */
	public static final String ENABLED_PROPERTY = "com.ibm.CORBA.ras.Trc.enabled";

	public static final int FINE = 1;

	public static boolean enabled() {
		return Boolean.getBoolean(ENABLED_PROPERTY);
	}

	/**
	 * Writes one trace line.
	 *
	 * @param level the trace level
	 * @param parts the parts of the message, then the class name and the method tag
	 */
	public static void info(int level, String... parts) {
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < parts.length - 2; i++) {
			message.append(parts[i]);
		}
		System.err.println("[" + level + "] " + parts[parts.length - 2] + "." + parts[parts.length - 1] + ": " + message);
	}

	public static String str(long value) {
		return String.valueOf(value);
	}

	/**
	 * First failure data capture: writes the failure and its stack to the trace.
	 */
	public static void ffdc(Throwable failure, String className, String method) {
		if (enabled()) {
			System.err.println("FFDC " + className + "." + method + ": " + failure);
			failure.printStackTrace();
		}
	}
}
