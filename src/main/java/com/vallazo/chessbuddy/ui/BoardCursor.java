package com.vallazo.chessbuddy.ui;

import com.vallazo.ui.Widget;
import com.vallazo.util.SettingsStore;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A flickering indication of the two cells that can be selected or moved to. The
 * first is the selector, the second the move point.
 */
public final class BoardCursor
{
    /** The cursor images indicating the selection and the moving points */
    private final Image[] cursorImages;

    /** A handler to the object that will use this cursor */
    private final Widget view;

    /** The offset of the cursor images relative to the cells */
    private final int offset;

    /** The timer used to blink the cursor */
    private Timer blinkTimer; 

    /** The repeated task used to update the screen */
    private TimerTask blinkTask;

    /** True if the cursor is visible, false otherwise */
    private volatile boolean visible;

    /** True while the cursor is drawn, false while it flickers */
    private volatile boolean blinkOn;

    /** Number of blink ticks the cursor stays drawn after a move */
    private int holdTicks;

    /** The board objects to show as selected */
    private volatile int selectedSquare;
    /**
     * Both squares are 0 to 63 in screen order, row times 8 plus column; selectedSquare is -1 when
     * nothing is selected.
     */
    private volatile int cursorSquare;

    /** Caches the board viewer state, since it changes often */
    private volatile boolean flipped;


    /**
     * Creates a new board cursor manager to orientate the user when playing.
     *
     * @param view The widget that paints this cursor
     * @param theme The name of the theme to load images for
     * @param resources The theme settings with the cursor offset
     * @throws IOException When an error occurs loading the resources images
     */
    public BoardCursor(Widget view, String theme, SettingsStore resources) 
        throws IOException
    {
        if (view == null || resources == null)
        {
            throw new NullPointerException();
        }

        this.view = view;

        // Set the cursor at its default position and set invisible
        this.reset();
        this.visible = false;
        this.blinkOn = true;
        this.holdTicks = 0;

        // Load the images for the cursor
        this.cursorImages = new Image[2];
        this.loadImages(theme);

        // Read the board offset size
        this.offset = resources.getInt("cursor_offset");
    }


    /**
     * Loads the cursor images of the given theme.
     *
     * @param theme The name of the theme to load images for
     * @throws IOException When an error occurs reloading the images
     */
    private final synchronized void loadImages(String theme) throws IOException
    {
        // The selector images
        this.cursorImages[0] = Image.createImage("/images/" + theme + "/cursor/move.png");
        this.cursorImages[1] = Image.createImage("/images/" + theme + "/cursor/select.png");
    }


    /**
     * Sets whether the board is shown from the opposite side.
     *
     * @param isFlipped True to show the opposite side of the board, false otherwise
     */
    public final void setFlipped(boolean isFlipped)
    {
        this.flipped = isFlipped;
    }


    /**
     * Clears the selection and moves the cursor back to its default square.
     */
    public final synchronized void reset()
    {
        this.selectedSquare = -1;
        // 35 is row 4, column 3 in screen order.
        this.cursorSquare = 35;
    }


