/*
 * Subclasses supply visit, and callers set the direction and the order before calling traverse.
 * traverse makes a seen array indexed by node index that lasts for one walk only. walk recurses
 * through firstEast and nextOut, or firstWest and nextIn when reversed, and marks each node before
 * it looks at any neighbour.
 */
package layout.algo;

import layout.base.Edge;
import layout.base.Graph;
import layout.base.Node;

/**
 * A depth-first walk from a root along out-edges, or in-edges when reversed. It reaches each node
 * once, in the order of the edge lists, and hands it to visit with its depth from the root: before
 * the nodes it leads to in preorder, after them otherwise. Nodes it does not reach are not visited.
 */
public abstract class NodeVisitor {

    private boolean reversed;
    private boolean preorder;
    private boolean[] seen;

    public abstract void visit(Node node, int depth);

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public void traverse(Graph graph, Node root) {
        this.seen = new boolean[graph.nodeIndexBound()];
        this.walk(root, 0);
        this.seen = null;
    }

    private void walk(Node node, int depth) {
        // Marking before the loop means an edge that leads back to this node finds it seen and
        // does not recurse again.
        this.seen[node.index()] = true;
        if (this.preorder) {
            this.visit(node, depth);
        }

        for (Edge e = this.reversed ? node.firstWest() : node.firstEast(); e != null;
                e = this.reversed ? e.nextIn() : e.nextOut()) {
            Node next = this.reversed ? e.source() : e.target();
            // A node reached a second time is skipped. In the test graph node 3 is visited once,
            // at depth 2, by the path through 1, and the path through 2 adds nothing.
            if (!this.seen[next.index()]) {
                this.walk(next, depth + 1);
            }
        }

        if (!this.preorder) {
            this.visit(node, depth);
        }
    }

}
