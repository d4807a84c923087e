package com.ibm.focus.model.cp;

import com.ibm.focus.app.Focus;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.focusData.importers.DatabaseImporter;
import com.ibm.focus.focusData.utils.FocusDataImporterData;
import com.ibm.focus.focusData.utils.FocusDataImporterService;
import com.ibm.focus.focusData.utils.FocusDataImporterService.DataSource;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.modelsDB.git.GitAPIWrapper;
import com.ibm.focus.modelsDB.git.GitAPIWrapper.GitConnectionDetails;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper.GitHubConnectionDetails;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;

import model.ATCMappingWrapper;
import model.ATCMappingWrapper.ATCMappingWrapperException;
import model.ATCMappingWrapper.MappingItem;

public class CartesianProductModelProject {
	
	/** The name of the FOCUS project file which exists in each model project folder. */
	public static final String FOCUS_PROJ_FILE_NAME = "FOCUS.project";
	
	/** The name of the model identification properties file which exists in each model project  */
	public static final String MODELIDENT_PROPS_FILE_NAME = "ModelIdentification.properties";
	
	// Standard sub folders names in the model project folder.
		/** The name of the folder with auxiliary files which were used to create the model (e.g. model input files or a schematic models file) */
		public static final String MODEL_INPUTS_FOLDER_NAME = "modelInputs";
		/** The name of the folder with auxiliary files which were used to generate reports (e.g. trace test files used to run CTD) */
		public static final String REPORTS_INPUTS_FOLDER_NAME = "reportsInputs";
		
		// Sub folders to the model project 'reports' folder.
		/** The name of the folder with the exported model combinations reports */
		public static final String REPORTS_CP_FOLDER_NAME = "reports/modelCombinations";
		/** The name of the folder with the exported feature files (cucumber). */
		public static final String REPORTS_FEATURE_FOLDER_NAME = "reports/features";
		/** The name of the folder with the exported CTD/TPA testplans. */
		public static final String REPORTS_TESTPLAN_FOLDER_NAME = "reports/testplans";
		/** The name of the folder with the exported TPA test plan alternatives */
		public static final String REPORTS_TPA_FOLDER_NAME = "reports/testplansAlternatives";
		/** The name of the folder with the exported other miscellaneous reports. */
		public static final String REPORTS_MISC_FOLDER_NAME = "reports/misc";
		/** The name of the folder with the exported hole analysis reports. */
		public static final String REPORTS_HOLES_FOLDER_NAME = "reports/holeAnalysis";
		/** The name of the folder with the exported explanations about removed tests during test selection. */
		public static final String REPORTS_EXPLANATIONS_FOLDER_NAME = "reports/explanations";
		/** The name of the folder with the exported reports related to requirements traceability (exported requirements traceability and uncovered items reports). */
		public static final String REPORTS_REQTRACK_FOLDER_NAME = "reports/requirements";
		/** The name of the folder with the atc files for the model (mapping between abstract and concrete values on the models attributes). */
		public static final String ATC_MAPPING_FOLDER_NAME = "atc";
		/** The name of the folder with the RQM related data files for the model (internal data files saved when importing from RQM) */
		public static final String RQMDATA_FOLDER_NAME = "RQMData";
		/** The name of the folder with the loaded model names for the model */
		public static final String BASED_MODELS_FOLDER_NAME = "basedModels";
		/**
		 * Metrics folder name, relative to the model project folder.
		 */
		public static final String METRICS_FOLDER_NAME = "metrics";
		
		// Model artifact explanations - contains all the text which will be shown in the UI as help text for each of the model project artifacts.
		/** Explanation for the sub folder with the 'model inputs' */
		private static final String MODEL_INPUT_EXPLANTION = "input files used for creating this model in case the model was created by using one of the importers.";
		/** Explanation for the sub folder with the 'reports inputs' */
		private static final String REPORTS_INPUT_EXPLANTION = "input files used for generating reports.\nfor example existing tests trace files used when running CTD, TPA, etc.";
		/** Explanation for the sub folder with the 'abstract to concrete mapping' */
		private static final String ABSTRACT_TO_CONCRETE_MAPPING_EXPLANTION = "mapping file created when a model is imported from a database or when exporting\na testplan to ATC in order to generate a concrete test plan.";
		/** Explanation for the sub folder with the 'RQM related data files' */
		private static final String RQM_RELATED_DATA_EXPLANTION = "auxiliary data files saved when importing from RQM and are then used when exporting back to RQM.";
		/** Explanation for the sub folder with the model combinations reports */
		private static final String MODEL_COMBINATION_REPORTS_EXPLANTION = "files exported from the model combinations view.";
		/** Explanation for the sub folder with the feature files export from a CTD (or TPA) result for models with cucumber style test descriptions */
		private static final String EXPORTED_FEATURE_FILES_EXPLANTION = "feature files exported from a CTD or TPA result for models with cucumber style test descriptions";
		/** Explanation for the sub folder with the exported testplans from CTD (and Test Selection) */
		private static final String EXPORTED_TESTPLANS_EXPLANTION = "exported CTD or Test Selection test plans results.";
		/** Explanation for the sub folder with the exported testplans alternatives from TPA */
		private static final String EXPORTED_TPA_EXPLANTION = "exported test plan alternatives results.";
		/** Explanation for the sub folder with the hole analysis reports */
		private static final String HOLE_ANALYSIS_REPORTS_EXPLANTION = "exported hole analysis reports";
		/** Explanation for the sub folder with the model and test explanation reports */
		private static final String MODEL_AND_TEST_EXPLANATIONS_EXPLANTION = "exported explanations of illegal tasks, removed tests in test selection, illegal tests in a trace file, etc.";
		/** Explanation for the sub folder with the requirement traceability reports */
		private static final String REQUIREMENT_TRECABILTY_REPORT_EXPLANTION = "exported reports related to requirements traceability.";
		/** Explanation for the sub folder with other misc. reports. */
		private static final String OTHER_MISC_REPORTS_EXPLANTION = "all other exported reports.";
		/** Explanation for the sub folder with the external models loaded to the model */
		private static final String BASED_MODELS_EXPLANTION = "All external models which were loaded to current model";
		/** Explanation for the sub folder containing model metrics, e.g. model complexity */
		private static final String METRICS_EXPLANTION = "Model metrics e.g. Model Complexity";
		
