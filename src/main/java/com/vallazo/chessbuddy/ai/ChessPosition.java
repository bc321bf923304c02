/*
 * Keeps a chess position as a 64-slot board array mirrored in bitboards: one per piece, one per
 * colour, one combined, and three rotated copies that let a file or diagonal be read as one byte.
 * Three ZobristHashGenerator objects are kept in step on every change. The add* methods generate
 * pseudo-legal moves, makeMove plays them, and unmakeMove undoes them in strict reverse order. A
 * move is legal if, after playing it, isInCheck is false for the side that moved. initTables
 * builds the lookup tables before reset first reads them, and public methods synchronize on the
 * instance.
 */
package com.vallazo.chessbuddy.ai;

import com.vallazo.chessbuddy.IntMath;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Squares are numbered file + 8 * rank, with rank 0 holding black's back row and rank 7 white's
 * (see reset). White pawns therefore advance toward lower indices: a white push goes to square - 8
 * and a black push to square + 8.
 */
public final class ChessPosition {

    /**
     * squareBits[s] has only bit 63 - s set, so squareBits[0] is the top bit and squareBits[63] is
     * 1. Every bitboard in the class uses this layout.
     */
    private static long[] squareBits;
    /**
     * sliderMaxSteps[n] = 2^n - 1, a mask of the n low bits that cuts a line byte down to a line
     * of n squares. Slot 0 is left at 0.
     */
    private static int[] sliderMaxSteps;
    /**
     * flipIndex maps square file + 8 * rank to 8 * file + 7 - rank, which turns each file into one
     * contiguous byte of flipOccupancy. For example, square 0 maps to 7 and square 63 to 56.
     */
    private static int[] flipIndex;
    /**
     * Promotion moves are added in this array's order, so the queen promotion of each pawn move
     * always comes first.
     */
    private static final Piece[] whitePromotionPieces = new Piece[] {
        Piece.WHITE_QUEEN, Piece.WHITE_ROOK, Piece.WHITE_BISHOP, Piece.WHITE_KNIGHT
    };
    private static final Piece[] blackPromotionPieces = new Piece[] {
        Piece.BLACK_QUEEN, Piece.BLACK_ROOK, Piece.BLACK_BISHOP, Piece.BLACK_KNIGHT
    };
    /**
     * Renumbers squares so that each line of constant file + rank takes consecutive indices.
     * Square 0 alone gets 0, squares 8 and 1 get 1 and 2, and squares 16, 9 and 2 get 3, 4 and 5.
     * diagonalOccupancy stores its bits at these indices.
     */
    private static final int[] diagonalIndex = new int[] {
         0,  2,  5,  9, 14, 20, 27, 35,
         1,  4,  8, 13, 19, 26, 34, 42,
         3,  7, 12, 18, 25, 33, 41, 48,
         6, 11, 17, 24, 32, 40, 47, 53,
        10, 16, 23, 31, 39, 46, 52, 57,
        15, 22, 30, 38, 45, 51, 56, 60,
        21, 29, 37, 44, 50, 55, 59, 62,
        28, 36, 43, 49, 54, 58, 61, 63
    };
    /**
     * Does the same for lines of constant file - rank. Square 7 alone gets 0, squares 6 and 15 get
     * 1 and 2, and the long line from square 0 to square 63 takes 28 to 35.
     */
    private static final int[] antiDiagonalIndex = new int[] {
        28, 21, 15, 10,  6,  3,  1,  0,
        36, 29, 22, 16, 11,  7,  4,  2,
        43, 37, 30, 23, 17, 12,  8,  5,
        49, 44, 38, 31, 24, 18, 13,  9,
        54, 50, 45, 39, 32, 25, 19, 14,
        58, 55, 51, 46, 40, 33, 26, 20,
        61, 59, 56, 52, 47, 41, 34, 27,
        63, 62, 60, 57, 53, 48, 42, 35
    };
    /**
     * Used with antiDiagonalLength as an index into sliderMaxSteps, so every entry must stay in
     * 1..8 or the mask would be empty or out of range.
     */
    private static final int[] diagonalLength = new int[] {
        1, 2, 3, 4, 5, 6, 7, 8,
        2, 3, 4, 5, 6, 7, 8, 7,
        3, 4, 5, 6, 7, 8, 7, 6,
        4, 5, 6, 7, 8, 7, 6, 5,
        5, 6, 7, 8, 7, 6, 5, 4,
        6, 7, 8, 7, 6, 5, 4, 3,
        7, 8, 7, 6, 5, 4, 3, 2,
        8, 7, 6, 5, 4, 3, 2, 1
    };
    /**
     * Number of squares on the constant file - rank line through each square; it pairs with
     * antiDiagonalShift the way diagonalLength pairs with diagonalShift.
     */
    private static final int[] antiDiagonalLength = new int[] {
        8, 7, 6, 5, 4, 3, 2, 1,
        7, 8, 7, 6, 5, 4, 3, 2,
        6, 7, 8, 7, 6, 5, 4, 3,
        5, 6, 7, 8, 7, 6, 5, 4,
        4, 5, 6, 7, 8, 7, 6, 5,
        3, 4, 5, 6, 7, 8, 7, 6,
        2, 3, 4, 5, 6, 7, 8, 7,
        1, 2, 3, 4, 5, 6, 7, 8
    };
    /**
     * Right shift that brings a square's constant file + rank line down to the low bits of
     * diagonalOccupancy. For square 7 the line sits at indices 28..35, so a shift of 28 leaves
     * square 7 at bit 0 and square 56 at bit 7.
     */
    private static final int[] diagonalShift = new int[] {
        63, 61, 58, 54, 49, 43, 36, 28,
        61, 58, 54, 49, 43, 36, 28, 21,
        58, 54, 49, 43, 36, 28, 21, 15,
        54, 49, 43, 36, 28, 21, 15, 10,
        49, 43, 36, 28, 21, 15, 10,  6,
        43, 36, 28, 21, 15, 10,  6,  3,
        36, 28, 21, 15, 10,  6,  3,  1,
        28, 21, 15, 10,  6,  3,  1,  0
    };
    /**
     * Same role for antiDiagonalOccupancy. The long line through square 0 sits at indices 28..35
     * and is also shifted by 28, which puts square 0 at bit 7 and square 63 at bit 0.
     */
    private static final int[] antiDiagonalShift = new int[] {
        28, 36, 43, 49, 54, 58, 61, 63,
        21, 28, 36, 43, 49, 54, 58, 61,
        15, 21, 28, 36, 43, 49, 54, 58,
        10, 15, 21, 28, 36, 43, 49, 54,
         6, 10, 15, 21, 28, 36, 43, 49,
         3,  6, 10, 15, 21, 28, 36, 43,
         1,  3,  6, 10, 15, 21, 28, 36,
         0,  1,  3,  6, 10, 15, 21, 28
    };
    /**
     * rayAttackTable[p][occ] holds the 8-bit set of squares attacked by a slider at position p of
     * a line whose occupancy is occ; position p is bit 7 - p. Each direction runs up to and
     * including the first occupied square. Entries whose occ lacks the slider's own bit stay 0.
     */
    private static byte[][] rayAttackTable;
    /**
     * Bitboard of knight targets for each square, filled by initTables.
     */
    private static long[] knightAttackTable;
    /**
     * Bitboard of the up to eight neighbouring squares for each square, filled by initTables.
     */
    private static long[] kingAttackTable;
    /**
     * board[s] is the piece on square s, or null. Every bitboard and hash must agree with it
     * whenever a public method returns.
     */
    private Piece[] board;
    private boolean whiteToMove;
    /**
     * Two-bit castling rights: 1 is kingside, 2 is queenside, 3 is both, 0 is none. Moves carry a
     * castle loss that makeMove subtracts and unmakeMove adds back.
     */
    private int whiteCastleRights;
    private int blackCastleRights;
    /**
     * Set when the side castles and cleared again when that castling is unmade; the value is only
     * handed on to the evaluator and the serializer.
     */
    private boolean whiteCastled;
    private boolean blackCastled;
    /**
     * Running sum of getValue over the pieces on the board, which reset starts at 0. Only
     * removePiece and placePiece change it, so a plain relocation leaves it unchanged.
     */
    private int materialBalance;
    /**
     * Union of the bitboards of all white pieces; movePiece, removePiece and placePiece keep it in
     * step.
     */
    private long whiteOccupancy;
    /**
     * Union of the bitboards of all black pieces.
     */
    private long blackOccupancy;
    /**
     * Union of the two colour bitboards; quiet moves use its complement to find empty targets.
     */
    private long occupancy;
    /**
     * Occupancy in flipIndex layout, so a file can be extracted as a byte in getOrthogonalAttacks.
     */
    private long flipOccupancy;
    /**
     * Occupancy in diagonalIndex layout, read by getDiagonalAttacks with diagonalShift.
     */
    private long diagonalOccupancy;
    /**
     * Occupancy in antiDiagonalIndex layout, read by getDiagonalAttacks with antiDiagonalShift.
     */
    private long antiDiagonalOccupancy;
    /**
     * enPassantSquares[p] is the target square bitboard left by a double pawn push made at ply p,
     * or 0. Slot 0 holds the target for the game position. The 25 slots bound how deep ply can go.
     */
    private long[] enPassantSquares;
    /**
     * Moves made since the last reset or resetPly; it indexes enPassantSquares, so makeMove and
     * unmakeMove must keep it in step.
     */
    private int ply;
    /**
     * Covers the board, the side to move and the castling rights; its value is the key into
     * searchCache.
     */
    private ZobristHashGenerator positionHash;
    /**
     * Hashes only the pawns of one colour (this one and blackPawns); both values go to the
     * evaluator.
     */
    private ZobristHashGenerator whitePawns;
    private ZobristHashGenerator blackPawns;
    /**
     * Maps a position hash to a MoveStatus. makeMove raises its count and unmakeMove lowers it.
     */
    private ChainedHashTable searchCache;
    private PositionEvaluator evaluator;
    private BoardSerializer serializer;

