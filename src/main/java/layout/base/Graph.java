/*
 * Keeps nodes and edges in two array lists whose positions equal the elements' index fields, and
 * builds each node's in and out lists through Node.link and Node.unlink. Adding appends with the
 * next free index. Removing shifts later entries down and rewrites their index, so arrays sized by
 * nodeIndexBound or edgeIndexBound still cover every element. removeNode goes through removeEdge,
 * so both ends' lists and the edge numbering stay consistent.
 */
package layout.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Nodes and directed edges, each numbered from 0 without gaps. A removal moves what was added
 * after it down one index; what was added before keeps its index.
 */
public class Graph {

    private final List nodes = new ArrayList();
    private final List edges = new ArrayList();

    public Node addNode() {
        Node node = new Node(this.nodes.size());
        this.nodes.add(node);
        return node;
    }

    public Edge addEdge(Node source, Node target) {
        Edge e = new Edge(this.edges.size(), source, target);
        this.edges.add(e);
        // Linking after the current last puts the new edge at the end of both lists, so the lists
        // keep the order in which edges were added until they are sorted or moved.
        source.link(Node.OUT, e, source.last[Node.OUT]);
        target.link(Node.IN, e, target.last[Node.IN]);
        return e;
    }

    /**
     * Takes the edge out of the graph. It keeps its source and target.
     */
    public void removeEdge(Edge e) {
        e.source().unlink(Node.OUT, e);
        e.target().unlink(Node.IN, e);
        // index is an int, so this calls List.remove by position. With edges 0 to 3, removing 1
        // renumbers 2 to 1 and 3 to 2.
        this.edges.remove(e.index);

        for (int i = e.index; i < this.edges.size(); ++i) {
            ((Edge) this.edges.get(i)).index = i;
        }
    }

    /**
     * Takes the node and its edges out of the graph.
     */
    public void removeNode(Node node) {
        // removeEdge unlinks the first edge, so first moves on each time until the list is empty.
        // A self-loop leaves both lists during this first loop.
        while (node.first[Node.OUT] != null) {
            this.removeEdge(node.first[Node.OUT]);
        }

        while (node.first[Node.IN] != null) {
            this.removeEdge(node.first[Node.IN]);
        }

        this.nodes.remove(node.index);

        for (int i = node.index; i < this.nodes.size(); ++i) {
            ((Node) this.nodes.get(i)).index = i;
        }
    }

    public NodeIterator nodes() {
        return new NodeIterator(this.nodes);
    }

    public int nodeCount() {
        return this.nodes.size();
    }

    public int edgeCount() {
        return this.edges.size();
    }

    /**
     * One more than the highest node index; equal to nodeCount, as indices have no gaps.
     */
    public int nodeIndexBound() {
        return this.nodes.size();
    }

    /**
     * One more than the highest edge index; equal to edgeCount, as indices have no gaps.
     */
    public int edgeIndexBound() {
        return this.edges.size();
    }

    /**
     * Sorts every node's west edges by westOrder and east edges by eastOrder, stably. A null
     * comparator leaves that side as it is.
     */
    public void setComparators(Comparator westOrder, Comparator eastOrder) {
        for (int i = 0; i < this.nodes.size(); ++i) {
            Node node = (Node) this.nodes.get(i);
            if (westOrder != null) {
                node.setWestComparator(westOrder);
            }

            if (eastOrder != null) {
                node.setEastComparator(eastOrder);
            }
        }
    }

    /**
     * Places e in its source's out list next to outRef and in its target's in list next to inRef:
     * a where of 1 puts it before the reference, 0 after it. A reference that is e itself keeps e
     * where it is in that list.
     */
    public void moveEdge(Edge e, Edge outRef, Edge inRef, int outWhere,
            int inWhere) {
        move(e.source(), Node.OUT, e, outRef, outWhere);
        move(e.target(), Node.IN, e, inRef, inWhere);
    }

    private static void move(Node node, int side, Edge e, Edge ref, int where) {
        if (ref != e) {
            node.unlink(side, e);
            // unlink runs first, so ref.prev already skips e. With where 1 and ref first in its
            // list, prev is null and e goes to the front.
            node.link(side, e, where == 1 ? ref.prev[side] : ref);
        }
    }

}
