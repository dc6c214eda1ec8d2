package com.ibm.tenant;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Searches the entries of sun.boot.class.path that exist, with the system class loader as parent.
 */
class PostDelegationLoader extends URLClassLoader
{
    private static URL[] getBootClassPathURLs()
	{
		String s = System.getProperty("sun.boot.class.path");
		StringTokenizer st = new StringTokenizer(s, System.getProperty("path.separator"));
		ArrayList<URL> result = new ArrayList<>();
		while (st.hasMoreElements())
		{
			try
			{
				File file = new File(st.nextToken());
				// Entries that do not exist on disk are left out.
				if (file.exists())
				{
					result.add(file.toURI().toURL());
				}
			}
			catch (MalformedURLException e)
			{
				// If we can't add the value to the URL list,
				// we'll keep going & trying to add the rest.
			}
		}
		return result.toArray(new URL[result.size()]);
	}

    public PostDelegationLoader()
	{
		super(getBootClassPathURLs(), ClassLoader.getSystemClassLoader());
	}

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		Class<?> resolvedClass = findLoadedClass(name);
		// Only this class is defined from this loader's own URLs before asking the parent, so it
		// gets its own copy instead of the parent's, once: when defined already, it comes from
		// normal parent-first delegation, which finds it loaded, like all other names.
		if (resolvedClass == null && name.equals("com.ibm.tenant.internal.ClassLibraryInitializer"))
		{
                /**
                 * define this class from this loader's own path first.
                 **/
			try
			{
				resolvedClass = findClass(name);
			}
			catch (ClassNotFoundException ex)
			{
                    /**
                     * not found on this loader's path, fall back to normal delegation.
                     **/
				resolvedClass = super.loadClass(name);
			}
		} else
		{
			resolvedClass = super.loadClass(name);
		}
		return resolvedClass;
	}
}
