/*
 * Checks how Graph renumbers nodes and edges on removal, how edges are reordered in a node's east
 * (outgoing) and west (incoming) lists, and how Layer relinks its cells; the east and west helpers
 * turn such a list into a string of edge indices.
 */
package layout.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class GraphTest {

    private static String east(Node node) {
        String s = "";
        for (Edge e = node.firstEast(); e != null; e = e.nextOut()) {
            s += e.index();
        }
        return s;
    }

    private static String west(Node node) {
        String s = "";
        for (Edge e = node.firstWest(); e != null; e = e.nextIn()) {
            s += e.index();
        }
        return s;
    }

    @Test
    void removalsMoveLaterIndicesDownAndARemovedEdgeKeepsItsEnds() {
        Graph g = new Graph();
        Node a = g.addNode();
        Node b = g.addNode();
        Node c = g.addNode();
        Edge ab = g.addEdge(a, b);
        Edge bc = g.addEdge(b, c);
        Edge ac = g.addEdge(a, c);
        g.removeEdge(ab);
        assertSame(a, ab.source());
        assertSame(b, ab.target());
        assertEquals("01", bc.index() + "" + ac.index());
        // Removing b takes bc with it, leaving a and c at 0 and 1 and ac as the only edge, now
        // index 0.
        g.removeNode(b);
        assertEquals("0 1 2 1", a.index() + " " + c.index() + " " + g.nodeCount() + " " + g.edgeCount());
        assertEquals("0 0", east(a) + " " + west(c));
        // With a single outgoing edge, wrapOut comes back to the edge itself.
        assertSame(ac, ac.wrapOut());
    }

    @Test
    void moveEdgeGoesBeforeOrAfterItsReferenceOrStaysAgainstItself() {
        Graph g = new Graph();
        Node s = g.addNode();
        Node t = g.addNode();
        Edge e0 = g.addEdge(s, t);
        g.addEdge(s, t);
        Edge e2 = g.addEdge(s, t);
        // With 1, e2 goes before e0 in s's east list; on the west side e2 is its own reference, so
        // it keeps its place.
        g.moveEdge(e2, e0, e2, 1, 0);
        assertEquals("201 012", east(s) + " " + west(t));
        // With 0, e2 goes after e0 in t's west list.
        g.moveEdge(e2, e2, e0, 0, 0);
        assertEquals("201 021", east(s) + " " + west(t));
        // wrapOut and wrapIn give the previous edge, wrapping from first to last: e2 heads 201, so
        // its wrapOut is the last edge, 1.
        assertEquals("1 2", e2.wrapOut().index() + " " + e0.wrapOut().index());
        assertEquals("0 1", e2.wrapIn().index() + " " + e0.wrapIn().index());
    }

    @Test
    void setComparatorsSortsStablyAndLeavesANullSideAlone() {
        Graph g = new Graph();
        Node s = g.addNode();
        Node t = g.addNode();

        for (int i = 0; i < 4; ++i) {
            g.addEdge(s, t);
        }

        // Parity keys 0, 1, 0, 1 sort stably to 0213 on the east side; the null first comparator
        // leaves t's west list as added.
        g.setComparators(null, Comparator.comparingInt(e -> ((Edge) e).index() % 2));
        assertEquals("0213 0123", east(s) + " " + west(t));
    }

    @Test
    void aRemovedCellKeepsItsLinksUntilItIsAppendedAgain() {
        Layer layer = new Layer();
        Cell x = layer.append("x");
        Cell y = layer.append("y");
        Cell z = layer.append("z");
        layer.remove(y);
        assertSame(x, y.prev());
        assertSame(z, y.next());
        assertSame(z, x.next());
        layer.append(y);
        assertSame(z, y.prev());
        assertNull(y.next());
        // detach returns y, the cell appended last, and leaves two cells.
        assertSame(y, layer.detach());
        assertEquals(2, layer.size());
    }

}
