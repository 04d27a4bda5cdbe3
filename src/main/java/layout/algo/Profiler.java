/*
 * Gives one static start call, whose body is empty, and its private constructor forbids instances.
 */
package layout.algo;

/**
 * Marks where a profiled section begins. Nothing reads a measurement back, so it keeps none.
 */
public final class Profiler {

    private Profiler() {
    }

    public static void start() {
    }

}
