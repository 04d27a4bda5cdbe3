/*
 * Checks the CrossingMinimizer phase on small layered graphs. build makes the layers and edges,
 * and run executes the phase between two snapshots, so the phase may only change the order inside
 * layers. crossings then counts the crossings of the resulting order. The tests cover the default
 * and median modes, turning compact off, a run that must end within getTimeLimitMillis, same-layer
 * edges kept only in NodeInfo, group levels and owner blocks.
 */
package layout.layered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import layout.base.Cell;
import layout.base.Edge;
import layout.base.Node;
import layout.base.NodeIterator;
import layout.core.LayeredGraph;
import layout.example.CrossingExample;

class CrossingMinimizerTest {

    private LayeredGraph graph;
    private InfoMap infos;
    private Layering layering;
    private Node[] n;

    /**
     * Layers of the given sizes, numbered on from 0, and edges between them.
     */
    private void build(int[] sizes, int[][] edges) {
        this.graph = new LayeredGraph();
        this.infos = new InfoMap(this.graph);
        this.layering = new Layering(sizes.length);
        // Nodes are numbered on across layers: sizes {3, 3, 3} put 0-2 in layer 0, 3-5 in layer 1
        // and 6-8 in layer 2.
        this.n = new Node[Arrays.stream(sizes).sum()];
        int k = 0;

        for (int i = 0; i < sizes.length; ++i) {
            for (int j = 0; j < sizes[i]; ++j, ++k) {
                this.n[k] = this.graph.addNode();
                this.layering.slot(i).get().addNode(this.n[k]);
            }
        }

        for (int[] e : edges) {
            this.graph.addEdge(this.n[e[0]], this.n[e[1]]);
        }
    }

    /** Runs the phase and checks that the graph and each layer's nodes are as they were. */
    private void run(CrossingMinimizer minimizer) {
        String before = this.snapshot();
        minimizer.run(this.graph, this.layering, this.infos, new EdgeSplitter(this.graph));
        // Equal snapshots mean the node count, every node's and edge's index and ends, and each
        // layer's set of nodes are unchanged, so any nodes or edges added during the phase must be
        // gone again.
        assertEquals(before, this.snapshot());
    }

    private String snapshot() {
        String[] edges = new String[this.graph.edgeCount()];
        StringBuilder s = new StringBuilder(this.graph.nodeCount() + " nodes");

        for (NodeIterator it = this.graph.nodes(); it.hasNext(); it.next()) {
            for (Edge e = it.current().firstEast(); e != null; e = e.nextOut()) {
                edges[e.index()] = e.source().index() + ">" + e.target().index();
            }
        }

        for (Node x : this.n) {
            s.append(' ').append(x.index());
        }

        for (int i = 0; i < this.layering.count(); ++i) {
            int[] layer = this.order(i);
            // Sorting drops the order, which is the one thing the phase may change.
            Arrays.sort(layer);
            s.append(Arrays.toString(layer));
        }

        return s.append(Arrays.toString(edges)).toString();
    }

    private int[] order(int layer) {
        int[] order = new int[this.layering.slot(layer).get().size()];
        int k = 0;

        for (Cell p = this.layering.slot(layer).get().first(); p != null; p = p.next()) {
            order[k++] = ((Node) p.value()).index();
        }

        return order;
    }

    /** An edge a - b that the caller lists in both nodes' NodeInfo and not in the graph. */
    private void addSameLayerEdge(Node a, Node b, boolean reversed) {
        Edge e = this.graph.addEdge(a, b);
        // The edge is the newest, so removing it shifts no other index, and it still reports a and
        // b as its ends.
        this.graph.removeEdge(e);
        this.infos.info(e).setReversed(reversed);
        this.infos.info(a).addEdge(e);
        this.infos.info(b).addEdge(e);
    }

    private int crossings() {
        return CrossingExample.crossings(this.graph, this.layering);
    }

    /** Three layers whose start order has 4 crossings and that can be drawn with none. */
    private void buildTangled() {
        // The edge 1 -> 7 runs from layer 0 to layer 2, past layer 1.
        this.build(new int[] {3, 3, 3}, new int[][] {{0, 5}, {1, 3}, {2, 4}, {3, 7},
            {4, 6}, {5, 8}, {1, 7}});
        assertEquals(4, this.crossings());
    }

    @Test
    void barycenterUntanglesAndKeepsTheGraph() {
        this.buildTangled();
        this.run(new CrossingMinimizer());
        assertEquals(0, this.crossings());
    }

    @Test
    void restartsEndAtTheIterationLimitWhenCrossingsStay() {
        // three nodes each joined to all 100 nodes of the next layer: crossings cannot be avoided,
        // and the restarts sort 100 edges at a node by random keys
        int[][] edges = new int[300][];

        for (int i = 0; i < 300; ++i) {
            // Node 3 + i / 3 takes i % 3 = 0, 1, 2 in turn, so each of the 100 nodes gets one edge
            // from every node of layer 0.
            edges[i] = new int[] {i % 3, 3 + i / 3};
        }

        this.build(new int[] {3, 100}, edges);
        CrossingMinimizer minimizer = new CrossingMinimizer();
        long start = System.currentTimeMillis();
        this.run(minimizer);
        assertTrue(System.currentTimeMillis() - start < minimizer.getTimeLimitMillis());
        // Any two of the 100 nodes have 3 crossing edge pairs, one for each pair of upper nodes,
        // whatever the order: 3 * 4950 = 14850.
        assertEquals(3 * 100 * 99 / 2, this.crossings());
    }

