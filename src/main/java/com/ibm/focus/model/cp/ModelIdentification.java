package com.ibm.focus.model.cp;

import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.ModelIdentificationConfiguration;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the model identification information that is associated with CTD
 * file. The information can be read from model identification elements in
 * CTD file, as well as built from configurable model identification fields.
 *
 */
public class ModelIdentification {

	public static final String MODEL_IDENTIFICATION_NODE = "model-identification";
	private static final String MODEL_TAG_ATT = "modelTag";
	//default model identification field names
	private static final String APPLICATION_NAME_FIELDNAME = "Application Name";
	private static final String FUNCTIONALITY_FIELDNAME = "Application Function";
	private static final String VERSION_FIELDNAME = "Application code version #";
	
	
	
	private String modelTag = null;
	private List<ModelIdentificationField> identificationFields;
	// field name to field lookup
	private Map<String, ModelIdentificationField> fieldNameToField = new HashMap<String, ModelIdentificationField>();
	// problems found by validation, grouped by status
	private Map<Status, List<String>> problems = null;
	// status based on problems found
	private Status status = Status.VALID;

	/**
	 * Each constant's display string is the exact field name that marks an auto field. Matching is
	 * case-sensitive, so a configured field whose name differs only in case is treated as an
	 * ordinary field.
	 */
	public static enum AutoModelIdFieldType {
		CREATEDBY("Created By"), CREATEDDATE("Created Date and Time"), UPDATEDBY(
				"Updated By"), UPDATEDDATE("Updated Date and Time");
		private final String fieldName;

		private AutoModelIdFieldType(String name) {
			this.fieldName = name;
		}

		@Override
		public String toString() {
			return this.fieldName;
		}

		/**
		 * convert autofield string to ordinal.
		 * 
		 * @param typeStr
		 * @return the ordinal of the matching type, otherwise -1
		 */
		public static int stringToOrdinal(String typeStr) {

			// A null typeStr throws NullPointerException here, not -1.
			if (typeStr.equals(AutoModelIdFieldType.CREATEDBY.toString())) {
				return AutoModelIdFieldType.CREATEDBY.ordinal();
			} else if (typeStr.equals(AutoModelIdFieldType.CREATEDDATE
					.toString())) {
				return AutoModelIdFieldType.CREATEDDATE.ordinal();
			} else if (typeStr.equals(AutoModelIdFieldType.UPDATEDBY
					.toString())) {
				return AutoModelIdFieldType.UPDATEDBY.ordinal();
			} else if (typeStr.equals(AutoModelIdFieldType.UPDATEDDATE
					.toString())) {
				return AutoModelIdFieldType.UPDATEDDATE.ordinal();
			} else {
				return -1;
			}
		}

		/**
		 * 
		 * @param typeStr
		 * @return AutoModelIdFieldType if string value matches one of the enum
		 *         values, otherwise null
		 */
		public static AutoModelIdFieldType autoFieldNameToType(String typeStr) {
			// A null typeStr throws NullPointerException here, not null.
			if (typeStr.equals(AutoModelIdFieldType.CREATEDBY.toString())) {
				return AutoModelIdFieldType.CREATEDBY;
			} else if (typeStr.equals(AutoModelIdFieldType.CREATEDDATE
					.toString())) {
				return AutoModelIdFieldType.CREATEDDATE;
			} else if (typeStr.equals(AutoModelIdFieldType.UPDATEDBY
					.toString())) {
				return AutoModelIdFieldType.UPDATEDBY;
			} else if (typeStr.equals(AutoModelIdFieldType.UPDATEDDATE
					.toString())) {
				return AutoModelIdFieldType.UPDATEDDATE;
			} else {
				return null;
			}
		}
	}

	/**
	 * enum of ModelIdentificationProperties used as keys by
	 * getModelIdentificationProperties().
	 */
	public static enum ModelIdentificationProperties {
		APPLICATION_NAME, APP_VERSION, FUNCTIONALITY, LAST_MODIFIED, MODEL_TAG
	}

	/**
	 * Pattern gives a two-digit day, the abbreviated month name in the default locale, a
	 * four-digit year and 24-hour time.
	 */
	public final static String MODEL_ID_DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
	private String modelTagForCucumber = null;

