/*
 * The constructor scans every node once for an owner, which also makes an info for each node, and
 * fixes enabled from that scan. update reads a layer's cells and gives each node a block id equal
 * to the position of the first node with the same owner. It sorts an index array by block mean,
 * block id, kind rank and value, then writes the nodes back into the same cells in that order.
 */
package layout.layered;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import layout.base.Cell;
import layout.base.Layer;
import layout.base.Node;
import layout.base.NodeIterator;
import layout.core.LayeredGraph;

/**
 * Keeps the nodes of one owner (the same object, as CrossingMinimizer compares them) together in
 * each layer while CrossingMinimizer orders it. It is on when some node of the graph has an owner
 * in the InfoMap, and changes nothing when off.
 */
public class Grouping {

    private final InfoMap infos;
    private final boolean enabled;

    public Grouping(LayeredGraph graph, InfoMap infos) {
        this.infos = infos;
        boolean owned = false;

        for (NodeIterator it = graph.nodes(); it.hasNext(); it.next()) {
            owned |= infos.info(it.current()).owner() != null;
        }

        this.enabled = owned;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Orders the layer by positions[node.index()], with each owner's nodes in one block that stands
     * where the mean of their values puts it, its kind-12 node first and its kind-13 node last.
     * Nodes without an owner move freely. positionInLayer is renumbered from 0. index, the layer's
     * place in the layering, is not needed for that.
     */
    public void update(Layer layer, int index, float[] positions,
            int[] positionInLayer) {
        if (!this.enabled) {
            return;
        }

        final int size = layer.size();
        final Node[] nodes = new Node[size];
        final int[] block = new int[size];
        final int[] rank = new int[size];
        final float[] value = new float[size];
        final float[] mean = new float[size];
        int[] members = new int[size];
        Map firstOfOwner = new IdentityHashMap();
        int i = 0;

        for (Cell p = layer.first(); p != null; p = p.next(), ++i) {
            nodes[i] = (Node) p.value();
            NodeInfo info = this.infos.info(nodes[i]);
            // An unowned node has a null owner. IdentityHashMap accepts null as a lookup key, but
            // it is never stored, so each unowned node gets its own block at its own position.
            Integer first = (Integer) firstOfOwner.get(info.owner());
            if (first == null) {
                first = Integer.valueOf(i);
                if (info.owner() != null) {
                    firstOfOwner.put(info.owner(), first);
                }
            }

            block[i] = first.intValue();
            rank[i] = info.kind() == 12 ? 0 : info.kind() == 13 ? 2 : 1;
            value[i] = positions[nodes[i].index()];
            // mean and members are indexed by block id, which is a position in the layer, so
            // arrays of the layer's size hold every block.
            mean[block[i]] += value[i];
            ++members[block[i]];
        }

        Integer[] order = new Integer[size];

        for (i = 0; i < size; ++i) {
            order[i] = Integer.valueOf(i);
            if (members[i] > 0) {
                mean[i] /= members[i];
            }
        }

        // blocks by their mean, then each block together, then kind 12 first and 13 last in it
        Arrays.sort(order, new Comparator() {
            public int compare(Object o1, Object o2) {
                int a = ((Integer) o1).intValue();
                int b = ((Integer) o2).intValue();
                // Example: x of owner A at 0, y at 1, z of A at 2 and w at 3 give block A the mean
                // 1, equal to y's. Block id 0 comes before 1, so the order is x z y w.
                int c = Float.compare(mean[block[a]], mean[block[b]]);
                if (c == 0) {
                    c = block[a] - block[b];
                }

                if (c == 0) {
                    c = rank[a] - rank[b];
                }

                return c != 0 ? c : Float.compare(value[a], value[b]);
            }

        });
        i = 0;

        for (Cell p = layer.first(); p != null; p = p.next(), ++i) {
            Node x = nodes[order[i].intValue()];
            // The cells stay in place and receive other nodes, so a cell held elsewhere now holds
            // whatever node lands in its place.
            p.setValue(x);
            positionInLayer[x.index()] = i;
        }
    }

    /**
     * Does what update does for each layer, with each node's place in its current order as its
     * value. The flag asks for nothing more here.
     */
    public void update(Layer[] layers, int[] positionInLayer, boolean initial) {
        // Positions are copied before any layer changes, so each layer sorts by the order it had
        // on entry.
        float[] positions = new float[positionInLayer.length];

        for (int i = 0; i < positions.length; ++i) {
            positions[i] = positionInLayer[i];
        }

        for (int i = 0; i < layers.length; ++i) {
            this.update(layers[i], i, positions, positionInLayer);
        }
    }

    /**
     * Takes the pivot layer of the next sweeps. Blocks are kept by update alone, so it needs
     * nothing from it.
     */
    public void select(int pivot) {
    }

    /**
     * Takes the final layers. They already hold each owner's nodes in blocks, so nothing is left
     * to write.
     */
    public void apply(Layering layering) {
    }

}
