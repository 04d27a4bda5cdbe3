/*
 * Stores a fixed array of slots made at construction, each starting with an empty Layer. set swaps
 * the Layer a slot holds while the slot and its place stay the same. Slot indices run from 0 to
 * count minus one.
 */
package layout.layered;

import layout.base.Layer;

/**
 * The layers of a drawing, each in a slot, from the first layer to the last.
 */
public class Layering {

    private final Slot[] slots;

    /**
     * Makes count empty layers.
     */
    public Layering(int count) {
        this.slots = new Slot[count];

        for (int i = 0; i < count; ++i) {
            this.slots[i] = new Slot();
        }
    }

    public int count() {
        return this.slots.length;
    }

    public Slot slot(int i) {
        return this.slots[i];
    }

    /**
     * Holds the Layer at one place of the layering.
     */
    public static class Slot {

        private Layer layer = new Layer();

        public Layer get() {
            return this.layer;
        }

        public void set(Layer layer) {
            this.layer = layer;
        }

    }

}
