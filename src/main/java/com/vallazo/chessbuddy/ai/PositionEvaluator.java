/*
 * Scores a position from the side to move's view by adding per-colour positional terms to a
 * supplied material balance: knight square tables, castling, a pawn shield before the king, pawn
 * square tables and pawn structure, rook placement, queen centrality and king proximity, and a
 * bishop-pair plus mobility bonus. Pieces are read as bitboards from the Piece constants, visited
 * one set bit at a time by taking the lowest index and clearing it with squareMasks. King-shield
 * and pawn scores are memoised in one ScoreTable keyed from pawn hashes, and knight totals are
 * reused while each side's knight bitboard is unchanged since the previous call.
 */
package com.vallazo.chessbuddy.ai;

import com.vallazo.chessbuddy.IntMath;
import java.util.Random;

/**
 *  A class used to evaluate a chess position based on several independent
 *  knowledge sources (e.g. king safety, pawn structure).
 *
 */
final class PositionEvaluator
{
    // pawn square bonuses for white, rows from the 8th rank down to the 1st
    private static final int whitePieceSquares[] = { 0,0,0,0,0,0,0,0,
            15,20,30,35,35,30,20,15,
            10,12,15,20,20,15,12,10,
            6, 9,10,12,12,10, 9,6,
            2, 4, 6, 8, 8, 6, 4,2,
            1, 2, 3,-10,-10, 3, 2,1,
            0, 0, 0,-40,-40, 0, 0,0,
            0, 0, 0, 0,  0, 0, 0,0 };

    // pawn square bonuses for black, rows from the 8th rank down to the 1st
    private static final int blackPieceSquares[] = { 0, 0, 0, 0, 0, 0, 0,0,
            0, 0, 0,-40,-40, 0, 0,0,
            1, 2, 3,-10,-10, 3, 2,1,
            2, 4, 6, 8, 8, 6, 4,2,
            6, 9,10,12,12,10, 9,6,
            10,12,15,20,20,15,12,10,
            15,20,30,35,35,30,20,15,
            0, 0, 0, 0, 0, 0, 0,0 };

    /**
     * Square index runs row by row, file = index % 8; the -30 entries sit on the second and
     * seventh files of the row at indices 56-63, and blackKnightTable mirrors this onto the row at
     * indices 0-7.
     */
    private static final int whiteKnightTable[] =
    { -15,-10,-10,-10,-10,-10,-10,-15,
            -10,  0,  0,  0,  0,  0,  0,-10,
            -10,  0,  8,  8,  8,  8,  0,-10,
            -10,  0,  8, 15, 15,  8,  0,-10,
            -10,  0,  8, 15, 15,  8,  0,-10,
            -10,  0,  8,  8,  8,  8,  0,-10,
            -10,  0,  0,  0,  0,  0,  0,-10,
            -15,-30,-10,-10,-10,-10,-30,-15 };

    private static final int blackKnightTable[] =
    { -15,-30,-10,-10,-10,-10,-30,-15,
            -10,  0,  0,  0,  0,  0,  0,-10,
            -10,  0,  8,  8,  8,  8,  0,-10,
            -10,  0,  8, 15, 15,  8,  0,-10,
            -10,  0,  8, 15, 15,  8,  0,-10,
            -10,  0,  8,  8,  8,  8,  0,-10,
            -10,  0,  0,  0,  0,  0,  0,-10,
            -15,-10,-10,-10,-10,-10,-10,-15 };

    /**
     * 7, 8 and 9 reach the three squares around the king's file one row away, 15, 16 and 17 the
     * row after; white subtracts them and black adds them.
     */
    private static final int pawnShieldOffsets[] = { 7,8,9, 15,16,17 };

    /**
     * Indexed by file; an isolated pawn on a central file costs more than one on an edge file.
     */
    private static final int isolatedPawnPenalties[] = { 12, 14, 16, 20, 20, 16, 14, 12 };

    // instance variables
    private final long squareMasks[];
    /**
     * Knight bitboards seen on the previous evaluate call. They start at 0 with scores of 0, which
     * matches an empty bitboard, so no first-call special case is needed.
     */
    private long lastBlackKnights;
    private long lastWhiteKnights;

    private int blackKnightScore;
    private int whiteKnightScore;

    /**
     * Holds both king-shield scores and pawn-square scores.
     */
    private ScoreTable cache;

