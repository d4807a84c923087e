package com.ibm.contest.shared;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit tests for the FileUtilities class.
 *
 */
public class FileUtilitiesTest {

    @Test
    public void copyFileIntoDir() throws IOException {
        final String CONTENTS = "hello world";
        final String FILENAME = "tmp.txt";

        // create a temp. file
        File f = new File(FILENAME);
        FileWriter fw = new FileWriter(f);
        fw.write(CONTENTS);
        fw.close();

        // make sure the target directory does not exist
        File dir = new File("tmpDir");
        // A leftover tmpDir from an earlier run would make mkdir return false below, so it is
        // removed first and the test stops if it is still there.
        FileUtilities.attemptToDeleteFile(dir);
        Assert.assertFalse("cannot run this test, could not delete " + dir, dir.exists());

        // create the target directory
        boolean result = dir.mkdir();
        Assert.assertTrue(result);

        // copy the file into the directory
        FileUtilities.copyFile(f, dir);

        // verify existence
        File newPath = new File(dir, FILENAME);
        Assert.assertTrue(newPath.isFile());
        // verify contents
        BufferedReader br = new BufferedReader(new FileReader(newPath));
        String newContent = br.readLine();
        Assert.assertNotNull(newContent);
        Assert.assertEquals(CONTENTS, newContent);
        {   // make sure the file has just a single line
            // A second readLine returns null only if the copy holds exactly one line, so appended
            // or duplicated content fails the test.
            String nextLine = br.readLine();
            Assert.assertNull(nextLine);
        }
        // that's all
        br.close();

        // clean up
        delete(f);
        delete(newPath);
        delete(dir);
    }

    /**
     * Cleanup failures only print a warning, so they never turn a passing test into a failure.
     */
    private void delete(File f) {
        boolean result = f.delete();
        if (!result) {
            System.out.println("warning: failed to delete " + f);
        }
    }
}
