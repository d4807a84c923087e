package com.ibm.focus.model;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Restrictions.TypeMismatchException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * This class encapsulates a validator for tasks set with respect to a Focus
 * restriction. It is implemented by translating the restriction expression into
 * a simple Java method and compiling it on the fly. Each method tests a single
 * task.
 * 
 * The methods is declared as
 * {@code public static boolean focusRestriction(boolean arg1, int arg2, ...)}
 * and it's arguments list is derived from the model attributes. Hence, the task
 * to be tested needs to provide per-attribute values by the original order of
 * the attributes as well as the counter attributes.
 * 
 * 
 */
public class ExpressionMethod {
	private static final String EXPRESSION_METHOD_NAME = "focusRestriction";
	private static final String CLASS_NAME = "tmpFocusRest";
	
	private Attributes attributes, attributesAndAuxVariables;

	/**
	 * The restriction expression (&& ||)
	 */
	private String expression;

	/**
	 * The produced method object
	 */
	private Method theMethod;

	/**
	 * Where the expression-method java source code is written.
	 */
	private File srcFile;

	/**
	 * Where the byte-code is written.
	 */
	private File classFile;

	/**
	 * Creates an expression method corresponding to the given expression and
	 * attributes list.
	 * 
	 * @param expression
	 *            The restriction expression (&& ||)
	 * @param attributes
	 *            The attributes list to use for creating the method.
	 * @throws NoJDKCompilationException
	 *             If a Java compiler is not available
	 * @throws RestrictionsCompilationException
	 *             If compilation error occur (unlikely ?)
	 * @throws IOException
	 *             If IO error occur during the compilation.
	 */
	public ExpressionMethod(String expression, Attributes attributes, Attributes attributesAndAuxVars)
			throws RestrictionsCompilationException, IOException, NoJDKCompilationException {
		this.attributes = attributes;
		this.attributesAndAuxVariables = attributesAndAuxVars;
		this.expression = expression;

		// Obtain were to write generated files
		File parent = null;
		if (System.getProperty("focus.outdir") != null) {
			parent = new File(System.getProperty("focus.outdir"));
		} else {
			parent = FileUtilities.CURRENT_WORKING_DIR;
		}

		this.srcFile = new File(parent, CLASS_NAME + ".java");
		this.classFile = new File(parent, CLASS_NAME + ".class");

		try {
			// Write the java source to disk
			writeSource();

			// This peice of code compiles the source jave file
			compileSource();

			// read the byte-code and craete the Method object
			loadMethod();
		} finally {
			cleanup();
		}
	}

	/**
	 * Tests the given tasks. The task supplies values for the attributes only;
	 * counter values are computed from the task's attribute values.
	 * 
	 * @param task
	 *            The task to test
	 * @return true if the task meets the restriction.
	 * @throws TypeMismatchException
	 *             If the attributes values are not of the expected type.
	 */
	public boolean testTraceTask(Task task)
			throws TypeMismatchException {
		int taskSize = task.size();
		if (taskSize != this.attributes.size())
			throw new IllegalArgumentException(
					"task size don't match attributes number");

		int numParams = this.attributesAndAuxVariables.size();
		Object[] params = new Object[numParams];

		int attrIdx = 0;
		for (int paramIdx = 0; paramIdx < numParams; ++paramIdx) {
			Attribute currAttr = this.attributesAndAuxVariables.get(paramIdx);
			AttributeType currAttrType = currAttr.getType();

			if (currAttrType == AttributeType.INT) {
				try {
					params[paramIdx] = Integer.valueOf(task.getValueAt(attrIdx++));
				} catch (NumberFormatException e) {
					throw new TypeMismatchException();
				}
			} else if (currAttrType == AttributeType.BOOLEAN) {
				params[paramIdx] = Boolean.valueOf(task.getValueAt(attrIdx++));
			} else if (currAttrType == AttributeType.STRING
					|| currAttrType == AttributeType.CATEGORY) {
				params[paramIdx] = task.getValueAt(attrIdx++);
			} else {
				assert (currAttrType == AttributeType.COUNTER);

				int counterVal = 0;
				for (Object countedVal : this.attributesAndAuxVariables.getCountedValues(currAttr)) {
					CountedValue cv = (CountedValue)countedVal;
					Attribute countedAttr = cv.getAttribute();

					int attrIndex = this.attributes.getNameIndex(countedAttr.getName());
					if( task.getValueAt(attrIndex).equals(cv.getValue()) ){
						counterVal++;
					}
				}

				params[paramIdx] = Integer.valueOf(counterVal);
			}
		}

		assert (attrIdx == taskSize);

		try {
			if( ((Boolean)theMethod.invoke(null, params)).booleanValue() ){
				return true;
			}
			else{
				return false;
			}
		} catch (InvocationTargetException e) {
			System.err.format(
					"restriction/constraint operating on the task:[%s] threw:%n",
					task);
			e.getTargetException().printStackTrace();

			// Return true, so the EL will be accepted
			return true;
		} catch (IllegalAccessException e) {
			throw new AssertionError();
		}
	}

