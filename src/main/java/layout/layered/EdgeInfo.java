package layout.layered;

/**
 * What the layout knows of an edge beyond the graph. A reversed same-layer edge is counted in the
 * gap before its layer, a plain one in the gap after it.
 */
public class EdgeInfo {

    private boolean reversed;

    public boolean isReversed() {
        return this.reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

}