    /**
     * Shift the cursor to the left until it reaches the end of the board and then
     * back to the start.
     */
    public final void stepPrevious()
    {
        synchronized (this)
        {
            if (this.cursorSquare > 0)
            {
                this.cursorSquare--;
            }
            else this.cursorSquare = 63;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show the changes right away
        this.view.repaint();
    }                              


    /**
     * Shift the cursor to the right, wrapping to the first square after the last
     * one.
     */
    public final void stepNext()
    {
        synchronized (this)
        {
            if (this.cursorSquare < 63)
            {
                this.cursorSquare++;
            }
            else this.cursorSquare = 0;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show the changes immediately
        this.view.repaint();
    }


    /**
     * Shifts the cursor one row up. It wraps to the bottom row at the limit.
     */
    public final void moveUp()
    {
        synchronized (this)
        {
            // Move the position one row upwards
            if (this.cursorSquare < 8)
            {
                // Wraps to the same column on the bottom row: square 3 becomes 59.
                this.cursorSquare = this.cursorSquare - 8 + 64;
            }
            else this.cursorSquare -= 8;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show the changes as soon as possible
        this.view.repaint();
    }


    /**
     * Shifts the cursor one row down. It wraps to the top row at the limit.
     */
    public final void moveDown()
    {
        synchronized (this)
        {
            // Move the position one row downwards
            if (this.cursorSquare > 55)
            {
                // Wraps to the same column on the top row: square 60 becomes 4.
                this.cursorSquare = this.cursorSquare + 8 - 64;
            }
            else this.cursorSquare += 8;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }
        this.view.repaint();
    }                              


    /**
     * Shifts the cursor one cell to the left and one row up. It checks for the
     * limits to return to the other side.
     */
    public final void moveUpLeft()
    {
        synchronized (this)
        {
            // Shift one square to the left, wrapping around the board
            if (this.cursorSquare > 0)
            {
                this.cursorSquare--;
            }
            else this.cursorSquare = 63;

            // Move the position one row upwards
            if (this.cursorSquare < 8)
            {
                this.cursorSquare = this.cursorSquare - 8 + 64;
            }
            else this.cursorSquare -= 8;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show the changes as soon as possible
        this.view.repaint();
    }


    /**
     * Shifts the cursor one cell to the right and one row up. It checks for the
     * limits to return to the other side.
     */
    public final void moveUpRight()
    {
        synchronized (this)
        {
            // Shift one square to the right, wrapping around the board
            if (this.cursorSquare < 63)
            {
                this.cursorSquare++;
            }
            else this.cursorSquare = 0;

            // Move the position one row upwards
            if (this.cursorSquare < 8)
            {
                this.cursorSquare = this.cursorSquare - 8 + 64;
            }
            else this.cursorSquare -= 8;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show the changes as soon as possible
        this.view.repaint();
    }


    /**
     * Shifts the cursor one cell to the left and one row down. It checks for the
     * limits to return to the other side.
     */
    public final void moveDownLeft()
    {
        synchronized (this)
        {
            // Shift one square to the left, wrapping around the board
            if (this.cursorSquare > 0)
            {
                this.cursorSquare--;
            }
            else this.cursorSquare = 63;

            // Then move one row down, wrapping to the top row
            if (this.cursorSquare > 55)
            {
                this.cursorSquare = this.cursorSquare + 8 - 64;
            }
            else this.cursorSquare += 8;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show the changes as soon as possible
        this.view.repaint();
    }


    /**
     * Shifts the cursor one cell to the right and one row down. It checks for the
     * limits to return to the other side.
     */
    public final void moveDownRight()
    {
        synchronized (this)
        {
            // Shift one square to the right, wrapping around the board
            if (this.cursorSquare < 63)
            {
                this.cursorSquare++;
            }
            else this.cursorSquare = 0;

            // Then move one row down, wrapping to the top row
            if (this.cursorSquare > 55)
            {
                this.cursorSquare = this.cursorSquare + 8 - 64;
            }
            else this.cursorSquare += 8;

            // Ensure the user will be able to read the move
            this.holdTicks = 3;
        }

        // Show changes as soon as possible
        this.view.repaint();
    }                              


    /**
     * Marks or unmarks the square under the cursor as selected.
     *
     * @param isSelected Whether the current cell needs to be marked as ready or not
     */
    public final void setSelected(boolean isSelected)
    {
        synchronized (this)
        {
            if (isSelected)
            {
                // The selection remains always the same. Move point changes
                this.selectedSquare = this.cursorSquare;
            }
            else this.selectedSquare = -1;
        }

        // Make sure the selection immediately updates
        this.view.repaint();
    }


    /**
     * Retrieves the selected square.
     *
     * @return The selected square, or -1 if none was selected
     */
    public final synchronized int getSelectedSquare()
    {
        if (this.selectedSquare != -1)
        {
            // Screen squares are mirrored when not flipped: screen 0 maps to 63.
            return (this.flipped ? this.selectedSquare : 63 - this.selectedSquare);
        }
        else return this.selectedSquare;
    }


    /**
     * The current move one.
     *
     * @return The movePoint square the user selected and will be moved to
     */
    public final synchronized int getCursorSquare()
    {
        // Same mirroring as getSelectedSquare.
        return (this.flipped ? this.cursorSquare : 63 - this.cursorSquare);
    }


    /**
     * Sets the visibility of the board cursor widget.
     *
     * @param isVisible True to show the cursor, false to hide it
     */
    public final void setVisible(boolean isVisible)
    {
        synchronized (this)
        {
            // Repeated calls with the same value do nothing, so only one blink timer runs.
            if (this.visible != isVisible)
            {
                this.visible = isVisible;
                if (isVisible)
                {
                    this.blinkTask = new TimerTask()
                    {
                        public final void run()
                        {
                            synchronized (BoardCursor.this)
                            {
                                // Keep the cursor drawn for a few ticks after a move
                                // so the user can follow it
                                if (holdTicks > 0)
                                {
                                    // While held the cursor stays drawn; after that it toggles
                                    // every tick.
                                    holdTicks--;
                                    blinkOn = true;
                                }
                                else blinkOn = !blinkOn;
                            }
                            view.repaint(); 
                        }
                    };

                    // Start blinking right away
                    this.blinkTimer = new Timer();
                    // Blinks every 500 ms starting at once.
                    this.blinkTimer.schedule(this.blinkTask, 0, 500);
                }
                else if (this.blinkTask != null)
                {
                    // Dismiss blink at once
                    this.blinkTask.cancel();
                    // The timer is cancelled too so its thread ends; showing again creates a new
                    // one.
                    this.blinkTimer.cancel();
                }
            }
        }

        // Update the screen
        if (!isVisible)
        {
            this.view.repaint();
        }
    }


    /**
     * Paints the selected square marker and, while blinking on, the cursor.
     *
     * @param context The graphics to use when drawning this cursor image
     * @param squareSize The size of each square in the current board view
     * @param left The left pixel of the board
     * @param top The top pixel of the board
     */
    protected final synchronized void paint(Graphics context, int squareSize, 
              int left, int top)
    {
        if (this.visible)
        {
            // Show the selected square marker if the user selected one
            if (this.selectedSquare != -1)
            {
                // This reduces to selectedSquare / 8, the screen row.
                int row    = (this.selectedSquare / 8) * 8 / 8;
                int column = this.selectedSquare - (8 * row);
                int x = left + (column * squareSize);

                // Draw the marker at the selected cell
                context.drawImage(this.cursorImages[1], x - this.offset, 
                                       top + (row * squareSize) - this.offset,
                                       Graphics.TOP | Graphics.LEFT);
            }

            // The cursor blinks, so only draw it while it is on
            if (this.blinkOn)
            {
                int row    = (8 * (this.cursorSquare / 8)) / 8;
                int column = this.cursorSquare - (8 * row);
                int x = left + (column * squareSize);

                // Draw the cursor at where the user points
                context.drawImage(this.cursorImages[0], x - this.offset, 
                                       top + (row * squareSize) - this.offset,
                                       Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
