package com.vallazo.chessbuddy.ai;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Writes a position's state to a stream and reads it back into the position. Format: material
 * balance (int), white to move (boolean), 64 piece ordinals (byte, -1 for an empty square), white
 * castled, black castled (boolean), white and black castling rights (int), en passant square
 * (long).
 */
final class BoardSerializer {

    /** The position that load() restores. */
    private final ChessPosition position;

    /**
     * Creates a serializer for a position.
     *
     * @param position position to restore on load
     */
    BoardSerializer(ChessPosition position) {
        this.position = position;
    }

    /**
     * Writes the state. The stream is flushed, not closed.
     */
    final void save(OutputStream out, int materialBalance, boolean whiteToMove, Piece[] board,
                    boolean whiteCastled, boolean blackCastled, int whiteCastleRights,
                    int blackCastleRights, long enPassantSquare) throws IOException {
        final DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(materialBalance);
        dout.writeBoolean(whiteToMove);
        for (int square = 0; square < 64; square++) {
            // Empty squares are written as -1. Ordinals 0 to 11 fit in one signed byte, so each
            // square takes exactly one byte. The board must have at least 64 entries.
            dout.writeByte(board[square] == null ? -1 : board[square].getOrdinal());
        }
        dout.writeBoolean(whiteCastled);
        dout.writeBoolean(blackCastled);
        dout.writeInt(whiteCastleRights);
        dout.writeInt(blackCastleRights);
        dout.writeLong(enPassantSquare);
        // The stream is flushed but not closed, so the caller can keep writing to it after the
        // state.
        dout.flush();
    }

    /**
     * Reads what save() wrote and sets it as the position's state.
     *
     * @param in stream positioned at the state
     * @throws IOException when the stream ends early or holds no valid piece
     */
    final void load(InputStream in) throws IOException {
        final DataInputStream din = new DataInputStream(in);
        final int materialBalance = din.readInt();
        final boolean whiteToMove = din.readBoolean();
        final Piece[] board = new Piece[64];
        // This table maps an ordinal back to its shared Piece. It relies on enumerate() yielding
        // the twelve pieces in ordinal order.
        final Piece[] pieces = new Piece[12];
        int i = 0;
        for (Enumeration e = Piece.enumerate(); e.hasMoreElements();) {
            pieces[i++] = (Piece) e.nextElement();
        }
        for (int square = 0; square < 64; square++) {
            final byte ordinal = din.readByte();
            // Only -1 to 11 are accepted, so pieces[ordinal] stays in range. Fields are read in
            // exactly the order save() writes them.
            if (ordinal < -1 || ordinal > 11) {
                throw new IOException();
            }
            board[square] = (ordinal == -1) ? null : pieces[ordinal];
        }
        final boolean whiteCastled = din.readBoolean();
        final boolean blackCastled = din.readBoolean();
        final int whiteCastleRights = din.readInt();
        final int blackCastleRights = din.readInt();
        final long enPassantSquare = din.readLong();
        // Every field is read before the position is touched, so a stream that ends early leaves
        // the position unchanged.
        position.setState(materialBalance, whiteToMove, board, whiteCastled, blackCastled,
                          whiteCastleRights, blackCastleRights, enPassantSquare);
    }
}