    /**
     * One random int per square, XORed into the pawn hash so a king-shield cache key depends on
     * the king's square as well as the pawns.
     */
    private int hashKeys[];


    public PositionEvaluator()
    {
        // Index 0 maps to the most significant bit: squareMasks[0] = 1L << 63, squareMasks[63] =
        // 1L.
        squareMasks = new long[ 64 ];
        for( int i = 0; i < 64; i++)
            squareMasks[ i ] = 0x1l << (63 - i) ;

        cache = new ScoreTable( 50 );

        this.initHashKeys();
    }

    private final void initHashKeys()
    {
        Random random = new UniqueRandom();
        hashKeys = new int[ 64 ];
        for( int i=0; i < 64; i++ )
            hashKeys[ i ] = random.nextInt();
    }

    /**
     * materialBalance is taken from white's side; the result is from the side to move, negated
     * for black.
     */
    final int evaluate(
            int materialBalance,
            boolean whiteToMove,
            Piece pieces[],
            boolean whiteCastled,
            boolean blackCastled,
            int whiteCastleStatus,
            int blackCastleStatus,
            int whitePawnHash,
            int blackPawnHash,
            int whiteMobility,
            int blackMobility )
    {
        int whiteScore = 0;
        int blackScore = 0;

        long wKnights = Piece.WHITE_KNIGHT.getBits();
        long bKnights = Piece.BLACK_KNIGHT.getBits();
        // Recomputed only when the black knight set differs from the last call; otherwise the
        // stored total is reused.
        if( lastBlackKnights != bKnights )
        {
            lastBlackKnights = bKnights;
            blackKnightScore = 0;

            int idx;
            while( bKnights != 0 )
            {
                idx = ChessPosition.lowestBitIndex( bKnights );
                // Clears the bit just found, so the loop ends once every knight has been visited.
                bKnights = bKnights ^ squareMasks[ idx ];
                blackKnightScore += blackKnightTable[ idx ];
            }
        }
        blackScore += blackKnightScore;

        if( lastWhiteKnights != wKnights )
        {
            lastWhiteKnights = wKnights;
            whiteKnightScore = 0;

            int idx;
            while( wKnights != 0 )
            {
                idx = ChessPosition.lowestBitIndex( wKnights );
                wKnights = wKnights ^ squareMasks[ idx ];
                whiteKnightScore += whiteKnightTable[ idx ];
            }
        }
        whiteScore += whiteKnightScore;

        // castling
        if( blackCastled )
            blackScore += 20;
        else if( blackCastleStatus == 0x0 )
            blackScore -= 40;

        // Castled earns 20; otherwise a castle status of 0 costs 40, and any other status adds
        // nothing.
        if( whiteCastled )
            whiteScore += 20;
        else if( whiteCastleStatus == 0x0 )
            whiteScore -= 40;

        // king safety
        blackScore += this.evaluateKingSafety( false, pieces, blackPawnHash );
        whiteScore += this.evaluateKingSafety( true, pieces, whitePawnHash );

        // pawns on good squares and pawn structure
        blackScore += this.evaluatePieceSquares( false, blackPawnHash );
        whiteScore += this.evaluatePieceSquares( true, whitePawnHash );

        // rooks
        blackScore += this.evaluateRooks( false );
        whiteScore += this.evaluateRooks( true );

        // queen placement
        blackScore += this.evaluateCentralization( false );
        whiteScore += this.evaluateCentralization( true );

        // bishop pair & piece mobility eval
        blackScore += this.evaluateBishopPair( false, pieces, blackMobility );
        whiteScore += this.evaluateBishopPair( true, pieces, whiteMobility );

        // return the actual evaluation
        int evaluation = 0;
        // Example: materialBalance 100, whiteScore 50 and blackScore 30 give 120 with white to
        // move and -120 with black to move.
        if( whiteToMove )
        {
            evaluation = materialBalance + whiteScore - blackScore;
        }
        else
        {
            evaluation = -materialBalance + blackScore - whiteScore;
        }

        return evaluation;
    }

