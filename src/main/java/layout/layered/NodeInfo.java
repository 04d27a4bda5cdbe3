/*
 * Keeps the same-layer edges as a Layer of cells whose values are Edge objects, so edges() gives
 * the first cell and a walk follows Cell.next. Group and owner start as null and kind starts at 0.
 * InfoMap makes one NodeInfo per node on first lookup.
 */
package layout.layered;

import layout.base.Cell;
import layout.base.Edge;
import layout.base.Layer;

/**
 * What the layout knows of a node beyond the graph: its same-layer edges, its group, its grouping
 * owner and its kind. A same-layer edge joins two nodes of one layer, stays out of the graph and
 * is added to the infos of both its ends.
 */
public class NodeInfo {

    private final Layer edges = new Layer();
    private NodeGroup group;
    private Object owner;
    private byte kind;

    public int edgeCount() {
        return this.edges.size();
    }

    /**
     * The first cell of the list of same-layer edges, or null when there are none.
     */
    public Cell edges() {
        return this.edges.first();
    }

    public void addEdge(Edge edge) {
        // Each call appends a new cell, so adding the same edge twice lists it twice.
        this.edges.append(edge);
    }

    public NodeGroup group() {
        return this.group;
    }

    public void setGroup(NodeGroup group) {
        this.group = group;
    }

    public Object owner() {
        return this.owner;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    /**
     * With grouping on, a node of kind 12 starts its owner's block, one of kind 13 ends it, and
     * neither is swapped.
     */
    public byte kind() {
        return this.kind;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

}
