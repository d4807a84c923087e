package com.ibm.contest.shared.java5;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A directed graph over int nodes. Nodes must be added before edges that use them.
 */
public class Graph {
	/**
	 * {@code from} node to its children
	 */
	private final Map<Integer, Set<Integer>> edges;
	
	/**
	 * Creates a new graph that supports iterating by increasing key order
	 * ({@link TreeMap})
	 */
	public Graph() {
		this(false);
	}

	/**
	 * Insertion order is used for the transposed graph, so that its DFS visits roots in decreasing
	 * finish order.
	 */
	private Graph(boolean insertionOrder) {
		if (insertionOrder) {
			edges = new LinkedHashMap<Integer, Set<Integer>>();
		} else {
			edges = new TreeMap<Integer, Set<Integer>>();
		}
	}

	/**
	 * Add a new node to the graph, which must not already have been added
	 * 
	 * @param node
	 */
	public void addNode(int node) {
		// Re-adding a node replaces its child set with an empty one. Only an enabled assertion
		// reports this.
		if (edges.put(node, new TreeSet<Integer>()) != null) {
			assert false;
		}
	}
	
	/**
	 * {@code to} must have already been added. {@code from} must already 
	 * have been added, but if not an exception will be thrown.
	 *  
	 * @param from
	 * @param to
	 * @return whether the edge didn't already exist 
	 */
	public boolean addEdge(int from, int to) {
		assert edges.get(to) != null; 
		Set<Integer> fromEdges = edges.get(from);
		// Without assertions, a missing from node throws NullPointerException on the next line.
		assert fromEdges != null; 
		return fromEdges.add(to);
	}
	
	public boolean removeEdge(int from, int to) {
		assert edges.get(to) != null; 
		Set<Integer> fromEdges = edges.get(from);
		assert fromEdges != null; 
		return fromEdges.remove(to);
	}
	
	/**
	 * Based on Kosaraju's algorithm.
	 * 
	 * @return unmodifiable collection of strongly connected components
	 * (each component is an unmodifiable set of graph nodes).
	 */
	public Collection<Set<Integer>> getStronglyConnectedComponents() {
		/*
		 * 1. Call dfs to compute decreasing finish times for each node
		 *
		 * 2. Compute the transpose of graph G
		 * Transposing is done by reversing the direction of each edge in G.
		 * Strongly connected components of G are the same as those of the transposed graph
		 * (because if there is a path A to B in G, there is a path B to A in the transposed graph).
		 *
		 * 3. Call dfs on the transposed graph G, visiting nodes in the main loop
         *      in decreasing finish order
		 *
		 * all nodes in one dfs tree are the nodes of 1 strongly connected component. 
		 */
		Map<Integer, Set<Integer>> transposedEdges
                = new HashMap<Integer, Set<Integer>>(edges.size());
		// Every node gets an entry, so nodes without incoming edges still appear in the transposed
		// graph.
		for (Integer n : edges.keySet()) { // fill transposedEdges
			transposedEdges.put(n, new TreeSet<Integer>());
		}
		for (Map.Entry<Integer, Set<Integer>> entry : edges.entrySet()) {
			for (Integer origTo : entry.getValue()) {
				transposedEdges.get(origTo).add(entry.getKey());
			}
		}

        // The constructor runs the full first DFS over this graph.
        Dfs dfs = new Dfs();
		Graph transposedGraph = new Graph(true);
		// Inserting in this order makes the second DFS pick roots by decreasing finish time.
		for (Integer node : dfs.decreasingFinishOrder) {
			Object rv = transposedGraph.edges.put(node, transposedEdges.get(node));
			assert rv == null;
		}
        // Each DFS tree of the transposed graph is one strongly connected component.
        dfs = transposedGraph.new Dfs();

		// Components are listed in the order their roots were reached.
		return Collections.unmodifiableList(dfs.trees);
	}

    private class Dfs {

        /**
		 * Each collection is a set of nodes of one dfs tree;
		 * it's unmodifiable.
         * {@link Set#iterator()} order is unspecified.
		 */
		List<Set<Integer>> trees = new LinkedList<Set<Integer>>();

		/**
		 * Decreasing finish order by dfs.
		 */
		LinkedList<Integer> decreasingFinishOrder = new LinkedList<Integer>();

		/**
		 * Nodes already visited by the dfs.
	     *  
	     *  nodes in trees will also be in visitedNodes
		 */
		Set<Integer> visitedNodes;

		/**
		 * One tree is started for each still-unvisited node, in the map's iteration order.
		 */
		Dfs() {
            this.visitedNodes = new HashSet<Integer>(edges.size());
            for (Map.Entry<Integer, Set<Integer>> entry: edges.entrySet()) {
                Integer node = entry.getKey();
                if (!visitedNodes.contains(node)) {
                    // we found another tree
                    Set<Integer> tree = new HashSet<Integer>();
                    dfsVisit(node, tree);
                    trees.add(Collections.unmodifiableSet(tree));
                }
            }
        }

		/**
		 * Does recursive depth first search from this node.
		 *
		 * nodes will be added to the decreasingFinishOrder FILO queue by order
		 * of decreasing finish time; the visited nodes are stored in curTree
		 *
		 * @param node The root of the dfs search
         * @param curTree
		 */
		void dfsVisit(Integer node, Collection<Integer> curTree) {
            // Each node must be visited exactly once.
            boolean rv = curTree.add(node);
            assert rv;
            rv = visitedNodes.add(node);
            assert rv;

            // recursively visit child nodes
            Collection<Integer> toNodes = edges.get(node);
            // Every child is itself a node, because addEdge requires to to have been added, so
            // get() here is non-null.
            for (Integer toNode : toNodes) {
                if (!visitedNodes.contains(toNode)) {
                    // Recursion depth equals the length of the current DFS path.
                    dfsVisit(toNode, curTree);
                }
            }

            // addFirst at finish time puts the last-finished node at the head of the list.
            decreasingFinishOrder.addFirst(node);
		}
    }

    /**
     * Prints six components in this order: 10; 5 6; 9; 7; 8; 1 2 3 4. Members within a line come
     * in HashSet order.
     */
    public static void main(String[] args) {
        /*

         1 - 2 - 3      9
         |   |   |      |
         4 - - - -      5 - 6 - 7 - 8 */
        Graph g = new Graph();
        g.addNode(1);
        g.addNode(2);
        g.addNode(3);
        g.addNode(4);
        g.addNode(5);
        g.addNode(6);
        g.addNode(7);
        g.addNode(8);
        g.addNode(9);
        g.addNode(10);

        g.addEdge(1, 2);
        g.addEdge(2, 3);
        g.addEdge(3, 4);
        g.addEdge(4, 1);
        g.addEdge(4, 2);

        g.addEdge(5, 6);
        g.addEdge(6, 5);
        g.addEdge(6, 7);
        g.addEdge(7, 8);

        g.addEdge(5, 9);

        Collection<Set<Integer>> components = g.getStronglyConnectedComponents();

        for (Set<Integer> comp: components) {
            System.out.print("component: ");
            for (Integer i : comp) {
                System.out.format("%d ", i);
            }
            System.out.println();
        }
    }
}
