package com.vallazo.chessbuddy.ai;

import java.util.Vector;

/**
 * The computer player: an alpha-beta search of a ChessPosition to the depth of the chosen level,
 * captures searched further, the position's own evaluation at the leaves. The search makes and
 * unmakes moves on the position itself and leaves it as it found it.
 */
public final class SearchEngine {

    /** Score of a mate at the root; mates further away score less. */
    private static final int MATE = 1000000;

    /** Deepest ply a search reaches, within ChessPosition's 24 en passant slots. */
    private static final int MAX_PLY = 20;

    /** The position searched. */
    private final ChessPosition position;

    /** Level in force; read once at the start of each search. */
    private volatile Level level;

    /** True while a search runs. */
    private volatile boolean running;

    /** Set by stop() to end the running search. */
    private volatile boolean stopped;

    /** Set by pause() to hold the running search until resume(). */
    private volatile boolean paused;

    /**
     * Creates an engine for a position, at the first level.
     *
     * @param position position to search
     */
    public SearchEngine(ChessPosition position) {
        if (position == null) {
            throw new NullPointerException();
        }
        this.position = position;
        this.level = Level.of(0);
    }

    /**
     * Sets the level of the next search.
     *
     * @param level new level
     */
    public final void setLevel(Level level) {
        if (level == null) {
            throw new NullPointerException();
        }
        this.level = level;
    }

    /**
     * Returns the level in force.
     *
     * @return level
     */
    public final Level getLevel() {
        return level;
    }

    /**
     * Tells whether a search runs.
     *
     * @return true while searching
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * Makes a running search return null soon.
     */
    public final synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    /**
     * Holds a running search until resume() is called.
     */
    public final synchronized void pause() {
        paused = true;
    }

    /**
     * Lets a paused search go on.
     */
    public final synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * Waits while the search is paused and not stopped.
     */
    private final synchronized void holdIfPaused() {
        while (paused && !stopped) {
            try {
                wait();
            } catch (InterruptedException ie) {
                // checked again
            }
        }
    }

    /**
     * Searches the side to move's best move in the caller's thread.
     *
     * @return the move with the outcome after it; no move with outcome 1 (engine mated) or 3
     *         (stalemate) when there is no legal move; null when stopped
     */
    public final SearchResult search() {
        // Resetting here means a stop() issued before the search starts has no effect on it.
        stopped = false;
        running = true;
        try {
            final int depth = level.getDepth();
            final Vector moves = ordered(position.getAllMoves());
            Move best = null;
            // This starts below every score a move can get, including being mated, so the first
            // legal move always becomes best.
            int alpha = -MATE - 1;
            for (int i = 0; i < moves.size(); i++) {
                final Move move = (Move) moves.elementAt(i);
                if (!makeLegal(move)) {
                    continue;
                }
                // The child's window is (-MATE - 1, -alpha), so the root searches each move in
                // (alpha, MATE + 1).
                final int score = -alphaBeta(depth - 1, -MATE - 1, -alpha, 1);
                // The move is unmade before stopped is checked, so even a stopped search leaves
                // the position as it found it.
                position.unmakeMove(move);
                if (stopped) {
                    return null;
                }
                // A strict > keeps the earlier, better-ordered move when scores tie.
                if (best == null || score > alpha) {
                    alpha = score;
                    best = move;
                }
            }
            if (best == null) {
                // No legal move while in check means the engine is mated, which is PLAYER_WINS.
                return new SearchResult(null, position.isInCheck(position.isWhiteToMove())
                        ? SearchResult.PLAYER_WINS : SearchResult.STALEMATE);
            }
            return new SearchResult(best, outcomeAfter(best));
        } finally {
            running = false;
        }
    }

    /**
     * Tells how the game stands once a move is played: repetition, mate, stalemate or ongoing.
     *
     * @param move legal move of the side to move
     * @return outcome constant
     */
    private final int outcomeAfter(Move move) {
        position.makeMove(move);
        int outcome = SearchResult.ONGOING;
        // This counts the position after the move. A third occurrence ends the game as a draw.
        if (position.getStatus().getCount() >= 3) {
            outcome = SearchResult.REPETITION;
        } else if (!position.hasLegalMove()) {
            outcome = position.isInCheck(position.isWhiteToMove())
                    ? SearchResult.PLAYER_LOSES : SearchResult.STALEMATE;
        }
        position.unmakeMove(move);
        return outcome;
    }

