package com.vallazo.chessbuddy.ai;

import java.util.Random;

/**
 *  An implementation of Zobrist hashing.
 *
 */
final class ZobristHashGenerator
{
    /**
     * Twelve rows, one per piece ordinal, so getOrdinal must return 0 to 11.
     */
    private int pieceKeys[][];         // [piece ordinal][square]
    private int sideKey;               // who moves next i.e. white or black
    /**
     * Index 0 stays zero, so a castling status of 0 adds nothing to the hash.
     */
    private int whiteCastlingKeys[];   // indexed 0-3, index 3 combines 1 and 2
    /**
     * Only indices 0 to 3 exist; rights outside that range passed to initialize or
     * toggleBlackCastling throw.
     */
    private int blackCastlingKeys[];
    private int hash;
    private Piece piece;

    public ZobristHashGenerator()
    {
        Random random = new UniqueRandom();
        this.pieceKeys    = new int[ 12 ][ 64 ]; // initialize random keys
        for( int p=0; p < 12; p++ )
        {
            for( int s=0; s < 64; s++ )
            {
                this.pieceKeys[ p ][ s ] = random.nextInt();
            }
        }
        this.sideKey      = random.nextInt();
        this.whiteCastlingKeys = new int[ 4 ];
        this.blackCastlingKeys = new int[ 4 ];
        // Fills indices 1 and 2 only.
        for( int s = 1; s < 3; s++ )
        {
            this.whiteCastlingKeys[ s ] = random.nextInt();
            this.blackCastlingKeys[ s ] = random.nextInt();
        }
        // Index 3 is the XOR of 1 and 2, so toggling 3 equals toggling 1 and 2 together.
        this.whiteCastlingKeys[ 3 ] = this.whiteCastlingKeys[ 1 ] ^ this.whiteCastlingKeys[ 2 ];
        this.blackCastlingKeys[ 3 ] = this.blackCastlingKeys[ 1 ] ^ this.blackCastlingKeys[ 2 ];
    }

    /**
     *  Builds a reduced keyset containing hash keys for only one kind of
     *  piece.
     *
     * @param    singlePiece    the one kind of piece that this generator
     *                          will target
     */
    public ZobristHashGenerator( Piece singlePiece )
    {
        // A non-null piece marks this as a single-piece generator; each method below accepts only
        // one of the two modes.
        this.piece = singlePiece;
        Random rnd = new UniqueRandom();
        this.pieceKeys = new int[ 1 ][ 64 ]; // initialize random keys
        for( int s = 0; s < 64; s++ )
        {
            this.pieceKeys[ 0 ][ s ] = rnd.nextInt();
        }
    }

    /**
     * pieces is indexed by square, so it must have at most 64 entries; whiteCastling and
     * blackCastling must be 0 to 3.
     */
    public final void initialize( Piece[] pieces, boolean whiteToMove, int whiteCastling, int blackCastling )
    {
        if( this.piece != null )
            throw new IllegalStateException( "initialize(Piece[], boolean, int, int) called on 'single piece' ZobristHashGenerator" );

        this.hash = 0;
        Piece p;
        for( int i=0; i < pieces.length; i++)
        {
            if( (p = pieces[ i ]) != null )
            {
                // XOR of every occupied square's key; order does not matter, so incremental
                // updates can reproduce this value.
                this.hash ^= this.pieceKeys[ p.getOrdinal() ][ i ];
            }
        }
        this.hash ^= this.whiteCastlingKeys[ whiteCastling ];
        this.hash ^= this.blackCastlingKeys[ blackCastling ];
        // Black to move carries the side key, as toggleSide leaves it after each move from the start.
        if( !whiteToMove )
            this.hash ^= this.sideKey;
    }

    /**
     *  re-initialize the hash with a new position.
     *
     * @param    pieces              an array of Piece objects
     */
    public final void initialize( Piece[] pieces )
    {
        if( this.piece == null )
            throw new IllegalStateException( "initialize(Piece[]) called on 'full position' ZobristHashGenerator" );

        this.hash = 0;
        Piece p;
        for( int i = 0; i < pieces.length; i++ )
        {
            // Compared by identity, so only entries that are the target piece count.
            if( (p = pieces[ i ]) == this.piece )
            {   // single piece generator uses its one row of keys
                this.hash ^= this.pieceKeys[ 0 ][ i ];
            }
        }
    }

    /**
     * XORs out the start key and in the target key; calling again with the same squares undoes the
     * move.
     */
    public final void movePiece( int startIndex, int targetSquare, Piece piece )
    {
        if( this.piece != null )
            throw new IllegalStateException();

        int key = piece.getOrdinal();
        this.hash ^= this.pieceKeys[ key ][ startIndex ] ^ this.pieceKeys[ key ][ targetSquare ];
    }

    /**
     * Since XOR is its own inverse, this also removes a piece already on that square.
     */
    public final void togglePiece( int index, Piece piece )
    {
        if( this.piece != null )
            throw new IllegalStateException();

        int key = piece.getOrdinal();
        this.hash ^= this.pieceKeys[ key ][ index ];
    }

    public final void movePieceSquares( int startIndex, int targetSquare )
    {
        if( this.piece == null )
            throw new IllegalStateException();

        this.hash ^= this.pieceKeys[ 0 ][ startIndex ] ^ this.pieceKeys[ 0 ][ targetSquare ];
    }

    public final void togglePiece( int idx )
    {
        if( this.piece == null )
            throw new IllegalStateException();

        this.hash ^= this.pieceKeys[ 0 ][ idx ]; // single piece generator uses its one row of keys
    }

    public final void toggleSide()
    {
        if( this.piece != null )
            throw new IllegalStateException();

        this.hash ^= this.sideKey;
    }

    public final void toggleWhiteCastling( int rights )
    {
        if( this.piece != null )
            throw new IllegalStateException();

        this.hash ^= this.whiteCastlingKeys[ rights ];
    }

    public final void toggleBlackCastling( int rights )
    {
        if( this.piece != null )
            throw new IllegalStateException();

        this.hash ^= this.blackCastlingKeys[ rights ];
    }

    public final int getHash()
    {
        return this.hash;
    }
}
