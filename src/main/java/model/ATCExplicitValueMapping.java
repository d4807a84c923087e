package model;

import exceptions.ErrorMessageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Concrete extension of {@link ATCValueMapping} that refers to an explicit list
 * of concrete values.
 * 
 * A weighted list of concrete values is maintained to be used in mapping the
 * abstract value to the concretes so that the produced values follow the
 * distribution given by the provided weights.
 */
public class ATCExplicitValueMapping extends ATCValueMapping {
	
	
	/**
	 * Weighted list representing various concrete values and their occurrences
	 * in the ATC testplan model.
	 */
	List<WeightedValue> weightedValues;
	/**
	 * Set of range values representing the {@link RangeValue}s that are a
	 * compact representation of ranged elements from
	 * {@link ATCExplicitValueMapping#weightedValues} list.
	 * 
	 * Ranges are not meant for data-model but for presentation only.
	 * ({@link ATCExplicitValueMapping#weightedValues} is the actual
	 * representation of data.)
	 */
	List<RangeValue> rangesSet;

	/**
	 * With a fixed seed, the drawn values repeat from run to run for the same sequence of calls on
	 * an instance.
	 */
	Random r;
	/**
	 * Perfect weighted distribution of the concrete values of the ATC. (This
	 * uses the weights given in
	 * {@link ATCExplicitValueMapping#weightedValues})
	 */
	List<String> perfectDistribution;

	public ATCExplicitValueMapping(String attr, String val,
			List<WeightedValue> weightedConcreteValues,
			List<RangeValue> valueRagesSet) {
		super(attr, val);
		this.weightedValues = weightedConcreteValues;
		this.rangesSet = valueRagesSet;
		r = new Random(1234);
	}

	public ATCExplicitValueMapping(String attr, String val) {
		this(attr, val, new ArrayList<WeightedValue>(),
				new ArrayList<RangeValue>());
	}