    /**
     * Makes a move and keeps it only if it leaves the mover's king safe.
     *
     * @param move pseudo-legal move
     * @return true if the move was made
     */
    private final boolean makeLegal(Move move) {
        if (!position.makeMove(move)) {
            return false;
        }
        // makeMove has already passed the turn, so !isWhiteToMove() names the side that just
        // moved.
        if (position.isInCheck(!position.isWhiteToMove())) {
            position.unmakeMove(move);
            return false;
        }
        return true;
    }

    /**
     * Negamax alpha-beta search.
     *
     * @param depth plies left
     * @param alpha lower bound
     * @param beta upper bound
     * @param ply plies from the root
     * @return score for the side to move
     */
    private final int alphaBeta(int depth, int alpha, int beta, int ply) {
        // The volatile flag is read first, so a search that is not paused skips the lock at each
        // node.
        if (paused) {
            holdIfPaused();
        }
        if (stopped) {
            // This 0 never reaches a caller: search() sees stopped after unmaking and returns
            // null.
            return 0;
        }
        // Inside the tree a second occurrence already scores as a draw, while outcomeAfter reports
        // a draw only at the third.
        if (position.getStatus().getCount() >= 2) {
            return 0; // a repeated position counts as a draw
        }
        if (depth <= 0) {
            return quiesce(alpha, beta, ply);
        }
        final Vector moves = ordered(position.getAllMoves());
        boolean legal = false;
        for (int i = 0; i < moves.size(); i++) {
            final Move move = (Move) moves.elementAt(i);
            if (!makeLegal(move)) {
                continue;
            }
            legal = true;
            final int score = -alphaBeta(depth - 1, -beta, -alpha, ply + 1);
            position.unmakeMove(move);
            if (score > alpha) {
                alpha = score;
                if (alpha >= beta) {
                    // The move is already unmade, so this early return leaves the position intact.
                    return alpha;
                }
            }
        }
        if (!legal) {
            // Nearer mates score further from 0. Example: mated at ply 3 gives -(1000000 - 3) =
            // -999997. Stalemate scores 0.
            return position.isInCheck(position.isWhiteToMove()) ? -(MATE - ply) : 0;
        }
        return alpha;
    }

    /**
     * Searches captures and promotions until the position is quiet.
     *
     * @param alpha lower bound
     * @param beta upper bound
     * @param ply plies from the root
     * @return score for the side to move
     */
    private final int quiesce(int alpha, int beta, int ply) {
        final int standPat = position.evaluate();
        // Standing pat lets the side to move decline every capture. MAX_PLY caps how deep the
        // capture chain can go.
        if (standPat >= beta || ply >= MAX_PLY || stopped) {
            return standPat;
        }
        if (standPat > alpha) {
            alpha = standPat;
        }
        final Vector moves = ordered(position.getCaptureMoves());
        for (int i = 0; i < moves.size(); i++) {
            final Move move = (Move) moves.elementAt(i);
            if (!makeLegal(move)) {
                continue;
            }
            final int score = -quiesce(-beta, -alpha, ply + 1);
            position.unmakeMove(move);
            if (score > alpha) {
                alpha = score;
                if (alpha >= beta) {
                    break;
                }
            }
        }
        return alpha;
    }

    /**
     * Sorts moves by the generator's score, highest first (insertion sort, stable).
     *
     * @param moves generated moves
     * @return the same vector, sorted
     */
    private static final Vector ordered(Vector moves) {
        for (int i = 1; i < moves.size(); i++) {
            final Move move = (Move) moves.elementAt(i);
            int j = i - 1;
            // A strict < never moves an element past an equal score, so ties keep generator order.
            // The vector is sorted in place.
            while (j >= 0 && ((Move) moves.elementAt(j)).getScore() < move.getScore()) {
                moves.setElementAt(moves.elementAt(j), j + 1);
                j--;
            }
            moves.setElementAt(move, j + 1);
        }
        return moves;
    }
}
