package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.DrillDownUnit;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.reports.TreeReport;
import com.ibm.focus.utils.DrillDownUtils;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implementation of a ID3-like Tree learning algorithm.
 *
 * @param <T> a class that implements the DrillDownUnit Interface.
 */
public abstract class ID3<T extends DrillDownUnit> extends TreeReport {
	/**
	 * Thrown when a node still needs splitting but no attribute is left to split on.
	 */
	public static class NotAFunctionException extends Exception { };

	/**
	 * <p>
	 * Constructor.<br>
	 * Creates a tree corresponding to the outputs of nodes belonging to the given list using the ID3-like Algorithm, with the given prune level.<br>
	 *
	 * @param id3Data list containing all the outputs belonging to the nodes.
	 * @param pruneLevel prune level is between 0-100 (percent). <br>
	 * The idea behind pruning a tree is that you decide when to stop the growth process by controlling the maximum depth of the tree. <br>
	 * In theory you can always let it grown to meet homogeneous outputs all the way down the tree but the tree tends to be biased into the
	 * training data it was built with. <br>
	 * Furthermore it tends to make the the leafs contain a very small number of outputs (one or so). <br>
	 * If our goal is to produce a tree as small as possible that classifies all the training data correctly we can set pruneLevel to 0. <br>
	 * If, however, we are interested in more generalization in the test data and percentage of test records are correctly classified it can be
	 * one of the other values like 10 or 20. <br>
	 * <b>Tree nodes</b> correspond to attributes of T, <b>Branches</b> correspond to possible values of the corresponding attributes of T, and
	 * the <b>Trees Leafs</b> correspond to the possible outputs of T. <br>
	 * @throws NotAFunctionException If the data isn't a function encapsulation.
	 * @throws ErrorMessageException If the prune level is outside 0-100
	 */
	ID3(List<String> nodeNames, List<T> id3Data, int pruneLevel, Map<String, Set<String>> orderConstraints) throws NotAFunctionException, ErrorMessageException {
		if( pruneLevel < 0 || pruneLevel > 100) {
			throw new ErrorMessageException("Pruning level Should be between 0 and 100");
		}
		// Marks the attributes used on the current path. The array is shared through the recursion
		// and reset on the way back up, so siblings see only their ancestors.
		int[] attrMap = new int[nodeNames.size()];
		this.root = createTreeRec(id3Data, nodeNames, null, null, 0, attrMap, orderConstraints);
		// Level 0 skips pruning. Otherwise the percent becomes a fraction, so 20 gives 0.2.
		if (pruneLevel > 0) {
			pruneTree(this.root, ((double) pruneLevel)/100);
		}
	}

	/**
	 * Create a new node according to the given attribute value, and use the given data to calculate other info regarding creating the node.
	 * @param attrName Attribute name that corresponds to the node.
	 * @param attrValue Attribute value that corresponds to the node.
	 * @param nodeData List of data corresponding to the node.
	 * @return a new tree with a single (root) node.
	 */
	abstract DefaultMutableTreeNode createNode(String attrName, String attrValue, List<T> nodeData);

