/*
 * Holds the value and the neighbour links of one list entry. The links are package-private, so
 * Layer sets them and code outside the package can only read them.
 */
package layout.base;

/**
 * A cell of a Layer: it holds one value and links to its neighbours. A cell taken out of its list
 * keeps its links until it is appended again.
 */
public class Cell {

    Object value;
    Cell next, prev;

    Cell(Object value) {
        this.value = value;
    }

    public Object value() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Cell next() {
        return this.next;
    }

    public Cell prev() {
        return this.prev;
    }

}