    /**
     * The static tables are reallocated and rebuilt each time an instance is made, and all
     * instances share them. initTables must run before reset, because reset builds bitboards from
     * squareBits. The hash objects and the cache must also exist before reset initializes them.
     */
    public ChessPosition() {
        squareBits = new long[64];
        sliderMaxSteps = new int[9];
        flipIndex = new int[64];
        rayAttackTable = new byte[8][256];
        knightAttackTable = new long[64];
        kingAttackTable = new long[64];
        board = new Piece[64];
        positionHash = new ZobristHashGenerator();
        searchCache = new ChainedHashTable(200);
        whitePawns = new ZobristHashGenerator(Piece.WHITE_PAWN);
        blackPawns = new ZobristHashGenerator(Piece.BLACK_PAWN);
        evaluator = new PositionEvaluator();
        serializer = new BoardSerializer(this);
        initTables();
        reset();
    }

    /**
     * Hands the evaluator the current state, the two pawn hashes, and each side's bishop mobility
     * from countMobility.
     */
    public final synchronized int evaluate() {
        return evaluator.evaluate(materialBalance,
                                  whiteToMove,
                                  board,
                                  whiteCastled,
                                  blackCastled,
                                  whiteCastleRights,
                                  blackCastleRights,
                                  whitePawns.getHash(),
                                  blackPawns.getHash(),
                                  countMobility(true),
                                  countMobility(false));
    }

    /**
     * Lookup table for lowestBitIndex, indexed by a remainder modulo 67.
     */
    private static final int[] bitScanTable = new int[]{
        -1,  0, 38,  1, 14, 39, 22,  2, 11, 15, 58, 40, 18, 23, 53, 3,
        -1, 12,  9, 16, 61, 59, 27, 41, 29, 19, 50, 24, 43, 54, 46, 4,
        31, -1, 37, 13, 21, 10, 57, 17, 52, 62,  8, 60, 26, 28, 49, 42,
        45, 30, 36, 20, 56, 51,  7, 25, 48, 44, 35, 55,  6, 47, 34, 5,
        33, 32, -1, -1
    };

    // Square index of the lowest set bit (square 0 is the most significant bit).
    public static final int lowestBitIndex(long bitmap) {
        // bitmap ^ (bitmap - 1) keeps the lowest set bit and every bit below it. For the top bit
        // alone that value is -1, and Java's remainder of -1 by 67 is -1, a negative index, so
        // square 0 is answered here. Bitmap 0 produces the same -1. Callers must therefore pass a
        // non-zero value, and every caller here loops only while its bitmap is non-zero.
        if(bitmap == 0x8000000000000000L) return 0;
        // Any other input gives the positive run 2^(k+1) - 1 for lowest bit k; its remainder
        // selects an entry, and 63 minus that entry is the square. Example: bitmap 1 gives 1 % 67
        // = 1, entry 0, square 63.
        return (63 - bitScanTable[(int)(((bitmap ^ (bitmap-1)) % 67))]);
    }

    /**
     * Only the en passant target in slot 0 is written, which matches the game position once ply
     * has been reset to 0.
     */
    public final synchronized void save(OutputStream out) throws IOException {
        serializer.save(out,
                        materialBalance,
                        whiteToMove,
                        board,
                        whiteCastled,
                        blackCastled,
                        whiteCastleRights,
                        blackCastleRights,
                        enPassantSquares[0]);
    }

    public final synchronized void load(InputStream in) throws IOException {
        serializer.load(in);
    }

    /**
     * Replaces the whole state, then rebuilds everything derived from it: the occupancy bitboards,
     * all three hashes, and an empty search cache. ply and the en passant slots other than slot 0
     * are left as they are. state must not be longer than the 64-square board.
     */
    final void setState(int materialBalance,
                         boolean whiteToMove,
                         Piece[] state,
                         boolean whiteCastled,
                         boolean blackCastled,
                         int whiteCastleRights,
                         int blackCastleRights,
                         long enPassantSquare) {
        if(state==null) throw new NullPointerException();

        // Copies the array so that later writes to the caller's array do not reach this position.
        System.arraycopy(state, 0, board, 0, state.length);
        this.materialBalance = materialBalance;
        this.whiteToMove = whiteToMove;
        this.whiteCastled = whiteCastled;
        this.blackCastled = blackCastled;
        this.whiteCastleRights = whiteCastleRights;
        this.blackCastleRights = blackCastleRights;
        this.enPassantSquares[0] = enPassantSquare;
        recomputeOccupancy();
        positionHash.initialize(board, whiteToMove, whiteCastleRights, blackCastleRights);
        searchCache.clear();
        whitePawns.initialize(board);
        blackPawns.initialize(board);
    }

    /**
     * Sets up the standard start: black pieces on squares 0..15, white pieces on 48..63, white to
     * move with castling rights 3 for both sides. A fresh en passant array replaces the old one,
     * so no stale targets survive.
     */
    public final synchronized void reset() {
        whiteToMove = true;
        whiteCastleRights = 3;
        blackCastleRights = 3;
        whiteCastled = false;
        blackCastled = false;
        materialBalance = 0;
        ply = 0;
        enPassantSquares = new long[25];
        board[0] = Piece.BLACK_ROOK;
        board[1] = Piece.BLACK_KNIGHT;
        board[2] = Piece.BLACK_BISHOP;
        board[3] = Piece.BLACK_QUEEN;
        board[4] = Piece.BLACK_KING;
        board[5] = Piece.BLACK_BISHOP;
        board[6] = Piece.BLACK_KNIGHT;
        board[7] = Piece.BLACK_ROOK;
        for (int index = 0; index < 8; index++) {
            board[index + 8]  = Piece.BLACK_PAWN;
            board[index + 48] = Piece.WHITE_PAWN;
        }
        // Clears the middle rows, which a previous game may have left occupied.
        for (int index = 16; index <= 47; index++) board[index] = null;
        board[56] = Piece.WHITE_ROOK;
        board[57] = Piece.WHITE_KNIGHT;
        board[58] = Piece.WHITE_BISHOP;
        board[59] = Piece.WHITE_QUEEN;
        board[60] = Piece.WHITE_KING;
        board[61] = Piece.WHITE_BISHOP;
        board[62] = Piece.WHITE_KNIGHT;
        board[63] = Piece.WHITE_ROOK;
        // Bitboards and hashes are rebuilt only after the array is complete. The cache is emptied
        // because its counts belong to the previous game.
        recomputeOccupancy();
        positionHash.initialize(board, whiteToMove, whiteCastleRights, blackCastleRights);
        searchCache.clear();
        whitePawns.initialize(board);
        blackPawns.initialize(board);
    }

