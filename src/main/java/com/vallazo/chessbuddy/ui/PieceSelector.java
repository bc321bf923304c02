package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ai.Piece;
import com.vallazo.ui.Widget;
import com.vallazo.util.SettingsStore;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget showing, for each player, how many of each piece have been captured
 * in the current game.
 */
public final class PieceSelector extends Widget
{
    /** The background image of the widget */
    private volatile Image backImage;

    /** The small images of each of the pieces */
    private final Image[] pieceImages;

    /** The "no capture" images of each of the 5 non king pieces */
    private final Image[] emptySlotImages;

    /** The images of the digits 0 to 8 */
    private final Image[] numberImages;

    /** The current quantity of each of the existing pieces */
    private int[] pieceCounts;

    /** The width of a piece image */
    private final int pieceWidth;

    /** The height of a piece image */
    private final int pieceHeight;

    /** The horizontal offset for the row at the bottom during normal orientation */
    private final int userLeft;

    /** The vertical offset for the row at the bottom during normal orientation */
    private final int userTop;

    /** The horizontal offset for the row at the top during normal orientation */
    private final int compLeft;

    /** The vertical offset for the row at the top during normal orientation */
    private final int compTop;

    /** The offset this selector will show whites at as the row of primary */
    private int primaryLeft;
    private int primaryTop;

    /** The offset this selector will show blacks at as the row of secondary */
    private int secondaryLeft;
    private int secondaryTop;

    /**
     * Creates a new piece selector ready to be drawn.
     *
     * @param name The name of the current game theme
     * @param resources The theme settings with the row offsets
     * @throws IOException When an error occurs loading the default images
     */
    public PieceSelector(String name, SettingsStore resources) throws IOException
    {
        // Twelve slots indexed by Piece.getOrdinal(); paint reads 0 to 4 for the primary row and 6
        // to 10 for the secondary row, so the king ordinals are never drawn.
        this.pieceImages = new Image[12];
        this.emptySlotImages = new Image[5];
        // Nine digit images cover counts 0 to 8; a count above 8 would index past the end of this
        // array in paint.
        this.numberImages = new Image[9];
        this.pieceCounts = new int[12];

        // Load the default images
        this.loadPieceImages(name);
        // The back image must be loaded before setSize below, which reads its width and height.
        this.loadImages(name);

        // Read the row offsets
        this.userLeft = resources.getInt("pieceselector_user_left");
        this.userTop = resources.getInt("pieceselector_user_top");
        this.compLeft = resources.getInt("pieceselector_comp_left");
        this.compTop = resources.getInt("pieceselector_comp_top");
        // Taken from the first piece image, so ordinal 0 must not be a king or this slot stays
        // null and the constructor fails.
        this.pieceWidth = this.pieceImages[0].getWidth();
        this.pieceHeight = this.pieceImages[0].getHeight();

        // Set the widget size to always be the picture size
        this.setSize(this.backImage.getWidth(), this.backImage.getHeight());
        // Starts with the user as white at the bottom row; call setOrientation again when the user
        // plays black.
        this.setOrientation(true);
    }


    /**
     * Overridden as a no-op so the widget can never be hidden.
     */
    @Override
    public final void setVisible(boolean isVisible) { /* Always visible */ }


    /**
     * Loads the small piece images and the images shown for no capture.
     *
     * @param themeName The name of the game theme to load images from
     * @throws IOException When an error occurs loading the default images
     */
    private final synchronized void loadPieceImages(String themeName) throws IOException
    {
        Piece piece;

        // Load all the small non-selected pieces
        Enumeration loop = Piece.enumerate();
        while (loop.hasMoreElements())
        {
            piece = (Piece) loop.nextElement();

            // We don't care about king images
            if (piece.toString().indexOf("king") == -1)
            {
                // Ensure we cache the plain no-select image for this piece
                int index = piece.getOrdinal();
                // Already loaded images are kept, so a repeated load only refreshes the theme's
                // empty slot images.
                if (this.pieceImages[index] == null)
                {
                    this.pieceImages[index] = Image.createImage("/images/smallpieces/" + piece + ".png");
                }

                // Only ordinals below 5 get an empty slot image; paint reuses the same five for
                // the other player's row.
                if (index < 5)
                {
                    // Load the empty slot image for this piece
                    String prettyName = piece.toString().substring(0, piece.toString().indexOf("_"));
                    this.emptySlotImages[index] = Image.createImage("/images/" + themeName + "/emptypieces/" + prettyName + ".png");
                }
            }
        }
    }

