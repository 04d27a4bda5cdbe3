/*
 * Owns a node's two doubly linked edge lists, indexed by OUT and IN, each with its first, last and
 * count. link and unlink keep count equal to the list length, and sort relies on that to size its
 * array. sort copies one side into an array, sorts it, empties the side and then appends each edge
 * after the new last.
 */
package layout.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a Graph with its two edge lists: the east side holds its outgoing edges, the west side
 * its incoming ones.
 */
public class Node {

    static final int OUT = 0;
    static final int IN = 1;
    int index;
    final Edge[] first = new Edge[2];
    final Edge[] last = new Edge[2];
    final int[] count = new int[2];

    Node(int index) {
        this.index = index;
    }

    public int index() {
        return this.index;
    }

    public Edge firstEast() {
        return this.first[OUT];
    }

    public Edge lastEast() {
        return this.last[OUT];
    }

    public int eastCount() {
        return this.count[OUT];
    }

    public Edge firstWest() {
        return this.first[IN];
    }

    public Edge lastWest() {
        return this.last[IN];
    }

    public int westCount() {
        return this.count[IN];
    }

    /**
     * Sorts the east edges now, stably, by the comparator.
     */
    public void setEastComparator(Comparator order) {
        this.sort(OUT, order);
    }

    /**
     * Sorts the west edges now, stably, by the comparator.
     */
    public void setWestComparator(Comparator order) {
        this.sort(IN, order);
    }

    private void sort(int side, Comparator order) {
        // count must equal the list length here, because the copy loop fills exactly that many
        // slots.
        Edge[] edges = new Edge[this.count[side]];
        int i = 0;

        for (Edge e = this.first[side]; e != null; e = e.next[side]) {
            edges[i++] = e;
        }

        // Arrays.sort on objects is a stable merge sort, so edges that compare equal keep their
        // old relative order.
        Arrays.sort(edges, order);
        this.first[side] = this.last[side] = null;
        this.count[side] = 0;

        for (i = 0; i < edges.length; ++i) {
            this.link(side, edges[i], this.last[side]);
        }
    }

    /**
     * Links e into the list of that side after the edge after, or first when after is null.
     */
    void link(int side, Edge e, Edge after) {
        // Example: after null puts e ahead of the old first. after set to the last edge gives
        // before null, so e becomes the new last.
        Edge before = after == null ? this.first[side] : after.next[side];
        e.prev[side] = after;
        e.next[side] = before;
        if (after == null) {
            this.first[side] = e;
        } else {
            after.next[side] = e;
        }

        if (before == null) {
            this.last[side] = e;
        } else {
            before.prev[side] = e;
        }

        ++this.count[side];
    }

    void unlink(int side, Edge e) {
        if (e.prev[side] == null) {
            this.first[side] = e.next[side];
        } else {
            e.prev[side].next[side] = e.next[side];
        }

        if (e.next[side] == null) {
            this.last[side] = e.prev[side];
        } else {
            e.next[side].prev[side] = e.prev[side];
        }

        --this.count[side];
    }

}
