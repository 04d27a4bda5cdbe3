/*
 * Reorders the nodes inside each layer of a layered graph to lower the number of edge crossings
 * between adjacent layers. run copies the layering into private Layer lists and splits listed
 * edges through temporary nodes, which it marks with negative layerOf entries. It builds a first
 * order by a depth-first traversal, then sweeps outward from random pivot layers, keying nodes by
 * barycenter or median and optionally swapping neighbors. Restarts from random orders run until a
 * time or restart limit, and the position array with the fewest crossings is restored. Positions,
 * edge cells, flip arrays and comparators live in fields set up in run and cleared in its finally
 * block, so the helper methods only work during run.
 */
package layout.layered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import layout.algo.NodeVisitor;
import layout.algo.Profiler;
import layout.base.Cell;
import layout.base.Edge;
import layout.base.Graph;
import layout.base.Layer;
import layout.base.Node;
import layout.base.NodeIterator;
import layout.core.LayeredGraph;
import layout.util.SeededRandom;

/**
 * Implements LayoutPhase through run. All working state lives in instance fields, so two runs on
 * one instance must not overlap.
 */
public class CrossingMinimizer implements LayoutPhase {

    /**
     * Upper bound on restarts after the first improveOrdering pass in run. The restart loop also
     * stops at the deadline or at zero crossings.
     */
    private int maxIterations = DEFAULT_ITERATIONS;
    /**
     * When true, adjacent-node transposition runs inside each pivot sweep (only without grouping,
     * unless alwaysCompact is set) and once more over all layers near the end of run.
     */
    private boolean compact = true;
    /**
     * Lets transposition run inside pivot sweeps and tryPivot even while grouping is enabled.
     */
    private boolean alwaysCompact = false;
    /**
     * Sorts nodes by their float key in positions. It is built once per run as a
     * FloatValueComparator over that array.
     */
    private Comparator valueOrder;
    /**
     * Restart budget in milliseconds, added to the current time to form the deadline in run.
     */
    private long timeLimitMillis = TIME_LIMIT_MILLIS;
    /**
     * Key rule for the sweeps: MODE_BARYCENTER averages neighbor positions and 1 takes their
     * median. setMode accepts only these two values.
     */
    private byte mode = MODE_BARYCENTER;
    /**
     * Float sort key per node index. It is filled by the sweeps or by random restarts and read
     * through valueOrder.
     */
    private float[] positions;
    /**
     * Scratch list of neighbor values for medianPosition. run sizes it from the largest west or
     * east degree it sees, plus two.
     */
    private float[] medianBuffer;
    /**
     * Scratch array indexed by position, used by sortLayer and reorderLayer. It is sized to the
     * graph's node index bound.
     */
    private Node[] tmpNodes;
    /**
     * One standalone cell per edge index. A null value means the edge is not open in the current
     * crossing walk; a non-null value means the cell sits in one of the side lists.
     */
    private Cell[] edgeCells;
    /**
     * Lists of open edges used by countCrossingsBetween. Edges opened from the upper layer go into
     * rightSide and are closed from the lower layer, which passes rightSide as its left list.
     */
    private Layer leftSide, rightSide, sideBuffer, mergeBuffer;
    /**
     * Per-edge states, filled with -2 and handed to the CrossingCounter. A -2 on either edge makes
     * each tie-break in this class skip the state test. The code pairs flipState with comparisons
     * of source positions and flipStateRev with comparisons of target positions.
     */
    private byte[] flipState, flipStateRev;
    /**
     * Per-edge integers paired with the state arrays: flipOrder goes with flipState and flipRank
     * with flipStateRev. Edges with equal states are ordered by these when both values are
     * nonzero.
     */
    private int[] flipOrder, flipRank;
    /**
     * Edge comparators from the CrossingCounter: up and down come from order(), forward and
     * backward from countOrder(). activeUp and activeDown are the pair that totalCrossings
     * installs on the graph.
     */
    private Comparator upOrder, downOrder, forwardOrder, backwardOrder,
            activeUp, activeDown;
    /**
     * Graph being ordered. It is set in run before the counter is built, and reinsertEdges moves
     * edges through it.
     */
    private LayeredGraph graph;
    /**
     * Working copy of each layer's node order, written back into the layering slots at the end of
     * run.
     */
    private Layer[] layers;
    /**
     * Layer index per node index. Temporary nodes of layer i hold -(i + 1), so a negative value
     * marks a temporary node, including those of layer 0.
     */
    private int[] layerOf;
    /**
     * Zero-based position of each node in its layer; temporary nodes hold -1. Every swap and sort
     * keeps these equal to the cell order.
     */
    private int[] positionInLayer;
    /**
     * Group level per node index, -1 for nodes without a group. It is null when detectGroups finds
     * no group above level 0.
     */
    int[] groupLevels;
    int maxGroupLevel;
    /**
     * Orders nodes by group level. It exists only when groupLevels does, and restores group order
     * after the start order and at the end of run.
     */
    Comparator groupComparator;
    /**
     * Grouping support created from the graph in run. When enabled, it replaces plain sorting in
     * the sweeps and restricts which neighbors may swap.
     */
    private Grouping grouping;
    /**
     * NodeInfo per node index, filled only when grouping is enabled. Transposition reads owner and
     * kind from it.
     */
    private NodeInfo[] nodeInfos;
    private static final int DEFAULT_ITERATIONS = 50;
    private static final long TIME_LIMIT_MILLIS = 10000L;
    /**
     * Tally of edges opened within one countUpwardCrossings or countDownwardCrossings call,
     * indexed by state + 2. States -2 to 1 map to slots 0 to 3, and each call resets the tally at
     * its start.
     */
    final int[] flipCounts = new int[4];
    private static final byte MODE_BARYCENTER = 0;

    public CrossingMinimizer() {
    }

    /**
     * Takes effect on the next run, which reads the flag in the sweeps and before returning.
     */
    public void setCompact(boolean enabled) {
        compact = enabled;
    }

    /**
     * Throws IllegalArgumentException for anything but MODE_BARYCENTER or 1. The value selects the
     * key method for both sweep directions.
     */
    public void setMode(byte newMode) {
        if (newMode != MODE_BARYCENTER && newMode != 1) {
            throw new IllegalArgumentException();
        }

        mode = newMode;
    }

    /**
     * Read once per run to set the restart deadline.
     */
    public long getTimeLimitMillis() {
        return timeLimitMillis;
    }

    /**
     * Allocates the four per-edge tie-break arrays, indexed by edge index, and fills both state
     * arrays with -2. CrossingCounter.create receives these same array objects, so whatever it
     * stores in them is what later tie-breaks read.
     */
    private CrossingCounter createCounter(LayeredGraph graph,
            Layering layering, InfoMap infos, int[] positionInLayer,
            int[] layerOf) {
        flipState = new byte[graph.edgeCount()];
        Arrays.fill(flipState, (byte) -2);
        flipOrder = new int[graph.edgeCount()];
        flipStateRev = new byte[graph.edgeCount()];
        Arrays.fill(flipStateRev, (byte) -2);
        flipRank = new int[graph.edgeCount()];

        return CrossingCounter.create(graph, layering, infos,
                layerOf, positionInLayer, flipState, flipOrder, flipStateRev,
                flipRank, (byte) 1, (byte) 0);
    }