	/**
	 * Constructor for values read from a model identification element.
	 * 
	 * @param modelIdentificationElem
	 */
	public ModelIdentification(Element modelIdentificationElem)
			throws InvalidFileException {
		modelTag = modelIdentificationElem.getAttribute(MODEL_TAG_ATT);

		// read model identification fields
		identificationFields = new ArrayList<ModelIdentificationField>();

		for (Node childNode = modelIdentificationElem.getFirstChild(); childNode != null; childNode = childNode
				.getNextSibling()) {
			// The match ignores case. Text, whitespace and other child nodes are skipped.
			if (childNode.getNodeName().equalsIgnoreCase(
					ModelIdentificationField.MODEL_IDENTIFICATION_FIELD_NODE)) {
				ModelIdentificationField field = new ModelIdentificationField(
						(Element) childNode);
				identificationFields.add(field);
				// The lookup is keyed by name. If two fields share a name, the later one wins in
				// the lookup, but both stay in the list and are written back out.
				fieldNameToField.put(field.fieldName, field);
			}
		}
	}

	public ModelIdentification() {
		this.identificationFields = new ArrayList<ModelIdentificationField>();
	}

	/**
	 * constructor for values from model id screen.
	 * 
	 * @param identificationFields
	 * @param userName
	 */
	public ModelIdentification(
			List<ModelIdentificationField> identificationFields, String userName) {
		// Only the list is copied. The field objects are shared with the caller, so the auto-field
		// updates below change the caller's fields too.
		this.identificationFields = new ArrayList<ModelIdentificationField>(
				identificationFields);
		generateTagAndAutoFields(userName);
	}

	/**
	 * constructor for values from model id screen.
	 * 
	 * @param identificationFieldsValues
	 * @param userName
	 */
	public ModelIdentification(
			Map<String, String> identificationFieldsValues, String userName) {
		// Fields follow configuration order. Map entries whose names are not in the configuration
		// are dropped.
		initFieldsFromValuesAndConfig(identificationFieldsValues);
		generateTagAndAutoFields(userName);
	}

	private void initFieldsFromValuesAndConfig(
			Map<String, String> identificationFieldsValues) {
		this.identificationFields = new ArrayList<ModelIdentificationField>();
		List<ModelIdentificationConfiguration.ModelIdentificationConfigurationField> confFields = ModelIdentificationConfiguration
				.getInstance().getIdentificationConfigurationFields();
		// read fields in the order in which they appear in configuration
		for (int i = 0; i < confFields.size(); i++) {
			ModelIdentificationConfiguration.ModelIdentificationConfigurationField confField = confFields
					.get(i);
			String fieldValue = identificationFieldsValues.get(confField
					.getFieldName());
			// A value that was not supplied becomes "". An auto field then counts as unset, and a
			// tag field contributes a bare "@".
			if (fieldValue == null) {
				fieldValue = "";
			}
			this.identificationFields.add(new ModelIdentificationField(
					confField.getFieldName(), fieldValue, confField
							.isPartOfTag()));

		}
	}
	
	public ModelIdentification(String appName,String func, String userName) {
		Map<String, String> partialValues = new HashMap<String, String>();
		partialValues.put(APPLICATION_NAME_FIELDNAME, appName);		
		partialValues.put(FUNCTIONALITY_FIELDNAME, func);
		initFieldsFromValuesAndConfig(partialValues);
		generateTagAndAutoFields(userName);
		// Auto fields are still filled in, but the tag is cleared. As a result, toXML receives a
		// null tag and the properties map reports it as "".
		modelTag = null; // tag should not be generated in this case..
	}

	/**
	 * generates the model tag from the identification values (the
	 * constructors use this for common logic).
	 * 
	 * @param userName
	 *            - needed only for updating auto fields
	 */
	private void generateTagAndAutoFields(String userName) {
		// generate modelTag
		this.modelTag = new String("");
		// Auto fields are updated before the tag is built, so an auto field marked partOfTag
		// contributes its new value. For example, tag fields "Shop" and "Pay" give "@Shop @Pay".
		for (ModelIdentificationField field : identificationFields) {
			updateIfAutoField(field, userName);
			fieldNameToField.put(field.fieldName, field);
			if (field.partOfTag) {
				String fieldStr = "@" + field.fieldValue;
				// The space goes only between entries, so there is no leading or trailing space.
				if (!modelTag.isEmpty()) {
					fieldStr = " " + fieldStr;
				}
				modelTag += fieldStr;
			}
		}
	}

