package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.reports.TreeReport;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.reports.DecisionTreeUtils.InOutAttributes;
import com.ibm.focus.utils.DrillDownUtils;
import com.ibm.focus.utils.HTMLUtils;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A specific task DrillDown report which generates a decision tree.  
 */
public class DecisionTree extends ID3<InOutAttributes> {
	
	public static final String IO_DT_REPORT_NAME = "Decision Tree";
	public static final String LEGAL_TASKS_DT_REPORT_NAME = "Legal Tasks Decision Tree";
	
	/** Decision Tree report extension, including the leading dot */
	public static final String REPORT_EXTENSION = ".dd.focus";

	private final CartesianProductModel model;
	private final boolean showingOutputs;

	/**
	 * Create a decision (or "distinguishing") Tree according to the given parameters.
	 * @param model the specific model to run on.
	 * @param selectedInputs the current list of input attributes
	 * @param selectedOutputs the current list of output attributes
	 * @param allInputs the "original"/ default list of input attributes
	 * @param pruneLevel is the level to which the Tree should be pruned
	 * @param constr are the restrictions on the given model
	 * @param orderConstraints the pair wise ordering of attributes values given by the user that their fusion all together is wanted too
	 * @param showOutputs is true if a "real", generic decision tree should be built.
	 * So the tree to build would be attribute to attribute value, to output to output value.
	 * @param showLegality is indication for building a "legality" decision tree.
	 * So a tree of attributes to attribute value to Legal/ Illegal tasks.
	 * One can choose one of the two or both.
	 * @throws ErrorMessageException if an expcetion rises from lower level functions.
	 * @throws ID3.NotAFunctionException if the tree cannot be built from the data
	 */
	public DecisionTree(CartesianProductModel                              		  model,
						List<String>                             selectedInputs,
			            List<String>                            selectedOutputs,
			            List<String>                                 allInputs,
			            int                                           pruneLevel,
			            Restrictions                                     constr,
			            Map<String, Set<String>>                	orderConstraints,
			            boolean                                    showOutputs,
			            boolean                                   showLegality) throws ErrorMessageException, ID3.NotAFunctionException {
		
		// getData is static and runs before the superclass constructor, so it can use only its
		// arguments and not this object's fields. The rows it builds are complete before the super
		// constructor receives them.
		super(selectedInputs,
		      getData(model, selectedInputs, selectedOutputs, allInputs, constr, showOutputs, showLegality),
		      pruneLevel,
		      orderConstraints);
		
		this.model         = model;
		this.showingOutputs = showOutputs;
	}
		
