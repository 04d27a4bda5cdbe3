/*
 * Steps an index through the graph's own node list, which it holds rather than a copy, so it also
 * sees nodes added while it runs. current reads the entry at that index.
 */
package layout.base;

import java.util.List;

/**
 * A cursor over the nodes of a Graph: hasNext() is true while current() is a node.
 */
public class NodeIterator {

    private final List nodes;
    private int i;

    NodeIterator(List nodes) {
        this.nodes = nodes;
    }

    public boolean hasNext() {
        return this.i < this.nodes.size();
    }

    public Node current() {
        return (Node) this.nodes.get(this.i);
    }

    public void next() {
        ++this.i;
    }

}