	/**
	 * update the field if it is one of the fields generated automatically by
	 * the system.
	 * 
	 * @param field
	 */
	private void updateIfAutoField(ModelIdentificationField field,
			String userName) {
		AutoModelIdFieldType type = AutoModelIdFieldType
				.autoFieldNameToType(field.fieldName);
		if (type == null) {
			// not an Auto field
			return;
		}

		// is auto field

		SimpleDateFormat df = new SimpleDateFormat(MODEL_ID_DATE_FORMAT);
		String currDateTime = df.format(new Date());

		switch (type) {
		case CREATEDBY:
			// The created-by and created-date fields keep their first value across saves. The
			// updated fields are overwritten on every call.
			if (field.fieldValue.isEmpty()) {
				// set only first time
				field.fieldValue = userName;
			}
			break;
		case CREATEDDATE:
			if (field.fieldValue.isEmpty()) {
				// set only first time
				field.fieldValue = currDateTime;
			}
			break;
		case UPDATEDBY:
			field.fieldValue = userName;
			break;
		case UPDATEDDATE:
			field.fieldValue = currDateTime;
			break;
		default:
			return;

		}

	}

	public static boolean isAutoField(String fieldName) {
		if (AutoModelIdFieldType.autoFieldNameToType(fieldName) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores model identification information.
	 * 
	 * @param renameData
	 */
	public void toXML(Element modelElem, Document modelDoc, RenameData renameData) {
		// When rename data is given, nothing is appended to modelElem.
		if (renameData != null) {
			return;
		}

		// create model identification node
		Element modelIdentificationElem = modelDoc
				.createElement(MODEL_IDENTIFICATION_NODE);
		modelIdentificationElem.setAttribute(MODEL_TAG_ATT, modelTag);

		for (ModelIdentificationField field : identificationFields) {
			field.toXml(modelIdentificationElem, modelDoc);
		}

		modelElem.appendChild(modelIdentificationElem);
	}

	public String toXMLString() {
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);

		try {
			// build xml doc with main element
			Document modelIdDoc = XmlUtils.getNewDocument();

			// create model identification node
			Element modelIdentificationElem = modelIdDoc
					.createElement(MODEL_IDENTIFICATION_NODE);
			modelIdentificationElem.setAttribute(MODEL_TAG_ATT, modelTag);

			for (ModelIdentificationField field : identificationFields) {
				field.toXml(modelIdentificationElem, modelIdDoc);
			}

			modelIdDoc.appendChild(modelIdentificationElem);

			// store xml in string
			XmlUtils.printWithFormat(modelIdDoc, bw, false);
		} catch (IOException e) {
			// On IOException the stack trace is printed and whatever reached the writer is
			// returned, possibly an empty string.
			e.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * Read model identification from the same format as written by method
	 * "public String toXMLString()". XMl string isn't wrapped in an outer
	 * element.
	 * 
	 * @param xmlString
	 * @return
	 * @throws IOException
	 * @throws InvalidFileException
	 */
	public static ModelIdentification readFromXMLString(String xmlString)
			throws IOException, InvalidFileException {
		// The root element itself is read as the model-identification element. Its name is not
		// checked.
		Document doc = XmlUtils.parseDocument(xmlString);
		Element modelIdElement = doc.getDocumentElement();
		return new ModelIdentification(modelIdElement);
	}

	public String getModelTag() {
		return modelTag;
	}

	public static class ModelIdentificationField {
		private static final String MODEL_IDENTIFICATION_FIELD_NODE = "model-identification-field";
		private static final String MODEL_ID_FIELDNAME_ATT = "name";
		private static final String MODEL_ID_FIELDVAL_ATT = "value";
		private static final String MODEL_ID_FIELD_PARTOFTAG_ATT = "partOfTag";

		private String fieldName;
		private String fieldValue;
		private boolean partOfTag;

		public ModelIdentificationField(String fieldName, String fieldValue,
				boolean partOfTag) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			this.partOfTag = partOfTag;
		}

		public ModelIdentificationField(Element fieldElem)
				throws InvalidFileException {
			fieldName = fieldElem.getAttribute(MODEL_ID_FIELDNAME_ATT);
			fieldValue = fieldElem.getAttribute(MODEL_ID_FIELDVAL_ATT);
			// A missing partOfTag attribute reads as false.
			partOfTag = XmlUtils.readBooleanXmlAttr(fieldElem,
					MODEL_ID_FIELD_PARTOFTAG_ATT,
					XmlUtils.MissingAttrBehavior.FALSE);
		}

		public void toXml(Element modelIdentificationElem, Document modelDoc) {
			Element fieldElem = modelDoc
					.createElement(MODEL_IDENTIFICATION_FIELD_NODE);
			fieldElem.setAttribute(MODEL_ID_FIELDNAME_ATT, fieldName);
			fieldElem.setAttribute(MODEL_ID_FIELDVAL_ATT, fieldValue);
			fieldElem.setAttribute(MODEL_ID_FIELD_PARTOFTAG_ATT,
					String.valueOf(partOfTag));
			modelIdentificationElem.appendChild(fieldElem);
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getFieldValue() {
			return fieldValue;
		}
	}

	/**
	 * Only the presence of the field counts; an empty application name still returns true. The
	 * no-argument constructor never fills the lookup, so it always yields false.
	 */
	public Boolean isModelIdentificationDefined() {

		// model id is considered defined only if the application name field
		// exists.
		if (fieldNameToField.get(APPLICATION_NAME_FIELDNAME) != null) {
			return true;
		}
		return false;
	}

	/**
	 * concatenate all the fields that are part of CUCUMBER TAG.
	 * 
	 * @return
	 */
	public String getModelTagForCucumber() {
		// The tag is built once and cached. Later changes to field values are not reflected. For
		// example, "Online Shop" gives "@Online_Shop".
		if (modelTagForCucumber == null) {
			modelTagForCucumber = generateModelTagForCucumber();
		}
		return modelTagForCucumber;
	}

	private String generateModelTagForCucumber() {
		String cucumberTag = new String("");
		for (ModelIdentificationField field : identificationFields) {
			if (field.partOfTag) {
				String fieldStr = "@"
						+ field.fieldValue.replaceAll(" ", "_"); // for cucumber
				if (!cucumberTag.isEmpty()) {
					fieldStr = " " + fieldStr;
				}
				cucumberTag += fieldStr;
			}
		}
		return cucumberTag;
	}

	public String getApplicationName() {
		// Requires the application name field. If it is absent, the lookup returns null and this
		// throws NullPointerException.
		return fieldNameToField.get(APPLICATION_NAME_FIELDNAME).fieldValue;
	}

	public String getFunctionality() {
		// Requires the function field; see getApplicationName.
		return fieldNameToField.get(FUNCTIONALITY_FIELDNAME).fieldValue;
	}

	/**
	 * 
	 * @return map with all needed properties
	 */
	public Properties getModelIdentificationProperties() {
		// Requires the application name, function and updated-date fields to exist. The version is
		// optional.
		Properties props = new Properties();
		props.setProperty(ModelIdentificationProperties.APPLICATION_NAME
				.toString(), getApplicationName());
		props.setProperty(ModelIdentificationProperties.FUNCTIONALITY
				.toString(), getFunctionality());
		props.setProperty(ModelIdentificationProperties.LAST_MODIFIED
				.toString(), getLastModified());
		props.setProperty(ModelIdentificationProperties.APP_VERSION.toString(),
				getAppVersion());

		String modelTag = getModelTag();
		if (modelTag == null) { // for props none will written as ""
			modelTag = "";
		}
		props.setProperty(ModelIdentificationProperties.MODEL_TAG.toString(),
				modelTag);
		return props;
	}

	private String getAppVersion() {
		if (!fieldNameToField.containsKey(VERSION_FIELDNAME)) {
			return "";
		}
		return fieldNameToField.get(VERSION_FIELDNAME).fieldValue;
	}

	/**
	 * get model last update date
	 * 
	 * @return
	 */
	private String getLastModified() {
		// Requires the updated-date field; a model without it throws NullPointerException.
		return fieldNameToField.get(AutoModelIdFieldType.UPDATEDDATE.toString()).fieldValue;
	}

	public String getCreatedDate() {
		if (!fieldNameToField.containsKey(AutoModelIdFieldType.CREATEDDATE.toString())) {
			return "";
		}
		return fieldNameToField.get(AutoModelIdFieldType.CREATEDDATE
				.toString()).fieldValue;
	}

	public String getCreatedBy() {
		if (!fieldNameToField.containsKey(AutoModelIdFieldType.CREATEDBY
				.toString())) {
			return "";
		}
		return fieldNameToField.get(AutoModelIdFieldType.CREATEDBY.toString()).fieldValue;
	}

	public List<ModelIdentificationField> getIdentificationFields() {
		return identificationFields;
	}
	
	/**
	 * process and return field value by name. If field not exist returns empty string ("").
	 * @param fieldName
	 * @return
	 */
	public String getFieldValueByName(String fieldName) {
		if (fieldNameToField.containsKey(fieldName)) {
			return fieldNameToField.get(fieldName).fieldValue;
		} else {
			return "";
		}
	}
	
	//--------------------------------------------------------
	//
	// Validation
	//
	//--------------------------------------------------------

	/**
	 * status for model identification information.
	 * 
	 * @return
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * getProblems
	 * 
	 * @return Map&lt;Status,List&lt;String&gt;&gt; - map from status to
	 *         descriptions of problems with that status. all the problems in one
	 *         list for each status
	 */
	public Map<Status, List<String>> getProblems() {
		// Validation runs lazily once. Afterwards the cached result is returned until validate()
		// is called again.
		if (problems == null) {
			validate();
		}

		// The lists are read-only views, not copies, so problems added later still show through
		// them.
		Map<Status, List<String>> res = new HashMap<Status, List<String>>(
				problems.size());
		for (Map.Entry<Status, List<String>> problemType : problems.entrySet()) {
			res.put(problemType.getKey(), Collections
					.unmodifiableList(problemType.getValue()));
		}

		return res;
	}

	/**
	 * Only ERROR and WARNING lists exist, and only after validate(). Any other status, or a call
	 * made before validation, throws NullPointerException.
	 */
	void addProblemAndSetStatus(Status newStatus, String problem) {
		problems.get(newStatus).add(problem);
		status = Status.updateStatus(status, newStatus);
	}

	
	public void validate() {
		problems = new HashMap<Status, List<String>>();
		problems.put(Status.ERROR, new ArrayList<String>());
		problems.put(Status.WARNING, new ArrayList<String>());

		// Status is reset so each validation starts from scratch.
		status = Status.VALID;

		// configuration is defined but model identification is empty
		if (!ModelIdentificationConfiguration.getInstance().isEmpty()
				&& isEmpty()) {
			addProblemAndSetStatus(Status.ERROR,
					"Model identification information is missing.");
			return; // no more tests
		}

		String missingReqFields = "";
		for (ModelIdentificationConfiguration.ModelIdentificationConfigurationField confField: ModelIdentificationConfiguration.getInstance().getIdentificationConfigurationFields()) {
			// A mandatory field counts as missing both when it is absent and when its value is
			// empty. The names are joined with commas, e.g. "Application Name,Application
			// Function".
			if (confField.isMandatory() && getFieldValueByName(confField.getFieldName()).isEmpty()) {
				missingReqFields = missingReqFields.isEmpty() ? confField.getFieldName() : missingReqFields+","+confField.getFieldName();
			}
		}

		if (!missingReqFields.isEmpty()) {
			addProblemAndSetStatus(Status.ERROR,
					"Model identification is missing required fields: "+ missingReqFields);
	    }
	}
	
	
	/**
	 * Only the number of fields matters, not their values.
	 */
	private boolean isEmpty() {
		return this.identificationFields.isEmpty();
	}

}