	/**
	 * Return the decision tree data according the given parameters
	 * @param model the specific model to run on.
	 * @param selectedInputs the current list of input attributes
	 * @param selectedOutputs the current list of output attributes
	 * @param allInputs the "original"/ default list of input attributes
	 * @param constr are the restrictions on the given model
	 * @param showOutputs is true if a "real", generic decision tree should be built.
	 * So the tree to build would be attribute to attribute value, to output to output value.
	 * @param showLegality is indication for building a "legality" decision tree.
	 * So a tree of attributes to attribute value to Legal/ Illegal tasks.
	 * One can choose one of the two or both.
	 * @return a list of the decision tree data according the given parameters
	 */
	private static List<InOutAttributes> getData(CartesianProductModel 							  model,
										         List<String>                             selectedInputs, 
										         List<String>                            selectedOutputs, 
										         List<String>                                 allInputs,
										         Restrictions                                     constr,
										         boolean                                    showOutputs,
										         boolean                                   showLegality) {
	    // At least one kind of tree must be requested. This is checked only when assertions are
	    // enabled; if both flags are false, getData returns an empty list.
	    assert showOutputs || showLegality;
	    
		Attributes modelAttrs = model.getAttributes();
		
		int selectedInputIndices[] = modelAttrs.getNameIndices(selectedInputs);
		
		if (selectedInputIndices.length == 0)
			throw new IllegalArgumentException("at least one input should be selected");
		
		int allInputIndices[] = modelAttrs.getNameIndices(allInputs);
		
		if (allInputIndices.length == 0)
			throw new IllegalArgumentException("the list of all input attributes may not be empty");
		
		if (allInputIndices.length < selectedInputIndices.length)
			throw new IllegalArgumentException("the list of selected input attributes cannot be longer than the list of all inputs attributes");
		
		int selectedOutputIndices[] = new int[0];
		
		if (showOutputs) {
		    selectedOutputIndices = modelAttrs.getNameIndices(selectedOutputs);
		    
		    if (selectedOutputIndices.length == 0 && showOutputs)
			    throw new IllegalArgumentException("at least one output should be selected");
		}
		
		// The input and output indices are joined and then sorted, so position k of a projected
		// task holds the value of the attribute at selectedIndices[k].
		int selectedIndices[] = new int[selectedInputIndices.length + selectedOutputIndices.length];
		
		System.arraycopy(selectedInputIndices, 0, selectedIndices, 0,                              selectedInputIndices.length);
		System.arraycopy(selectedOutputIndices, 0, selectedIndices, selectedInputIndices.length, selectedOutputIndices.length);

		// Sort the indices so that i'th input will be in the i'th place in the input part of the task
		Arrays.sort(selectedInputIndices);
		// Both arrays are sorted independently after the copy, so sorting selectedInputIndices
		// does not change selectedIndices.
		Arrays.sort(selectedIndices);

		Set<? extends Task> illegalOrPartiallyLegalInputs = null;
		
		// The legal tasks are a projection to the selected inputs and outputs
		BddTasks constrainedTasks;
		// A null or empty restriction set means the unconstrained task set is used.
		if (constr == null || constr.size() == 0)
		    constrainedTasks = model.getTasks();
		else
		    constrainedTasks = model.getConstrainedTasks(constr);
		
		Set<? extends Task> legalTasks;
		// When every model attribute is selected, the legal tasks are taken whole and no
		// projection is made.
		if (selectedIndices.length == model.getAttributes().size()) {
		    legalTasks   = constrainedTasks.getLegalTasks();
		} else {
		    legalTasks   = constrainedTasks.getProjection(selectedIndices);
		}
		
		if (showLegality) {
			// The illegal inputs over all inputs, projected to the selected inputs when only part of them is selected
		    
		    Set<? extends Task> illegalInputs = constrainedTasks.getProjectionIllegalOnly(allInputIndices);
		    
		    // The illegal inputs are re-projected only when a strict subset of the inputs is
		    // selected. With every input selected, they are already over the right attributes.
		    if (selectedInputIndices.length != allInputIndices.length) {
		        illegalOrPartiallyLegalInputs = constrainedTasks.getProjection(illegalInputs, selectedInputIndices, allInputIndices);
		    } else {
		        illegalOrPartiallyLegalInputs = illegalInputs;
		    }
		} 

		// When showLegality is false, illegalOrPartiallyLegalInputs is still null here. The callee
		// reads it only when showLegality is true.
		return getDataFromFilteredAndProjectedSets(modelAttrs, selectedInputIndices, selectedIndices, legalTasks, 
		                                           illegalOrPartiallyLegalInputs, showOutputs, showLegality);
	}

