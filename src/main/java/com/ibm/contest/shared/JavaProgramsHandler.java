package com.ibm.contest.shared;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Woring with java programs.
 * Specifically, java, javac, jar, javadoc.
 *
 */
public class JavaProgramsHandler {

    /** The root directory of the Java installation */
    public final File javaRootDir;
    /** full pathname java, java.exe, java.bat */
    public final String javaCmd;
    /** full pathname javac, javac.exe, javac.bat; non-null iff JDK mode */
    public final String javacCmd;
    /** full pathname jar, jar.exe, jar.bat; non-null iff JDK mode */
    public final String jarCmd;
    /** full pathname javadoc, javadoc.exe, javadoc.bat; non-null iff JDK mode */
    public final String javadocCmd;
    /** full path of tools.jar; this is null iff not JDK mode */
    public final File toolsJar;

    /**
     * Constructor for JDK mode; see documentation of other ctor for JRE mode.
     */
    public JavaProgramsHandler(File jdkDir)
        throws FileNotFoundException {
        // JDK mode: javac, jar, javadoc and lib/tools.jar must all exist, or construction fails.
        this(jdkDir, true);
    }

    /**
     * Initialize.
     * The <code>javaDir</code> indicates in which Java environment to
     * work (JRE or JDK).
     * Here are possible values:
     *     JDK home
     *     JRE home that is included in a JDK
     *     JRE home that is not included in a JDK
     * If this argument is null, we default to the JVM running now.
     *
     * In JRE mode (<code>isJdk==false</code>), only the java command is
     * available.
     *
     * @param javaDir a directory under which there is a "bin"
     *     subdirectory in which the commands java, javac, etc.  are
     *     located, or null for the default.
     * @throws FileNotFoundException if a requested program does not exist
     *     or if <code>javaDir</code> is not an actual directory.
     */
    public JavaProgramsHandler(File javaDir,
                               boolean isJdk)
        throws FileNotFoundException {
        File rootDir = javaDir;
        // A null directory means the installation of the JVM running now.
        if (rootDir == null) {
            // default to the Java installation running now
            String javaHome = System.getProperty("java.home");
            rootDir = new File(javaHome);
            // if the last part of the filename is "jre", ignore this part
            if (rootDir.getName().equals("jre"))
                rootDir = rootDir.getParentFile();
        }
        javaRootDir = rootDir;

        // Checked before any command lookup, so a bad root is reported as a missing directory
        // rather than as a missing java.
        verifyExistence(rootDir);

        File javaBin = new File(rootDir, "bin");
        // java is required in both modes.
        javaCmd = getFile(javaBin, "java", true).getPath();

        if (isJdk) {
            // get commands from Java installation (JDK installation)
            try {
                javacCmd = getFile(javaBin, "javac", true).getPath();
            } catch (FileNotFoundException e) {
                // a missing javac may mean the installation is not a JDK;
                // say so in the message
                throw new FileNotFoundException(e.getMessage() + " (not a JDK?)");
            }
            jarCmd = getFile(javaBin, "jar", true).getPath();
            javadocCmd = getFile(javaBin, "javadoc", true).getPath();
            // get tools.jar file
            {
                File libDir = new File(rootDir, "lib");
                // Not treated as executable, so only the exact name tools.jar is tried, with no
                // Windows extensions.
                toolsJar = getFile(libDir, "tools.jar", false);
            }
        } else {
            // JRE mode
            javacCmd = null;
            jarCmd = null;
            javadocCmd = null;
            toolsJar = null;
        }
    }

    /**
     * Verify existence of directory <code>dir</code>.
     *
     * @throws FileNotFoundException <code>dir</code> is not an
     *     existing directory
     */
    private static void verifyExistence(File dir)
        throws FileNotFoundException {
        if (!dir.isDirectory())
            throw new FileNotFoundException(dir.toString() + " does not exist");
    }

    /**
     * Verify existence of a file.
     *
     * @param executable if true, also tries the name with the
     *     Windows extensions ".exe" and ".bat".
     * @throws FileNotFoundException
     *     if no matching file exists.
     */
    private static File getFile(File dir,
                                String name,
                                boolean executable)
        throws FileNotFoundException {
        File f = new File(dir, name);
        // The bare name is tried first, so when both java and java.exe exist, the bare one is
        // returned.
        if (f.isFile())
            return f;

        if (executable) {
            // try to add the Windows extensions
            f = new File(dir, name + ".exe");
            if (f.isFile())
                return f;
            f = new File(dir, name + ".bat");
            if (f.isFile())
                return f;
        }

        // f holds the last candidate tried, so for an executable the message names the .bat path,
        // e.g. bin/javac.bat.
        throw new FileNotFoundException(f.toString() + " does not exist");
    }
}
