/*
 * Compiles a Java source file inside the running JVM by loading javac's Main class from the JDK's
 * tools.jar and calling its static compile(String[], PrintWriter) method through reflection. The
 * first constructor call resolves that method under a shared lock and stores it in a static field
 * used by every instance afterwards, so an instance must be constructed before compile() is
 * called. compile() checks the file, passes its path and a writer over the caller's stream to
 * javac, and maps exit code 0 to true. Every lookup or reflection failure is wrapped in
 * JavaCompilerException.
 */
package com.ibm.contest.shared;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Compiles a Java source file in-process, not as an external process,
 * by loading the javac main class from tools.jar.
 *
 */
public class InProcessJavaCompiler {

    /** name of the javac compiler - the Java method main class */
    private static final String MAIN_CLASSNAME = "com.sun.tools.javac.Main";

    /** the compile method */
    private static Method compileMethod;
 
    /**
     * Creates the URLClassLoader for a single jar inside a PrivilegedAction, so that
     * getJarClassLoader can run it through AccessController.doPrivileged.
     */
    private static class JarClassLoaderGetter implements PrivilegedAction<ClassLoader> {
        final URL[] jarAsArray;

        public JarClassLoaderGetter(URL jar) {
            this.jarAsArray = new URL[] {jar};
        }

        @Override
        public ClassLoader run() {
            return new URLClassLoader(jarAsArray);
        }
    }


    /**
     * Guards the one-time lookup of the shared compileMethod, so concurrent constructors do not
     * both load tools.jar and assign the field.
     */
    private static final Object LOCK = new Object();

     /** Constructor */
    public InProcessJavaCompiler()
        throws JavaCompilerException {
        synchronized (LOCK) {
            if (compileMethod == null) {
                File toolsJarFile;
                try {
                    // A null directory means the running JVM's java.home, with a trailing "jre"
                    // dropped, in JDK mode; this throws FileNotFoundException if javac, jar,
                    // javadoc or lib/tools.jar is missing.
                    toolsJarFile = new JavaProgramsHandler(null).toolsJar;
                } catch (FileNotFoundException e) {
                    throw new JavaCompilerException(e);
                }
                // we need to load classes now
                ClassLoader toolsJarClassLoader = getJarClassLoader(toolsJarFile);
                Class<?> mainClass;
                try {
                    // Passing true runs the static initializers of javac's Main class now, before
                    // any compile call.
                    mainClass = Class.forName(MAIN_CLASSNAME, true, toolsJarClassLoader);
                } catch (ClassNotFoundException e) {
                    throw new JavaCompilerException(e);
                }

                // get the compile method
                    try {
                        compileMethod = mainClass.getMethod("compile", String[].class, PrintWriter.class);
                    } catch (NoSuchMethodException e) {
                        throw new JavaCompilerException(e);
                    }
                // An int return type is required because compile() casts the reflective result to
                // Integer.
                Class<?> returnType = compileMethod.getReturnType();
                if (returnType != int.class)
                    throw new JavaCompilerException("compile method return value: " + returnType
                                                    + ", expected boolean");
            }
        }
    }

    /**
     * Get the class loader for the given jar file
     *
     *
     * @return the class loader
     */
    @SuppressWarnings("deprecation")
    private ClassLoader getJarClassLoader(File jar)
        throws JavaCompilerException 
    {
        final URL jar_;
        try {
            jar_ = jar.toURL();
        } catch (MalformedURLException e) {
            throw new JavaCompilerException(e);
        }
        return AccessController.doPrivileged(new JarClassLoaderGetter(jar_));
    }

 
    /**
     * Compile a given source file.
     *
     * @exception FileNotFoundException if sourceFile does not exist.
     * @exception IOException if sourceFile is not a readable file.
     *
     */         
    public boolean compile(/* non-null */ File sourceFile, /* non-null */ OutputStream stream)
        throws IOException, JavaCompilerException {
        // These checks run before javac is invoked, so a missing or unreadable file becomes an
        // exception instead of javac diagnostics on the stream.
        if (!sourceFile.exists())
            throw new FileNotFoundException(sourceFile.toString());
        if (!sourceFile.canRead())
            throw new IOException("cannot read " + sourceFile);

        try {
            Object result =
                compileMethod.invoke(null,
                                     new String[] {sourceFile.getPath()},
                                     new PrintWriter(stream));
            // The int result of javac comes back boxed as an Integer; any nonzero exit code means
            // compilation failed.
            int exitCode = (Integer)result;
            if (exitCode == 0)
                return true;
            else
                return false;

        } catch (IllegalAccessException e) {
            throw new JavaCompilerException(e);
        } catch (IllegalArgumentException e) {
            throw new JavaCompilerException(e);
        } catch (InvocationTargetException e) {
            // Wraps any exception thrown by javac's own compile method.
            throw new JavaCompilerException(e);
        }
    }
}