		/** 
		 * An enum representing the artifacts in the model project, each containing the sub folder name of the artifact, user readable name and explanation of the artifact
		 * 
		 */
		public enum ModelProjectArtifactType {
			/**
			 * Each constant holds the UI name, the folder path relative to the project folder, and
			 * the help text. Several folders are nested under reports.
			 */
			MODEL_INPUTS("Model Inputs", MODEL_INPUTS_FOLDER_NAME, MODEL_INPUT_EXPLANTION),
			REPORTS_INPUTS("Reports Inputs", REPORTS_INPUTS_FOLDER_NAME, REPORTS_INPUT_EXPLANTION),
			TESTPLANS("Exported Testplans", REPORTS_TESTPLAN_FOLDER_NAME, EXPORTED_TESTPLANS_EXPLANTION),
			TPA("Testplans Alternatives", REPORTS_TPA_FOLDER_NAME, EXPORTED_TPA_EXPLANTION),
			FEATURE_FILES("Exported Feature Files", REPORTS_FEATURE_FOLDER_NAME, EXPORTED_FEATURE_FILES_EXPLANTION),
			CP_REPORTS("Model Combinations Reports", REPORTS_CP_FOLDER_NAME, MODEL_COMBINATION_REPORTS_EXPLANTION),
			HOLES_REPORTS("Hole Analysis Reports", REPORTS_HOLES_FOLDER_NAME, HOLE_ANALYSIS_REPORTS_EXPLANTION),
			EXPLANATIONS_REPORTS("Model And Test Explanations", REPORTS_EXPLANATIONS_FOLDER_NAME, MODEL_AND_TEST_EXPLANATIONS_EXPLANTION),
			REQS_REPORTS("Requirement Traceability Reports", REPORTS_REQTRACK_FOLDER_NAME, REQUIREMENT_TRECABILTY_REPORT_EXPLANTION),
			METRICS("Metrics", METRICS_FOLDER_NAME, METRICS_EXPLANTION),
			ATC_MAPPING("Abstract to Concrete Mapping", ATC_MAPPING_FOLDER_NAME, ABSTRACT_TO_CONCRETE_MAPPING_EXPLANTION),
			RQM_DATA("RQM Related Data Files", RQMDATA_FOLDER_NAME, RQM_RELATED_DATA_EXPLANTION),
			BASED_MODELS("Based models", BASED_MODELS_FOLDER_NAME, BASED_MODELS_EXPLANTION),
			MISC_OTHER("Other Misc. Reports", REPORTS_MISC_FOLDER_NAME, OTHER_MISC_REPORTS_EXPLANTION);
			
			private final String artifactName;
			private final String artifactSubFolderName;
			private final String artifactExplanition;
			
			ModelProjectArtifactType(String name, String subFolderName, String explanition) {
				artifactName = name;
				artifactSubFolderName = subFolderName;
				artifactExplanition = explanition;
			}
			
			/**
			 * @return the artifact explanation (help text) which will be shown in the UI.
			 */
			public String getArtifactExplanation() {
				return artifactExplanition;
			}
			
			/**
			 * @return the artifact name (which will be shown as artifact type name in the UI).
			 */
			public String getArtifactName() {
				return artifactName;
			}
			
			/**
			 * @return the name of the subfolder which corresponds to the artifact.
			 */
			public String getArtifactSubFolderName() {
				return artifactSubFolderName;
			}
		}
	
	

	private File modelProjectFolder;
	private CartesianProductModel model;
	private ATCMappingWrapper atcMapping = null;
	
	/** The report name for the 'database importer' usage report */
	private static final String DB_IMPORTER_REPORT_NAME = "FOCUSData_ImportFromDB";
	/** The report name for the 'database add attributes to existing model' usage report */
	private static final String DB_IMPORTER_MERGE_REPORT_NAME = "FOCUSData_AddFromDB";
	/** The report name for the 'csv add attributes to existing model' usage report */
	private static final String CSV_IMPORTER_MERGE_REPORT_NAME = "FOCUSData_AddFromCSV";
	
	private static final String MODEL_FILE_EXTENSION = ".model";
	private static final String ATC_FILE_EXTENSION_FULL = ".atc";
	/**
	 * The ATC file is named <model name>_mapping.atc. For example, model Payroll uses
	 * atc/Payroll_mapping.atc.
	 */
	private static final String ATC_FILE_NAME_SUFFIX = "_mapping.atc";
	
	private static final String BASED_MODELS_FILE_NAME ="basedModels.txt";

	/**
	 * Creates a new empty model and a new model project folder structure at the given location.
	 * 
	 * @param modelProjectFolder the location (folder) of the model project
	 * @param applicationName the name of the model (provided by the user)
	 * @param functionality a description of the model (provided by the user)
	 * @param licenseHandler the license handler of the model (used for functionalities locks)
	 * @param usageReportMode the current usage report mode
	 * 
	 * @throws ErrorMessageException
	 * @throws IOException
	 * @throws InvalidFileException
	 * @throws LimitedVersionException
	 */
	public CartesianProductModelProject(File modelProjectFolder, String applicationName, String functionality, ILicenseHandler licenseHandler, UsageReportSender.ReportMode usageReportMode)
			throws ErrorMessageException, IOException, InvalidFileException, LimitedVersionException {
		this.modelProjectFolder = modelProjectFolder;
		// The model file is named after the project folder, so the folder name and the model name
		// must stay equal; renameModelProject keeps them in step.
		File modelFile = new File(modelProjectFolder, modelProjectFolder.getName());
		modelFile = FileUtil.validateExtension(modelFile, MODEL_FILE_EXTENSION);
		
		// The folder and FOCUS.project marker must exist before the ATC wrapper and model are
		// given paths inside the folder.
		createNewModelProjectIfDoesntExist();
		
		atcMapping = new ATCMappingWrapper(getATCFile());
		
		model = new CartesianProductModel(this, modelFile, true, licenseHandler, usageReportMode);
		model.initPartialModelIdentification(applicationName, functionality);
		
		save(false);
	}
	