    // pawn shield: counts own pawns in front of the king
    private final int evaluateKingSafety( boolean white, Piece pieces[], int playerHash )
    {
        int score = 0;
        long kingBits = (white) ? Piece.WHITE_KING.getBits() : Piece.BLACK_KING.getBits();
        int kIdx = ChessPosition.lowestBitIndex( kingBits );

        // lookup score in hash table
        int hashKey = hashKeys[ kIdx ] ^ playerHash;
        // Integer.MIN_VALUE marks a miss; a HashCheckException from probe is swallowed and also
        // treated as a miss, so the score is recomputed and stored.
        int hashScore = Integer.MIN_VALUE;
        try {
            hashScore = cache.probe( hashKey );
        } catch( HashCheckException e )
        {
        }
        if( hashScore != Integer.MIN_VALUE )
            return hashScore;

        // Moving an edge king one file inward keeps the 7 and 9 offsets from wrapping onto the far
        // file of another row. The cache key above was already built from the true square.
        if( kIdx%8 == 0 ) // King on a-file
            kIdx++;
        else if( ((kIdx+1) % 8) == 0 )  // King on h-file
            kIdx--;

        // With the index at 32 or more, subtracting 17 stays at 15 or above; a king outside its
        // own half scores 0.
        if( white && (kIdx >=32) )
        { // white king in its own half
            for( int i = 0; i < pawnShieldOffsets.length; i++ )
            {
                if( pieces[ kIdx - pawnShieldOffsets[ i ] ] == Piece.WHITE_PAWN )
                    score += 10;
            }
        }
        else if( (!white)  && (kIdx <= 31) )
        { // black king in its own half
            // With the index at 31 or less (30 after an h-file shift), adding 17 stays at most 48.
            for( int i = 0; i < pawnShieldOffsets.length; i++ )
            {
                if( pieces[ kIdx + pawnShieldOffsets[ i ] ] == Piece.BLACK_PAWN )
                    score += 10;
            }
        }
        // The score ranges from 0 to 60 in steps of 10.
        cache.store( hashKey, score );

        return score;
    }

    /**
     * Sums, for each rook of one colour, a bonus on the row one short of the far edge, a
     * shared-file bonus, a bonus for a file with no own pawn and a closeness term to the enemy
     * king.
     */
    private final int evaluateRooks( boolean white )
    {
        int score = 0;
        long rookBits, enemyKingBits, pawnBits;
        if( white )
        {
            rookBits      = Piece.WHITE_ROOK.getBits();
            enemyKingBits = Piece.BLACK_KING.getBits();
            pawnBits      = Piece.WHITE_PAWN.getBits();
        }
        else
        {
            rookBits      = Piece.BLACK_ROOK.getBits();
            enemyKingBits = Piece.WHITE_KING.getBits();
            pawnBits      = Piece.BLACK_PAWN.getBits();
        }
        // setup pawn array of the same color as the rooks to test
        boolean pawns[] = new boolean[ 8 ];   // file# array
        int pIdx;
        while( pawnBits != 0 )
        {
            pIdx = ChessPosition.lowestBitIndex( pawnBits );
            pawnBits = pawnBits ^ squareMasks[ pIdx ];
            // Marks each file that holds at least one own pawn.
            pawns[ pIdx % 8 ] = true;
        }

        int kIdx;
        int kFile = (kIdx = ChessPosition.lowestBitIndex( enemyKingBits )) % 8;
        int kRank = (kIdx-kFile)/8;

        int firstRookFile = -1;   // file of the first rook, -1 until one is seen
        while( rookBits != 0 )
        {
            int rIdx = ChessPosition.lowestBitIndex( rookBits );
            rookBits = rookBits ^ squareMasks[ rIdx ];
            int rFile = rIdx % 8;
            int rRank = (rIdx-rFile)/8;

            // rook on 7th
            if( white && (rRank == 1) )
            {
                score += 20;
            }
            else if( (!white) && (rRank == 6))
            {
                score += 20;
            }
            // rooks on the same file
            if( firstRookFile == -1 )
                firstRookFile = rFile;
            else if( firstRookFile == rFile )
            {
                // Only rooks on the first rook's file count, so three rooks on one file add 30.
                score += 15;
            }
            // rook on a file without own pawns
            if( pawns[ rFile ] == false )
            {
                // A file with no own pawn earns 10 whether or not enemy pawns stand on it.
                score += 10;
            }
            // closeness to the enemy King
            int distance = 0;
            // Uses the smaller of the row and file distances: a rook at row 7 file 0 against a
            // king at row 0 file 4 gives 14 - 2*4 = 6; on the king's row or file it gets the full
            // 14.
            distance = 14 - (Math.min(((rRank - kRank)>0)?(rRank - kRank):(kRank-rRank),
                    ((rFile - kFile)>0)?(rFile - kFile):(kFile-rFile)) * 2);
            score += distance;
        }

        return score;
    }

