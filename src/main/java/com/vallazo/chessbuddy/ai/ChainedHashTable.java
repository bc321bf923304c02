/*
 * Maps int keys to MoveStatus entries held in doubly linked chains, one chain per array slot
 * chosen by the key's absolute value modulo the capacity. getEntry is a find-or-create: it walks
 * the slot's chain and, on a miss, pushes a new zero-count entry onto the chain's head, so callers
 * always get an entry back. removeEntry unlinks one entry by rewiring its neighbours, and clear
 * drops every chain at once. Both lookups fold Integer.MIN_VALUE onto 0 first, so those two keys
 * share one entry.
 */
package com.vallazo.chessbuddy.ai;

/**
 *  A simple chained hash table.
 *
 */
final class ChainedHashTable
{
    /**
     * One chain head per slot; null means the slot holds no entries.
     */
    private MoveStatus buckets[];
    private int capacity;

    /**
     * A capacity of zero still builds an empty array, but every later getEntry or removeEntry then
     * throws ArithmeticException from the modulo.
     */
    public ChainedHashTable( int capacity )
    {
        this.capacity = capacity;
        this.buckets = new MoveStatus[ capacity ];
    }

    public final MoveStatus getEntry( int key )
    {
        MoveStatus rval;
        // Math.abs(Integer.MIN_VALUE) is still negative, so without this remap the index below
        // would be negative and the array access would throw.
        if( key == Integer.MIN_VALUE ) key = 0;

        // For capacity 50, key -123 gives 123 % 50 = 23.
        int bucketIndex = Math.abs( key ) % capacity;
        MoveStatus root = buckets[ bucketIndex ];  // root of the bucket linked-list
        if( root == null )
        {
            // key may have been reassigned above, so a final copy is needed for the anonymous
            // class to capture it.
            final int initialKey = key;
            rval = new MoveStatus()
            {
                private int key = initialKey;
                // A byte, so incrementCount wraps from 127 to -128 and decrementCount from -128 to
                // 127.
                private byte count;

                public final int getCount()
                { return count; }

                public final int incrementCount()
                { return ++count; }

                public final int decrementCount()
                { return --count; }

                // Recursive walk toward the tail, so the chain's length sets the stack depth of a
                // lookup.
                public final MoveStatus find( int probeKey )
                {
                    if( key == probeKey )
                        return this;
                    else if( next != null )
                        return next.find( probeKey );

                    return null;
                }

                // Sets both directions of the link in one call; a null status only clears this
                // entry's next.
                public final void setNext( MoveStatus status )
                {
                    next = status;
                    if( status != null )
                        status.previous = this;
                }

                public final void setPrevious( MoveStatus status )
                {
                    previous = status;
                    if( status != null )
                        status.next = this;
                }

                public final MoveStatus getNext()
                { return next; }

                public final MoveStatus getPrevious()
                { return previous; }
            };

            // The new entry is the whole chain, with next and previous both unset.
            buckets[ bucketIndex ] = rval;  // create root of bucket
        }
        else
        {
            rval = root.find( key );
            if( rval == null )   // if not found
            {
                final int initialKey = key;
                // Same entry type as in the empty-slot case; it is pushed in front of the existing
                // root.
                final MoveStatus newRoot = new MoveStatus()
                {
                    private int key = initialKey;
                    private byte count;

                    public final int getCount()
                    { return count; }

                    public final int incrementCount()
                    { return ++count; }

                    public final int decrementCount()
                    { return --count; }

                    public final MoveStatus find( int probeKey )
                    {
                        if( key == probeKey )
                            return this;
                        else if( next != null )
                            return next.find( probeKey );

                        return null;
                    }

                    public final void setNext( MoveStatus status )
                    {
                        next = status;
                        if( status != null )
                            status.previous = this;
                    }

                    public final void setPrevious( MoveStatus status )
                    {
                        previous = status;
                        if( status != null )
                            status.next = this;
                    }

                    public final MoveStatus getNext()
                    { return next; }

                    public final MoveStatus getPrevious()
                    { return previous; }
                };

                // Sets newRoot.next to root and root.previous to newRoot; newRoot.previous stays
                // null, as a root's must.
                root.setPrevious( newRoot );
                this.buckets[ bucketIndex ] = newRoot;
                rval = newRoot;  // return new root if no match found
            }
        }
        return rval;
    }

    public final void clear()
    {
        // Entries already handed out keep their links but can no longer be reached through the
        // table.
        buckets = new MoveStatus[ capacity ];
    }

    public final void removeEntry( int key )
    {
        // Uses the same remap and index as getEntry, so a key removes the entry getEntry made for
        // it.
        if( key == Integer.MIN_VALUE ) key = 0;

        int bucketIndex = Math.abs( key ) % capacity;
        MoveStatus root = buckets[ bucketIndex ];
        if( root == null )
            return;   // empty bucket, nothing to remove

        MoveStatus entry = root.find( key );   // entry to be deleted
        if( entry != null )
        {
            MoveStatus nextHop = entry.getNext();
            MoveStatus beforeHop = entry.getPrevious();

            if( entry == root )
            {
                if( nextHop == null )
                { // only entry in the bucket
                    buckets[ bucketIndex ] = null;  // bucket becomes empty
                }
                else
                {
                    buckets[ bucketIndex ] = nextHop;
                    // setPrevious(null) only clears the field, leaving the new root with no
                    // predecessor.
                    nextHop.setPrevious( null );  // next entry becomes the new root
                }
            }
            else  // entry is not the root
            {
                // setNext also points nextHop.previous back at beforeHop when nextHop exists; the
                // removed entry's own links are left as they were.
                beforeHop.setNext( nextHop ); // route hop around target
            }
        }
    }
}
