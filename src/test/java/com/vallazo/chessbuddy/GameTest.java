/*
 * Drives whole games through the phone keys in the shared emulated MIDlet, then checks the
 * controller's live position, the board screen's overlays and the clocks. The emulator is started
 * once in startMidlet and kept for every test of the class. Each test first goes back to the main
 * menu through newGame or setPosition, so the tests need no fixed order. Squares run from 0 at a8
 * across and down to 63 at h1, as ChessPositionTest.setUp lays out a FEN board.
 */
package com.vallazo.chessbuddy;

import static com.vallazo.chessbuddy.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vallazo.chessbuddy.ai.ChessPosition;
import com.vallazo.chessbuddy.ai.ChessPositionTest;
import com.vallazo.chessbuddy.ai.Piece;
import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.chessbuddy.ui.BoardScreen;
import com.vallazo.chessbuddy.ui.ChessClock;
import com.vallazo.chessbuddy.ui.MainMenu;
import com.vallazo.chessbuddy.ui.PromotionMenu;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * New game, moves, promotion, end of game, leaving the board and pausing, driven by keys.
 */
public class GameTest {

    /**
     * Same instance that MidletDriver.start hands to every test class, since the emulator is
     * launched only once per JVM.
     */
    private static ChessBuddy midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = start();
    }

    /** Starts a new game from the main menu as white or black. */
    private static BoardScreen newGame(boolean white) throws Exception {
        toMenu();
        // The colour preference is written before entry 0, new game, is fired, so the new game
        // reads it; true makes the player white.
        Preferences.getInstance().getUserPrefs().setBoolean("playercolor", white);
        choose(0);
        BoardScreen board = (BoardScreen) waitForScreen(BoardScreen.class);
        // As black the computer moves first; this returns only after it has answered, so the
        // player is to move.
        waitForPlayer();
        return board;
    }

    /** Sets a position in the running game, as loading a game does, and shows the board. */
    private static BoardScreen setPosition(String fen) throws Exception {
        // A real game as white is started first so that the controller and board screen exist,
        // then its position is replaced in place.
        newGame(true);
        GameController game = midlet.getGame();
        // The game is stopped while the shared ChessPosition object, the same one position() reads
        // from the controller's board field, is overwritten with no castling rights and no en
        // passant square, then resumed.
        game.stopGame();
        ChessPositionTest.setUp(position(), fen, true, 0, 0, -1);
        game.resumeGame();
        // showBoard puts the board screen back so it draws the new position.
        game.showBoard();
        return (BoardScreen) waitForScreen(BoardScreen.class);
    }

    @Test
    public void newGameAsWhiteWaitsForThePlayer() throws Exception {
        BoardScreen board = newGame(true);
        assertTrue(midlet.getGame().isRunning());
        assertTrue(position().isWhiteToMove());
        // Square 60 is e1: rank 1 is row 7, and 7 * 8 + 4 = 60.
        assertEquals(Piece.WHITE_KING, position().getBoard()[60]);
        assertTrue(((Boolean) field(board.getBoard(), "flipped")).booleanValue());
    }

    @Test
    public void newGameAsBlackLetsTheComputerOpen() throws Exception {
        BoardScreen board = newGame(false);
        // Black to move right after the start means the computer, playing white, has already made
        // its move.
        assertFalse(position().isWhiteToMove());
        assertFalse(((Boolean) field(board.getBoard(), "flipped")).booleanValue());
        // the player's pieces stand at the bottom: the cursor's square 63 - 35 is d5
        assertEquals(28, board.getBoard().getCursor().getCursorSquare());
    }

    @Test
    public void playersMoveIsAnsweredFromTheBook() throws Exception {
        newGame(true);
        // cursor d4 (35) -> e2 (52), select, -> e4 (36), move
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, RIGHT, Canvas.KEY_NUM5, Canvas.KEY_NUM2, UP,
                FIRE);
        waitForPlayer();
        ChessPosition position = position();
        // Square 36 is e4; white to move again proves black has already replied.
        assertEquals(Piece.WHITE_PAWN, position.getBoard()[36]);
        assertTrue(position.isWhiteToMove());
        int blackPawns = 0;
        // Squares 8 to 15 are a7 to h7, black's pawn rank; seven pawns left there means exactly
        // one pawn has moved.
        for (int square = 8; square < 16; square++) {
            if (position.getBoard()[square] == Piece.BLACK_PAWN) {
                blackPawns++;
            }
        }
        // every book answer to 1.e4 is a pawn move
        assertEquals(7, blackPawns);
    }

    @Test
    public void illegalMoveShowsItsMessage() throws Exception {
        newGame(true);
        // e2 (52) -> e5 (28)
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM5,
                Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        // The final 5 tries the move; the position keeps white to move and the engine does not
        // start thinking.
        assertEquals(text("illegal2"), waitForMessage());
        assertTrue(position().isWhiteToMove());
        assertFalse(midlet.getGame().isThinking());
    }

    @Test
    public void pawnPromotesToThePieceChosen() throws Exception {
        // White pawn on b7, black king on h6, white king on e1, white to move.
        BoardScreen board = setPosition("8/1P6/7k/8/8/8/8/4K3");
        // b7 (9): up three, left two; select; b8 (1)
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM4,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        // Moving the pawn onto the last rank opens the piece choice as an overlay instead of
        // making the move at once.
        assertTrue(board.getOverlay() instanceof PromotionMenu);
        // queen, rook / bishop, knight: right to the rook and confirm
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM5);
        waitForPlayer();
        // Square 1 is b8; white to move again shows black answered after the promotion.
        assertEquals(Piece.WHITE_ROOK, position().getBoard()[1]);
        assertTrue(position().isWhiteToMove());
    }

    @Test
    public void checkmateShowsTheWin() throws Exception {
        setPosition("7k/6pp/8/8/8/8/8/R5K1");
        // a1 (56): down three, left three; select; a8 (0)
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, LEFT, LEFT, LEFT, FIRE);
        // From a1 (56) each 2 goes up one rank, and 56 - 7 * 8 = 0, so seven presses reach a8.
        for (int i = 0; i < 7; i++) {
            press(Canvas.KEY_NUM2);
        }
        press(FIRE);
        // Ra8 mates, so the win message appears and the game stops; the last FIRE dismisses it so
        // the shared screen is left without an overlay.
        assertEquals(text("win2"), waitForMessage());
        assertFalse(midlet.getGame().isRunning());
        press(FIRE);
        waitForNoOverlay();
    }

    @Test
    public void leftSoftKeyLeavesAndBoardReturns() throws Exception {
        BoardScreen board = newGame(true);
        // The left soft key leaves for the main menu without ending the game; pressing it there
        // again must bring back the same BoardScreen instance, not a new one.
        press(SOFT_LEFT);
        waitForScreen(MainMenu.class);
        press(SOFT_LEFT);
        assertSame(board, waitForScreen(BoardScreen.class));
        assertTrue(midlet.getGame().isRunning());
    }

    @Test
    public void pauseStopsAndResumeRestartsThePlayersClock() throws Exception {
        BoardScreen board = newGame(true);
        ChessClock clock = (ChessClock) field(board, "clock1");
        // The board starts the clock after it appears, so the test polls the shown screen's clock1
        // for up to five seconds.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((ChessClock) field(current(), "clock1")).isRunning();
            }
        }, 5000);
        // Pauses the MIDlet as the platform would; the player's clock must stop at once.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(clock.isRunning());
        // leaving the board and showing it again while paused keeps the clock stopped
        press(SOFT_LEFT);
        waitForScreen(MainMenu.class);
        press(SOFT_LEFT);
        waitForScreen(BoardScreen.class);
        // Gives the shown board half a second in which a restart of the clock would show.
        Thread.sleep(500);
        assertFalse(clock.isRunning());
        // Resuming the MIDlet must restart the clock straight away.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(clock.isRunning());
    }
}