    private final int evaluateBishopPair( boolean white, Piece[] pieces, int mobility )
    {
        int bCount = 0;
        long bBits = (white) ? Piece.WHITE_BISHOP.getBits() : Piece.BLACK_BISHOP.getBits();

        int total = 0;
        // bBits & (bBits-1) clears the lowest set bit, so the loop runs once per bishop.
        for( ; bBits != 0; bBits = bBits & (bBits-1) )
            bCount++;
        if( bCount >= 2 )
            total+=15;

        // Example: two bishops and mobility 10 give 15 + 20 - 4 = 31; mobility 0 with one bishop
        // gives -4.
        total += (2*mobility) - 4;  // mobility bonus
        return total;
    }

    /**
     * Scores each queen of one colour by board centrality plus nearness to the enemy king,
     * measured in file plus row steps.
     */
    private final int evaluateCentralization( boolean white )
    {
        int score = 0;
        long qBits, eKingBits;
        if( white )
        {
            qBits      = Piece.WHITE_QUEEN.getBits();
            eKingBits  = Piece.BLACK_KING.getBits();
        }
        else
        {
            qBits      = Piece.BLACK_QUEEN.getBits();
            eKingBits  = Piece.WHITE_KING.getBits();
        }

        int kIdx;
        int kFile = (kIdx = ChessPosition.lowestBitIndex( eKingBits )) % 8;
        int kRank = (kIdx - kFile)/8;

        while( qBits != 0 )
        {
            int qIdx = ChessPosition.lowestBitIndex( qBits );
            qBits = (qBits ^ squareMasks[ qIdx ]);
            int qFile = qIdx % 8;
            int qRank = (qIdx - qFile)/8;
            int distanceFile = (kFile > qFile) ? (kFile - qFile) : (qFile - kFile);
            int distanceRank = (kRank > qRank) ? (kRank - qRank) : (qRank - kRank);

            // Example: a queen at file 3 row 3 scores 3*3 = 9 here; a queen on file 0 or row 0
            // scores 0.
            score = score + (4 - Math.abs(qFile - 4))*(4 - Math.abs(qRank - 4));   // centrality
            // With the enemy king at file 4 row 0, that queen's distances 1 and 3 give 28 - 8 =
            // 20, for 29 in all.
            score = score + (28 - ((distanceFile + distanceRank)*2));   // closeness to the enemy king
        }
        return score;
    }

