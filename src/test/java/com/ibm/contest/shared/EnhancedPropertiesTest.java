/*
 * Round-trips a property through a file: one instance writes and saves a value, and a second
 * instance reads it back from the same file. The value is the working directory path.
 */
package com.ibm.contest.shared;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class EnhancedPropertiesTest {

	/**
	 * Just checking the test rig (and the class that it tests).
	 */
	@Test
	public void testPathProp() throws IOException {
	    
		File tmpPropFile = new File("tmpPropFile");
		EnhancedProperties epWrite = new EnhancedProperties(tmpPropFile, false, null/*jvmArgPrefix*/);
		final String PATH_PROP = "path";
		final String CUR_WORKING_DIR = System.getProperty("user.dir");
		// Makes sure the stored value contains a path separator, so the round-trip really checks
		// that separators survive saving and loading; this line is only checked when assertions
		// are enabled.
		assert CUR_WORKING_DIR.indexOf(File.separatorChar) >= 0;
		 
		epWrite.setStringProperty(PATH_PROP, CUR_WORKING_DIR);
		epWrite.save();
		try {
			EnhancedProperties epRead = new EnhancedProperties(tmpPropFile, true, /*jvmArgPrefix*/ null);
			String readValue = epRead.getProperty(PATH_PROP);
			Assert.assertEquals(CUR_WORKING_DIR, readValue);
			File f = new File(readValue);
			Assert.assertTrue(f.isDirectory());
		} finally {
			// Deletes the temporary file written into the working directory, whether or not the
			// asserts passed.
			FileUtilities.attemptToDeleteFile(tmpPropFile);
		}
	}

}
