package com.vallazo.chessbuddy.ai;

/**
 * An entry of ChainedHashTable: how often one position occurs on the current line of play. The
 * entries of one bucket form a doubly linked chain through next and previous.
 */
public abstract class MoveStatus {

    /** Following entry of the chain, or null. */
    MoveStatus next;

    /** Preceding entry of the chain, or null. */
    MoveStatus previous;

    /**
     * Returns how often the position occurs.
     *
     * @return count
     */
    public abstract int getCount();

    /**
     * Counts one more occurrence.
     *
     * @return the new count
     */
    public abstract int incrementCount();

    /**
     * Counts one occurrence less.
     *
     * @return the new count
     */
    public abstract int decrementCount();

    /**
     * Finds the entry of a key in the chain from this entry on.
     *
     * @param key position hash
     * @return the entry or null
     */
    public abstract MoveStatus find(int key);

    /**
     * Links an entry after this one.
     *
     * @param status next entry or null
     */
    public abstract void setNext(MoveStatus status);

    /**
     * Links an entry before this one.
     *
     * @param status previous entry or null
     */
    public abstract void setPrevious(MoveStatus status);

    /**
     * Returns the following entry.
     *
     * @return entry or null
     */
    public abstract MoveStatus getNext();

    /**
     * Returns the preceding entry.
     *
     * @return entry or null
     */
    public abstract MoveStatus getPrevious();
}
