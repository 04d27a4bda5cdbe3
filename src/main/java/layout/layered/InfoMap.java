/*
 * Keeps one map from Node and Edge objects to their infos, keyed by the objects themselves since
 * those classes keep Object's equals. It fills the map on first lookup, so info never returns
 * null. The registered factory makes a new Grouping on each create call, and that Grouping reads
 * the owners this map holds at that moment.
 */
package layout.layered;

import java.util.HashMap;
import java.util.Map;

import layout.base.Edge;
import layout.base.Node;
import layout.core.LayeredGraph;

/**
 * The NodeInfo of each node and the EdgeInfo of each edge of one LayeredGraph, made when first
 * asked for. Made for its graph, it registers "groupingSupport" there, whose Grouping reads the
 * owners kept here.
 */
public class InfoMap {

    private final Map infos = new HashMap();

    public InfoMap(LayeredGraph graph) {
        graph.setFeature("groupingSupport", new LayeredGraph.Feature() {
            public Object create(LayeredGraph graph) {
                return new Grouping(graph, InfoMap.this);
            }

        });
    }

    public NodeInfo info(Node node) {
        NodeInfo info = (NodeInfo) this.infos.get(node);
        if (info == null) {
            info = new NodeInfo();
            this.infos.put(node, info);
        }

        return info;
    }

    public EdgeInfo info(Edge edge) {
        EdgeInfo info = (EdgeInfo) this.infos.get(edge);
        if (info == null) {
            info = new EdgeInfo();
            this.infos.put(edge, info);
        }

        return info;
    }

}
