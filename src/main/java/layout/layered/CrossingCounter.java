/*
 * Holds the arrays it is given, without copying them, and builds comparators that read them on
 * every compare call, so a sort sees the values the arrays hold at that moment. EdgeOrder splits a
 * node's edges into three bands: normal edges in the middle, with edges into temporary nodes on
 * either side. A temporary node is told apart by a negative layerOf entry at the other end. The
 * two static comparators order nodes or edges by a value array indexed by their index.
 */
package layout.layered;

import java.util.Comparator;

import layout.base.Edge;
import layout.base.Graph;
import layout.base.Node;

/**
 * Orders the edge lists of the nodes the way CrossingMinimizer reads them when it counts crossings,
 * from arrays that change in place during the run.
 */
public class CrossingCounter {

    private final int[] layerOf;
    private final int[] positionInLayer;
    private final byte[] flipState, flipStateRev;
    private final int[] flipOrder, flipRank;

    private CrossingCounter(int[] layerOf, int[] positionInLayer,
            byte[] flipState, int[] flipOrder, byte[] flipStateRev,
            int[] flipRank) {
        this.layerOf = layerOf;
        this.positionInLayer = positionInLayer;
        this.flipState = flipState;
        this.flipOrder = flipOrder;
        this.flipStateRev = flipStateRev;
        this.flipRank = flipRank;
    }

    /**
     * Keeps the arrays and returns the counter. The graph, layering, infos and the two options are
     * not needed by it.
     */
    public static CrossingCounter create(Graph graph, Layering layering,
            InfoMap infos, int[] layerOf, int[] positionInLayer,
            byte[] flipState, int[] flipOrder, byte[] flipStateRev,
            int[] flipRank, byte option1, byte option2) {
        return new CrossingCounter(layerOf, positionInLayer, flipState,
                flipOrder, flipStateRev, flipRank);
    }

    /**
     * Orders the edges of one node's east list (east true) or west list: first the edges to a
     * temporary node whose far node lies left of the node, then the other edges by the position of
     * their other end, then the edges to a temporary node whose far node lies right of it. Within
     * each temporary group the far node furthest right comes first.
     */
    public Comparator order(boolean east) {
        return new EdgeOrder(east);
    }

    /**
     * The order that the swap tests read, which is the same as order.
     */
    public Comparator countOrder(boolean east) {
        return this.order(east);
    }

    private class EdgeOrder implements Comparator {

        private final boolean east;

        EdgeOrder(boolean east) {
            this.east = east;
        }

        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            // Example on an east list: normal edges to positions 3 and 1, plus a temporary edge
            // whose far node lies to the left, come out as the temporary edge, then position 1,
            // then position 3.
            int band = this.band(e1);
            int c = band - this.band(e2);
            if (c != 0) {
                return c;
            } else if (band != 1) {
                // e2 minus e1 reverses the order, so within a temporary band a far node at 5 sorts
                // before one at 2.
                return positionInLayer[this.farNode(e2).index()]
                        - positionInLayer[this.farNode(e1).index()];
            }

            c = positionInLayer[this.otherEnd(e1).index()]
                    - positionInLayer[this.otherEnd(e2).index()];
            if (c == 0) {
                // ties as in compareUpward and compareDownward: by flip state, then by rank
                byte[] state = this.east ? flipStateRev : flipState;
                int[] rank = this.east ? flipRank : flipOrder;
                c = state[e1.index()] - state[e2.index()];
                if (c == 0) {
                    c = rank[e1.index()] - rank[e2.index()];
                }
            }

            return c;
        }

        /**
         * 1 for an edge between layers; 0 or 2 for an edge to a temporary node whose far node lies
         * left or right of the edge's own node.
         */
        private int band(Edge e) {
            // A negative layerOf entry at the other end marks a temporary node. A far node at the
            // same position as the node itself falls in band 2.
            if (layerOf[this.otherEnd(e).index()] >= 0) {
                return 1;
            }

            Node own = this.east ? e.source() : e.target();
            return positionInLayer[this.farNode(e).index()] < positionInLayer[own
                    .index()] ? 0 : 2;
        }

        private Node otherEnd(Edge e) {
            return this.east ? e.target() : e.source();
        }

        /**
         * The node at the far end of the partner edge, the other edge at e's temporary node.
         */
        private Node farNode(Edge e) {
            if (this.east) {
                // In the temporary node's list the partner is the next edge, or the wrap edge
                // before it when e is last. With two edges at the temporary node, this always
                // gives the other one.
                return (e.nextIn() == null ? e.wrapIn() : e.nextIn()).source();
            }

            return (e.nextOut() == null ? e.wrapOut() : e.nextOut()).target();
        }

    }

    /**
     * Orders nodes by levels[node.index()], lowest first.
     */
    public static class GroupOrderComparator implements Comparator {

        private final int[] levels;

        public GroupOrderComparator(int[] levels) {
            this.levels = levels;
        }

        public int compare(Object o1, Object o2) {
            return this.levels[((Node) o1).index()]
                    - this.levels[((Node) o2).index()];
        }

    }

    /**
     * Orders edges by values[edge.index()], lowest first.
     */
    public static class ByteOrderComparator implements Comparator {

        private final byte[] values;

        public ByteOrderComparator(byte[] values) {
            this.values = values;
        }

        public int compare(Object o1, Object o2) {
            // Byte values subtract within int range, so the difference keeps the right sign.
            return this.values[((Edge) o1).index()]
                    - this.values[((Edge) o2).index()];
        }

    }

}
