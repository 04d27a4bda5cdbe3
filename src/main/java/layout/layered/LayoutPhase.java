/*
 * Declares the single run call through which a phase receives the graph, its layering, the infos
 * and an edge splitter.
 */
package layout.layered;

import layout.core.LayeredGraph;

/**
 * One phase of a layered drawing, run on the graph, its layers and their infos.
 */
public interface LayoutPhase {

    void run(LayeredGraph graph, Layering layering, InfoMap infos,
            EdgeSplitter edgeSplitter);

}