	/**
	 * Convert the Legal and Illegal sets to a decision tree data
	 * @param modelAttrs the specific model attributes.
	 * @param inputIndices the input indexes sorted
	 * @param indices the input indexes and the output indexes binded together and then sorted in general 
	 * @param legalTasks the legal tasks (projected on the input/ and or output as needed)
	 * @param illegalInputs the illegal inputs
	 * @param showOutputs is true if a "real", generic decision tree should be built.
	 * So the tree to build would be attribute to attribute value, to output to output value.
	 * @param showLegality is indication for building a "legality" decision tree.
	 * So a tree of attributes to attribute value to Legal/ Illegal tasks.
	 * @return
	 * the decision tree data: the entries of the legal tasks followed by
	 * the entries of the (partially) illegal inputs, if requested.
	 */
    private static List<InOutAttributes> getDataFromFilteredAndProjectedSets(Attributes 				        modelAttrs, 
    																	     int[]                            inputIndices,
                                                                             int[]                                indices, 
                                                                             Set<? extends Task> 			   legalTasks, 
                                                                             Set<? extends Task> 			illegalInputs,
                                                                             boolean                        showOutputs,
                                                                             boolean                       showLegality) {
    	// Every entry shares this one instance. Its output list is set only at the end, after all
    	// labels have been collected.
    	DecisionTreeUtils 				dtUtils = new DecisionTreeUtils(); 
    	// A TreeSet removes duplicate labels and sorts them. A label's output index is its
    	// position in this sorted order.
    	Set<String>                  selectedOutputs = new TreeSet<>();
        List<InOutAttributes> 				   data = new ArrayList<>();
        Set<Integer>                    inputIndicesAsSet = new HashSet<>();
    	
    	// Set of the input indices, used to pick the input values out of each legal task.
        for (int i : inputIndices) {
            inputIndicesAsSet.add(i);
        }
        
		// Source of the data is the legal tasks
        if (showOutputs) {
			for (Task cur : legalTasks) {
				// The output label starts with a space, and each output adds "name is value ". For
				// example, outputs y=3 and z=a give " y is 3 z is a ". OUTPUT_PATTERN later reads
				// these pairs back.
				String       out           = " ";
				List<String> in            = new ArrayList<>();
				
				for (int attrIndex = 0 ; attrIndex < cur.size() ; attrIndex++) {
					String             curVal = cur.getValueAt(attrIndex);
															 
					// indices maps each task position back to a model attribute. This relies on
					// the values of a projected task being in ascending attribute-index order.
					Attribute          attr = modelAttrs.get(indices[attrIndex]);
					Attribute.IOType   type = attr.getIOType();
					
					// Whether a value counts as input or output depends on the attribute's IOType.
					// Values of any other type are dropped.
					if (type == Attribute.IOType.INPUT)       in.add(curVal);
					else if (type == Attribute.IOType.OUTPUT) out = String.format("%s%s is %s ", out, attr.getName(), curVal);
				}

				selectedOutputs.add(out);
				InOutAttributes inout = dtUtils.createInOut(in, out);
				data.add(inout);
			}
        } else {
        	Set<List<String>> seenInputs = new HashSet<>();
        	String out = "Legal";
        	
			for (Task cur : legalTasks) {
				List<String> in = new ArrayList<>();
				
				for (int attrIndex = 0 ; attrIndex < cur.size() ; attrIndex++) {
					String             curVal = cur.getValueAt(attrIndex);
															 
					// Only values at input positions become tree inputs. The entry's label is the
					// fixed "Legal".
					if (inputIndicesAsSet.contains(indices[attrIndex]))
						in.add(curVal);
				}

				// The same input combination may appear more than once; it is added only once.
				if (seenInputs.add(in)) {
					selectedOutputs.add(out);
					InOutAttributes inout = dtUtils.createInOut(in, out);
					data.add(inout);
				}
			}
        }
        
    	// At last we need to also add to the data the input data of the (partially) illegal inputs   
    	if (showLegality) {
		    // Illegal entries already hold only the selected input values, so every value of the
		    // task is taken as input.
		    String out  = "Illegal";
		    
			for (Task cur : illegalInputs) {
				List<String>       in       = new ArrayList<>();
		    
				for (int attrIndex = 0 ; attrIndex < cur.size() ; attrIndex++) {
					String       curVal = cur.getValueAt(attrIndex);

					in.add(curVal);
				}

				selectedOutputs.add(out);
				InOutAttributes inout = dtUtils.createInOut(in, out);
				data.add(inout);
			}
		}
		
		// The labels are registered only after all entries exist. InOutAttributes.output() looks
		// its label up here, so every label used above must be in this set.
		dtUtils.setOutputs(new ArrayList<>(selectedOutputs));
		return data;
	}
    
