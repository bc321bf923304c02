/*
 * Tests ChessPosition's move generation, save and load, the ChainedHashTable and the opening book,
 * building positions from FEN board strings. position and setUp place the pieces and pass all
 * state to setState; GameTest and SearchEngineTest also call setUp on positions that already
 * exist. perft expands the moves from getAllMoves and filters them with makeMove, isInCheck and
 * unmakeMove, so its counts test all four together.
 */
package com.vallazo.chessbuddy.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallazo.chessbuddy.ai.openingbook.BookNode;
import com.vallazo.chessbuddy.ai.openingbook.OpeningBook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/**
 * Move generation through ChessPosition's own makeMove, unmakeMove and isInCheck.
 */
public class ChessPositionTest {

    /**
     * Builds a position from the board part of a FEN string, side to move, castling rights
     * (1 kingside, 2 queenside) and en passant square (-1 for none).
     */
    static ChessPosition position(String fenBoard, boolean whiteToMove, int whiteRights,
                                  int blackRights, int enPassant) {
        ChessPosition position = new ChessPosition();
        setUp(position, fenBoard, whiteToMove, whiteRights, blackRights, enPassant);
        return position;
    }

    /** Sets an existing position, as position() describes. */
    public static void setUp(ChessPosition position, String fenBoard, boolean whiteToMove,
                             int whiteRights, int blackRights, int enPassant) {
        // The letter order must match the order in which Piece.enumerate yields pieces, since a
        // letter's index here picks the piece; a letter outside the string gives index -1 and
        // throws.
        String letters = "PNBRQKpnbrqk";
        Piece[] pieces = new Piece[12];
        int i = 0;
        for (Enumeration e = Piece.enumerate(); e.hasMoreElements();) {
            pieces[i++] = (Piece) e.nextElement();
        }
        // Squares run from 0 at a8 to 63 at h1 in FEN reading order; empty squares stay null.
        Piece[] board = new Piece[64];
        int square = 0;
        int material = 0;
        for (i = 0; i < fenBoard.length(); i++) {
            char c = fenBoard.charAt(i);
            if (Character.isDigit(c)) {
                // A digit skips that many empty squares: in 7k the 7 skips squares 0 to 6, so the
                // king lands on square 7, h8.
                square += c - '0';
            } else if (c != '/') {
                board[square] = pieces[letters.indexOf(c)];
                // Material is the sum of getValue over every piece placed.
                material += board[square].getValue();
                square++;
            }
        }
        // The en passant square becomes a one-bit mask with square 0 as the highest bit, so square
        // 43 gives 0x8000000000000000L >>> 43; -1 gives an empty mask.
        long ep = enPassant < 0 ? 0L : 0x8000000000000000L >>> enPassant;
        position.setState(material, whiteToMove, board, false, false, whiteRights, blackRights, ep);
    }

