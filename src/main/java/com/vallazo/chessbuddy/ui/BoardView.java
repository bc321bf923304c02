/*
 * Draws an 8x8 board widget from a skin's board image, piece images, optional coordinate bars and
 * a cursor, using two off-screen images. redrawBoard builds board, bars and pieces into animBuffer
 * and copies that into backBuffer. paint copies backBuffer to the screen and draws the cursor on
 * top. animateMove slides one piece frame by frame over animBuffer and reads that piece from its
 * start square, so it has to run while pieces still holds the old position. The flipped flag sets
 * how the 64-entry pieces array maps to screen squares.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.IntMath;
import com.vallazo.chessbuddy.ai.Color;
import com.vallazo.chessbuddy.ai.Move;
import com.vallazo.chessbuddy.ai.Piece;
import com.vallazo.ui.Widget;
import com.vallazo.util.SettingsStore;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardView extends Widget {

    /**
     * Pixel geometry read from settings: the side of one square and where the top-left screen
     * square sits inside the board image.
     */
    private final int squareSize;

    private final int offsetLeft;

    private final int offsetTop;

    private final int hCharsTop;

    private final int hCharsLeft;

    private final int vCharsTop;

    private final int vCharsLeft;

    private volatile Image boardImage;

    private volatile Image horCharsImage;

    private volatile Image verCharsImage;

    /**
     * Indexed by Piece.getOrdinal(), with 12 entries.
     */
    private Image[] pieceImages;

    /**
     * The frame that paint() shows. animBuffer holds the static scene that each frame is rebuilt
     * from.
     */
    private final Image backBuffer;

    private final Graphics backGraphics;

    private final Image animBuffer;

    private final Graphics animGraphics;

    private final BoardCursor cursor;

    /**
     * The 64 board squares; a null entry is an empty square. setPieces stores the caller's array
     * directly, so later changes to it show on the next redraw.
     */
    private Piece[] pieces;

    private volatile boolean flipped;

    private volatile String skinName;

    public BoardView(String skinName, SettingsStore settings) throws IOException {
        if ((skinName == null) || (settings == null)) {
            throw new NullPointerException();
        } else {
            this.skinName = skinName;

            this.pieces = new Piece[64];

            this.boardImage = Image.createImage("/images/" + skinName + "/board.png");
            
            loadPieceImages();

            // Both buffers are the size of the board image, which also becomes the widget size
            // below.
            this.backBuffer = Image.createImage(this.boardImage.getWidth(), this.boardImage.getHeight());
            backGraphics = this.backBuffer.getGraphics();
            backGraphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            this.animBuffer = Image.createImage(this.boardImage.getWidth(), this.boardImage.getHeight());
            animGraphics = this.animBuffer.getGraphics();

            this.squareSize = settings.getInt("board_square_size");
            this.offsetLeft = settings.getInt("board_offset_left");
            this.offsetTop = settings.getInt("board_offset_top");
            this.hCharsTop = settings.getInt("board_offset_hcharbar_top");
            this.hCharsLeft = settings.getInt("board_offset_hcharbar_left");
            this.vCharsTop = settings.getInt("board_offset_vcharbar_top");
            this.vCharsLeft = settings.getInt("board_offset_vcharbar_left");

            cursor = new BoardCursor(this, skinName, settings);

            setSize(this.boardImage.getWidth(), this.boardImage.getHeight());
            setVisible(true);
        }
    }
    
    private final void loadPieceImages() throws IOException {
        this.pieceImages = new Image[12];

        for (Enumeration e = Piece.enumerate(); e.hasMoreElements();) {
            Piece p = (Piece) e.nextElement();
            // The path uses the piece's string form. Image.createImage throws IOException when the
            // resource is missing, so every enumerated piece needs an image or construction fails.
            this.pieceImages[p.getOrdinal()] = Image.createImage("/images/pieces/" + p + ".png");
        }
    }
    
    public final void animateMove(Move move) {
        int from = move.getFrom();
        int to = move.getTo();

        // flip move depending on the rotation of the board
        if (!this.flipped) {
            // Screen squares are numbered from the top-left. When unflipped, board index n is
            // drawn at screen square 63 - n, the same mapping redrawBoard uses.
            from = 63 - from;
            to = 63 - to;
        }

        // 8 * (from / 8) / 8 is just from / 8 in integer arithmetic. For example, from 13 gives
        // rank 1 and file 5, so startX = offsetLeft + 5 * squareSize.
        int fromRank = 8 * (from / 8) / 8, fromFile = from - (8 * fromRank);
        int startX = this.offsetLeft + (fromFile * this.squareSize), startY = this.offsetTop + (fromRank * this.squareSize);
        int toRank = 8 * (to / 8) / 8, toFile = to - (8 * toRank);
        int endX = this.offsetLeft + (toFile * this.squareSize), endY = this.offsetTop + (toRank * this.squareSize);

        // decide the step per frame along each axis:
        //      - straight and diagonal moves step 1 pixel per axis
        //      - knight moves step 2 pixels along their longer axis
        //          and 1 pixel along the shorter one
        int scrollX = 0, scrollY = 0;
        if ((endY - startY) == 0) {
            scrollX = (IntMath.isNonNegative(endX - startX)) ? 1 : -1;
        } else if ((endX - startX) == 0) {
            scrollY = (IntMath.isNonNegative(endY - startY)) ? 1 : -1;
        } else if (Math.abs(endX - startX) == Math.abs(endY - startY)) {
            // moving on a diagonal
            scrollX = (IntMath.isNonNegative(endX - startX)) ? 1 : -1;
            scrollY = (IntMath.isNonNegative(endY - startY)) ? 1 : -1;
        } else {
            // knight moving
            if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
                // knight would be scrolling along x dimension in bigger steps
                scrollX = (IntMath.isNonNegative(endX - startX)) ? 2 : -2;
                scrollY = (IntMath.isNonNegative(endY - startY)) ? 1 : -1;
            } else {
                // knight scrolling along y dimension in bigger steps
                scrollX = (IntMath.isNonNegative(endX - startX)) ? 1 : -1;
                scrollY = (IntMath.isNonNegative(endY - startY)) ? 2 : -2;
            }
        }

        // Nothing is drawn while the screen is hidden; the method then returns without animating.
        if (getScreen().isShown()) {
            // render the board without the piece in its starting square
            redrawBoard();
            // Paints the plain board over the start square in animBuffer, which erases the moving
            // piece from the static scene. The clip is then reset for later drawing.
            animGraphics.clipRect(startX, startY, this.squareSize, this.squareSize);
            synchronized (this) {
                animGraphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            animGraphics.setClip(0, 0, getWidth(), getHeight());

            final int SPEED_UP = 3;
            // Straight and diagonal moves step 3 pixels per axis; knight steps stay at 2 and 1.
            // The loop below stops once both axes are within 2 pixels of the end, so a 40-pixel
            // move stepping 3 stops at 39 and never overshoots.
            if ((Math.abs(scrollX) != 2) && (Math.abs(scrollY) != 2)) {
                // anim 3x faster unless this is a knight move
                scrollX *= SPEED_UP;
                scrollY *= SPEED_UP;
            }

            // Starting one step back makes the first frame draw the piece exactly on its start
            // square.
            int x = startX - scrollX, y = startY - scrollY;
            Image pieceImage;
            synchronized (this) {
                // from was mirrored above when unflipped, so it is mirrored back here to index
                // pieces. The start square must hold a piece.
                pieceImage = this.pieceImages[this.pieces[(this.flipped) ? from : 63 - from].getOrdinal()];
            }
            final int FPS = 33;
            final int MS_PER_FRAME = 1000 / FPS;
            long sleepTills = 0;
            long now = System.currentTimeMillis();
            int frameCount = 0;
            while ((Math.abs(x - endX) > 2) || (Math.abs(y - endY) > 2)) {
                // Deadlines are counted from the start time, so a slow frame shortens the next
                // pause rather than adding delay. Each frame gets 1000 / 33 = 30 ms.
                sleepTills = now + (MS_PER_FRAME * frameCount);

                x += scrollX;
                y += scrollY;
                // Each frame restores the static scene from animBuffer into backBuffer and then
                // draws the piece at its new spot.
                this.backGraphics.drawImage(this.animBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.backGraphics.drawImage(pieceImage, x, y, Graphics.TOP | Graphics.LEFT);

                repaint();
                // serviceRepaints pushes the frame to the screen before the pause.
                serviceRepaints();

                // pause until it's time to render the next frame
                long pause;
                if ((pause = MS_PER_FRAME - (System.currentTimeMillis() - sleepTills)) > 0) {
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                frameCount++;
            }
        }

    }

    /**
     * Synchronized on this view, the same monitor that setPieces and animateMove hold while they
     * touch pieces and boardImage.
     */
    private final synchronized void redrawBoard() {
        // draw the board
        this.animGraphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // draw the a-h/1-8 character bars, if they have been loaded
        if ((this.horCharsImage != null) && (this.verCharsImage != null)) {
            this.animGraphics.drawImage(this.horCharsImage, this.hCharsLeft, this.hCharsTop, Graphics.TOP | Graphics.LEFT);
            this.animGraphics.drawImage(this.verCharsImage, this.vCharsLeft, this.vCharsTop, Graphics.TOP | Graphics.LEFT);
        }

        // draw pieces
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int squareNo = x + (8 * y);
                if (!this.flipped) {
                    squareNo = 63 - squareNo;
                }

                int pieceX = this.offsetLeft + (this.squareSize * x);
                int pieceY = this.offsetTop + (this.squareSize * y);

                Piece piece;
                if ((piece = this.pieces[squareNo]) != null) {
                    Image image = this.pieceImages[piece.getOrdinal()];
                    this.animGraphics.drawImage(image, pieceX, pieceY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // flush into second (rear) buffer
        this.backGraphics.drawImage(this.animBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        this.cursor.setFlipped(flipped);
        // The coordinate bars are reloaded for the new orientation before the redraw, so they
        // match it.
        loadCharImages();
        redrawBoard();
        repaint();
    }

    private final void loadCharImages() {
        try {
            if (this.flipped) {
                this.horCharsImage = Image.createImage("/images/" + this.skinName + "/board_chars_hor_white.png");
                this.verCharsImage = Image.createImage("/images/" + this.skinName + "/board_chars_ver_white.png");
            } else {
                this.horCharsImage = Image.createImage("/images/" + this.skinName + "/board_chars_hor_black.png");
                this.verCharsImage = Image.createImage("/images/" + this.skinName + "/board_chars_ver_black.png");
            }

        } catch (IOException e) {
            // If either image fails, both are cleared, and redrawBoard then leaves out the bars.
            this.horCharsImage = null;
            this.verCharsImage = null;
        }
    }

    public final void setPieces(Piece[] pieces) {
        if (pieces == null) {
            throw new NullPointerException();
        } else {
            synchronized (this) {
                this.pieces = pieces;
            }

            // redrawBoard runs after the short lock above is released, but it takes the same
            // monitor itself.
            redrawBoard();
            repaint();
        }
    }

    /**
     * Returns reference to this BoardView's instance of
     * BoardCursor.
     */
    public final BoardCursor getCursor() {
        return this.cursor;
    }

    /**
     * true if the square under the cursor holds a piece whose
     * color matches the orientation of the board:
     *      - if the board is flipped, the piece must be white.
     *      - if the board is not flipped, the piece must be black.
     */
    public final synchronized boolean isSelectedOwnedByMover() {
        Piece piece;
        if ((piece = this.pieces[this.cursor.getCursorSquare()]) != null) {
            Color color = piece.getColor();
            if (this.flipped) {
                return (color == Color.WHITE);
            } else {
                return (color == Color.BLACK);
            }
        } else {
            return false;
        }
    }

    /**
     * Paints only what redrawBoard or animateMove last composed, with the cursor drawn on top on
     * every paint.
     */
    protected final synchronized void paint(Graphics g) {
        g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.cursor.paint(g, this.squareSize, this.offsetLeft, this.offsetTop);
    }
    
}
