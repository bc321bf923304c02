package com.vallazo.chessbuddy.ai;

/**
 * The two sides of a chess game. Each colour is a single shared instance, so colours are
 * compared by identity.
 */
public final class Color {

    /** The side that moves first. */
    public static final Color WHITE = new Color("white");

    /** The side that moves second. */
    public static final Color BLACK = new Color("black");

    /** Lower-case name, as used in the piece image names. */
    private final String name;

    /**
     * Private so that only the two shared instances exist.
     *
     * @param name lower-case name of the colour
     */
    private Color(String name) {
        this.name = name;
    }

    /**
     * Returns the lower-case name of the colour.
     *
     * @return "white" or "black"
     */
    public final String toString() {
        // Piece builds its image names from this, as in "pawn_white". Renaming a colour renames
        // those images too.
        return name;
    }
}
