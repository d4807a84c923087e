package com.ibm.contest.shared.java5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * File utilities that exist only for Java 5+
 *
 */
public class FileUtilities5 {
	
	private FileUtilities5() {
		// Not meant to be instantiated. The assert fires only when assertions are enabled.
		assert false;
	}
	
    /**
     * @param rootDir
     * @param pathComponents
     * @return {@code rootDir} combined with {@code pathComponents} as file
     * path/name/extension/...
     */
    public static File getPath(File rootDir, String... pathComponents) {
        // With no components this returns rootDir itself. For example, getPath(root, "a", "b.txt")
        // gives root/a/b.txt.
        File path = rootDir;

        for (String fileFolder : pathComponents) {
            path = new File(path, fileFolder);
        }

        return path;
    }

    /**
     * Gets the most recent file in a directory, according to last modified
     * time.
     *
     * @param dir The directory to check
     * @param filter
     * @return the most recently modified file, or {@code null} if none matches
     */
    public static File getMostRecentFileIn(File dir, FileFilter filter) {
        File[] children = dir.listFiles(filter);
        // listFiles returns null when dir is not a directory or cannot be listed.
        if (children == null) {
            throw new IllegalArgumentException("not a readable directory: "
                    + dir);
        }
        // Starting at -1 means a file whose lastModified is 0 can still be chosen. With the strict
        // > test, the first of equal times in listing order wins.
        long maxDate = -1;
        File maxFile = null;
        for (File child : children) {
            long time = child.lastModified();
            if (time > maxDate) {
                maxDate = time;
                maxFile = child;
            }
        }

        return maxFile;
    }

    /**
     * Adds all the lines of the {@code file}, to the {@code lines} list.
     *
     * @param file The file to add lines from
     * @param lines The list to add the file lines to
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void addFileLines(File file, List<String> lines)
            throws IOException {
        // Lines are appended after the existing contents of the list.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Write a list of {@code String} newline-separated to a file.
     *
     * @param file The file to write to
     * @param lines The lines / list of {@code String}s to write
     * @throws IOException
     */
    public static void writeLinesToFile(File file, List<String> lines)
            throws IOException {
        // Overwrites the file. Every line, including the last, ends with the platform line
        // separator.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Creates a dummy Java class source file.
     *
     * <p>
     * Usage:
     * <pre>
     * createClassSrc(dir, &quot;className&quot;,
     *         &quot;public void foo() { }&quot;);
     * </pre>
     *
     * @param dir
     * @param classPrivateName
     * @param content
     * @throws IOException
     */
    public static void createClassSrc(File dir, String classPrivateName,
            String content) throws IOException {
        // For example, dir, "Foo" and "int x;" give Foo.java containing "class Foo {int x;}".
        createFile(
                new File(dir, classPrivateName + ".java"),
                String.format("class %s {%s}", classPrivateName, content));
    }

    /**
     * Unchecked version.
     *
     * @param dir
     * @param classPrivateName
     * @param content
     */
    public static void createClassSrcUnchecked(File dir, String classPrivateName,
            String content) {
        try {
            createClassSrc(dir, classPrivateName, content);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void createFile(File path, String content) throws IOException {
        // An existing directory can't be overwritten as a file.
        if (path.isDirectory()) {
            throw new IllegalArgumentException(path.toString()
                    + " is an existing directory");
        }

        File dir = path.getParentFile();
        // Missing parent directories are created. A failed mkdirs becomes an IOException.
        if (dir != null && !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                throw new IOException("could not create directory: " + dir);
            }
        }

        // Any existing file is overwritten.
        BufferedWriter bw = new BufferedWriter(new FileWriter(path));
        try {
            bw.write(content);
        } finally {
            bw.close();
        }
    }
}
