/*
 * Round-trips text with mixed line endings through FileUtil's write, read and copy methods in the
 * temp files directory, checking that the content comes back unchanged.
 */
package com.ibm.contest.shared.files;

import com.ibm.contestTest.shared.applicationLimitation.ApplicationLimitationTestUtil;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class FileUtilTest extends TestCase {


	public void testReadWrite() throws IOException {
		File sourceFile = new File(ApplicationLimitationTestUtil.getTempFilesDir(), "sourceFile.txt");
		// Mixes \n, \r\n and \n\r with a tab, so any newline conversion by the writer or reader
		// shows up as a mismatch.
		final String input = "a\nb\r\nc\n\rc\tdefghij\nk";
		// false skips parent-directory creation, so the temp directory must already exist.
		FileUtil.writeFile(sourceFile, input, false);
		String output = FileUtil.readFile(sourceFile);
		// The file is deleted before the assertion, so cleanup runs even when the contents differ.
		FileUtil.deleteRecursively(sourceFile);
		assertEquals(input,output);
	}

	public void testCopy() throws IOException  {
		File sourceFile = new File(ApplicationLimitationTestUtil.getTempFilesDir(), "sourceFile.txt");
		final String input = "a\nb\r\nc\n\rc\tdefghij\nk";
		FileUtil.writeFile(sourceFile, input, false);
		File copyFile = new File(ApplicationLimitationTestUtil.getTempFilesDir(), "sourceFile2.txt");
		FileUtil.copyFile(sourceFile, copyFile);
		String output = FileUtil.readFile(copyFile);
		FileUtil.deleteRecursively(sourceFile);
		FileUtil.deleteRecursively(copyFile);
		assertEquals(input,output);
	}
}
