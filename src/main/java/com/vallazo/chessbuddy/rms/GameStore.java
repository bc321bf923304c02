package com.vallazo.chessbuddy.rms;

import com.vallazo.chessbuddy.ai.ChessPosition;
import com.vallazo.chessbuddy.ui.BoardScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Process-wide singleton that saves and restores the board screen state and the game in the
 * "games" record store.
 */
public final class GameStore {

    private static final GameStore instance = new GameStore();

    /**
     * Non-null reference once this.setGame() has been called.
     */
    private ChessPosition game;

    /**
     * Non-null reference once this.setBoardScreen() has
     * been called.
     */
    private BoardScreen boardScreen;

    /**
     * Set to true once both game and boardScreen have been set.
     */
    private volatile boolean ready = false;

    /**
     * Private so the only instance is the one getInstance() returns.
     */
    private GameStore() {
    }

    public static final GameStore getInstance() {
        return instance;
    }

    /**
     * Initializes this class with game.
     * @param game Must be non-null.
     * @throws NullPointerException 
     */
    public final synchronized void setGame(ChessPosition game) {
        if (game == null) {
            throw new NullPointerException();
        } else {
            // ready becomes true only after both setters have run, in either order.
            this.game = game;

            if (this.boardScreen != null) {
                this.ready = true;
            }
        }
    }

    /**
     * Initializes this class with boardScreen.
     * @param boardScreen Must be non-null.
     * @throws NullPointerException 
     */
    public final synchronized void setBoardScreen(BoardScreen boardScreen) {
        if (boardScreen == null) {
            throw new NullPointerException();
        } else {
            this.boardScreen = boardScreen;

            if (this.game != null) {
                this.ready = true;
            }
        }
    }

    /**
     * Only after this.setGame() and this.setBoardScreen() has been called.
     * 
     * @throws IllegalStateException When either this.setGame() or 
     * this.setBoardScreen() have not been called (on this instance).
     */
    public final void saveGame(int recordId) throws IOException {
        // The setters and ready form the only guard here; this method is not synchronized.
        if (!this.ready) {
            throw new IllegalStateException();
        }

        byte[] bytes;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            // The order of these writes is the record format; loadGame() must read in the same
            // order.
            this.boardScreen.saveState(bout);
            this.game.save(bout);

            bytes = bout.toByteArray();

        } finally {
            bout.close();
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("games", true);
            // Record ids start at 1, so an id past the current count adds a new record instead of
            // overwriting one. addRecord chooses its own id, which need not equal recordId.
            if (recordId > rs.getNumRecords()) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(recordId, bytes, 0, bytes.length);
            }

        } catch (RecordStoreException e) {
            // Every store failure is reported as a bare IOException.
            throw new IOException();

        } finally {
            try {
                // If openRecordStore failed, rs is null; the catch below swallows the resulting
                // exception.
                rs.closeRecordStore();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Reads the record and applies it to the board screen and the game.
     * If the record can't be read, nothing is applied and an
     * IOException is thrown.
     * 
     * @throws IOException If the game couldn't be gotten from the RecordStore.
     * @throws IllegalStateException When either this.setGame() or
     * this.setBoardScreen() have not been called (on this instance).
     */
    public final void loadGame(int recordId) throws IOException {
        if (!this.ready) {
            throw new IllegalStateException();
        }

        byte[] bytes;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("games", true);
            // If the record is missing or the store fails, the method throws before any state is
            // touched.
            bytes = rs.getRecord(recordId);

            if (bytes == null) {
                throw new IOException();
            }

        } catch (RecordStoreException e) {
            throw new IOException();

        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // ignore
            }
        }

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        try {
            // Order must match saveGame(): board screen state first, then the game.
            this.boardScreen.loadState(bin);
            this.game.load(bin);

        } finally {
            bin.close();
        }
    }

    public final void deleteStore() throws IOException {
        try {
            RecordStore.deleteRecordStore("games");
        } catch (RecordStoreException e) {
            throw new IOException();
        }
    }

    /**
     * Opening the store creates it if needed. Any store failure is reported as zero records.
     */
    public final int getRecordCount() {
        try {
            RecordStore rs = RecordStore.openRecordStore("games", true);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            return count;

        } catch (RecordStoreException e) {
            return 0;
        }
    }

}
