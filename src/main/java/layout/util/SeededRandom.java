/*
 * Passes the seed to java.util.Random, whose sequence is fixed for a given seed.
 */
package layout.util;

import java.util.Random;

/**
 * A Random made from a fixed seed, so that the same input gives the same run.
 */
public class SeededRandom extends Random {

    public SeededRandom(long seed) {
        super(seed);
    }

}
