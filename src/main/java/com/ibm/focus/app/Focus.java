/*
 * Starts the desktop application. It prints version information, accepts at most one argument,
 * sets up logging and obtains a license handler, which it stores in the Registry. A license
 * failure shows a dialog and returns from main before any window exists. On success it applies the
 * system look and feel and queues creation of the MainFrame on the event dispatch thread. The
 * frame opens empty, or loads the `.model` file named by the argument.
 */
package com.ibm.focus.app;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.BrowserLaunch;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.utils.FoCuSLogger;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LicenseFactory;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.VersionContainer;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Application entry point.
 */
public class Focus {
    public static void main(final String[] args) {
        new VersionContainer().printVersionInfo();

        // Two or more arguments print the usage text and stop before logging or license checks, so
        // only zero or one argument reaches the rest of main.
        if (args.length > 1) {
            System.err.println("usage: com.ibm.focus.app.Focus [modelFile]");
            return;
        }
        // Make dialogs appears at different position each time
        System.setProperty("java.awt.Window.locationByPlatform", "true");
         
        // Logging is set up before the license lookup, whose LimitationException handler logs at
        // SEVERE.
        FoCuSLogger.initLogger();
        ILicenseHandler licenseHandler;
        try {
            String ssoAccessToken = System.getProperty("focus.password");
            String ssoHost = System.getProperty("focus.ssoauth.host");
            String ssoPort = System.getProperty("focus.ssoauth.port");
            
            // SSO parameters are used only when all three system properties are set. If any one is
            // missing, the single-argument factory call is used instead.
            if (ssoHost != null && ssoPort != null && ssoAccessToken != null) {
                licenseHandler = LicenseFactory.getLicenseHandler(true, new LicenseFactory.SSOAuthenticationParams(ssoHost, ssoPort, ssoAccessToken));
            }
            else {
                licenseHandler = LicenseFactory.getLicenseHandler(true);
            }
            // The handler reaches the Registry only on success. Every catch below returns from
            // main, so no window is created without a registered handler.
            Registry.setLicenseHandler(licenseHandler);
        } catch (LimitationException e) {
            Logger.getLogger("com.ibm.focus.app").log(
                    Level.SEVERE,
                    new StringBuilder("Error while fetching license: ")
                                            .append(e.getMessage())
                                            .toString());
            
             GeneralExceptionHandler.showErrorMessageDialog(null,"Error reading license file. Please make sure a valid license file exists.");
            return;
        } catch (LimitedVersionExceptions.LicenseExpiredException e) {
            // An expired license is shown as a borderless, transparent button whose text is the
            // exception message wrapped in HTML. Clicking the button opens the license wizard page
            // in a browser. Main then returns.
            JButton button = new JButton();
        
                button.setText(String.format("<html>"+e.getMessage()+"</html>"));
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        BrowserLaunch.openURL("http://license-server.example:8080/FocusLicenseApplication/licensewizard",null);
                    }
                });
               button.setBorderPainted(false);
               button.setOpaque(false);
               button.setBackground(Color.WHITE);
                
                JOptionPane.showMessageDialog(null, button,
                    "License Expiration Notification", JOptionPane.INFORMATION_MESSAGE);
            return;  
            
        } catch (LimitedVersionExceptions.InternalLicenseException e) {
            // Internal license failures show their message only when it is not the empty string.
            // An empty message ends startup with no dialog.
            if (!"".equals(e.getMessage())) {
                GeneralExceptionHandler.showErrorMessageDialog(null, e.getMessage());
            }
            return;
        } catch (LimitedVersionExceptions.ClientNetworkLicenseException e) {
            // Network license failures follow the same rule: a message that is not empty is shown,
            // and main returns in both cases.
            if (!"".equals(e.getMessage())) {
                GeneralExceptionHandler.showErrorMessageDialog(null, e.getMessage());
            }
            return;
        }
        // A look-and-feel failure is only reported on stderr. Startup continues with the default
        // look and feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e1) {
            System.err.println("Failed to set GUI look and feel: " + e1);
        } catch (InstantiationException e1) {
            System.err.println("Failed to set GUI look and feel: " + e1);
        } catch (IllegalAccessException e1) {
            System.err.println("Failed to set GUI look and feel: " + e1);
        } catch (UnsupportedLookAndFeelException e1) {
            System.err.println("Failed to set GUI look and feel: " + e1);
        } 
        // Makes buttons always display their mnemonic underlines.
        UIManager.getDefaults().put("Button.showMnemonics", Boolean.TRUE);

        Runnable initWindow = new Runnable() {

            public void run() {

                try {
                    JFrame initialFrame;
                    // With no argument the frame gets a null file. With one argument the path must
                    // be an existing regular file whose name ends in ".model". For example, an
                    // existing "run.report" fails with "is not a legal model file name", and a
                    // missing path fails with "is not a legal model or report file name". These
                    // exceptions are thrown on the event dispatch thread, not in main.
                    if (args.length == 0) {
                        initialFrame = new MainFrame(null);
                    } else {
                        final File file = new File(args[0]);
                        if (! file.isFile()) {
                            throw new IllegalArgumentException(
                                    String.valueOf(args[0]) +
                                    " is not a legal model or report file name");
                        }
                        if (file.getName().endsWith(".model")) {
                            initialFrame = new MainFrame(file);
                        } else {
                            throw new IllegalArgumentException(
                                    String.valueOf(args[0]) + " is not a legal model file name");
                        }
                    }
                    initialFrame.setVisible(true);
                } catch (InvalidFileException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (ErrorMessageException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Frame construction and display run later on the event dispatch thread. Main returns
        // immediately after queuing them.
        EventQueue.invokeLater(initWindow);
    }
}