	/**
	 * Creates a model project at the given folder, creating the model project folder structure if it does not exist.
	 * <p>
	 * The model project's model is created as new or loaded from its model file, according to the isNew flag.
	 * 
	 * @param modelProjectFolder the model project folder
	 * @param isNew boolean indicating if a new model is created (the new model project is then saved).
	 * @param licenseHandler the license handler for the model
	 * @param usageReportMode the current usage report mode
	 * 
	 * @throws ErrorMessageException
	 * @throws IOException
	 * @throws InvalidFileException
	 * @throws LimitedVersionException
	 */
	public CartesianProductModelProject(File modelProjectFolder, boolean isNew, ILicenseHandler licenseHandler, UsageReportSender.ReportMode usageReportMode)
			throws ErrorMessageException, IOException, InvalidFileException, LimitedVersionException {
		this.modelProjectFolder = modelProjectFolder;
		File modelFile = new File(modelProjectFolder, modelProjectFolder.getName());
		modelFile = FileUtil.validateExtension(modelFile, MODEL_FILE_EXTENSION);
		
		createNewModelProjectIfDoesntExist();
		
		atcMapping = new ATCMappingWrapper(getATCFile());
		
		model = new CartesianProductModel(this, modelFile, isNew, licenseHandler, usageReportMode);
		// The identification properties file is written on both the load path and the new path,
		// and it reflects whether an attributes pool accessor is set.
		saveModelIdentificationProperties();
		
		if (isNew) {
			save(false);
		}
	}
	
	/**
	 * Creates a new model project from an existing model importer.
	 * 
	 * @param modelProjectFolder the model project folder
	 * @param importer the model importer which will be used to create the model in the project
	 * @param desc description about the model (to be entered to the model manually by the user)
	 * 
	 * @param applicationName the name of the model (provided by the user)
	 * @param functionality a description of the model (provided by the user)
	 * 
	 * @param licenseHandler the license handler for the model
	 * @param usageReportMode the current usage report mode
	 * 
	 * @throws LimitedVersionException
	 * @throws IOException
	 * @throws ImporterException
	 * @throws ErrorMessageException
	 */
	public CartesianProductModelProject(File modelProjectFolder, CartesianProductImporter importer, String desc, 
			String applicationName, String functionality, ILicenseHandler licenseHandler, UsageReportSender.ReportMode usageReportMode) 
			throws LimitedVersionException, IOException, ImporterException, ErrorMessageException {
		// The delegate has already saved the project once. The identification is set afterwards,
		// so the second save is needed to persist it.
		this(modelProjectFolder, importer, desc, licenseHandler, usageReportMode);
		
		model.initPartialModelIdentification(applicationName, functionality);
		
		save(false);
	}
	
	/**
	 * Creates a new model project from an existing model importer.
	 * 
	 * @param modelProjectFolder the model project folder
	 * @param importer the model importer which will be used to create the model in the project
	 * @param desc description about the model (to be entered to the model manually by the user)
	 * 
	 * @param licenseHandler the license handler for the model
	 * @param usageReportMode the current usage report mode
	 * 
	 * @throws LimitedVersionException
	 * @throws IOException
	 * @throws ImporterException
	 * @throws ErrorMessageException
	 */
	public CartesianProductModelProject(File modelProjectFolder, CartesianProductImporter importer, String desc, 
			ILicenseHandler licenseHandler, UsageReportSender.ReportMode usageReportMode) 
			throws LimitedVersionException, IOException, ImporterException, ErrorMessageException {
		this.modelProjectFolder = modelProjectFolder;
		File modelFile = new File(modelProjectFolder, modelProjectFolder.getName());
		modelFile = FileUtil.validateExtension(modelFile, MODEL_FILE_EXTENSION);
		
		createNewModelProjectIfDoesntExist();
		
		// The model is built from the importer before the ATC wrapper exists, so the database
		// mappings can only be added after the wrapper is created below.
		model = new CartesianProductModel(this, modelFile, importer, desc, licenseHandler, usageReportMode);
		
		atcMapping = new ATCMappingWrapper(getATCFile());
		
		if (importer instanceof DatabaseImporter) {
			// send usage report regarding the new creation with the importer
			UsageReportSender.sendReport(DB_IMPORTER_REPORT_NAME, model);
			
			DatabaseImporter dbImporter = (DatabaseImporter)importer;
			// The database importer's concrete-to-abstract mappings go into the ATC mapping. The
			// save below writes them to the project's ATC file together with the model.
			atcMapping.addMappings(dbImporter.getC2AMappings());
		}
		
		save(false);
	}
	
	/**
	 * Creates a new model project as a copy (or 'save as') of the current model.
	 * 
	 * @param other the original model project to save a new project for
	 * @param modelProjectFolder the folder of the new model project folder.
	 * 
	 * @throws ErrorMessageException 
	 * @throws IOException 
	 * @throws InvalidFileException 
	 * @throws LimitedVersionException 
	 */
	public CartesianProductModelProject(CartesianProductModelProject other, File modelProjectFolder) throws ErrorMessageException, IOException, InvalidFileException, LimitedVersionException {
		this.modelProjectFolder = modelProjectFolder;
		
		// Unlike the other constructors, this one does not create FOCUS.project itself; the marker
		// comes with the recursive copy of the source project.
		if (!modelProjectFolder.exists() && !modelProjectFolder.mkdirs()) {
			throw new ErrorMessageException("Failed to create new model project folder at " + modelProjectFolder.getAbsolutePath());
		}
		
		// Copy all files from the old model project folder to the new one.
		// Recursively check inside all folders and copy all files from those as well.
		recCopyModelProjectContents(other.modelProjectFolder, modelProjectFolder, other.modelProjectFolder.getName(), modelProjectFolder.getName());
		
		File modelFile = new File(modelProjectFolder, modelProjectFolder.getName());
		modelFile = FileUtil.validateExtension(modelFile, MODEL_FILE_EXTENSION);
		
		model = other.model;
		model.setFile(modelFile);
		
		// The wrapper is built from the renamed ATC file that the copy placed in the new folder.
		atcMapping = new ATCMappingWrapper(getATCFile());
	}
	