	public ATCExplicitValueMapping(Element valMappingElem) {
		super(valMappingElem);

		r = new Random(1234);
		// Retrieve the list of weighted concrete values
		this.weightedValues = new ArrayList<WeightedValue>();
		this.rangesSet = new ArrayList<RangeValue>();
		// Children other than the two named elements, such as text or comments, are skipped. toXML
		// writes ranged members only as ranged-value elements, so addRangeValue is what restores
		// their expanded entries.
		for (Node node = valMappingElem.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeName().equals("weighted-value")) {
				weightedValues.add(new WeightedValue((Element) node));
			} else if (node.getNodeName().equals("ranged-value")) {
				addRangeValue(new RangeValue((Element) node));
			}
		}
	}

	/**
	 * {@link ATCExplicitValueMapping} implements a method to retrieve the
	 * complete set of concretes.
	 * 
	 * @return the set of all concrete values
	 */
	public Set<String> getAllConcretes() {
		Set<String> concreteSet = new HashSet<>();
		for (WeightedValue weightedValue : weightedValues) {
			concreteSet.add(weightedValue.value);
		}
		return concreteSet;
	}

	/**
	 * The distribution is built once and cached, and every mutator resets it to null. For example,
	 * weights 2, 4 and 6 have a GCD of 2, which gives a list of 1+2+3 = 6 entries.
	 */
	private void computePerfectDistribution() {
		if (perfectDistribution == null) {
			// make perfect distribution
			int weightsGCD = computeWeightsGCD();
			int totalWeights = 0;
			for (WeightedValue val : weightedValues) {
				totalWeights += val.getWeight();
			}
			// Dividing by the GCD keeps the list as short as possible while preserving the weight
			// ratios.
			totalWeights = totalWeights / weightsGCD;
			perfectDistribution = new ArrayList<String>(totalWeights);
			for (WeightedValue val : weightedValues) {
				for (int i = 0; i < val.getWeight() / weightsGCD; i++)
					perfectDistribution.add(val.getValue());
			}
		}
	}

	@Override
	public List<String> getConcreteValues(int concreteValuesCount) {
		// This returns null, not an empty list, when no concrete values are defined.
		if (weightedValues.isEmpty()) {
			return null;
		}
		List<String> concreteValues = new ArrayList<String>(
				concreteValuesCount);
		computePerfectDistribution();

		int totalWeights = perfectDistribution.size();
		// For example, a count of 7 with a list size of 3 gives n = 2 full copies (6 values in
		// exact proportion) plus m = 1 value from a shuffled copy. Only the remainder departs from
		// exact proportion.
		int n = concreteValuesCount / totalWeights;
		for (int i = 0; i < n; i++) {
			concreteValues.addAll(perfectDistribution);
		}
		// The full copies are shuffled before the remainder is appended, so the remainder values
		// always sit at the tail.
		Collections.shuffle(concreteValues, r);
		int m = concreteValuesCount % totalWeights;
		if (m > 0) {
			List<String> copy = new LinkedList<String>(perfectDistribution);
			Collections.shuffle(copy, r);
			concreteValues.addAll(copy.subList(0, m));
		}
		assert (concreteValues.size() == concreteValuesCount);

		return concreteValues;
	}

	/**
	 * Returns a random concrete value drawn from the weighted distribution, or
	 * the abstract value if no concrete values are defined.
	 */
	@Override
	public String getConcreteValue() {
		if (weightedValues.isEmpty()) {
			return getAbstractValue();
		}
		computePerfectDistribution();

		// A uniform pick over the distribution list gives each value a probability proportional to
		// its weight.
		return perfectDistribution.get(r.nextInt(perfectDistribution.size()));
	}

	/**
	 * Appends a weighted value to the list of weighted values with its initial
	 * weight set to {@link WeightedValue#DEFUALT_WEIGHT}.
	 * 
	 * @param value
	 *            the value to be added
	 */
	public void addWeightedValue(String value) {
		weightedValues.add(new WeightedValue(value));
		// The cache is invalidated so the new entry takes part in the next draw.
		perfectDistribution = null;
	}

	/**
	 * Appends a weighted value to the list of weighted values with the
	 * specified weight.
	 * 
	 * @param value
	 *            the value to be added
	 * @param weight
	 *            the weight of the added value
	 */
	public void addWeightedValue(String value, int weight) {
		weightedValues.add(new WeightedValue(value, weight));
		perfectDistribution = null;
	}

	/**
	 * Adds the given or specified {@link RangeValue} range values set to this
	 * value mapping.
	 * 
	 * @param rangeValue
	 *            the rangeValue to be appended in the {@link #rangesSet}.
	 *            Values in the range are flattened in the
	 *            {@link #weightedValues}
	 */
	public void addRangeValue(RangeValue rangeValue) {
		rangesSet.add(rangeValue);
		// rangeValue is not null and validated
		List<String> values = rangeValue.getValues();
		for (String val : values) {
			weightedValues
					.add(new WeightedValue(val, rangeValue.weight.intValue()));
		}
		perfectDistribution = null;
	}

	/**
	 * Precondition: weightedValues is not empty, because get(0) is read. For example, the GCD of
	 * {4, 6} is 2.
	 */
	private int computeWeightsGCD() {
		Set<Integer> weights = new HashSet<Integer>();
		// extract all weight values
		for (WeightedValue val : weightedValues) {
			weights.add(val.getWeight());
		}
		// compute Greatest Common Divisor of the weights
		int weightsGCD = weightedValues.get(0).getWeight();
		for (int weight : weights) {
			weightsGCD = gcd(weightsGCD, weight);
		}
		return weightsGCD;
	}

	/**
	 * Euclid's algorithm. gcd(a, 0) = a, and x + y works because one of them is zero when the loop
	 * ends.
	 */
	private static int gcd(int a, int b) {
		int x = a, y = b;
		while ((x != 0) && (y != 0)) {
			int c = x;
			x = y;
			y = c % y;
		}
		return (x + y);
	}

	/**
	 * 
	 * @return the {@link #weightedValues} values in a different WeightedValue
	 *         list to be used for the presentation. This list will take into
	 *         account the ranges and represent the ranged values in the
	 *         suggested min-max range notation.
	 * @param includeRanges
	 *            if set to true, this function will include in the object it
	 *            returns ranged values. Otherwise, it returns only values
	 *            obtained from expanding the ranged ones.
	 * @throws ErrorMessageException
	 *             if any of the {@link #rangesSet} elements was not correctly
	 *             set.
	 */
	public List<WeightedValue> getConcreteValuesPresentation(
			boolean includeRanges) throws ErrorMessageException {
		// Each range's members must appear consecutively in weightedValues, in the same order as
		// rangesSet, starting at from and stepping by gaps. Non-integer values, and integers that
		// do not start the current range, are passed through unchanged.
		List<WeightedValue> presentList = new ArrayList<WeightedValue>();
		// we assume values & ranges are ordered ascending
		Iterator<WeightedValue> valueIter = weightedValues.iterator();
		ranges: for (RangeValue nextRange : rangesSet) {
			try {
				nextRange.validate();
			} catch (RangeValue.InvalidRangeException e) {
				throw new ErrorMessageException("Error in range for value "
						+ getAbstractValue() + e.getMessage());
			}
			while (valueIter.hasNext()) {
				WeightedValue next = valueIter.next();
				String nextVal = next.getValue();
				int nextInt;
				try {
					nextInt = Integer.parseInt(nextVal);
				} catch (NumberFormatException e) {
					presentList.add(new WeightedValue(next));
					continue;
				}
				// our new value is an integer...
				if (nextInt == nextRange.from) {
					// try to see if next values match the range...

					for (int v = nextRange.from + nextRange.gaps; v <= nextRange.to; v += nextRange.gaps) {
						boolean match = false;
						try {
							match = valueIter.hasNext()
									&& Integer.parseInt(valueIter.next()
											.getValue()) == v;
						} catch (NumberFormatException e) {
						}
						if (!match)
							throw new ErrorMessageException(
									"Value missing for range ["
											+ nextRange.toString()
											+ "] for value "
											+ getAbstractValue());
					}
					// When includeRanges is false, the range's members are left out entirely.
					// toXML relies on this so it does not write them twice.
					if (includeRanges)
						presentList.add(new WeightedValue(nextRange.toString(),
								nextRange.weight.intValue()));
					continue ranges; // next range...
				} else {
					presentList.add(new WeightedValue(next));
				}
			}
			// if we have no elements
			throw new ErrorMessageException("Value missing for range ["
					+ nextRange.toString() + "] for value "
					+ getAbstractValue());
		}
		// add all remaining values
		while(valueIter.hasNext()) {
			// These are the values that come after the last range.
			presentList.add(new WeightedValue(valueIter.next()));
		}
		return presentList;
	}

	/**
	 * Parses the presentation list given as an argument and updates the
	 * underlying {@link ATCExplicitValueMapping#rangesSet} and
	 * {@link ATCExplicitValueMapping#weightedValues}.
	 * <p>
	 * The presentation list may have range values that are in min-max notation
	 * and can list the items discretely.
	 * </p>
	 * 
	 * @param presentationValues
	 *            the values list to be parsed.
	 * @throws ErrorMessageException
	 *             if there is an error message to be shown to the user.
	 */
	public void updateConcreteValuesFromPresentation(
			List<WeightedValue> presentationValues) throws ErrorMessageException {

		// Entries are built into temporary lists so the mapping is left unchanged if any entry
		// throws.
		LinkedList<WeightedValue> tentativeWeightedValues = new LinkedList<WeightedValue>();
		LinkedList<RangeValue> tentativeRanges = new LinkedList<RangeValue>();

		HashSet<String> valuesFound = new HashSet<String>();
		for (WeightedValue value : presentationValues) {
			String val = value.getValue();
			int weight = value.getWeight();

			// Weights must be positive here, which is stricter than the WeightedValue
			// constructor's assert that allows zero.
			if (weight <= 0) {
				throw new ErrorMessageException("weight of value: " + val
						+ " is not positive");
			}

			// A null parse result marks a plain, non-range value.
			RangeValue range = RangeValue.parse(val);
			if (range == null) {
				// value is not a range value

				if (valuesFound.add(val)) {
					tentativeWeightedValues.add(new WeightedValue(val, weight));
				} else {
					throw new ErrorMessageException("Duplicate value: " + val);
				}
			} else {
				// ranged value
				try {
					// validate range and make final updates
					range.validate();
				} catch (RangeValue.InvalidRangeException e) {
					throw new ErrorMessageException(e.getMessage());
				}
				// add all values defined in the range.

				for (int i = range.from; i <= range.to; i += range.gaps) {
					String s = Integer.toString(i);
					// Duplicates are checked across plain and ranged values together, so "5" plus
					// a range containing 5 is rejected.
					if (valuesFound.add(s))
						tentativeWeightedValues.add(new WeightedValue(s, weight));
					else {
						throw new ErrorMessageException("Duplicate value: "
								+ s);
					}
				}
				// The range stores the weight given in the list.
				range.weight = weight;
				tentativeRanges.add(range);
			}
		}
		// Successful finish to this iteration
		setWeightedValues(tentativeWeightedValues);
		setRangesSet(tentativeRanges);
	}

	public void setWeightedValues(List<WeightedValue> weightedVals) {
		this.weightedValues = weightedVals;
		perfectDistribution = null;
	}

	public void setRangesSet(List<RangeValue> ranges) {
		this.rangesSet = ranges;
	}

	/**
	 * Class representing a value that is listed in the vector of concrete
	 * values and its weight compared to the other concrete values.
	 * 
	 * The weight of a value depends on the way the users configure the ATC
	 * mapping. The user can decide to put the weight as a ratio of the
	 * occurrence rate of the value amongst the other values of the ATC mapping.
	 * For example, if a value x should occur twice as much as a value y, his
	 * weight is twice as the weight of y.
	 * 
	 * Each listed value, by default, has a weight of 1.
	 * 
	 */
	public static class WeightedValue {
		private String value;
		public static final Integer DEFUALT_WEIGHT = Integer.valueOf(1);

		private Integer weight;

		public WeightedValue(String value) {
			this(value, DEFUALT_WEIGHT.intValue());
		}

		/**
		 * 
		 * @param val
		 * @param weight
		 *            must not be negative.
		 */
		public WeightedValue(String val, int weight) {
			assert (weight >= 0);
			this.value = val;
			this.weight = Integer.valueOf(weight);
		}

		public WeightedValue(WeightedValue other) {
			this.value = other.value;
			this.weight = other.weight;
		}

		/**
		 * Creates an instance from XML Element representing a weighted
		 * concrete.
		 * 
		 * @param weightedValElement
		 */
		public WeightedValue(Element weightedValElement) {
			this.value = weightedValElement.getAttribute("concreteValue");
			// valueWeight must parse as an integer, otherwise Integer.valueOf throws
			// NumberFormatException.
			this.weight = Integer.valueOf(weightedValElement
					.getAttribute("valueWeight"));
		}

		public String getValue() {
			return value;
		}

		public int getWeight() {
			return weight;
		}

		public void setValue(String val) {
			this.value = val;
		}

		public void setWeight(int w) {
			this.weight = w;
		}

		public void toXML(Element valMappingElem, Document testplanATCDoc) {
			Element weightedValElement = testplanATCDoc
					.createElement("weighted-value");
			weightedValElement.setAttribute("concreteValue", value);
			weightedValElement.setAttribute("valueWeight", weight.toString());
			valMappingElem.appendChild(weightedValElement);
		}

	}

	@Override
	public ATCValueMapping copy(String attr, String val) {
		// The lists are new, but their WeightedValue and RangeValue elements are the same objects,
		// so setWeight on one shows in the other.
		List<WeightedValue> weightedValuesCopy = new LinkedList<ATCExplicitValueMapping.WeightedValue>(
				this.weightedValues);
		List<RangeValue> rangeSetCopy = new LinkedList<RangeValue>(rangesSet);
		return new ATCExplicitValueMapping(attr, val, weightedValuesCopy,
				rangeSetCopy);
	}

	@Override
	public boolean isEmpty() {
		return weightedValues.isEmpty();
	}

	@Override
	protected String getXMLValueMappingElemName() {
		return "ATC-explicit-value-mapping";
	}

	@Override
	public Element toXML(Document testplanATCDoc) throws IOException {
		Element valMappingElem = super.toXML(testplanATCDoc);
		try {
			// Ranged members are left out here and written once as ranged-value elements below. An
			// invalid range is rethrown as an AssertionError.
			for (WeightedValue weightedVal : getConcreteValuesPresentation(false)) {
				weightedVal.toXML(valMappingElem, testplanATCDoc);
			}
		} catch (ErrorMessageException e) {
			// This should never happen
			throw new AssertionError();
		}
		for (RangeValue rangeVal : rangesSet) {
			rangeVal.toXML(valMappingElem, testplanATCDoc);
		}
		return valMappingElem;
	}

}