    /** Counts the leaf nodes of the legal move tree to the given depth. */
    static long perft(ChessPosition position, int depth) {
        // Depth 0 counts the current position as one leaf.
        if (depth == 0) {
            return 1;
        }
        long nodes = 0;
        Vector moves = position.getAllMoves();
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.elementAt(i);
            position.makeMove(move);
            // After makeMove the mover is the side not to move; a move that leaves it in check is
            // not counted, but it is still undone.
            if (!position.isInCheck(!position.isWhiteToMove())) {
                nodes += perft(position, depth - 1);
            }
            // Unmaking every move, counted or not, restores the position for the next move and for
            // the caller.
            position.unmakeMove(move);
        }
        return nodes;
    }

    @Test
    public void perftFromTheStartPosition() {
        // A new ChessPosition is the start position; 20, 400, 8902 and 197281 are the standard
        // counts for depths 1 to 4.
        ChessPosition position = new ChessPosition();
        assertEquals(20, perft(position, 1));
        assertEquals(400, perft(position, 2));
        assertEquals(8902, perft(position, 3));
        assertEquals(197281, perft(position, 4));
    }

    @Test
    public void perftWithCastlingEnPassantAndPromotions() {
        // A middlegame in which both colours may castle both ways (3 = 1 + 2), with pins, en
        // passant chances and promotions; 48, 2039 and 97862 are its known counts.
        ChessPosition position = position("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R",
                true, 3, 3, -1);
        assertEquals(48, perft(position, 1));
        assertEquals(2039, perft(position, 2));
        assertEquals(97862, perft(position, 3));
    }

    /** Reads a private field of the position. */
    static Object field(ChessPosition position, String name) throws Exception {
        Field field = ChessPosition.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(position);
    }

    @Test
    public void savedPositionLoadsBackEqual() throws Exception {
        // White may castle only queenside (2), black both ways (3); d2-d4, 51 to 35, passes the
        // black pawn on e4 (36), making d3 (43) the en passant square.
        ChessPosition position = position("r3k2r/8/8/8/4p3/8/3P4/R3K2R", true, 2, 3, -1);
        assertTrue(position.makeLegalMove(new Move(51, 35)));
        Piece[] board = position.getBoard();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Save, a reset to the start and a load must restore the board, side to move, castling
        // rights and en passant mask.
        position.save(out);
        position.reset();
        position.load(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(board, position.getBoard());
        assertEquals(false, position.isWhiteToMove());
        assertEquals(new Integer(2), field(position, "whiteCastleRights"));
        assertEquals(new Integer(3), field(position, "blackCastleRights"));
        // The first entry of enPassantSquares holds the d3 bit that the double step set.
        assertEquals(0x8000000000000000L >>> 43, ((long[]) field(position, "enPassantSquares"))[0]);
        // the loaded en passant square is playable: e4xd3
        assertTrue(position.makeLegalMove(new Move(36, 43)));
    }

    @Test
    public void chainedHashTableKeepsEntriesOfOneBucket() {
        // getEntry makes an entry with count 0 for a key it lacks, as the final check on 15 shows,
        // and 25 is only created; removing 15 must leave 5's entry and count intact, and asking
        // for 15 again gives a new entry.
        ChainedHashTable table = new ChainedHashTable(10);
        table.getEntry(5).incrementCount();
        table.getEntry(15).incrementCount();
        table.getEntry(25);
        assertEquals(1, table.getEntry(5).getCount());
        table.removeEntry(15);
        assertEquals(1, table.getEntry(5).getCount());
        assertEquals(0, table.getEntry(15).getCount());
    }

    @Test
    public void everyOpeningBookLineIsLegal() throws Exception {
        // The book's tree is read from its private root field.
        Field root = OpeningBook.class.getDeclaredField("root");
        root.setAccessible(true);
        Vector lines = new Vector();
        collectLines((BookNode) root.get(new OpeningBook()), new Vector(), lines);
        // At least ten lines keep an empty or unread book from passing with nothing checked.
        assertTrue(lines.size() >= 10);
        ChessPosition position = new ChessPosition();
        for (int i = 0; i < lines.size(); i++) {
            // Each line is replayed from the start position; makeLegalMove returns false for an
            // illegal move, and the message names the line and move.
            position.reset();
            Vector line = (Vector) lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                BookNode node = (BookNode) line.elementAt(j);
                assertTrue("line " + i + " move " + j,
                        position.makeLegalMove(new Move(node.getFrom(), node.getTo())));
            }
        }
    }

    /** Adds the path to every leaf below a node. */
    private static void collectLines(BookNode node, Vector path, Vector lines) {
        // A node without children ends a line; the path holds the nodes below the root, not the
        // root itself.
        if (node.childCount() == 0) {
            lines.addElement(path);
        }
        for (Enumeration e = node.enumerateChildren(); e.hasMoreElements();) {
            // Each child gets its own copy of the path, so sibling lines never share a Vector.
            Vector longer = new Vector();
            for (int i = 0; i < path.size(); i++) {
                longer.addElement(path.elementAt(i));
            }
            longer.addElement(e.nextElement());
            collectLines((BookNode) longer.lastElement(), longer, lines);
        }
    }
}