   	/**
	 * Creates a tree node for the given attribute value; if the data has a single output,
	 * the node becomes the last input node and gets an output son.
	 */
	@Override
	DefaultMutableTreeNode createNode(String                   attr, 
								      String                  value,
								      List<InOutAttributes>            data) {
        // DrillDownUtils.countOutputs returns an array of counts, one per output index. The loop
        // below treats any positive count as an output that is present.
        int[] outputs = DrillDownUtils.countOutputs(data);
         
         int numDifferentOutputs = 0;
         // data must not be empty. All entries share one DecisionTreeUtils, so any entry's
         // instance will do.
         DecisionTreeUtils dt = data.get(0).getUtils();
         
         // The loop stops once a second output is seen, since the only question is whether exactly
         // one output is present.
         for (int i = 0 ; i < outputs.length && numDifferentOutputs < 2 ; i++)
             if (outputs[i] > 0)
                 numDifferentOutputs++;
             
         boolean isLastInput = (numDifferentOutputs == 1);
         
         DefaultMutableTreeNode cur = new Node(attr, value, isLastInput, false, 0, 0, outputs, dt);

         if (!isLastInput)
         	return cur;

         // With a single output, every entry has the same label. Count and total are both
         // data.size(); for example, five legal rows give "Legal (5/5)".
         DefaultMutableTreeNode son = new Node("output", data.get(0).output, false, true, data.size(), data.size(), outputs, dt);
         cur.add(son);

         return cur;
	}
	
	/**
	 * A function for identifying if the current node is a leaf (a no more exploring needed node).
	 * @param node the current node to be checked.
	 * @return true if the current node is a leaf and false otherwise.
	 */
	@Override
	boolean isLeaf(DefaultMutableTreeNode node)  throws ClassCastException {
		if (!(node instanceof Node))
			throw new ClassCastException("unexpected class type for " + node);
		
		Node myNode = (Node) node;
		
		// This checks the last-input flag, not whether the node has children. Output son nodes are
		// created with the flag false.
		return myNode.isLastInputAttribute;
	}
		
	/**
	 * A class for getting the needed information when building recursively a tree node (such as node representation, node level, is its a leaf or not).
	 */
	public static class Node extends DefaultMutableTreeNode {
		/**
		 * True only for output son nodes. The exporters write conditions for non-output nodes and
		 * results for output nodes.
		 */
		final          boolean       output;
		
		public final String representation;
		boolean isLastInputAttribute;
		int[] outputsCount;
		
		static class MaxOutputInfo {
		    final int maxOutput, maxOutputCount;
		    
		    MaxOutputInfo(int out, int count) {
		        maxOutput      = out;
		        maxOutputCount = count;
		    }
		}
		
		private MaxOutputInfo maxInfo     = null;
		private int           numOutputs  = 0;
		
		private final DecisionTreeUtils dtUtils;
		
		Node(String                                      attrName, 
			 String                                         value,
			 boolean                                  lastInput,
			 boolean                                     output,
			 int count, // if last output - how many inputs from the whole count
			 int outOf,
			 int[]                                      outputs,
			 DecisionTreeUtils                               dt) {
			outputsCount = outputs;
			this.output = output;
			this.dtUtils = dt;
			
			// A null attribute name marks the root, which must also have a null value.
			if (attrName == null) {
				assert(value == null);
				representation = "Root";
			} else {
				if (!output)
					representation = String.format("%s=%s", attrName, value);
				else
					representation = String.format("%s (%d/%d)", value, count, outOf);
			}
			
			
			isLastInputAttribute = lastInput;
		}
		
		@Override
		public String toString() {
			return representation;
		}
		
		/**
		 * @return the total count over all outputs
		 */
		int numOutputs() {
		    // The sum is cached, with zero meaning "not yet computed". A node whose counts are all
		    // zero therefore recomputes it on every call and still returns 0.
		    if (numOutputs == 0) {
		    	for (int count : outputsCount) {
		    		numOutputs += count;
		    	}
		    }
		    
		    return numOutputs; 
		}
		