	/**
	 * Creates a model project from an existing model file.
	 * <p>
	 * The model project file is copied to a new model project folder and the model is loaded there. 
	 * <p>
	 * A new model identification propeties file will be created for the model
	 * 
	 * @param modelFile the file of the model to create a model project for
	 * @param licenseHandler the license handler of the model project
	 * @param usageReportMode the current usage report mode
	 *
	 * @throws ErrorMessageException 
	 * @throws IOException 
	 * @throws InvalidFileException 
	 * @throws LimitedVersionException 
	 */
	public CartesianProductModelProject(File modelFile, ILicenseHandler licenseHandler, UsageReportSender.ReportMode usageReportMode) 
			throws ErrorMessageException, IOException, InvalidFileException, LimitedVersionException {
		// the name of the new model project is the name of the model without the '.model' extension
		String modelProjName = modelFile.getName();
		// The file name must contain ".model". If it does not, lastIndexOf returns -1 and
		// substring throws. For example, Payroll.model gives a project folder named Payroll next
		// to the file.
		modelProjName = modelProjName.substring(0, modelProjName.lastIndexOf(MODEL_FILE_EXTENSION));
		
		// create a new model project folder next to the modelFile
		modelProjectFolder = new File(modelFile.getParentFile(), modelProjName);
		createNewModelProjectIfDoesntExist();
		
		// copy the model file to the new model project folder
		Path sourceModelFilePath, targetModelFile;

		sourceModelFilePath = modelFile.toPath();
		targetModelFile = modelProjectFolder.toPath().resolve(modelFile.getName());
		// No replace option is given, so an existing file of the same name in the project folder
		// makes the copy throw instead of overwriting it.
		Files.copy(sourceModelFilePath,targetModelFile);
		
		// load all the model data from the model of its new model project folder
		File modelFileInProject = targetModelFile.toFile();
		model = new CartesianProductModel(this, modelFileInProject, false, licenseHandler, usageReportMode);
		
		atcMapping = new ATCMappingWrapper(getATCFile());
		saveModelIdentificationProperties();
	}
	
	/**
	 * Replaces the content of the current model with new content loaded from the given importer.
	 * @throws ImporterException 
	 * @throws ErrorMessageException 
	 * @throws IOException 
	 * @throws LimitedVersionException 
	 */
	public void overrideModelFromImporter(CartesianProductImporter importer, String desc) throws LimitedVersionException, IOException, ImporterException, ErrorMessageException {
		// The new model reuses the old model's license handler, usage report mode and file.
		// Nothing is saved here and the ATC mapping is left as it is, so the caller must save to
		// persist the replaced content.
		ILicenseHandler handler = model.getLicenseHandler();
		UsageReportSender.ReportMode usageMode = model.getUsageReportMode();
		File modelFile = model.getFile();
		this.model = new CartesianProductModel(this, modelFile, importer, desc, handler, usageMode);
	}

	/**
	 * Creates the corresponding subfolder for a certain artifact type, and returns it.
	 * 
	 * @param modelProjArtifact the model project artifact to create a sub folder for.
	 * 
	 * @return the sub folder corresponding to the artifact type
	 * 
	 * @throws ErrorMessageException
	 */
	public File createAndGetArtifactSubFolder(ModelProjectArtifactType modelProjArtifact) throws ErrorMessageException {
		// Sub folder names may be nested, such as reports/testplans, so mkdirs also creates the
		// reports parent. A folder that already exists is returned as is.
		File folderToCreate = new File(modelProjectFolder, modelProjArtifact.artifactSubFolderName);
		if (!folderToCreate.exists() && !folderToCreate.mkdirs()){
			throw new ErrorMessageException("Failed to create model project folder: " + folderToCreate.getAbsolutePath());
		}
		
		return folderToCreate;
	}
	
	/**
	 * @return <code>true</code> if this model project contains the sub folder for the given artifact type, <code>false</code> otherwise.
	 */
	public boolean modelProjectContainsArtifactFolder(ModelProjectArtifactType modelProjArtifact) {
		File artifactFolder = new File(modelProjectFolder, modelProjArtifact.artifactSubFolderName);
		return artifactFolder.exists();
	}
	
	/**
	 * Returns an absolute path to the given model project artifact type.
	 * @param modelProjArtifact
	 * @return an absolute path to the given model project artifact type
	 */
	public String getArtifactSubFolderPath(ModelProjectArtifactType modelProjArtifact) {
		return getArtifactSubFolder(modelProjArtifact).getAbsolutePath();
	}
	
	/**
	 * Returns the sub folder in the model project of the given model project artifact type as a File object.
	 * 
	 * @param modelProjArtifact the model project artifact to get the sub folder for.
	 * 
	 * @return the sub folder in the model project folder which represents the given artifact type.
	 */
	public File getArtifactSubFolder(ModelProjectArtifactType modelProjArtifact) {
		return new File(modelProjectFolder, modelProjArtifact.artifactSubFolderName);
	}

	/**
	 * Imports selected files to the corresponding folder of the given model project artifact type.
	 * 
	 * @param artifactType
	 * @param selectedFiles
	 * @throws ErrorMessageException
	 * @throws IOException
	 */
	public void importFilesToModelProject(ModelProjectArtifactType artifactType, List<File> selectedFiles) throws ErrorMessageException, IOException {
		importFilesToModelProject(artifactType,selectedFiles,false);
	}
	
	/**
	 * Imports selected files to the corresponding folder of the given model project artifact type.
	 * The overwrite flag indicates whether the import file will override file with the same name in the project file system.
	 * 
	 * @param artifactType
	 * @param selectedFiles
	 * @param override 
	 * @throws ErrorMessageException
	 * @throws IOException
	 */
	public void importFilesToModelProject(ModelProjectArtifactType artifactType, List<File> selectedFiles, boolean override) throws ErrorMessageException, IOException {
		File artifactsFolderFile = createAndGetArtifactSubFolder(artifactType);
		
		// RQM data files are prefixed by the model name, which is removed when saving them to the model project.
		String modelName = modelProjectFolder.getName();
		
		for (File sourceFile : selectedFiles) {
			Path sourceFilePath = sourceFile.toPath();
			
			// special handling for RQM data files - remove the model name prefix.
			String targetName = sourceFile.getName();
			if (artifactType == ModelProjectArtifactType.RQM_DATA) {
				// Only a leading "<model name>_" is removed. For example, with model
				// Payroll, Payroll_plan.xml is stored as plan.xml.
				if (targetName.startsWith(modelName + "_")) {
					targetName = targetName.substring((modelName + "_").length());
				}
			}
		
			Path targetFile = artifactsFolderFile.toPath().resolve(targetName);

			// Without override, an existing target makes Files.copy throw. Files copied earlier in
			// the loop stay in place.
			if(override){
				Files.copy(sourceFilePath, targetFile, StandardCopyOption.REPLACE_EXISTING);
			}else{
				Files.copy(sourceFilePath, targetFile);
			}
		}
	}
	
