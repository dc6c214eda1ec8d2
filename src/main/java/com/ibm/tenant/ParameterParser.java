/*
 * Reads one launcher session from a binary stream as three groups of length-prefixed strings: an
 * authentication group, environment entries, then command-line arguments. The constructor works
 * through them in a fixed order. It splits the arguments into options and non-options and appends
 * options from JAVA_TOOL_OPTIONS and IBM_JAVA_OPTIONS. It then strips -D properties, -javaagent
 * entries, the classpath and -X options from one shared list, and each step removes what it
 * consumes. The main class comes from a jar manifest, the first non-option argument, or a version
 * or help class, and the remaining non-options become application arguments.
 */
package com.ibm.tenant;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A class used for parsing all the parameters that launcher needs.
 */
class ParameterParser {
	private static final String DASH_D = "-D"; //$NON-NLS-1$
	/**
	 * Taken from the first string of the first parameter group.
	 */
	private String auth;
	private String mainClassName;
	/**
	 * Resolved entries in classpath order, with the working directory always in the last slot.
	 */
	private URL[] classpath;
	private Map<String, String> envs;
	private URL jarFile;
	/**
	 * Every "-X" option with its "-X" prefix removed, for example "mx512m".
	 */
	private List<String> vmArgs;
	private boolean showVersion;
	/**
	 * Resource limits derived from vmArgs by parseRcmVM.
	 */
	private ArrayList<RcmVmArg> rcmVmArgs;
	private Properties properties;
	private String[] appArgs;
	public String getAuth() {
		return auth;
	}

	public URL[] getClasspath() {
		return classpath;
	}

	/** Environment variables passed to the launcher. */
	public Map<String, String> getEnvs() {
		return envs;
	}

	public URL getJarFile() {
		return jarFile;
	}

	public String getMainClassName() {
		return mainClassName;
	}
	public Properties getProperties() {
		return properties;
	}

	public List<String> getVmArgs() {
		return vmArgs;
	}

	public boolean getShowVersion(){
		return showVersion;
	}

	public ArrayList<RcmVmArg> getRcmVmArgs(){
		return rcmVmArgs;
	}


	/**
	 * Wire format is a big-endian int count, then count int lengths, then all the string bytes
	 * concatenated and decoded as UTF-8. For example, count 2, lengths 3 and 2, and data "abcde"
	 * give "abc" and "de". The constructor calls this three times, so the stream must carry the
	 * groups in the order auth, env, args.
	 */
	String[] readParameters(InputStream input) throws IOException {
		DataInputStream din = new DataInputStream(input);
		int count = din.readInt();
		// Bounds the count by MAX_COUNT (8192) before any array is sized from it.
		if (count > MAX_COUNT)
			throw new RuntimeException("Too large count!");
		if (count < 0)
			throw new IOException("Invalid parameters! Negative count " + count);
		int[] lengthes = new int[count];
		String[] parameters = new String[count];
		// Summed as a long so that many int lengths cannot wrap around before the
		// Integer.MAX_VALUE check.
		long totalLength = 0;
		for (int i = 0; i < lengthes.length; i++) {
			lengthes[i] = din.readInt();
			if (lengthes[i] < 0)
				throw new IOException("Invalid parameters! Negative length " + lengthes[i]);
			totalLength += lengthes[i];
			if (totalLength > Integer.MAX_VALUE)
				throw new IOException("Invalid parameters! Total length " + totalLength + " is too large");
		}
		int dataLength = (int) totalLength;

		byte[] data = new byte[dataLength];
		int readInt = readFully(din, data);

		// A stream that ends early yields fewer bytes than the lengths promised, and the group is
		// rejected.
		if (readInt != data.length)
			throw new IOException("Invalid parameters! Expected " + data.length + " but is " + readInt);

		int offset = 0;
		for (int i = 0; i < parameters.length; i++) {
			// Each string starts where the previous one ended; trim drops surrounding whitespace,
			// so padding bytes do not reach callers.
			parameters[i] = new String(data, offset, lengthes[i], "UTF-8").trim();
			offset += lengthes[i];
		}
		return parameters;
	}

