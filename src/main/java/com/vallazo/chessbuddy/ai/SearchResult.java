package com.vallazo.chessbuddy.ai;

/**
 * What a search found: the move to play and how the game stands after it.
 */
public final class SearchResult {

    /** The game goes on. */
    public static final int ONGOING = 0;

    /** The player wins: the engine has no legal move and its king is in check. */
    public static final int PLAYER_WINS = 1;

    /** The player loses: the engine's move mates. */
    public static final int PLAYER_LOSES = 2;

    /** Stalemate. */
    public static final int STALEMATE = 3;

    /** Draw: the position stands for the third time. */
    public static final int REPETITION = 4;

    /** The move, or null when the engine has none. */
    private final Move move;

    /** One of the outcome constants. */
    private final int outcome;

    /**
     * Creates a result.
     *
     * @param move move to play, or null
     * @param outcome how the game stands
     */
    public SearchResult(Move move, int outcome) {
        this.move = move;
        this.outcome = outcome;
    }

    /**
     * Returns the move to play.
     *
     * @return move or null
     */
    public final Move getMove() {
        // SearchEngine returns a null move only together with PLAYER_WINS or STALEMATE.
        return move;
    }

    /**
     * Returns how the game stands after the move.
     *
     * @return 0 ongoing, 1 player wins, 2 player loses, 3 stalemate, 4 repetition
     */
    public final int getOutcome() {
        // The outcomes are from the human player's side: the engine being mated is PLAYER_WINS.
        return outcome;
    }
}