	/**
	 * Imports file from a stream to the corresponding folder of the given model project artifact type.
	 * The overwrite flag indicates whether the import file will override file with the same name in the project file system.
	 * 
	 * @param artifactType
	 * @param fileName
	 * @param in
	 * @param forceOverride
	 * @throws ErrorMessageException
	 * @throws IOException
	 */
	public void importFromStreamToModelProject(ModelProjectArtifactType artifactType, String fileName, InputStream in, boolean forceOverride) throws ErrorMessageException, IOException {
		File artifactsFolderFile = createAndGetArtifactSubFolder(artifactType);

		Path targetFile = artifactsFolderFile.toPath().resolve(fileName);

		if (forceOverride) {
			// Files.copy does not close the stream, so the caller keeps ownership of it. Without
			// forceOverride, an existing file of that name makes the copy throw.
			Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(in, targetFile);
		}
	}
	
	public boolean deleteModelProjectArtifactFile(ModelProjectArtifactType artifactType, String fileName) throws ErrorMessageException, IOException {
		// The artifact folder is created even when only deleting. The method returns false when
		// the file is absent rather than throwing.
		File artifactsFolderFile = createAndGetArtifactSubFolder(artifactType);

		Path targetFile = artifactsFolderFile.toPath().resolve(fileName);
		return Files.deleteIfExists(targetFile);
	}

	/**
	 * Copies the given input files (e.g. schematic file used to load a model) to the modelInputs sub folder of the model project.
	 * @param srcFiles the files to copy
	 * 
	 * @throws ErrorMessageException
	 * @throws IOException
	 */
	public void copyModelInputFiles(File[] srcFiles) throws ErrorMessageException, IOException {
		// A null array is ignored. Existing files of the same name in modelInputs make the copy
		// throw.
		if (srcFiles != null) {
			File modelInputsFolderFile = createAndGetArtifactSubFolder(ModelProjectArtifactType.MODEL_INPUTS);
			Path sourceFilePath,targetFile;
			for (File sourceFile : srcFiles) {
				sourceFilePath = sourceFile.toPath();
				targetFile = modelInputsFolderFile.toPath().resolve(sourceFile.getName());
				Files.copy(sourceFilePath,targetFile);
			}
		}
	}
	
	/**
	 * @return the root file folder of the model project
	 */
	public File getModelProjectFolder() {
		return modelProjectFolder;
	}
	
	/**
	 * @return the model in the model project
	 */
	public CartesianProductModel getModel() {
		return model;
	}
	
	public ATCMappingWrapper getAtcMapping() {
		return atcMapping;
	}
	
	/**
	 * Get the txt that contains all basedModels Names
	 * @return the file that contains names of based models
	 * @throws IOException 
	 * @throws ErrorMessageException 
	 */
	public File getBasedModelsFile() throws IOException, ErrorMessageException{
		// Both the basedModels folder and an empty basedModels.txt are created on first access, so
		// callers always get an existing file.
		File based_models_folder = createAndGetArtifactSubFolder(ModelProjectArtifactType.BASED_MODELS);
		File based_models_file = new File(based_models_folder.getAbsolutePath()+File.separator+BASED_MODELS_FILE_NAME);
		if(!based_models_file.exists()){
			based_models_file.createNewFile();
		}
		return based_models_file;
	}
	
	/**
	 * Get list of lines from basedModels txt file
	 * @return
	 * @throws IOException
	 * @throws ErrorMessageException
	 */
	public List<String> getBasedModelsFileContent() throws IOException, ErrorMessageException{
		List<String> content = new ArrayList<String>();
		BufferedReader readBuff = null;
		try {
			File based_models_file = getBasedModelsFile();
			readBuff = new BufferedReader(new FileReader(based_models_file));
			// Each line becomes one entry, and an empty file gives an empty list.
			String line = readBuff.readLine();
			while(line!=null){
				content.add(line);
				line = readBuff.readLine();
			}
			return content;
		}finally{
			if (readBuff != null) {
				readBuff.close();
			}
		}
		
	}
	
	/**
	 * Calls the model.loaded which should be called when the project is loaded.
	 * 
	 * @param validateAndCompute if computation (e.g. complexity computation) should be performed and validation
	 */
	public void loaded(boolean validateAndCompute) {
		model.loaded(validateAndCompute);
	}

	/**
	 * Saves the model to its model file and the ATC mapping to its file.
	 * 
	 * @param sendUsageReport indicates whether a 'save' command should be recorded in the model usage report
	 *
	 * @throws IOException 
	 */
	public void save(boolean sendUsageReport) throws IOException {
		// The attributes pool, if the model uses one, gets the changed attributes first. The model
		// is written next and the ATC mapping second. If the model save throws, the mapping file
		// is not written.
		model.updateAllAttributesToPool();
		model.save(sendUsageReport);
		atcMapping.saveMappingToFile();
	}

	/**
	 * Creates a new Model Project folder structure at the location of the given CartesianProductModelProject model project folder file.
	 * 
	 * @throws ErrorMessageException
	 * @throws IOException
	 */
	public void createNewModelProjectIfDoesntExist() throws ErrorMessageException, IOException {
		// The method does nothing when both the folder and the marker exist, which is why every
		// constructor can call it on an existing project. The empty FOCUS.project marker is what
		// isNewProjectLocationWithinExistingProject looks for.
		if (!modelProjectFolder.exists() && !modelProjectFolder.mkdirs()) {
			throw new ErrorMessageException("Failed to create new model project folder at " + modelProjectFolder.getAbsolutePath());
		}
		
		File focusProjFile = new File(modelProjectFolder, FOCUS_PROJ_FILE_NAME);
		if (!focusProjFile.exists() && !focusProjFile.createNewFile()) {
			throw new ErrorMessageException("Failed to create FOCUS.project file for new model project " + modelProjectFolder.getAbsolutePath());
		}
	}
	
