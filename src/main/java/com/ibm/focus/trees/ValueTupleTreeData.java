/*
 * Builds a three-tier tree whose root holds one Level per interaction level (1 to max). Each Level
 * holds one AttrList per attribute-list key, and each AttrList holds ValueTuple leaves. The
 * constructor loads every tuple as existing. newNodes diffs a later input against the tree: it
 * appends new tuples, levels and lists flagged as to-be-added, and flags vanished ones as
 * to-be-removed while leaving them in place so they still show as children. revertToExistingNodes
 * drops the added entries and clears the flags. The inner classes write into the outer willBeAdded
 * and willBeRemoved sets, and their counters feed getNumAdded, getNumRemoved and getNumLeaves.
 */
package com.ibm.focus.trees;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public class ValueTupleTreeData<CombinationNode extends ValueCombination> implements ValueTupleTreeNode {
    /**
     * Groups the tuples of one attribute list; identity and hashing use only the joined attribute
     * string.
     */
    public class AttrList implements ValueTupleTreeNode {
        private final List<ValueTuple> tuples;
        private final List<String> attributes;
        /**
         * Counters accumulate across update calls until removeToBeAdded resets the added and
         * removed counts; Level reads them directly.
         */
        private int numExisting = 0;
        private int numAdded = 0;
        private int numRemoved = 0;
        public final String string;

        /**
         * Registers each tuple in the outer existing or willBeAdded set, chosen by
         * additionalNodes, and joins the attributes with ", ", e.g. [a, b] gives "a, b".
         */
        private AttrList(Map.Entry<List<String>, SortedSet<CombinationNode>> entry, boolean additionalNodes) {
            this.tuples = new ArrayList<>(entry.getValue().size());
            this.attributes = entry.getKey();
            for (CombinationNode tuple : entry.getValue()) {
                ValueTuple vTuple = new ValueTuple(this.attributes, tuple);
                this.tuples.add(vTuple);
                if (!additionalNodes) {
                    existing.add(vTuple);
                } else {
                    willBeAdded.add(vTuple);
                }
            }
            if (additionalNodes) {
                numAdded += entry.getValue().size();
            } else {
                numExisting += entry.getValue().size();
            }
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < this.attributes.size(); j++) {
                if (j > 0) {
                    sb.append(", ");
                }
                sb.append(this.attributes.get(j));
            }
            this.string = sb.toString();
        }

        /**
         * Diffs by ValueTuple equality. With current {x, y} and new {y, z}, x is flagged removed
         * but stays a child, and z is appended and flagged added, giving children x, y, z with one
         * added and one removed.
         */
        private void update(SortedSet<CombinationNode> nodes) {
            Set<ValueTuple> currentTuples = new HashSet<>(tuples.size());
            currentTuples.addAll(tuples);
            Set<ValueTuple> newTuples = new HashSet<>(tuples.size());
            for (CombinationNode node : nodes) {
                newTuples.add(new ValueTuple(this.attributes, node));
            }
            for (ValueTuple tuple : currentTuples) {
                if (!newTuples.contains(tuple)) {
                    willBeRemoved.add(tuple);
                    ++numRemoved;
                }
            }
            for (ValueTuple tuple : newTuples) {
                if (!currentTuples.contains(tuple)) {
                    this.tuples.add(tuple);
                    willBeAdded.add(tuple);
                    ++numAdded;
                }
            }
        }

        /**
         * Used when this attribute list is absent from the new input: flags every tuple, including
         * ones kept from earlier diffs, as removed.
         */
        private void update() {
            for (ValueTuple tuple : this.tuples) {
                willBeRemoved.add(tuple);
            }
            numRemoved += tuples.size();
        }

        /**
         * Walks backwards so each removal does not shift indices not yet visited; tuples flagged
         * removed are kept, since only additions are undone.
         */
        private void removeToBeAdded() {
            int numTuples = this.tuples.size();
            for (int i = numTuples - 1; i >= 0; --i) {
                ValueTuple tuple = this.tuples.get(i);
                if (willBeAdded.contains(tuple)) {
                    this.tuples.remove(i);
                }
            }
            numAdded = 0;
            numRemoved = 0;
        }

        public List<String> getAttributes() {
            return this.attributes;
        }

        public long getNumAdded() {
            return this.numAdded;
        }

        public long getNumRemoved() {
            return this.numRemoved;
        }

        @Override
        public ValueTuple getChild(int idx) {
            return this.tuples.get(idx);
        }

        @Override
        public int getIndexOfChild(Object child) {
            return this.tuples.indexOf(child);
        }

        @Override
        public int getChildCount() {
            return this.tuples.size();
        }

        @Override
        public int hashCode() {
            return this.string.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ValueTupleTreeData.AttrList)) {
                return false;
            }
            return this.string.equals(((AttrList) o).string);
        }

    }

    /**
     * One interaction level; nLeaves tracks the total tuple count across its attribute lists.
     */
    public class Level implements ValueTupleTreeNode {
        public final int interactionLevel;
        private long numExisting = 0;
        private long numAdded = 0;
        private long numRemoved = 0;
        private final List<AttrList> attrLists;
        private long nLeaves;

        private Level(int level, SortedMap<List<String>, SortedSet<CombinationNode>> tuplesOfSize, boolean additionalNodes) {
            this.interactionLevel = level;
            this.nLeaves = 0;
            this.attrLists = new ArrayList<>(tuplesOfSize.size());
            for (Map.Entry<List<String>, SortedSet<CombinationNode>> entry : tuplesOfSize.entrySet()) {
                AttrList attrList = new AttrList(entry, additionalNodes);
                this.attrLists.add(attrList);
                this.nLeaves += attrList.getChildCount();
                if (additionalNodes) {
                    this.numAdded += attrList.numAdded;
                } else {
                    this.numExisting += attrList.numExisting;
                }
            }
        }

        /**
         * The first pass flags attribute lists whose key is missing from the new input; the second
         * pass diffs matching keys and creates lists for unseen keys as added.
         */
        private void update(SortedMap<List<String>, SortedSet<CombinationNode>> tuplesOfSize) {
            for (AttrList attrList : attrLists) {
                if (!tuplesOfSize.keySet().contains(attrList.attributes)) {
                    attrList.update();
                    this.numRemoved += attrList.numRemoved;
                }
            }
            for (Map.Entry<List<String>, SortedSet<CombinationNode>> entry : tuplesOfSize.entrySet()) {
                boolean attrsExist = false;
                for (AttrList attrs : attrLists) {
                    if (entry.getKey().equals(attrs.getAttributes())) {
                        // Subtracts the old child count and adds the new one after update, so
                        // nLeaves reflects appended tuples.
                        this.nLeaves -= attrs.getChildCount();
                        // Attribute-list counters are cumulative, so only the change made by this
                        // update is added to the level totals.
                        int addedBefore = attrs.numAdded;
                        int removedBefore = attrs.numRemoved;
                        attrs.update(entry.getValue());
                        this.nLeaves += attrs.getChildCount();
                        this.numAdded += attrs.numAdded - addedBefore;
                        this.numRemoved += attrs.numRemoved - removedBefore;
                        attrsExist = true;
                        break;
                    }
                }
                if (!attrsExist) {
                    // A key not seen before becomes a wholly added attribute list.
                    AttrList attrList = new AttrList(entry, true);
                    this.attrLists.add(attrList);
                    this.nLeaves += attrList.getChildCount();
                    this.numAdded += attrList.numAdded;
                }
            }
        }

        /**
         * Used when the new input has fewer levels than the tree: every attribute list here is
         * flagged removed.
         */
        private void update() {
            for (AttrList attrLists : attrLists) {
                attrLists.update();
                this.numRemoved += attrLists.numRemoved;
            }
        }

        /**
         * Backwards walk lets empty lists be removed in place; lists created only by newNodes
         * become empty and disappear, and nLeaves is rebuilt from the survivors.
         */
        private void removeToBeAdded() {
            int numAttrLists = this.attrLists.size();
            for (int i = numAttrLists - 1; i >= 0; --i) {
                AttrList attrs = this.attrLists.get(i);
                nLeaves -= attrs.getChildCount();
                attrs.removeToBeAdded();
                int newCount = attrs.getChildCount();
                if (newCount == 0) {
                    this.attrLists.remove(i);
                } else {
                    nLeaves += newCount;
                }
            }
            numAdded = 0;
            numRemoved = 0;
        }

        public long getNumExisting() {
            // Removed tuples still count in numExisting, so they are subtracted, e.g. 10 existing
            // and 3 removed gives 7.
            return this.numExisting - this.numRemoved;
        }

        public long getNumAdded() {
            return this.numAdded;
        }

        public long getNumRemoved() {
            return this.numRemoved;
        }

        public int getNumLeaves() {
            // nLeaves is a long; the count is clamped to fit the int return.
            if (this.nLeaves > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) this.nLeaves;
        }

        @Override
        public AttrList getChild(int idx) {
            return this.attrLists.get(idx);
        }

        @Override
        public int getIndexOfChild(Object child) {
            return this.attrLists.indexOf(child);
        }

        @Override
        public int getChildCount() {
            return this.attrLists.size();
        }

        @Override
        public int hashCode() {
            return interactionLevel;
        }
        @Override
        public boolean equals(Object o) {
            Level other;
            if (o instanceof ValueTupleTreeData.Level) {
                other = (Level) o;
            } else {
                return false;
            }
            if (interactionLevel == other.interactionLevel) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Leaf of the tree; equality uses the attribute list and the combination's values, so distinct
     * combination objects with equal values match in the diff and in the outer sets.
     */
    public class ValueTuple implements ValueTupleTreeNode {
        private final List<String> attributes;
        private final CombinationNode combination;

        private ValueTuple(List<String> attributes, CombinationNode combination) {
            this.attributes = attributes;
            this.combination = combination;
        }

        public CombinationNode getCombination() {
            return combination;
        }

        public List<String> getAttributes() {
            return attributes;
        }

        /**
         * Flags come from membership in the tree-wide sets, so they vanish when
         * revertToExistingNodes clears them.
         */
        public boolean willBeAdded() {
            return willBeAdded.contains(this);
        }

        public boolean willBeRemoved() {
            return willBeRemoved.contains(this);
        }

        /**
         * Leaves have no children (child count 0), so these lookups fail instead of returning a
         * value.
         */
        @Override
        public ValueTupleTreeNode getChild(int idx) {
            throw new java.lang.AssertionError();
        }

        @Override
        public int getIndexOfChild(Object child) {
            throw new java.lang.AssertionError();
        }

        @Override
        public int getChildCount() {
            return 0;
        }

        @Override
        public int hashCode() {
            // Hash combines the same two parts that equals compares.
            return 5*attributes.hashCode() + 7*combination.getValues().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            ValueTuple other;
            if (o instanceof ValueTupleTreeData.ValueTuple) {
                other = (ValueTuple) o;
            } else {
                return false;
            }
            if (attributes.equals(other.attributes) && combination.getValues().equals(other.combination.getValues())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Supplies levels 1 to getMaximalInteractionLevel, each mapping an attribute list to its
     * combinations.
     */
    public interface ValueTupleTreeDataInput<CombinationNode> {
        public int getMaximalInteractionLevel();
        public SortedMap<List<String>, SortedSet<CombinationNode>> getTuplesAtLevel(int level);
    }

    /**
     * Cached sum of level leaf counts, recomputed by updateNumLeaves after each structural change.
     */
    private int numLeaves;
    private Set<ValueTuple> existing = new HashSet<>();
    private Set<ValueTuple> willBeAdded = new HashSet<>();
    private Set<ValueTuple> willBeRemoved = new HashSet<>();
    protected final List<Level> levels;

    public ValueTupleTreeData(ValueTupleTreeDataInput<CombinationNode> input) {
        // Level n is stored at index n-1; the level indexing in newNodes relies on this.
        levels = new ArrayList<>(input.getMaximalInteractionLevel());
        for (int i = 0; i < input.getMaximalInteractionLevel(); ++i) {
            levels.add(new Level(i+1, input.getTuplesAtLevel(i+1), false));
        }
        updateNumLeaves();
    }

    public int getNumAdded() {
        // Sums each level's pending-addition counter.
        int count = 0;
        for (Level level : levels) {
            count += level.numAdded;
        }
        return count;
    }

    public int getNumRemoved() {
        int count = 0;
        for (Level level : levels) {
            count += level.numRemoved;
        }
        return count;
    }

    public int getNumLeaves() {
        return numLeaves;
    }

    private void updateNumLeaves() {
        numLeaves = 0;
        for (Level level : levels) {
            numLeaves += level.getNumLeaves();
        }
    }

    @Override
    public Level getChild(int idx) {
        return this.levels.get(idx);
    }

    @Override
    public int getIndexOfChild(Object child) {
        return this.levels.indexOf(child);
    }

    @Override
    public int getChildCount() {
        return this.levels.size();
    }

    /**
     * Input levels past the current count become added levels, overlapping levels are diffed, and
     * tree levels past the input's maximum are flagged removed. For example, with three tree
     * levels and an input maximum of 2, levels 1 and 2 are diffed and level 3 is flagged.
     */
    public void newNodes(ValueTupleTreeDataInput<CombinationNode> input) {

        for (int i = 0; i < input.getMaximalInteractionLevel(); ++i) {
            if (i >= this.levels.size()) {
                this.levels.add(new Level(i+1, input.getTuplesAtLevel(i+1), true));
            } else {
                this.levels.get(i).update(input.getTuplesAtLevel(i+1));
            }
        }
        for (int i = input.getMaximalInteractionLevel(); i < this.levels.size(); ++i) {
            this.levels.get(i).update();
        }
        updateNumLeaves();
    }

    /**
     * Undoes pending additions and clears all flags, keeping tuples that were flagged removed.
     */
    public void revertToExistingNodes() {
        for (Level level : this.levels) {
            level.removeToBeAdded();
        }
        int numLevels = this.levels.size();
        // Only trailing empty levels are dropped, stopping at the first non-empty one, so the
        // remaining levels keep index n-1 for level n.
        for (int i = numLevels - 1; i >= 0; --i) {
            if (this.levels.get(i).getChildCount() == 0) {
                this.levels.remove(i);
            } else {
                break;
            }
        }
        willBeAdded.clear();
        willBeRemoved.clear();
        updateNumLeaves();
    }

    public boolean hasWillBeAdded() {
        return !willBeAdded.isEmpty();
    }
}