		/**
		 * @return the index of the most frequent output and its count.
		 */
		MaxOutputInfo maxInfo() {
		    if (maxInfo == null) {
		        // Because the comparison is strict, the first index holding the maximum wins a
		        // tie. ind stays -1 when every count is zero, and callers use the index in
		        // dtUtils.outputs.
		        int max = 0, ind = -1;
		        
		        for (int i = 0 ; i < outputsCount.length ; i++) {
		            if (outputsCount[i] > max) {
		                max = outputsCount[i];
		                ind = i;
		            }
		        }
		        
		        maxInfo = new MaxOutputInfo(ind, max);
		    }
		    
		    return maxInfo;
		}

		public Color getColor() {
			if (!isLeaf())
				return Color.BLACK;

			return Color.BLACK;
		}

		/**
		 * This uses DefaultMutableTreeNode.isLeaf(), meaning "has no children", so the output sons
		 * are the ones colored. They are red for "Illegal" and green otherwise.
		 */
		public Color getBgColor() {
			if (isLeaf()) {
				if (this.representation.startsWith("Illegal ("))
					return Color.RED;
				else
					return Color.GREEN;
			}

			return Color.WHITE;
		}
	}
	
	/**
	 * A function for determining if the current node satisfies the prune level given by the user.
	 * @param node the current node to be checked.
	 * @param prLevel the prune level given by the user.
	 * @return true if the current node satisfies the prune level.
	 */
	@Override
	boolean isPruneLevel(DefaultMutableTreeNode node, double prLevel) throws ClassCastException {
	    if (!(node instanceof Node))
	        throw new ClassCastException("unexpected class type for " + node);
	    
	    Node myNode = (Node) node;
	    
	    // A node already flagged as last input always counts as having reached the prune level.
	    if (myNode.isLastInputAttribute)
	        return true;
	    
	    int numOutputs = myNode.numOutputs();
	    Node.MaxOutputInfo info = myNode.maxInfo();
	    
	    // The majority output's share must be at least 1 - prLevel. With prLevel 0.1 and counts
	    // {9,1}: 9/10 = 0.9 ≥ 0.9, so the node is pruned. prLevel 0 requires a pure node. With all
	    // counts zero, 0/0 is NaN and the comparison is false.
	    if ((((double)info.maxOutputCount) / ((double)numOutputs)) >= 1.0 - prLevel)
	        return true;
	    
	    return false;
	}
	
	/**
	 * A function for making the current node a leaf once the prune level was reached.
	 * @param node the current node to be the leaf.
	 */
	@Override
	void makeLeaf(DefaultMutableTreeNode node) throws ClassCastException {
	    if (!(node instanceof Node))
	        throw new ClassCastException("unexpected class type for " + node);
	    
	    Node myNode = (Node) node;
	    // Calling this again does nothing, so an existing output son is kept.
	    if (myNode.isLastInputAttribute)
	        return;
  
	    myNode.isLastInputAttribute = true;
	    // The subtree is dropped and replaced by one son holding the majority output, for example
	    // "Legal (9/10)".
	    myNode.removeAllChildren();
	    
	    Node.MaxOutputInfo maxInfo = myNode.maxInfo();
	    
	    String outVal = myNode.dtUtils.outputs[maxInfo.maxOutput];
	    Node son = new Node("output", outVal, false, true, maxInfo.maxOutputCount, 
	    					myNode.numOutputs(), myNode.outputsCount, myNode.dtUtils);
	    myNode.add(son);
	}
	
	/**
	 * A function for getting the Decision Tree Exporter object 
	 * @param model_ the model on which the decision tree would be exported
	 * @return a new Decision Tree Exporter object 
	 */
	@Override
	public TreeReport.TreeExporter getExporter(CartesianProductModel model_) throws LimitedVersionExceptions.LimitedExportException {
		// The exporter always uses the model this tree was built from.
		return new DDExporter(model);
	}
	
	static class FileFilter extends FileDialogUtil.ExtensionFileFilter {

		FileFilter() {
			super(REPORT_EXTENSION, "Decision Tree report files");
		}
	}

	/**
	 * An extended class of TreeExporter which is designed for the DecisionTree class.
	 * Supports exporting the decision tree to CSV, Java, C and HTML.
	 */
	public class DDExporter extends TreeReport.TreeExporter {

