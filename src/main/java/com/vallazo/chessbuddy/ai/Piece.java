package com.vallazo.chessbuddy.ai;

import java.util.Enumeration;

/**
 * The twelve kinds of chess piece. Each is a single shared instance that also holds the bitboard
 * of the squares it stands on in the current position; square 0 is the most significant bit.
 */
public final class Piece {

    /** White pieces, ordinals 0 to 5. */
    public static final Piece WHITE_PAWN = new Piece(0, "pawn", Color.WHITE, 100, 8);
    public static final Piece WHITE_KNIGHT = new Piece(1, "knight", Color.WHITE, 300, 2);
    public static final Piece WHITE_BISHOP = new Piece(2, "bishop", Color.WHITE, 310, 2);
    public static final Piece WHITE_ROOK = new Piece(3, "rook", Color.WHITE, 500, 2);
    public static final Piece WHITE_QUEEN = new Piece(4, "queen", Color.WHITE, 900, 1);
    public static final Piece WHITE_KING = new Piece(5, "king", Color.WHITE, 0, 1);

    /** Black pieces, ordinals 6 to 11. */
    public static final Piece BLACK_PAWN = new Piece(6, "pawn", Color.BLACK, 100, 8);
    public static final Piece BLACK_KNIGHT = new Piece(7, "knight", Color.BLACK, 300, 2);
    public static final Piece BLACK_BISHOP = new Piece(8, "bishop", Color.BLACK, 310, 2);
    public static final Piece BLACK_ROOK = new Piece(9, "rook", Color.BLACK, 500, 2);
    public static final Piece BLACK_QUEEN = new Piece(10, "queen", Color.BLACK, 900, 1);
    /**
     * The array below must come after every constant. Static initialisers run in text order, so a
     * constant declared later would be null in it.
     */
    public static final Piece BLACK_KING = new Piece(11, "king", Color.BLACK, 0, 1);

    /** All pieces in ordinal order. */
    private static final Piece[] all = new Piece[] {
        WHITE_PAWN, WHITE_KNIGHT, WHITE_BISHOP, WHITE_ROOK, WHITE_QUEEN, WHITE_KING,
        BLACK_PAWN, BLACK_KNIGHT, BLACK_BISHOP, BLACK_ROOK, BLACK_QUEEN, BLACK_KING
    };

    /** Index 0 to 11. */
    private final int ordinal;

    /** Image name, for example "pawn_white". */
    private final String name;

    /** Side the piece belongs to. */
    private final Color color;

    /** Material value, positive for white and negative for black. */
    private final int value;

    /** Number of these pieces each side starts with. */
    private final int count;

    /** Squares this piece stands on. */
    private long bits;

    /**
     * Private so that only the twelve shared instances exist.
     *
     * @param ordinal index 0 to 11
     * @param type lower-case piece type
     * @param color side of the piece
     * @param value unsigned material value
     * @param count number each side starts with
     */
    private Piece(int ordinal, String type, Color color, int value, int count) {
        this.ordinal = ordinal;
        // The colour part comes from Color.toString(), giving names such as "knight_black".
        this.name = type + "_" + color;
        this.color = color;
        // Signing by colour lets the values be summed into white's material minus black's.
        // Example: a white queen (+900) and a black rook (-500) give 400. Kings are worth 0, so
        // they never change the sum.
        this.value = (color == Color.WHITE) ? value : -value;
        this.count = count;
    }

    /**
     * Enumerates the twelve pieces in ordinal order.
     *
     * @return enumeration of Piece
     */
    public static final Enumeration enumerate() {
        return new Enumeration() {
            private int index = 0;

            public boolean hasMoreElements() {
                return index < all.length;
            }

            public Object nextElement() {
                return all[index++];
            }
        };
    }

    /**
     * Returns the index of the piece, 0 to 11.
     *
     * @return ordinal
     */
    public final int getOrdinal() {
        return ordinal;
    }

    /**
     * Returns the side of the piece.
     *
     * @return Color.WHITE or Color.BLACK
     */
    public final Color getColor() {
        return color;
    }

    /**
     * Returns the material value, signed by colour: white positive, black negative.
     *
     * @return signed value
     */
    public final int getValue() {
        return value;
    }

    /**
     * Returns the number of these pieces each side starts a game with.
     *
     * @return starting count
     */
    public final int getCount() {
        return count;
    }

    /**
     * Returns the bitboard of the squares this piece stands on.
     *
     * @return bitboard
     */
    public final long getBits() {
        // Square s is bit 1L << (63 - s), so square 0 (a8) is the sign bit. Each piece is one
        // shared instance, so its bitboard belongs to whichever position set it last.
        return bits;
    }

    /**
     * Adds squares to the bitboard.
     *
     * @param mask squares to set
     */
    public final void orBits(long mask) {
        bits |= mask;
    }

    /**
     * Toggles squares of the bitboard.
     *
     * @param mask squares to toggle
     */
    public final void xorBits(long mask) {
        // Toggling a mask of the start and target squares moves a piece in one step. Toggling the
        // same mask again undoes it.
        bits ^= mask;
    }

    /**
     * Empties the bitboard.
     */
    public final void clearBits() {
        bits = 0L;
    }

    /**
     * Returns the name the piece images are stored under, type then colour.
     *
     * @return for example "king_black"
     */
    public final String toString() {
        return name;
    }
}
