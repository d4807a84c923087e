package com.ibm.contest.shared;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Used to assemble a classpath and a classloader.
 * <p>
 * You can use its default constructor, or construct a Classpath object by parsing a string that was
 * created using {@link Classpath#getString()}; this enables you to read, from a config file, a
 * classpath that was written to that file.
 * <p>
 * This class can clone itself; after calling clone, the two objects will share the file objects
 * embedded in them, but adding a file to any one of them will not modify the other's content.
 * 
 * 
 */
public class Classpath implements Cloneable {

	/**
	 * Creates the class loader inside a privileged block.
	 */
	private static final class LoaderCreator implements PrivilegedAction<URLClassLoader> {

		final URL[] urls;

		LoaderCreator(URL[] urls) {
			this.urls = urls;
		}

		@Override
		public URLClassLoader run() {
			// The parent is the loader of Classpath itself, so classes it can reach are found
			// through the parent before these URLs.
			return new URLClassLoader(urls, Classpath.class.getClassLoader());
		}

	}

	/**
	 * Platform path separator, e.g. ':' on Unix and ';' on Windows.
	 */
	private static final String CLASSPATH_SEPERATOR = System.getProperty("path.separator");

	private List<File> elements = new LinkedList<File>();

	@Override
	public Classpath clone() {
		Classpath copy;
		try {
			copy = (Classpath) super.clone();
		} catch (CloneNotSupportedException e) {
			// This can't really happen, as this class does implement Cloneable.
			throw new AssertionError(e);
		}
		// A fresh list, so adding to either copy leaves the other unchanged; the File objects stay
		// shared.
		copy.elements = new LinkedList<File>(elements);
		return copy;
	}

	public Classpath() {
	}

	/**
	 * Construct a Classpath object.
	 * 
	 * @param cpStr
	 *            a classpath string created using {@link #getString()}
	 * @param parent
	 *            serves as the parent for all relative file paths. Absolute ones are used as is.
	 */
	public Classpath(String cpStr, File parent) throws FileNotFoundException {
		// Splits on ';' and the platform path separator and trims each token; StringTokenizer
		// skips empty tokens. Every entry must exist or construction fails with
		// FileNotFoundException.
		StringTokenizer st = new StringTokenizer(cpStr, ";" + CLASSPATH_SEPERATOR);
		while (st.hasMoreTokens()) {
			String next = st.nextToken().trim();
			File f = new File(next);
			if (!f.isAbsolute()) {
				f = new File(parent, next);
			}
			addFileVerifyExists(f);
		}
	}

	public String getString() {
		// Returns null rather than "" for an empty classpath.
		if (elements.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Iterator<File> iter = elements.iterator();
		// The list is non-empty here, so next() is safe. The separator goes only between entries,
		// e.g. [a, b] gives "a:b" on Unix.
		while (true) {
			sb.append(iter.next().toString());
			if (iter.hasNext()) {
				sb.append(CLASSPATH_SEPERATOR);
			} else {
				return sb.toString();
			}
		}
	}

	private static final JarFilter JAR_FILTER = new JarFilter();

	private static final class JarFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir_ignored, String name) {
			//checks whether name ends with ".jar"
			return name.endsWith(".jar");
		}

	}

	/**
	 * @param element
	 *            must be a directory or a *.jar file.
	 */
	public void addFileVerifyExists(File element) throws FileNotFoundException {
		// && binds tighter than ||: any directory is accepted, and otherwise only an existing file
		// whose name ends with ".jar".
		if (element.isDirectory() || element.isFile()
				&& JAR_FILTER.accept(null, element.getName())) {
			addFile(element);
		} else {
			throw new FileNotFoundException(
					"illegal or non-existing component of classpath: " + element);
		}
	}

	/**
	 * Add a file to the classpath without checking it.
	 */
	public void addFile(File f) {
		elements.add(f);
	}

	public void addAllJars(File dir) throws FileNotFoundException {
		// listFiles returns null for a non-directory or a read error. An empty result is also
		// treated as an error.
		File[] children = dir.listFiles(JAR_FILTER);
		if (children == null) {
			throw new FileNotFoundException("not a readable directory: " + dir);
		}
		if (children.length == 0) {
			throw new FileNotFoundException("no *.jar file found in " + dir);
		}
		for (int i = 0; i < children.length; i++) {
			elements.add(children[i]);
		}
	}

	public void addCurrentDir() {
		elements.add(new File("."));
	}

	public void add(Classpath cp) {
		elements.addAll(cp.elements);
	}

	public ClassLoader getClassLoader() throws MalformedURLException
	{
		int size = elements.size();
		URL[] urls = new URL[size];
		int index = 0;
		for (File element : elements) {
			// The list order becomes the search order of the loader.
			urls[index++] = element.toURL();

		}
		// Runs with this class's own permissions, so creating the loader does not depend on the
		// caller's permissions.
		return AccessController.doPrivileged(new LoaderCreator(urls));
	}
}