    @Test
    void medianModeUntanglesAndOtherModesThrow() {
        this.buildTangled();
        CrossingMinimizer minimizer = new CrossingMinimizer();
        minimizer.setMode((byte) 1);
        this.run(minimizer);
        assertEquals(0, this.crossings());
        assertThrows(IllegalArgumentException.class, () -> minimizer.setMode((byte) 2));
        // without swaps, the median of n3 must read its same-layer edge to n0 at n0's place
        this.build(new int[] {4, 4}, new int[][] {{1, 4}, {1, 5}, {2, 7}, {2, 6}, {3, 4},
            {3, 7}});
        // Node 0 has no graph edges; the check below needs it next to 3 in layer 0.
        this.addSameLayerEdge(this.n[0], this.n[3], false);
        minimizer.setCompact(false);
        this.run(minimizer);
        String layer = Arrays.toString(this.order(0));
        assertEquals(0, this.crossings(), layer);
        assertTrue(layer.contains("0, 3") || layer.contains("3, 0"), layer);
    }

    @Test
    void sweepsAloneUntangleWithoutCompact() {
        this.buildTangled();
        CrossingMinimizer minimizer = new CrossingMinimizer();
        minimizer.setCompact(false);
        this.run(minimizer);
        assertEquals(0, this.crossings());
    }

    /**
     * A layer [a, c, b] whose c is joined to both nodes of the other layer, a to one and b to the
     * other: without the same-layer edge a - b, c is best in the middle; with it, in the gap after
     * the layer (before it when reversed), c must leave its span.
     */
    @Test
    void sameLayerEdgeKeepsOtherNodesOutOfItsSpan() {
        for (boolean reversed : new boolean[] {false, true}) {
            int first = reversed ? 2 : 0;
            this.build(reversed ? new int[] {2, 3} : new int[] {3, 2}, reversed
                    ? new int[][] {{0, 2}, {0, 3}, {1, 3}, {1, 4}}
                    : new int[][] {{0, 3}, {1, 3}, {1, 4}, {2, 4}});
            // Without reversal this is layer 0, nodes 0 to 2, with 1 joined to 3 and 4; reversed,
            // the three-node layer is layer 1, nodes 2 to 4, and the same-layer edge 2 - 4 is
            // marked reversed.
            this.addSameLayerEdge(this.n[first], this.n[first + 2], reversed);
            this.run(new CrossingMinimizer());
            int[] layer = this.order(reversed ? 1 : 0);
            assertTrue(layer[1] != this.n[first + 1].index(), Arrays.toString(layer));
        }
    }

    @Test
    void groupLevelsStayInBands() {
        this.build(new int[] {4, 3}, new int[][] {{0, 6}, {1, 5}, {2, 4}, {3, 4}, {3, 6}});
        // Nodes with -1 get no group and rank below level 1 in the check, so layer 0 must read 2,
        // then 1 and 3, then 0, and layer 1 must read 5, 6, 4.
        int[] levels = {2, 1, -1, 1, 2, -1, 1};

        for (int i = 0; i < levels.length; ++i) {
            if (levels[i] >= 0) {
                this.infos.info(this.n[i]).setGroup(new NodeGroup(levels[i]));
            }
        }

        this.run(new CrossingMinimizer());

        for (int i = 0; i < this.layering.count(); ++i) {
            int[] layer = this.order(i);
            for (int j = 1; j < layer.length; ++j) {
                assertTrue(levels[layer[j - 1]] <= levels[layer[j]], Arrays.toString(layer));
            }
        }
    }

    /**
     * Two owners and nodes without one, started interleaved: each owner's nodes end up next to each
     * other in every layer, its kind-12 node first and its kind-13 node last.
     */
    @Test
    void ownersStayTogetherWithKinds12And13AtTheEnds() {
        this.build(new int[] {7, 5}, new int[][] {{0, 8}, {1, 7}, {2, 11}, {3, 10},
            {4, 9}, {5, 7}, {6, 11}, {2, 9}});
        String owners = "1212-1212-12";
        // Layer 0 holds owner 1's nodes 0, 2, 5 and owner 2's nodes 1, 3, 6, each block with kind
        // 12 on its first node and kind 13 on its last; nodes 4 and 9 have no owner.
        byte[] kinds = {12, 12, 0, 0, 0, 13, 13, 0, 0, 0, 0, 0};

        for (int i = 0; i < owners.length(); ++i) {
            NodeInfo info = this.infos.info(this.n[i]);
            info.setOwner(owners.charAt(i) == '-' ? null : owners.charAt(i) == '1' ? "one" : "two");
            info.setKind(kinds[i]);
        }

        this.run(new CrossingMinimizer());

        for (int i = 0; i < this.layering.count(); ++i) {
            String line = "";
            for (int x : this.order(i)) {
                // The line marks kind 12 with "[" and kind 13 with "]" around the owner character,
                // so "[111]" is a contiguous block in the required order.
                line += kinds[x] == 12 ? "[" : "";
                line += owners.charAt(x);
                line += kinds[x] == 13 ? "]" : "";
            }

            // Layer 1 has no kind-12 or kind-13 nodes, so only its two 1s and its two 2s must be
            // adjacent.
            String blocks = i == 0 ? ".*\\[111].*" : ".*11.*";
            assertTrue(line.matches(blocks) && line.matches(blocks.replace('1', '2')), line);
        }
    }

}