    /**
     * Gives every node a random key in positions and installs edge comparators that order edges by
     * the key of their source or of their target.
     */
    private void randomizePositions(Graph graph, SeededRandom rnd) {
        for (NodeIterator it = graph.nodes(); it.hasNext(); it.next()) {
            // nextInt may return negative values; only the relative order of the keys matters to
            // the comparators.
            positions[it.current().index()] = rnd.nextInt();
        }

        graph.setComparators(new Comparator() {
            public int compare(Object o1, Object o2) {
                return Float.compare(positions[((Edge) o1).source().index()],
                        positions[((Edge) o2).source().index()]);
            }

        }, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Float.compare(positions[((Edge) o1).target().index()],
                        positions[((Edge) o2).target().index()]);
            }

        });
    }

    /**
     * Installs activeUp and activeDown on all edges first, because the open-edge walk depends on
     * edge-list order. It then sums the crossings of each adjacent layer pair; with one layer the
     * loop does not run and the result is 0.
     */
    private int totalCrossings() {
        setGraphComparators(graph, activeUp, activeDown);
        int crossings = 0;

        for (int i = layers.length - 1; i > 0; --i) {
            crossings += countCrossingsBetween(layers[i - 1], layers[i]);
        }

        return crossings;
    }

    /**
     * Walks both layers left to right in step, taking one upper node and then one lower node,
     * until either layer runs out, then finishes the other. Each edge is opened at its first end
     * and closed at its second, and closing counts the open edges it passes. The side lists must
     * start empty, hence the clears.
     */
    private int countCrossingsBetween(Layer upper,
            Layer lower) {
        Cell p = upper.first();
        Cell p1 = lower.first();
        leftSide.clear();
        rightSide.clear();
        sideBuffer.clear();
        mergeBuffer.clear();

        int crossings = 0;

        // p may become null after p.next(); the lower node of that step is still processed, and
        // the trailing loops handle whatever remains.
        for (; p != null && p1 != null; p1 = p1.next()) {
            crossings += countUpwardCrossings((Node) p.value(), leftSide,
                    sideBuffer, rightSide, mergeBuffer);

            p = p.next();
            crossings += countDownwardCrossings((Node) p1.value(),
                    rightSide, mergeBuffer, leftSide, mergeBuffer);
        }

        // Upper nodes left over once the lower layer is exhausted.
        for (; p != null; p = p.next()) {
            crossings += countUpwardCrossings((Node) p.value(), leftSide,
                    sideBuffer, rightSide, mergeBuffer);
        }

        // Lower nodes left over once the upper layer is exhausted.
        for (; p1 != null; p1 = p1.next()) {
            crossings += countDownwardCrossings((Node) p1.value(),
                    rightSide, mergeBuffer, leftSide, sideBuffer);
        }

        return crossings;
    }

    /**
     * Counts crossings between edges seen so far and the east edges of t, during the interleaved
     * walk in countCrossingsBetween. The open or closed state of each edge lives in its cell in
     * edgeCells.
     */
    private int countUpwardCrossings(Node t,
            Layer left, Layer buffer,
            Layer right, Layer merge) {
        // t's position is compared with the source positions of earlier open edges when deciding
        // whether they cross.
        int pos = positionInLayer[t.index()];
        this.flipCounts[0] = this.flipCounts[1] = this.flipCounts[2] = this.flipCounts[3] = 0;
        int crossings = 0;

        // East edges are visited in the order set by the current comparators, and the per-call
        // tally depends on that order.
        for (Edge edge = t.firstEast(); edge != null; edge = edge.nextOut()) {
            int idx = edge.index();
            Cell p = this.edgeCells[idx];
            if (p.value() == null) {
                // first time this edge is met: open it
                if (this.layerOf[edge.target().index()] < 0) {
                    // An edge into a temporary node is not opened itself. The next edge entering
                    // the same node (or wrapIn at the end of that list) is opened in buffer in its
                    // place.
                    Edge partner = edge.nextIn() == null ? edge.wrapIn() : edge.nextIn();
                    Cell partnerCell = this.edgeCells[partner.index()];
                    buffer.append(partnerCell);
                    partnerCell.setValue(partner);
                } else {
                    // A regular edge opened now crosses every edge already waiting in buffer.
                    crossings += buffer.size();
                    right.append(p);
                    p.setValue(edge);
                }

                // Tallies the new edge's state, so that edges closed later in this call can
                // discount same-state edges opened here.
                ++this.flipCounts[this.flipState[idx] + 2];
            } else if (this.layerOf[edge.target().index()] < 0) {
                // Closing an edge held in buffer.
                buffer.remove(p);
                p.setValue(null);

                for (Cell p1 = p.next(); p1 != null; p1 = p1.next()) {
                    ++crossings;
                }
            } else {
                // Closing a regular edge that was opened earlier from the other layer.
                left.remove(p);
                p.setValue(null);
                // With a positive flipOrder, every open edge before this one counts as a crossing,
                // with no position test.
                if (this.flipOrder[idx] > 0) {
                    for (Cell p1 = p.prev(); p1 != null; p1 = p1.prev()) {
                        ++crossings;
                    }

                    crossings += right.size() + buffer.size();
                } else {
                    byte state = this.flipState[idx];

                    // Counts the earlier open edges, except those whose source is not right of t
                    // and whose state is not greater when this edge has a state. Those excepted
                    // edges are treated as not crossing.
                    for (Cell p1 = p.prev(); p1 != null; p1 = p1.prev()) {
                        Edge e = (Edge) p1.value();
                        if (this.positionInLayer[e.source().index()] <= pos
                                && (state == -2 || this.flipState[e
                                .index()] <= state)) {
                            continue;
                        }

                        ++crossings;
                    }

                    // Edges opened in this call lie in right or buffer and are all counted here;
                    // the switch then removes those opened with the same state. Example: state 0
                    // with flipCounts[2] equal to 2 subtracts 2, and state -2 subtracts nothing.
                    crossings += right.size() + buffer.size();
                    switch (state) {
                        case -1:
                            crossings -= this.flipCounts[1];
                            break;
                        case 0:
                            crossings -= this.flipCounts[2];
                            break;
                        case 1:
                            crossings -= this.flipCounts[3];
                    }
                }
            }
        }

        return crossings;
    }

    /**
     * Mirror of countUpwardCrossings for the west edges of a lower-layer node. nextIn and nextOut
     * swap roles, target positions replace source positions, and flipStateRev with flipRank
     * replace flipState with flipOrder.
     */
    private int countDownwardCrossings(Node t,
            Layer left, Layer buffer,
            Layer right, Layer merge) {
        int pos = positionInLayer[t.index()];
        this.flipCounts[0] = this.flipCounts[1] = this.flipCounts[2] = this.flipCounts[3] = 0;
        int crossings = 0;

        for (Edge edge = t.firstWest(); edge != null; edge = edge.nextIn()) {
            int idx = edge.index();
            Cell p = this.edgeCells[idx];
            if (p.value() == null) {
                // first time this edge is met: open it
                if (this.layerOf[edge.source().index()] < 0) {
                    Edge partner = edge.nextOut() == null ? edge.wrapOut() : edge
                            .nextOut();
                    Cell partnerCell = this.edgeCells[partner.index()];
                    buffer.append(partnerCell);
                    partnerCell.setValue(partner);
                } else {
                    crossings += buffer.size();
                    right.append(p);
                    p.setValue(edge);
                }

                // Same tally as the upward walk, keyed by flipStateRev.
                ++this.flipCounts[this.flipStateRev[idx] + 2];
            } else if (this.layerOf[edge.source().index()] < 0) {
                buffer.remove(p);
                p.setValue(null);

                for (Cell p1 = p.next(); p1 != null; p1 = p1.next()) {
                    ++crossings;
                }
            } else {
                left.remove(p);
                p.setValue(null);
                if (this.flipRank[idx] > 0) {
                    for (Cell p1 = p.prev(); p1 != null; p1 = p1.prev()) {
                        ++crossings;
                    }

                    crossings += buffer.size() + right.size();
                } else {
                    byte state = this.flipStateRev[idx];

                    for (Cell p1 = p.prev(); p1 != null; p1 = p1.prev()) {
                        Edge e = (Edge) p1.value();
                        if (this.positionInLayer[e.target().index()] <= pos
                                && (state == -2 || this.flipStateRev[e
                                .index()] <= state)) {
                            continue;
                        }

                        ++crossings;
                    }

                    // Same subtraction of same-state edges opened in this call, using the
                    // flipStateRev tally.
                    crossings += buffer.size() + right.size();
                    switch (state) {
                        case -1:
                            crossings -= this.flipCounts[1];
                            break;
                        case 0:
                            crossings -= this.flipCounts[2];
                            break;
                        case 1:
                            crossings -= this.flipCounts[3];
                    }
                }
            }
        }

        return crossings;
    }

    /**
     * Transposes every layer from first to last.
     */
    private byte sweepAllLayers(int[] positionInLayer) {
        return sweepRange(0, layers.length - 1, positionInLayer);
    }

    // repeats the pass while the last layer of a pass reported swaps, at most 19 passes
    private byte sweepRange(int from, int to, int[] positionInLayer) {
        // Collects every flag bit reported by any layer across all passes.
        byte result = 0;
        if (from <= to) {
            boolean improved = true;

            int iteration;
            for (iteration = 20; improved && --iteration > 0;) {
                improved = false;

                for (int i = from; i <= to; ++i) {
                    Layer layer = layers[i];
                    // Installs the backward and forward orders on the layer's edges, so
                    // compareUpward and compareDownward see lists sorted the way reinsertEdges
                    // maintains them.
                    setLayerComparators(layer, backwardOrder, forwardOrder);
                    byte flags = sweepLayer(i, layer, true, true,
                            positionInLayer);
                    improved = (flags & 4) != 0;
                    result = (byte) (result | flags);
                }
            }
        } else {
            // Same passes when from exceeds to, visiting layers from from down to to.
            boolean improved = true;

            int iteration;
            for (iteration = 20; improved && --iteration > 0;) {
                improved = false;

                for (int i = from; i >= to; --i) {
                    Layer layer = layers[i];
                    setLayerComparators(layer, backwardOrder, forwardOrder);
                    byte flags = sweepLayer(i, layer, true, true,
                            positionInLayer);
                    improved = (flags & 4) != 0;
                    result = (byte) (result | flags);
                }
            }
        }

        return result;
    }

    /**
     * Runs a left-to-right and then a right-to-left transposition over one layer and merges their
     * flag bits. useWest and useEast choose which adjacent layers the crossing counts consider.
     */
    private byte sweepLayer(int index, Layer layer,
            boolean useWest, boolean useEast, int[] positionInLayer) {
        return (byte) (transposeUpward(layer, useWest, useEast,
                positionInLayer) | transposeDownward(layer, useWest,
                useEast, positionInLayer));
    }

    // result bits: 4 = swapped because of fewer crossings,
    // 2 = swapped nodes have west edges, 1 = swapped nodes have east edges
    private byte transposeUpward(Layer layer,
            boolean useWest, boolean useEast, int[] positionInLayer) {
        boolean eastEdgesMoved = false;
        boolean westEdgesMoved = false;
        boolean anySwaps = false;
        Cell cell = layer.first();

        for (int i = 0; i < layer.size() - 1; ++i) {
            Cell prev = cell;
            cell = prev.next();
            Node a = (Node) prev.value();
            Node b = (Node) cell.value();
            // exchangeWeight holds the crossings with a left of b, as the nodes now stand;
            // holdWeight holds the crossings with b left of a.
            int exchangeWeight = 0;
            int holdWeight = 0;
            // Nodes of two different group levels are not swapped here, while a node with level -1
            // may pass any node.
            if (groupLevels != null) {
                int levelA = groupLevels[a.index()];
                int levelB = groupLevels[b.index()];
                if (levelA >= 0 && levelB >= 0 && levelA != levelB) {
                    continue;
                }
            }

            // Under grouping, only nodes with infos and the same owner may swap, and nodes of kind
            // 12 or 13 are not swapped at all.
            if (grouping.isEnabled()) {
                if (nodeInfos[b.index()] == null || nodeInfos[a.index()] == null
                        || nodeInfos[a.index()].owner() != nodeInfos[b.index()]
                        .owner()) {
                    continue;
                }

                byte kindA = nodeInfos[a.index()].kind();
                byte kindB = nodeInfos[b.index()].kind();
                if (kindA == 12 || kindA == 13 || kindB == 12
                        || kindB == 13) {
                    continue;
                }
            }

            if (useWest) {
                exchangeWeight = compareDownward(a, b, positionInLayer);
                // With only one side in use, the reverse count is skipped when the current order
                // has no crossings. holdWeight then stays 0 and the pair goes to the tie branch.
                if (useEast || exchangeWeight > 0) {
                    holdWeight = compareDownward(b, a, positionInLayer);
                }
            }

            if (useEast) {
                exchangeWeight += compareUpward(a, b, positionInLayer);
                if (useWest || exchangeWeight > 0) {
                    holdWeight += compareUpward(b, a, positionInLayer);
                }
            }

            // Swaps when the current order has more crossings, keeps the order when it has fewer,
            // and sends equal counts to the tie rule below.
            if (exchangeWeight >= holdWeight) {
                if (exchangeWeight > holdWeight) {
                    anySwaps = true;
                    int swapPos = positionInLayer[a.index()];
                    positionInLayer[a.index()] = positionInLayer[b.index()];
                    positionInLayer[b.index()] = swapPos;
                    cell.setValue(a);
                    prev.setValue(b);
                    eastEdgesMoved |= a.eastCount() > 0 || b.eastCount() > 0;
                    westEdgesMoved |= a.westCount() > 0 || b.westCount() > 0;
                    // Re-sorts the edge lists of both nodes under the installed orders, since the
                    // weight counts for the next pair need sorted lists. a uses the forward mode
                    // and b the backward one.
                    this.reinsertEdges(
                            a,
                            useWest ? this.backwardOrder : null,
                            useEast ? this.forwardOrder : null,
                            true);
                    this.reinsertEdges(
                            b,
                            useWest ? this.backwardOrder : null,
                            useEast ? this.forwardOrder : null,
                            false);
                } else {
                    // Tie: compares the signed counts of temporary-node partners right of each
                    // node and swaps when b's count is smaller, or when the counts are equal and
                    // both sides are in use. Such a swap leaves anySwaps false, so on its own it
                    // does not make sweepRange repeat.
                    int swapsAB = edgeDelta(a, b, true, true, positionInLayer);
                    int swapsBA = edgeDelta(b, a, true, true, positionInLayer);
                    if (swapsBA < swapsAB || swapsBA == swapsAB
                            && useWest && useEast) {
                        int swapPos = positionInLayer[a.index()];
                        positionInLayer[a.index()] = positionInLayer[b.index()];
                        positionInLayer[b.index()] = swapPos;
                        cell.setValue(a);
                        prev.setValue(b);
                        eastEdgesMoved |= a.eastCount() > 0
                                || b.eastCount() > 0;
                        westEdgesMoved |= a.westCount() > 0
                                || b.westCount() > 0;
                        this.reinsertEdges(a, useWest ? this.backwardOrder
                                : null, useEast ? this.forwardOrder : null,
                                true);
                        this.reinsertEdges(b, useWest ? this.backwardOrder
                                : null, useEast ? this.forwardOrder : null,
                                false);
                    }
                }
            }
        }

        return (byte) ((anySwaps ? 4 : 0) | (westEdgesMoved ? 2 : 0) | (eastEdgesMoved ? 1
                : 0));
    }

    /**
     * Right-to-left counterpart of transposeUpward. After a swap, b stays in cell and is compared
     * with its next left neighbor, so it can move several places leftward in one pass.
     */
    private byte transposeDownward(Layer layer,
            boolean useWest, boolean useEast, int[] positionInLayer) {
        boolean eastEdgesMoved = false;
        boolean westEdgesMoved = false;
        boolean anySwaps = false;
        Cell cell = layer.last();

        for (int i = layer.size() - 2; i >= 0; --i) {
            Cell cur = cell;
            cell = cur.prev();
            Node a = (Node) cell.value();
            Node b = (Node) cur.value();
            int exchangeWeight = 0;
            int holdWeight = 0;
            if (groupLevels != null) {
                int levelA = groupLevels[a.index()];
                int levelB = groupLevels[b.index()];
                if (levelA >= 0 && levelB >= 0 && levelA != levelB) {
                    continue;
                }
            }

            if (this.grouping.isEnabled()) {
                if (this.nodeInfos[b.index()] == null
                        || this.nodeInfos[a.index()] == null
                        || this.nodeInfos[b.index()].owner() != this.nodeInfos[a
                        .index()].owner()) {
                    continue;
                }

                byte kindA = this.nodeInfos[a.index()].kind();
                byte kindB = this.nodeInfos[b.index()].kind();
                if (kindA == 12 || kindA == 13 || kindB == 12
                        || kindB == 13) {
                    continue;
                }
            }

            if (useWest) {
                exchangeWeight = compareDownward(a, b, positionInLayer);
                if (useEast || exchangeWeight > 0) {
                    holdWeight = compareDownward(b, a, positionInLayer);
                }
            }

            if (useEast) {
                exchangeWeight += compareUpward(a, b, positionInLayer);
                if (useWest || exchangeWeight > 0) {
                    holdWeight += compareUpward(b, a, positionInLayer);
                }
            }

            if (exchangeWeight >= holdWeight) {
                if (exchangeWeight > holdWeight) {
                    anySwaps = true;
                    int swapPos = positionInLayer[a.index()];
                    positionInLayer[a.index()] = positionInLayer[b.index()];
                    positionInLayer[b.index()] = swapPos;
                    cur.setValue(a);
                    cell.setValue(b);
                    eastEdgesMoved |= a.eastCount() > 0 || b.eastCount() > 0;
                    westEdgesMoved |= a.westCount() > 0 || b.westCount() > 0;
                    this.reinsertEdges(
                            a,
                            useWest ? this.backwardOrder : null,
                            useEast ? this.forwardOrder : null,
                            true);
                    this.reinsertEdges(
                            b,
                            useWest ? this.backwardOrder : null,
                            useEast ? this.forwardOrder : null,
                            false);
                } else {
                    int swapsAB = edgeDelta(a, b, true, true, positionInLayer);
                    int swapsBA = edgeDelta(b, a, true, true, positionInLayer);
                    if (swapsBA < swapsAB || swapsBA == swapsAB
                            && useWest && useEast) {
                        int swapPos = positionInLayer[a.index()];
                        positionInLayer[a.index()] = positionInLayer[b.index()];
                        positionInLayer[b.index()] = swapPos;
                        cur.setValue(a);
                        cell.setValue(b);
                        eastEdgesMoved |= a.eastCount() > 0
                                || b.eastCount() > 0;
                        westEdgesMoved |= a.westCount() > 0
                                || b.westCount() > 0;
                        this.reinsertEdges(a, useWest ? this.backwardOrder
                                : null, useEast ? this.forwardOrder : null,
                                true);
                        this.reinsertEdges(b, useWest ? this.backwardOrder
                                : null, useEast ? this.forwardOrder : null,
                                false);
                    }
                }
            }
        }

        return (byte) ((anySwaps ? 4 : 0) | (westEdgesMoved ? 2 : 0) | (eastEdgesMoved ? 1
                : 0));
    }

    /**
     * Forward mode repeatedly moves the current last edge, re-reading lastWest or lastEast each
     * round while first stays the original first edge. Backward mode repeatedly moves the current
     * first edge while last stays fixed. Either loop ends once compare(first, last) is not
     * positive, and a null comparator or fewer than two edges skips that side.
     */
    private void reinsertEdges(Node t,
            Comparator westOrder, Comparator eastOrder,
            boolean forward) {
        Edge first;
        Edge last;
        if (forward) {
            if (westOrder != null && t.westCount() > 1) {
                for (first = t.firstWest(), last = t.lastWest(); westOrder
                        .compare(first, last) > 0; last = t.lastWest()) {
                    // The other-list neighbor passed is nextOut when the edge has one and wrapOut
                    // at the end of the list; the int flags given to moveEdge change with that
                    // case.
                    if (last.nextOut() != null) {
                        this.graph.moveEdge(last, last.nextOut(), first, 1, 1);
                    } else {
                        this.graph.moveEdge(last, last.wrapOut(), first, 0, 1);
                    }
                }
            }

            if (eastOrder != null && t.eastCount() > 1) {
                for (first = t.firstEast(), last = t.lastEast(); eastOrder
                        .compare(first, last) > 0; last = t.lastEast()) {
                    if (last.nextIn() != null) {
                        this.graph.moveEdge(last, first, last.nextIn(), 1, 1);
                    } else {
                        this.graph.moveEdge(last, first, last.wrapIn(), 1, 0);
                    }
                }
            }
        } else {
            if (westOrder != null && t.westCount() > 1) {
                for (first = t.firstWest(), last = t.lastWest(); westOrder
                        .compare(first, last) > 0; first = t.firstWest()) {
                    if (first.nextOut() != null) {
                        this.graph.moveEdge(first, first.nextOut(), last, 1, 0);
                    } else {
                        this.graph.moveEdge(first, first.wrapOut(), last, 0, 0);
                    }
                }
            }

            if (eastOrder != null && t.eastCount() > 1) {
                for (first = t.firstEast(), last = t.lastEast(); eastOrder
                        .compare(first, last) > 0; first = t.firstEast()) {
                    if (first.nextIn() != null) {
                        this.graph.moveEdge(first, last, first.nextIn(), 0, 1);
                    } else {
                        this.graph.moveEdge(first, last, first.wrapIn(), 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Sums countSwapsUp over a's west edges and countSwapsDown over its east edges. Transposition
     * compares edgeDelta(a, b) with edgeDelta(b, a) to settle ties.
     */
    private int edgeDelta(Node a, Node b,
            boolean compareWest, boolean compareEast,
            int[] positionInLayer) {
        int diff = 0;
        if (compareWest) {
            diff = countSwapsUp(a, b, positionInLayer);
        }

        if (compareEast) {
            diff += countSwapsDown(a, b, positionInLayer);
        }

        return diff;
    }

    /**
     * For each west edge of a that comes from a temporary node, finds the node x at the temporary
     * node's other side and adds the sign of x's position minus a's. Example: partners at
     * positions 5 and 1, with a at 2, give +1 - 1 = 0. A partner equal to b is skipped.
     */
    private int countSwapsUp(Node a, Node b,
            int[] positionInLayer) {
        int diff = 0;
        int positionA = positionInLayer[a.index()];

        for (Edge j = a.firstWest(); j != null; j = j.nextIn()) {
            if (this.layerOf[j.source().index()] < 0) {
                Node x = j.nextOut() == null ? j.wrapOut().target() : j
                        .nextOut().target();
                if (x != b) {
                    int cmp = positionInLayer[x.index()] - positionA;
                    diff += cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
                }
            }
        }

        return diff;
    }

    /**
     * East-edge counterpart of countSwapsUp; it finds the partner through nextIn or wrapIn and
     * takes its source.
     */
    private int countSwapsDown(Node a, Node b,
            int[] positionInLayer) {
        int diff = 0;
        int positionA = positionInLayer[a.index()];

        for (Edge j = a.firstEast(); j != null; j = j.nextOut()) {
            if (this.layerOf[j.target().index()] < 0) {
                Node x = j.nextIn() == null ? j.wrapIn().source() : j
                        .nextIn().source();
                if (x != b) {
                    int cmp = positionInLayer[x.index()] - positionA;
                    diff += cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
                }
            }
        }

        return diff;
    }

    /**
     * Counts the crossings between the east edges of a and b if a stays left of b. It works like a
     * merge count: both edge lists are walked in step, and each edge of a adds the number of b
     * edges already passed. This only holds when both lists are sorted by the same order as the
     * tests below, which reinsertEdges keeps up after every swap.
     */
    private int compareUpward(Node a, Node b,
            int[] positionInLayer) {
        Edge pa = a.firstEast();
        Edge pb = b.firstEast();
        // eq counts the b edges already passed. diff adds, for each a edge taken, the b edges
        // passed before it, which are the b edges it crosses.
        int eq = 0;
        int diff = 0;

        while (pa != null && pb != null) {
            boolean closer = true;
            int ca;
            int cb;
            // a's edge enters a temporary node, and b1 is the node reached through the next edge
            // entering that temporary node.
            if (this.layerOf[pa.target().index()] < 0) {
                Edge e1 = pa.nextIn() == null ? pa.wrapIn() : pa.nextIn();
                Node b1 = e1.source();
                // An edge joining a and b through a temporary node is left out of the count.
                if (b1 == b) {
                    pa = pa.nextOut();
                    continue;
                }

                // ca is 1 when b1 lies left of a.
                ca = positionInLayer[b1.index()] < positionInLayer[a.index()] ? 1
                        : 0;
                if (this.layerOf[pb.target().index()] < 0) {
                    Edge e2 = pb.nextIn() == null ? pb.wrapIn() : pb
                            .nextIn();
                    Node b2 = e2.source();
                    if (b2 == a) {
                        pb = pb.nextOut();
                        continue;
                    }

                    cb = positionInLayer[b2.index()] < positionInLayer[b.index()] ? 1
                            : 0;
                    // Partners on different sides: a's edge goes first when its partner lies left
                    // of a.
                    if (cb != ca) {
                        closer = ca != 0;
                    } else {
                        // Partners on the same side: a's edge goes first when its partner lies
                        // further right (c > 0). Equal partners fall to flipState, where a lower
                        // state goes second, and then to flipOrder when both orders are nonzero.
                        int c = positionInLayer[b1.index()]
                                - positionInLayer[b2.index()];
                        if (c == 0) {
                            int s1 = e1.index();
                            byte state1 = this.flipState[s1];
                            int s2 = e2.index();
                            byte state2 = this.flipState[s2];
                            if (state1 != -2 && state2 != -2) {
                                if (state1 < state2) {
                                    closer = false;
                                } else {
                                    if (state1 == state2) {
                                        int order1 = this.flipOrder[s1];
                                        int order2 = this.flipOrder[s2];
                                        if (order1 != 0 && order2 != 0
                                                && order1 < order2) {
                                            closer = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            closer = c > 0;
                        }
                    }
                } else {
                    // Only a's edge goes through a temporary node: it goes first when its partner
                    // lies left of a.
                    closer = ca != 0;
                }
            } else if (this.layerOf[pb.target().index()] < 0) {
                Edge e2 = pb.nextIn() == null ? pb.wrapIn() : pb.nextIn();
                Node b2 = e2.source();
                if (b2 == a) {
                    pb = pb.nextOut();
                    continue;
                }

                // Only b's edge goes through a temporary node: a's regular edge goes first unless
                // b's partner lies left of a.
                closer = positionInLayer[b2.index()] >= positionInLayer[a
                        .index()];
            } else {
                // Both edges are regular and are ordered by target position. Equal targets fall to
                // flipStateRev, where the higher state goes second, and then to flipRank, where
                // the higher rank goes second when both ranks are nonzero.
                ca = positionInLayer[pa.target().index()];
                cb = positionInLayer[pb.target().index()];
                if (ca == cb) {
                    int s1 = pa.index();
                    byte state1 = this.flipStateRev[s1];
                    int s2 = pb.index();
                    byte state2 = this.flipStateRev[s2];
                    if (state1 != -2 && state2 != -2) {
                        if (state1 > state2) {
                            closer = false;
                        } else {
                            if (state1 == state2) {
                                int rank1 = this.flipRank[s1];
                                int rank2 = this.flipRank[s2];
                                if (rank1 != 0 && rank2 != 0
                                        && rank1 > rank2) {
                                    closer = false;
                                }
                            }
                        }
                    }
                } else {
                    closer = ca < cb;
                }
            }

            // Example with regular edges: a's targets are at 3 and 5 and b's at 4. 3 < 4 takes a's
            // edge with eq 0; 5 > 4 passes b's edge, so eq becomes 1 and b's list ends. The tail
            // below adds 1 for a's remaining edge, giving 1 crossing.
            if (closer) {
                diff += eq;
                pa = pa.nextOut();
            } else {
                ++eq;
                pb = pb.nextOut();
            }
        }

        // Once b's list ends, each remaining a edge crosses all eq passed b edges, except an edge
        // through a temporary node whose partner is b.
        if (eq > 0) {
            while (pa != null) {
                if (this.layerOf[pa.target().index()] < 0) {
                    Node x = pa.nextIn() == null ? pa.wrapIn().source() : pa
                            .nextIn().source();
                    if (x != b) {
                        diff += eq;
                    }
                } else {
                    diff += eq;
                }

                pa = pa.nextOut();
            }
        }

        return diff;
    }

    /**
     * Same merge count as compareUpward but over west edges, with sources and targets swapped. It
     * uses flipStateRev with flipRank for temporary-node ties and flipState with flipOrder for
     * regular ones.
     */
    private int compareDownward(Node a, Node b,
            int[] positionInLayer) {
        Edge pa = a.firstWest();
        Edge pb = b.firstWest();
        int eq = 0;
        int diff = 0;

        while (pa != null && pb != null) {
            boolean closer = true;
            int ca;
            int cb;
            if (this.layerOf[pa.source().index()] < 0) {
                Edge e1 = pa.nextOut() == null ? pa.wrapOut() : pa.nextOut();
                Node b1 = e1.target();
                if (b1 == b) {
                    pa = pa.nextIn();
                    continue;
                }

                ca = positionInLayer[b1.index()] < positionInLayer[a.index()] ? 1
                        : 0;
                if (this.layerOf[pb.source().index()] < 0) {
                    Edge e2 = pb.nextOut() == null ? pb.wrapOut() : pb
                            .nextOut();
                    Node b2 = e2.target();
                    if (b2 == a) {
                        pb = pb.nextIn();
                        continue;
                    }

                    cb = positionInLayer[b2.index()] < positionInLayer[b.index()] ? 1
                            : 0;
                    if (cb != ca) {
                        closer = ca != 0;
                    } else {
                        int c = positionInLayer[b1.index()]
                                - positionInLayer[b2.index()];
                        if (c == 0) {
                            int s1 = e1.index();
                            byte state1 = this.flipStateRev[s1];
                            int s2 = e2.index();
                            byte state2 = this.flipStateRev[s2];
                            if (state1 != -2 && state2 != -2) {
                                if (state1 < state2) {
                                    closer = false;
                                } else {
                                    if (state1 == state2) {
                                        int rank1 = this.flipRank[s1];
                                        int rank2 = this.flipRank[s2];
                                        if (rank1 != 0 && rank2 != 0
                                                && rank1 < rank2) {
                                            closer = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            closer = c > 0;
                        }
                    }
                } else {
                    closer = ca != 0;
                }
            } else if (this.layerOf[pb.source().index()] < 0) {
                Edge e2 = pb.nextOut() == null ? pb.wrapOut() : pb.nextOut();
                Node b2 = e2.target();
                if (b2 == a) {
                    pb = pb.nextIn();
                    continue;
                }

                closer = positionInLayer[b2.index()] >= positionInLayer[a
                        .index()];
            } else {
                ca = positionInLayer[pa.source().index()];
                cb = positionInLayer[pb.source().index()];
                if (ca == cb) {
                    int s1 = pa.index();
                    byte state1 = this.flipState[s1];
                    int s2 = pb.index();
                    byte state2 = this.flipState[s2];
                    if (state1 != -2 && state2 != -2) {
                        if (state1 > state2) {
                            closer = false;
                        } else {
                            if (state1 == state2) {
                                int order1 = this.flipOrder[s1];
                                int order2 = this.flipOrder[s2];
                                if (order1 != 0 && order2 != 0 && order1 > order2) {
                                    closer = false;
                                }
                            }
                        }
                    }
                } else {
                    closer = ca < cb;
                }
            }

            if (closer) {
                diff += eq;
                pa = pa.nextIn();
            } else {
                ++eq;
                pb = pb.nextIn();
            }
        }

        if (eq > 0) {
            while (pa != null) {
                if (this.layerOf[pa.source().index()] < 0) {
                    Node x = pa.nextOut() == null ? pa.wrapOut().target()
                            : pa.nextOut().target();
                    if (x != b) {
                        diff += eq;
                    }
                } else {
                    diff += eq;
                }

                pa = pa.nextIn();
            }
        }

        return diff;
    }

    /**
     * The layering slots are filled only after the finally block. An exception from the ordering
     * work still removes the temporary nodes and clears the fields, but skips the write-back.
     */
    public void run(LayeredGraph graph, Layering layering,
            InfoMap infos, EdgeSplitter edgeSplitter) {
        // Grouping support comes from the graph's groupingSupport feature; the cast requires its
        // create result to be a Grouping.
        this.grouping = (Grouping) graph.feature("groupingSupport").create(
                graph);
        this.layers = new Layer[layering.count()];
        int maxSize = 0;
        List toRemove = new ArrayList();
        int additional = 0;

        NodeIterator it;
        for (it = graph.nodes(); it.hasNext(); it.next()) {
            // Sums the listed edge counts over all nodes. This sizes arrays that must also hold
            // the indices of the temporary nodes added below.
            additional += infos.info(it.current()).edgeCount();
        }

        // Room for nodeCount plus half of the summed counts.
        this.layerOf = new int[graph.nodeCount() + additional / 2];
        this.positionInLayer = new int[graph.nodeCount() + additional / 2];
        if (this.grouping.isEnabled()) {
            // nodeInfos exists only when grouping is enabled, which is the only case in which
            // transposition reads it.
            this.nodeInfos = new NodeInfo[graph.nodeCount() + additional / 2];

            for (it = graph.nodes(); it.hasNext(); it.next()) {
                this.nodeInfos[it.current().index()] = infos.info(it.current());
            }
        }

        for (int i = 0; i < layering.count(); ++i) {
            this.layers[i] = new Layer();
            Node x;
            int pos = 0;
            // Reads the node order of layer i from its slot; that order becomes the initial
            // positions.
            Cell p = layering.slot(i).get().first();

            while (p != null) {
                x = (Node) p.value();
                NodeInfo pInfo = infos.info(x);
                int r;
                if (pInfo.edgeCount() > 0) {
                    for (Cell q = pInfo.edges(); q != null; q = q.next()) {
                        Edge e = (Edge) q.value();
                        EdgeInfo eInfo = infos.info(e);
                        // A temporary node is created only at the source end of a listed edge.
                        if (e.source() == x) {
                            // temporary node, removed again at the end;
                            // negative layerOf entries mark such nodes
                            Node tmp = graph.addNode();
                            toRemove.add(tmp);
                            // Reversed edges are rerouted from the temporary node to x and
                            // attached toward the target; other edges are attached from x to the
                            // temporary node and rerouted at the target.
                            if (eInfo.isReversed()) {
                                edgeSplitter.reroute(tmp, x, e, false, true);
                                edgeSplitter.attach(tmp, e.target(), e, false,
                                        true);
                                r = Math.max(maxSize, e.target().westCount());
                            } else {
                                edgeSplitter.attach(x, tmp, e, true, false);
                                edgeSplitter.reroute(e.target(), tmp, e, true,
                                        false);
                                r = Math.max(maxSize, e.target().eastCount());
                            }

                            // maxSize never shrinks here, because r already includes it; 2 is its
                            // floor once a temporary node exists.
                            maxSize = Math.max(2, r);
                            this.positionInLayer[tmp.index()] = -1;
                            // Example: a temporary node made in layer 0 gets -1 and one made in
                            // layer 3 gets -4. Such a node is not added to layers[i], so the
                            // sweeps never place it.
                            this.layerOf[tmp.index()] = -(i + 1);
                        }
                    }
                }

                // Tracks the largest west or east degree over all layered nodes, which sizes
                // medianBuffer.
                maxSize = Math.max(maxSize,
                        Math.max(x.westCount(), x.eastCount()));
                this.layers[i].addNode(x);
                this.positionInLayer[x.index()] = pos++;
                this.layerOf[x.index()] = i;
                p = p.next();
            }
        }

        this.leftSide = new Layer();
        this.rightSide = new Layer();
        this.sideBuffer = new Layer();
        this.mergeBuffer = new Layer();
        this.tmpNodes = new Node[graph.nodeIndexBound()];
        this.positions = new float[graph.nodeIndexBound()];
        this.edgeCells = new Cell[graph.edgeIndexBound()];
        Layer edgeWorkList = new Layer();

        // Each edge index gets its own cell, appended to a scratch list and detached again, so it
        // can later join the side lists used in crossing counting.
        for (int j = graph.edgeIndexBound() - 1; j >= 0; --j) {
            this.edgeCells[j] = edgeWorkList.append((Object) null);
            edgeWorkList.detach();
        }

        // Two spare slots beyond the largest degree.
        this.medianBuffer = new float[maxSize + 2];
        this.valueOrder = new FloatValueComparator(this.positions);
        // When group levels exist, each layer is sorted by level first. Arrays.sort on objects is
        // stable, so nodes the comparator ties keep their slot order.
        if (this.detectGroups(graph, this.layers, infos)) {
            this.groupComparator = new CrossingCounter.GroupOrderComparator(
                    this.groupLevels);

            for (int i = 0; i < this.layers.length; ++i) {
                this.sortLayer(this.layers[i], this.positionInLayer,
                        this.groupComparator);
            }
        }

        // graph must be set before any counting or transposition, since reinsertEdges moves edges
        // through it.
        this.graph = graph;

        try {
            CrossingCounter counter = this.createCounter(graph, layering,
                    infos, this.positionInLayer, this.layerOf);
            // order(false) and order(true) feed the sweeps and the total count; countOrder(true)
            // and countOrder(false) feed transposition.
            this.upOrder = counter.order(false);
            this.downOrder = counter.order(true);
            this.forwardOrder = counter.countOrder(true);
            this.backwardOrder = counter.countOrder(false);
            this.activeUp = this.upOrder;
            this.activeDown = this.downOrder;
            // The deadline covers only the restart loop; the first improveOrdering pass runs
            // regardless of time.
            long deadline = System.currentTimeMillis()
                    + this.getTimeLimitMillis();
            SeededRandom random = new SeededRandom(666L);
            // First start order: a depth-first traversal from the first node of the first layer,
            // with no randomness.
            this.rebuildLayers(graph, this.layers, this.positionInLayer,
                    null);
            this.grouping.update(this.layers, this.positionInLayer, true);
            // best holds the position array of the fewest-crossing order; restoreBest rebuilds the
            // layers from it.
            int[] best = new int[this.positionInLayer.length];
            int minCrossings = this.improveOrdering(random);
            this.copyArray(this.positionInLayer, best);
            // restarts from new start orders until the time or iteration limit;
            // the order with the fewest crossings is kept
            if (System.currentTimeMillis() < deadline && minCrossings > 0) {
                int restarts = 0;

                // Checked before each restart: the restart cap, zero crossings and the deadline.
                while (restarts < this.maxIterations && minCrossings > 0
                        && System.currentTimeMillis() < deadline) {
                    // Restarts alternate in blocks of two. A restart number whose low two bits are
                    // 0 or 1 rebuilds by a random traversal; 2 or 3 sorts by random keys. Example:
                    // restart 5 (5 & 3 = 1) traverses and restart 6 (6 & 3 = 2) sorts.
                    if ((restarts & 3) < 2) {
                        this.rebuildLayers(graph, this.layers,
                                this.positionInLayer, random);
                    } else {
                        int k;
                        int g;
                        if (this.groupLevels == null) {
                            for (k = 0; k < this.positions.length; ++k) {
                                this.positions[k] = random.nextFloat();
                            }
                        } else {
                            // With group levels, a grouped node of level g gets a key in [2(g+1),
                            // 2(g+1)+1) and an ungrouped node a key in [0, 2(maxGroupLevel+1)).
                            // Example: maxGroupLevel 1 puts level 0 in [2, 3), level 1 in [4, 5)
                            // and ungrouped nodes in [0, 4).
                            for (k = 0; k < this.positions.length; ++k) {
                                g = this.groupLevels[k];
                                if (g < 0) {
                                    this.positions[k] = random.nextFloat()
                                            * (this.maxGroupLevel + 1)
                                            * 2.0F;
                                } else {
                                    this.positions[k] = random.nextFloat()
                                            + (g + 1) * 2;
                                }
                            }
                        }

                        for (k = 0; k < this.layers.length; ++k) {
                            this.sortLayer(this.layers[k],
                                    this.positionInLayer, this.valueOrder);
                        }
                    }

                    this.grouping.update(this.layers, this.positionInLayer,
                            true);
                    int crossings = this.improveOrdering(random);
                    // Only a strict improvement replaces best, so the earliest order among equal
                    // counts is kept.
                    if (crossings < minCrossings) {
                        this.copyArray(this.positionInLayer, best);
                        minCrossings = crossings;
                    }

                    ++restarts;
                }

                // Runs only when the restart loop was entered, bringing every layer back to the
                // best positions seen.
                this.restoreBest(best);
            }

            // One more transposition pass over all layers, applied whether or not restarts
            // happened.
            if (this.compact) {
                this.sweepAllLayers(this.positionInLayer);
            }
        } finally {
            // Puts nodes back into group-level order after every other step, on normal and
            // exceptional exit alike.
            if (this.groupComparator != null) {
                for (int k = 0; k < this.layers.length; ++k) {
                    this.sortLayer(this.layers[k], this.positionInLayer,
                            this.groupComparator);
                }
            }

            // Temporary nodes are removed on both normal and exceptional exit.
            for (int k = 0; k < toRemove.size(); ++k) {
                graph.removeNode((Node) toRemove.get(k));
            }

            toRemove = null;
            // Drops the per-run arrays and comparators; layers is kept for the write-back below.
            this.positionInLayer = null;
            this.sideBuffer = this.mergeBuffer = this.leftSide = this.rightSide = null;
            this.positions = null;
            this.medianBuffer = null;
            this.edgeCells = null;
            this.tmpNodes = null;
            this.flipState = this.flipStateRev = null;
            this.flipOrder = this.flipRank = null;
            this.valueOrder = null;
            this.upOrder = this.downOrder = null;
            this.forwardOrder = this.backwardOrder = null;
            this.activeUp = this.activeDown = null;
            this.groupComparator = null;
            this.groupLevels = null;
        }

        // Writes each reordered layer back into its slot, then lets grouping apply its results to
        // the layering.
        if (this.layers != null) {
            for (int i = 0; i < layering.count(); ++i) {
                layering.slot(i).set(this.layers[i]);
            }

            this.grouping.apply(layering);
        }

        this.layers = null;
    }

    /**
     * Records each node's group level (-1 without a group) and keeps the array only when at least
     * one node has a group and the highest level exceeds 0. Example: groups that are all at level
     * 0 leave groupLevels null and return false.
     */
    boolean detectGroups(Graph graph, Layer[] layering,
            InfoMap infos) {
        int[] levels = new int[graph.nodeCount()];

        for (int i = 0; i < levels.length; ++i) {
            levels[i] = -1;
        }

        int count = 0;
        int maxLevel = -1;

        for (int i = 0; i < layering.length; ++i) {
            for (Cell p = layering[i].first(); p != null; p = p.next()) {
                Node x = (Node) p.value();
                NodeInfo info = infos.info(x);
                NodeGroup g = info.group();
                if (g != null) {
                    ++count;
                    int lvl = g.level();
                    levels[x.index()] = lvl;
                    maxLevel = Math.max(maxLevel, lvl);
                }
            }
        }

        if (count > 0 && maxLevel > 0) {
            this.groupLevels = levels;
            this.maxGroupLevel = maxLevel;
            return true;
        } else {
            this.groupLevels = null;
            this.maxGroupLevel = -1;
            return false;
        }
    }

    /**
     * Builds a start order. It records each node's cell and layer, picks a root, and runs a
     * preorder traversal that moves each visited node to the end of its layer. It then renumbers
     * positions. With rnd null, the root is the first node that a layer's firstNode yields, trying
     * layers in order.
     */
    void rebuildLayers(Graph graph, final Layer[] layering,
            int[] positionInLayer, SeededRandom rnd) {
        Node root = null;
        final Cell[] cells = new Cell[graph.nodeCount()];
        final int[] layerIndex = new int[graph.nodeCount()];

        for (int i = 0; i < layering.length; ++i) {
            Layer layer = layering[i];
            if (root == null) {
                root = (Node) layer.firstNode();
            }

            for (Cell p = layer.first(); p != null; p = p.next()) {
                Node x = (Node) p.value();
                cells[x.index()] = p;
                // Stored as i + 1 so that 0 marks a node outside every layer, such as a temporary
                // node; the visitor skips those.
                layerIndex[x.index()] = i + 1;
            }
        }

        if (rnd != null) {
            // Random root: the node at a random index of the graph's node iteration.
            int wait = rnd.nextInt(graph.nodeCount());
            NodeIterator it = graph.nodes();

            while (it.hasNext()) {
                Node x = it.current();
                if (wait == 0) {
                    root = x;
                    break;
                }

                it.next();
                --wait;
            }

            // Random keys go into positions and positionInLayer is zeroed before the traversal;
            // positions are renumbered afterwards.
            this.randomizePositions(graph, rnd);
            Arrays.fill(positionInLayer, 0);
        }

        // Installs edge comparators built on flipStateRev and flipState before the traversal.
        graph.setComparators(
                new CrossingCounter.ByteOrderComparator(this.flipStateRev),
                new CrossingCounter.ByteOrderComparator(this.flipState));
        // each visited node moves to the end of its layer, so the layers
        // end up in traversal order
        NodeVisitor traverser = new NodeVisitor() {
            public void visit(Node t, int depth) {
                Cell cn = cells[t.index()];
                int idx = layerIndex[t.index()] - 1;
                // idx is -1 for nodes outside the layers, and those nodes are left alone.
                if (idx >= 0) {
                    final Layer layer = layering[idx];
                    layer.remove(cn);
                    layer.append(cn);
                }
            }

        };
        // Preorder, so a node moves to the end of its layer before its descendants do. Nodes the
        // traversal never reaches keep their old relative order, ahead of the nodes it visits.
        traverser.setReversed(false);
        traverser.setPreorder(true);
        traverser.traverse(graph, root);
        // With groups, a stable sort by level renumbers positions and keeps the traversal order
        // within each level; without groups, positions are simply renumbered from the new cell
        // order.
        if (this.groupComparator != null) {
            for (int i = 0; i < layering.length; ++i) {
                this.sortLayer(layering[i], positionInLayer, this.groupComparator);
            }
        } else {
            for (int i = 0; i < layering.length; ++i) {
                this.assignIndices(layering[i], positionInLayer);
            }
        }
    }

    /**
     * Alternates pivot sweeps between the lower and upper halves until two results exceed the
     * best, six results equal it, or zero crossings is reached; the counters are never reset.
     * Example: results 10, 8, 9, 8, 9 give min 8 and stop on the second worse result. Because the
     * last result (9) exceeds 8, the positions saved for 8 are restored.
     */
    private int improveOrdering(SeededRandom rnd) {
        Profiler.start();
        boolean changed = false;
        int min = Integer.MAX_VALUE;
        int newCrossings = Integer.MAX_VALUE;
        int[] bestSeen = new int[this.positionInLayer.length];
        int lastDir = rnd.nextInt(2);
        int equalTries = 0;
        int fruitlessTries = 0;

        while (fruitlessTries < 2 && equalTries < 6 && min > 0) {
            newCrossings = this.tryPivot(lastDir, rnd);
            if (newCrossings < min) {
                min = newCrossings;
                changed = true;
                this.copyArray(this.positionInLayer, bestSeen);
            } else if (newCrossings > min) {
                ++fruitlessTries;
            } else {
                ++equalTries;
            }

            lastDir = (lastDir + 1) % 2;
        }

        // Restoring is needed only when the final sweep left an order worse than the best seen.
        if (changed && newCrossings > min) {
            this.restoreBest(bestSeen);
        }

        return min;
    }

    /**
     * Sets per-node edge comparators for one layer; a null argument leaves that side unchanged.
     */
    private void setLayerComparators(Layer layer,
            Comparator westOrder, Comparator eastOrder) {
        if (westOrder != null || eastOrder != null) {
            for (Cell p = layer.first(); p != null; p = p.next()) {
                Node x = (Node) p.value();
                if (westOrder != null) {
                    x.setWestComparator(westOrder);
                }

                if (eastOrder != null) {
                    x.setEastComparator(eastOrder);
                }
            }
        }

    }

    /**
     * Graph-wide variant that does nothing when both comparators are null.
     */
    private void setGraphComparators(Graph graph,
            Comparator westOrder, Comparator eastOrder) {
        if (westOrder != null || eastOrder != null) {
            graph.setComparators(westOrder, eastOrder);
        }

    }

    /**
     * Picks a pivot layer and reorders each layer with a smaller index against its successor and
     * each layer with a larger index against its predecessor, leaving the pivot layer as it is. It
     * returns the total crossing count. Example with 6 layers: dir 0 gives pivots 0 to 2, dir 1
     * gives 3 to 5, and dir 2 any of 0 to 5.
     */
    private int tryPivot(int dir, Random rnd) {
        int pivot = 0;
        if (dir == 0) {
            pivot = rnd.nextInt(this.layers.length) / 2;
        } else if (dir == 1) {
            pivot = (this.layers.length + rnd.nextInt(this.layers.length)) / 2;
        } else if (dir == 2) {
            pivot = rnd.nextInt(this.layers.length);
        }

        this.grouping.select(pivot);
        int i;
        // Order matters: each layer is keyed on the one just reordered, so the sweeps move away
        // from the pivot.
        for (i = pivot - 1; i >= 0; --i) {
            this.sweepFromNext(this.layers, i, this.positionInLayer,
                    this.upOrder, this.downOrder);
        }

        for (i = pivot + 1; i < this.layers.length; ++i) {
            this.sweepFromPrevious(this.layers, i, this.positionInLayer,
                    this.upOrder, this.downOrder);
        }

        if (this.compact && (!this.grouping.isEnabled() || this.alwaysCompact)) {
            this.sweepAllLayers(this.positionInLayer);
        }

        return this.totalCrossings();
    }

    /**
     * Keys each node of layers[index] on its west neighbors in the previous layer, sorts the layer
     * by those keys, and optionally transposes it using west edges only. Requires index >= 1.
     */
    void sweepFromPrevious(Layer[] layers, int index,
            int[] positionInLayer, Comparator upOrder, Comparator downOrder) {
        Layer prev = layers[index - 1];
        Layer layer = layers[index];
        int prevSize = prev.size();
        int layerSize = layer.size();
        Cell p = layer.first();

        int id;
        while (p != null) {
            Node x = (Node) p.value();
            id = x.index();
            switch (this.mode) {
                case MODE_BARYCENTER:
                    this.positions[id] = this.barycenterPosition(x, layerSize,
                            false, prevSize, positionInLayer);
                    break;
                case 1:
                    this.positions[id] = this.medianPosition(x, layerSize,
                            false, prevSize, positionInLayer);
            }

            // Adds a small share of the current position as a tie-break that favors the current
            // order. Example: prevSize 5 and position 3 add 3 / 1000 = 0.003.
            this.positions[id] += (float) positionInLayer[id] / (prevSize * 200);
            // With groups, ungrouped keys are multiplied by 2(maxGroupLevel + 1) and grouped keys
            // are raised by (g + 1) times 2(prevSize + 1). Example: prevSize 4 and level 0 add 10.
            if (this.groupLevels != null) {
                int g = this.groupLevels[id];
                if (g < 0) {
                    this.positions[id] = 2.0F * this.positions[id] * (this.maxGroupLevel + 1);
                } else {
                    this.positions[id] += (g + 1) * ((prevSize + 1) * 2);
                }
            }

            p = p.next();
        }

        // When grouping is enabled, it does the ordering from the keys instead of a plain sort.
        if (this.grouping.isEnabled()) {
            this.grouping.update(layer, index, this.positions,
                    positionInLayer);
        } else {
            this.sortLayer(layer, positionInLayer, this.valueOrder);
        }

        // Gives this layer the backward order and transposes it using west edges only. The
        // previous layer's east comparators are then set to downOrder.
        if (this.compact && (!this.grouping.isEnabled() || this.alwaysCompact)) {
            this.setLayerComparators(layer, this.backwardOrder, null);
            this.sweepLayer(index, layer, true, false, positionInLayer);
            this.setLayerComparators(prev, null, this.downOrder);
        }

    }

    /**
     * Mirror of sweepFromPrevious, keyed on east neighbors in the next layer. It uses the forward
     * order on this layer and upOrder on the next layer's west edges. Requires index + 1 <
     * layers.length.
     */
    void sweepFromNext(Layer[] layers, int index,
            int[] positionInLayer, Comparator upOrder, Comparator downOrder) {
        Layer next = layers[index + 1];
        Layer layer = layers[index];
        int nextSize = next.size();
        int layerSize = layer.size();
        Cell p = layer.first();

        int id;
        while (p != null) {
            Node x = (Node) p.value();
            id = x.index();
            switch (this.mode) {
                case MODE_BARYCENTER:
                    this.positions[id] = this.barycenterPosition(x, layerSize,
                            true, nextSize, positionInLayer);
                    break;
                case 1:
                    this.positions[id] = this.medianPosition(x, layerSize, true,
                            nextSize, positionInLayer);
            }

            this.positions[id] += (float) positionInLayer[id] / (nextSize * 200);
            if (this.groupLevels != null) {
                int g = this.groupLevels[id];
                if (g < 0) {
                    this.positions[id] = 2.0F * this.positions[id] * (this.maxGroupLevel + 1);
                } else {
                    this.positions[id] += (g + 1) * ((nextSize + 1) * 2);
                }
            }

            p = p.next();
        }

        if (this.grouping.isEnabled()) {
            this.grouping.update(layer, index, this.positions,
                    positionInLayer);
        } else {
            this.sortLayer(layer, positionInLayer, this.valueOrder);
        }

        if (this.compact && (!this.grouping.isEnabled() || this.alwaysCompact)) {
            this.setLayerComparators(layer, null, this.forwardOrder);
            this.sweepLayer(index, layer, false, true, positionInLayer);
            this.setLayerComparators(next, this.upOrder, null);
        }

    }

    /**
     * Collects one value per edge on the chosen side and returns their median. Each value is the
     * neighbor's position, or for a temporary node its partner's position, shifted by 0.3 for
     * state -1 or 1 and by 0.01 per flip rank or order. medianBuffer must hold the node's full
     * degree.
     */
    private float medianPosition(Node t, int layerSize,
            boolean useNextLayer, int nextSize, int[] positionInLayer) {
        int n = 0;
        Edge e;
        float es;
        int s;
        if (useNextLayer) {
            for (e = t.firstEast(); e != null; ++n) {
                Node x = e.target();
                if (this.layerOf[x.index()] < 0) {
                    x = e.nextIn() == null ? e.wrapIn().source() : e.nextIn().source();
                }

                es = positionInLayer[x.index()];
                if (this.flipStateRev != null) {
                    switch (this.flipStateRev[s = e.index()]) {
                        case -1:
                            es -= 0.3F;
                            break;
                        case 1:
                            es += 0.3F;
                    }

                    es += this.flipRank[s] * 0.01F;
                }

                this.medianBuffer[n] = es;
                e = e.nextOut();
            }
        } else {
            for (e = t.firstWest(); e != null; ++n) {
                s = e.source().index();
                if (this.layerOf[s] < 0) {
                    Node x = e.nextOut() == null ? e.wrapOut().target() : e
                            .nextOut().target();
                    es = positionInLayer[x.index()];
                    if (this.flipState != null) {
                        switch (this.flipState[s = e.index()]) {
                            case -1:
                                es -= 0.3F;
                                break;
                            case 1:
                                es += 0.3F;
                        }

                        es += this.flipOrder[s] * 0.01F;
                    }

                    this.medianBuffer[n] = es;
                } else {
                    es = positionInLayer[s];
                    if (this.flipState != null) {
                        switch (this.flipState[s = e.index()]) {
                            case -1:
                                es -= 0.3F;
                                break;
                            case 1:
                                es += 0.3F;
                        }

                        es += this.flipOrder[s] * 0.01F;
                    }

                    this.medianBuffer[n] = es;
                }

                e = e.nextIn();
            }
        }

        // No edges on that side: the node's own position is scaled to the other layer's range.
        // Example: position 1 in a 3-node layer against a 5-node layer gives 4 * 1 / 2 = 2.
        if (n == 0) {
            return (float) ((nextSize - 1) * positionInLayer[t.index()])
                    / (layerSize - 1);
        } else {
            Arrays.sort(this.medianBuffer, 0, n);
            int m = n >> 1;
            // An odd count returns the middle value and two values return their mean.
            if (n % 2 == 1) {
                return this.medianBuffer[m];
            } else if (n == 2) {
                return (this.medianBuffer[0] + this.medianBuffer[1]) * 0.5F;
            } else {
                // weighted median of the two middle values
                float n1 = this.medianBuffer[m - 1] - this.medianBuffer[0];
                float n2 = this.medianBuffer[n - 1] - this.medianBuffer[m];
                // The middle value on the tighter side weighs more, since each middle value is
                // weighted by the spread on the other side. Example: 0, 1, 2, 10 give n1 1, n2 8
                // and (1 * 8 + 2 * 1) / 9 ≈ 1.11. Zero spread on both sides falls back to the
                // mean.
                return n1 == 0.0F && n2 == 0.0F ? (this.medianBuffer[m - 1] + this.medianBuffer[m])
                        * 0.5F
                        : (this.medianBuffer[m - 1] * n2 + this.medianBuffer[m]
                        * n1)
                        / (n1 + n2);
            }
        }
    }

    /**
     * Averages one value per edge on the chosen side over the node's degree. Regular neighbors add
     * their position, adjusted by 0.3 for state and 0.01 per rank or order. Temporary-node
     * partners add their own-layer position scaled to the other layer's range, with the
     * adjustments reversed in sign.
     */
    private float barycenterPosition(Node t, int layerSize,
            boolean useNextLayer, int nextSize, int[] positionInLayer) {
        float sum = 0.0F;
        int n = useNextLayer ? t.eastCount() : t.westCount();
        float result;
        // No edges: uses the same scaled own position as medianPosition.
        if (n == 0) {
            result = (float) ((nextSize - 1) * positionInLayer[t.index()])
                    / (layerSize - 1);
        } else {
            int s;
            Edge e;
            int s1;
            if (useNextLayer) {
                for (e = t.firstEast(); e != null; e = e.nextOut()) {
                    s = e.target().index();
                    if (this.layerOf[s] < 0) {
                        Edge e1 = e.nextIn() == null ? e.wrapIn() : e.nextIn();
                        sum += (float) ((nextSize - 1) * positionInLayer[e1
                                .source().index()]) / (layerSize - 1);
                        if (this.flipState != null) {
                            switch (this.flipState[s1 = e1.index()]) {
                                case -1:
                                    sum += 0.3F;
                                    break;
                                case 1:
                                    sum -= 0.3F;
                            }

                            sum -= this.flipOrder[s1] * 0.01F;
                        }
                    } else {
                        sum += positionInLayer[s];
                        if (this.flipStateRev != null) {
                            switch (this.flipStateRev[s1 = e.index()]) {
                                case -1:
                                    sum -= 0.3F;
                                    break;
                                case 1:
                                    sum += 0.3F;
                            }

                            sum += this.flipRank[s1] * 0.01F;
                        }
                    }
                }
            } else {
                for (e = t.firstWest(); e != null; e = e.nextIn()) {
                    s = e.source().index();
                    if (this.layerOf[s] < 0) {
                        Edge e1 = e.nextOut() == null ? e.wrapOut() : e.nextOut();
                        sum += (float) ((nextSize - 1) * positionInLayer[e1
                                .target().index()]) / (layerSize - 1);
                        if (this.flipStateRev != null) {
                            switch (this.flipStateRev[s1 = e1.index()]) {
                                case -1:
                                    sum += 0.3F;
                                    break;
                                case 1:
                                    sum -= 0.3F;
                            }

                            sum -= this.flipRank[s1] * 0.01F;
                        }
                    } else {
                        sum += positionInLayer[s];
                        if (this.flipState != null) {
                            switch (this.flipState[s1 = e.index()]) {
                                case -1:
                                    sum -= 0.3F;
                                    break;
                                case 1:
                                    sum += 0.3F;
                            }

                            sum += this.flipOrder[s1] * 0.01F;
                        }
                    }
                }
            }

            // Divides by the degree, which counts every edge on that side, including edges through
            // temporary nodes.
            result = sum / n;
        }

        return result;
    }

    /**
     * Numbers the cells of a layer 0, 1, 2 and so on in list order.
     */
    private final void assignIndices(Layer layer,
            int[] positionInLayer) {
        int idx = 0;

        for (Cell p = layer.first(); p != null; p = p.next()) {
            Node x = (Node) p.value();
            positionInLayer[x.index()] = idx++;
        }

    }

    /**
     * Copies from.length entries, so to must be at least that long.
     */
    private final void copyArray(int[] from, int[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    /**
     * Copies the saved positions back and reorders each layer's cells to match. The saved
     * positions of each layer must run from 0 to size - 1.
     */
    private final void restoreBest(int[] best) {
        this.copyArray(best, this.positionInLayer);

        for (int i = 0; i < this.layers.length; ++i) {
            this.reorderLayer(this.layers[i], this.positionInLayer);
        }

    }

    /**
     * Places each node into tmpNodes at its position, then writes the nodes back in cell order.
     * Example: nodes A, B, C with positions 2, 0, 1 become B, C, A.
     */
    private final void reorderLayer(Layer layer, int[] best) {
        Cell p;
        Node x;
        for (p = layer.first(); p != null; p = p.next()) {
            x = (Node) p.value();
            this.tmpNodes[best[x.index()]] = x;
        }

        int idx = 0;

        for (p = layer.first(); p != null; p = p.next()) {
            p.setValue(this.tmpNodes[idx++]);
        }

    }

    /**
     * Sorts a layer's nodes with the comparator and renumbers positions from the result.
     * Arrays.sort on objects is stable, so nodes the comparator ties keep their current order.
     */
    private final void sortLayer(Layer layer,
            int[] positionInLayer, Comparator compareNodes) {
        int idx = 0;

        Cell p;
        Node x;
        for (p = layer.first(); p != null; p = p.next()) {
            this.tmpNodes[idx++] = (Node) p.value();
        }

        Arrays.sort(this.tmpNodes, 0, layer.size(), compareNodes);
        idx = 0;

        for (p = layer.first(); p != null; p = p.next()) {
            x = this.tmpNodes[idx];
            p.setValue(x);
            positionInLayer[x.index()] = idx++;
        }

    }

    /**
     * Orders nodes by the float at their index in a shared array. It holds the array reference, so
     * later writes to positions are seen. A NaN difference compares as equal.
     */
    static final class FloatValueComparator implements Comparator {

        final float[] values;

        FloatValueComparator(float[] positions) {
            this.values = positions;
        }

        public int compare(Object o1, Object o2) {
            float diff = this.values[((Node) o1).index()]
                    - this.values[((Node) o2).index()];
            return diff > 0.0F ? 1 : (diff < 0.0F ? -1 : 0);
        }

    }

}
