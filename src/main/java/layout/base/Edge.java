/*
 * Stores an edge's endpoints and its index in the graph, plus one pair of links per side, so that
 * one object sits in two doubly linked lists at once. Node rewires next and prev. The wrap methods
 * read the owning node's last pointer so that each list can be read as a ring.
 */
package layout.base;

/**
 * A directed edge of a Graph. It stands in the out list (east side) of its source and in the in
 * list (west side) of its target.
 */
public class Edge {

    int index;
    private final Node source, target;
    /**
     * The neighbours of this edge in its source's out list [Node.OUT] and its target's in list
     * [Node.IN].
     */
    final Edge[] next = new Edge[2];
    final Edge[] prev = new Edge[2];

    Edge(int index, Node source, Node target) {
        this.index = index;
        this.source = source;
        this.target = target;
    }

    public int index() {
        return this.index;
    }

    public Node source() {
        return this.source;
    }

    public Node target() {
        return this.target;
    }

    public Edge nextOut() {
        return this.next[Node.OUT];
    }

    public Edge nextIn() {
        return this.next[Node.IN];
    }

    /**
     * The edge before this one in its source's out list, or the last one when this one is first.
     */
    public Edge wrapOut() {
        // Example: in an out list a, b, c, wrapOut of a gives c and wrapOut of b gives a.
        return this.prev[Node.OUT] != null ? this.prev[Node.OUT]
                : this.source.last[Node.OUT];
    }

    /**
     * The edge before this one in its target's in list, or the last one when this one is first.
     */
    public Edge wrapIn() {
        return this.prev[Node.IN] != null ? this.prev[Node.IN]
                : this.target.last[Node.IN];
    }

}
