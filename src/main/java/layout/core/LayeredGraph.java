/*
 * Adds a name-to-factory map to a Graph. setFeature stores a Feature under a name and replaces any
 * earlier one, and feature looks it up so the caller can call create with this graph.
 */
package layout.core;

import java.util.HashMap;
import java.util.Map;

import layout.base.Graph;

/**
 * A Graph that is drawn in layers. It hands out the features registered on it by name.
 */
public class LayeredGraph extends Graph {

    /**
     * Makes the object that a feature stands for, for one graph.
     */
    public interface Feature {

        Object create(LayeredGraph graph);

    }

    private final Map features = new HashMap();

    /**
     * The factory registered under name, or null.
     */
    public Feature feature(String name) {
        return (Feature) this.features.get(name);
    }

    public void setFeature(String name, Feature feature) {
        this.features.put(name, feature);
    }

}