    /**
     * Rebuilds every bitboard from board. The per-piece bitboards live in the shared Piece
     * constants, so all of them are cleared first; otherwise bits from an earlier position would
     * remain.
     */
    private final void recomputeOccupancy() {
        for (Enumeration e = Piece.enumerate(); e.hasMoreElements();) {
            Piece piece = (Piece)e.nextElement();
            piece.clearBits();
        }
        whiteOccupancy = 0L;
        blackOccupancy = 0L;
        occupancy = 0L;
        flipOccupancy = 0L;
        diagonalOccupancy = 0L;
        antiDiagonalOccupancy = 0L;
        for (int square = 0; square < 64; square++) {
            Piece piece;
            if ((piece = board[square]) == null) continue;
            piece.orBits(squareBits[square]);
            if (piece.getColor() == Color.WHITE) whiteOccupancy |= squareBits[square];
            else blackOccupancy |= squareBits[square];
        }
        occupancy = blackOccupancy | whiteOccupancy;
        // The rotated copies are filled in a second pass: each occupied square sets the bit at its
        // flipped, diagonal and anti-diagonal index.
        for (int square = 0; square < 64; square++) {
            if (board[square] != null) {
                flipOccupancy |= squareBits[flipIndex[square]];
                diagonalOccupancy |= squareBits[diagonalIndex[square]];
                antiDiagonalOccupancy |= squareBits[antiDiagonalIndex[square]];
            }
        }
    }

    private final void initTables() {
        // Square 0 takes the top bit, square 63 the lowest.
        for (int square = 0; square < 64; square++) squareBits[square] = 0x8000000000000000L >>> square;
        for (int rank = 0; rank < 8; rank++) {
            for (int file = 0; file < 8; file++) {
                // Example: square 10 (file 2, rank 1) maps to 8 * 3 - 2 = 22, which is row 2,
                // column 5 of the flipped board.
                flipIndex[file + (rank * 8)] = 8 * (file + 1) - (rank + 1);
            }
        }
        // Example: position 3 with occupancy 0x91 (bits 7, 4 and 0). Stepping right adds 0x08,
        // 0x04, 0x02 and stops after 0x01, which is occupied. Stepping left adds 0x20, 0x40 and
        // stops after 0x80. The entry is 0xEF.
        for (int index = 0; index < 8; index++) {
            for (int occupancy = 1; occupancy < 256; occupancy++) {
                int attacks = 0x00000000;
                if ((occupancy & (1 << 7 - index)) == 0) continue;
                for (int step = index + 1; step <= 7; step++) {
                    attacks |= (1 << 7 - step);
                    if (((1 << 7 - step) & occupancy) != 0) break;
                }
                for (int step = index - 1; step >= 0; step--) {
                    attacks |= (1 << 7 - step);
                    if (((1 << 7 - step) & occupancy) != 0) break;
                }
                // The byte cast makes values above 0x7F negative. Readers therefore mask with
                // 0xFF, or a shorter mask, after widening to long to drop the sign extension.
                rayAttackTable[index][occupancy] = (byte) attacks;
            }
        }
        // Each of the eight neighbours is added only when its file and rank stay within 0..7, so
        // no king step wraps to the other edge.
        for (int rank = 0; rank < 8; rank++) {
            for (int file = 0; file < 8; file++) {
                long attacks = 0x0L;
                int square = file + (rank*8);
                boolean above = (rank + 1) < 8;
                boolean below = (rank - 1) >= 0;
                boolean right = (file + 1) < 8;
                boolean left = (file - 1) >= 0;
                if (above & right)  attacks |= squareBits[(rank+1)*8+file+1];
                if (below & right)  attacks |= squareBits[(rank-1)*8+file+1];
                if (above & left)   attacks |= squareBits[(rank+1)*8+file-1];
                if (below & left)   attacks |= squareBits[(rank-1)*8+file-1];
                if (above)          attacks |= squareBits[(rank+1)*8+file];
                if (below)          attacks |= squareBits[(rank-1)*8+file];
                if (right)          attacks |= squareBits[rank*8+file+1];
                if (left)           attacks |= squareBits[rank*8+file-1];
                kingAttackTable[square] = attacks;
            }
        }
        // Each of the eight L-shaped jumps is added only when both coordinates stay within the
        // board. For example, square 0 gets only squares 10 and 17.
        for (int rank = 0; rank < 8; rank++) {
            for (int file = 0; file < 8; file++) {
                long attacks = 0x0L;
                int square = file + (rank * 8);
                if ((file + 2) < 8) {
                    if ((rank + 1) < 8) attacks |= squareBits[(rank+1)*8+file+2];
                    if ((rank - 1) >= 0) attacks |= squareBits[(rank-1)*8+file+2];
                }
                if ((file + 1) < 8) {
                    if ((rank + 2) < 8) attacks |= squareBits[(rank+2)*8+file+1];
                    if ((rank - 2) >= 0) attacks |= squareBits[(rank-2)*8+file+1];
                }
                if ((file - 2) >= 0) {
                    if ((rank + 1) < 8) attacks |= squareBits[(rank+1)*8+file-2];
                    if ((rank - 1) >= 0) attacks |= squareBits[(rank-1)*8+file-2];
                }
                if ((file - 1) >= 0) {
                    if ((rank + 2) < 8) attacks |= squareBits[(rank+2)*8+file-1];
                    if ((rank - 2) >= 0) attacks |= squareBits[(rank-2)*8+file-1];
                }
                knightAttackTable[square] = attacks;
            }
        }
        // For example, sliderMaxSteps[3] = 7 keeps the three low bits of a three-square line.
        for (int index = 1; index < 9; index++) sliderMaxSteps[index] = IntMath.power(2, index) - 1;
    }

    /**
     * Expects exactly one move made from ply 0, as makeLegalMove does. That move ran at ply 1, so
     * a double push left its target in slot 1. Moving the target to slot 0 makes it the current
     * target once ply is back at 0.
     */
    public final synchronized void resetPly() {
        ply = 0;
        enPassantSquares[0] = enPassantSquares[1];
        enPassantSquares[1] = 0L;
    }

    /**
     * Looks up the cache entry under the current position hash.
     */
    public final MoveStatus getStatus() {
        return searchCache.getEntry(positionHash.getHash());
    }

