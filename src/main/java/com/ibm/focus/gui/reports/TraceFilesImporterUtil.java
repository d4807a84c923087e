package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * 
 * This class provides a service responsible for importing trace files into a model
 * project. The service is given a list of trace files to import into the project.
 * If all files in the list are already copied to the project, the service returns
 * true to indicate a successful import. If some of the files exist in the project
 * the user is asked whether to proceed and override the existing files.
 * If the user confirms to override the existing files, the files in the project
 * are replaced with those in the list and true is returned.
 * Otherwise, the service terminates and returns false.
 *
 */
public class TraceFilesImporterUtil {

    /**
     * Used only as the parent of the confirmation dialog.
     */
    private Component parentComp;
    private CartesianProductModelProject modelProj;
    private List<File> inputTraceFiles;

    
    /**
     * 
     * @param parentComp A component for showing messages to the user
     * @param modelProj The model project into which the input trace files should be stored
     * @param inputTraceFiles A list of trace files. The files in the list are copied into the project's
     *                        "Reports\Inputs" folder. If files with identical names already reside in
     *                        this folder the user is asked for approval to override them.
     */
    public TraceFilesImporterUtil(Component parentComp, CartesianProductModelProject modelProj, List<File> inputTraceFiles) {
        this.parentComp = parentComp;
        this.modelProj = modelProj;
        this.inputTraceFiles = inputTraceFiles;
    }

    /**
     * Imports the trace files into the model project. The files are copied into the
     * project's "Reports\Inputs" folder. If files with identical names already reside in
     * this folder the user is asked for approval to override them.
     * 
     * @return  true if all trace files have been imported into the model project. If some of the files
     *          exist in the project the user is asked whether to proceed and override the existing files.
     *          If the user confirms to override the existing files, the files in the project are replaced
     *          with those in the list and true is returned.
     *          Otherwise, the import operation terminates and false is returned.
     * 
     * @throws ErrorMessageException
     * @throws IOException
     */
    public boolean importTraceFilesToProject() throws ErrorMessageException, IOException {
        
        List<File> filesToImport = new ArrayList<File>();
        List<String> fileNamesToImport = new ArrayList<String>();
        Path reportsInputsPath = modelProj.getArtifactSubFolder(ModelProjectArtifactType.REPORTS_INPUTS).toPath();
        
        for (File inputFile : inputTraceFiles) {
            // Files already in the project's Reports\Inputs folder are skipped, since they would
            // be copied onto themselves. The check uses Path equality on the parent folder. Each
            // input file must have a parent folder, because getParentFile() returns null for a
            // bare name.
            if (!inputFile.getParentFile().toPath().equals(reportsInputsPath)) {
                // The input trace file is not in the model project. 
                filesToImport.add(inputFile);
                fileNamesToImport.add(inputFile.getName());
            }
        }

        // An empty input list, or one whose files all sit in Reports\Inputs already, returns true
        // without copying anything or showing a dialog.
        if (filesToImport.isEmpty()) {
            return true; // Nothing to import
        }
        
        // Check if the file names appear in the project's Reports\Inputs folder
        
        List<String> fileNamesInReportsInputsFolder = modelProj.getArtifactExistingFileNames(
                ModelProjectArtifactType.REPORTS_INPUTS, "");
        
        // Work on a copy so retainAll leaves fileNamesToImport intact. What remains are the
        // clashing names, in input order.
        List<String> fileNamesToOverride = new ArrayList<String>(fileNamesToImport);
        fileNamesToOverride.retainAll(fileNamesInReportsInputsFolder);

        if (!fileNamesToOverride.isEmpty()) {
            // Ask the user whether it is ok to override the existing files
            int okToOverride = JOptionPane.showOptionDialog(parentComp, "File/s " + fileNamesToOverride.toString()
                    + " already exist in " + reportsInputsPath.toString() + ".\n"
                    + "These files will be overridden by the selected input files.",
                    "Override report input files in project", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, null, null);
            // Cancel and closing the dialog both count as refusal. Nothing has been copied at this
            // point.
            if (okToOverride != JOptionPane.OK_OPTION) {
                return false;
            }
        }

        // Reached only when no names clash or the user agreed to replace the existing files.
        modelProj.importFilesToModelProject(ModelProjectArtifactType.REPORTS_INPUTS, filesToImport, true);
        return true;
    }
}
