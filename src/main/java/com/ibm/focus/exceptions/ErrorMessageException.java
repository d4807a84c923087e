/*
 * Checked exception that carries a JOptionPane message type and can log itself and show its
 * message in a modal dialog.
 */
package com.ibm.focus.exceptions;

import com.ibm.focus.utils.FoCuSLogger;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * An exception that can show its message in an error alert dialog.
 */
public class ErrorMessageException
    extends Exception
{
    private Logger logger = Logger.getLogger("com.ibm.focus.exceptions");

    /**
     * Passed to JOptionPane as the dialog's message type. Every public constructor sets
     * ERROR_MESSAGE; only the package-private one accepts another type.
     */
    private final int type;

    public ErrorMessageException(final String msg) { super(msg); this.type = JOptionPane.ERROR_MESSAGE; }
    public ErrorMessageException(final String msg, final Throwable cause) { super(msg, cause); this.type = JOptionPane.ERROR_MESSAGE; }
    public ErrorMessageException(final Throwable cause) { super(cause); this.type = JOptionPane.ERROR_MESSAGE; }
    public ErrorMessageException(final String msg, final Exception cause) { super(msg, cause); this.type = JOptionPane.ERROR_MESSAGE; }
    public ErrorMessageException(final Exception cause) { super(cause); this.type = JOptionPane.ERROR_MESSAGE; }

    ErrorMessageException(final String msg, final int messageType) { super(msg); this.type = messageType; }

    /** Display a dialog for this error message exception */
    public void showMessageDialog(final Component parent) {
        String error = this.getMessage();
        // A null or empty message becomes "Failed". The exception is then logged at SEVERE, and
        // the dialog adds the log path, giving e.g. "Failed." followed by a line separator and
        // "See focus log at <path> for more details.".
        if (error == null || error.length() == 0)
            error = "Failed";
        this.logger.log(Level.SEVERE, error, this);
        JOptionPane.showMessageDialog(
                parent,
                new StringBuilder().append(error).append(String.format(".%nSee %s for more details.", 
                        new StringBuilder().append("focus log at ").append(FoCuSLogger.getLoggerPath()).toString())).toString(),
                "problem", this.type);
    }
}
