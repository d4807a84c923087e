package com.ibm.focus.model;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.usage.UsageReportSender.ReportMode;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an in memory model
 *
 *
 */
public abstract class Model {

	public static final String MODEL_EXTENSION = "model";
	public static final String MODEL_EXTENSION_FULL = "." + MODEL_EXTENSION;

	/**
	 * File name of the model style sheet
	 */
	public static final String MODEL_STYLE_FILE_NAME = "models_style.xsl";

	/**
	 * Replacement character for spaces in paths
	 */
	public static final char PATH_SPACE_REPLACEMENT = '*';
	private String group1COUNTName = "1";
	private String group2COUNTName = "2";

	/**
	 * Listeners notified when the model is closed
	 */
	private final ArrayList<ModelCloseListener> closeListeners = new ArrayList<>();

	/**
	 * The file this model is saved to.
	 */
	public File fileToSave;

	private File modelDir;
	protected final ILicenseHandler licenseHandler;
	protected final UsageReportSender.ReportMode usageReportMode;
	private String name;

	/**
	 * The data recorded during renaming an attribute.
	 */
	private RenameData renameData;

	protected Model(File modelFile, ILicenseHandler licenseHandler, ReportMode usageReportMode) {
		this.fileToSave = modelFile;
		this.modelDir = modelFile.getAbsoluteFile().getParentFile();
		this.licenseHandler = licenseHandler;
		this.usageReportMode = usageReportMode;
	}

	/**
	 * @return The tasks (pool) defined in this model
	 */
	public abstract Tasks getTasks();

	/**
	 * @return The attributes defined in this model
	 */
	public abstract Attributes getAttributes();

	/**
	 * @return The restrictions defined in this model
	 */
	public abstract Restrictions getRestrictions();

	/**
	 * sets the restrictions
	 */
	public abstract void setRestrictions(Restrictions protoRest);

	/**
	 * Added restrictions to the current set of restrictions
	 * @throws LimitedVersionException
	 */
	public abstract void addRestrictions(Restrictions protoRest) throws IOException,
																		ErrorMessageException,
																		LimitedVersionException;

	/**
	 * @return The title of this model
	 */
	public abstract String getTitle();

	/**
	 * Get the tasks of this model constrained by the given restrictions
	 *
	 * @param constrainedTasks
	 *            the restrictions to apply
	 * @return the constrained tasks
	 * @throws IOException
	 */
	public abstract Tasks getConstrainedTasks(Restrictions constrainedTasks) throws IOException;

	/**
	 * @return new restrictions for the given model
	 */
	public abstract Restrictions newRestrictions();

	/**
	 * return the name of the model
	 */
	public String getName(){
		if (name == null){
			String fileName = fileToSave.getName();
			this.name = fileName.substring(0, fileName.length() - MODEL_EXTENSION_FULL.length());
		}
		return name;
	}

	public File getDerivativePath(String suffix) {
		return new File(this.modelDir, getName() + suffix);
	}

	/**
	 * @return the fileToSave
	 */
	public File getFile() {
		return fileToSave;
	}

	/**
	 * @param file
	 *            the fileToSave to set
	 */
	public void setFile(File file) {
		this.fileToSave = file;
		modelDir = file.getAbsoluteFile().getParentFile();
		name = null;
	}

	/**
	 * Add restrictions automatically to the model
	 *
	 * @param expr
	 *            expression to add
	 * @param names
	 *            names of restrictions
	 * @throws LimitedVersionException
	 */
	public void addAutoRestrictions(String[] expr, String[] names) throws IOException, ErrorMessageException, LimitedVersionException {
		Restrictions newRests = newRestrictions();
		// we add these restriction as exclusion addAutoRestrictions
		for (int i = 0; i < expr.length; ++i) {
			int index = newRests.addExclusionRestriction(true, expr[i], names == null ? "" : names[i]);
			UsageReportSender.sendRestriction("Auto-Exclusion", "manually", this, newRests.get(index).toUsageReport());
		}
		addRestrictions(newRests);
	}

	protected abstract String getDescription();

	/**
	 * transfers this model to an XML element under the given DOM
	 * document
	 *
	 * @param doc
	 *            the document to which the model description is
	 *            added
	 * @param saveTasks
	 *            indicates whether or not tasks information
	 *            (structure and attribute values) is saved also
	 * @return the model XML element
	 * @throws IOException
	 */
	protected abstract Element modelToXML(Document doc, boolean saveTasks) throws ErrorMessageException, IOException;

	/**
	 * @return The parent folder for this model.
	 */
	public File getDir() {
		return modelDir;
	}

	/**
	 * @return the group1COUNTName
	 */
	public String getGroup1COUNTName() {
		return group1COUNTName;
	}

	/**
	 * @param group1COUNTName the group1COUNTName to set
	 */
	public void setGroup1COUNTName(String group1COUNTName) {
		this.group1COUNTName = group1COUNTName;
	}

	/**
	 * @return the group2COUNTName
	 */
	public String getGroup2COUNTName() {
		return group2COUNTName;
	}

	/**
	 * @param group2COUNTName the group2COUNTName to set
	 */
	public void setGroup2COUNTName(String group2COUNTName) {
		this.group2COUNTName = group2COUNTName;
	}

	public interface ModelCloseListener {
		public void onModelClosed();
	}

	public void addModelCloseListener(ModelCloseListener modelCloseListener) {
		closeListeners.add(modelCloseListener);
	}

	public void removeModelCloseListener(ModelCloseListener modelCloseListener) {
		closeListeners.remove(modelCloseListener);
	}

	public void onModelClosed() {
		for (ModelCloseListener modelCloseListener : closeListeners) {
			modelCloseListener.onModelClosed();
		}
	}

	/**
	 * @return the attributes concatenated with auxiliary variables
	 */
	public abstract Attributes getAttributesAndAuxVars();

	/**
	 * @return the renameData
	 */
	public RenameData getRenameData() {
		return renameData;
	}

	/**
	 * initializes the data for renaming the model attributes
	 */
	public void initializeRenameData(){
		renameData = new RenameData();
		renameData.renameAll(this.getAttributesAndAuxVars());
	}

	public ILicenseHandler getLicenseHandler() {
		return licenseHandler;
	}

	public ReportMode getUsageReportMode() {
		return usageReportMode;
	}
}