    /**
     * Loads all the images for the theme.
     *
     * @param themeName The name of the game theme to load images from
     * @throws IOException When an error occurs loading from resources
     */
    private final synchronized void loadImages(String themeName) throws IOException
    {
        this.backImage = Image.createImage("/images/" + themeName + "/captures/back.png");
        Image allNumbers = Image.createImage("/images/" + themeName + "/captures/numbers.png");
        Image number = null;

        int height = allNumbers.getHeight();
        // The strip is split into equal columns, one per digit: a 90 pixel strip gives 10 pixel
        // digits.
        int digitWidth = allNumbers.getWidth() / this.numberImages.length;

        // Cut each number from the strip
        for (int i = 0; i < this.numberImages.length; i++)
        {
            number = Image.createImage(digitWidth, height);
            Graphics g = number.getGraphics();

            // Shifting the strip left by i columns leaves only digit i inside the small image.
            g.drawImage(allNumbers, (-i * digitWidth), 0, Graphics.TOP | Graphics.LEFT);
            this.numberImages[i] = number;
        }
    }


    /**
     * Updates the orientation so that the user's pieces will be displayed at the
     * player's row.
     *
     * @param usingWhites True if the user is playing with the white pieces, 
     *                    False otherwise
     */
    public final synchronized void setOrientation(boolean usingWhites)
    {
        if (usingWhites)
        {
            // Current player is white, draw him at the bottom
            this.primaryLeft   = this.userLeft;
            this.primaryTop    = this.userTop;
            this.secondaryLeft = this.compLeft;
            this.secondaryTop  = this.compTop;
        }
        else
        {
            // Current player is black, draw him at the top
            this.primaryLeft   = this.compLeft;
            this.primaryTop    = this.compTop;
            this.secondaryLeft = this.userLeft;
            this.secondaryTop  = this.userTop;
        }
    }


    /**
     * Sets the current number of pieces to use over the selector. This also calls
     * a repaint. This <em>must</em> be the pieces that are currently on the board.
     *
     * @param pieces The pieces that haven't been captured yet
     */
    public final void setPieces(Piece[] pieces)
    {
        if (pieces != null)
        {
            // Counts are rebuilt under the lock so paint never sees a half reset array.
            synchronized (this)
            {
                this.updateCounts(pieces);
            }

            // Now repaint the board
            this.repaint();
        }
        else
        {
            // A null array is rejected rather than treated as an empty board.
            throw new NullPointerException();
        }
    }


    /**
     * Updates the current amount of captures for each piece.
     *
     * @param pieces The pieces to set the captures from
     */
    private final void updateCounts(Piece[] pieces)
    {
        Piece piece;

        // First reset all the pieces counts to their default
        Enumeration loop = Piece.enumerate();
        while (loop.hasMoreElements())
        {
            piece = (Piece) loop.nextElement();
            // Start from each piece's full count so anything not found on the board counts as
            // captured.
            this.pieceCounts[piece.getOrdinal()] = piece.getCount();
        }

        // Now decrease by one all pieces that are still in the board
        for (int i = 0; i < pieces.length; i++)
        {
            if ((piece = pieces[i]) != null)
            {
                int currentCount = this.pieceCounts[piece.getOrdinal()];
                // Clamps at zero so a board with more pieces than the full count cannot make a
                // negative index into the digit images.
                if ((currentCount - 1) >= 0)
                {
                    currentCount--;
                }

                this.pieceCounts[piece.getOrdinal()] = currentCount;
            }
        }
    }


    /**
     * Paints the piece portion and its digit back indicating current piece count.
     *
     * @param graphics The Graphics to use when painting this Widget
     */
    protected final void paint(Graphics graphics)
    {
        // The background is drawn outside the lock as it does not depend on the counts.
        graphics.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        synchronized (this)
        {
            int counter = 0;
            // Digits sit two pixels under the piece image.
            int numberY = this.pieceHeight + 2;

            // Now draw each piece for white and black players
            while (counter < 5)
            {
                int count = this.pieceCounts[counter];
                // A zero count shows the empty slot image instead of the piece.
                Image piece = (count == 0 ? this.emptySlotImages[counter] : this.pieceImages[counter]);
                // Columns are spaced by the piece width plus a 7 pixel gap.
                int x = counter * (this.pieceWidth + 7);

                // Now setup the player's pieces
                graphics.drawImage(piece, this.primaryLeft + x, this.primaryTop, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.numberImages[count], this.primaryLeft + x, this.primaryTop + numberY, Graphics.TOP | Graphics.LEFT);
                // The other player's counts are offset by 6, skipping the king slot that follows
                // the first five.
                count = this.pieceCounts[counter + 6];
                piece = (count == 0 ? this.emptySlotImages[counter] : this.pieceImages[6 + counter]);

                // And draw at the computer's side
                graphics.drawImage(piece, this.secondaryLeft + x, this.secondaryTop, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.numberImages[count], this.secondaryLeft + x, this.secondaryTop + numberY, Graphics.TOP | Graphics.LEFT);

                counter++;
            }
        }
    }
}