	/**
	 * @param currProjFolder the folder we are checking recursively
	 * @param newProjFolder the folder to copy the files contained in the currProjFolder structure to
	 * @param sourceModelName the old name of the model (from which is now being saved as)
	 * @param targetModelName the new name of the model project to save.
	 * 
	 * @throws ErrorMessageException
	 * @throws IOException
	 */
	private void recCopyModelProjectContents(File currProjFolder, File newProjFolder, String sourceModelName, String targetModelName) throws ErrorMessageException, IOException {
		if (currProjFolder == null) {
			return;
		}
		
		File[] filesInFolder = currProjFolder.listFiles();
		if (filesInFolder == null) {
			return;
		}
		
		for (File projFile : filesInFolder) {
			if (projFile.isDirectory()) {
				File newProjDir = new File(newProjFolder, projFile.getName());
				if (!newProjDir.exists() && !newProjDir.mkdirs()) {
					throw new ErrorMessageException("Failed to create folder in new model project folder at " + newProjDir.getAbsolutePath());
				}
				recCopyModelProjectContents(projFile, newProjDir, sourceModelName, targetModelName);
			} else {
				// copy the file
				
				// if the file is a model or ATC file we want to rename it
				Path sourceFilePath = projFile.toPath();
				String targetFileName = projFile.getName();
				if (targetFileName.endsWith(MODEL_FILE_EXTENSION)) {
					targetFileName = targetModelName + MODEL_FILE_EXTENSION;
				} else if (targetFileName.endsWith(ATC_FILE_EXTENSION_FULL)) {
					targetFileName = targetModelName + ATC_FILE_NAME_SUFFIX;
				}
				
				Path targetFile = newProjFolder.toPath().resolve(targetFileName);
				Files.copy(sourceFilePath,targetFile);
			}
		}
		
	}

	/**
	 * Deletes an existing model combination report
	 * @param filename the name of the file to be deleted
	 * 
	 * @return <code>true</code> if the file was deleted successfully, <code>false</code> otherwise.
	 * 
	 * @throws ErrorMessageException
	 */
	public boolean deleteModelCombinationReport(String filename) throws ErrorMessageException {
		File deletedArtFolder = createAndGetArtifactSubFolder(ModelProjectArtifactType.CP_REPORTS);
		File projDeleteFile = new File(deletedArtFolder, filename);
		if (projDeleteFile != null) {
			return projDeleteFile.delete();
		} else {
			return false;
		}
	}
	
	/**
	 * Check if the newProjFolderFile points to a location which is already within an existing Focus model project.
	 * 
	 * @param newProjFolderFile the new model project folder path to check.
	 * 
	 * @return <code>true</code> if the given folder is located within an existing model project, <code>false</code> otherwise.
	 */
	public static boolean isNewProjectLocationWithinExistingProject(File newProjFolderFile) {
		// The search starts at the parent, so a FOCUS.project in the given folder itself does not
		// count; only ancestors up to the file system root are checked.
		File folderToCheck = newProjFolderFile.getParentFile();
		while (folderToCheck != null) {
			File modelProjectFile = new File(folderToCheck, FOCUS_PROJ_FILE_NAME);
			if (modelProjectFile.exists()) {
				return true;
			}
			
			folderToCheck = folderToCheck.getParentFile();
		}
		
		return false;
	}
	
	/**
	 * Returns a list of String names of existing files in the sub folder of the given artifact type within the model project folder
	 * @param type the artifact type whose sub folder is searched
	 * @param suffix the suffix of file type to return
	 * @return
	 */
	public List<String> getArtifactExistingFileNames(ModelProjectArtifactType type, String suffix) {
		List<String> fileNames = new ArrayList<>();
		File dir = getArtifactSubFolder(type);

		if(!dir.isDirectory()){
			return fileNames;
		}else{
			File[] allFiles = dir.listFiles();
			if (allFiles == null) return fileNames;
			for(File file : allFiles){
				// Only direct children that are files are listed, not subfolders. An empty suffix
				// matches every file.
				if(file.isFile() && (suffix.isEmpty() || file.getName().endsWith(suffix))){
					fileNames.add(file.getName());
				}
			}
			return fileNames;
		}
	}
	
	/**
	 * Unlike getArtifactExistingFileNames, this descends into nested folders and returns File
	 * objects. An empty suffix matches every file, and a missing folder gives an empty list.
	 */
	public List<File> getAllFiles(ModelProjectArtifactType type, String suffix) {
		List<File> files = new ArrayList<>();
		File dir = getArtifactSubFolder(type);

		if(!dir.isDirectory()){
			return files;
		}else{
			getAllFilesRec(dir, files, suffix);
			return files;
		}
	}
	
	private void getAllFilesRec(File dir, List<File> files, String suffix) {
		File[] allFiles = dir.listFiles();
		if (allFiles == null) return;
		for(File file : allFiles){
			if(file.isFile() && (suffix.isEmpty() || file.getName().endsWith(suffix))){
				files.add(file);
			} else if (file.isDirectory()) {
				getAllFilesRec(file, files, suffix);
			}
		}
	}
	
	/*
	 * Methods to merge an imported model from CSV to the existing model project's model.
	 */
	
	public void mergeAttributesImportedFromCSV(List<AttributeData> importedAttrsData, List<SortedSet<String>> importedValues, 
	      List<MappingItem> importedValuesMappings) throws LimitedVersionException, ModelMergeException, IOException
	{
		// The usage report is sent before the merge, so it is recorded even if the merge then
		// fails.
		UsageReportSender.sendReport(CSV_IMPORTER_MERGE_REPORT_NAME, model);
		mergeAttributesImportedFromDataSource(importedAttrsData,importedValues,importedValuesMappings);
	}

	/** 
	 * Merges the data (attributes, values and mappings) imported from a database to the existing data in the model project.
	 * @throws LimitedVersionException 
	 * @throws ModelMergeException 
	 * @throws IOException 
	 */
	public void mergeAttributesImportedFromDB(List<AttributeData> importedAttrsData, List<SortedSet<String>> importedValues, 
			List<MappingItem> importedValuesMappings) throws LimitedVersionException, ModelMergeException, IOException
	{
		// send usage report regarding the 'add attributes from DB to existing model' action execution
		UsageReportSender.sendReport(DB_IMPORTER_MERGE_REPORT_NAME, model);
		mergeAttributesImportedFromDataSource(importedAttrsData,importedValues,importedValuesMappings);
	}
	
	private void mergeAttributesImportedFromDataSource(List<AttributeData> importedAttrsData, List<SortedSet<String>> importedValues, 
			List<MappingItem> importedValuesMappings) throws LimitedVersionException, ModelMergeException, IOException
	{
		// The model is merged before the mappings are added. If the model merge throws, the ATC
		// mapping is left unchanged. Neither is saved here.
		model.mergeImportedAttributes(importedAttrsData, importedValues);
		atcMapping.addMappings(importedValuesMappings);
	}
	