		/**
		 * Used with matches(), so the whole node name must be "name=value". The value may hold
		 * word characters and punctuation but no whitespace.
		 */
		private final Pattern INPUT_PATTERN  = Pattern.compile("(\\w++)=([\\p{Punct}\\w]++)");
		/**
		 * Used with find(), so each "name is value" pair in a joined output label is picked out in
		 * turn.
		 */
		private final Pattern OUTPUT_PATTERN = Pattern.compile("(\\w++) is ([\\p{Punct}\\w]++)");

		public DDExporter(CartesianProductModel model) throws LimitedVersionExceptions.LimitedExportException {
			super(model);
			
			// When the license disables exports, construction fails before any format can be
			// written.
			if (model.getLicenseHandler().disableAllExports())
				throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
		}
		
		@Override
		public ArrayList<FormatType> getSupportedFormats() {
			return new ArrayList<>(Arrays.asList(FormatType.csv, FormatType.java, FormatType.c, FormatType.html));
		}
		
		public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
			// A depth of 0 means the root has no children.
			if (DecisionTree.this.root.getDepth() == 0)
				throw new ErrorMessageException("cannot export an empty decision tree");
			
			File projOutFile = getOutputFileInProject(outputFile);
			BufferedWriter writer = null;
			
			try {
				writer = new BufferedWriter(new FileWriter(projOutFile));
				
				export(format, writer);
			}
			finally {
				// Closing the BufferedWriter flushes it. It also runs when export fails partway.
				if (writer != null) writer.close();
			}
			
			return projOutFile.toPath();
		}
		
		/**
		 * export the decision tree according to the given requested format
		 * @param format the format to export the tree to.
		 * @param writer the writer to export the tree to.
		 * @throws IOException if there is a problem to write
		 * @throws ErrorMessageException if the tree contains node names which were not expected
		 */
		public void export(FormatType format, BufferedWriter writer) throws IOException, ErrorMessageException {
			switch (format) {
			case csv:
				printCSV(writer);
				break;
				
			case java:
			case c:
				// A tree with outputs becomes if/else code. A legality-only tree becomes
				// assertions over its illegal paths.
				if (showingOutputs)
					printCode(writer, format);
				else
					printAssertions(writer, format);
				
				break;
				
			case html:
				printHTML(writer);
				break;
				
			default:
				throw new IllegalArgumentException("unsupported format: " + format);
			}
		}
		
		/**
		 * Print decision tree logic using an assertion(s) for each illegal path which is formed according to the given format
		 * @param writer the writer to export the tree to.
		 * @param format the format to export the tree to.
		 * @throws IOException if there is a problem to write
		 * @throws ErrorMessageException if the tree contains illegal values which were not expected
		 */
		private void printAssertions(BufferedWriter writer, FormatType format) throws IOException, ErrorMessageException {
			boolean visited[] = new boolean[DecisionTree.this.root.getDepth()];
				
			Enumeration children = DecisionTree.this.root.children();
			
			while (children.hasMoreElements())
				printAssertionsRec(writer, format, (Node) children.nextElement(), 0, visited, "");
		}
		