    /**
     * Pawn square-table total plus structure penalties for one side, memoised under that side's
     * pawn hash.
     */
    private final int evaluatePieceSquares( boolean white, int playerHash )
    {
        int cachedScore = Integer.MIN_VALUE;
        try {
            // Keyed by the pawn hash alone; Integer.MIN_VALUE or a HashCheckException counts as a
            // miss.
            cachedScore = cache.probe( playerHash );
        } catch( HashCheckException e )
        {
        }
        if( cachedScore != Integer.MIN_VALUE )
            return cachedScore;

        int score = 0;
        long pBits;
        int pieceSquares[];
        if( white )
        {
            pBits = Piece.WHITE_PAWN.getBits();
            pieceSquares  = whitePieceSquares;
        }
        else
        {
            pBits = Piece.BLACK_PAWN.getBits();
            pieceSquares  = blackPieceSquares;
        }

        int pIdx;
        // A copy is kept because the loop below consumes pBits and the structure check needs the
        // full set.
        long pawnBits = pBits;
        while( pBits != 0 )
        {
            pIdx = ChessPosition.lowestBitIndex( pBits );
            pBits = pBits ^ squareMasks[ pIdx ];
            score += pieceSquares[ pIdx ];
        }

        // check for isolated pawns
        score += this.evaluateIsolatedPawns( pawnBits, white );

        // cache the pawn structure score
        cache.store( playerHash, score );

        return score;
    }

/**
 *  test for doubled, isolated and unsupported pawns of one side.
 *
 * @param    pawnBits                 a long of the pawn bits for this side
 * @param    whitePawns               is true iff pawnBits is for white
 * @return                            the pawn structure score, zero or
 *                                      negative
 */
    private final int evaluateIsolatedPawns( long pawnBits, boolean whitePawns )
    {
        int pawns[] = ranksByFile( pawnBits ); // rank bits per file, files 1-8 with empty guards at 0 and 9

        int score = 0;
        int fileRanks;
        for( int i = 1; i < 9; i++ )
        {
            if( (fileRanks = pawns[ i ]) != 0 )
            {   // pawns on this file
                int ranks[] = bitRankValues( fileRanks ); // int[] for the rank# array of this file
                int rank;
                for( int j = 0; (j<8 && (rank = ranks[ j ]) != 0); j++ )
                {
                    // j == 1 is reached once per file with two or more pawns, so three pawns on a
                    // file still cost only 12.
                    if( j == 1 )
                        score -= 12;    // doubled pawn

                    // Example: two pawns on the first file with no pawns on the second give -12
                    // doubled and -12 isolated per pawn, -36 in all. The zero guards at 0 and 9
                    // keep these reads in range.
                    if( pawns[ i-1 ] == 0 && pawns[ i+1 ] == 0 )
                    {   // no pawns on neighboring files: isolated
                        score -= isolatedPawnPenalties[ i-1 ];
                    }
                    else
                    {
                        long neighborBits = 0x0;
                        // rank is one-based (see bitRankValues), so rank-1 is the row and this
                        // rebuilds the pawn's square index.
                        int pawnIdx = (i-1)+(rank-1)*8;  // board index of this pawn
                        // Skipping the left side on the first file keeps pawnIdx-1 from landing on
                        // the last square of the previous row.
                        if( i > 1 )
                        {
                            // White checks the squares beside it and those at pawnIdx+7 and +9,
                            // the row at higher index; black checks -9 and -7, the row at lower
                            // index.
                            if( whitePawns )
                                neighborBits = neighborBits | squareMasks[ pawnIdx -1 ] | squareMasks[ pawnIdx + 7 ];
                            else
                                neighborBits = neighborBits | squareMasks[ pawnIdx -1 ] | squareMasks[ pawnIdx - 9 ];
                        }
                        if( i < 8 )
                        {
                            if( whitePawns )
                                neighborBits = neighborBits | squareMasks[ pawnIdx +1 ] | squareMasks[ pawnIdx + 9 ];
                            else
                                neighborBits = neighborBits | squareMasks[ pawnIdx +1 ] | squareMasks[ pawnIdx - 7 ];
                        }
                        // no own pawn beside or diagonally behind
                        if( (pawnBits & neighborBits) == 0L )
                        {
                            // A pawn with pawns on an adjacent file, but none beside it or
                            // diagonally behind it, costs 8.
                            score -= 8;
                        }
                    }
                }
            }
        }
        return score;
    }

    private final int[] bitRankValues( int fileRanks )
    {
        int ranks[] = new int[ 8 ];   // rank# for file#i array
        long ranksBits = fileRanks;
        int ridx;
        int count = 0;
        while( ranksBits != 0  )
        {
            ridx = ChessPosition.lowestBitIndex( ranksBits );
            ranksBits = ranksBits ^ squareMasks[ ridx ];
            // The XOR with squareMasks[ridx] must clear the bit just found, so ridx is 63 - r for
            // bit 2^r and the stored rank is r + 1, never 0; the zero tail is what stops the
            // caller's loop.
            ranks[ count ] = 64 - ridx;
            count++;
        }

        return ranks;
    }

    private final int[] ranksByFile( long pawnBits )
    {
        // Slots 0 and 9 stay zero as guards for the neighbour-file checks.
        int pawns[] = new int[ 10 ];
        int pIdx, pFile;
        while( pawnBits != 0  )
        {
            pIdx = ChessPosition.lowestBitIndex( pawnBits );
            pawnBits = pawnBits ^ squareMasks[ pIdx ];
            pFile = pIdx%8;
            // Each pawn sets bit 2^row in its file's word: pawns on file 4 at rows 5 and 6 give
            // pawns[5] = 32 + 64 = 96. One pawn per square means the sum never carries.
            int rank = IntMath.power(2, (pIdx-pFile)/8);
            pawns[ pFile+1 ] = (pawns[ pFile+1 ]) + rank;
        }
        return pawns;
    }
}
