/*
 * main puts nine nodes in three layers, adds edges between layers, one of which skips a layer, and
 * keeps one same-layer edge only in the InfoMap entries of its two ends. print shows each layer as
 * letters made from node indices, followed by the count from crossings. crossings numbers each
 * layer's nodes by position and counts pairs of east edges whose targets appear in reverse order.
 */
package layout.example;

import layout.base.Cell;
import layout.base.Edge;
import layout.base.Graph;
import layout.base.Node;
import layout.core.LayeredGraph;
import layout.layered.CrossingMinimizer;
import layout.layered.EdgeSplitter;
import layout.layered.InfoMap;
import layout.layered.Layering;

/**
 * Builds a small layered graph with crossings and one same-layer edge, runs CrossingMinimizer on
 * it and prints each layer's node order before and after.
 */
public class CrossingExample {

    public static void main(String[] args) {
        LayeredGraph graph = new LayeredGraph();
        InfoMap infos = new InfoMap(graph);
        Layering layering = new Layering(3);
        Node[] n = new Node[9];

        for (int i = 0; i < n.length; ++i) {
            n[i] = graph.addNode();
            // i / 3 puts nodes 0 to 2 in layer 0, 3 to 5 in layer 1 and 6 to 8 in layer 2, which
            // print as a to c, d to f and g to i.
            layering.slot(i / 3).get().addNode(n[i]);
        }

        int[][] edges = {{0, 5}, {1, 3}, {2, 4}, {3, 7}, {4, 6}, {5, 8}, {1, 7}};

        for (int i = 0; i < edges.length; ++i) {
            graph.addEdge(n[edges[i][0]], n[edges[i][1]]);
        }

        // the same-layer edge d - f stays out of the graph and is listed at both its ends
        Edge e = graph.addEdge(n[3], n[5]);
        // Adding and then removing gives the edge an index and its two ends without leaving it in
        // any node's edge list. As the last edge added, its removal renumbers nothing.
        graph.removeEdge(e);
        infos.info(n[3]).addEdge(e);
        infos.info(n[5]).addEdge(e);
        print("before", graph, layering);
        new CrossingMinimizer().run(graph, layering, infos,
                new EdgeSplitter(graph));
        print("after ", graph, layering);
    }

    private static void print(String when, Graph graph, Layering layering) {
        StringBuilder line = new StringBuilder(when + ":");

        for (int i = 0; i < layering.count(); ++i) {
            line.append(" [");
            for (Cell p = layering.slot(i).get().first(); p != null; p = p.next()) {
                line.append((char) ('a' + ((Node) p.value()).index()));
            }
            line.append(']');
        }

        System.out.println(line + "  crossings between layers: "
                + crossings(graph, layering));
    }

    /**
     * Counts the crossings of the graph's edges between neighbouring layers.
     */
    public static int crossings(Graph graph, Layering layering) {
        int[] pos = new int[graph.nodeIndexBound()];
        int crossings = 0;

        for (int i = 0; i < layering.count(); ++i) {
            int k = 0;
            for (Cell p = layering.slot(i).get().first(); p != null; p = p.next()) {
                pos[((Node) p.value()).index()] = k++;
            }
        }

        for (int i = 0; i < layering.count(); ++i) {
            for (Cell p = layering.slot(i).get().first(); p != null; p = p.next()) {
                for (Edge e = ((Node) p.value()).firstEast(); e != null; e = e.nextOut()) {
                    // Only nodes q to the right of p are paired with p, so each pair of nodes is
                    // compared once.
                    for (Cell q = p.next(); q != null; q = q.next()) {
                        for (Edge f = ((Node) q.value()).firstEast(); f != null; f = f.nextOut()) {
                            // Equal target positions do not count. Example: p at 0 with an edge to
                            // position 2 and q at 1 with an edge to position 0 count one crossing.
                            if (pos[f.target().index()] < pos[e.target().index()]) {
                                ++crossings;
                            }
                        }
                    }
                }
            }
        }

        return crossings;
    }

}
