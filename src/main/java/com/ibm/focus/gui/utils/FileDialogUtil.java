/*
 * Save-dialog helper and two extension-based file filters. verifySaveDialog keeps reopening the
 * chooser until the user cancels, picks a new file, or confirms an overwrite. When the active
 * filter is an ExtensionFileFilter, the chosen file is first passed through
 * FileUtil.validateExtension with that filter's extension.
 */
package com.ibm.focus.gui.utils;

import com.ibm.focus.utils.FileUtil;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Utility class for Save-File-Dialogs
 */
public class FileDialogUtil {

  public static File verifySaveDialog(JFileChooser chooser, Component owner) {
    
    // assert file extension
    File chosenFile;
    chooser.setDialogTitle("Choose file name");
    // Answering No to the overwrite prompt loops back to the save dialog; only cancelling it
    // yields null.
    while (true) {
      if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
        return null;
      }
      chosenFile = chooser.getSelectedFile();
      FileFilter chosenFilter = chooser.getFileFilter();

      if (chosenFilter instanceof ExtensionFileFilter) {
        // The existence check below is applied to the file returned here, not to the name the user
        // typed.
        chosenFile = FileUtil
                .validateExtension(chosenFile, ((ExtensionFileFilter) chosenFilter).extension);
      }

      if (!chosenFile.exists()) {
        break;
      }
      int userReply = JOptionPane.showConfirmDialog(owner, "File already exists. Overwrite?",
                                                    "confirm", JOptionPane.YES_NO_OPTION);
      if (userReply == JOptionPane.YES_OPTION) {
        break;
      }
    }
    return chosenFile;
  }

  public static class ExtensionFileFilter extends FileFilter {
    public String extension;
    String description;

    public ExtensionFileFilter(String ext, String desc) {
      extension = ext;
      // For example, ext ".xml" and desc "XML" give the description "XML (*.xml)".
      description = String.format("%s (*%s)", desc, ext);
    }

    @Override
    public boolean accept(File f) {
      // Directories are always accepted so the user can browse into them.
      if (f.isDirectory()) {
        return true;
      }
      return f.getName().endsWith(extension);
    }

    @Override
    public String getDescription() {
      return description;
    }
  }
  
  public static class ExtensionFileFilters extends FileFilter {
	    List<String> extensions;
	    String description;

	    public ExtensionFileFilters(List<String> exts, String desc) {
	      extensions = exts;
	      StringBuffer sbExts = new StringBuffer();
	      // For example, exts [".a", ".b"] and desc "D" give "D  (*.a,*.b)": a comma before each
	      // extension but the first, and a closing parenthesis after the last.
	      sbExts.append(desc).append("  (*");
	      int numberExts = exts.size();
	      for(String ext : exts){
	    	  sbExts.append(ext);
	    	  numberExts--;
	    	  if (numberExts>0){
	    		  sbExts.append(",*");    		  
	    	  }else{
	    		  sbExts.append(')');
	    	  }
	      }
	      description = sbExts.toString();
	    }

	    @Override
	    public boolean accept(File f) {
	      if (f.isDirectory()) {
	        return true;
	      }
	      for(String ext : extensions){
	    	  if (f.getName().endsWith(ext)){
	    		  return true;
	    	  }
	      }
	      return false;
	    }

	    @Override
	    public String getDescription() {
	      return description;
	    }
	  }
}
