/*
 * Opens a URL in an external browser, choosing how from the os.name system property. Names
 * starting with Mac OS use the static openURL of com.apple.eio.FileManager through reflection.
 * Windows runs rundll32 with url.dll's FileProtocolHandler and waits for it. Any other system
 * probes the browsers list in order. Nothing is thrown to the caller: each caught exception, and a
 * probe that finds no browser, is reported in a message dialog over owner.
 */
package com.ibm.focus.gui.utils;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

public class BrowserLaunch {

    /**
     * Probed in this order; the first name that which resolves is the one launched.
     */
    static final String[] browsers = {"firefox", "opera", "konqueror", 
        "epiphany", "seamonkey", "galeon", "kazehakase", "mozilla", "netscape" };

    public static void openURL (String url, Component owner) {

        String osName = System.getProperty ("os.name");
        try {
            if (osName.startsWith ("Mac OS")) {
                Class<?> fileMgr = Class.forName ("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod ("openURL",
                                                            new Class<?>[] { String.class});
                // The receiver is null because openURL is looked up as a static method; anything
                // it throws arrives wrapped in InvocationTargetException.
                openURL.invoke (null, new Object[] { url});
            } else if (osName.startsWith ("Windows")) {
                Process p = Runtime.getRuntime ().exec (
                		new StringBuilder("rundll32 url.dll,FileProtocolHandler ").append(url).toString());
                // Blocks until rundll32 exits; an interrupt while waiting lands in the
                // InterruptedException handler.
                p.waitFor ();
            } else { // assume Unix or Linux
                boolean found = false;
                // Once found is true the remaining names are skipped, so at most one browser
                // starts, and its process is not waited on.
                for (String browser : browsers)
                    if (!found) {
                        // which exits with 0 only when the name resolves on the PATH. For example,
                        // with firefox absent and opera present, opera is launched with the URL.
                        found = Runtime.getRuntime ().exec (
                                new String [] {"which", browser}).waitFor () == 0;
                        if (found)
                            Runtime.getRuntime ().exec (
                                    new String[] {browser, url});
                    }
                if (!found)
                    JOptionPane.showMessageDialog (owner,
                            "Failed to locate default browser");
            }

        } catch (IOException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (ClassNotFoundException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (SecurityException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (NoSuchMethodException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (IllegalAccessException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (InvocationTargetException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        } catch (InterruptedException e) {
            JOptionPane.showMessageDialog (owner, 
                    new StringBuilder("Error attempting to launch browser")
                    				.append(e.toString())
                    				.toString());
        }
    }
}
