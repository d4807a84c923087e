/*
 * Static helpers that show modal JOptionPane dialogs. unexpected and confirm switch the parent's
 * cursor to the default one while the dialog is shown and restore it in finally, even if the
 * dialog throws.
 */
package com.ibm.focus.gui.utils;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JOptionPane;

public class GeneralExceptionHandler
{
	public static void showErrorMessageDialog(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, "Error",
				JOptionPane.ERROR_MESSAGE);
	}
	public static void showWarningMessageDialog(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, "Warning",
				JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * The header line goes to standard output and the stack trace to standard error. parent must
	 * not be null, because its cursor is read first.
	 */
	public static void unexpected(Component parent, Exception e)
	{
		Cursor saveCursor = parent.getCursor();
		parent.setCursor(Cursor.getDefaultCursor());
		try{
			System.out.println("Unexpected exception: ");
			e.printStackTrace();
			showErrorMessageDialog(parent, "unexpected exception. See shell screen for details");
		}finally{
			parent.setCursor(saveCursor);			
		}

	}
	
	/**
	 * Appends ". Continue ?" to msg; only Yes returns true, so No or closing the dialog returns
	 * false.
	 */
	public static boolean confirm(Component parent, String msg)
	{
		Cursor saveCursor = parent.getCursor();
		parent.setCursor(Cursor.getDefaultCursor());
		try{
			int confirm = JOptionPane.showConfirmDialog(parent, msg + ". Continue ?", null, JOptionPane.YES_NO_OPTION);
			return confirm == JOptionPane.YES_OPTION;
		}finally{
			parent.setCursor(saveCursor);			
		}

	}
	

}