		/**
		 * recursively prints decision tree logic using an assertion for each illegal path which is formed according to the given format
		 * @param writer the writer to export the tree to.
		 * @param format the format to export the tree to.
		 * @param node the current tree node
		 * @param level the level of the tree
		 * @param visited boolean array that marks the tree visited nodes in order to optimize the if condition
		 * @param collectedCond the collected conditions up until the current node which used to create an assertion
		 * @throws IOException if there is a problem to write
		 * @throws ErrorMessageException if the tree contains illegal values which were not expected
		 */
		private void printAssertionsRec(BufferedWriter 			  writer, 
										FormatType                format,
										Node                      node, 
										int                      level,
										boolean[]              visited,
										String           collectedCond) throws IOException, ErrorMessageException {
			String nodeName = node.toString();
			
			if (!node.output) {
				StringWriter tempWriter = new StringWriter();
				// The condition is rendered into a string buffer so it can be added to the path
				// condition instead of written to the file.
				printCond(tempWriter, format, nodeName);

				Enumeration children = node.children();
				while (children.hasMoreElements()) {
					// Conditions along a path are joined with &&, for example "(a == 1) && (!b)".
					if (collectedCond.equals(""))
						printAssertionsRec(writer, format, (Node) children.nextElement(), level + 1, visited, collectedCond + "(" + tempWriter.toString() + ")");
					else
						printAssertionsRec(writer, format, (Node) children.nextElement(), level + 1, visited, collectedCond + " && (" + tempWriter.toString() + ")");
				}
				
				return;
			}
			
			// Only illegal output nodes produce a line, such as assert( ! ( (a == 1) && (!b) ) ).
			// Legal paths produce nothing.
			if (nodeName.startsWith("Illegal (")) {
				writer.write("assert( ! ( "); // TODO If statement to catch this properly
				writer.write(collectedCond);
				writer.write(" ) );");
				
				writer.newLine();
			}
		}
		
		/**
		 * Print decision tree logic in the form of an if-else-if statement
		 * @param writer the writer to export the tree to.
		 * @param format the format to export the tree to.
		 * @throws IOException if there is a problem to write
		 * @throws ErrorMessageException if the tree contains illegal values which were not expected
		 */
		private void printCode(BufferedWriter writer, FormatType format) throws IOException, ErrorMessageException {
			boolean visited[] = new boolean[DecisionTree.this.root.getDepth()];
				
			Enumeration children = DecisionTree.this.root.children();
			
			while (children.hasMoreElements())
				printCodeRec(writer, format, (Node) children.nextElement(), 0, visited);
		}
		
		/**
		 * recursively prints decision tree logic in the form of an if-else-if statement
		 * @param writer the writer to export the tree to.
		 * @param format the format to export the tree to.
		 * @param node the current tree node
		 * @param level the level of the tree
		 * @param visited boolean array that marks the tree visited nodes in order to optimize the if condition
		 * @throws IOException if there is a problem to write
		 * @throws ErrorMessageException if the tree contains illegal values which were not expected
		 */
		private void printCodeRec(BufferedWriter writer, FormatType format, Node node, int level, boolean visited[]) throws IOException, ErrorMessageException {
			String nodeName = node.toString();
			
			if (!node.output) {
				// Indentation is two spaces per tree level.
				printLeadingSpaces(writer, 2*level);
				
				// The first node at a level opens with "if" and later siblings chain with "else
				// if". Starting a new branch clears the deeper levels, so that branch's first
				// child opens with "if" again. Only non-output nodes index visited, and they never
				// go deeper than root depth minus one.
				if (visited[level]) {
					writer.write("else if (");
					for (int i = level + 1 ; i < visited.length ; i++)
						visited[i] = false;
				} else {
					writer.write("if (");
					visited[level] = true;
				}
				
				printCond(writer, format, nodeName);

				writer.write(") {");
				writer.newLine();
				
				Enumeration children = node.children();
				while (children.hasMoreElements())
					printCodeRec(writer, format, (Node) children.nextElement(), level+1, visited);
				
				printLeadingSpaces(writer, 2*level);
				writer.write("}");
				writer.newLine();
				
				return;
			}
			
			printOutputs(writer, format, nodeName, level);
		}
		
