package com.vallazo.chessbuddy.ai;

/**
 * A move as ChessPosition generates and plays it. Besides its squares it carries the piece taken
 * on the target square, the piece a pawn promotes to, the en passant flag, the castling rights
 * the mover gives up and those the opponent loses when its corner rook is taken.
 */
public final class Move {

    /** Square moved from, 0 (a8) to 63 (h1). */
    private final int from;

    /** Square moved to. */
    private final int to;

    /** Piece standing on the target square, or null. */
    private final Piece target;

    /** Piece a pawn promotes to, or null. */
    private final Piece promotion;

    /** True for an en passant capture. */
    private final boolean enPassant;

    /** Castling rights the mover gives up. */
    private final int castleLoss;

    /** Generator's score, used for move ordering. */
    private final int score;

    /** Castling rights the opponent loses with its corner rook; set by makeMove. */
    private int opponentCastleLoss;

    /**
     * Creates a quiet move, or a move as the player enters it.
     *
     * @param from start square
     * @param to target square
     */
    public Move(int from, int to) {
        // Target, promotion, flags and score all stay empty. Equality ignores everything but
        // squares and promotion, so this form still matches a generated move.
        this(from, to, null, null, false, 0, 0);
    }

    /**
     * Creates a promotion.
     *
     * @param from start square
     * @param to target square
     * @param target piece taken on the target square, or null
     * @param promotion piece the pawn becomes
     * @param score ordering score
     */
    public Move(int from, int to, Piece target, Piece promotion, int score) {
        this(from, to, target, promotion, false, 0, score);
    }

    /**
     * Creates a move that may be en passant or cost castling rights.
     *
     * @param from start square
     * @param to target square
     * @param target piece taken on the target square, or null
     * @param enPassant true for an en passant capture
     * @param castleLoss castling rights the mover gives up
     * @param score ordering score
     */
    public Move(int from, int to, Piece target, boolean enPassant, int castleLoss, int score) {
        this(from, to, target, null, enPassant, castleLoss, score);
    }

    /**
     * Creates a capture.
     *
     * @param from start square
     * @param to target square
     * @param target piece taken
     * @param score ordering score
     */
    public Move(int from, int to, Piece target, int score) {
        this(from, to, target, null, false, 0, score);
    }

    /**
     * Sets every field.
     */
    private Move(int from, int to, Piece target, Piece promotion, boolean enPassant,
                 int castleLoss, int score) {
        this.from = from;
        this.to = to;
        this.target = target;
        this.promotion = promotion;
        this.enPassant = enPassant;
        this.castleLoss = castleLoss;
        this.score = score;
    }

    /**
     * Returns the start square.
     *
     * @return square 0 to 63
     */
    public final int getFrom() {
        return from;
    }

    /**
     * Returns the target square.
     *
     * @return square 0 to 63
     */
    public final int getTo() {
        return to;
    }

    /**
     * Returns the piece taken on the target square.
     *
     * @return piece or null
     */
    public final Piece getCaptured() {
        return target;
    }

    /**
     * Returns the piece a pawn promotes to.
     *
     * @return piece or null
     */
    public final Piece getPromotion() {
        return promotion;
    }

    /**
     * Tells whether this is an en passant capture.
     *
     * @return true for en passant
     */
    public final boolean isEnPassant() {
        return enPassant;
    }

    /**
     * Returns the castling rights the mover gives up.
     *
     * @return rights bits, 0 to 3
     */
    public final int getCastleLoss() {
        return castleLoss;
    }

    /**
     * Returns the castling rights the opponent lost with its corner rook.
     *
     * @return rights bits, 0 to 2
     */
    public final int getOpponentCastleLoss() {
        return opponentCastleLoss;
    }

    /**
     * Records the castling rights the opponent loses with its corner rook.
     *
     * @param opponentCastleLoss rights bits
     */
    public final void setOpponentCastleLoss(int opponentCastleLoss) {
        // This is the only field that changes after construction. It is left out of equals and
        // hashCode.
        this.opponentCastleLoss = opponentCastleLoss;
    }

    /**
     * Returns the generator's score.
     *
     * @return ordering score, higher first
     */
    public final int getScore() {
        return score;
    }

    /**
     * Moves are equal when their squares and promotion piece are.
     *
     * @param o other object
     * @return true if equal
     */
    public final boolean equals(Object o) {
        if (!(o instanceof Move)) {
            return false;
        }
        Move m = (Move) o;
        // Only the squares and the promotion piece count, so a move the player enters as new
        // Move(from, to) equals the generated non-promoting move on those squares. Promotions are
        // compared by identity, since each Piece is one shared instance.
        return m.from == from && m.to == to && m.promotion == promotion;
    }

    /**
     * Hash code matching equals.
     *
     * @return hash code
     */
    public final int hashCode() {
        // from * 64 + to is unique for each square pair, 0 to 4095. Each promotion piece adds its
        // own multiple of 4096. Example: from 12, to 4, queen ordinal 4 gives 12 * 64 + 4 + 4096 *
        // 5 = 21252.
        return from * 64 + to + (promotion == null ? 0 : 4096 * (promotion.getOrdinal() + 1));
    }
}
