/*
 * Checks the order that CrossingCounter's comparators give the edges at one node, in both
 * directions. Some edges go to ordinary nodes of the next layer, and some go in pairs that reach
 * another node of the same layer through a temporary node. The east pass and the west pass must
 * yield the same string.
 */
package layout.layered;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import layout.base.Edge;
import layout.base.Graph;
import layout.base.Node;

class CrossingCounterTest {

    /**
     * Node 2 of the layer [0 1 2 3 4] has edges to nodes 5 and 6 of the next (or previous) layer
     * and same-layer edges, through temporary nodes, to 0, 1, 3 and 4.
     */
    @Test
    void edgesToTemporaryNodesFlankTheOthersFurthestFarNodeFirst() {
        for (boolean east : new boolean[] {true, false}) {
            Graph g = new Graph();
            Node[] n = new Node[11];
            // Nodes 7 to 10 are the temporary nodes, marked by layer -1; 5 and 6 sit at positions
            // 0 and 1 of layer 1.
            int[] layerOf = {0, 0, 0, 0, 0, 1, 1, -1, -1, -1, -1};
            int[] position = {0, 1, 2, 3, 4, 0, 1, -1, -1, -1, -1};

            for (int i = 0; i < n.length; ++i) {
                n[i] = g.addNode();
            }

            // Edges are added in the order 6, then temporaries for 3, 0, 4, 1, then 5, so the
            // expected order must come from the comparator, not from insertion.
            link(g, east, n[2], n[6]);

            int[] far = {3, 0, 4, 1};

            for (int k = 0; k < far.length; ++k) {
                link(g, east, n[2], n[7 + k]);
                link(g, east, n[far[k]], n[7 + k]);
            }

            link(g, east, n[2], n[5]);
            int m = g.edgeCount();
            CrossingCounter counter = CrossingCounter.create(g, null, null, layerOf, position,
                    new byte[m], new int[m], new byte[m], new int[m], (byte) 1, (byte) 0);
            String order = "";
            if (east) {
                n[2].setEastComparator(counter.order(true));
                for (Edge e = n[2].firstEast(); e != null; e = e.nextOut()) {
                    // The temporary node has exactly two edges, so the one after e, or before it
                    // when e is last, is the partner from the far node.
                    Edge partner = e.nextIn() == null ? e.wrapIn() : e.nextIn();
                    order += layerOf[e.target().index()] < 0 ? "~" + partner.source().index() : e.target().index();
                }
            } else {
                n[2].setWestComparator(counter.countOrder(false));
                for (Edge e = n[2].firstWest(); e != null; e = e.nextIn()) {
                    Edge partner = e.nextOut() == null ? e.wrapOut() : e.nextOut();
                    order += layerOf[e.source().index()] < 0 ? "~" + partner.target().index() : e.source().index();
                }
            }

            assertEquals("~1~056~4~3", order);
        }
    }

    /** An edge x -> y on the east side, y -> x on the west side. */
    private static void link(Graph g, boolean east, Node x, Node y) {
        if (east) {
            g.addEdge(x, y);
        } else {
            g.addEdge(y, x);
        }
    }

}
