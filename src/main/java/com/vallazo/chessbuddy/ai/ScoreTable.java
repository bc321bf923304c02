package com.vallazo.chessbuddy.ai;

/**
 * A fixed-size cache of scores by hash key, one entry a slot. A later store into a slot replaces
 * what was there.
 */
final class ScoreTable {

    /** Key stored in each slot. */
    private final int[] keys;

    /** Score stored in each slot. */
    private final int[] scores;

    /** Store count at which each slot was written; 0 means never. */
    private final int[] writtenAt;

    /** Number of stores so far. */
    private int stores;

    /**
     * Creates an empty table.
     *
     * @param size number of slots, positive
     */
    public ScoreTable(int size) {
        keys = new int[size];
        scores = new int[size];
        writtenAt = new int[size];
    }

    /**
     * Returns the slot of a key.
     *
     * @param key hash key
     * @return slot index
     */
    private final int slot(int key) {
        // Clearing the sign bit keeps the slot in 0 to size - 1 for negative keys. Example: -1
        // becomes 0x7FFFFFFF.
        return (key & 0x7FFFFFFF) % keys.length;
    }

    /**
     * Looks up the score stored for a key.
     *
     * @param key hash key
     * @return the score, or Integer.MIN_VALUE when the slot is empty
     * @throws HashCheckException when the slot holds another key
     */
    public final int probe(int key) throws HashCheckException {
        final int slot = slot(key);
        // writtenAt is 0 only for a slot never written, because store() pre-increments its counter
        // and the first store records 1.
        if (writtenAt[slot] == 0) {
            return Integer.MIN_VALUE;
        }
        if (keys[slot] != key) {
            // The first argument is how many stores have happened since this slot was written.
            throw new HashCheckException(stores - writtenAt[slot], scores[slot], key, keys[slot], slot);
        }
        return scores[slot];
    }

    /**
     * Stores a score for a key.
     *
     * @param key hash key
     * @param score score to keep
     */
    public final void store(int key, int score) {
        final int slot = slot(key);
        keys[slot] = key;
        scores[slot] = score;
        writtenAt[slot] = ++stores;
    }
}