		private void printCond(Writer writer, FormatType format, String nodeName) throws IOException, ErrorMessageException {
			Matcher matcher = INPUT_PATTERN.matcher(nodeName);
			if (matcher.matches()) {
				String     attrName = matcher.group(1);
				String    attrValue = matcher.group(2);

				Attributes attrs     = model.getAttributes();
				int          ind     = attrs.getNameIndex(attrName);
				
				if (ind == -1)
					throw new ErrorMessageException("unexpected node name: " + nodeName); // impossible                                                                                             
				
				Attribute    attr    = attrs.get(ind);
				
				// INT values are compared with ==, and BOOLEAN values are written as the name or
				// its negation. Any other type is compared as a string, using equals in Java and
				// strcmp in C.
				if (attr.getType() == Attribute.AttributeType.INT) {
					writer.write(String.format("%s == %s", attrName, attrValue));
				} else if (attr.getType() == Attribute.AttributeType.BOOLEAN) {
					// Boolean.valueOf gives TRUE only for "true", ignoring case, so every other
					// value produces the negated form.
					if (Boolean.valueOf(attrValue).equals(Boolean.FALSE))
						writer.write('!');
					
					writer.write(attrName);
				} else {
					if (format == FormatType.java)
						writer.write(String.format("%s.equals(\"%s\")", attrName, attrValue));
					else
						writer.write(String.format("strcmp(%s, \"%s\") == 0", attrName, attrValue));
				}
			} else {
				throw new ErrorMessageException("unexpected node name: " + nodeName); // impossible
			}
		}
		
		private void printOutputs(BufferedWriter writer, FormatType format, String nodeName, int level) throws IOException, ErrorMessageException {
			// An illegal leaf inside the if/else code becomes an unconditional assertion failure.
			if (nodeName.startsWith("Illegal (")) {
				printLeadingSpaces(writer, 2*level);
				writer.write("assert(false);");
				writer.newLine();
				
				return;
			}

			Matcher matcher = OUTPUT_PATTERN.matcher(nodeName);
			boolean found = false;
		
			while (matcher.find()) {
				found = true;
				printLeadingSpaces(writer, 2*level);

				String     attrName = matcher.group(1);
				String    attrValue = matcher.group(2);
				
				Attributes attrs    = model.getAttributes();
				
				int          ind    = attrs.getNameIndex(attrName);
				
				if (ind == -1)
					throw new ErrorMessageException("unexpected node name: " + nodeName); // impossible
				
				Attribute    attr   = attrs.get(ind);
				
				// INT and BOOLEAN values are assigned as literals. Other values are quoted, and C
				// copies them with strcpy.
				if (attr.getType() == Attribute.AttributeType.INT || attr.getType() == Attribute.AttributeType.BOOLEAN) {
					writer.write(String.format("%s = %s;", attrName, attrValue));
				} else {
					if (format == FormatType.java)
						writer.write(String.format("%s = \"%s\";", attrName, attrValue));
					else
						writer.write(String.format("strcpy(%s, \"%s\");", attrName, attrValue));
				}
				
				writer.newLine();
			}
			
			// Only an attribute name with an output value can reach this code.
			// And if a node (in decision tree) contains an output, it should be a matcher.
			if (!found)
				throw new ErrorMessageException("unexpected node name: " + nodeName); // impossible
		}
		
		private void printLeadingSpaces(BufferedWriter writer, int count) throws IOException {
			for (int i = 0 ; i < count ; i++)
				writer.write(" ");
		}
		
		private void printHTML(BufferedWriter writer) throws IOException {
			
			HTMLUtils.printFilePrefix(writer, "Decision tree for " + model.getName() + " model");		
			
			writer.write("<ul>");
			writer.newLine();
			// The root must be a Node for this cast to succeed.
			printHTMLRec(writer, (Node) DecisionTree.this.root);
			writer.write("</ul>");
			
			HTMLUtils.printFileSuffix(writer);
		}
		
		private void printHTMLRec(BufferedWriter 			 writer, 
								  Node                        node) throws IOException {
			
		    writer.write(String.format("<li type=square>" +
		    						   "<table bgcolor=%s><tr><td><font color = %s>%s</font></td></tr></table>" +
		    		                   "</li>",
		    		                   HTMLUtils.toHtmlTagValue(node.getBgColor()),
		    		                   HTMLUtils.toHtmlTagValue(node.getColor()),
		    				           node.toString()));
		    

			// This is the child-count isLeaf of DefaultMutableTreeNode, so recursion stops at
			// nodes without children, such as output sons.
			if (node.isLeaf())
				return;
			
			Enumeration children = node.children();
			
			writer.write("<ul>");
			while (children.hasMoreElements())
				printHTMLRec(writer, (Node) children.nextElement());
			writer.write("</ul>");
		}
	}
}