    /**
     * move should come from this position's generator, so it carries the captured piece and castle
     * loss, and board[from] must hold the mover. ply is raised first so a double push records its
     * target in the slot the reply is generated at. Returns false only for a king capture, leaving
     * the position unchanged.
     */
    public final synchronized boolean makeMove(Move move) {
        final int from = move.getFrom();
        final int to = move.getTo();
        final int castleLoss = move.getCastleLoss();
        final Piece captured = move.getCaptured();
        final Piece promotion = move.getPromotion();
        Piece movingPiece = board[from];
        ply++;
        if (move.isEnPassant()) {
            int pawnSquare;
            // The passed pawn stands one row behind the target from the mover's side. A white
            // capture onto 19 removes the black pawn on 27.
            if (movingPiece.getColor() == Color.WHITE) pawnSquare = to + 8;
            else pawnSquare = to - 8;
            removePiece(pawnSquare);
            movePiece(from, to);

        } else if (captured != null) {
            if (captured == Piece.WHITE_KING || captured == Piece.BLACK_KING) {
                // A move that takes a king is refused. ply is restored so that the en passant
                // slots stay aligned.
                ply--;
                return false;
            }
            // The victim and the pawn are removed and the promoted piece is placed, so
            // materialBalance and the hashes reflect the new piece type.
            if (promotion != null) {
                removePiece(to);
                removePiece(from);
                placePiece(to, promotion);
            } else {
                removePiece(to);
                movePiece(from, to);
            }
            // Taking a rook on its corner strips that right from the opponent, and the amount is
            // stored in the move so unmakeMove can add it back. Squares 63 and 56 are white's
            // kingside and queenside corners; 7 and 0 are black's.
            if (captured == Piece.WHITE_ROOK) {
                if (to == 63 && (whiteCastleRights & 0x00000001) != 0) {
                    move.setOpponentCastleLoss(1);
                    whiteCastleRights--;
                } else if (to == 56 && (whiteCastleRights & 0x00000002) != 0) {
                    move.setOpponentCastleLoss(2);
                    whiteCastleRights -= 2;
                }
            } else if (captured == Piece.BLACK_ROOK) {
                if (to == 7 && (blackCastleRights & 0x00000001) != 0) {
                    move.setOpponentCastleLoss(1);
                    blackCastleRights--;
                } else if (to == 0 && (blackCastleRights & 0x00000002) != 0) {
                    move.setOpponentCastleLoss(2);
                    blackCastleRights -= 2;
                }
            }
        } else if ((movingPiece == Piece.WHITE_KING || movingPiece == Piece.BLACK_KING) && Math.abs(to - from) == 2) {
            // whiteToMove still names the mover here, because the side flips only at the end.
            if (whiteToMove) whiteCastled = true;
            else blackCastled = true;
            movePiece(from, to);
            if (to - from > 0) movePiece(to + 1, to - 1);
            else movePiece(to - 2, to + 1);
        } else {
            if (promotion != null) {
                removePiece(from);
                placePiece(to, promotion);
            } else {
                movePiece(from, to);
                // A double push records the square passed over at the new ply. For example, white
                // 52->36 stores square 44 for the reply's generator.
                if (movingPiece == Piece.WHITE_PAWN && (from - to) == 16) {
                    enPassantSquares[ply] = squareBits[from - 8];
                } else if (movingPiece == Piece.BLACK_PAWN && (to - from) == 16) {
                    enPassantSquares[ply] = squareBits[from + 8];
                }
            }
        }
        // castleLoss comes from the generator. It lowers the mover's rights, and the hash is
        // toggled by the same amount so it matches the new rights.
        if (castleLoss != 0) {
            if (whiteToMove) {
                whiteCastleRights -= castleLoss;
                positionHash.toggleWhiteCastling(castleLoss);
            } else {
                blackCastleRights -= castleLoss;
                positionHash.toggleBlackCastling(castleLoss);
            }
        }
        // The side and the hash flip before getStatus, so the count is stored under the hash of
        // the position after the move.
        whiteToMove = !whiteToMove;
        positionHash.toggleSide();
        getStatus().incrementCount();
        return true;
    }

    /**
     * Takes the same Move last played by makeMove, and calls must unwind in reverse order. Until
     * the end, whiteToMove names the side to move after that move, which is the opponent of the
     * mover.
     */
    public final synchronized void unmakeMove(Move move) {
        final int from = move.getFrom();
        final int to = move.getTo();
        final int castleLoss = move.getCastleLoss();
        final Piece captured = move.getCaptured();
        final Piece promotion = move.getPromotion();
        Piece movingPiece = board[to];
        // The count is lowered first, while positionHash still equals the post-move hash it was
        // stored under. An entry that reaches zero is dropped.
        if (getStatus().decrementCount() == 0) {
            searchCache.removeEntry(positionHash.getHash());
        }
        if (move.isEnPassant()) {
            Piece capturedPawn;
            int pawnSquare;
            // The mover's colour comes from the piece now standing on to.
            if (movingPiece.getColor() == Color.WHITE) {
                capturedPawn = Piece.BLACK_PAWN;
                pawnSquare = to + 8;
            } else {
                capturedPawn = Piece.WHITE_PAWN;
                pawnSquare = to - 8;
            }
            movePiece(to, from);
            placePiece(pawnSquare, capturedPawn);
        } else if (captured != null) {
            // The square held the promoted piece, so the pawn's colour is taken from the promotion
            // before the pawn is placed back on from.
            if (promotion != null) {
                removePiece(to);
                placePiece(to, captured);
                if (promotion.getColor() == Color.WHITE) {
                    placePiece(from, Piece.WHITE_PAWN);
                } else {
                    placePiece(from, Piece.BLACK_PAWN);
                }
            } else {
                movePiece(to, from);
                placePiece(to, captured);
            }
            int opponentCastleLoss;
            // The captured rook belonged to the side now to move, so the stored right is returned
            // to that side.
            if ((opponentCastleLoss = move.getOpponentCastleLoss()) != 0) {
                if (whiteToMove) whiteCastleRights += opponentCastleLoss;
                else blackCastleRights += opponentCastleLoss;
            }
        } else if ((movingPiece == Piece.WHITE_KING || movingPiece == Piece.BLACK_KING) && Math.abs(to - from) == 2) {
            // !whiteToMove is the side that castled. The rook and king then return to the squares
            // makeMove took them from.
            if (!whiteToMove) whiteCastled = false;
            else blackCastled = false;
            if (to - from > 0) movePiece(to - 1, to + 1);
            else movePiece(to + 1, to - 2);
            movePiece(to, from);
        } else {
            if (promotion != null) {
                removePiece(to);
                if (promotion.getColor() == Color.WHITE) {
                    placePiece(from, Piece.WHITE_PAWN);
                } else {
                    placePiece(from, Piece.BLACK_PAWN);
                }
            } else {
                movePiece(to, from);
                // Clears the target this push stored at the current ply, before ply is lowered to
                // match makeMove.
                if ((movingPiece == Piece.WHITE_PAWN || movingPiece == Piece.BLACK_PAWN) && (Math.abs(from - to) == 16)) {
                    enPassantSquares[ply] = 0;
                }
            }
        }
        ply--;
        // !whiteToMove is the side that made the move, so its rights and the hash get the loss
        // back.
        if (castleLoss != 0) {
            if (!whiteToMove) {
                whiteCastleRights += castleLoss;
                positionHash.toggleWhiteCastling(castleLoss);
            } else {
                blackCastleRights += castleLoss;
                positionHash.toggleBlackCastling(castleLoss);
            }
        }
        whiteToMove = !whiteToMove;
        positionHash.toggleSide();
    }

    /**
     * from must be occupied and to empty; callers remove a captured piece first. XOR clears from
     * and sets to on the piece and colour bitboards. The rotated copies are cleared by XOR at from
     * and set by OR at to. materialBalance is untouched because no piece leaves the board.
     */
    private final void movePiece(int from, int to) {
        final Piece piece = board[from];
        board[from] = null;
        board[to] = piece;
        final long xorMask = squareBits[from] | squareBits[to];
        piece.xorBits(xorMask);
        if (piece.getColor() == Color.WHITE) {
            whiteOccupancy ^= xorMask;
        } else {
            blackOccupancy ^= xorMask;
        }
        occupancy = whiteOccupancy | blackOccupancy;
        flipOccupancy ^= squareBits[flipIndex[from]];
        diagonalOccupancy ^= squareBits[diagonalIndex[from]];
        antiDiagonalOccupancy ^= squareBits[antiDiagonalIndex[from]];
        flipOccupancy |= squareBits[flipIndex[to]];
        diagonalOccupancy |= squareBits[diagonalIndex[to]];
        antiDiagonalOccupancy |= squareBits[antiDiagonalIndex[to]];
        positionHash.movePiece(from, to, piece);
        if (piece == Piece.WHITE_PAWN) {
            whitePawns.movePieceSquares(from, to);
        } else if (piece == Piece.BLACK_PAWN) {
            blackPawns.movePieceSquares(from, to);
        }
    }

