/*
 * Holds one Cartesian-product test model: attributes (including counter attributes, treated as
 * auxiliary variables), restrictions, coverage requirements, don't-care, negative and
 * not-applicable mapping combinations, named decorations, requirement traceability, model
 * identification and an optional attributes-pool link. A model is built empty, parsed from an XML
 * model file, or built from an importer. Edits funnel into changed(), which marks the model
 * unsaved, recomputes its status through validate(), recomputes its title from the BDD task set
 * and then notifies listeners. Attribute edits first pass through attributesChanged(), which
 * rebuilds the BDD package, the restrictions' binding and the task set. save() writes the
 * modelToXML tree. The nested ModelSynchronizer keeps the automatically added not-applicable
 * restrictions tied to their negative combinations through removals, renames and changes of the
 * not-applicable value.
 */
package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.CucumberGeneralTriggerData;
import com.ibm.focus.importer.CucumberStepsTriggerData;
import com.ibm.focus.importer.FreeStyleDescriptionTriggerData;
import com.ibm.focus.importer.FreeStyleNameTriggerData;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.PreconditionsTriggerData;
import com.ibm.focus.importer.TestCaseDescriptionTriggerData;
import com.ibm.focus.importer.TestCaseNameTriggerData;
import com.ibm.focus.importer.TestStepsTriggerData;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.importers.JavaCodeRestrictionsImporter;
import com.ibm.focus.importers.JavaCodeRestrictionsImporter.SyntaxErrorException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.ParentDetails;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.AttributesPoolAccessor.AttributesPoolConnectionDetails;
import com.ibm.focus.model.cp.ExpressionContainer.Operation;
import com.ibm.focus.model.cp.ModelIdentification.AutoModelIdFieldType;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.Decoration.DecorationType;
import com.ibm.focus.model.cp.decoration.FreeStyleDecoration;
import com.ibm.focus.model.cp.decoration.FreeStyleDecoration.FreeStyleTrigger;
import com.ibm.focus.model.cp.decoration.FreeStyleDecoration.TriggerType;
import com.ibm.focus.model.cp.decoration.StructuredDecoration;
import com.ibm.focus.model.cp.decoration.StructuredDecoration.StructuredTrigger;
import com.ibm.focus.model.cp.decoration.TestCaseNameDecoration;
import com.ibm.focus.model.cp.requirements.RequirementNode;
import com.ibm.focus.model.cp.requirements.RequirementNode.RequirementData;
import com.ibm.focus.model.cp.requirements.RequirementTraceability;
import com.ibm.focus.model.cp.requirements.RequirementsFileImportMessages;
import com.ibm.focus.model.cp.requirements.RequirementsFileImporterServices;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.Tasks.IllegalRepresentationException;
import com.ibm.focus.model.tasks.Tasks.TaskGenerator;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.usage.UsageReportSender.ReportMode;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.ILimitedVersionValidator;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedModelSizeException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedRestrictionsSizeException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.ModelIdentificationConfiguration;
import com.ibm.focus.utils.WeakHashSet;
import com.ibm.focus.utils.XmlUtils;
import com.ibm.focus.utils.XmlUtils.MissingAttrBehavior;

import static com.ibm.focus.model.cp.ExpressionContainer.Operation.EQUALS;
import static com.ibm.focus.model.cp.ExpressionContainer.Operation.NOTEQUALS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import model.ATCMappingWrapper;
import model.ATCValueMapping;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Registers itself as listener on each attribute, so value edits made through an attribute come
 * back here and rebuild the BDD package, tasks and status; the limited-version checks run through
 * validateLimits.
 */
