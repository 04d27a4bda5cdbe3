/*
 * Checks one Grouping update on a single layer: nodes sharing an owner are placed as one block by
 * their values, and the new positions come back in positionInLayer, indexed by node.
 */
package layout.layered;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import layout.base.Cell;
import layout.base.Layer;
import layout.base.Node;
import layout.core.LayeredGraph;

class GroupingTest {

    @Test
    void anOwnersBlockStandsAtTheMeanOfItsValuesWithKinds12And13AtItsEnds() {
        LayeredGraph graph = new LayeredGraph();
        InfoMap infos = new InfoMap(graph);
        Layer layer = new Layer();
        // nodes 0, 2 and 4 share an owner, 0 of kind 12 and 4 of kind 13; 1 and 3 have none
        float[] values = {5, 1, 0, 9, 1};
        int[] positionInLayer = new int[values.length];

        for (int i = 0; i < values.length; ++i) {
            Node x = graph.addNode();
            layer.addNode(x);
            if (i % 2 == 0) {
                // The InfoMap itself serves as the shared owner object.
                infos.info(x).setOwner(infos);
                infos.info(x).setKind((byte) (i == 0 ? 12 : i == 4 ? 13 : 0));
            }
        }

        Grouping grouping = (Grouping) graph.feature("groupingSupport").create(graph);
        grouping.update(layer, 0, values, positionInLayer);
        String order = "";

        for (Cell p = layer.first(); p != null; p = p.next()) {
            order += ((Node) p.value()).index();
        }

        // The block's mean is (5 + 0 + 1) / 3 = 2, so it falls between node 1 (value 1) and node 3
        // (value 9), with 0 first and 4 last whatever their values.
        assertEquals("10243", order);
        assertEquals("1 0 2 4 3", positionInLayer[0] + " " + positionInLayer[1] + " "
                + positionInLayer[2] + " " + positionInLayer[3] + " " + positionInLayer[4]);
    }

}