    /**
     * square must be occupied. The XOR updates only clear bits because those bits were set.
     */
    private final void removePiece(int square) {
        final Piece piece = board[square];
        board[square] = null;
        materialBalance -= piece.getValue();
        final long xorMask = squareBits[square];
        piece.xorBits(xorMask);
        if (piece.getColor() == Color.WHITE) {
            whiteOccupancy ^= xorMask;
        } else {
            blackOccupancy ^= xorMask;
        }
        occupancy ^= xorMask;
        flipOccupancy ^= squareBits[flipIndex[square]];
        diagonalOccupancy ^= squareBits[diagonalIndex[square]];
        antiDiagonalOccupancy ^= squareBits[antiDiagonalIndex[square]];
        positionHash.togglePiece(square, piece);
        if (piece == Piece.WHITE_PAWN) {
            whitePawns.togglePiece(square);
        } else if (piece == Piece.BLACK_PAWN) {
            blackPawns.togglePiece(square);
        }
    }

    /**
     * square should be empty. The hash toggle here is the same one removePiece applies, so placing
     * after removing restores the hash.
     */
    private final void placePiece(int square, Piece piece) {
        board[square] = piece;
        materialBalance += piece.getValue();
        final long xorMask = squareBits[square];
        piece.orBits(xorMask);
        if (piece.getColor() == Color.WHITE) {
            whiteOccupancy |= xorMask;
        } else {
            blackOccupancy |= xorMask;
        }
        occupancy |= xorMask;
        flipOccupancy |= squareBits[flipIndex[square]];
        diagonalOccupancy |= squareBits[diagonalIndex[square]];
        antiDiagonalOccupancy |= squareBits[antiDiagonalIndex[square]];
        positionHash.togglePiece(square, piece);
        if (piece == Piece.WHITE_PAWN) {
            whitePawns.togglePiece(square);
        } else if (piece == Piece.BLACK_PAWN) {
            blackPawns.togglePiece(square);
        }
    }

    /**
     * Tries moves until one does not leave the mover in check. After makeMove, whiteToMove names
     * the opponent, so !whiteToMove is the mover. Returns false in both checkmate and stalemate.
     */
    public final synchronized boolean hasLegalMove() {
        Vector moves = new Vector(50);
        addCaptureMoves(moves);
        addQuietMoves(moves);
        for (Enumeration m = moves.elements(); m.hasMoreElements();) {
            Move move = (Move) m.nextElement();
            makeMove(move);
            boolean inCheck = isInCheck(!whiteToMove);
            unmakeMove(move);
            if (!inCheck) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns pseudo-legal moves, captures first and then quiet moves; callers must test legality
     * themselves.
     */
    public final synchronized Vector getAllMoves() {
        Vector moves = new Vector(50);
        addCaptureMoves(moves);
        addQuietMoves(moves);
        return moves;
    }

    public final synchronized Vector getCaptureMoves() {
        Vector moves = new Vector(20);
        addCaptureMoves(moves);
        return moves;
    }

    /**
     * Captures are scored as ten times the victim's absolute value plus a bonus set by the
     * attacker: pawn 600, knight 500, bishop 400, rook 300, queen 200, king 100. Among captures of
     * the same victim, the cheaper attacker therefore scores higher.
     */
    private final void addCaptureMoves(Vector moves) {
        addPawnCaptureMoves(moves);
        addEnPassantMoves(moves);
        addKnightCaptureMoves(moves);
        addBishopCaptureMoves(moves);
        addRookCaptureMoves(moves);
        addKingCaptureMoves(moves);
    }

    /**
     * Handles only pawns one step from promoting: captures and straight pushes onto the last row.
     * Each yields four moves, queen to knight, scored 10000.
     */
    private final void addPawnCaptureMoves(Vector moves) {
        long pawns;
        long capturable;
        Piece[] promote;
        if (whiteToMove) {
            pawns = Piece.WHITE_PAWN.getBits();
            capturable = blackOccupancy;
            promote = whitePromotionPieces;
        } else {
            pawns = Piece.BLACK_PAWN.getBits();
            capturable = whiteOccupancy;
            promote = blackPromotionPieces;
        }
        long leftAttacks;
        long rightAttacks;
        if (whiteToMove) {
            // For white, << 9 maps square s to s - 9 (one row up, one file left), and the mask
            // drops file 0 so nothing wraps; a pawn on 9 captures onto 0. << 7 maps s to s - 7,
            // and that mask drops file 7.
            leftAttacks = (pawns & 0x7F000000000000L) << 9;
            rightAttacks = (pawns & 0xFE000000000000L) << 7;
        } else {
            // For black, >>> 7 maps s to s + 7 and >>> 9 maps s to s + 9. The masks keep pawns on
            // 48..55 and drop the edge file that would wrap.
            leftAttacks = (pawns & 0x7F00L) >>> 7;
            rightAttacks = (pawns & 0xFE00L) >>> 9;
        }
        leftAttacks &= capturable;
        rightAttacks &= capturable;
        while (leftAttacks != 0L) {
            final int square = lowestBitIndex(leftAttacks);
            leftAttacks ^= squareBits[square];
            final Piece captured = board[square];
            int from;
            if (whiteToMove) from = square + 9;
            else from = square - 7;
            for (int choice = 0; choice < 4; choice++) {
                moves.addElement(new Move(from, square, captured, promote[choice], 10000));
            }
        }
        while (rightAttacks != 0L) {
            final int square = lowestBitIndex(rightAttacks);
            rightAttacks ^= squareBits[square];
            final Piece captured = board[square];
            int from;
            if (whiteToMove) from = square + 7;
            else from = square - 9;
            for (int choice = 0; choice < 4; choice++) {
                moves.addElement(new Move(from, square, captured, promote[choice], 10000));
            }
        }
        long promotePushes;
        if (whiteToMove) promotePushes = (pawns & 0xFF000000000000L) << 8;
        else promotePushes = (pawns & 0xFF00L) >>> 8;
        // A promotion push needs its target square empty.
        promotePushes &= ~occupancy;
        while (promotePushes != 0L) {
            final int square = lowestBitIndex(promotePushes);
            promotePushes ^= squareBits[square];
            int from;
            if (whiteToMove) from = square + 8;
            else from = square - 8;
            for (int choice = 0; choice < 4; choice++) {
                moves.addElement(new Move(from, square, null, promote[choice], 10000));
            }
        }
    }

    /**
     * Generates diagonal pawn captures onto enemy pieces or onto enPassantSquares[ply], using the
     * same shifts as addPawnCaptureMoves over the masked rows. The en passant target is an empty
     * square, so a null board entry marks the move as en passant.
     */
    private final void addEnPassantMoves(Vector moves) {
        long pawns;
        long capturable;
        if (whiteToMove) {
            pawns = Piece.WHITE_PAWN.getBits();
            capturable = blackOccupancy;
        } else {
            pawns = Piece.BLACK_PAWN.getBits();
            capturable = whiteOccupancy;
        }
        long leftAttacks;
        long rightAttacks;
        if (whiteToMove) {
            leftAttacks = (pawns & 0x007F7F7F7F7F7FL) << 9;
            rightAttacks = (pawns & 0x00FEFEFEFEFEFEL) << 7;
        } else {
            leftAttacks = (pawns & 0x7F7F7F7F7F7F0000L) >>> 7;
            rightAttacks = (pawns & 0xFEFEFEFEFEFE0000L) >>> 9;
        }
        leftAttacks &= (capturable | enPassantSquares[ply]);
        rightAttacks &= (capturable | enPassantSquares[ply]);
        while (leftAttacks != 0L) {
            final int square = lowestBitIndex(leftAttacks);
            leftAttacks ^= squareBits[square];
            final Piece captured = board[square];
            boolean enPassant = false;
            int from;
            if (whiteToMove) from = square + 9;
            else from = square - 7;
            int score;
            if (captured == null) {
                enPassant = true;
                // An en passant capture scores WHITE_PAWN's value times 10, plus the 600 pawn
                // bonus.
                score = Piece.WHITE_PAWN.getValue() * 10 + 600;
            } else {
                score = (Math.abs(captured.getValue()) * 10) + 600;
            }
            moves.addElement(new Move(from, square, captured, enPassant, 0, score));
        }
        while (rightAttacks != 0L) {
            final int square = lowestBitIndex(rightAttacks);
            rightAttacks ^= squareBits[square];
            final Piece captured = board[square];
            boolean enPassant = false;
            int from;
            if (whiteToMove) from = square + 7;
            else from = square - 9;
            int score;
            if (captured == null) {
                enPassant = true;
                score = Piece.WHITE_PAWN.getValue() * 10 + 600;
            } else {
                score = (Math.abs(captured.getValue()) * 10) + 600;
            }
            moves.addElement(new Move(from, square, captured, enPassant, 0, score));
        }
    }

    private final void addKnightCaptureMoves(Vector moves) {
        long knights;
        long capturable;
        if (whiteToMove) {
            knights = Piece.WHITE_KNIGHT.getBits();
            capturable = blackOccupancy;
        } else {
            knights = Piece.BLACK_KNIGHT.getBits();
            capturable = whiteOccupancy;
        }
        while (knights != 0L) {
            final int from = lowestBitIndex(knights);
            knights ^= squareBits[from];
            // Knight targets are the table's squares that hold an enemy piece.
            long attacks = knightAttackTable[from] & capturable;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                final Piece captured = board[to];
                moves.addElement(new Move(from, to, captured, (Math.abs(captured.getValue()) * 10) + 500));
            }
        }
    }

    private final void addBishopCaptureMoves(Vector moves) {
        long bishops;
        long capturable;
        if (whiteToMove) {
            // Queens are included so their diagonal captures come from here; board[from] tells
            // them apart for scoring.
            bishops = Piece.WHITE_BISHOP.getBits() | Piece.WHITE_QUEEN.getBits();
            capturable = blackOccupancy;
        } else {
            bishops = Piece.BLACK_BISHOP.getBits() | Piece.BLACK_QUEEN.getBits();
            capturable = whiteOccupancy;
        }
        while (bishops != 0L) {
            final int from = lowestBitIndex(bishops);
            bishops ^= squareBits[from];
            long attacks = getDiagonalAttacks(from) & capturable;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                final Piece captured = board[to];
                int score;
                if (board[from] == Piece.WHITE_QUEEN || board[from] == Piece.BLACK_QUEEN) {
                    score = (Math.abs(captured.getValue()) * 10) + 200;
                } else {
                    score = (Math.abs(captured.getValue()) * 10) + 400;
                }
                moves.addElement(new Move(from, to, captured, score));
            }
        }
    }