	/**
	 * Tests the given tasks. This method is similar to the {@code testTraceTask} method
	 * where the caller supplies values for all parameters ( both attribute and
	 * counters).
	 * 
	 * @param task  values for attributes & counters attributes
	 * @return true if the task meets the restriction.
	 * @throws TypeMismatchException
	 *             If the attributes values are not of the expected type.
	 */
	public boolean checkRestrictionOnTask(List<String> task) throws InvocationTargetException, TypeMismatchException {
		int taskSize = task.size();
		if (taskSize != this.attributesAndAuxVariables.size())
			throw new IllegalArgumentException("task size don't match number of attributes and counters");

		int numParams = this.attributesAndAuxVariables.size();
		Object[] params = new Object[numParams];

		// build arguments list
		for (int paramIdx = 0; paramIdx < numParams; ++paramIdx) {
			Attribute currAttr = this.attributesAndAuxVariables.get(paramIdx);
			AttributeType currAttrType = currAttr.getType();

			if (currAttrType == AttributeType.INT
					|| currAttrType == AttributeType.COUNTER) {
				try {
					params[paramIdx] = Integer.valueOf(task.get(paramIdx));
				} catch (NumberFormatException e) {
					throw new TypeMismatchException();
				}
			} else if (currAttrType == AttributeType.BOOLEAN) {
				params[paramIdx]= Boolean.valueOf(task.get(paramIdx));
			} else {
				params[paramIdx] = task.get(paramIdx);
			}
		}

		try {
			// invoke test method
			return ((Boolean)theMethod.invoke(null, params)).booleanValue();
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Clean up resources.
	 */
	private void cleanup() {
	}

	/**
	 * Loads the expression method into the current JVM as a new Method object.
	 * The file is reference by filed {@code classFile}.
	 * 
	 * @throws IOException
	 *             If IO error occur for reading the class file.
	 */
	private void loadMethod() throws IOException {
		byte[] classString = new byte[(int) classFile.length()];
		DataInputStream dis = new DataInputStream(new FileInputStream(classFile));
		try {
			dis.readFully(classString);
		} finally {
			dis.close();
		}

		// build the class object which holds the method we look for
		Class<?> restClass = AccessController.doPrivileged(REST_CLASS_DEFINER_GETTER).define(classString);

		FileUtilities.attemptToDeleteFile(classFile);

		// Now look for the method with the expected name, note that we do not
		// bother to check the arguments.
		Method[] allMethods = restClass.getMethods();
		for (int i = 0; i < allMethods.length; ++i) {
			String methodName = allMethods[i].getName();
			if (methodName.equals(EXPRESSION_METHOD_NAME)) {
				theMethod = allMethods[i];
				break;
			}
		}
	}

	/**
	 * Helper class that serves the purpose of creating a class object out of
	 * the byte array which holds the byte-code.
	 * 
	 */
	private static class RestClassDefiner extends ClassLoader {
		Class<?> define(byte[] classBytes) {
			Class<?> newClass = defineClass(CLASS_NAME, classBytes, 0, classBytes.length);

			resolveClass(newClass);
			return newClass;
		}
	}

	private final PrivilegedAction<RestClassDefiner> REST_CLASS_DEFINER_GETTER = new PrivilegedAction<RestClassDefiner>() {
		@Override
		public RestClassDefiner run() {
			return new RestClassDefiner();
		}
	};

	/**
	 * This method compiles the java source file and generate class file to the
	 * location provided by {@code classFile}.
	 * 
	 * @throws RestrictionsCompilationException  If compilation error occur.
	 * @throws NoJDKCompilationException  If a Java compiler is not available
	 */
	private void compileSource() throws RestrictionsCompilationException,
			NoJDKCompilationException {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null) {
			throw new NoJDKCompilationException("No Java compiler available"); //$NLS-1$
		}
		ByteArrayOutputStream msgStream = new ByteArrayOutputStream();
		int rc = javac.run(null, msgStream, msgStream, srcFile.getPath());
		if (rc != 0) {
			throw new RestrictionsCompilationException(msgStream.toString());
		}
	}

	/**
	 * Translates the restriction expression into Java source code and writes it
	 * to disk (as CLASS_NAME.java).
	 * 
	 * @throws IOException
	 *             In case of a writing error.
	 */
	private void writeSource() throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(srcFile));
		try {
			writer.write("public class " +  CLASS_NAME + "{"); // Class //$NON-NLS-2$ //$NON-NLS-1$
			// Method signature
			writer.write("public static boolean " + EXPRESSION_METHOD_NAME + // $NON-NLS-1$ //$NON-NLS-2$
						attributesAndAuxVariables.getArgumentListString() + " {"); //$NON-NLS-1$

			// return statement
			writer.write("return "); //$NON-NLS-1$
			writer.write("(" + expression + ");"); //$NON-NLS-1$ //$NON-NLS-2$

			writer.write("} }"); // OF method, class //$NON-NLS-1$

		} finally {
			writer.close();
		}
	}

	/**
	 * Throws in case of a compilation error of the restrictions.
	 */
	public static class RestrictionsCompilationException extends Exception {
		private RestrictionsCompilationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Thrown in case no Java compiler is available.
	 */
	public static class NoJDKCompilationException extends Exception {
		private NoJDKCompilationException(String msg) {
			super(msg);
		}
	}
}
