/*
 * Maintains first, last and a size counter over Cell links. append always adds at the end, and
 * remove patches the neighbours around a cell without touching the cell's own links. detach
 * combines these, so a cell can move from the end of one Layer to another when it is passed to
 * append.
 */
package layout.base;

/**
 * A doubly linked list of cells, such as the nodes of one layer in their left to right order.
 */
public class Layer {

    private Cell first, last;
    private int size;

    public Cell first() {
        return this.first;
    }

    public Cell last() {
        return this.last;
    }

    public int size() {
        return this.size;
    }

    /**
     * The value of the first cell, or null when the list is empty.
     */
    public Object firstNode() {
        return this.first == null ? null : this.first.value;
    }

    public void addNode(Node node) {
        this.append(node);
    }

    /**
     * Appends a new cell that holds value and returns it.
     */
    public Cell append(Object value) {
        return this.append(new Cell(value));
    }

    /**
     * Appends a free cell, one that stands in no list, and links it anew.
     */
    public Cell append(Cell cell) {
        // append resets both links, so stale links left behind by remove never reach the new list.
        cell.prev = this.last;
        cell.next = null;
        if (this.last == null) {
            this.first = cell;
        } else {
            this.last.next = cell;
        }

        this.last = cell;
        ++this.size;
        return cell;
    }

    /**
     * Takes the cell out of this list. The cell keeps its own links, so a walk can go on from it.
     */
    public void remove(Cell cell) {
        if (cell.prev == null) {
            this.first = cell.next;
        } else {
            cell.prev.next = cell.next;
        }

        if (cell.next == null) {
            this.last = cell.prev;
        } else {
            cell.next.prev = cell.prev;
        }

        --this.size;
    }

    public void clear() {
        // Only the list's ends and its size are dropped; the cells keep their links to one
        // another.
        this.first = this.last = null;
        this.size = 0;
    }

    /**
     * Takes the last cell out of this list and returns it as a free cell for another list.
     */
    public Cell detach() {
        Cell cell = this.last;
        this.remove(cell);
        return cell;
    }

}
