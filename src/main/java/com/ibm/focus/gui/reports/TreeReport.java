/*
 * Holds a report as a tree of DefaultMutableTreeNode objects under root, which getTree hands out
 * for display in a JTree and TreeExporter writes to CSV. getExporter refuses to build an exporter
 * while the license handler disables all exports. TreeExporter is an inner class, so it reads the
 * enclosing report's root at export time rather than keeping a copy.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents a report that is represented by a tree model. The report is
 * intended to be shown using JTree.
 * 
 * 
 */
public abstract class TreeReport {

    /**
     * Never assigned in this class; getTree returns and the exporter walks whatever is stored
     * here.
     */
    protected DefaultMutableTreeNode root;

    /**
     * A class that performs the export of the tree. Note that if no special
     * exporters are needed (PDF, etc...) the methods getSupportedFormats(),
     * export() and getExportedArtifactType() need not be redefined, since this
     * is already implemented. All we need is a constructor that pass the model.
     * 
     * 
     */
    public class TreeExporter extends AbstractExporter {

        public TreeExporter(CartesianProductModel model) {
            super(model);
        }

        
        @Override
        public ArrayList<FormatType> getSupportedFormats() {
            return new ArrayList<FormatType>(Arrays.asList(FormatType.csv));
        }

        
        @Override
        public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
            return CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER;
        }
        

        /**
         * Writes the tree into the project file resolved from outputFile and returns its path; csv
         * is the only format handled. The writer is closed in the finally block even when writing
         * or the format check throws.
         */
        @Override
        public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
            File projOutFile = getOutputFileInProject(outputFile);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(projOutFile));
                switch (format) {
                case csv:
                    printCSV(writer);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported format: " + format);
                }
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }

            return projOutFile.toPath();
        }

        protected void printCSV(BufferedWriter writer) throws IOException {
            printCSVRec(writer, root, 0);
        }

        /**
         * Walks the tree depth first, each parent before its children. Each node gets one row with
         * level empty fields before its text, so a grandchild of root, at level 2, lands in the
         * third column.
         */
        private void printCSVRec(BufferedWriter writer, DefaultMutableTreeNode node, int level) throws IOException {
            for (int i = 0; i < level; ++i) {
                FileUtil.writeCSVFieldDelimited(writer, "", false);
            }
            // The node text is written with the flag true, unlike the padding fields, which are
            // written with false.
            FileUtil.writeCSVFieldDelimited(writer, node.toString(), true);
         
            for (Enumeration<?> children = node.children(); children.hasMoreElements();) {
                printCSVRec(writer, (DefaultMutableTreeNode) children.nextElement(), level + 1);
            }
        }
    }

    public DefaultMutableTreeNode getTree() {
        return root;
    }

    public TreeExporter getExporter(CartesianProductModel model) throws LimitedVersionExceptions.LimitedExportException {
        // Checked on every call, so no exporter is returned while the license handler disables
        // exports.
        if (Registry.getLicenseHandler().disableAllExports()) {
            throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());
        } else {
            return new TreeExporter(model);
        }
    }    
}