	/**
	 * Recursive algorithm that builds the tree.
	 * @param data List of data for building the tree.
	 * @param nodeNames Attributes names of the data.
	 * @param attr Attribute name that corresponds to the newly created node.
	 * @param value Attribute value corresponds to the newly created node.
	 * @param depth path length from the root to the node currently being created.
	 * @param attr_marks For internal use, marks (1) the attributes already used on the path from the root.
	 * @param orderConstraints A set of constraints that indicate for attribute a set of attributes that must be its ancestor in the tree.
	 * @return the node created for the given data, with its subtree.
	 * @throws NotAFunctionException If the data isn't a function encapsulation.
	 */
	private DefaultMutableTreeNode createTreeRec(List<T> data, List<String> nodeNames, String attr, String value, int depth, int[] attr_marks, Map<String, Set<String>> orderConstraints) throws NotAFunctionException {
		int best_attr;
		DefaultMutableTreeNode cur = createNode(attr, value, data);
		if (!isLeaf(cur)) {
			int attrCount = nodeNames.size();
			double max_gain = Double.NEGATIVE_INFINITY;
			best_attr = -1;
			for (int i = 0; i < attrCount; i++) {
				boolean unsatisfiedOrderConstr = false;
				// An attribute with order constraints is eligible only once every attribute named
				// in its constraint set is already used on the path.
				if (orderConstraints != null && orderConstraints.containsKey(nodeNames.get(i))) {
					Set<String> constr = orderConstraints.get(nodeNames.get(i));
					for (int j = 0; j < attrCount; j++) {
						if (constr.contains(nodeNames.get(j)) && attr_marks[j] == 0) {
							unsatisfiedOrderConstr = true;
						}
					}
				}
				if (unsatisfiedOrderConstr) {
					continue;
				}
				double gain = getGain(data, i);
				// Gain is computed for every attribute, but only unused ones qualify. The strict
				// comparison keeps the lowest index on ties.
				if (gain > max_gain && attr_marks[i] == 0) {
					max_gain = gain;
					best_attr = i;
				}
			}

			// Every attribute is already on the path or blocked by constraints, yet createNode
			// still reports a non-leaf.
			if (best_attr == -1) {
				throw new NotAFunctionException();
			}
			attr_marks[best_attr] = 1;
			Map<String, List<T>> tasksByValue = DrillDownUtils.partition(data, best_attr);
			for (Map.Entry<String, List<T>> valueTasks : tasksByValue.entrySet()) {
				List<T> sonValueData = valueTasks.getValue();
				DefaultMutableTreeNode son = createTreeRec(
					sonValueData,
					nodeNames,
					nodeNames.get(best_attr),
					valueTasks.getKey(),
					depth + 1,
					attr_marks,orderConstraints);
				cur.add(son);
			}
			// Unmarked so sibling subtrees may split on this attribute again.
			attr_marks[best_attr] = 0;
		}
		return cur;
	}

	/**
	 * Abstract leaf node detection.
	 * @param node the node to check
	 * @return whether the node is a leaf
	 * @throws ClassCastException
	 */
	abstract boolean isLeaf(DefaultMutableTreeNode node) throws ClassCastException;

	/**
	 * Information gain is the entropy before the split minus the size-weighted entropy after it.
	 */
	private double getGain(List<T> data, int column) {
		return getInfo(data) - getInfo(data, column);
	}

	private double getInfo(List<T> data) {
		int total_size = data.size();
		int[] out_info = DrillDownUtils.countOutputs(data);
		double[] prob = new double[out_info.length];
		for (int i = 0; i < prob.length; i++) {
			// With output counts 2 and 2, each probability is 0.5 and the entropy is ln 2, about
			// 0.693. Math.log is the natural log.
			prob[i] = (double)out_info[i] / (double)total_size;
		}

		return entropy(prob);
	}

	private double getInfo(List<T> data, int column) {
		int size = data.size();
		Map<String, List<T>> partition = DrillDownUtils.partition(data, column);

		// With 4 rows split into groups of 3 and 1, the weights are 0.75 and 0.25.
		double result = 0;
		for (List<T> curr_group : partition.values()) {
			double curr_info = getInfo(curr_group);
			int curr_size = curr_group.size();
			double weight = ((double)curr_size) / ((double)size);
			result += weight * curr_info;
		}
		return result;
	}

	// Compute entropy
	private double entropy(double[] p){
		double sum=0.0;

		for(int i =0; i<p.length;i++){
			// Zero probabilities are skipped, since 0 * log(0) is 0 * -Infinity, which is NaN.
			if (p[i] > 0.0)
				sum += p[i] * Math.log(p[i]);
		}
		sum *= -1.0;

		return sum;
	}

	/**
	 * Abstract function for detecting whether the given node conforms to prune levels.
	 * @param node the node to check
	 * @param prLevel prune level between 0 and 1
	 * @return whether the node should be pruned
	 * @throws ClassCastException
	 */
	abstract boolean isPruneLevel(DefaultMutableTreeNode node, double prLevel) throws ClassCastException;

	/**
	 * Once a node is made a leaf, its subtree is not visited.
	 */
	private void pruneTree(DefaultMutableTreeNode node, double prLevel){
		//If tree node is to be pruned, we will make it a leaf node
		if (isPruneLevel(node, prLevel))
		{
			makeLeaf(node);
			return;
		}

		// If tree node should not be pruned we will recursivly go over it
		// children
		Enumeration<?> children = node.children();
		while(children.hasMoreElements())
		{
			pruneTree((DefaultMutableTreeNode)children.nextElement(),prLevel);
		}
	}

	/**
	 * Switch node type to leaf node.
	 * @param node the node to turn into a leaf
	 * @throws ClassCastException
	 */
	abstract void makeLeaf(DefaultMutableTreeNode node) throws ClassCastException;

}
