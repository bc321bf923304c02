package com.vallazo.chessbuddy.ai;

import java.util.Hashtable;
import java.util.Random;

/**
 * A random number generator that never hands out the same int twice, so that hash keys drawn
 * from one instance are all different.
 */
final class UniqueRandom extends Random {

    /** The ints handed out so far. */
    private final Hashtable issued = new Hashtable();

    /**
     * Returns a random int that this instance has not returned before.
     *
     * @return a new random int
     */
    public final int nextInt() {
        Integer value;
        do {
            // Only nextInt() is checked for repeats. The set of issued ints grows with every call
            // and is never cleared.
            value = new Integer(super.nextInt());
        } while (issued.containsKey(value));
        issued.put(value, value);
        return value.intValue();
    }
}
