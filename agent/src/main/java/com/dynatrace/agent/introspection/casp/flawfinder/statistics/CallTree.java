/*
 * Counts how often each sequence of method ids has been recorded, as a prefix tree under a root
 * that is never counted. addStackTrace walks one array from the root, creating or reusing one
 * child per id and incrementing each node it passes, so a node's count is the number of arrays
 * that began with the path to it. dumpCallTree prints the tree depth-first into a StringBuilder,
 * one line per node with its count and resolved method, siblings ordered by count and then method
 * id, both descending.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Representation of CallTrees that stores the number of occurrences in each method call prefix.
 *
 * <p>The nodes in dumpCallTree() are sorted by occurrence count, then by method id.
 */
class CallTree {

    private static class Node {

        private final long methodId;
        private int count;
        /**
         * Created on the first addChild; leaves keep null, and getCallers returns an empty set for
         * them.
         */
        private Map<Long, Node> callers;

        Node(long methodId) {
            this.methodId = methodId;
        }

        Node addChild(long methodId) {
            if (callers == null) {
                callers = new HashMap<Long, Node>();
            }
            Node node = callers.get(methodId);
            if (node == null) {
                node = new Node(methodId);
                callers.put(methodId, node);
            }

            node.increment();
            return node;
        }

        Collection<Node> getCallers() {
            if (callers == null) {
                return Collections.emptySet();
            }

            return callers.values();
        }

        void increment() {
            count++;
        }

        int getCount() {
            return count;
        }

        long getMethodId() {
            return methodId;
        }
    }

    /**
     * Root with id 0; addChild never increments the node it is called on, so the root's count
     * stays 0 and it is never printed.
     */
    private final Node top = new Node(0);

    public void dumpCallTree(StringBuilder sb) {
        dumpNodes(top.getCallers(), 1, sb);
    }

    void dumpNodes(Collection<Node> callers, int indentation, StringBuilder sb) {
        if (callers.size() > 1) {
            List<Node> list = new LinkedList<Node>(callers);
            Collections.sort(list, new Comparator<Node>() {
                @Override
                public int compare(Node o1, Node o2) {
                    // The arguments are swapped, giving descending count and, on ties, descending
                    // method id.
                    int result = PrimitiveUtils.compareInt(o2.count, o1.count);
                    if (result != 0) {
                        return result;
                    }
                    return PrimitiveUtils.compareLong(o2.methodId, o1.methodId);
                }
            });
            callers = list;
        }

        for (Node caller : callers) {
            printNode(caller, indentation + 1, sb);
        }
    }

    private void printNode(Node node, int indentation, StringBuilder sb) {
        sb.append(StringUtils.repeat("  ", indentation));
        sb.append(node.getCount()).append(" ").append(Agent.resolveMethodId(node.getMethodId())).append("\n");

        if (!node.getCallers().isEmpty()) {
            dumpNodes(node.getCallers(), indentation + 1, sb);
        }
    }

    /**
     * For example, adding {5, 7} and then {5, 9} leaves node 5 at count 2, with children 7 and 9
     * at count 1 each.
     */
    void addStackTrace(long[] methodIds) {
        Node current = top;
        for (long methodId : methodIds) {
            current = current.addChild(methodId);
        }
    }
}