	/**
	 * Add a new mapping item to the ATC file in the project.
	 * @param mappingItem
	 */
	public void addMappingItem(MappingItem mappingItem) {
		atcMapping.addMappingItem(mappingItem);
	}
	
	/**
	 * Add new mapping items to the ATC file in the project.
	 * @param mappingItems to add or to replace old items
	 */
	public void addMappings(List<MappingItem> mappingItems) {
		atcMapping.addMappings(mappingItems);
	}
	
	/**
	 * Updates existing mappings for given attributes in ATC file.
	 */
	public void updateAttributeMapping(String attrName, List<MappingItem> mappingItems) {
		atcMapping.updateAttributeMappings(attrName, mappingItems);
	}
	
	/**
	 * Gets mappings for the given attribute. Transforms the list of MappingItems to a map, where
	 * the key is the abstract value of the MappingItem, and it is mapped to its corresponding MappingItem.
	 * @param attrName to get mappings for
	 * @return empty map when there are no mappings
	 */
	public Map<String,MappingItem> getAttributeMappingsAsMap(String attrName) {
		List<MappingItem> attrMappingsList;
		try {
			attrMappingsList = atcMapping.getAttributeMappings(attrName);
		} catch (ATCMappingWrapperException e) {
			// An ATCMappingWrapperException here is treated as impossible and turned into an
			// unchecked AssertionError.
			throw new AssertionError();
		}		
		Map<String,MappingItem> attrMappingsMap = new HashMap<String,MappingItem>();
		if (attrMappingsList == null) return attrMappingsMap;
		for (MappingItem item : attrMappingsList) {
			// When two items share an abstract value, the later one in the list replaces the
			// earlier one in the map.
			attrMappingsMap.put(item.abstractValue, item);
		}
		return attrMappingsMap;
	}
	
	/**
	 * Fills the model project with attributes and values from the data source selected to the service,
	 * and configured in other fields of the service.
	 * @throws LimitedVersionException
	 * @throws ModelMergeException
	 * @throws IOException
	 */
	public void fillDataSourceImportedAttributesAndValues(FocusDataImporterData importerData, DataSource dataSource) 
			throws LimitedVersionException, ModelMergeException, IOException {
		List<AttributeData> attrs = importerData.getAttributes();
		List<SortedSet<String>> values = importerData.getAbstractValues(attrs);
		// No value mappings are passed, so this merge adds attributes and values to the model but
		// nothing to the ATC mapping.
		List<MappingItem> emptyMappings = new ArrayList<MappingItem>();
		if (dataSource.equals(FocusDataImporterService.DataSource.DATABASE)) {
			mergeAttributesImportedFromDB(attrs, values, emptyMappings);
		} else if (dataSource.equals(FocusDataImporterService.DataSource.CSV)) {
			mergeAttributesImportedFromCSV(attrs, values, emptyMappings);
		} else {
			// Only DATABASE and CSV are handled. Any other source ends with an IOException and
			// nothing is merged.
			throw new IOException("Data source wasn't configured");
		}
	}
	
	/**
	 * @return the name of the model in this model project
	 */
	public String getName() {
		return modelProjectFolder.getName();
	}

	private File getATCFile() {
		String modelName = getName();
		String atcFileName = getATCFileNameForModel(modelName);
		File atcFolderFile = getArtifactSubFolder(ModelProjectArtifactType.ATC_MAPPING);
		return new File(atcFolderFile,atcFileName);
	}
	
	private String getATCFileNameForModel(String modelName) {
		return modelName + ATC_FILE_NAME_SUFFIX;
	}

	/**
	 * Renames the model and all the artifacts associated with it (model file, model project folder, ATC file).
	 * @param newName the new name for the model.
	 * @throws IOException 
	 */
	public void renameModelProject(String newName) throws IOException {
		// Rename the model file
		Path modelFilePath = model.getFile().toPath();
		Path newModelFilePath = modelFilePath.resolveSibling(newName+MODEL_FILE_EXTENSION);
		Files.move(modelFilePath,newModelFilePath);
		
		// Rename the ATC file if it exists
		if (getATCFile().exists()) {
			Path atcFilePath = getATCFile().toPath();
			Path newAtcFilePath = atcFilePath.resolveSibling(getATCFileNameForModel(newName));
			Files.move(atcFilePath,newAtcFilePath);
		}
		
		// Rename the project folder
		Path modelProjectPath = modelProjectFolder.toPath();
		Path newModelProjPath = modelProjectPath.resolveSibling(newName);
		Files.move(modelProjectPath, newModelProjPath);
		
		// The folder, the model file reference and the ATC wrapper are all rebuilt from the new
		// name. Anything that cached the old File objects now points at paths that no longer
		// exist.
		modelProjectFolder = newModelProjPath.toFile();
		model.setFile(new File(modelProjectFolder, newModelFilePath.toFile().getName()));
		atcMapping = new ATCMappingWrapper(getATCFile());
	}

	/**
	 * Saves the model complexity, updates the attributes pool, commits the project to GitHub
	 * and saves the project.
	 * @param githubDetails
	 * @param authorName
	 * @param authorMail
	 * @throws IOException
	 * @throws ErrorMessageException 
	 */
	public void commitProjectToGitHub(GitHubConnectionDetails githubDetails, String authorName, String authorMail) throws IOException, ErrorMessageException {
		// Complexity and the attributes pool are written before the commit so that the committed
		// files include them. The save afterwards does not record a usage report.
		model.getComplexity().saveToFile();
		model.updateAllAttributesToPool();
		GitHubAPIWrapper.commitModelProject(githubDetails, this, authorName, authorMail);
		model.getParentProject().save(false);
	}
	
	/**
	 * Saves the model complexity, updates the attributes pool, commits the project to Git
	 * and saves the project.
	 * @param gitDetails
	 * @param authorName
	 * @param authorMail
	 * @throws IOException
	 * @throws ErrorMessageException 
	 */
	public void commitProjectToGit(GitConnectionDetails gitDetails, String authorName, String authorMail) throws IOException, ErrorMessageException {
		// The same order as the GitHub commit applies: complexity and pool are written first, then
		// the commit, then the save without a usage report.
		model.getComplexity().saveToFile();
		model.updateAllAttributesToPool();
		GitAPIWrapper.commitModelProject(gitDetails, this, authorName, authorMail);
		model.getParentProject().save(false);
	}
	