	/**
	 * Fills data until it is full or the stream ends, and returns how many bytes were stored. The
	 * first read goes straight into data; later reads use a fresh buffer of the remaining size and
	 * copy it in at the current offset. Example: length 10, first read 4, left 6, then a 6-byte
	 * read is copied at offset 4 and the method returns 10.
	 */
	private int readFully(InputStream in, byte[] data) throws IOException {
		int left = data.length;
		int len;
		byte[] buffer = data;
		while ((len = in.read(buffer)) != -1) {
			int start = data.length - left;
			if (buffer != data)
				System.arraycopy(buffer, 0, data, start, len);
			left -= len;
			if (left == 0)
				break;
			buffer = new byte[left];
		}
		return data.length - left;
	}

	/**
	 * Returns the index of the first argument that is not a VM option; -cp and -classpath also
	 * skip their value. "-jar" is deliberately not an option, so it starts the non-options.
	 * Example: ["-cp","a:b","-Xmx1g","Main","x"] returns 3.
	 */
	private static int findEndOfOptions(List<String> args) {
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i).startsWith("-cp")) {
				// Bypass a cp parameter
				i++;
			} else if (args.get(i).startsWith("-classpath")) {
				// Bypass a classpath parameter
				i++;
			} else if (args.get(i).startsWith("-")
					// Not bypassing -jar, otherwise will not find options
					// following -jar
					&& !args.get(i).startsWith("-jar")) {
				continue;
			} else {
				return i;
			}
		}
		return args.size();
	}

	/**
	 * Used with String.split, which reads it as a regex; the platform separators ':' and ';' are
	 * literal there.
	 */
	private static final String PATH_SEPARATOR = String.valueOf(File.pathSeparatorChar);

	public ParameterParser(InputStream in) throws IOException {

		Log.debug("Parsing parameters of new -Xmt session");

		// The three readParameters calls must stay in this order to match the stream layout.
		auth = parseAuth(readParameters(in));
		envs = parseEnv(readParameters(in));

		List<String> args = new LinkedList<String>(Arrays.asList(readParameters(in)));
		int endOfOptions = findEndOfOptions(args);
		// Copied, so later removals from nonOptions do not write through to args.
		List<String> nonOptions = new ArrayList<String>(args.subList(endOfOptions, args.size()));
		// The contents of JAVA_TOOL_OPTIONS are merged with the VM args on a best-effort basis.
		// If argument grouping does not terminate properly, a parsing exception is raised.
		args = new ArrayList<String>(args.subList(0, endOfOptions));

		// Merge the JVM Args following the jar file to the JVM args.
		if (nonOptions.size() > 0 && nonOptions.get(0).contains("-jar")) {
			// options directly following -jar are treated as VM options

			while (nonOptions.size() > 1
					&& nonOptions.get(1).trim().startsWith("-")) {
				// Index 0 holds "-jar", so dash arguments right after it move to the VM options
				// until the jar path is reached. Example: ["-jar","-Dx=1","app.jar","a"] leaves
				// ["-jar","app.jar","a"].
				args.add(nonOptions.get(1));
				nonOptions.remove(1);
			}
		}

		// Environment options are appended after the command-line ones, and IBM_JAVA_OPTIONS after
		// JAVA_TOOL_OPTIONS. Because later -D entries overwrite earlier ones in parseProperties, a
		// property set in both places takes the IBM_JAVA_OPTIONS value.
		String javaToolOptions = envs.get("JAVA_TOOL_OPTIONS");
		if (javaToolOptions != null) {
			args = appendVMOptionsFromEnv(javaToolOptions, args);
		}
		// Merge the contents of IBM_JAVA_OPTIONS environment variable with VM args,
		// using the same parsing rules.
		String ibmJavaOptions = envs.get("IBM_JAVA_OPTIONS");
		if (ibmJavaOptions != null) {
			args = appendVMOptionsFromEnv(ibmJavaOptions, args);
		}
		properties = parseProperties(args);

		// Must run before cp is taken below, because it sets javaagentClasspath.
		parseJavaagentArguments(args);

		String userDir = properties.getProperty("user.dir"); //$NON-NLS-1$

		if (userDir == null) {
			// This fallback entry must be present, since Properties rejects a null value with a
			// NullPointerException.
			userDir = envs.get("externalprocess.workingDirectory");
			properties.put("user.dir", userDir);
		}

		// This is the agent list itself, not a copy, so the final order is agent jars and
		// Boot-Class-Path entries, then -cp entries, CLASSPATH, and lastly the -jar file and its
		// manifest Class-Path.
		List<String> cp = javaagentClasspath;
		cp.addAll(parseClasspath(args, userDir));
		cp.addAll(parseEnvClasspath(envs));

		// Runs after properties, agents and classpath are removed, so only "-X" items and
		// leftovers remain in args.
		vmArgs = parseVM(args);
                rcmVmArgs = parseRcmVM(vmArgs);
                // "-showversion" survives the earlier removals because it starts with neither "-D"
                // nor "-X".
                showVersion = args.contains("-showversion");
		if(args.contains("-version")){ //$NON-NLS-1$
			mainClassName = JavaAdmin.class.getName();
		} else {
			// Removes "-jar" and the jar name from nonOptions and appends the jar's classpath
			// entries to cp.
			mainClassName = parseJarFile(nonOptions, userDir, cp);
			if (mainClassName == null) {
				mainClassName = parseMainClass(nonOptions);
			}
			if (mainClassName != null) {
				// Converts a slash-separated name such as "com/x/Main" into "com.x.Main".
				mainClassName = mainClassName.replaceAll("/", "\\."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (null == mainClassName) {
			// if there is no main class found, run the JavaHelp class.
			mainClassName = JavaHelp.class.getName();
		}

		// the remaining non-option arguments are intended for the application.
		if (nonOptions.size() > 0) {
			// Whatever parseJarFile or parseMainClass did not remove is passed to the application.
			appArgs = nonOptions.toArray(new String[0]);
		} else {
			appArgs = new String[0];
		}
		Log.debug("\tapp arguments: ");
		int argNumber = 0;
		for (String arg : appArgs) {
			Log.debug("\t\t[" + argNumber++ + "]=" + arg);
		}

		// build the classpath system property here so that java.class.path will represent
		// the path as it was given to the launcher.
		StringBuffer buffer = new StringBuffer();

		// One extra slot holds userDir, which is always placed last.
		classpath = new URL[cp.size() + 1];
		try {
			int count = 0;
			for (String path : cp) {
				File file = new File(path);
				// Relative entries are resolved against the session's working directory, not the
				// launcher's.
				if (!file.isAbsolute()) {
					file = new File(userDir, file.getPath());
				}
				classpath[count] = file.toURI().toURL();
				count++;
				buffer.append(file.getAbsolutePath());
				// A separator follows each entry, and userDir ends the string. Example: cp
				// ["lib/a.jar"] with userDir "/w" gives "/w/lib/a.jar:/w" on a ':' platform.
				buffer.append(PATH_SEPARATOR);
			}
			File userDirFile = new File(userDir);
			classpath[count] = userDirFile.toURI().toURL();
			buffer.append(userDirFile.getAbsolutePath());
		} catch (MalformedURLException e) {
			// The stack trace is printed and later slots stay null; the property keeps only what
			// was appended before the failure.
			e.printStackTrace();
		}
		properties.setProperty("java.class.path", buffer.toString()); //$NON-NLS-1$
	}

	// appends VM arguments from an environment variable to the input list of args
	private static List<String> appendVMOptionsFromEnv(String envVar, List<String> list) {
		final char backslash = '\\';
		final char quote = '\"';
		final int length = envVar.length();
		// Inner loops also advance i, so the outer i++ steps past the whitespace that ended a
		// token.
		for (int i = 0; i < length; i++) {
			// skip over all the whitespace
			if (Character.isWhitespace((envVar.charAt(i)))) {
				continue;
			}
			// handle a non-whitespace character group, cumulating characters in the token string
			StringBuilder token = new StringBuilder();
			// the first leading quote is not retained in token
			int quoted = 0;
			for (; (i < length && envVar.charAt(i) == quote); i++) {
				// Only quotes after the first are kept; quoted counts them so the same number must
				// close the token.
				if ((++quoted) > 1) {
					token.append(envVar.charAt(i));
				}
			}
			boolean esc = false;
			while ((i < length)
					// if prior quotes seen, only stop when see an ending quote ("). E.g. ""Hello world!""
					&& ((quoted > 0 ? (envVar.charAt(i) != quote) : !Character.isWhitespace(envVar.charAt(i))))
					) {
				// backslash is only processed as escaping following quote
				if ((envVar.charAt(i) == backslash) && (i + 1 < length) && (envVar.charAt(i + 1) == quote)) {
					// The backslash itself is dropped and esc toggles, so escaped quotes must come
					// in pairs within a token. Example: a\"b\"c becomes a"b"c.
					esc = !esc;
				} else {
					token.append(envVar.charAt(i));
				}
				i++;
			}
			for (; (i < length && envVar.charAt(i) == quote); i++) {
				// subsequent quotes, handled similar to the leading ones.
				if (quoted > 1) {
					token.append(envVar.charAt(i));
				}
				quoted--;
			}
			// should have closed any prior quotes and not have odd number of escape quotes.
			// Also, should be at end of input or right before a whitespace character.
			if (quoted != 0 || esc || (i != length && !Character.isWhitespace(envVar.charAt(i)))) {
				// Raised for unbalanced quotes, an odd number of escaped quotes, or a closing
				// quote followed directly by a non-whitespace character.
				throw new IllegalArgumentException();
			}
			// save off this portion of env var as a parameter.
			list.add(token.toString());
		}
		return list;
	}

	/**
	 * Splits the CLASSPATH entry on the platform separator; relative entries are resolved later in
	 * the constructor.
	 */
	private static List<String> parseEnvClasspath(Map<String, String> env) {
		String value = env.get("CLASSPATH"); //$NON-NLS-1$

		if (value != null) {
			return new LinkedList<String>(Arrays
					.asList(value.split(PATH_SEPARATOR)));
		}

		return new ArrayList<String>();
	}

	/**
	 * Returns the trimmed Main-Class of the -jar file, or null when there is no usable jar or no
	 * Main-Class. Only a non-empty value adds the jar and its manifest Class-Path entries to
	 * classpath, with the jar first. IOException is printed, not thrown.
	 */
	private static String parseJarFile(List<String> args, String userdir,
			List<String> classpath) {
		String mainClass = null;
		JarFile jarFile;
		try {
			File file = getJarFile(args, userdir);
			if (null != file) {
				jarFile = new JarFile(file);
				try {
					// a jar without a manifest has no main class
					Manifest manifest = jarFile.getManifest();
					Attributes attributes = (manifest == null) ? new Attributes()
							: manifest.getMainAttributes();

					mainClass = attributes.getValue(Attributes.Name.MAIN_CLASS);
					if (mainClass != null) {
						mainClass = mainClass.trim();
						if (mainClass.length() != 0) {
							// we got a main class, look for MF class path; the
							// jar file itself is added before its manifest
							// class path entries.

							String value = attributes
									.getValue(Attributes.Name.CLASS_PATH);
							classpath.add(file.getAbsolutePath());
							if (null != value) {
								classpath.addAll(parseJarClassPath(value, file));
							}
						}
					}
				} finally {
					jarFile.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mainClass;
	}

	private static List<String> parseJarClassPath(String raw, File file) {
		// Manifest Class-Path entries are space-separated; runs of spaces give empty pieces, which
		// are skipped below.
		String[] pathes = raw.trim().split(" "); //$NON-NLS-1$
		List<String> list = new LinkedList<String>();
		String dirname = file.getParent();
		for (int i = 0; i < pathes.length; i++) {
			String path = pathes[i];
			if (path != null) {
				path = path.trim();
				if (path.length() != 0) {
					File theFile;
					if (dirname == null) {
						theFile = new File(path);
					} else {
						// Entries are relative to the jar's own directory. Example: /w/app.jar
						// with "lib/a.jar b.jar" gives /w/lib/a.jar and /w/b.jar.
						theFile = new File(dirname, path);
					}
					list.add(theFile.getAbsolutePath());
				}
			}
		}
		return list;
	}

	/**
	 * Tries the name as given, then under userdir. Only when a file is found are "-jar" and the
	 * name removed from args, so they do not become application arguments; otherwise it returns
	 * null and args is unchanged.
	 */
	private static File getJarFile(List<String> args, String userdir) {
		File jarfile = null;
		if (args.contains("-jar")) { //$NON-NLS-1$
			int index = args.indexOf("-jar"); //$NON-NLS-1$
			// make sure for the -jar option, the user provided a jar file
			if (index + 1 != args.size()) {
				String filename = args.get(index + 1);
				jarfile = new File(filename);
				if (!jarfile.isFile()) {
					jarfile = new File(userdir, filename);
				}
				if (jarfile.isFile()) {
					args.remove("-jar"); //$NON-NLS-1$
					args.remove(filename);
				} else {
					jarfile = null;
				}
			}
		}
		return jarfile;
	}

	/**
	 * Removes and returns the first argument not starting with "-". Example: ["-v","Main","a"]
	 * returns "Main" and leaves ["-v","a"] as application arguments.
	 */
	private static String parseMainClass(List<String> args) {
		for (int i = 0; i < args.size(); i++) {
			if (!args.get(i).startsWith("-")) { //$NON-NLS-1$
				Log.debug("\tmain class: " + args.get(i)); //$NON-NLS-1$
				return args.remove(i);
			}
		}
		return null;
	}

	/**
	 * Holds one named resource with a limit and a reservation; either value stays 0 when not
	 * given.
	 */
	static class RcmVmArg
	{
		private final String resourceName;
		private long limit;
		private long reservation;
		public static final String THREADS_STRING = "threads";
		public static final String CPU_STRING = "cpu";
		public static final String DISKIO_STRING = "diskIO";
		public static final String NETIO_STRING = "netIO";
		public static final String HEAP_STRING = "heap";

		public RcmVmArg(String resourceName){
			this.resourceName=resourceName;
		}
		public RcmVmArg(String resourceName, long limit, long reservation){
			this.resourceName=resourceName;
			this.limit=limit;
			this.reservation=reservation;
		}

		public String getResourceName(){
			return resourceName;
		}
		public long getLimit(){
			return limit;
		}
		public void setLimit(long limit){
			this.limit=limit;
		}
		public long getReservation(){
			return reservation;
		}
		public void setReservation(long reservation){
			this.reservation=reservation;
		}
	}

	/**
	 * Reads "limit:name=value,..." items and "ms"/"mx" heap options from the stripped -X list.
	 * Example: "limit:cpu=20-50,netIO=1m" gives cpu with reservation 20 and limit 50, and netIO
	 * with limit 1048576. A later item with the same name replaces an earlier one. The list comes
	 * from HashMap values, so its order is not argument order.
	 */
	private static ArrayList<RcmVmArg> parseRcmVM(List<String> args){
		final String EQUAL_SEPARATOR_STRING = "=";
		final String MINUS_SEPARATOR_STRING = "-";
		final String COMMA_SEPARATOR_STRING = ",";
		final String LIMIT_STRING = "limit";
		final String LIMIT_COLON_STRING = ":";
		final String HEAP_MS = "ms";
		final String HEAP_MX = "mx";
		Map<String, RcmVmArg> vms = new HashMap<>();
		Iterator<String> iter = args.iterator();
		while (iter.hasNext()) {
			String value = iter.next();
			try{
				if(value.startsWith(LIMIT_STRING)){
					int colonPos = value.indexOf(LIMIT_COLON_STRING);
					// The colon must follow "limit" directly; "limit" alone or "limitx:..." is
					// rejected.
					if(!(LIMIT_STRING.length() == colonPos )){
						throw new IllegalArgumentException();
					}
					String[] limits = value.substring(colonPos+1).split(COMMA_SEPARATOR_STRING);
					for(String limitItem : limits){
						long limit = 0;
						long reservation = 0;

						if(limitItem.startsWith(RcmVmArg.THREADS_STRING) || limitItem.startsWith(RcmVmArg.CPU_STRING)){
							// A '-' means the value is "reservation-limit"; without one, it is the
							// limit alone.
							boolean isOnlyLimit = !(limitItem.contains(MINUS_SEPARATOR_STRING));
							String[] limitValues = limitItem.substring(limitItem.indexOf(EQUAL_SEPARATOR_STRING)+EQUAL_SEPARATOR_STRING.length()).split(MINUS_SEPARATOR_STRING);
							int limitIndex = 0;
							int reservationIndex;
							if(!isOnlyLimit){
								reservationIndex = limitIndex;
								limitIndex++;
								reservation = Long.parseLong(limitValues[reservationIndex]);
							}
							limit = Long.parseLong(limitValues[limitIndex]);
							RcmVmArg vm = new RcmVmArg(limitItem.substring(0, limitItem.indexOf(EQUAL_SEPARATOR_STRING)), limit, reservation);
							vms.put(limitItem.substring(0, limitItem.indexOf(EQUAL_SEPARATOR_STRING)), vm);
						}
						else if(limitItem.startsWith(RcmVmArg.DISKIO_STRING) || limitItem.startsWith(RcmVmArg.NETIO_STRING)){
							boolean isOnlyLimit = !(limitItem.contains(MINUS_SEPARATOR_STRING));
							String[] limitValues = limitItem.substring(limitItem.indexOf(EQUAL_SEPARATOR_STRING)+EQUAL_SEPARATOR_STRING.length()).split(MINUS_SEPARATOR_STRING);
							int limitIndex = 0;
							int reservationIndex;
							if(!isOnlyLimit){
								reservationIndex = limitIndex;
								limitIndex++;
								reservation = getQualifiedValue(limitValues[reservationIndex]);
							}
							limit = getQualifiedValue(limitValues[limitIndex]);
							RcmVmArg vm = new RcmVmArg(limitItem.substring(0, limitItem.indexOf(EQUAL_SEPARATOR_STRING)), limit, reservation);
							vms.put(limitItem.substring(0, limitItem.indexOf(EQUAL_SEPARATOR_STRING)), vm);
						}
						else {
							throw new IllegalArgumentException();
						}
					}
				} else if (value.startsWith(HEAP_MS) || value.startsWith(HEAP_MX)) {
					// ms and mx share one heap entry, which is created by whichever comes first.
					RcmVmArg heapConf = vms.get(RcmVmArg.HEAP_STRING);
					if (null == heapConf) {
						heapConf = new RcmVmArg(RcmVmArg.HEAP_STRING);
						// add into the arg map for return
						vms.put(RcmVmArg.HEAP_STRING, heapConf);
					}
					// HEAP_MS.length() also fits mx, because both prefixes are two characters;
					// "mx512m" sets the limit to 536870912.
					long heapsize = getQualifiedValue(value.substring(HEAP_MS.length()));

					if (value.startsWith(HEAP_MS)) {
						heapConf.setReservation(heapsize);
					} else {
						heapConf.setLimit(heapsize);
					}
				}
			} catch (NumberFormatException e) {
				String strParserErr = com.ibm.oti.util.Msg.getString("T23", value);
				throw new IllegalArgumentException(strParserErr);
			} catch (IllegalArgumentException e) {
				String strParserErr = com.ibm.oti.util.Msg.getString("T22", value);
				throw new IllegalArgumentException(strParserErr);
			}
		}
		return new ArrayList<>(vms.values());
	}

	/**
	 * Parses a non-negative size with an optional K, M or G suffix in either case, using powers of
	 * 1024. Example: "4k" gives 4096, and "10" gives 10. Input must start with a digit, and a
	 * fraction such as "1.5G" throws NumberFormatException.
	 */
	static long getQualifiedValue(String item) {
		if ((null == item)
			|| (0 == item.length())
			|| (!Character.isDigit(item.charAt(0)))) {
			throw new IllegalArgumentException();
		}

		//clean up the string to look like all upper case, and
		// count byte format '[k|m|g]' info check
		item = item.toUpperCase();
		long multiplyer = 0;
		//count byte format '[k|m|g]' info processing
		if (item.endsWith("G")) {
			multiplyer = 1024 * 1024 * 1024;
		}
		else if (item.endsWith("M")) {
			multiplyer = 1024 * 1024;
		}
		else if (item.endsWith("K")) {
			multiplyer = 1024;
		}
		else {
			return Long.parseLong(item);
		}

		//remove last character for qualifier and process byte format
		return multiplyer * Long.parseLong(item.substring(0, (item.length() - 1)));
	}

	/**
	 * Removes every "-X" item from args and returns it without the prefix, so rcm parsing and
	 * callers see "mx512m" rather than "-Xmx512m".
	 */
	private static List<String> parseVM(List<String> args) {
		List<String> vm = new LinkedList<String>();
		Log.debug("\tvm options: "); //$NON-NLS-1$
		Iterator<String> iter = args.iterator();
		while (iter.hasNext()) {
			String element = iter.next();

			if (element.startsWith("-X")) { //$NON-NLS-1$
				Log.debug("\t\t" + element); //$NON-NLS-1$
				iter.remove();

				String value = element.substring(2);
				vm.add(value);
			}
		}
		return vm;
	}

	private static String parseAuth(String[] args) {
		Log.debug("\tauthenticating"); //$NON-NLS-1$
		// An empty first group throws ArrayIndexOutOfBoundsException.
		return args[0];
	}

	/**
	 * Splits each entry at its first '=', so "A=b=c" gives key A and value "b=c"; a later
	 * duplicate key wins. An entry without '=' throws StringIndexOutOfBoundsException.
	 */
	private static Map<String, String> parseEnv(String[] args) {
		Map<String, String> env = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			String element = args[i];
			int index = element.indexOf("="); //$NON-NLS-1$

			String key = element.substring(0, index);

			String value = element.substring(index + 1);
			env.put(key, value);
		}
		return env;
	}

	/**
	 * Removes every "-D" item from args. "-Dfoo=bar" sets foo to "bar", "-Dfoo" sets foo to the
	 * empty string, and a later duplicate wins.
	 */
	private static Properties parseProperties(List<String> args) {
		Properties properties = new Properties();
		Log.debug("\tproperties:"); //$NON-NLS-1$
		int dashDLength = DASH_D.length();
		Iterator<String> iter = args.iterator();
		while (iter.hasNext()) {
			String element = iter.next();
			if (element.startsWith(DASH_D)) {
				Log.debug("\t\t" + element); //$NON-NLS-1$
				int index = element.indexOf("="); //$NON-NLS-1$
				iter.remove();
				if (index != -1) {
					String key = element.substring(dashDLength, index);

					String value = element.substring(index + 1);

					properties.put(key, value);
				} else {
					String key = element.substring(dashDLength);
					String value = ""; //$NON-NLS-1$

					properties.put(key, value);
				}
			}
		}
		return properties;
	}

	/**
	 * Handles only the first exact "-cp" or "-classpath" and returns right away, removing the flag
	 * and its value from args. A flag with no following value throws NoSuchElementException from
	 * iter.next().
	 */
	private static List<String> parseClasspath(List<String> args, String userDir) {
		Iterator<String> iter = args.iterator();

		while (iter.hasNext()) {
			String element = iter.next();
			if (element.equals("-cp") || element.equals("-classpath")) { //$NON-NLS-1$ //$NON-NLS-2$
				iter.remove();
				element = iter.next();
				iter.remove();
				LinkedList<String> rawClassPath = new LinkedList<String>(
						Arrays.asList(element.split(PATH_SEPARATOR)));

				// wildcard entries ("*", ".../*") are expanded to the jar files of that directory
				LinkedList<String> classPath = new LinkedList<String>();
				Iterator<String> pathIter = rawClassPath.iterator();
				while (pathIter.hasNext()) {
					String path = pathIter.next();
					path = path.trim();
					int length = path.length();
					if ((path.endsWith("*") && (length == 1)) || path.endsWith("\\*") || path.endsWith("/*")) {
						path = path.substring(0, length - 1);

						File jarDirectory = new File(path);
						if (!jarDirectory.isAbsolute()) {
							path = userDir + File.separator + path;
						}
						jarDirectory = new File(path);
						if (jarDirectory.exists() == true) {
							for (File file : jarDirectory.listFiles()) {
								String fileName = file.getAbsolutePath();

								if (fileName.endsWith(".jar") || fileName.endsWith(".JAR")) {
									classPath.add(fileName);
								}

							}
						}

					} else {
						classPath.add(path);
					}
				}
				return classPath;

			}
		}
		return new LinkedList<String>();
	}

	/**
	 * Created by parseJavaagentArguments; the constructor then appends to the same list, so it
	 * becomes the whole ordered classpath.
	 */
	private List<String> javaagentClasspath=null;
	/**
	 * Each "-javaagent:path=opts" is removed from args, and "path=opts" is kept in javaagentArgs.
	 * The path goes into javaagentClasspath, followed by the jar's Boot-Class-Path entries. The
	 * jar is opened relative to the launcher's own directory; an IOException is ignored, so the
	 * path stays listed with no extra entries.
	 */
	private void parseJavaagentArguments(List<String> args) {
		ArrayList<String> result = new ArrayList<String>();
		javaagentClasspath = new ArrayList<String>();
		Iterator<String> iter = args.iterator();

		while (iter.hasNext()) {
			String element = iter.next();
			if (element.startsWith("-javaagent:")) { //$NON-NLS-1$
				// Cuts at the first ':' only, so "-javaagent:C:\a.jar" keeps "C:\a.jar".
				result.add(element
						.substring(element.indexOf(":") + 1));  //$NON-NLS-1$
				iter.remove();
			}
		}
		javaagentArgs = result.toArray(new String[result.size()]);

		// Add the javaagent jar files to the classpath
		for (int i = 0; i < javaagentArgs.length; i++) {
			String jarpath = javaagentArgs[i];
			int separatorLoc = javaagentArgs[i].indexOf("="); //$NON-NLS-1$
			if (separatorLoc >= 0) {
				jarpath = jarpath.substring(0, separatorLoc);
			}
			javaagentClasspath.add(jarpath);

			// Query manifest for additional classpath entries and add
			JarFile jar;
			try {
				jar = new JarFile(jarpath);
				String additionalClasspathEntries;
				try {
					// a jar without a manifest has no Boot-Class-Path
					Manifest manifest = jar.getManifest();
					additionalClasspathEntries = (manifest == null) ? null : manifest.getMainAttributes()
							.getValue("Boot-Class-Path"); //$NON-NLS-1$
				} finally {
					jar.close();
				}

				if (null != additionalClasspathEntries) {
					boolean insideQuotes = false;
					// With quotes returned as tokens, a quoted segment is kept whole, spaces
					// included, and the rest is split on spaces. Example: a.jar "my dir/b.jar"
					// gives "a.jar" and "my dir/b.jar".
					StringTokenizer tokenizer = new StringTokenizer(
							additionalClasspathEntries, "\"", true); //$NON-NLS-1$
					while (tokenizer.hasMoreTokens()) {
						String nextToken = tokenizer.nextToken();
						if (nextToken.equals("\"")) { //$NON-NLS-1$
							insideQuotes = !insideQuotes;
						} else if (insideQuotes) {
							javaagentClasspath.add(nextToken);
						} else {
							StringTokenizer tokenizer2 = new StringTokenizer(
									nextToken, " ", false); //$NON-NLS-1$
							while (tokenizer2.hasMoreTokens()) {
								String nextToken2 = tokenizer2.nextToken();
								javaagentClasspath.add(nextToken2.trim());
							}
						}
					}
				}
			} catch (IOException e) {
			}

		}
	}

	private String[] javaagentArgs = null;
	
	public String[] getJavaagentArgs() {
		return javaagentArgs;
	}

	public String[] getAppArgs() {
		return appArgs;
	}

	private static final int MAX_COUNT = 8192;

	/**
	 * Joins the main class and the application arguments, each followed by a space; for example,
	 * "Main a b " keeps a trailing space.
	 */
	public String getCommandLine() {
		StringBuffer sb = new StringBuffer();
		if (null != getMainClassName()) {
			sb.append(getMainClassName());
			sb.append(" ");
		}
		for (String arg : getAppArgs()) {
			sb.append(arg);
			sb.append(" ");
		}
		return sb.toString();
	}

}
