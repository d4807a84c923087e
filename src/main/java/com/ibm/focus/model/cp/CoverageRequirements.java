/*
 * Holds a named, ordered list of coverage requirements bound to a Cartesian-product model, built
 * empty, from one requirement, from an XML element, or as a copy of another set that can rename
 * attributes along the way. validate() clears and refills the shared problems map from this set's
 * own checks and from each requirement's validate(), folding their statuses into one; addProblem()
 * adds to the same map between validations. toXml() writes the same name and description
 * attributes and child elements that the XML constructor reads. The nested exporter renders the
 * requirements as an HTML table inside the project's artifact folder.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.INamedElementWithStatus;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CoverageRequirements implements Iterable<CoverageRequirement>, INamedElementWithStatus {

	private String name = "";
	private String description = "";
	private List<CoverageRequirement> requirements = new ArrayList<CoverageRequirement>();
	/**
	 * Passed to every requirement built here; validate() throws if it is null.
	 */
	CartesianProductModel model = null;
	Status status = Status.VALID;
	/**
	 * Maps a status to its message list; validate() and addProblem() look lists up by status, so
	 * every status they add to needs a list here.
	 */
	Map<Status, List<String>> problems;

	/**
	 * Header cells for the exporter; exportHtml uses only the array length, adding the third
	 * column only for the three-name bad-path header.
	 */
	public static final String[] COV_REQS_GOODPATH_COLUMNS = new String[]{"Attributes", "Coverage Goal"}; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String[] COV_REQS_BADPATH_COLUMNS = new String[]{"Combinations", "Coverage Goal", "Number of negative combinations to cover"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String COVERAGE_REQS_NODE = "coverage-reqs-set"; //$NON-NLS-1$
	private static final String COVERAGE_REQS_NAME = "name"; //$NON-NLS-1$
	private static final String COVERAGE_REQS_DESCRIPTION = "description"; //$NON-NLS-1$
	
	/**
	 * The only constructor that creates the problems map with ERROR and WARNING lists; the others
	 * chain here or copy the map in initByCopy.
	 */
	public CoverageRequirements(CartesianProductModel model) {
		problems = new HashMap<Status, List<String>>();

		problems.put(Status.ERROR, new ArrayList<String>());
		problems.put(Status.WARNING, new ArrayList<String>());
		
		this.model = model;
	}

	public CoverageRequirements(CoverageRequirement singleReq, CartesianProductModel model) {
		this(model);
		requirements.add(singleReq);
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so a nameless element
	 * leaves name empty and later fails validate().
	 */
	public CoverageRequirements(Element covReqsNode, CartesianProductModel model) throws InvalidFileException {
		this(model);

		this.name = covReqsNode.getAttribute(COVERAGE_REQS_NAME);
		this.description = covReqsNode.getAttribute(COVERAGE_REQS_DESCRIPTION);

		// iterate over the coverage requirements elements in the file
		Node covReqNode = covReqsNode.getFirstChild();
		while (covReqNode != null) // iterate on all nodes under the coverage requirements
		{
			// Only children whose node name matches the requirement tag, ignoring case, become
			// requirements; text, comment and other nodes are skipped.
			if (covReqNode.getNodeName().equalsIgnoreCase(CoverageRequirement.getXMLNodeName())) {
				requirements.add(newCoverageRequirementFromXML((Element) covReqNode));
			}
			covReqNode = covReqNode.getNextSibling();
		}
	}
	
	/**
	 * Protected hook so a subclass can build its own requirement type while the XML constructor
	 * reads.
	 */
	protected CoverageRequirement newCoverageRequirementFromXML(Element covReqElem) throws InvalidFileException {
		return new CoverageRequirement(covReqElem, model);
	}

	// copy-ctor
	public CoverageRequirements(CoverageRequirements other) {
		this.model = other.model;
		initByCopy(other);
	}
		
	/**
	 * Like the copy constructor, but the copied requirements are bound to the given model instead
	 * of the other set's.
	 */
	public CoverageRequirements(CartesianProductModel model, CoverageRequirements other) {
		this.model = model;
		initByCopy(other);
	}

	/**
	 * Status and problems start fresh from the primary constructor, and the description is reset
	 * to empty, so only requirements carry over, each rewritten through renameData.
	 */
	public CoverageRequirements(CartesianProductModel model, CoverageRequirements other,
			RenameData renameData, String sanitizedName) {
		this(model);
		this.name = sanitizedName;
		sanitizeAndCopy(other, renameData);
	}

	private void sanitizeAndCopy(CoverageRequirements other, RenameData renameData) {
		this.description = ""; //$NON-NLS-1$
		for (CoverageRequirement req : other.requirements) {
			this.requirements.add(createSanitizedCopyOf(req, renameData));
		}
	}

	protected CoverageRequirement createSanitizedCopyOf(CoverageRequirement req,
			RenameData renameData) {
		return new CoverageRequirement(model, req, renameData);
	}

	/**
	 * Problem lists are copied into new lists so that validate() clearing this set's lists leaves
	 * the other set's messages intact.
	 */
	private void initByCopy(CoverageRequirements other) {
		
		this.name = other.name;
		this.description = other.description;
		this.status = other.status;
		this.problems = new HashMap<Status, List<String>>();
		for (Map.Entry<Status, List<String>> problemsEntry : other.problems.entrySet()) {
			this.problems.put(problemsEntry.getKey(), new ArrayList<String>(problemsEntry.getValue()));
		}
		for (CoverageRequirement req : other.requirements) {
			this.requirements.add(createCopyOf(req));
		}
	}

	/**
	 * Protected hook for subclasses that copy a different requirement type.
	 */
	protected CoverageRequirement createCopyOf(CoverageRequirement req) {
		return new CoverageRequirement(model, req);
	}

	public boolean add(CoverageRequirement e) {
		return requirements.add(e);
	}

	public boolean addAll(Collection<? extends CoverageRequirement> c) {
		return requirements.addAll(c);
	}

	public void clear() {
		requirements.clear();
	}

	public CoverageRequirement get(int index) {
		return requirements.get(index);
	}

	public boolean isEmpty() {
		return requirements.isEmpty();
	}

	public int size() {
		return requirements.size();
	}

	public CoverageRequirement remove(int index) {
		return requirements.remove(index);
	}

	@Override
	public Iterator<CoverageRequirement> iterator() {
		return requirements.iterator();
	}

	public CoverageRequirement set(int index, CoverageRequirement req) {
		return requirements.set(index, req);
	}

	/**
	 * Returns the live list, so changes made through it change this set.
	 */
	public List<CoverageRequirement> getRequirements() {
		return requirements;
	}

	/**
	 * Exporter for the coverage requirements.
	 */
	public static class CoverageRequirementsExporter extends AbstractExporter {
		private final String[] columnNames;
		private final CoverageRequirements reqs;
		private final CartesianProductModelProject.ModelProjectArtifactType expType;
		private final String subFolderName;

		/**
		 * Fields are assigned before the license check; when the license disables all exports the
		 * constructor throws instead of returning.
		 */
		public CoverageRequirementsExporter(String[] columnNames,
				CoverageRequirements reqs,
				CartesianProductModel model, CartesianProductModelProject.ModelProjectArtifactType expType,
				String subFolderName) throws LimitedVersionExceptions.LimitedExportException {
			super(model);
			this.columnNames = columnNames;
			this.reqs = reqs;
			this.expType = expType;
			this.subFolderName = subFolderName;
			if (model.getLicenseHandler().disableAllExports()) {
				throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
			}
		}

		@Override
		public List<FormatType> getSupportedFormats() {
			return new ArrayList<FormatType>(Arrays.asList(FormatType.html));
		}

		/**
		 * Resolves to artifact folder for expType, then subFolderName, then the given file name.
		 */
		@Override
		protected File getOutputFileInProject(String outputFile)
				throws ErrorMessageException {
			File exportedArtFolder = model.getParentProject()
					.getArtifactSubFolder(expType);
			File subFolder = new File(exportedArtFolder, subFolderName);
			return new File(subFolder, outputFile);
		}

		@Override
		public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
			return expType;
		}

		/**
		 * The data argument is not read; FileWriter creates or truncates the file before the
		 * format is checked, and the finally block closes the writer even when exportHtml or the
		 * unsupported-format branch throws.
		 */
		@Override
		public Path export(ExporterData data, FormatType format, String output)
				throws IOException, ErrorMessageException {
			final File projOutFile = getOutputFileInProject(output);
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(projOutFile));
				
				switch (format) {
				case html:
					exportHtml(writer);
					break;
				default:
					throw new IllegalArgumentException(
							"unsupported format: " + format); //$NON-NLS-1$
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			return projOutFile.toPath();
		}

		/**
		 * Writes a centered heading, a table whose header cells come from columnNames, and one row
		 * per requirement with names and goal.
		 */
		private void exportHtml(BufferedWriter writer) throws IOException {
			writer.write(String.format("%sCoverage Requirements %s%n", "<h1><center>", "</center></h1>"));

			writer.write("<table width=100% border=4 cellpadding=0 cellspacing=0 ALIGN=center>"); //$NON-NLS-1$
			writer.newLine();

			// write the headers
			for (String name : columnNames) {
				writer.write(String.format("<th>%s</th>", name));
			}

			// write the table itself
			for (CoverageRequirement row : reqs) {
				writer.write("<tr><tt>"); //$NON-NLS-1$

				writer.write(String.format("<td><center>%s</font></center></td>",
						row.getNames()));
				writer.write(String.format("<td><center>%s</font></center></td>",
						row.getCoverageRequirementGoal()));
				
				if (this.columnNames.length == 3) {
					String strToWrite;
					// A zero count shows the estimate tagged "(upper limit)"; otherwise the count
					// is grouped, so 12345 prints as "12,345".
					if (row.numberOfValueTuples == 0) {
						strToWrite = String.format("%d (upper limit)", row.getEstimatedNumberOfValueTuples()); 
					} else {
						strToWrite = new DecimalFormat("#,###").format(row.numberOfValueTuples); 
					}
					writer.write(String.format("<td><center>%s</font></center></td>",strToWrite));
				}
				writer.write(String.format("</tt></tr>"));
				writer.newLine();
			}

			writer.write("</table>"); //$NON-NLS-1$
			writer.write("<br>"); //$NON-NLS-1$

			writer.flush();
		}
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public Map<Status, List<String>> getProblems() {
		return problems;
	}

	/**
	 * Lists are cleared but their keys kept, so repeated calls do not pile up messages; an empty
	 * name and an empty set each force ERROR before requirement statuses are merged.
	 */
	Status validate() {
		if (model == null) {
			throw new RuntimeException("Model should be defined");
		}
		for (List<String> problemsSet : problems.values()) {
			problemsSet.clear();
		}

		status = Status.VALID;

		if ((this.name == null) || (this.name.length() == 0)) {
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Coverage requirements name may not be empty"); //$NON-NLS-1$
		}
		checkEmpty();

		for (CoverageRequirement req : requirements) {
			// Status.updateStatus folds each requirement's result into the running status, and its
			// messages are appended under the same status key.
			status = Status.updateStatus(status, req.validate());
			for (Map.Entry<Status, List<String>> problemsEntry : req.problems
					.entrySet()) {
				problems.get(problemsEntry.getKey()).addAll(
						problemsEntry.getValue());
			}
		}
		return status;
	}

	/**
	 * Protected so a subclass can change or drop the rule that an empty set is an error.
	 */
	protected void checkEmpty() {
		if (this.isEmpty()) {
			status = Status.ERROR;
			problems.get(Status.ERROR).add("No coverage requirements defined for coverage requirements alternative "+name);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public CartesianProductModel getModel() {
		return model;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static String getXMLNodeName() {
		return COVERAGE_REQS_NODE;
	}

	/**
	 * Saves this coverage requirements to the passed XML.
	 * 
	 * @param parentElem
	 *            parent XML element
	 * @param doc
	 *            the containing document
	 * @param renameData
	 *            for renaming names
	 */
	public void toXml(Element parentElem, Document doc, RenameData renameData) {
		// Writes the attribute names the XML constructor reads, so saved output can be loaded back
		// into an equal set.
		Element reqsElem = doc.createElement(getXMLNodeName());
		reqsElem.setAttribute(COVERAGE_REQS_NAME, name);
		reqsElem.setAttribute(COVERAGE_REQS_DESCRIPTION, description);

		for (CoverageRequirement req : requirements) {
			reqsElem.appendChild(req.toXml(doc, renameData));
		}
		parentElem.appendChild(reqsElem);
	}
	/**
	 * Raises the status through Status.updateStatus; the message stays until the next validate()
	 * clears the lists.
	 */
	public void addProblem(Status problemStatus, String problemStr) {
		problems.get(problemStatus).add(problemStr);
		this.status =Status.updateStatus(status, problemStatus);
	}

	public static CoverageRequirements createSingleRequirement(int goal,
			List<String> attrNames, CartesianProductModel model) {
		// The result holds exactly one requirement with the given goal over the named attributes.
		CoverageRequirement singleReq = new CoverageRequirement(goal, attrNames, model);
		return new CoverageRequirements(singleReq, model);
	}

	public void removeAttributeFromCoverageRequirements(CartesianProductAttribute attr) {
		for (CoverageRequirement req : requirements) {
			req.removeAttributeFromRequirement(attr);
		}
	}

	public void renameAttribute(String oldName, String newName) {
		for (CoverageRequirement req : requirements) {
			req.renameAttribute(oldName, newName);
		}
	}
	
	public Collection<String> getParticipatingAttributes() {
		// A set collapses attribute names shared by several requirements, so each name appears
		// once, in no defined order.
		Set<String> participatingAttrNames = new HashSet<String>();
		for (CoverageRequirement req : requirements) {
			participatingAttrNames.addAll(req.attributeNames);
		}
		return participatingAttrNames;
	}

	public void modifyWithRenamedAttributes(Map<String, CartesianProductAttribute> renamedAttributes) {
		for (CoverageRequirement req : requirements) {
			req.modifyWithRenamedAttributes(renamedAttributes);
		}
	}
	
	/**
	 * Equality compares only the requirement lists, in order; name, description and status are
	 * ignored, and getClass() keeps a subclass instance unequal to a base instance.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		
		return this.requirements.equals(((CoverageRequirements)o).requirements);
	}

	@Override
	public int hashCode() {
		// Hashes the same list equals() compares, keeping the two consistent.
		return requirements.hashCode();
	}
}