	public void saveModelIdentificationProperties() {
		Properties modelIdentificationProps = model.getModelIdentificationProperties();
		// A model without identification properties leaves any existing properties file untouched.
		if (modelIdentificationProps == null) {
			return;
		}
		
		// The flag is stored as the text TRUE or FALSE, depending only on whether an attributes
		// pool accessor is set.
		String useAttributePoolStr = model.getAttributesPoolAccessor() != null ? "TRUE" : "FALSE";
		modelIdentificationProps.setProperty("USE_ATTRIBUTE_POOL", useAttributePoolStr);
		
		FileOutputStream writer = null;
		
		try {
			writer = new FileOutputStream(new File(modelProjectFolder, MODELIDENT_PROPS_FILE_NAME));
			
			// A null comment means Properties.store writes only its timestamp comment line before
			// the entries.
			modelIdentificationProps.store(writer, null);
			
			writer.close();
			
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) { }
			}
		}
	}
	
	public Path exportModelAsHtml() throws IOException {
		File styleFile = locateStyleFile();
		Path sourceFilePath, targetFile;

		sourceFilePath = styleFile.toPath();
		targetFile = modelProjectFolder.toPath().resolve("models_style.xsl");
		// The style file is copied into the project folder, replacing any earlier copy, so that
		// the relative href written below resolves.
		Files.copy(sourceFilePath, targetFile, StandardCopyOption.REPLACE_EXISTING);
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		
		try {
			reader = new BufferedReader(new FileReader(model.getFile()));
			File modelWithStyle = new File(modelProjectFolder, model.getName() + ".xml");
			writer = new BufferedWriter(new FileWriter(modelWithStyle));
			String line = reader.readLine();
			if (line == null) {
				// The style file has already been copied and the .xml output already created at
				// this point. An empty model file therefore still leaves both behind in the
				// project folder.
				throw new IOException("Model file is empty - please save your model first");
			}
			// The first line is copied unchanged before the stylesheet instruction. When the model
			// file starts with an XML declaration, the instruction must follow it, since a
			// declaration is only valid as the very first thing in a document.
			writer.write(line);
			writer.newLine();
			// The href is relative, so it resolves against the folder of the .xml output, where
			// the style file was copied above. The two files must stay side by side, as they do in
			// the zip export.
			line = "<?xml-stylesheet type=\"text/xsl\" href=\"models_style.xsl\"?>";
			writer.write(line);
			writer.newLine();
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}
			writer.flush();
			return modelWithStyle.toPath();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
	}

	private File locateStyleFile() throws FileNotFoundException {
		// The focus.styleFile system property, when set, overrides the default location next to
		// the application jar.
		String resultFileName = System.getProperty("focus.styleFile");
		if (resultFileName == null) {
			// look for the style file next to the application jar
			try {
				// The default style file is models_style.xsl in the folder that contains the code
				// source of Focus. When running from a class folder, that means the parent of that
				// folder.
				File jarPath = new File(Focus.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				resultFileName = new File(jarPath.getParentFile(),"models_style.xsl").getAbsolutePath();
			} catch (URISyntaxException e) {
				throw new FileNotFoundException("XML style file not found");
			}
		}
		File result = new File(resultFileName);
		// A path that does not exist or is a directory is reported as a missing style file.
		if (!result.isFile()) {
			throw new FileNotFoundException("XML style file not found");
		}
		return result;
	}
	
	/**
	 * This method only packs files that exportModelAsHtml has already produced in the project
	 * folder (models_style.xsl and <model name>.xml). If that method has not run, the copy fails
	 * because the source file is missing.
	 */
	public void exportModelAsHtmlZip(File zipFile) throws IOException {
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		// The "jar:" scheme together with create=true opens the zip file as a file system and
		// creates it if it is absent. The archive is only written out when the try-with-resources
		// block closes it.
		URI uri = URI.create("jar:" + zipFile.toURI().toString());
		Path baseProjPath = modelProjectFolder.toPath();
		File styleFile = new File(modelProjectFolder, "models_style.xsl");
		File modelWithStyle = new File(modelProjectFolder, model.getName() + ".xml");
		try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {
			// Entry paths are relative to the project folder. For example,
			// <project>/models_style.xsl is stored as models_style.xsl at the root of the zip.
			Files.copy(styleFile.toPath(), fs.getPath(baseProjPath.relativize(styleFile.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(modelWithStyle.toPath(), fs.getPath(baseProjPath.relativize(modelWithStyle.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	public void exportModelAsZip(File zipFile) throws IOException {
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		URI uri = URI.create("jar:" + zipFile.toURI().toString());
		Path baseProjPath = modelProjectFolder.toPath();
		File modelFile = new File(modelProjectFolder, model.getName() + MODEL_FILE_EXTENSION);
		File projectFile = new File(modelProjectFolder, FOCUS_PROJ_FILE_NAME);
		File modelIdentificationFile = new File(modelProjectFolder, MODELIDENT_PROPS_FILE_NAME);
		File atcFile = null;

		File atcDir = new File(modelProjectFolder.getAbsolutePath(), ATC_MAPPING_FOLDER_NAME);
		if (atcDir.exists() && atcDir.isDirectory()) {
			// The ATC entry is only added when both the atc folder and this exact file name exist;
			// otherwise the zip holds just the model, project and identification files.
			atcFile = new File(atcDir, model.getName() + ATC_FILE_NAME_SUFFIX);
		}

		try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {
			Files.copy(modelFile.toPath(), fs.getPath(baseProjPath.relativize(modelFile.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(projectFile.toPath(), fs.getPath(baseProjPath.relativize(projectFile.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(modelIdentificationFile.toPath(), fs.getPath(baseProjPath.relativize(modelIdentificationFile.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);

			if (atcFile != null && atcFile.exists()) {
				// A zip file system does not create parent directories during copy, so the atc
				// folder entry is created first. The entry is then stored as atc/<model
				// name>_mapping.atc.
				Path atcFolderPath = fs.getPath(baseProjPath.relativize(atcFile.getParentFile().toPath()).toString());
				Files.createDirectories(atcFolderPath);
				Files.copy(atcFile.toPath(), fs.getPath(baseProjPath.relativize(atcFile.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
