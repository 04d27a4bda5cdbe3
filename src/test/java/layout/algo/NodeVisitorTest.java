/*
 * Builds a five-node graph and checks the visitor's output in preorder, postorder and reversed
 * preorder, with each visit written as index:depth.
 */
package layout.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import layout.base.Graph;
import layout.base.Node;

class NodeVisitorTest {

    @Test
    void walksDepthFirstOnceEachInPreorderPostorderOrReversed() {
        Graph g = new Graph();
        Node[] n = new Node[5];

        for (int i = 0; i < n.length; ++i) {
            n[i] = g.addNode();
        }

        // 0 -> 1, 0 -> 2, 1 -> 3, 2 -> 3, and 4 -> 1 that no walk from 0 reaches
        int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {4, 1}};

        for (int[] e : edges) {
            g.addEdge(n[e[0]], n[e[1]]);
        }

        // Node 3 is first reached through 1, at depth 2, so the edge 2 -> 3 adds nothing.
        assertEquals("0:0 1:1 3:2 2:1", walk(g, n[0], false, true));
        // Postorder reports each node after everything it leads to, so the root comes last.
        assertEquals("3:2 1:1 2:1 0:0", walk(g, n[0], false, false));
        // Following in-edges from 3 reaches 1, then 0 and 4 through 1's in list, and reaches 2
        // last at depth 1.
        assertEquals("3:0 1:1 0:2 4:2 2:1", walk(g, n[3], true, true));
    }

    private static String walk(Graph g, Node root, boolean reversed, boolean preorder) {
        final StringBuilder s = new StringBuilder();
        NodeVisitor visitor = new NodeVisitor() {
            public void visit(Node node, int depth) {
                s.append(' ').append(node.index()).append(':').append(depth);
            }
        };
        visitor.setReversed(reversed);
        visitor.setPreorder(preorder);
        visitor.traverse(g, root);
        return s.toString().trim();
    }

}
