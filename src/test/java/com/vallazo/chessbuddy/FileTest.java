/*
 * Drives one shared MIDlet through the File menu with the driver's key presses and waits, then
 * checks messages, the game store's record count, and the restored board and clocks. The tests
 * share the MIDlet and the store, so they run in name order. The first two tests expect an empty
 * store, the third leaves exactly one saved game, and the last deletes that game after first
 * declining the confirmation.
 */
package com.vallazo.chessbuddy;

import static com.vallazo.chessbuddy.MidletDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallazo.chessbuddy.ai.Piece;
import com.vallazo.chessbuddy.rms.GameStore;
import com.vallazo.chessbuddy.ui.BoardScreen;
import com.vallazo.chessbuddy.ui.ChessClock;
import com.vallazo.chessbuddy.ui.ConfirmScreen;
import com.vallazo.chessbuddy.ui.FileMenu;
import com.vallazo.chessbuddy.ui.GameSlotMenu;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving, loading and deleting games through the File menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTest {

    /**
     * Started once for the whole class and kept across tests, so the store and game state carry
     * over from one test to the next.
     */
    private static ChessBuddy midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = start();
    }

    /** Opens File and one of its entries: 0 load, 1 save, 2 delete. */
    private static void file(int entry) throws Exception {
        // Each call starts from the main menu, where index 2 opens FileMenu; the entry index then
        // chooses within FileMenu.
        toMenu();
        choose(2);
        waitForScreen(FileMenu.class);
        choose(entry);
    }

    @Test
    public void a_saveIsRefusedWhenNoGameRuns() throws Exception {
        file(1);
        waitForScreen(GameSlotMenu.class);
        // No game has been started yet, so saving into slot 0 must fail and leave the store at
        // zero records.
        choose(0);
        assertEquals(text("errorsg"), waitForMessage());
        assertEquals(0, GameStore.getInstance().getRecordCount());
        waitForNoOverlay();
        press(SOFT_LEFT);
    }

    @Test
    public void b_emptySlotCannotBeLoaded() throws Exception {
        file(0);
        waitForScreen(GameSlotMenu.class);
        // Slot 2 is still empty here because the store holds no records after the first test.
        choose(2);
        assertEquals(text("slotempty2"), waitForMessage());
        waitForNoOverlay();
        press(SOFT_LEFT);
    }

    @Test
    public void c_savedGameLoadsBackWithItsClocks() throws Exception {
        toMenu();
        choose(0);
        BoardScreen board = (BoardScreen) waitForScreen(BoardScreen.class);
        // The wait lets the player's clock pass at least one second, which the check after saving
        // relies on.
        Thread.sleep(1500);
        // e2-e4
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM5,
                Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        waitForPlayer();
        ChessClock playerClock = (ChessClock) field(board, "clock1");
        ChessClock computerClock = (ChessClock) field(board, "clock2");

        file(1);
        waitForScreen(GameSlotMenu.class);
        choose(0);
        assertEquals(text("saved2"), waitForMessage());
        assertEquals(1, GameStore.getInstance().getRecordCount());
        // These readings, taken right after the save, are the reference for the reload.
        Piece[] saved = position().getBoard();
        int playerSeconds = playerClock.getElapsedSeconds();
        int computerSeconds = computerClock.getElapsedSeconds();
        assertTrue(playerSeconds >= 1);
        waitForNoOverlay();

        // a new game, then the stored one
        toMenu();
        // A fresh game changes the board, so the later comparison shows that the load restored the
        // position.
        choose(0);
        waitForScreen(BoardScreen.class);
        file(0);
        waitForScreen(GameSlotMenu.class);
        choose(0);
        assertEquals(text("loaded2"), waitForMessage());
        waitForScreen(BoardScreen.class);
        // The board is compared only once the game runs again, waiting up to 5000 ms.
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.getGame().isRunning();
            }
        }, 5000);
        assertArrayEquals(saved, position().getBoard());
        assertTrue(position().isWhiteToMove());
        assertEquals(computerSeconds, computerClock.getElapsedSeconds());
        // The computer's clock must match exactly, while the player's clock may differ by up to
        // one second.
        assertTrue(Math.abs(playerClock.getElapsedSeconds() - playerSeconds) <= 1);
    }

    @Test
    public void d_deleteAsksFirst() throws Exception {
        file(2);
        waitForScreen(ConfirmScreen.class);
        // SOFT_RIGHT declines the confirmation, so the record saved by the previous test must
        // survive; SOFT_LEFT later confirms.
        press(SOFT_RIGHT);
        waitForScreen(FileMenu.class);
        assertEquals(1, GameStore.getInstance().getRecordCount());

        choose(2);
        waitForScreen(ConfirmScreen.class);
        press(SOFT_LEFT);
        assertEquals(text("gdeleted2"), waitForMessage());
        assertEquals(0, GameStore.getInstance().getRecordCount());
        waitForScreen(FileMenu.class);
    }
}