    private final void addRookCaptureMoves(Vector moves) {
        long rooks;
        long capturable;
        if (whiteToMove) {
            // Queens are included so their orthogonal captures come from here.
            rooks = Piece.WHITE_ROOK.getBits() | Piece.WHITE_QUEEN.getBits();
            capturable = blackOccupancy;
        } else {
            rooks = Piece.BLACK_ROOK.getBits() | Piece.BLACK_QUEEN.getBits();
            capturable = whiteOccupancy;
        }
        while (rooks != 0L) {
            final int from = lowestBitIndex(rooks);
            rooks ^= squareBits[from];
            long attacks = getOrthogonalAttacks(from) & capturable;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                final Piece captured = board[to];
                int score;
                int castleLoss = 0;
                if (board[from] == Piece.WHITE_QUEEN || board[from] == Piece.BLACK_QUEEN) {
                    score = (Math.abs(captured.getValue()) * 10) + 200;
                } else {
                    score = (Math.abs(captured.getValue()) * 10) + 300;
                }
                // castleLoss is non-zero only while the right it removes is still held, so
                // unmakeMove never adds back a right that was already gone.
                if (board[from] == Piece.WHITE_ROOK) {
                    // castleLoss records which castling right this rook move would take away,
                    // so that makeMove and unmakeMove can adjust the rights.
                    if (from == 63 && (whiteCastleRights & 0x00000001) != 0) castleLoss = 1;
                    else if (from == 56 && (whiteCastleRights & 0x00000002) != 0) castleLoss = 2;
                } else if (board[from] == Piece.BLACK_ROOK) {
                    if (from == 7 && (blackCastleRights & 0x00000001) != 0) castleLoss = 1;
                    else if (from == 0 && (blackCastleRights & 0x00000002) != 0) castleLoss = 2;
                }
                moves.addElement(new Move(from, to, captured, false, castleLoss, score));
            }
        }
    }

    /**
     * Any king move, capture or not, records all of its side's current rights as its castle loss.
     */
    private final void addKingCaptureMoves(Vector moves) {
        long kings;
        long capturable;
        if (whiteToMove) {
            kings = Piece.WHITE_KING.getBits();
            capturable = blackOccupancy;
        } else {
            kings = Piece.BLACK_KING.getBits();
            capturable = whiteOccupancy;
        }
        while (kings != 0L) {
            final int from = lowestBitIndex(kings);
            kings ^= squareBits[from];
            long attacks = kingAttackTable[from] & capturable;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                final Piece captured = board[to];
                int castleLoss = 0;
                final int score = (Math.abs(captured.getValue()) * 10) + 100;
                // A king capture carries all of its side's castling rights as its castling loss.
                if (board[from] == Piece.WHITE_KING) castleLoss = whiteCastleRights;
                else castleLoss = blackCastleRights;
                moves.addElement(new Move(from, to, captured, false, castleLoss, score));
            }
        }
    }

    /**
     * Castling generation is skipped when the side to move has no rights.
     */
    private final void addQuietMoves(Vector moves) {
        int castleRights;
        if (whiteToMove) castleRights = whiteCastleRights;
        else castleRights = blackCastleRights;
        if (castleRights != 0) {
            addCastlingMoves(moves);
        }
        addPawnPushes(moves);
        addKnightQuietMoves(moves);
        addBishopQuietMoves(moves);
        addRookQuietMoves(moves);
        addKingQuietMoves(moves);
    }

    private final void addPawnPushes(Vector moves) {
        long pawns = 0x0L;
        if (whiteToMove) pawns = Piece.WHITE_PAWN.getBits();
        else pawns = Piece.BLACK_PAWN.getBits();
        long singlePushes = 0x0L;
        // The first pass (level 8) makes single pushes; the second (level 16) makes double pushes
        // built from those single pushes, so both squares are known to be empty.
        for (int level = 8; level <= 16; level += 8) {
            long pushes;
            // double pushes continue from single pushes that landed on the third rank
            if (whiteToMove) {
                if (level == 8) {
                    // The mask leaves out white pawns on 8..15, whose pushes promote and are made
                    // by addPawnCaptureMoves.
                    singlePushes = pushes = (pawns & 0x0000FFFFFFFFFFFFL) << 8 & ~occupancy;
                } else {
                    // Squares 40..47 are where single pushes from white's start row land.
                    pushes = (singlePushes & 0x0000000000FF0000L) << 8 & ~occupancy;
                }
            } else {
                if (level == 8) {
                    // The mask leaves out black pawns on 48..55, which promote elsewhere.
                    singlePushes = pushes = (pawns & 0xFFFFFFFFFFFF0000L) >>> 8 & ~occupancy;
                } else {
                    // Squares 16..23 are where single pushes from black's start row land.
                    pushes = (singlePushes & 0x0000FF0000000000L) >>> 8 & ~occupancy;
                }
            }
            while (pushes != 0L) {
                final int square = lowestBitIndex(pushes);
                pushes ^= squareBits[square];
                int from;
                // from is recovered by undoing the shift; for example, a white double push to 36
                // comes from 52.
                if (whiteToMove) from = square + level;
                else from = square - level;
                moves.addElement(new Move(from, square));
            }
        }
    }

    private final void addKnightQuietMoves(Vector moves) {
        long knights;
        if (whiteToMove) knights = Piece.WHITE_KNIGHT.getBits();
        else knights = Piece.BLACK_KNIGHT.getBits();
        while (knights != 0L) {
            final int from = lowestBitIndex(knights);
            knights ^= squareBits[from];
            // Quiet knight targets are the table squares left empty by occupancy.
            long attacks = knightAttackTable[from] & ~occupancy;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                moves.addElement(new Move(from, to));
            }
        }
    }

    private final void addBishopQuietMoves(Vector moves) {
        long bishops;
        if (whiteToMove) bishops = Piece.WHITE_BISHOP.getBits() | Piece.WHITE_QUEEN.getBits();
        else bishops = Piece.BLACK_BISHOP.getBits() | Piece.BLACK_QUEEN.getBits();
        while (bishops != 0L) {
            final int from = lowestBitIndex(bishops);
            bishops ^= squareBits[from];
            long attacks = getDiagonalAttacks(from) & ~occupancy;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                moves.addElement(new Move(from, to));
            }
        }
    }

    private final void addRookQuietMoves(Vector moves) {
        long rooks;
        if (whiteToMove) rooks = Piece.WHITE_ROOK.getBits() | Piece.WHITE_QUEEN.getBits();
        else rooks = Piece.BLACK_ROOK.getBits() | Piece.BLACK_QUEEN.getBits();
        while (rooks != 0L) {
            final int from = lowestBitIndex(rooks);
            rooks ^= squareBits[from];
            long attacks = getOrthogonalAttacks(from) & ~occupancy;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                int castleLoss = 0;
                if (board[from] == Piece.WHITE_ROOK) {
                    if (from == 63 && (whiteCastleRights & 0x00000001) != 0) castleLoss = 1;
                    else if (from == 56 && (whiteCastleRights & 0x00000002) != 0) castleLoss = 2;
                } else if (board[from] == Piece.BLACK_ROOK) {
                    if (from == 7 && (blackCastleRights & 0x00000001) != 0) castleLoss = 1;
                    else if (from == 0 && (blackCastleRights & 0x00000002) != 0) castleLoss = 2;
                }
                // Rook and queen quiet moves are scored -10000. A rook leaving its corner records
                // the matching castle loss.
                moves.addElement(new Move(from, to, null, false, castleLoss, -10000));
            }
        }
    }

    private final void addKingQuietMoves(Vector moves) {
        long kings;
        if (whiteToMove) kings = Piece.WHITE_KING.getBits();
        else kings = Piece.BLACK_KING.getBits();
        while (kings != 0L) {
            final int from = lowestBitIndex(kings);
            kings ^= squareBits[from];
            long attacks = kingAttackTable[from] & ~occupancy;
            while (attacks != 0L) {
                final int to = lowestBitIndex(attacks);
                attacks ^= squareBits[to];
                int castleLoss = 0;
                // Any king step records all current rights, so playing it clears both rights of
                // its side.
                if (board[from] == Piece.WHITE_KING) castleLoss = whiteCastleRights;
                else castleLoss = blackCastleRights;
                moves.addElement(new Move(from, to, null, false, castleLoss, -10000));
            }
        }
    }

    /**
     * Combines two line lookups. Example: a lone bishop on square 7 reads line byte 0x01 at
     * position 7; the table gives 0xFE, which yields squares 56, 49, 42, 35, 28, 21 and 14.
     */
    private final long getDiagonalAttacks(int square) {
        long backwardDiagonal = 0x0L;
        long forwardDiagonal = 0x0L;
        final int file = square % 8;
        final int rank = (square - file) / 8;
        // The masks keep exactly as many bits as the square's lines have squares.
        final int diagonalMask = sliderMaxSteps[diagonalLength[square]];
        final int antiDiagonalMask = sliderMaxSteps[antiDiagonalLength[square]];
        // These shifts bring each line down to the low bits, with the square at one end of the
        // line in bit 0.
        final int diagonalLine = (int)((diagonalOccupancy >> diagonalShift[square]) & diagonalMask);
        final int antiDiagonalLine = (int)((antiDiagonalOccupancy >> antiDiagonalShift[square]) & antiDiagonalMask);
        // The slider's place on the constant file + rank line: file on lines past the long one, 7
        // - rank on the others.
        final int diagonalPosition = (file + rank) > 7 ? file : 7 - rank;
        // The mask removes the byte's sign extension and any ray bits past the line's end, which
        // the table does not stop because those bits are empty. The << 56 places bit 7 - p on
        // square p, so lowestBitIndex returns the line position p.
        long diagonalRay = ((long) rayAttackTable[diagonalPosition][diagonalLine] & diagonalMask) << 56;
        int startRank, startFile;
        // The line's start is where it meets rank 0 or file 7; each step of +7 moves one row down
        // and one file left.
        if ((file + rank) > 7) {
            startFile = 7;
            startRank = rank - (7 - file);
        } else {
            startRank = 0;
            startFile = file + rank;
        }
        final int diagonalStart = startFile + startRank * 8;
        while (diagonalRay != 0L) {
            final int linePosition = lowestBitIndex(diagonalRay);
            diagonalRay ^= squareBits[linePosition];
            // Position p lies 7 - p steps from the start. With start 7, p = 0 maps to square 56.
            backwardDiagonal |= squareBits[diagonalStart + ((7 - linePosition) * 7)];
        }
        // On a constant file - rank line, the position is the larger of file and rank.
        final int antiDiagonalPosition = file > rank ? file : rank;
        long antiDiagonalRay = ((long) rayAttackTable[antiDiagonalPosition][antiDiagonalLine] & antiDiagonalMask) << 56;
        // The line's end is where it meets file 7 or rank 7; stepping back by 9 moves one row up
        // and one file left. For square 0 the end is 63, and p = 0 maps back to 0.
        if (file >= rank) {
            startFile = 7;
            startRank = 7 - file + rank;
        } else {
            startRank = 7;
            startFile = 7 - rank + file;
        }
        final int antiDiagonalEnd = startFile + startRank * 8;
        while (antiDiagonalRay != 0L) {
            final int linePosition = lowestBitIndex(antiDiagonalRay);
            antiDiagonalRay ^= squareBits[linePosition];
            forwardDiagonal |= squareBits[antiDiagonalEnd - ((7 - linePosition) * 9)];
        }
        return backwardDiagonal | forwardDiagonal;
    }

    /**
     * The rank is read straight from occupancy. The file is read from flipOccupancy, where it
     * forms a byte, and mapped back square by square.
     */
    private final long getOrthogonalAttacks(int square) {
        long fileAttacks = 0x0L;
        final int file = square % 8;
        final int rank = (square - file) / 8;
        final int horizontalShift = 56 - (8 * rank);
        final int verticalShift = 56 - (8 * file);
        final int rankLine = (int) ((occupancy >> horizontalShift) & 0x00000000000000FFL);
        final int fileLine = (int) ((flipOccupancy >> verticalShift) & 0x00000000000000FFL);
        long rankAttacks = ((long) rayAttackTable[file][rankLine] & 0x00000000000000FFL) << horizontalShift;
        // In the flipped row, the square's rank appears at position 7 - rank.
        long flippedAttacks = ((long) rayAttackTable[7 - rank][fileLine] & 0x00000000000000FFL) << 56;
        while (flippedAttacks != 0L) {
            final int flippedSquare = lowestBitIndex(flippedAttacks);
            flippedAttacks ^= squareBits[flippedSquare];
            // Maps position p back to square (7 - p) * 8 + file. With file 7 and p 0 this gives
            // bit 0, which is square 63.
            fileAttacks |= 0x1L << (8 * (flippedSquare+1) - (1+file));
        }
        return rankAttacks | fileAttacks;
    }

    /**
     * Bit 1 needs squares 61 and 62 empty (5 and 6 for black). Bit 2 needs 59, 58 and 57 empty (3,
     * 2 and 1 for black).
     */
    private final void addCastlingMoves(Vector moves) {
        int castleRights = 0;
        int kingsideCrossing = 0;
        int queensideCrossing = 0;
        if (whiteToMove) {
            castleRights = whiteCastleRights;
            kingsideCrossing = 61;
            queensideCrossing = 59;
        } else {
            castleRights = blackCastleRights;
            kingsideCrossing = 5;
            queensideCrossing = 3;
        }
        // Bit 1 is the kingside right and bit 2 the queenside right. Rook moves from the matching
        // corner clear them, and unmake adds them back through the move's castling loss.
        if ((castleRights & 0x00000001) != 0) {
            // Empty squares between king and rook are checked first, so the temporary king placed
            // below only ever goes on an empty square.
            boolean emptyKingside = board[kingsideCrossing] == null && board[kingsideCrossing+1] == null;
            if (emptyKingside) {
                // temporarily put a king on the crossed square to test it for attacks
                if (whiteToMove) {
                    board[kingsideCrossing] = Piece.WHITE_KING;
                    Piece.WHITE_KING.orBits(squareBits[kingsideCrossing]);
                    whiteOccupancy |= squareBits[kingsideCrossing];
                } else {
                    board[kingsideCrossing] = Piece.BLACK_KING;
                    Piece.BLACK_KING.orBits(squareBits[kingsideCrossing]);
                    blackOccupancy |= squareBits[kingsideCrossing];
                }
                occupancy |= squareBits[kingsideCrossing];
                flipOccupancy |= squareBits[flipIndex[kingsideCrossing]];
                diagonalOccupancy |= squareBits[diagonalIndex[kingsideCrossing]];
                antiDiagonalOccupancy |= squareBits[antiDiagonalIndex[kingsideCrossing]];
                // isInCheck reports a capture of either king of this side, so one test rejects
                // castling both out of check and through the crossed square. The landing square is
                // left to the later make-and-test legality check.
                if (!isInCheck(whiteToMove)) {
                    // The king moves two squares: from kingsideCrossing-1 to kingsideCrossing+1
                    // (60->62 for white).
                    moves.addElement(new Move((kingsideCrossing-1), (kingsideCrossing+1), null, false, castleRights, -10000));
                }
                // Undoes the temporary placement bit for bit. Hash and material were never
                // touched, and the square returns to null because it was empty.
                if (whiteToMove) {
                    Piece.WHITE_KING.xorBits(squareBits[kingsideCrossing]);
                    whiteOccupancy ^= squareBits[kingsideCrossing];
                } else {
                    Piece.BLACK_KING.xorBits(squareBits[kingsideCrossing]);
                    blackOccupancy ^= squareBits[kingsideCrossing];
                }
                board[kingsideCrossing] = null;
                occupancy ^= squareBits[kingsideCrossing];
                flipOccupancy ^= squareBits[flipIndex[kingsideCrossing]];
                diagonalOccupancy ^= squareBits[diagonalIndex[kingsideCrossing]];
                antiDiagonalOccupancy ^= squareBits[antiDiagonalIndex[kingsideCrossing]];
            }
        }
        if ((castleRights & 0x00000002) != 0) {
            // Queenside needs the two squares the king passes plus the square next to the rook
            // empty.
            boolean queensideRookOpen = board[queensideCrossing] == null;
            boolean queensideFileOpen = board[queensideCrossing-1] == null;
            boolean queensideKingOpen = board[queensideCrossing-2] == null;
            boolean emptyQueenside = queensideRookOpen & queensideFileOpen & queensideKingOpen;
            if (emptyQueenside) {
                if (whiteToMove) {
                    board[queensideCrossing] = Piece.WHITE_KING;
                    Piece.WHITE_KING.orBits(squareBits[queensideCrossing]);
                    whiteOccupancy |= squareBits[queensideCrossing];
                } else {
                    board[queensideCrossing] = Piece.BLACK_KING;
                    Piece.BLACK_KING.orBits(squareBits[queensideCrossing]);
                    blackOccupancy |= squareBits[queensideCrossing];
                }
                occupancy |= squareBits[queensideCrossing];
                flipOccupancy |= squareBits[flipIndex[queensideCrossing]];
                diagonalOccupancy |= squareBits[diagonalIndex[queensideCrossing]];
                antiDiagonalOccupancy |= squareBits[antiDiagonalIndex[queensideCrossing]];
                if (!isInCheck(whiteToMove)) {
                    // Queenside castling moves the king from queensideCrossing+1 to
                    // queensideCrossing-1 (60->58 for white).
                    moves.addElement(new Move((queensideCrossing+1), (queensideCrossing-1), null, false, castleRights, -10000));
                }
                if (whiteToMove) {
                    Piece.WHITE_KING.xorBits(squareBits[queensideCrossing]);
                    whiteOccupancy ^= squareBits[queensideCrossing];
                } else {
                    Piece.BLACK_KING.xorBits(squareBits[queensideCrossing]);
                    blackOccupancy ^= squareBits[queensideCrossing];
                }
                board[queensideCrossing] = null;
                occupancy ^= squareBits[queensideCrossing];
                flipOccupancy ^= squareBits[flipIndex[queensideCrossing]];
                diagonalOccupancy ^= squareBits[diagonalIndex[queensideCrossing]];
                antiDiagonalOccupancy ^= squareBits[antiDiagonalIndex[queensideCrossing]];
            }
        }
    }

    /**
     * Returns a copy so callers cannot alter board without updating the bitboards.
     */
    public final synchronized Piece[] getBoard() {
        Piece[] boardCopy = new Piece[64];
        System.arraycopy(board, 0, boardCopy, 0, board.length);
        return boardCopy;
    }

    /**
     * Matches the request against generated moves with Move.equals. The mover's check is tested
     * after playing, and the move is unmade if illegal. On success, resetPly folds the move into
     * the game position; this expects ply 0 on entry.
     */
    public final synchronized boolean makeLegalMove(Move move) {
        Enumeration moves;
        Move movePlayed = null;
        boolean isLegal = false;
        for (moves = getAllMoves().elements(); moves.hasMoreElements();) {
            movePlayed = (Move)moves.nextElement();
            if (movePlayed.equals(move)) {
                isLegal = true;
                break;
            }
        }
        if(movePlayed == null || !isLegal) return false;
        // Plays the generated instance, not the argument, so the captured piece and castling loss
        // that the generator filled in are used, and unmakeMove can reverse them.
        makeMove(movePlayed);
        boolean inCheck = isInCheck(!whiteToMove);
        if (inCheck) {
            unmakeMove(movePlayed);
            return false;
        }
        resetPly();
        return true;
    }

    /**
     * Several generated moves can share from and to, such as the four promotions; true is returned
     * as soon as one leaves the mover out of check. Nothing stays played.
     */
    public final synchronized boolean canMove(int from, int to) {
        Enumeration moves;
        Move movePlayed = null;
        int moveFrom = 0, moveTo = 0;
        for (moves = getAllMoves().elements(); moves.hasMoreElements();) {
            movePlayed = (Move)moves.nextElement();
            moveFrom = movePlayed.getFrom();
            moveTo = movePlayed.getTo();
            if (from == moveFrom && to == moveTo) {
                makeMove(movePlayed);
                boolean inCheck = isInCheck(!whiteToMove);
                unmakeMove(movePlayed);
                if (!inCheck) return true;
            }
        }
        return false;
    }

    /**
     * Temporarily gives the move to the opponent of isWhite and generates its captures; a capture
     * of a king means isWhite is in check. The side is restored before returning, so the position
     * is unchanged.
     */
    public final synchronized boolean isInCheck(boolean isWhite) {
        boolean whiteTurn = whiteToMove;
        if (isWhite) whiteToMove = false;
        else whiteToMove = true;
        boolean check = false;
        check : {
            for (Enumeration moves = getCaptureMoves().elements(); moves.hasMoreElements();) {
                final Move move = (Move) moves.nextElement();
                final Piece captured = move.getCaptured();
                if (captured == Piece.WHITE_KING || captured == Piece.BLACK_KING) {
                    check = true;
                    break check;
                }
            }
        }
        whiteToMove = whiteTurn;
        return check;
    }

    public final synchronized boolean isWhiteToMove() {
        return whiteToMove;
    }

    /**
     * Counts only bishops, not queens: the squares their diagonals reach that are not held by
     * their own side. attacks &= attacks - 1 clears one bit per loop, so the loop runs once per
     * target.
     */
    private final int countMobility(boolean whiteColor) {
        long mobility = 0L;
        long bishops;
        long friendly;
        if (whiteColor) {
            bishops = Piece.WHITE_BISHOP.getBits();
            friendly = whiteOccupancy;
        } else {
            bishops = Piece.BLACK_BISHOP.getBits();
            friendly = blackOccupancy;
        }
        while (bishops != 0L) {
            final int from = lowestBitIndex(bishops);
            bishops ^= squareBits[from];
            long attacks = getDiagonalAttacks(from) & ~friendly;
            while (attacks != 0L) {
                mobility++;
                attacks &= attacks - 1;
            }
        }
        return (int) mobility;
    }

}
