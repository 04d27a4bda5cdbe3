/*
 * Holds one level, fixed at construction, which NodeInfo.setGroup can attach to nodes.
 */
package layout.layered;

/**
 * A group that nodes belong to. Nodes of levels 1 and up keep to bands by level in each layer.
 */
public class NodeGroup {

    private final int level;

    public NodeGroup(int level) {
        this.level = level;
    }

    public int level() {
        return this.level;
    }

}
