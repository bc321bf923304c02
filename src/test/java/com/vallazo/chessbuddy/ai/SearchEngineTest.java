/*
 * Runs SearchEngine on small positions built by ChessPositionTest and checks the move and outcome
 * of each SearchResult, and that a search leaves its position as it was. Outcomes are told from
 * the player's side: the engine giving mate is PLAYER_LOSES, the engine being mated is
 * PLAYER_WINS. The last test pauses, resumes and stops a search running on a second thread.
 */
package com.vallazo.chessbuddy.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The engine's moves and the outcomes it reports.
 */
public class SearchEngineTest {

    /** Back-rank position: white Ra1 and Kg1 against Kh8 with pawns g7, h7. */
    private static final String BACK_RANK = "7k/6pp/8/8/8/8/8/R5K1";

    @Test
    public void findsMateInOneAndReportsTheLoss() {
        ChessPosition position = ChessPositionTest.position(BACK_RANK, true, 0, 0, -1);
        SearchEngine engine = new SearchEngine(position);
        engine.setLevel(Level.of(1));
        // Kept so that the board can be compared after the search.
        Piece[] before = position.getBoard();
        SearchResult result = engine.search();
        // Ra1-a8, 56 to 0, mates: the king on h8 is shut in by its own pawns on g7 and h7.
        assertEquals(new Move(56, 0), result.getMove());
        assertEquals(SearchResult.PLAYER_LOSES, result.getOutcome());
        // the search leaves the position as it found it
        assertEquals(java.util.Arrays.asList(before), java.util.Arrays.asList(position.getBoard()));
        assertTrue(position.isWhiteToMove());
    }

    @Test
    public void reportsMateAndStalemateWithoutMove() {
        // Black, the engine's side, is to move and already mated by Ra8, so there is no move and
        // the player wins.
        ChessPosition position = ChessPositionTest.position("R6k/6pp/8/8/8/8/8/6K1", false, 0, 0, -1);
        SearchResult result = new SearchEngine(position).search();
        assertNull(result.getMove());
        assertEquals(SearchResult.PLAYER_WINS, result.getOutcome());

        // Black king a8 against Qc7 and Kb6, black to move: every square next to the king is
        // covered and it is not in check, so it is stalemate.
        ChessPositionTest.setUp(position, "k7/2Q5/1K6/8/8/8/8/8", false, 0, 0, -1);
        result = new SearchEngine(position).search();
        assertNull(result.getMove());
        assertEquals(SearchResult.STALEMATE, result.getOutcome());
    }

    @Test
    public void reportsRepetitionWhenItsMoveRepeatsThePositionThrice() {
        ChessPosition position = ChessPositionTest.position("7k/8/8/8/8/8/8/KR6", true, 0, 0, -1);
        // Rb1-b2, Kh8-g8, Rb2-b1, Kg8-h8 twice, then Rb1-b2, Kh8-g8, Rb2-b1
        int[][] moves = { { 57, 49 }, { 7, 6 }, { 49, 57 }, { 6, 7 } };
        for (int i = 0; i < 11; i++) {
            assertTrue(position.makeLegalMove(new Move(moves[i % 4][0], moves[i % 4][1])));
        }
        // The current position, rook b1 and black king g8 with black to move, has arisen after
        // moves 3, 7 and 11.
        assertEquals(3, position.getStatus().getCount());
        // black, a rook down, takes the draw: Kg8-h8 makes the position stand a third time
        SearchEngine engine = new SearchEngine(position);
        SearchResult result = engine.search();
        assertEquals(new Move(6, 7), result.getMove());
        assertEquals(SearchResult.REPETITION, result.getOutcome());
    }

    @Test
    public void stopEndsARunningSearchWithNull() throws Exception {
        ChessPosition position = ChessPositionTest.position(
                "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R", true, 3, 3, -1);
        final SearchEngine engine = new SearchEngine(position);
        engine.setLevel(Level.of(3));
        // Seeded with a non-null result, so the null assertion shows that the search returned null
        // rather than never assigning.
        final SearchResult[] result = { new SearchResult(null, -1) };
        // The engine is paused before the search thread starts; the loop then waits until the
        // search reports itself running.
        engine.pause();
        Thread search = new Thread() {
            public void run() {
                result[0] = engine.search();
            }
        };
        search.start();
        while (!engine.isRunning()) {
            Thread.sleep(1);
        }
        // a paused search waits
        Thread.sleep(300);
        assertTrue(search.isAlive());
        engine.resume();
        // Resumed and then stopped: the search must end within five seconds and give no result.
        engine.stop();
        search.join(5000);
        assertTrue(!search.isAlive() && !engine.isRunning());
        assertNull(result[0]);

        // the next search runs to its end
        engine.setLevel(Level.of(0));
        assertNotNull(engine.search().getMove());
    }
}
