package layout.layered;

import layout.base.Edge;
import layout.base.Graph;
import layout.base.Node;

/**
 * Adds the temporary edges that stand for an edge while a phase runs. The phase removes them
 * again, with their temporary nodes.
 */
public class EdgeSplitter {

    private final Graph graph;

    public EdgeSplitter(Graph graph) {
        this.graph = graph;
    }

    /**
     * Adds the edge s -> t that stands for e at the end where e starts. The flags tell whether s or
     * t is one of e's own nodes; the new edge is the same either way.
     */
    public Edge attach(Node s, Node t, Edge e, boolean sourceIsEnd,
            boolean targetIsEnd) {
        return this.graph.addEdge(s, t);
    }

    /**
     * Adds the edge s -> t that stands for e at the end where e arrives, as attach does.
     */
    public Edge reroute(Node s, Node t, Edge e, boolean sourceIsEnd,
            boolean targetIsEnd) {
        return this.attach(s, t, e, sourceIsEnd, targetIsEnd);
    }

}
