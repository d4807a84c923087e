package com.ibm.contest.shared.jarextract;

import com.ibm.contest.shared.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/** Extracts a single file from a Jar, or from an installation directory.
 */
public class JarExtract {

    /** Given a URL that represents an eclipse installation,
     *  extracts a file from an eclipse plugin inside that installation, 
     *  and copies it to the user supplied location.
     *  
     *  Note: this method will throw an exception if either the supplied installation directory
     *        or parts of the extract location do not exist.
     *  
     *  @param installationURL A URL object containing "file:... .jar!/",
     *         or an installation directory.
     *  @param fileToExtract The file name to extract from inside the jar file / eclipse plugin.
     *                       Note: this can be inside a directory inside the jar
     *  @param extractLocation The file system location where the extracted file should be put
     *  @throws IOException
     */
    public void getFileFromEclipsePlugin(URL installationURL, 
                                         String fileToExtract, 
                                         File extractLocation) throws IOException{
        
 
        String installationDirS=installationURL.getPath();
        // A jar URL path ends with ".jar!/", so the entry is read from inside that jar. Any other
        // path is treated as a directory.
        if (installationDirS.endsWith(".jar!/")){
            JarURLConnection conn = (JarURLConnection) installationURL.openConnection();
            JarFile jarFile = conn.getJarFile();
            // fileToExtract is an entry name relative to the jar root, and may include
            // directories.
            ZipEntry entry = jarFile.getEntry(fileToExtract);
            if (entry == null) {
                jarFile.close();
                throw new FileNotFoundException(fileToExtract);
            }
            
            InputStream inputStream = jarFile.getInputStream(entry);
            OutputStream out = null;
            try {
                out = new FileOutputStream(extractLocation); 
                int c;
                // Copies one byte per read. read() returns -1 only at end of stream.
                while ((c = inputStream.read())!=-1) {
                    out.write(c);
                }
            } finally {
                // The output is closed first so the extracted file is complete, then the entry
                // stream and the jar.
                try {
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    try {
                        inputStream.close();
                    } finally {
                        jarFile.close();
                    }
                }
            }
        }
        else{
            String urlPrefix="file:";
            File installationDirectory;
            // Strips the first "file:" so the rest is a plain path. For example, "file:/x" becomes
            // "/x".
            if(installationDirS.startsWith(urlPrefix)){
                installationDirectory=new File(installationDirS.replaceFirst(urlPrefix, ""));
            }else{
                installationDirectory=new File(installationDirS); 
            }
            // The file is resolved relative to the installation directory and copied as-is.
            File licenseFile=new File(installationDirectory, fileToExtract);
            FileUtilities.copyFile(licenseFile, extractLocation);
        }//end else
    }//end getFileFromEclipsePlugin(..)
}