public class CartesianProductModel extends Model implements CartesianProductAttribute.AttributeChangedListener,
		ILimitedVersionValidator {

	/**
	 * Operation name for the usage report sent the first time a model tag goes from empty to
	 * non-empty.
	 */
	private static final String MODEL_ID_REPORT_NAME = "ModelTag";
	/**
	 * Every attribute, counters included; getAttributes and getAuxVariables split this collection
	 * when mightHaveAuxiliary is set.
	 */
	private CartesianProductAttributes attributesAndAuxVariables;
	/**
	 * Becomes true when a counter attribute is seen; while false, getAttributes returns the stored
	 * collection without filtering and getAuxVariables returns a new empty one.
	 */
	private boolean mightHaveAuxiliary;
	private CartesianProductRestrictions restrictions;
	/**
	 * Rebuilt by restrictionsChanged; getRandomLegalTask and replaceTasksWith can replace it with
	 * a narrower set until the next rebuild.
	 */
	private BddTasks tasks = null;
	private BddJddWrapper bddPackage;
	/**
	 * Created in every constructor and registered on the negative and NA mapping combinations so
	 * removals reach it.
	 */
	private ModelSynchronizer synchronizer;

	private boolean inputOutput = false;

	private boolean classifyingAttributesEnabled = false;

	private String description = "";
	/**
	 * Set by changed(), cleared by loading and by a successful save; checkIfSaved reports its
	 * negation.
	 */
	private boolean needToSave = false;

	/**
	 * Listeners told about changes, loads and saves; changed() and loaded() skip null entries.
	 */
	private final WeakHashSet<ModelEventListener> listeners = new WeakHashSet<>();

	private final WeakHashSet<ModelActiveDecorationTypeChangedListener> decTypeListeners = new WeakHashSet<>();

	/**
	 * Cached count of all combinations of the non-counter attributes, refreshed whenever
	 * attributes change.
	 */
	private double totalCombinationsCount = 0;

	private DontCareCombinations dontCares;
	private NegativeCombinations negativeCombinations;
	private NAMappingCombinations naMappingCombinations;

	/**
	 * The active decoration; always an entry of decorationMap, set by decorationMapInit, by
	 * parsing, by importer triggers or by the switch methods.
	 */
	private Decoration current_decoration;
	/**
	 * Decorations by name; decorationMapInit always adds the four default names, and parsing
	 * replaces them in place by name.
	 */
	private Map<String,Decoration> decorationMap;

	/**
	 * Null means no not-applicable value is defined; getCandidateNAAttrsFor then returns null.
	 */
	private String notApplicableValue = null;

	private String title;
	private String auxDataFilesFolderPath = null;
	private Status status;
	/**
	 * True until a constructor finishes; while true, value-change callbacks from attributes return
	 * early so construction does not trigger rebuilds.
	 */
	private boolean initializing = true;

	private CoverageRequirementsAlternatives coverageRequirementsAlternatives;
	private NegativeCoverageRequirementsAlternatives negativeCoverageRequirements;
	private RequirementsTraceability requirementsTraceability;

	private ModelIdentification modelIdentification = null;

	/**
	 * Set by validate() from a narrower set of checks than the overall status.
	 */
	private boolean readyForViewOperations;
	private CartesianProductModelProject parentProject;

	private CartesianProductImporter importer = null;
	/**
	 * Set by computeTitle from the task set; illegalSize is the full product of value counts minus
	 * this.
	 */
	private double legalSize;
	private double illegalSize;

	private AttributesPoolAccessor attributesPoolAccessor = null;
	/**
	 * Copied onto attributes that lack parent details before they are pushed to the pool.
	 */
	private ParentDetails defaultParentDetails = null;

	/**
	 * Names of the four default decorations; isDefaultDecoration protects these from removal.
	 */
	private static final String DEFAULT_FREESTYLE_DECORATION_NAME = "DefaultFreeStyleDecoration";
	private static final String DEFAULT_STRUCTURED_DECORATION_NAME = "DefaultStructuredDecoration";
	private static final String DEFAULT_CUCUMBER_DECORATION_NAME = "DefaultCucumberDecoration";
	private static final String DEFAULT_TEST_CASE_DECORATION_NAME = "DefaultTestCaseNameDecoration";

	public CartesianProductImporter getImporter(){
		return importer;
	}

	/**
	 * True only for a model built by the importer constructor, the only one that sets importer.
	 */
	public boolean isFromImporter() {
		if (importer != null) {
			return true;
		}
		return false;
	}

	public CartesianProductModel(File modelFile, boolean isNew, ILicenseHandler licenseHandler,
			ReportMode usageReportMode) throws IOException, InvalidFileException, ErrorMessageException,
			LimitedVersionException {
		// Delegates with no parent project.
		this(null, modelFile, isNew, licenseHandler, usageReportMode);
	}

	/**
	 * Constructor - either new model or model from file
	 * @throws IOException
	 * @throws InvalidFileException
	 * @throws LimitedVersionException
	 *
	 */
	public CartesianProductModel(CartesianProductModelProject parentProject, File modelFile, boolean isNew,
			ILicenseHandler licenseHandler, ReportMode usageReportMode) throws IOException, InvalidFileException,
			ErrorMessageException, LimitedVersionException {
		// Parts are created in an order the later calls need: decorations exist before
		// attributesChanged, which rebinds every decoration to the new BDD package, and
		// traceability and identification exist before changed(), whose validate() calls both.
		super(modelFile, licenseHandler, usageReportMode);
		this.parentProject = parentProject;
		synchronizer = new ModelSynchronizer(this);
		if (isNew) {
			// Empty attributes set
			attributesAndAuxVariables = new CartesianProductAttributes(this);
			mightHaveAuxiliary = false;
			restrictions = new CartesianProductRestrictions(this);
			coverageRequirementsAlternatives = new CoverageRequirementsAlternatives(this);
			// empty don't cares
			dontCares = new DontCareCombinations(this);
			negativeCombinations = new NegativeCombinations(this);
			negativeCombinations.addListener(synchronizer);
			negativeCoverageRequirements = new NegativeCoverageRequirementsAlternatives(this);
			naMappingCombinations = new NAMappingCombinations(this);
			naMappingCombinations.addListener(synchronizer);
			decorationMapInit();
			requirementsTraceability = new RequirementsTraceability(this);
			modelIdentification = new ModelIdentification();
			// Builds the BDD package and the task set for the empty attribute list, so
			// computeTitle inside changed() finds tasks.
			attributesChanged();
			changed();
		} else {
			// parseModel already runs validateLimits and initializeRenameData, so for a loaded
			// model both run again below.
			parseModel(modelFile);
		}
		// From here on attribute value callbacks are no longer ignored.
		initializing = false;
		validateLimits(null);
		initializeRenameData();
	}

	/**
	 * Replaces the map with a fresh one, so createNewDecoration's duplicate-name check cannot
	 * fire; the free-style default becomes the active decoration.
	 */
	private void decorationMapInit(){
		decorationMap = new HashMap<>();
		current_decoration = createNewDecoration(DEFAULT_FREESTYLE_DECORATION_NAME,DecorationType.FREESTYLE);
		createNewDecoration(DEFAULT_CUCUMBER_DECORATION_NAME,DecorationType.CUCUMBER);
		createNewDecoration(DEFAULT_STRUCTURED_DECORATION_NAME,DecorationType.STRUCTURED);
		createNewDecoration(DEFAULT_TEST_CASE_DECORATION_NAME, DecorationType.TCNAME);
	}

	/**
	 * Load an existing model from file.
	 * @throws LimitedVersionException
	 *
	 */
	public CartesianProductModel(CartesianProductModelProject parentProject, File modelFile,
			ILicenseHandler licenseHandler, ReportMode usageReportMode) throws IOException, InvalidFileException,
			ErrorMessageException, LimitedVersionException {
		this(parentProject, modelFile, false, licenseHandler, usageReportMode);
	}

	/**
	 * Reads one decoration element and stores it under its name, replacing a default of the same
	 * name; when the decorationType attribute is absent or blank, the older boolean freeStyle
	 * attribute picks free-style or structured, and a missing freeStyle counts as true.
	 */
	private void parseDecorationMap(Element elem) throws InvalidFileException, IOException {
		// A missing isActiveDecoration counts as true, so among several elements without it the
		// last one read becomes active.
		boolean isActiveDec = XmlUtils.readBooleanXmlAttr(elem, "isActiveDecoration", MissingAttrBehavior.TRUE);
		String decTypeStr = elem.getAttribute("decorationType");
		if(null == decTypeStr || decTypeStr.trim().isEmpty()){
			if(XmlUtils.readBooleanXmlAttr(elem, "freeStyle", MissingAttrBehavior.TRUE)){
				decTypeStr = "freeStyle";
			} else {
				decTypeStr = "structuredDecoration";
			}
		}
		// If the resulting type matches none of the four branches below, dec stays null and the
		// element is dropped.
		DecorationType decType = DecorationType.decorationTypeFromXMLString(decTypeStr);
		String decorationName = elem.getAttribute("decorationName");
		Decoration dec = null;
		if(decType == DecorationType.FREESTYLE){
			// An empty name falls back to the type's default name, so an unnamed element
			// overwrites that default entry in the map.
			decorationName = decorationName.contentEquals("") ? DEFAULT_FREESTYLE_DECORATION_NAME : decorationName;
			dec = new FreeStyleDecoration(this, decorationName);
		} else if (decType == DecorationType.STRUCTURED){
			decorationName = decorationName.contentEquals("") ? DEFAULT_STRUCTURED_DECORATION_NAME : decorationName;
			dec = new StructuredDecoration(this, decorationName);
		} else if (decType == DecorationType.CUCUMBER){
			decorationName = decorationName.contentEquals("") ? DEFAULT_CUCUMBER_DECORATION_NAME : decorationName;
			dec = new CucumberDecoration(this, decorationName);
		} else if (decType == DecorationType.TCNAME){
			decorationName = decorationName.contentEquals("") ? DEFAULT_TEST_CASE_DECORATION_NAME : decorationName;
			dec = new TestCaseNameDecoration(this, decorationName);
		}
		if(null != dec){
			dec.readFromXml(elem);
			decorationMap.put(decorationName, dec);
			if(isActiveDec){
				current_decoration = dec;
			}
		}

	}

	/**
	 * parse an existing model file
	 * @throws InvalidFileException
	 * @throws IOException
	 * @throws LimitedVersionException
	 *
	 */
	private void parseModel(File modelFile) throws IOException, InvalidFileException, ErrorMessageException,
			LimitedVersionException {
		// Reads the XML model file in one pass over the root's children, collects elements that
		// refer to attributes until all attributes exist, then builds the dependent parts,
		// rebuilds BDD data, migrates old test-case-name triggers and validates.
		Document doc = XmlUtils.parseDocument(modelFile);
		Element modelElement = doc.getDocumentElement();
		// A missing manual attribute counts as true; a false value marks a code coverage model,
		// which is rejected.
		boolean manual = XmlUtils.readBooleanXmlAttr(modelElement, "manual", MissingAttrBehavior.TRUE);
		if (!manual) {
			throw new InvalidFileException("Code coverage model encountered when a Cartesian product one is expected");
		}
		inputOutput = XmlUtils.readBooleanXmlAttr(modelElement, "inputOutput", MissingAttrBehavior.FALSE);
		classifyingAttributesEnabled = XmlUtils.readBooleanXmlAttr(modelElement, "classifyAttributesEnabled",
				MissingAttrBehavior.FALSE);
		// A blank folder path is stored as null; it is assigned to the field only near the end.
		String auxDataFilesDir = modelElement.getAttribute("auxDataFilesFolder");
		if (auxDataFilesDir.trim().length() == 0) {
			auxDataFilesDir = null;
		}
		String naVal = modelElement.getAttribute("NAValue");
		if (naVal.length() > 0) {
			notApplicableValue = naVal;
		}

		Collection<AttributeData> availableAttributes_ = new ArrayList<>();
		// save() writes the description as an XML comment placed before the root element, so it is
		// read back from the root's previous sibling.
		Node descriptionNode = modelElement.getPreviousSibling();
		description = "";
		if (descriptionNode != null) {
			description = ((Comment) descriptionNode).getData();
		}

		Node node = modelElement.getFirstChild();
		List<Element> dontCareElems = new ArrayList<>();
		List<Element> negativeCombElems = new ArrayList<>();
		List<Element> naMappingCombElems = new ArrayList<>();
		List<Element> reqTrackCombElems = new ArrayList<>();
		Element covReqsSetsElem = null;
		Element negCovReqsElem = null;
		Element weightsElem = null;
		// Restrictions must exist before the loop because restriction elements are added to it as
		// they are met.
		restrictions = new CartesianProductRestrictions(this);
		Collection<CartesianProductAttribute> attributes_ = new LinkedList<>();
		List<Element> attributeElems = new ArrayList<>();

		// Replaces the synchronizer made by the constructor; the combinations created next
		// register this one, and the focus-ctd-model-sync element fills it during the loop.
		synchronizer = new ModelSynchronizer(this);
		negativeCombinations = new NegativeCombinations(this);
		negativeCombinations.addListener(synchronizer);
		naMappingCombinations = new NAMappingCombinations(this);
		naMappingCombinations.addListener(synchronizer);
		AttributesPoolConnectionDetails con = null;
		Map<String, RequirementNode> parsedRequirements = null;
		// Defaults are created before the loop so decoration elements replace them by name.
		decorationMapInit();
		// Text, whitespace and comment nodes are skipped; element names are matched ignoring case,
		// except requirements-collection, which must match exactly, and any other name aborts the
		// load.
		for (; node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			if (elem.getNodeName().equalsIgnoreCase("attribute")) {
				// Each attribute is built with the attributes read so far; the license limit is
				// checked after every addition, so a file over the limit fails at the first
				// attribute past it.
				attributes_.add(new CartesianProductAttribute(elem, inputOutput, attributes_, negativeCombinations,
						this));
				attributeElems.add(elem);
				if (attributes_.size() > licenseHandler.getMaxAttributes()) {
					throw new LimitedModelSizeException(licenseHandler);
				}
			} else if (elem.getNodeName().equalsIgnoreCase("attribute_data")) {
				availableAttributes_.add(new AttributeData(elem, inputOutput));
			} else if (elem.getNodeName().equalsIgnoreCase("restriction")) {

				String restDesc = elem.getAttribute("name");
				// Restrictions carrying exactly this description are skipped; it is the
				// description that addRestrictionForNegCombsPair gives to generated negative-pair
				// restrictions.
				if (restDesc != null
						&& restDesc.trim()
								.equals("Automatically added to prevent two negative combinations in the same test")) {
					// automatically added restrictions are skipped
				} else {
					restrictions.addFromXML(elem);
				}

			} else if (elem.getNodeName().equalsIgnoreCase("dont-care")) {
				// Combination, coverage and weight elements are only collected here because they
				// name attributes that may appear later in the file.
				dontCareElems.add(elem);
			} else if (elem.getNodeName().equalsIgnoreCase("negative-combination")) {
				negativeCombElems.add(elem);
			} else if (elem.getNodeName().equalsIgnoreCase("na-mapping-combination")) {
				naMappingCombElems.add(elem);
			} else if (elem.getNodeName().equalsIgnoreCase("requirements-tracking-combination")) {
				reqTrackCombElems.add(elem);
			} else if (elem.getNodeName().equalsIgnoreCase("focus-ctd-decoration")) {
				parseDecorationMap(elem);
			} else if (elem.getNodeName().equalsIgnoreCase("focus-ctd-model-sync")) {
				// The synchronizer looks up restrictions by expression, so its mapping is kept
				// only for restrictions read before this element; modelToXML writes restrictions
				// first.
				synchronizer.readFromXml(elem);
			} else if (elem.getNodeName().equalsIgnoreCase("coverage-reqs-sets")) {
				covReqsSetsElem = elem;
			} else if (elem.getNodeName().equalsIgnoreCase("neg-coverage-reqs-sets")) {
				negCovReqsElem = elem;
			} else if (elem.getNodeName().equalsIgnoreCase("attr-values-weights")) {
				weightsElem = elem;
			} else if(elem.getNodeName().equalsIgnoreCase("model-identification")) {
				modelIdentification = new ModelIdentification(elem);
			} else if(elem.getNodeName().equalsIgnoreCase("using-attributes-pool")) {
				con = new AttributesPoolConnectionDetails(elem);
			} else if(elem.getNodeName().equalsIgnoreCase("defaultParentDetails")) {
				defaultParentDetails = new ParentDetails(elem);
			} else if(elem.getNodeName().contentEquals("requirements-collection")) {
				Node currNode = elem.getFirstChild();
				while (currNode != null) {
					if(currNode.getNodeType() == Node.ELEMENT_NODE) {
						Element currElem = (Element) currNode;
						// Requirement nodes are keyed by their string form; a later node with the
						// same form replaces an earlier one.
						RequirementNode newParsedNode = new RequirementNode(currElem);
						if(parsedRequirements == null) {
							parsedRequirements = new HashMap<>();
						}
						parsedRequirements.put(newParsedNode.toString(), newParsedNode);
					}
					currNode = currNode.getNextSibling();
				}
			} else {
				throw new InvalidFileException("unexpected type in XML file: " + elem.getNodeName());
			}
		}
		// Files without an identification element get an empty identification so validate() can
		// call it.
		if(modelIdentification == null) {
			modelIdentification = new ModelIdentification();
		}
		// A counter placed above attributes it counts is read again now that every attribute exists.
		List<CartesianProductAttribute> readAttributes = new ArrayList<>(attributes_);
		// attributeElems and attributes_ hold elements in the same order, so index i finds the
		// element of attribute i; non-counter attributes keep their first-pass objects.
		for (int i = 0; i < readAttributes.size(); i++) {
			if (readAttributes.get(i).isCounter()) {
				readAttributes.set(i, new CartesianProductAttribute(attributeElems.get(i), inputOutput, attributes_,
						negativeCombinations, this));
			}
		}
		attributes_.clear();
		attributes_.addAll(readAttributes);
		// Listeners are added only after the re-read, so replaced first-pass counter objects never
		// receive them.
		for (CartesianProductAttribute attr : attributes_) {
			attr.addListener(this);
		}
		if(con != null) {
			attributesPoolAccessor = new AttributesPoolAccessor(con, defaultParentDetails);
		}
		attributesAndAuxVariables = new CartesianProductAttributes(attributes_, this);
		mightHaveAuxiliary = false;
		// Any counter in the file makes getAttributes filter counters out.
		for (CartesianProductAttribute attr : attributes_) {
			if (attr.isCounter()) {
				mightHaveAuxiliary = true;
			}
		}

		// Builds the BDD package and task set before combinations and requirements are read, since
		// those refer to attribute values.
		attributesChanged();
		if (covReqsSetsElem != null) {
			coverageRequirementsAlternatives = new CoverageRequirementsAlternatives(covReqsSetsElem, this);
		} else {
			coverageRequirementsAlternatives = new CoverageRequirementsAlternatives(this);
		}
		// Don't-cares are created only now, unlike negative combinations, which the attribute
		// constructors above already needed.
		dontCares = new DontCareCombinations(this);
		for (Element dcElem : dontCareElems) {
			dontCares.readValueCombinationFromXml(dcElem);
		}
		for (Element ncElem : negativeCombElems) {
			negativeCombinations.readValueCombinationFromXml(ncElem);
		}
		for (Element naMapElem : naMappingCombElems) {
			naMappingCombinations.readValueCombinationFromXml(naMapElem);
		}

		totalCombinationsCount = getAttributes().computeTotalCombinationsCount();
		if (negCovReqsElem != null) {
			negativeCoverageRequirements = new NegativeCoverageRequirementsAlternatives(negCovReqsElem, this);
		} else {
			negativeCoverageRequirements = new NegativeCoverageRequirementsAlternatives(this);
		}
		if (weightsElem != null) {
			// Weights stored in the older separate element are applied to the attributes after all
			// exist.
			AttributesValuesWeights.readWeightsFromOldXML(weightsElem, this);
		}

		auxDataFilesFolderPath = auxDataFilesDir;
		// Reading the parts may have marked the model as changed; it is reset so a freshly loaded
		// model counts as saved.
		needToSave = false;
		restrictionsChanged();
		// Traceability is built last among the parts; parsedRequirements stays null when the file
		// has no requirements collection.
		requirementsTraceability = new RequirementsTraceability(this, reqTrackCombElems, parsedRequirements);
		// decorationMapInit always adds this key, so this migration runs on every load; with no
		// test-case-name triggers the loops do nothing.
		if(decorationMap.containsKey(DEFAULT_TEST_CASE_DECORATION_NAME)) {
			//update from old model
			TestCaseNameDecoration testCaseName = (TestCaseNameDecoration)decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME);
			if(decorationMap.containsKey(DEFAULT_FREESTYLE_DECORATION_NAME)) {
				FreeStyleDecoration freeStyle = (FreeStyleDecoration)decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME);
				for(int i=0 ; i<testCaseName.getNumberOfTriggers(); i++) {
					FreeStyleTrigger trigger = (FreeStyleTrigger) testCaseName.getTrigger(i);
					// Each test-case-name trigger is retyped and copied into the free-style
					// default, and rebuilt as a structured trigger of the matching type for the
					// structured default.
					trigger.setType(TriggerType.TEST_CASE_NAME);
					freeStyle.addCopy(trigger);
				}
			}
			if(decorationMap.containsKey(DEFAULT_STRUCTURED_DECORATION_NAME)) {
				StructuredDecoration structured = (StructuredDecoration)decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME);
				for(int i=0 ; i<testCaseName.getNumberOfTriggers(); i++) {
					FreeStyleTrigger trigger = (FreeStyleTrigger) testCaseName.getTrigger(i);
					StructuredTrigger structuredTrigger = new StructuredTrigger(trigger.getName(),StructuredDecoration.TriggerType.TEST_CASE_NAME,trigger.getTemplate(), trigger.getTriggerCondition(), trigger.getAppliance(), trigger.isNewLineSuppressed());
					structured.addCopy(structuredTrigger);
				}
			}
			//delete tc name triggers
			for(int i = testCaseName.getNumberOfTriggers()-1 ; i>=0; i--) {
				testCaseName.deleteTrigger(i);
			}
		}

		// Validates and computes the title, then notifies onModelLoaded rather than
		// onModelChanged, leaving the model marked as saved.
		loaded(true);
		validateLimits(null);
		initializeRenameData();
	}

	/**
	 * Create a model from a Cartesian product importer
	 *
	 * @param parentProject
	 * @param modelFile
	 * @param importer
	 * @param desc
	 * @throws LimitedVersionException
	 * @throws IOException
	 * @throws ImporterException
	 */
	public CartesianProductModel(CartesianProductModelProject parentProject, File modelFile,
			CartesianProductImporter importer, String desc, ILicenseHandler licenseHandler,
			ReportMode usageReportMode) throws LimitedVersionException, IOException, ImporterException,
					ErrorMessageException {
		// Builds a model from importer output: attribute i uses value set i and dependencies i,
		// one coverage requirements alternative built from the importer's lists becomes the
		// default, negative values become single-value negative combinations, triggers fill one
		// default decoration and imported restrictions are added after the BDD package exists.
		super(modelFile, licenseHandler, usageReportMode);
		this.parentProject = parentProject;
		this.importer = importer;
		synchronizer = new ModelSynchronizer(this);
		List<AttributeData> attrsData = importer.getAttributes();
		List<CartesianProductAttribute> attrs = new ArrayList<>(attrsData.size());
		// i is reused by the loops below; each loop resets it.
		int i = 0;
		for (AttributeData attrData : attrsData) {
			CartesianProductAttribute attr = new CartesianProductAttribute(this, attrData, importer.getValues().get(i),
					importer.getValuesDependencies(i));
			attrs.add(attr);
			i++;
		}
		for (CartesianProductAttribute attr : attrs) {
			attr.addListener(this);
		}
		attributesAndAuxVariables = new CartesianProductAttributes(attrs, this);
		restrictions = new CartesianProductRestrictions(this);

		coverageRequirementsAlternatives = new CoverageRequirementsAlternatives(this);
		CoverageRequirements importedReqs = new CoverageRequirements(this);
		importedReqs.setName("ImportedModelRequirements");
		importedReqs.setDescription("Coverage Requirements from CartesianProductImporter");

		List<Integer> interactionLevels = importer.getCoverageRequirementsInteractionLevels();
		List<List<String>> attributeNamesLists = importer.getCoverageRequirementsAttributesNames();
		// Interaction level i pairs with attribute-name list i, so both importer lists are read by
		// the same index.
		for (i = 0; i < interactionLevels.size(); i++) {
			CoverageRequirement req = new CoverageRequirement(interactionLevels.get(i), attributeNamesLists.get(i),
					this);
			importedReqs.add(req);
		}
		coverageRequirementsAlternatives.addCoverageRequirementsAlternative(importedReqs);
		coverageRequirementsAlternatives.setDefaultCoverageReqsAlternative(importedReqs.getName());

		dontCares = new DontCareCombinations(this);
		naMappingCombinations = new NAMappingCombinations(this);
		naMappingCombinations.addListener(synchronizer);
		negativeCombinations = new NegativeCombinations(this);
		negativeCombinations.addListener(synchronizer);
		// Each negative value of attribute i becomes a negative combination on that attribute
		// alone.
		for (i = 0; i < attributesAndAuxVariables.size(); i++) {
			Set<String> negativeValues = importer.getNegativeValues(i);
			if (negativeValues != null && negativeValues.size() > 0) {
				CartesianProductAttribute attr = attributesAndAuxVariables.get(i);
				for (String negativeValue : importer.getNegativeValues(i)) {
					negativeCombinations.addValue(attr, negativeValue);
				}
			}
		}
		negativeCoverageRequirements = new NegativeCoverageRequirementsAlternatives(this);
		decorationMapInit();
		List<TriggerData> triggers = importer.getTriggers();
		if (triggers != null) {
			// The class of the first trigger alone picks the default decoration that receives the
			// whole list and becomes active; if it matches no branch, the triggers are not added
			// and the free-style default stays active.
			if (triggers.get(0) instanceof FreeStyleNameTriggerData || triggers
					.get(0) instanceof FreeStyleDescriptionTriggerData) {
				decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME).addTriggers(triggers);
				current_decoration = decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME);
			} else if (triggers.get(0) instanceof PreconditionsTriggerData || triggers
					.get(0) instanceof TestStepsTriggerData || triggers
					.get(0) instanceof  TestCaseNameTriggerData || triggers
					.get(0) instanceof TestCaseDescriptionTriggerData) {
				decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME).addTriggers(triggers);
				current_decoration = decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME);
			} else if (triggers.get(0) instanceof CucumberGeneralTriggerData
					|| triggers.get(0) instanceof CucumberStepsTriggerData) {
				decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME).addTriggers(triggers);
				current_decoration = decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME);
			}
		}
		// Weights are matched to attributes by name.
		for (Map.Entry<String, List<Integer>> attrWeightsEntry : importer.getAttributesValuesWeights().entrySet()) {
			CartesianProductAttribute attr = attributesAndAuxVariables.getAttributeByName(attrWeightsEntry.getKey());
			attr.setValuesWeights(attrWeightsEntry.getValue());
		}
		requirementsTraceability = new RequirementsTraceability(this);
		modelIdentification = new ModelIdentification();
		attributesChanged();
		// Restrictions are added after attributesChanged so they bind to the BDD package built
		// there, and restrictionsChanged rebuilds the tasks with them.
		ImporterRestrictions rest = importer.getRestrictions();
		if (rest != null) {
			restrictions.addAll(rest);
			restrictionsChanged();
		}
		inputOutput = importer.isInputOutput();
		description = desc;
		// Recomputed here although attributesChanged already set it.
		totalCombinationsCount = getAttributes().computeTotalCombinationsCount();

		mightHaveAuxiliary = false;
		initializing = false;
		initializeRenameData();

		// One usage report per restriction present after the import.
		for (Restriction restriction : restrictions) {
			UsageReportSender.sendRestriction("Exclusion", "importModel", this, restriction.toUsageReport());
		}
		// The imported model starts out unsaved and with a computed status and title.
		changed();
	}

	/**
	 * Get tasks of this model
	 */
	public BddTasks getTasks() {
		// The assertion runs only with assertions enabled; otherwise a null is returned as is.
		assert tasks != null;

		return tasks;
	}

	/**
	 * Get model's attributes, excluding auxiliary variables.
	 */

	public CartesianProductAttributes getAttributes() {
		// Without counters the stored collection itself is returned; otherwise whatever
		// getNonCounterAttributes builds.
		if (!mightHaveAuxiliary) {
			return attributesAndAuxVariables;
		} else {
			return attributesAndAuxVariables.getNonCounterAttributes();
		}
	}

	public CartesianProductAttributes getAuxVariables() {
		if (!mightHaveAuxiliary) {
			return new CartesianProductAttributes(this);
		} else {
			return attributesAndAuxVariables.getAuxAttributes();
		}
	}

	public CartesianProductAttributes getAttributesAndAuxVars() {
		return attributesAndAuxVariables;
	}

	public CartesianProductRestrictions getRestrictions() {
		return restrictions;
	}

	/**
	 * Get model's complexity
	 *
	 * @return model complexity
	 */
	public ModelComplexity getComplexity() {
		return new ModelComplexity(this);
	}

	public CoverageRequirementsAlternatives getCoverageRequirementsAlternatives() {
		return coverageRequirementsAlternatives;
	}

	public NegativeCoverageRequirementsAlternatives getNegativeCoverageRequirementsAlternatives() {
		return negativeCoverageRequirements;
	}

	/**
	 * @return Returns the inputOutput
	 */
	public boolean isInputOutput() {
		return inputOutput;
	}

	public boolean getClassifyingAttributesEnabled() {
		return classifyingAttributesEnabled;
	}

	/**
	 * The argument must be a CartesianProductRestrictions, or the cast fails; tasks are rebuilt
	 * before changed() so the new title reflects the new restrictions.
	 */
	public void setRestrictions(Restrictions newRests) {
		assert newRests != null;

		restrictions = (CartesianProductRestrictions) newRests;
		restrictionsChanged();
		changed();
	}

	public void setCoverageRequirementsAlternatives(CoverageRequirementsAlternatives newReqsAlts) {
		assert newReqsAlts != null;

		coverageRequirementsAlternatives = newReqsAlts;
		changed();
	}

	public String getDescription() {
		return description;
	}

	public boolean checkIfSaved() {
		// True when no change is pending since the last load or save.
		return !needSave();
	}

	@Override
	public void setFile(File file) {
		super.setFile(file);
		// Changing the file counts as a change, marking the model unsaved and notifying listeners.
		changed();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Sets legalSize from the task set and illegalSize as the product of the non-counter
	 * attributes' value counts minus legalSize, then builds the title from the name, both sizes
	 * and the status; with no attributes both sizes are 0.
	 */
	void computeTitle() {
		CartesianProductAttributes attributes = getAttributes();
		legalSize = 0;
		illegalSize = 0;
		if (attributes.size() > 0) {
			Set<? extends Task> legalTasks = tasks.getLegalTasks();
			legalSize = ((BddTasks.BDDTaskSet) legalTasks).doubleSize();
			double totalSize = 1;
			for (int i = 0; i < attributes.size(); i++) {
				final Attribute attr = attributes.get(i);
				final int size = attr.getSetOfValues().size();
				// Attributes with no values are skipped rather than zeroing the product; values 2,
				// 0 and 4 give a total of 8, and with 5 legal combinations illegalSize is 3.
				if (size > 0) {
					totalSize *= size;
				}
			}
			illegalSize = totalSize - legalSize;
		}

		final String errStr;
		// Any status other than VALID or WARNING, including ERROR, produces the errors suffix.
		if (status == Status.VALID) {
			errStr = "";
		} else if (status == Status.WARNING) {
			errStr = " Warnings exist.";
		} else {
			errStr = " Errors exist.";
		}

		title = String.format("Model : %s. Legal combinations: %s. Illegal combinations: %s. %s", getName(),
				Double.toString(legalSize), Double.toString(illegalSize), errStr);
	}

	public double getNumLegalCombinations() {
		return legalSize;
	}

	public double getNumIllegalCombinations() {
		return illegalSize;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Add new restrictions to the model's restrictions
	 * @param newRests New restriction
	 *
	 * @throws IOException
	 */
	public void addRestrictions(Restrictions newRests) throws IOException, LimitedVersionException {
		// The limit applies to the combined size before anything is added; with a limit of 100, 95
		// existing and 6 new restrictions, the call throws and the model is unchanged.
		if (restrictions.size() + newRests.size() > licenseHandler.getMaxRestrictions()) {
			throw new LimitedRestrictionsSizeException(licenseHandler);
		}
		restrictions.addAll(newRests, true);
		restrictionsChanged();
		changed();
	}

	/**
	 * Called only after the file is written; clears the unsaved flag and tells listeners.
	 */
	private void modelSaved() {
		needToSave = false;
		for (ModelEventListener modelEventListener : listeners) {
			modelEventListener.onModelSaved(this);
		}
	}

	/**
	 * Builds a task generator over the value sets of the non-counter attributes and turns the
	 * given value strings into a task; a representation error is rethrown as
	 * ErrorMessageException.
	 */
	public Task getTask(ArrayList<String> t) throws ErrorMessageException {
		final TaskGenerator<? extends Task> generator = BddTasks.createTaskGenerator(getAttributes().getValueSets());
		try {
			return generator.generateTask(t);
		} catch (IllegalRepresentationException e) {
			throw new ErrorMessageException(e);
		}
	}

	/**
	 * Same as the single-argument form, passing the indices on to the generator.
	 */
	public Task getTask(ArrayList<String> t, int[] indices) throws ErrorMessageException {
		final TaskGenerator<? extends Task> generator = BddTasks.createTaskGenerator(getAttributes().getValueSets());
		try {
			return generator.generateTask(t, indices);
		} catch (IllegalRepresentationException e) {
			throw new ErrorMessageException(e);
		}
	}

	/**
	 * Set model description
	 *
	 * @param desc
	 *            description to set
	 */
	public void setDescription(String desc) {
		description = desc;
		changed();
	}

	/**
	 * Set model inputOutput field (indication of whether model handles
	 * input/output attributes or not).
	 *
	 * @param enabled
	 *            inputOutput to set
	 */
	public void setInputOutput(boolean enabled, boolean isNew) {
		// With isNew set, the flag changes without changed(), so setup of a new model neither
		// marks it unsaved nor notifies listeners.
		this.inputOutput = enabled;
		if (!isNew) {
			changed();
		}
	}

	/**
	 * isNew suppresses changed() for the same reason as in setInputOutput.
	 */
	public void setClassifyingAttributesEnabled(boolean enabled, boolean isNew) {
		classifyingAttributesEnabled = enabled;
		if (!isNew) {
			changed();
		}
	}

	/**
	 * The local variable named like the field is only the loop cursor; the active decoration is
	 * left untouched while every decoration is validated.
	 */
	private void decorationMapValidation(){
		Decoration current_decoration;
		for (Iterator<Decoration> iterator = decorationMap.values().iterator(); iterator.hasNext();) {
			current_decoration = iterator.next();
			current_decoration.validate();
		}
	}

	/**
	 * Returns the decoration under the type's default name, which may have been replaced by a
	 * parsed decoration of that name; decorations under other names are never returned here.
	 */
	public Decoration getDefaultDecoration(DecorationType decoration_type){

		switch (decoration_type) {

		case FREESTYLE:
			return decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME);

		case STRUCTURED:
			return decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME);

		case CUCUMBER:
			return decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME);

		case TCNAME:
			return decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME);

		default:
			throw new IllegalArgumentException(decoration_type.toString() + " is not a valid DecorationType");
		}
	}

	/**
	 * Reports emptiness of the default decoration for the type; an unknown type throws.
	 */
	public boolean isDefaultDecorationEmpty(DecorationType decoration_type){
		switch (decoration_type) {

		case FREESTYLE:
			return decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME).isEmpty();

		case STRUCTURED:
			return decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME).isEmpty();

		case CUCUMBER:
			return decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME).isEmpty();

		case TCNAME:
			return decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME).isEmpty();

		default:
			throw new IllegalArgumentException(decoration_type.toString() + " is not a valid DecorationType");
		}
	}

	/**
	 * Status of the default decoration for the type, as last computed by its validation.
	 */
	public Status getDefaultDecorationStatus(DecorationType decoration_type){
		switch (decoration_type) {

		case FREESTYLE:
			return decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME).getStatus();

		case STRUCTURED:
			return decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME).getStatus();

		case CUCUMBER:
			return decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME).getStatus();

		case TCNAME:
			return decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME).getStatus();

		default:
			throw new IllegalArgumentException(decoration_type.toString() + " is not a valid DecorationType");
		}
	}

	/**
	 * True if any decoration, default or named, has an error status.
	 */
	private boolean decorationMapContainsErrorStatus(){
		Decoration current_decoration;
		for (Iterator<Decoration> iterator = decorationMap.values().iterator(); iterator.hasNext();) {
			current_decoration = iterator.next();
			if (current_decoration.getStatus() == Status.ERROR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any decoration has a warning status; validate() consults this only when no error was
	 * found.
	 */
	private boolean decorationMapContainsWarningStatus(){
		Decoration current_decoration;
		for (Iterator<Decoration> iterator = decorationMap.values().iterator(); iterator.hasNext();) {
			current_decoration = iterator.next();
			if (current_decoration.getStatus() == Status.WARNING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gathers problem messages of all decorations into one list per status; the first list found
	 * for a status is copied, so later additions never alter a decoration's own list.
	 */
	public Map<Status,List<String>> getAllDecorationsProblems(){
		Map<Status,List<String>> decorationsProblems = new HashMap<>();
		for (Decoration currDecoration : decorationMap.values()){
			Map<Status, List<String>> currDecorationProblems = currDecoration.getProblems();
			for (Map.Entry<Status, List<String>> currProblemForStatus : currDecorationProblems.entrySet()){
				Status currStatus = currProblemForStatus.getKey();
				if(decorationsProblems.get(currStatus) == null) {
					List<String> problems = new ArrayList<>();
					problems.addAll(currProblemForStatus.getValue());
					decorationsProblems.put(currStatus,problems);
				}
				else {
					decorationsProblems.get(currStatus).addAll(currProblemForStatus.getValue());
				}
			}

		}
		return decorationsProblems;
	}

	/**
	 * Validates each part, then sets status to ERROR if any part reports an error, otherwise
	 * WARNING if any reports a warning, otherwise VALID.
	 */
	private Status validate() {
		attributesAndAuxVariables.computeProblems(restrictions);
		negativeCombinations.validate();
		naMappingCombinations.validate();
		dontCares.validate();
		decorationMapValidation();
		negativeCoverageRequirements.validate();
		coverageRequirementsAlternatives.validate();
		requirementsTraceability.validate();
		modelIdentification.validate();
		status = Status.VALID;
		if (!attributesAndAuxVariables.getErrors().isEmpty() || !restrictions.isValid()
				|| negativeCombinations.getStatus() == Status.ERROR
				|| naMappingCombinations.getStatus() == Status.ERROR
				|| dontCares.getStatus() == Status.ERROR
				|| decorationMapContainsErrorStatus()
				|| coverageRequirementsAlternatives.getStatus() == Status.ERROR
				|| negativeCoverageRequirements.getStatus() == Status.ERROR
				|| requirementsTraceability.getStatus() == Status.ERROR
				|| modelIdentification.getStatus() == Status.ERROR) {
			status = Status.ERROR;
		} else if (attributesAndAuxVariables.hasWarnings() || restrictions.hasWarnings()
				|| negativeCombinations.getStatus() == Status.WARNING
				|| naMappingCombinations.getStatus() == Status.WARNING
				|| dontCares.getStatus() == Status.WARNING
				|| decorationMapContainsWarningStatus()
				|| coverageRequirementsAlternatives.getStatus() == Status.WARNING
				|| negativeCoverageRequirements.getStatus() == Status.WARNING
				|| requirementsTraceability.getStatus() == Status.WARNING
				|| modelIdentification.getStatus() == Status.WARNING) {
			status = Status.WARNING;
		}
		// Readiness ignores decoration, coverage requirement and identification errors, so a model
		// with only a decoration error has status ERROR yet stays ready for view operations.
		readyForViewOperations = attributesAndAuxVariables.getErrors().isEmpty() && restrictions.isValid()
				&&!(negativeCombinations.getStatus() == Status.ERROR)
				&& !(naMappingCombinations.getStatus() == Status.ERROR)
				&& !(dontCares.getStatus() == Status.ERROR)
				&& !(requirementsTraceability.getStatus() == Status.ERROR);
		return status;
	}

	/**
	 * @return true if model is ready for show coverage task and generate model
	 * operations.
	 */

	public boolean isReadyForViewOperations() {
		return readyForViewOperations;
	}

	/**
	 * Order matters: validation first, so the title and the listeners see the new status.
	 */
	public void changed() {
		needToSave = true;
		validate();
		computeTitle();
		for (ModelEventListener listener : listeners) {
			if (listener != null) {
				listener.onModelChanged(this);
			}
		}
	}

	/**
	 * Clears the unsaved flag; with validateAndCompute false the status and title keep their
	 * previous values.
	 */
	public void loaded(boolean validateAndCompute) {
		needToSave = false;
		if (validateAndCompute) {
			validate();
			computeTitle();
		}
		for (ModelEventListener listener : listeners) {
			if (listener != null) {
				listener.onModelLoaded(this);
			}
		}
	}

	/**
	 * Recounts each counter's counted values, then rebuilds the BDD package, the restrictions'
	 * binding, the task set, the total count and the rename data from the non-counter attributes;
	 * this never clears mightHaveAuxiliary.
	 */
	public void attributesChanged() throws IOException {
		for (int i = 0; i < attributesAndAuxVariables.size(); i++) {
			if (attributesAndAuxVariables.get(i).isCounter()) {
				mightHaveAuxiliary = true;
				attributesAndAuxVariables.computeAndSetNumberOfCountedValues(attributesAndAuxVariables.get(i));
			}
		}

		Attributes attributes = getAttributes();
		if (attributes == null) {
			return;
		}
		newBddPackage(attributes);
		restrictionsChanged();
		totalCombinationsCount = attributes.computeTotalCombinationsCount();
		if (getRenameData() != null) {
			getRenameData().renameAll(attributes);
		}
	}

	public Set<String> getAllGroups() {
		return attributesAndAuxVariables.getAllGroups();
	}

	public Set<CartesianProductAttribute> getAllAttributesOfGroup(String group) {
		return attributesAndAuxVariables.getAllAttributesOfGroup(group);
	}

	/**
	 * Every decoration, not only the active one, is rebound to the new BDD package.
	 */
	private void decorationMapBddPackageChanged() throws IOException{
		for (Decoration current : decorationMap.values()){
			current.bddPackageChanged(this);
		}
	}

	/**
	 * The wrapper is replaced first so restrictions and decorations rebind to the new one; aux
	 * variables are passed apart from the attributes.
	 */
	private void newBddPackage(Attributes attributes) throws IOException{
		bddPackage = new BddJddWrapper(attributes, getAuxVariables());
		restrictions.bddPackageChanged();
		decorationMapBddPackageChanged();
	}

	public void restrictionsChanged() {
		// Discards any constrained task set left by getRandomLegalTask or replaceTasksWith.
		tasks = new BddTasks(this, restrictions);
	}

	/**
	 * Rebuilds tasks and BDD data, then marks the model changed; an IOException from the rebuild
	 * is printed and changed() still runs.
	 */
	public void requirementsChanged() {
		restrictionsChanged();
		try {
			attributesChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
		changed();
	}

	public double getTotalCombinationsCount() {
		return totalCombinationsCount;
	}

	boolean needSave() {
		return needToSave;
	}

	public void addModelEventListener(ModelEventListener modelEventListener) {
		listeners.add(modelEventListener);
	}

	public void removeModelEventListener(ModelEventListener modelEventListener) {
		listeners.remove(modelEventListener);
	}

	public void addModelActiveDecorationTypeListener(ModelActiveDecorationTypeChangedListener modelDecTypeListener) {
		decTypeListeners.add(modelDecTypeListener);
	}

	public void removeModelActiveDecorationTypeListener(ModelActiveDecorationTypeChangedListener modelDecTypeListener) {
		decTypeListeners.remove(modelDecTypeListener);
	}

	/**
	 * Writes a header, the description as a comment before the root, then the model tree; an
	 * ErrorMessageException from building the tree becomes an IOException and the writer is closed
	 * either way.
	 */
	public void save(boolean sendUsageReport) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileToSave));
		try {
			XmlUtils.writeHeader(writer,"focus-model");
			Document modelDoc = XmlUtils.getNewDocument();
			Comment comment = modelDoc.createComment(getDescription());
			modelDoc.appendChild(comment);
			Element modelElem = modelToXML(modelDoc, false);
			modelDoc.appendChild(modelElem);
			XmlUtils.printWithFormat(modelDoc, writer, true);
		} catch (ErrorMessageException e) {
			throw new IOException(e);
		} finally {
			writer.flush();
			writer.close();
		}
		// The usage report and the saved notification run only after the file was written without
		// an exception.
		if (sendUsageReport == true) {
			sendUsageReport();
		}
		modelSaved();

	}

	/**
	 * Compares two value lists without regard to order: the sizes must match and each model value
	 * needs a pool value with the same text, description, weight and the same requirement IDs as a
	 * set, so IDs R1, R2 match R2, R1.
	 */
	private boolean similarAttributeValues(List<Value> modelValues, List<Value> dbValues) {
		if (modelValues.size() != dbValues.size()) {
			return false;
		}
		for (Value modelValue : modelValues) {
			boolean isAttrFound = false;
			for (Value dbValue : dbValues) {
				boolean isReqIdFound = true;
				for (String modelreqId : modelValue.requirementsIDs) {
					if (!dbValue.requirementsIDs.contains(modelreqId)) {
						isReqIdFound = false;
					}
				}
				if (modelValue.getValue().equals(dbValue.getValue())
						&& modelValue.getDescription().equals(dbValue.getDescription())
						&& modelValue.weight == dbValue.weight
						&& modelValue.requirementsIDs.size() == dbValue.requirementsIDs.size() && isReqIdFound) {
					isAttrFound = true;
					break;
				}
			}
			if (!isAttrFound) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same comparison as for values, applied to ranges: bounds, gaps, description, weight and
	 * requirement IDs must all agree.
	 */
	private boolean similarRangeValues(List<RangeValue> modelValues, List<RangeValue> dbValues) {
		if (modelValues.size() != dbValues.size()) {
			return false;
		}
		for (RangeValue modelValue : modelValues) {
			boolean isAttrFound = false;
			for (RangeValue dbValue : dbValues) {
				boolean isReqIdFound = true;
				for (String modelreqId : modelValue.getRequirementsIDs()) {
					if (!dbValue.getRequirementsIDs().contains(modelreqId)) {
						isReqIdFound = false;
					}
				}
				if (modelValue.from == dbValue.from && modelValue.to == dbValue.to && modelValue.gaps == dbValue.gaps
						&& modelValue.getDescription().equals(dbValue.getDescription())
						&& modelValue.getWeight() == dbValue.getWeight()
						&& modelValue.getRequirementsIDs().size() == dbValue.getRequirementsIDs().size()
						&& isReqIdFound) {
					isAttrFound = true;
					break;
				}
			}
			if (!isAttrFound) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Attributes count as similar only when name, class, dependencies flag, description, IO type,
	 * type, revision, group, every parent-details field, values and ranges all match.
	 */
	private boolean similarAttributes(CartesianProductAttribute modelAttr, CartesianProductAttribute dbAttr) {
		if (modelAttr.getName().equals(dbAttr.getName()) && modelAttr.getAttrClass() == dbAttr.getAttrClass()
				&& modelAttr.hasDependencies() == dbAttr.hasDependencies()
				&& modelAttr.getDescription().equals(dbAttr.getDescription())
				&& modelAttr.getIOType() == dbAttr.getIOType() && modelAttr.getType() == dbAttr.getType()
				&& modelAttr.getRevision().equals(dbAttr.getRevision())
				&& modelAttr.getGroup().equals(dbAttr.getGroup())
				&& modelAttr.getParentDetails().getUsername().equals(dbAttr.getParentDetails().getUsername())
				&& modelAttr.getParentDetails().getPortfolio().equals(dbAttr.getParentDetails().getPortfolio())
				&& modelAttr.getParentDetails().getApplicationName()
						.equals(dbAttr.getParentDetails().getApplicationName())
				&& modelAttr.getParentDetails().getTenantId().equals(dbAttr.getParentDetails().getTenantId())
				&& modelAttr.getParentDetails().getFunctionality()
						.equals(dbAttr.getParentDetails().getFunctionality())
				&& modelAttr.getParentDetails().getModelName().equals(dbAttr.getParentDetails().getModelName())
				&& modelAttr.getParentDetails().getModelTag().equals(dbAttr.getParentDetails().getModelTag())
				&& similarAttributeValues(modelAttr.getValues(), dbAttr.getValues())
				&& similarRangeValues(modelAttr.getRangesSet(), dbAttr.getRangesSet())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pushes every attribute to the pool: new ones are added and refetched by name and parent
	 * details to learn their pool id and revision, changed ones are updated and refetched for
	 * their new revision, and the model is then saved without a usage report.
	 */
	public void updateAllAttributesToPool() throws IOException {
		if (attributesPoolAccessor == null) {
			return;
		}
		CartesianProductAttributes allModelAttr = this.getAttributesAndAuxVars();
		for (CartesianProductAttribute modelAttr : allModelAttr) {
			// Attributes without parent details or functionality get a copy of the default
			// details; with no defaults the method throws, after any earlier attributes in the
			// loop were already pushed.
			if (modelAttr.parentDetails == null ||
					modelAttr.parentDetails.getFunctionality() == null ||
					modelAttr.parentDetails.getFunctionality().isEmpty()) {
				if (defaultParentDetails == null) {
					throw new IOException(
						"Cannot add or update all attributes to pool. No parent details attached");
				}
				modelAttr.parentDetails = new ParentDetails(defaultParentDetails);
			}
			ParentDetails parentDetails = modelAttr.getParentDetails();
			if (modelAttr.poolId == null || modelAttr.poolId.isEmpty()) {
				CPAttributeDocument modelAttrDoc = new CPAttributeDocument(modelAttr);
				attributesPoolAccessor.addAttributeToPool(modelAttrDoc);
				CartesianProductAttribute addedAttr = attributesPoolAccessor.fetchAttribute(
					modelAttr.name,
					parentDetails.getTenantId(),
					parentDetails.getApplicationName(),
					parentDetails.getPortfolio(),
					parentDetails.getUsername(),
					this);
				modelAttr.poolId = addedAttr.poolId;
				modelAttr.revision = addedAttr.revision;
			} else {// Existing attribute found in pool- update with the new values
				CartesianProductAttribute sameRevDbAttr = attributesPoolAccessor.fetchAttributeByIdAndRevision(modelAttr.poolId,
						modelAttr.revision, this);
				// The pool copy is fetched at the model's own revision, so only attributes edited
				// since that revision are sent.
				if (!similarAttributes(modelAttr, sameRevDbAttr)) {
					CPAttributeDocument modelAttrDoc = new CPAttributeDocument(modelAttr);
					modelAttrDoc._id = modelAttr.poolId;
					modelAttrDoc._rev = modelAttr.revision;
					attributesPoolAccessor.updatePoolAttributeById(modelAttrDoc);
					CartesianProductAttribute addedAttr = attributesPoolAccessor.fetchAttributeById(modelAttr.poolId, this);
					modelAttr.revision = addedAttr.revision;
				}
			}
		}
		save(false);
	}

	/**
	 * Sends a sanitized copy of the model XML with some entities rewritten: quote entities become
	 * a double quote, less-than and greater-than become braces, a doubled ampersand entity becomes
	 * AND, and hash signs are removed.
	 */
	private void sendUsageReport() throws IOException {
		final StringWriter stringWriter = new StringWriter();
		String report = "";
		try {
			Document modelDocReport = XmlUtils.getNewDocument();
			Element modelElemR = modelToXML(modelDocReport, true);
			modelDocReport.appendChild(modelElemR);
			XmlUtils.printWithFormat(modelDocReport, stringWriter, false);
			report = stringWriter.toString();
			// In the regular-expression replacement the backslash escapes the quote, so each quote
			// entity becomes a plain double quote.
			report = report.replaceAll("&quot;", "\\\"");
			report = report.replace("&gt;", "}");
			report = report.replace("&lt;", "{");
			report = report.replace("#", "");
			report = report.replace("&13;&10;", " ");
			report = report.replace("&amp;&amp;", "AND");

		} catch (Exception e) {
			// The finally block still runs after this return, so on a failure the error text is
			// what gets sent.
			report = "<error>Model upload failed</error>";
			return;
		} finally {
			UsageReportSender.sendModelXML(this, report);
			stringWriter.close();
		}
	}

	public BddTasks getConstrainedTasks(Restrictions constr) {
		// Narrows the model's full task set by the given restrictions without replacing it.
		BddTasks fullTasks = getTasks();
		return fullTasks.getConstrainedTasks(constr);
	}

	public void addAttribute() throws LimitedVersionException, IOException {
		// The limit counts counters as well as ordinary attributes.
		if (this.attributesAndAuxVariables.size() >= licenseHandler.getMaxAttributes()) {
			throw new LimitedModelSizeException(licenseHandler);
		}
		attributesAndAuxVariables.addNew();
	}

	public CartesianProductAttribute addAttributeFromPool(String name, String tenantId, String appName,
			String portfolio, String username) throws LimitedVersionException, IOException {
		// Same limit as addAttribute before looking up the attribute in the pool.
		if (this.attributesAndAuxVariables.size() >= licenseHandler.getMaxAttributes()) {
			throw new LimitedModelSizeException(licenseHandler);
		}
		return attributesAndAuxVariables.addOrUpdateFromPool(name, tenantId, appName, portfolio, username);
	}

	/**
	 * Removes the attribute from counters' counted values (unless it is itself a counter),
	 * coverage requirements and traceability before taking it out of the collection.
	 */
	public void deleteAttribute(int index) throws IOException {
		CartesianProductAttribute attr = attributesAndAuxVariables.get(index);
		if (!attr.isCounter()) {
			removeAttrFromCounters(attr);
		}
		removeAttrFromCoverageRequirements(attr);
		removeAttrFromRequirementsTraceability(attr);
		attributesAndAuxVariables.remove(index);
	}

	private void removeAttrFromRequirementsTraceability(CartesianProductAttribute attr) {
		requirementsTraceability.removeAttribute(attr);
	}

	private void removeAttrFromCoverageRequirements(CartesianProductAttribute attr) {
		coverageRequirementsAlternatives.removeAttributeFromCoverageRequirements(attr);
		negativeCoverageRequirements.removeAttributeFromCoverageRequirements(attr);
	}

	/**
	 * Locates the attribute by identity, not equals; if it is not in the model, a RuntimeException
	 * follows after the counters step has already run.
	 */
	public void deleteAttribute(Attribute attr) throws IOException {
		if (!attr.isCounter()) {
			removeAttrFromCounters((CartesianProductAttribute) attr);
		}
		for (int i = 0; i < attributesAndAuxVariables.size(); i++) {
			if (attr == attributesAndAuxVariables.get(i)) {
				deleteAttribute(i);
				return;
			}
		}

		throw new RuntimeException("Attribute doesn't belong to model");
	}

	public void moveUp(int from, int to) throws IOException {

		// Ranges outside the list are ignored silently; with 5 attributes, moveUp(1, 3) moves
		// items 1 to 3, while moveUp(0, 2) does nothing because the first item cannot move up.
		if (from < 1 || to > (attributesAndAuxVariables.size() - 1) || from > to) {
			return;
		}
		attributesAndAuxVariables.up(from, to);
	}

	public void moveDown(int from, int to) throws IOException {

		// The upper bound is size minus 2, so the last attribute cannot move down; with 5
		// attributes, moveDown(2, 4) is ignored.
		if (from < 0 || to > (attributesAndAuxVariables.size() - 2) || from > to) {
			return;
		}

		attributesAndAuxVariables.down(from, to);

	}

	/**
	 * Collects counters with a counted value on the given attribute; a counter counting two values
	 * of it is added twice.
	 */
	public List<CartesianProductAttribute> getCountersRelevantToAttrChange(Attribute attr) {
		List<CartesianProductAttribute> relevantCounters = new ArrayList<>();
		for (CartesianProductAttribute auxAttr : getAuxVariables()) {
			for (CountedValue cv : auxAttr.getCountedValuesWithWildcards()) {
				if (cv.getAttribute() != null) {
					if (cv.getAttribute().equals(attr)) {
						relevantCounters.add(auxAttr);
					}
				}
			}
		}

		return relevantCounters;
	}

	/**
	 * Shows a counter's value for a task built over selectedAttributes: counted values whose
	 * attribute is selected and whose task value matches add 1, and each distinct unselected
	 * attribute may add 1 more, giving a range.
	 */
	public String getValueOfAuxAttribute(CartesianProductAttribute auxAttr, List<String> selectedAttributes, Task task) {
		assert auxAttr.isCounter();
		int min = 0;
		List<CountedValue> countedValues = attributesAndAuxVariables.getCountedValues(auxAttr);
		Set<String> missingAttrs = new HashSet<>();
		for (CountedValue cv : countedValues) {
			int index = selectedAttributes.indexOf(cv.getAttribute().getName());
			if (index < 0) {
				missingAttrs.add(cv.getAttribute().getName());
				continue;
			}
			// The position in selectedAttributes is also the position of that attribute's value in
			// the task.
			String valInTask = task.getValueAt(index);
			if (valInTask.equals(cv.getValue())) {
				min++;
			}
		}
		// With counted values A=x, B=y and C=z, selected A and B and task values x and q, min is 1
		// and C is missing, giving "1 - 2"; with nothing missing only "1" is returned.
		int max = min + missingAttrs.size();
		if (max > min) {
			return new StringBuilder().append(min).append(" - ").append(max).toString();
		}

		return String.valueOf(min);
	}

	/**
	 * @return the bddPackage
	 */
	public BddJddWrapper getBddPackage() {
		return bddPackage;
	}

	public DontCareCombinations getDontCares() {
		return dontCares;
	}

	public NegativeCombinations getNegativeCombinations() {
		return negativeCombinations;
	}

	public NAMappingCombinations getNAMappingCombinations() {
		return naMappingCombinations;
	}

	public void setDontCares(DontCareCombinations dontCares) {
		this.dontCares = dontCares;
	}

	public void setNegativeCombinations(NegativeCombinations negativeCombinations) {
		this.negativeCombinations = negativeCombinations;
	}

	public Decoration getDecoration() {
		// return only Models current active decoration
		return current_decoration;
	}

	/**
	 * True when any decoration, default or named, has content.
	 */
	public boolean hasNonEmptyDescriptionsDecoration() {
		Decoration current;
		for (Iterator<Decoration> iterator = decorationMap.values().iterator(); iterator.hasNext();) {
			current = iterator.next();
			if(!current.isEmpty()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps non-empty decorations to their types by default name only, so a non-empty decoration
	 * under another name adds nothing; the order follows the map's iteration.
	 */
	public DecorationType[] getNonEmptyDescriptionsDecorationTypes() {
		List<DecorationType> nonEmptyDecTypes = new ArrayList<>();
		String name;
		for (Decoration current : decorationMap.values()){
			if (!current.isEmpty()){
				name = current.getDecorationName();
				if(name.contentEquals(DEFAULT_CUCUMBER_DECORATION_NAME)) {
					nonEmptyDecTypes.add(DecorationType.CUCUMBER);
				}
				else if(name.contentEquals(DEFAULT_FREESTYLE_DECORATION_NAME)) {
					nonEmptyDecTypes.add(DecorationType.FREESTYLE);
				}
				else if(name.contentEquals(DEFAULT_STRUCTURED_DECORATION_NAME)) {
					nonEmptyDecTypes.add(DecorationType.STRUCTURED);
				}
				else if (name.contentEquals(DEFAULT_TEST_CASE_DECORATION_NAME)) {
					nonEmptyDecTypes.add(DecorationType.TCNAME);
				}
			}
		}
		return nonEmptyDecTypes.toArray(new DecorationType[0]);
	}

	public Restrictions newRestrictions() {
		return new CartesianProductRestrictions(this);
	}

	public CoverageRequirementsAlternatives newCoverageRequirementsAlternatives() {
		return new CoverageRequirementsAlternatives(this);
	}


	public String getAuxDataFilesFolderPath() {
		return auxDataFilesFolderPath;
	}

	public void setAuxDataFilesFolderPath(String auxDataFilesFolderPath) {
		this.auxDataFilesFolderPath = auxDataFilesFolderPath;
	}

	public void onAttributeChanged() {
		changed();
	}

	boolean isInitializing() {
		return initializing;
	}

	/**
	 * Ignored during construction; removed values are first dropped from counters so the rebuild
	 * does not keep counted values that no longer exist.
	 */
	public void onAttributeValuesChanged(CartesianProductAttribute attr, List<Value> addedValues,
			List<Value> removedValues, final List<Value> changedValues) throws IOException, LimitedVersionException {
		if (initializing) {
			return;
		}
		removeDeletedValuesFromCounters(attr, removedValues);
		attributeValuesChanged();
	}

	/**
	 * The limits are checked after the change is applied and the model marked changed, so a
	 * LimitedVersionException leaves the change in place.
	 */
	private void attributeValuesChanged() throws IOException, LimitedVersionException {
		attributesChanged();
		changed();
		validateLimits(null);
	}

	/**
	 * Ignored during construction; any counter value change switches getAttributes to filtering
	 * out counters.
	 */
	public void onCounterAttributeValuesChanged(CartesianProductAttribute attr, List<CountedValue> addedValues,
			List<CountedValue> removedValues, final List<CountedValue> changedValues) throws IOException,
					LimitedVersionException {
		if (initializing) {
			return;
		}
		mightHaveAuxiliary = true;
		attributeValuesChanged();
	}

	/**
	 * Drops counted values that point at the given attribute object and name one of the removed
	 * value strings.
	 */
	private void removeDeletedValuesFromCounters(CartesianProductAttribute attr, List<Value> removedValues) {
		Set<String> removedValsStrs = new HashSet<>();
		for (Value val : removedValues) {
			removedValsStrs.add(val.value);
		}
		for (CartesianProductAttribute counter : getAuxVariables()) {
			for (CountedValue cv : counter.getCountedValuesWithWildcards()) {
				if (cv.getAttribute() != null && cv.getAttribute() == attr
						&& removedValsStrs.contains(cv.getValue())) {
					counter.removeCountedValue(cv);
				}
			}
		}
	}

	/**
	 * Removes the attribute from every counter that counts one of its values.
	 */
	private void removeAttrFromCounters(CartesianProductAttribute attr) {
		List<CartesianProductAttribute> relevantCounters = getCountersRelevantToAttrChange(attr);
		for (CartesianProductAttribute cntr : relevantCounters) {
			cntr.removeAttrFromCountedValues(attr);

		}
	}

	public void onAttributeInputOutputChanged() {
		fireInputOutputAttrsChanged();
	}

	public Task getRandomLegalTask(Restrictions constraints, Random random) {
		// The constrained set replaces the model's tasks and stays until restrictionsChanged or
		// restoreModelTasks rebuilds them.
		tasks = getConstrainedTasks(constraints);
		return tasks.getRandomLegalTask(random);
	}

	/**
	 * Marks as active the decoration identical to current_decoration, matching the flag that
	 * parseDecorationMap reads back.
	 */
	private void decorationMapToXML(Element modelElem, Document modelDoc, RenameData renameData) throws ErrorMessageException{
		for (Decoration decoration_to_be_saved : decorationMap.values()) {
			boolean isActiveDecoration = false;
			if(current_decoration == decoration_to_be_saved){
				isActiveDecoration = true;
			}
			decoration_to_be_saved.toXML(modelElem, modelDoc, renameData, isActiveDecoration);
		}
	}

	/**
	 * Makes the first line of each file in the project's feature-file folder equal to the model's
	 * tag: when it differs, the file is rewritten with the tag followed by its remaining lines, so
	 * whatever the old first line held is dropped.
	 */
	protected void UpdateFeatureFilesTag() throws IOException{

		if(parentProject == null) {
			return ;
		}
		File featuresDir = parentProject.getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.FEATURE_FILES);
		if(featuresDir != null) {
			File[] featureFiles = featuresDir.listFiles();
			if (featureFiles != null) {
				for(File featureFile:featureFiles) {
					Reader input = new FileReader(featureFile);
					BufferedReader br = new BufferedReader(input);
					try {
						String content = modelIdentification.getModelTagForCucumber();
						String currTag = br.readLine();
						// For a file starting "@old" then "Feature: X", the rewrite yields the
						// tag, "Feature: X" and a trailing newline; a file whose first line
						// already equals the tag is left alone.
						if(!Objects.equals(currTag, content)) {
							content += "\n";
							String line;
							while ((line = br.readLine()) != null) {
								content += line;
								content += "\n";
							}
							FileWriter output = new FileWriter(featureFile);
							BufferedWriter writer = new BufferedWriter(output);
							try {
								writer.write(content);
								writer.flush();
							} finally {
								writer.close();
								output.close();
							}
						}
					} finally {
						br.close();
						input.close();
					}
				}
			}
		}
	}

	/**
	 * Builds the root element and its children; with sanitize set, rename data is passed down so
	 * names are replaced, otherwise each part writes its own names.
	 */
	@Override
	protected Element modelToXML(Document modelDoc, boolean sanitize) throws ErrorMessageException, IOException {
		Element modelElem = modelDoc.createElement("focus-model");
		modelElem.setAttribute("manual", Boolean.toString(true));
		modelElem.setAttribute("inputOutput", Boolean.toString(isInputOutput()));
		modelElem.setAttribute("classifyAttributesEnabled",
				Boolean.toString(getClassifyingAttributesEnabled()));
		modelElem.setAttribute("auxDataFilesFolder", getAuxDataFilesFolderPath());
		if (getNotApplicableValue() != null) {
			modelElem.setAttribute("NAValue", getNotApplicableValue());
		}
		RenameData renameData = sanitize ? getRenameData() : null;
		if(modelIdentification != null) {
			modelIdentification.toXML(modelElem, modelDoc, renameData);
			// Rewriting the feature files happens on every call, including the one made for the
			// usage report.
			this.UpdateFeatureFilesTag();
		}
		if(attributesPoolAccessor != null) {
			attributesPoolAccessor.getPoolConnectionDetails().toXML(modelElem, modelDoc, renameData);
		}
		// Restrictions are written before the synchronizer, which parseModel needs in order to
		// find them by expression when reading it.
		getAttributesAndAuxVars().toXML(modelElem, modelDoc, renameData);
		restrictions.toXML(modelElem, modelDoc, renameData);
		coverageRequirementsAlternatives.toXML(modelElem, modelDoc, renameData);
		negativeCoverageRequirements.toXML(modelElem, modelDoc, renameData);
		dontCares.toXML(modelElem, modelDoc, renameData);
		negativeCombinations.toXML(modelElem, modelDoc, renameData);
		naMappingCombinations.toXML(modelElem, modelDoc, renameData);
		decorationMapToXML(modelElem, modelDoc, renameData);
		requirementsTraceability.toXML(modelElem, modelDoc, renameData);
		if(defaultParentDetails != null) {
			defaultParentDetails.toXML(modelElem, modelDoc, renameData);
		}
		synchronizer.toXML(modelElem, modelDoc, renameData);
		return modelElem;
	}

	public void fireInputOutputAttrsChanged() {
		getAttributes().inputOutputChanged();
	}

	public boolean testIfRenameUponMergeIsRequired(final Collection<String> selectedAttrs) {
		return attributesAndAuxVariables.testIfRenameUponMergeIsRequired(selectedAttrs);
	}

	/**
	 * Merges the attributes in the given lists into this model's set of attributes and aux variables.
	 *
	 * @param importedAttrsData - A list of attribute data, presumably taken from another model
	 * @param importedValues - The matching list of values for each attribute
	 * @throws LimitedVersionException
	 * @throws ModelMergeException - If an error occurred during the merge
	 * @throws IOException
	 */
	public void mergeImportedAttributes(List<AttributeData> importedAttrsData, List<SortedSet<String>> importedValues)
			throws LimitedVersionException, ModelMergeException, IOException {
		List<CartesianProductAttribute> attrs = new ArrayList<>(importedAttrsData.size());
		int i = 0;
		for (AttributeData attrData : importedAttrsData) {
			CartesianProductAttribute attr = new CartesianProductAttribute(this, attrData, importedValues.get(i), null);
			attrs.add(attr);
			i++;
		}

		CartesianProductAttributes attributesAndAuxVariablesToMerge = new CartesianProductAttributes(attrs, this);
		attributesAndAuxVariables.merge(attributesAndAuxVariablesToMerge, null, new NegativeCombinations(this),
				false);
		validateLimits(null);
		changed();
	}

	/**
	 * gets a map of attribute names as keys and, for each such key, the list of
	 * the attribute's presentation value names
	 */
	public Map<String, List<String>> getAttrNamesToValuesNamesMap() throws ErrorMessageException {
		Map<String, List<String>> attributeValuesMap = new HashMap<>();
		for (CartesianProductAttribute attr : getAttributesAndAuxVars()) {
			List<String> attrPresentationVals = new ArrayList<>();
			for (Value val : attr.getPresentationValues()) {
				attrPresentationVals.add(val.value);
			}
			attributeValuesMap.put(attr.name, attrPresentationVals);
		}
		return attributeValuesMap;
	}

	/**
	 * Appends chosen parts of model1: attributes go first because their append fills
	 * renamedAttributes, which every later part uses to translate model1's names.
	 */
	public void append(CartesianProductModel model1, AppendMergeModelOptions appendMergeModelOptions)
			throws LimitedVersionException, IOException {
		Map<String, CartesianProductAttribute> renamedAttributes = new HashMap<>();

		Map<String, List<String>> selectedAttrsAndValues = appendMergeModelOptions.selectedAttrsAndValues;
		if (appendMergeModelOptions.addAttrsValues) {
			attributesAndAuxVariables.append(model1.attributesAndAuxVariables, selectedAttrsAndValues, renamedAttributes);
			// ATC value mappings are copied by attribute name from model1's project into this
			// model's project, which must then exist.
			if(model1.parentProject != null && model1.parentProject.getAtcMapping() != null) {
				for(int i=0 ; i<model1.attributesAndAuxVariables.size() ; i++) {
					CartesianProductAttribute attr = model1.attributesAndAuxVariables.get(i);
					Map<String, ATCValueMapping> valueMapping = model1.parentProject.getAtcMapping().getValueMappingOfAttribute(attr.name);
					if(valueMapping != null) {
						parentProject.getAtcMapping().addAttrMappingValue(attr.name, valueMapping);
					}
				}
			}
		} else {
			try {
				// Without added attributes the filter becomes every attribute and presentation
				// value of this model, which the later parts receive instead of the caller's
				// selection.
				selectedAttrsAndValues = getAttrNamesToValuesNamesMap();
			} catch (ErrorMessageException e) {
				throw new AssertionError();
			}
		}
		if (appendMergeModelOptions.addRestrictions) {
			restrictions.append(model1.restrictions, selectedAttrsAndValues, renamedAttributes);
			restrictionsChanged();
		}

		if(appendMergeModelOptions.addDecoration){
			// If the active decoration is empty, the active type is switched to model1's first,
			// then each of the four default decorations receives its counterpart.
			prepareAppendOrMergeDecoration(model1);

			decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME)
				.append(model1.decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME), selectedAttrsAndValues, renamedAttributes);

			decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME)
				.append(model1.decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME), selectedAttrsAndValues, renamedAttributes);

			decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME)
				.append(model1.decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME), selectedAttrsAndValues, renamedAttributes);

			decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME)
				.append(model1.decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME),selectedAttrsAndValues, renamedAttributes);
		}

		if (appendMergeModelOptions.addDontcares) {
			dontCares.append(model1.dontCares, selectedAttrsAndValues, renamedAttributes);
		}
		if (appendMergeModelOptions.addNegativeCombinations) {
			negativeCombinations.append(model1.negativeCombinations, selectedAttrsAndValues, renamedAttributes);
		}
		if (appendMergeModelOptions.addNAMappings) {
			naMappingCombinations.append(model1.naMappingCombinations, selectedAttrsAndValues, renamedAttributes);
		}

		if (appendMergeModelOptions.addCovReqs) {
			Set<String> selectedAttrs = null;
			// Coverage requirements are filtered by attribute names only.
			if (selectedAttrsAndValues != null) {
				selectedAttrs = selectedAttrsAndValues.keySet();
			}
			coverageRequirementsAlternatives.append(model1.coverageRequirementsAlternatives, selectedAttrs,
					renamedAttributes);
			negativeCoverageRequirements.append(model1.negativeCoverageRequirements, selectedAttrs, renamedAttributes);
		}

		if (appendMergeModelOptions.addReqsTracking) {
			requirementsTraceability.append(model1.getRequirementsTraceability(), selectedAttrsAndValues,
					renamedAttributes);
		}
		// Limits are checked before changed(), so a LimitedVersionException leaves the appended
		// parts in place but the model not yet revalidated.
		validateLimits(null);
		changed();
	}

	/**
	 * Merges the chosen parts of model1 in the same order as append, without a rename map;
	 * attributes are merged with model1's negative combinations.
	 */
	public void merge(CartesianProductModel model1, AppendMergeModelOptions appendMergeModelOptions)
			throws IOException, ModelMergeException, LimitedVersionException {
		Map<String, List<String>> selectedAttrsAndValues = appendMergeModelOptions.selectedAttrsAndValues;
		if (appendMergeModelOptions.addAttrsValues) {
			attributesAndAuxVariables.merge(model1.attributesAndAuxVariables, selectedAttrsAndValues,
					model1.negativeCombinations, true);
			if(model1.parentProject != null && model1.parentProject.getAtcMapping() != null) {
				for(int i=0 ; i<model1.attributesAndAuxVariables.size() ; i++) {
					CartesianProductAttribute attr = model1.attributesAndAuxVariables.get(i);
					Map<String, ATCValueMapping> valueMapping = model1.parentProject.getAtcMapping().getValueMappingOfAttribute(attr.name);
					if(valueMapping != null) {
						parentProject.getAtcMapping().addAttrMappingValue(attr.name, valueMapping);
					}
				}
			}
		} else {
			try {
				selectedAttrsAndValues = getAttrNamesToValuesNamesMap();
			} catch (ErrorMessageException e) {
				throw new AssertionError();
			}
		}
		if (appendMergeModelOptions.addRestrictions) {
			restrictions.merge(model1.restrictions, selectedAttrsAndValues);
			restrictionsChanged();
		}

		if(appendMergeModelOptions.addDecoration){
			prepareAppendOrMergeDecoration(model1);

			decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME)
			.merge(model1.decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME), selectedAttrsAndValues);

			decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME)
			.merge(model1.decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME), selectedAttrsAndValues);

			decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME)
			.merge(model1.decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME), selectedAttrsAndValues);

			decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME)
			.merge(model1.decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME),selectedAttrsAndValues);
		}

		if (appendMergeModelOptions.addDontcares) {
			dontCares.merge(model1.dontCares, selectedAttrsAndValues);
		}
		if (appendMergeModelOptions.addNegativeCombinations) {
			negativeCombinations.merge(model1.negativeCombinations, selectedAttrsAndValues);
		}

		if (appendMergeModelOptions.addNAMappings) {
			naMappingCombinations.merge(model1.naMappingCombinations, selectedAttrsAndValues);
		}

		if (appendMergeModelOptions.addCovReqs) {
			Set<String> selectedAttrs = null;
			if (selectedAttrsAndValues != null) {
				selectedAttrs = selectedAttrsAndValues.keySet();
			}
			coverageRequirementsAlternatives.merge(model1.coverageRequirementsAlternatives, selectedAttrs);
			negativeCoverageRequirements.merge(model1.negativeCoverageRequirements, selectedAttrs);
		}

		if (appendMergeModelOptions.addReqsTracking) {
			requirementsTraceability.merge(model1.getRequirementsTraceability(), selectedAttrsAndValues);
		}
		validateLimits(null);
		changed();
	}

	/**
	 * Appends one line to the project's based-models file: the time in yyyy/MM/dd HH:mm:ss form,
	 * the title, then ". Tag: " and the tag, or ". Tag is empty" when the tag is null.
	 */
	public void WriteBasedModel(String title,String tag) throws IOException, ErrorMessageException{
		File based_models_file = getParentProject().getBasedModelsFile();

		FileWriter fw = new FileWriter(based_models_file.getAbsoluteFile(), true); // True used for append mode
		BufferedWriter bw = new BufferedWriter(fw);
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			bw.write(dateFormat.format(date));
			bw.write(" ");
			bw.write(title);
			if(tag != null) {
				bw.write(". Tag: ");
				bw.write(tag);
			} else {
				bw.write(". Tag is empty");
			}
			bw.newLine();
			bw.flush();
		} finally {
			bw.close();
		}
}

	/**
	 * Only an empty active decoration is switched, so existing content is never hidden by the
	 * append or merge.
	 */
	private void prepareAppendOrMergeDecoration(CartesianProductModel model){
		if(current_decoration.isEmpty()){
			switchDecorationType(model.current_decoration.getDecorationType());
		}
	}

	/**
	 * Switches the type of this model's decoration to the specified type
	 * @param decorationType
	 */
	public void switchDecorationType(DecorationType decorationType) {
		if (decorationType == current_decoration.getDecorationType()) {
			return;
		}
		switch (decorationType) {
		case FREESTYLE:
			switchToFreeStyleDecoration();
			break;
		case STRUCTURED:
			switchToStructuredDecoration();
			break;
		case CUCUMBER:
			switchToCucumberDecoration();
			break;
		case TCNAME:
			switchToTestCaseNameDecoration();
		default:
			break;
		}
		changed();
		for (ModelActiveDecorationTypeChangedListener l : decTypeListeners){
			l.onModelActiveDecorationTypeChanged();
		}
	}

	public void switchToTestCaseNameDecoration(){
		current_decoration = decorationMap.get(DEFAULT_TEST_CASE_DECORATION_NAME);
	}

	public void decorationMapValidateLimits(Object param) throws LimitedVersionException{
		Decoration current;
		for (Iterator<Decoration> iterator = decorationMap.values().iterator(); iterator.hasNext();){
			current = iterator.next();
			current.validateLimits(param);
		}

	}

	/**
	 * Checks attributes, restrictions, don't-cares and every decoration against the license; the
	 * first failing part throws.
	 */
	public void validateLimits(Object param) throws LimitedVersionException {
		attributesAndAuxVariables.validateLimits(param);
		restrictions.validateLimits(param);
		dontCares.validateLimits(param);
		decorationMapValidateLimits(param);
	}

	public Set<String> getNAAtrributesFor(List<String> attrs, ValueCombination vals) {
		return synchronizer.getNAAtrributesFor(attrs, vals);
	}

	public void setNAAtrributes(List<String> combAttrs, ValueCombination valComb, List<String> naAttrNames)
			throws IOException {
		synchronizer.setNAAtrributesFor(combAttrs, valComb, naAttrNames);
	}

	/**
	 * Returns null when no not-applicable value is set; otherwise string or category attributes
	 * outside the combination whose values include that value.
	 */
	public List<String> getCandidateNAAttrsFor(List<String> combAttrs) {
		if (getNotApplicableValue() == null) {
			return null;
		}
		CartesianProductAttributes modelAttrs = getAttributes();
		ArrayList<String> potential = new ArrayList<>(modelAttrs.size() - combAttrs.size());
		for (CartesianProductAttribute attr : modelAttrs) {
			if ((attr.getType() == AttributeType.STRING || attr.getType() == AttributeType.CATEGORY)
					&& !combAttrs.contains(attr.name)) {
				if (attr.getSetOfValues().contains(getNotApplicableValue())) {
					potential.add(attr.name);
				}
			}
		}
		return potential;
	}

	public String getNotApplicableValue() {
		return notApplicableValue;
	}

	/**
	 * The old value is kept so the synchronizer can decide whether the automatic restrictions need
	 * rewriting.
	 */
	public void setNotApplicableValue(String NA) {
		String oldVal = notApplicableValue;
		notApplicableValue = NA;
		synchronizer.onNAValueChanged(oldVal, notApplicableValue);
		changed();
	}

	/**
	 * Gathers values of string and category attributes, leaving out values that form a negative
	 * combination on that attribute alone; for values red, blue and none with none negative, red
	 * and blue are added.
	 */
	public Set<String> getCandidateValuesForNAVal() {
		Set<String> ret = new HashSet<>();
		for (CartesianProductAttribute attr : getAttributes()) {
			if (attr.getType() == AttributeType.STRING || attr.getType() == AttributeType.CATEGORY) {
				List<String> values = attr.getSetOfValues();
				Set<ValueCombination> negatives = getNegativeCombinations().getValueCombinationsForAttrSet(
						Collections.singletonList(attr.getName()));
				if (negatives != null) {
					for (ValueCombination val : negatives) {
						values.remove(val.get(0));
					}
				}
				ret.addAll(values);
			}
		}
		return ret;
	}

	/**
	 * The ATC mapping, traceability and synchronizer always follow the rename; restrictions only
	 * with renameRestrictions, and combinations, decorations and coverage requirements only with
	 * renameInModelParts.
	 */
	public void updateFollowingAttributeRename(String oldName, String newName, boolean renameInModelParts,
			boolean renameRestrictions) {
		ATCMappingWrapper mappings = parentProject.getAtcMapping();
		mappings.updateAttributeMappingName(oldName, newName);
		if (renameRestrictions && getRestrictions() != null) {
			for (Restriction restriction : restrictions) {
				restriction.renameAttribute(oldName, newName);
			}
		}
		if (renameInModelParts) {
			getNegativeCombinations().renameAttribute(oldName, newName);
			getNAMappingCombinations().renameAttribute(oldName, newName);
			getDontCares().renameAttribute(oldName, newName);
			renameAttributeInDecoration(DEFAULT_FREESTYLE_DECORATION_NAME, oldName, newName);
			renameAttributeInDecoration(DEFAULT_STRUCTURED_DECORATION_NAME, oldName, newName);
			renameAttributeInDecoration(DEFAULT_CUCUMBER_DECORATION_NAME, oldName, newName);
			renameAttributeInDecoration(DEFAULT_TEST_CASE_DECORATION_NAME, oldName, newName);
			coverageRequirementsAlternatives.renameAttribute(oldName, newName);
			negativeCoverageRequirements.renameAttribute(oldName, newName);
		}

		requirementsTraceability.renameAttribute(oldName, newName, renameInModelParts);
		synchronizer.updateFollowingAttributeRename(oldName, newName);
	}

	/**
	 * An IOException from one decoration is printed and the remaining renames go on.
	 */
	private void renameAttributeInDecoration(String decorationName, String oldName, String newName) {
		try {
			decorationMap.get(decorationName).renameAttribute(oldName, newName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expands each requirement into one per goal from 1 up to its coverage goal; a goal of 3 gives
	 * three requirements, a goal of 0 none, and a null argument gives null.
	 */
	static public CoverageRequirements getFullRequirements(CoverageRequirements reqs) {
		if (reqs == null) {
			return null;
		}
		CoverageRequirements ret = new CoverageRequirements(reqs.model);
		for (CoverageRequirement req : reqs) {
			for (int i = 1; i <= req.getCoverageGoal(); i++) {
				CoverageRequirement addedReq = req.createCoverageRequirementForGoal(i);
				ret.add(addedReq);
			}
		}

		return ret;
	}

	public CoverageRequirements getCoverageRequirementsAlternativeByName(String covReqsAltName) {
		return coverageRequirementsAlternatives.getCoverageRequirementsAlternativeByName(covReqsAltName);
	}

	public CoverageRequirements getDefaultCoverageRequirements() {
		return coverageRequirementsAlternatives.getDefaultCoverageRequirementsAlternative();
	}

	public NegativeCoverageRequirements getNegativeCoverageRequirements() {
		return negativeCoverageRequirements.getNegativeCoverageRequirements();
	}

	/**
	 * Builds, without adding them to the model, restrictions forbidding the given negative
	 * combination in one test with any negative combination over a different attribute list whose
	 * shared attributes agree with it; combinations over the same list are skipped.
	 */
	public List<CartesianProductRestriction> getAutoRestrictionsForNegativeCombinationPairs(
			CartesianProductRestrictions otherRestrictions, ValueCombination nvc, List<String> ncAttrSet)
					throws IOException {
		List<CartesianProductRestriction> multNegCombinationsAutoRests = new ArrayList<>();
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : negativeCombinations.valueCombinationsByAttrList
				.entrySet()) {
			List<String> otherNCAttrNames = entry.getKey();
			if (!otherNCAttrNames.equals(ncAttrSet)) {
				Map<Integer, Integer> commonAttrs = getCommonAttrs(ncAttrSet, otherNCAttrNames);
				addRestrictionsForNegCombsPairs(otherRestrictions, multNegCombinationsAutoRests, ncAttrSet, nvc,
						otherNCAttrNames, entry.getValue(), commonAttrs);
			}
		}

		return multNegCombinationsAutoRests;
	}

	/**
	 * Gets a list of the negative combinations's attributes names and another
	 * list of the attribute names of another combination. Return a map
	 * containing the indices of the common attributes, key - index in first
	 * negative combination, value - index in other negative combination
	 */
	private Map<Integer, Integer> getCommonAttrs(List<String> negComb1Attrs, List<String> negComb2Attrs) {
		// For [A, B, C] and [C, A] the result is 0 to 1 and 2 to 0; the inner break keeps only the
		// first match for each attribute.
		Map<Integer, Integer> commonAttrs = new HashMap<>();
		for (int i = 0; i < negComb1Attrs.size(); i++) {
			for (int j = 0; j < negComb2Attrs.size(); j++) {
				if (negComb1Attrs.get(i).equals(negComb2Attrs.get(j))) {
					commonAttrs.put(i, j);
					break;
				}
			}
		}

		return commonAttrs;
	}

	/**
	 * Adds to the list given as parameter restrictions that forbid two negative
	 * combinations to occur together in a test. A restriction is added for each
	 * other negative combination whose common attributes, if any, all have the
	 * same values as in the given combination.
	 *
	 * @param otherRestrictions
	 *            the restrictions that already exist in the model, needed as
	 *            parameter when constructing new restrictions
	 * @throws IOException
	 */
	private void addRestrictionsForNegCombsPairs(CartesianProductRestrictions otherRestrictions,
			List<CartesianProductRestriction> multNegCombinationsAutoRests, List<String> ncAttrs,
			ValueCombination nvc, List<String> otherNCsAttrNames,
			SortedSet<ValueCombination> otherNegCombinations, Map<Integer, Integer> commonAttrs) throws IOException {
		// The if-part is built once and reused for every other combination.
		ExpressionContainer ifExpr = createExpression(ncAttrs, nvc, false);
		for (ValueCombination valComb : otherNegCombinations) {
			if (isRestrictionNeeded(nvc, valComb, commonAttrs)) {
				addRestrictionForNegCombsPair(otherRestrictions, multNegCombinationsAutoRests, ifExpr,
						otherNCsAttrNames, valComb);
			}
		}
	}

	/**
	 * Checks whether restriction should be created. Returns true if every common
	 * attribute has the same value in both negative combinations (also when no
	 * common attributes exist).
	 */
	private boolean isRestrictionNeeded(ValueCombination valComb1, ValueCombination valComb2,
			Map<Integer, Integer> commonAttrs) {
		// With shared attribute A at index 0 in both, A=1 against A=2 gives false; with no shared
		// attributes the loop is empty and the result is true.
		for (Map.Entry<Integer, Integer> entry : commonAttrs.entrySet()) {
			if (!valComb1.get(entry.getKey()).equals(valComb2.get(entry.getValue()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Actually creates the restriction and adds it to the list.
	 *
	 * @throws IOException
	 */
	private void addRestrictionForNegCombsPair(CartesianProductRestrictions otherRestrictions,
			List<CartesianProductRestriction> multNegCombinationsAutoRests, ExpressionContainer ifExpr,
			List<String> attrNames, ValueCombination valComb) throws IOException {
		// The restriction reads "if this combination then not the other": for A=1, B=2 against
		// C=3, if (A EQUALS 1) && (B EQUALS 2) then (C NOTEQUALS 3); its description is the one
		// parseModel skips.
		CartesianProductRestriction rest1 = new CartesianProductIfThenRestriction(otherRestrictions, ifExpr,
				createExpression(attrNames, valComb, true), false,
				"Automatically added to prevent two negative combinations in the same test");
		multNegCombinationsAutoRests.add(rest1);
	}

	/**
	 * Creates an expression for a restriction. Depending on the negated param, the
	 * expression will consist of equals conditions joined by && or of not equals
	 * conditions joined by ||.
	 */
	private ExpressionContainer createExpression(List<String> attrNames, List<String> vals, boolean negated) {
		Operation op = negated ? NOTEQUALS : EQUALS;
		String connector = negated ? " || " : " && ";
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder().append("(").append(attrNames.get(0)).append(" ").append(op.name()).append(" ")
				.append(getVal(vals.get(0))).append(")").toString());
		for (int i = 1; i < attrNames.size(); i++) {
			sb.append(connector);
			sb.append("(");
			sb.append(attrNames.get(i));
			sb.append(new StringBuilder().append(" ").append(op.name()).append(" ").toString());
			sb.append(getVal(vals.get(i)));
			sb.append(")");
		}
		ExpressionContainer expr = null;
		try {
			expr = new ExpressionContainer(sb.toString());
		} catch (ErrorMessageException e) {
			// can't happen
			throw new AssertionError(e);
		}
		return expr;
	}

	/**
	 * A string that RangeValue parses as a range is replaced by its values joined with commas,
	 * such as "1,2,3" for a range holding 1, 2 and 3; anything else is returned unchanged.
	 */
	private String getVal(String origVal) {
		RangeValue range = RangeValue.parse(origVal);
		if (range == null) {
			return origVal;
		}
		StringBuilder sb = new StringBuilder();
		for (String val : range.getValues()) {
			sb.append(new StringBuilder().append(val).append(',').toString());
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Replaces the model's tasks with ones built from other restrictions until restoreModelTasks
	 * rebuilds them from the model's own.
	 */
	public void replaceTasksWith(CartesianProductRestrictions otherRestrictions) {
		tasks = new BddTasks(this, otherRestrictions);
	}

	public void restoreModelTasks() {
		restrictionsChanged();
	}

	public RequirementsTraceability getRequirementsTraceability() {

		return requirementsTraceability;
	}
	public void switchToFreeStyleDecoration(){
		current_decoration = decorationMap.get(DEFAULT_FREESTYLE_DECORATION_NAME);

	}

	public void switchToStructuredDecoration(){
		current_decoration =  decorationMap.get(DEFAULT_STRUCTURED_DECORATION_NAME);
	}

	public void switchToCucumberDecoration(){
		current_decoration = decorationMap.get(DEFAULT_CUCUMBER_DECORATION_NAME);
	}

	public ModelIdentification getModelIdentification() {
		return modelIdentification;
	}

	/**
	 * Sends a usage report once when the tag goes from null or empty to non-empty; the current
	 * identification must not be null, and the parent project saves the identification properties
	 * before the model is marked changed.
	 */
	public void setModelIdentification(ModelIdentification modelIdentification)
			throws IOException {
		String prevTag = this.modelIdentification.getModelTag();
		String newTag = modelIdentification.getModelTag();
		if((prevTag == null || prevTag.isEmpty()) && (newTag != null && !newTag.isEmpty())) {
			UsageReportSender.sendOperation(MODEL_ID_REPORT_NAME,this, 1);
		}
		this.modelIdentification = modelIdentification;
		parentProject.saveModelIdentificationProperties();
		changed();
	}

	public Properties getModelIdentificationProperties() {
		// Returns null when no identification is defined.
		if(modelIdentification != null && modelIdentification.isModelIdentificationDefined()) {
			return modelIdentification.getModelIdentificationProperties();
		}
		return null;
	}

	public void updateModelIdentificationAndGenerateTag(Map<String, String> identificationFieldsValues) throws IOException  {
		// Adds the current creator and creation date to the caller's map, so the new
		// identification keeps them; the map itself is changed.
		identificationFieldsValues.put(AutoModelIdFieldType.CREATEDBY.toString(), modelIdentification.getCreatedBy());
		identificationFieldsValues.put(AutoModelIdFieldType.CREATEDDATE.toString(), modelIdentification.getCreatedDate());
		this.setModelIdentification(new ModelIdentification(identificationFieldsValues, licenseHandler.getUserName()));
	}

	public void initPartialModelIdentification(String applicationName, String functionality) throws IOException {
		this.setModelIdentification(new ModelIdentification(applicationName, functionality, licenseHandler.getUserName()));
	}

	public boolean isModelIdentificationMissing() {

		// Identification counts as missing only when a configuration exists and the model's
		// identification is null or has an error status.
		if(!ModelIdentificationConfiguration.getInstance().isEmpty()) {
			if(modelIdentification == null || modelIdentification.getStatus() == Status.ERROR) {
				return true;
			}
		}
		return false;
	}

	public String getModelTag() {
		if(modelIdentification == null) {
			return null;
		}
		return modelIdentification.getModelTag();
	}

	public String getApplicationName() {
		if(modelIdentification == null) {
			return null;
		}
		return modelIdentification.getApplicationName();
	}

	public String getModelTagForCucumber() {
		return modelIdentification == null ? null : modelIdentification.getModelTagForCucumber();
	}

	public CartesianProductModelProject getParentProject() {
		return parentProject;
	}

	public interface ModelActiveDecorationTypeChangedListener {
		void onModelActiveDecorationTypeChanged();
	}

	public Map<String, String> getAttrNamesToTypeNamesMap() {
		Map<String, String> attrNameToTypeName = new HashMap<>();
		for (CartesianProductAttribute attr : getAttributesAndAuxVars()) {
			attrNameToTypeName.put(attr.name, attr.getType().toString());
		}
		return attrNameToTypeName;
	}

	/**
	 * Both arguments are required; the parent details are copied and become the defaults for
	 * attributes pushed to the pool.
	 */
	public void useAttributesPool(AttributesPoolConnectionDetails poolDetails, ParentDetails parentDetails) throws IOException {
		if(poolDetails != null && parentDetails != null) {
			defaultParentDetails = new ParentDetails(parentDetails);
			attributesPoolAccessor = new AttributesPoolAccessor(poolDetails, defaultParentDetails);
			parentProject.saveModelIdentificationProperties();
		} else {
			throw new IOException("Cannot use pool attribute. Pool and parent details were not received properly");
		}
	}

	/**
	 * Drops the pool link and default parent details and saves the project's identification
	 * properties.
	 */
	public void removeAttributesPool() {
		defaultParentDetails = null;
		attributesPoolAccessor = null;
		parentProject.saveModelIdentificationProperties();
	}

	public AttributesPoolAccessor getAttributesPoolAccessor() {
		return attributesPoolAccessor;
	}

	/**
	 * Removes the requirement from every attribute, counters included, and from restrictions of
	 * the CartesianProductRestriction type; other restriction types are left as they are.
	 */
	public void clearMappedRequirement(String requirementFullName) {
		Iterator <CartesianProductAttribute> atrIterator = attributesAndAuxVariables.iterator();
		while(atrIterator.hasNext()) {
			CartesianProductAttribute curAttribute = atrIterator.next();
			curAttribute.removeRequirement(requirementFullName);
		}
		Iterator <Restriction> restIterator = restrictions.iterator();
		while(restIterator.hasNext()) {
			Restriction curRestriction = restIterator.next();
			if(curRestriction instanceof CartesianProductRestriction) {
				((CartesianProductRestriction) curRestriction).removeRequirement(requirementFullName);
			}
		}

	}

	/**
	 * Each matching restriction gets its own new empty set rather than a shared one.
	 */
	public void clearMappedRequirements() {
		Iterator <CartesianProductAttribute> atrIterator = attributesAndAuxVariables.iterator();
		while(atrIterator.hasNext()) {
			CartesianProductAttribute curAttribute = atrIterator.next();
			curAttribute.clearRequirements();
		}
		Iterator <Restriction> restIterator = restrictions.iterator();
		while(restIterator.hasNext()) {
			Restriction curRestriction = restIterator.next();
			if(curRestriction instanceof CartesianProductRestriction) {
				((CartesianProductRestriction) curRestriction).setRequirements(new TreeSet<String>());
			}
		}

	}

	public List<String> getRequirementsList() {

		return requirementsTraceability.getRequirementsList();
	}

	/**
	 * Collects a data copy of each tracked requirement's node.
	 */
	public List<RequirementData> getRequirementsDataCopy() {
		List<RequirementData> retList = new ArrayList<>();
		for (RequirementTraceability reqTrac : requirementsTraceability.getRequirementsTracking().values()) {
			RequirementNode reqNode = reqTrac.getRequirementNode();
			retList.add(reqNode.getDataCopy());
		}
		return retList;
	}

	/**
	 * Imports only when the file check reports LEGAL, either adding to the existing requirements
	 * or replacing them; any other message becomes an IOException, so a normal return is always
	 * true.
	 */
	public boolean importRequirementsFile(File file, boolean toAppend, boolean toOverrideUponConflict)
			throws IOException {
		RequirementsFileImporterServices reqFileServer = new RequirementsFileImporterServices(this, file);
		RequirementsFileImportMessages message = reqFileServer.isLegalRequirementsFile();
		if (message.toString().contentEquals(RequirementsFileImportMessages.LEGAL.toString())) {
			reqFileServer.buildRequirements();
			if (toAppend) {
				reqFileServer.appendBuiltRequirements(toOverrideUponConflict);
			}
			else {
				reqFileServer.replaceBuiltRequirements();
			}
			return true;
		}
		else {
			throw new IOException(message.toString());
		}
	}

	/**
	 * A null node is ignored.
	 */
	private void addRequirement(RequirementNode reqNode) throws IOException {
		if(reqNode != null) {
			requirementsTraceability.addRequirementToCollection(reqNode);
		}

	}

	public void addRequirement(String RequirementId) throws IOException {
		addRequirement(new RequirementNode(RequirementId));
	}

	public void addRequirement(String documentName, String RequirementId, String requirementDescription,
			String complexity, int ranking, String restrictions, String ambiguity, String keywords) throws IOException {
		addRequirement(new RequirementNode(documentName, RequirementId, requirementDescription, complexity, ranking,
				restrictions, ambiguity, keywords));
	}

	/**
	 * Returns false for a null name, no tracked requirements, an unknown name or a missing node;
	 * otherwise the node's own result.
	 */
	public boolean setRequirementComplexity(String requirementFullName, String requirementComplexity) {
		if(requirementFullName == null || requirementsTraceability.getRequirementsTracking().isEmpty()) {
			return false;
		}
		if(requirementsTraceability.getRequirementsTracking().get(requirementFullName)== null) {
			return false;
		}
		RequirementNode curRequirementNode = requirementsTraceability.getRequirementsTracking().get(requirementFullName).getRequirementNode();
		if(curRequirementNode != null) {
			return curRequirementNode.setComplexity(requirementComplexity);
		}
		return false;
	}

	/**
	 * Same lookup rules as setRequirementComplexity, applied to the ranking.
	 */
	public boolean setRequirementRanking(String requirementFullName, int requirementRanking) {
		if(requirementFullName == null || requirementsTraceability.getRequirementsTracking().isEmpty()) {
			return false;
		}
		if(requirementsTraceability.getRequirementsTracking().get(requirementFullName)== null) {
			return false;
		}
		RequirementNode curRequirementNode = requirementsTraceability.getRequirementsTracking().get(requirementFullName).getRequirementNode();
		if(curRequirementNode != null) {
			return curRequirementNode.setRanking(requirementRanking);
		}
		return false;
	}

	/**
	 * Returns the removed requirement's node, or null when the name is null, nothing is tracked or
	 * the name is unknown.
	 */
	public RequirementNode deleteRequirement(String requirementFullName) {
		if(requirementFullName == null || requirementsTraceability.getRequirementsTracking().isEmpty()) {
			return null;
		}
		RequirementTraceability reqTrac = requirementsTraceability.removeRequirement(requirementFullName);
		if(reqTrac == null) {
			return null;
		}
		return reqTrac.getRequirementNode();
	}

	/**
	 * Activates any decoration by name; unlike switchDecorationType it neither marks the model
	 * changed nor notifies listeners.
	 */
	public void switchCurrentDecoration(String decoration_name){
		if(decorationMap.get(decoration_name) == null){
			throw new IllegalArgumentException(decoration_name + " is not a valid decoration name.");
		}
		current_decoration = decorationMap.get(decoration_name);
	}

	/**
	 * Creates a decoration of the given type under the given name and adds it
	 * to the model's decoration map.
	 * @param decorationName
	 * @param decoration_type
	 */

	public Decoration createNewDecoration(String decorationName, DecorationType decoration_type){
		if(decorationName == null){
			throw new NullPointerException("Null decoration name is illegal.");
		}
		if(decorationMap.get(decorationName) != null){
			throw new IllegalArgumentException("Decoration with name " + decorationName + " already exists.");
		}
		if (decorationName.contentEquals("")){
			throw new IllegalArgumentException("Decoration name string can't be empty.");
		}
		Decoration ret = null;
		switch (decoration_type) {
		case FREESTYLE:{
			ret = new FreeStyleDecoration(this, decorationName);
			decorationMap.put(decorationName,ret);
			break;
		}

		case STRUCTURED:{
			ret = new StructuredDecoration(this, decorationName);
			decorationMap.put(decorationName, ret);
			break;
			}

		case CUCUMBER:{
			ret = new CucumberDecoration(this, decorationName);
			decorationMap.put(decorationName, ret);
			break;
		}

		case TCNAME:{
			ret = new TestCaseNameDecoration(this, decorationName);
			decorationMap.put(decorationName, ret);
			break;
		}
		default:
			throw new IllegalArgumentException(decoration_type.toString() + " is not a valid DecorationType");

		}

		return ret;

	}

	/**
	 * An unknown name throws IllegalArgumentException rather than returning null.
	 */
	public Decoration getDecorationByName(String decorationName){
		Decoration returnedDecoration = decorationMap.get(decorationName);
		if(returnedDecoration == null){
			throw new IllegalArgumentException(decorationName + " is not a valid decoration name.");
		}
		return returnedDecoration;
	}

	/**
	 * An unknown name throws NullPointerException, and any of the four default names throws
	 * IllegalArgumentException.
	 */
	public Decoration removeDecorationByName(String decorationName){
		if(decorationMap.get(decorationName) == null){
			throw new NullPointerException(decorationName + " is not a valid decoration name.");
		}

		if(isDefaultDecoration(decorationName)){
			throw new IllegalArgumentException("Can't remove default decoration.");
		}

		return decorationMap.remove(decorationName);
	}

	private boolean isDefaultDecoration(String decorationName){
		if(decorationName.contentEquals(DEFAULT_CUCUMBER_DECORATION_NAME)){
			return true;
		}
		if(decorationName.contentEquals(DEFAULT_STRUCTURED_DECORATION_NAME)){
			return true;
		}
		if(decorationName.contentEquals(DEFAULT_FREESTYLE_DECORATION_NAME)){
			return true;
		}
		if(decorationName.contentEquals(DEFAULT_TEST_CASE_DECORATION_NAME)){
			return true;
		}
		return false;
	}

	/**
	 * Returns a copy, so changes to the list do not affect the map.
	 */
	public List<String> getDecorationNames(){
		return new ArrayList<String>(decorationMap.keySet());
	}

	public List<String> getNonEmptyDescriptionsDecorationNames(){
		List<String> nonEmptyDecorationNames = new ArrayList<>();
		for(Decoration curDecoration : decorationMap.values()) {
			if(!curDecoration.isEmpty()) {
				nonEmptyDecorationNames.add(curDecoration.getDecorationName());
			}
		}
		return nonEmptyDecorationNames;
	}

	/**
	 * Reads restrictions from an .xml, .txt or Java source file chosen by name ending, then adds
	 * them to the model or replaces the model's restrictions with them.
	 */
	public void importRestrictionsFromFile(File chosenFile, boolean replace) throws IOException, InvalidFileException, ErrorMessageException {
		final String chosenFileName = chosenFile.getName();
		if (restrictions == null) {
			restrictions = (CartesianProductRestrictions) newRestrictions();
		}

		Restrictions queryCons;
		if (chosenFileName.endsWith(".xml")) {
			// Parse xml file
			queryCons = newRestrictions();
			queryCons.addFromXML(chosenFile);
		} else if (chosenFileName.endsWith(".txt")) {
			// Parse text file
			queryCons = newRestrictions();
			queryCons.addFromText(chosenFile);
		} else if (chosenFileName.endsWith("java")) {
			// Parse java file
			JavaCodeRestrictionsImporter importer;
			try {
				importer = new JavaCodeRestrictionsImporter(chosenFile, isInputOutput());
			} catch (SyntaxErrorException e) {
				throw new ErrorMessageException("Syntax error in source file. No restrictions were generated.");
			}

			queryCons = newRestrictions();
			// The Java importer resolves restrictions against the non-counter attributes.
			Restrictions newRestrictions = importer.extractRestrictions(getAttributes());
			queryCons.addAll(newRestrictions);
		} else {
			throw new InvalidFileException("illegal file extension: " + chosenFileName);
		}

		// An empty import with replace set still clears every existing restriction.
		if (queryCons.size() == 0 && !replace) {
			return;
		}

		if (replace) {
			restrictions.clear();
		}
		restrictions.addAll(queryCons);

		// One usage report per imported restriction.
		for (Restriction r : queryCons) {
			UsageReportSender.sendRestriction(r.getPresentableType(), "importRestrictions", this, r.toUsageReport());
		}
	}

	public void saveRestrictionsToFile(File restrictionsFile) throws IOException {
		String restrictionsFileName = restrictionsFile.getName();
		// The suffix is checked before the file is opened and truncated.
		if (!restrictionsFileName.endsWith(".txt") && !restrictionsFileName.endsWith(".xml")) {
			throw new IllegalArgumentException(
					String.format("Illegal suffix for %s. Should end with %s", restrictionsFile, ".xml"));
		}
		BufferedWriter bw = new BufferedWriter(new FileWriter(restrictionsFile));
		try {
			if (restrictionsFileName.endsWith(".txt")) {
				restrictions.toText(bw);
			} else if (restrictionsFileName.endsWith(".xml")) {
				restrictions.toXML(bw);
			} else {
				throw new IllegalArgumentException(
						String.format("Illegal suffix for %s. Should end with %s", restrictionsFile, ".xml"));
			}
		} finally {
			bw.close();
		}
	}


	/**
	 * Synchronizer that listens to changes in negative combinations and keeps the
	 * automatically added not-applicable restrictions associated with them in line.
	 *
	 */
	public static class ModelSynchronizer implements NegativeCombinations.NegativeChangeListener,
			NAMappingCombinations.NAMappingCombsChangeListener {
		private final CartesianProductModel model;
		public static final String MODEL_SYNC_ELEM = "focus-ctd-model-sync";
		public static final String MODEL_SYNC_NA_ELEM = "focus-ctd-model-sync-na";
		public static final String MODEL_SYNC_MULT_ELEM = "focus-ctd-model-sync-mult";

		/**
		 * Wraps the per-combination map; each combination maps attribute names to their forcing
		 * restrictions.
		 */
		private class NegativeToDependentModelParts {
				Map<ValueCombination, Map<String, CartesianProductRestriction>> negativeToNARestrictions;

			NegativeToDependentModelParts() {
				negativeToNARestrictions = new HashMap<ValueCombination, Map<String, CartesianProductRestriction>>();
			}
		}

		/**
		 * Keys are attribute-name lists, so a rename must rebuild the key rather than edit it.
		 */
		private Map<List<String>, NegativeToDependentModelParts> negativeCombinationsToRestrictions;

		ModelSynchronizer(CartesianProductModel model) {
			this.model = model;
			negativeCombinationsToRestrictions = new HashMap<List<String>, NegativeToDependentModelParts>();
		}


		/**
		 * Only the NA mapping element is read; the multiple-combination element is skipped and any
		 * other element aborts the load.
		 */
		private void readFromXml(Element syncElem) throws InvalidFileException {
			Node node = syncElem.getFirstChild();
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)node;
					if (elem.getNodeName().equalsIgnoreCase(MODEL_SYNC_MULT_ELEM)) {
						// multiple-combination syncs are not read
					} else if (elem.getNodeName().equalsIgnoreCase(MODEL_SYNC_NA_ELEM)) {
						readMappingFromXML(elem);
					} else {
						throw new InvalidFileException("Model synchronization", "Unexpected type in xml file: " + elem.getNodeName());
					}
				}
				node = node.getNextSibling();
			}
		}

		/**
		 * Children are read in order: each negative-combination element becomes the current
		 * combination with an empty map, and the attr_rest_pair elements after it attach to that
		 * combination.
		 */
		private void readMappingFromXML(Element syncElem) throws InvalidFileException {
			Node node;
			node = syncElem.getFirstChild();
			ValueCombination currentComb = null;
			List<String> currentAttrs = null;
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)node;
					if (elem.getNodeName().equalsIgnoreCase("negative-combination")) {
						ValueCombination.AttrValues attrsAndVals = ValueCombination.readValueCombinationFromXml(elem,
								model.negativeCombinations.getPresentableName());
						currentComb = new ValueCombination(attrsAndVals.vals);
						currentAttrs = attrsAndVals.attrs;
						NegativeToDependentModelParts negToRest = negativeCombinationsToRestrictions.get(currentAttrs);
						if(negToRest == null) {
							negToRest = new NegativeToDependentModelParts();
							negativeCombinationsToRestrictions.put(currentAttrs, negToRest);
						}
						negToRest.negativeToNARestrictions.put(currentComb, new HashMap<String, CartesianProductRestriction>());
					} else if (elem.getNodeName().equalsIgnoreCase("attr_rest_pair")) {
						String name = elem.getAttribute("name");
						String expr = elem.getAttribute("expression");
						// The restriction is found by its expression among restrictions already
						// loaded; when none matches, the pair is dropped.
						CartesianProductRestriction rest = (CartesianProductRestriction)model.getRestrictions().get(expr);
						if (rest != null) {
							negativeCombinationsToRestrictions.get(currentAttrs).negativeToNARestrictions.get(currentComb).put(name, rest);
						}
					}
				}
				node = node.getNextSibling();
			}
		}


		/**
		 * The multiple-combination element is always written empty, matching readFromXml, which
		 * skips its content.
		 */
		private void toXML(Element father, Document modelDoc, RenameData renameData) throws ErrorMessageException {
			Element docElem = modelDoc.createElement(MODEL_SYNC_ELEM);
			Element docMultElem = modelDoc.createElement(MODEL_SYNC_MULT_ELEM);
			Element docNAElem = modelDoc.createElement(MODEL_SYNC_NA_ELEM);
			for(Map.Entry<List<String>, NegativeToDependentModelParts> entry : negativeCombinationsToRestrictions.entrySet()) {
				List<String> attrSet = entry.getKey();
					// NA syncs
					naToXML(entry.getValue().negativeToNARestrictions, modelDoc, docNAElem, renameData, attrSet);
			}
			docElem.appendChild(docMultElem);
			docElem.appendChild(docNAElem);
			father.appendChild(docElem);
		}


		/**
		 * Each combination is written just before its pairs, as siblings, the order
		 * readMappingFromXML depends on; when sanitizing, names come from rename data and
		 * expressions from the sanitized restriction.
		 */
		private void naToXML(Map<ValueCombination, Map<String, CartesianProductRestriction>> map, Document modelDoc, Element father, RenameData renameData, List<String> attrSet) throws ErrorMessageException {
			for (Map.Entry<ValueCombination, Map<String, CartesianProductRestriction>> negInfo : map.entrySet()) {
				negInfo.getKey().toXML(father, modelDoc, "negative-combination", renameData, attrSet);
				for (Map.Entry<String, CartesianProductRestriction> pair : negInfo.getValue().entrySet()) {
					Element attrRestElem = modelDoc.createElement("attr_rest_pair");
					String name_ = pair.getKey();
					String expr = pair.getValue().getExpression();
					if (renameData != null) {
						name_ = renameData.getNewAttrName(name_);
						expr = pair.getValue().sanitizeRestriction();
					}
					attrRestElem.setAttribute("name", name_);
					attrRestElem.setAttribute("expression", expr);
					father.appendChild(attrRestElem);
				}
			}
		}


		public void onNegativeCombinationsAdded(List<String> newCombAttrs, List<ValueCombination> vcList) {
			// Additions need no action, since forcing restrictions are created only through
			// setNAAtrributesFor.
			return;
		}

		/**
		 * Deletes from the model each forcing restriction of the removed combination, ignoring an
		 * IllegalArgumentException from removal, then drops the map entries, removing the
		 * attribute-list entry once it is empty.
		 */
		public void onNegativeCombinationRemoved(List<String> removedCombAttrs, ValueCombination vcomb) {
			boolean removed = false;
			NegativeToDependentModelParts combinations = negativeCombinationsToRestrictions.get(removedCombAttrs);
			if(combinations != null) {
				Map<String, CartesianProductRestriction> naRestForComb = combinations.negativeToNARestrictions.get(vcomb);
				if (naRestForComb != null) {
					for (Map.Entry<String, CartesianProductRestriction> rest : naRestForComb.entrySet()) {
						try {
							if (model.getRestrictions().remove(rest.getValue())) {
								removed = true;
							}
						} catch (IllegalArgumentException e) {
							// ignored
						}
					}
					combinations.negativeToNARestrictions.remove(vcomb);
				}
				if (combinations.negativeToNARestrictions.isEmpty()) {
					negativeCombinationsToRestrictions.remove(removedCombAttrs);
				}
			}
			// Tasks and status are rebuilt only when at least one restriction was really removed.
			if (removed) {
				model.restrictionsChanged();
				model.changed();
			}
		}

		/**
		 * NA mapping removals are handled the same way as negative combination removals.
		 */
		public void onCombinationRemoved(List<String> combAttrs, ValueCombination vcomb) {
			onNegativeCombinationRemoved(combAttrs, vcomb);
		}

		/**
		 * Creates restrictions forcing each of the given attributes to the not applicable value whenever the
		 * combination occurs, and adds them to the model's set of restrictions
		 */
		private void onNAAttributesAdded(List<String> combAttrs, ValueCombination negCombination, List<String> attrs)
				throws IOException {
			ExpressionContainer ifExpr = model.createExpression(combAttrs, negCombination.getValues(), false);
			NegativeToDependentModelParts naRest = negativeCombinationsToRestrictions.get(combAttrs);
			if(naRest == null) {
				naRest = new NegativeToDependentModelParts();
				negativeCombinationsToRestrictions.put(combAttrs, naRest);
			}
			Map<String, CartesianProductRestriction> naRestForComb = naRest.negativeToNARestrictions.get(negCombination);
			if (naRestForComb == null) {
				naRestForComb = new HashMap<String, CartesianProductRestriction>();
				naRest.negativeToNARestrictions.put(negCombination, naRestForComb);
			}
			for (String attr : attrs) {
				CartesianProductRestriction rest = new CartesianProductIfThenRestriction(model.getRestrictions(), ifExpr,
						model.createExpression(Collections.singletonList(attr),
								Collections.singletonList(model.getNotApplicableValue()), false),
						false,"Automatically added to force " + attr + " to a not applicable value");
				model.getRestrictions().addNewAutoRestriction(rest);
				naRestForComb.put(attr, rest);
			}
		}

		/**
		 * For a list of attributes, removes their corresponding restrictions that force them to the not applicable
		 * value when the combination occurs.
		 */
		private void onNAAttributesRemoved(List<String> combAttrs, ValueCombination negCombination, List<String> attrs) {
			for (String attr :  attrs) {
				CartesianProductRestriction rest = negativeCombinationsToRestrictions.get(combAttrs).
						negativeToNARestrictions.get(negCombination).get(attr);
				model.getRestrictions().remove(rest);
				negativeCombinationsToRestrictions.get(combAttrs).negativeToNARestrictions.
						get(negCombination).remove(attr);
			}
		}

		/**
		 * Returns the live key set of the stored map, or an empty unmodifiable set when nothing is
		 * stored.
		 */
		private Set<String> getNAAtrributesFor(List<String> attrs, ValueCombination vals) {
			NegativeToDependentModelParts info = negativeCombinationsToRestrictions.get(attrs);
			if (info == null) {
				return Collections.emptySet();
			}
			Map<String, CartesianProductRestriction> naData = info.negativeToNARestrictions.get(vals);
			if (naData == null) {
				return Collections.emptySet();
			} else {
				return naData.keySet();
			}
		}

		/**
		 * Computes the difference between current and requested attributes: with X, Y current and
		 * Y, Z requested, Z is added and X removed.
		 */
		private void setNAAtrributesFor(List<String> combAttrs, ValueCombination valComb, List<String> naAttrNames)
				throws IOException {
			Set<String> currentNAAttrs = getNAAtrributesFor(combAttrs, valComb);
			// The live key set is copied into both lists before anything is added or removed,
			// since changing the map would change it.
			List<String> toBeAdded = new ArrayList<String>(naAttrNames);
			toBeAdded.removeAll(currentNAAttrs);
			List<String> toBeRemoved = new ArrayList<String>(currentNAAttrs);
			toBeRemoved.removeAll(naAttrNames);
			boolean changed = false;
			if (!toBeAdded.isEmpty()) {
				onNAAttributesAdded(combAttrs, valComb, toBeAdded);
				changed = true;
			}
			if (!toBeRemoved.isEmpty()) {
				onNAAttributesRemoved(combAttrs, valComb, toBeRemoved);
				changed = true;
			}

			// Tasks and status are rebuilt only if something was added or removed.
			if (changed) {
				model.restrictionsChanged();
				model.changed();
			}
		}

		private void onNAValueChanged(String oldVal, String newVal) {
			// True whenever the two values differ, including null against a value; equal values,
			// including two nulls, leave the restrictions alone.
			if ((oldVal != null && !oldVal.equals(newVal)) || (newVal != null && !newVal.equals(oldVal))) {
				renameNAInRestrictions(newVal);
				return;
			}
		}

		/**
		 * Puts the new value at position 0 of each forcing restriction's then-expression and
		 * rebuilds the tasks; the caller, setNotApplicableValue, marks the model changed.
		 */
		private void renameNAInRestrictions(String newVal) {
			List<String> vals = Collections.singletonList(newVal);
			for (Map.Entry<List<String>, NegativeToDependentModelParts> entry1 : negativeCombinationsToRestrictions.entrySet()) {
				for (Map.Entry<ValueCombination, Map<String, CartesianProductRestriction>> entry2 : entry1.getValue().negativeToNARestrictions.entrySet()) {
					for (Map.Entry<String, CartesianProductRestriction> entry3 : entry2.getValue().entrySet()) {
						CartesianProductIfThenRestriction rest = (CartesianProductIfThenRestriction)entry3.getValue();
						ExpressionContainer thenExpr = new ExpressionContainer(rest.getThenExpr());
						thenExpr.setValuesAt(0, vals);
						try {
							rest.setThenExpression(thenExpr, null);
						} catch (IOException e) {
							//should not happen
							throw new AssertionError(e);
						}
					}
				}
			}
			model.restrictionsChanged();
		}

		/**
		 * Renames the forcing-attribute keys first, then attribute names inside the list keys.
		 */
		private void updateFollowingAttributeRename(String oldName, String newName) {
			renameNAAttribute(oldName, newName);
			renameAttrsInNegativeCombinations(oldName, newName);
		}

		/**
		 * Matching entries are removed through the iterator and re-added after the loop, so the
		 * map is not changed while it is being iterated; [A, B] with B renamed to C becomes [A,
		 * C].
		 */
		private void renameAttrsInNegativeCombinations(String oldName, String newName) {
			Iterator<Map.Entry<List<String>, NegativeToDependentModelParts>> iter =
					negativeCombinationsToRestrictions.entrySet().iterator();
			Map<List<String>, NegativeToDependentModelParts> combinationsToAdd = new HashMap<>();
			while(iter.hasNext()) {
				Map.Entry<List<String>, NegativeToDependentModelParts> next = iter.next();
				List<String> attrs = next.getKey();
				NegativeToDependentModelParts vcd = next.getValue();
				boolean found = false;
				List<String> newAttrs = new ArrayList<>(attrs.size());
				for(String attr :  attrs){
					if (attr.equals(oldName)) {
						newAttrs.add(newName);
						found = true;
					} else {
						newAttrs.add(attr);
					}
				}
				if (found) {
					iter.remove();
					combinationsToAdd.put(newAttrs, vcd);
				}
			}
			negativeCombinationsToRestrictions.putAll(combinationsToAdd);
		}

		/**
		 * Moves each forcing restriction from the old attribute name to the new one inside every
		 * combination's map.
		 */
		private void renameNAAttribute(String oldName, String newName) {
			for (Map.Entry<List<String>, NegativeToDependentModelParts> entry1 : negativeCombinationsToRestrictions.entrySet()) {
				for (Map.Entry<ValueCombination, Map<String, CartesianProductRestriction>> entry2 : entry1.getValue().negativeToNARestrictions.entrySet()) {
					Map<String, CartesianProductRestriction> attrMap = entry2.getValue();
					CartesianProductRestriction rest = attrMap.get(oldName);
					if (rest != null) {
						attrMap.remove(oldName);
						attrMap.put(newName, rest);
					}
				}
			}
		}
	}

	/**
	 * Used when appending or merging another model into an existing model. Holds the options indicating which
	 * model parts should be added, along with the selected attributes (and values) from the other model that will be
	 * added to the existing model.
	 */
	public static class AppendMergeModelOptions {
			/**
			 * append and merge read these private fields directly, as both live in the same outer
			 * class.
			 */
			private boolean addAttrsValues;
			private boolean addRestrictions;
			private boolean addDecoration;
			private boolean addDontcares;
			private boolean addNegativeCombinations;
			private boolean addNAMappings;
			private boolean addCovReqs;
			private boolean addReqsTracking;
			/**
			 * Attribute names mapped to their selected values; keys alone filter coverage
			 * requirements.
			 */
			private Map<String, List<String> > selectedAttrsAndValues;

			public AppendMergeModelOptions(boolean addAttrsValues, boolean addRestrictions, boolean addDecoration,
					boolean addDontcares, boolean addNegativeCombinations, boolean addNAMappings, boolean addCovReqs,
					boolean addReqsTracking, Map<String, List<String>> selectedAttrsAndValues) {

				this.addAttrsValues = addAttrsValues;
				this.addRestrictions = addRestrictions;
				this.addDecoration = addDecoration;
				this.addDontcares = addDontcares;
				this.addNegativeCombinations = addNegativeCombinations;
				this.addNAMappings = addNAMappings;
				this.addCovReqs = addCovReqs;
				this.addReqsTracking = addReqsTracking;
				this.selectedAttrsAndValues = selectedAttrsAndValues;
			}
	}


}
