package com.vallazo.chessbuddy.ui;

import com.vallazo.ui.Widget;
import com.vallazo.util.SettingsStore;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget that handles the chessclock display on the window.
 */
public final class ChessClock extends Widget
{
    /** Stores the number of millisecond the clock has been running */
    private int elapsedMillis;

    /** The current name of the theme image set to use when drawning */
    private String themeName;

    /** The time in millis this clock has been started since */
    private long startMillis;

    /** The immutable backimage */
    private Image backImage;

    /** The place were clock numbers get drawn before repainting */
    private Image buffer;

    /** The paint context to use when drawning the clock */
    private Graphics bufferGraphics;

    /** The images of the ten digits */
    private final Image[] digitImages;

    /** Horizontal offset of each digit, in order */
    private final int[] digitSpacing;

    /** Vertical offset of the digits */
    private final int offsetTop;

    /** Horizontal offset of the digit block */
    private final int offsetLeft;

    /** The height of each digit */
    private final int numberHeight;

    /** The width of each digit */
    private final int numberWidth;

    /** True if the clock is running, false otherwise */
    private boolean running;

    /** The timer used for updating the clock text */
    private Timer timer;

    /** The repeated task used to update the screen */
    private TimerTask tick;


    /**
     * Creates a new chess clock representation.
     *
     * @param name The name of the images theme  to use
     * @param resources The theme settings with the digit positions
     * @throws IOException When an error occurs loading the graphics
     */
    public ChessClock(String name, SettingsStore resources) throws IOException
    {
        // A clock made this way starts at zero elapsed seconds.
        this(name, resources, 0);
    }


    /**
     * Creates a new chess clock representation with a starting position.
     *
     * @param name The name of the images theme  to use
     * @param resources The theme settings with the digit positions
     * @param seconds The seconds to start the clock from
     * @throws IOException When an error occurs loading the graphics
     */
    public ChessClock(String name, SettingsStore resources, int seconds) 
        throws IOException
    {
        // Parameter checks
        if (name == null || resources == null)
        {
            throw new NullPointerException();
        }

        this.themeName       = name;
        // Stored in milliseconds as an int, so starts beyond about 24 days overflow.
        this.elapsedMillis   = (seconds * 1000);
        this.running         = false;
        this.digitImages     = new Image[10];

        // Read the data
        this.offsetTop       = resources.getInt("chessclock_offset_top");
        this.offsetLeft      = resources.getInt("chessclock_offset_left");
        this.numberHeight    = resources.getInt("chessclock_number_height");
        this.numberWidth     = resources.getInt("chessclock_number_width");
        // One spacing per drawn digit, two for minutes and two for seconds.
        this.digitSpacing    = new int[4];
        this.digitSpacing[0] = resources.getInt("chessclock_number_spacing_0");
        this.digitSpacing[1] = resources.getInt("chessclock_number_spacing_1");
        this.digitSpacing[2] = resources.getInt("chessclock_number_spacing_2");
        this.digitSpacing[3] = resources.getInt("chessclock_number_spacing_3");

        // Load default images and size
        this.loadImages();
        this.setSize(this.backImage.getWidth(), this.backImage.getHeight());
    }


    /**
     * Loads the clock background image and the number graphics blocks.
     *
     * @throws IOException When an error occurs loading the graphics
     */
    private final void loadImages() throws IOException
    {
        this.backImage = Image.createImage("/images/" + this.themeName + "/clock/back.png");

        synchronized (this)
        {
            // Create the buffer image and the context
            if (this.buffer == null)
            {
                // The buffer is created once with the background size and reused for every redraw.
                this.buffer = Image.createImage(this.backImage.getWidth(), 
                              this.backImage.getHeight());
                this.bufferGraphics = this.buffer.getGraphics();
            }
        }

        Image numbers = Image.createImage("/images/" + this.themeName + "/clock/numbers.png");
        Image digit = null;

        // Cut each number from the strip
        for (int i = 0; i < 10; i++)
        {
            digit = Image.createImage(this.numberWidth, this.numberHeight);
            Graphics g = digit.getGraphics();

            // Each digit in the strip is followed by one pixel of separation, hence the extra 1 in
            // the step.
            g.drawImage(numbers, (-i * (this.numberWidth + 1)), 
                        0, Graphics.TOP | Graphics.LEFT);
            this.digitImages[i] = digit;
        }
    }


    @Override
    public final void setVisible(boolean isVisible) { /* Clock is always visible */ }


    /**
     * Starts the clock and, when the screen is shown, schedules a task that
     * repaints the clock every second.
     */
    public final synchronized void start()
    {
        if (!this.running)
        {
            // Set the current time as the seconds counting point of reference
            this.startMillis = new Date().getTime();
            this.running = true;

            // Now schedule the clock second ticking 
            if (this.getScreen().isShown())
            {
                this.scheduleTick();
            }
        }
        else throw new IllegalStateException("Clock had already been started");
    }


    /**
     * Schedules the task used to update the clock numbers.
     */
    private final void scheduleTick()
    {
        // At most one task and timer exist at a time.
        if (this.tick == null)
        {
            this.tick = new TimerTask()
            {
                public final void run() 
                {
                    // Repaint the time seconds
                    drawTime();
                    repaint();
                }
            };

            // The timer thread resources
            this.timer = new Timer();

            // Now schedule the clock second ticking 
            this.timer.schedule(this.tick, 0, 1000);
        }
    }


    /**
     * Cancels the timer regardless of it running or not. Useful to "empty" clock usage.
     */
    private final void cancelTick()
    {
        if (this.tick != null)
        {
            this.tick.cancel();
            // The timer is cancelled too so its thread ends; a new timer is made on the next
            // schedule.
            this.timer.cancel();
            this.tick = null;
        }
    }


    /**
     * Stops the clock if it was counting.
     */
    public final synchronized void stop()
    {
        if (this.running)
        {
            // Stop drawning the time
            this.elapsedMillis += (new Date().getTime() - this.startMillis);
            this.running = false;
            this.cancelTick();
        }
        else throw new IllegalStateException("Clock hadn't been started yet");
    }


    /**
     * Checks whether the clock is already started.
     *
     * @return True if the clock is currently running, False otherwise
     */
    public final synchronized boolean isRunning()
    {
        return this.running;
    }


    /**
     * Clears the clock leaving it as a "stopwatch" reset.
     */
    public final void reset()
    {
        synchronized (this)
        {
            this.elapsedMillis = 0;
            this.running = false;
            this.cancelTick();
            // Redraws zeros into the buffer so the next paint shows the reset time.
            this.drawTime();
        }

        this.repaint();
    }


    /**
     * Shows the buffer holding the current time.
     *
     * @param graphics The Graphics to use when painting this Widget
     */
    protected final void paint(Graphics graphics)
    {
        // Now show the buffer with the time into the graphics
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * When a timer is running and the screen is not in the foreground, there is no
     * point in keep counting and drawning the time.
     */
    protected final synchronized void onPause()
    {
        if (this.running)
        {
            this.cancelTick();
        }
    }


    /**
     * When a timer is running it means that the clock should be drawn as it would
     * be the foreground.
     */
    protected final synchronized void onResume()
    {
        if (this.running)
        {
            this.scheduleTick();
        }

        // Draw somthing to avoid the clock flickering
        this.drawTime();
    }


    /**
     * Draws the current time value into the buffer.
     */
    private final synchronized void drawTime()
    {
        // Hours are dropped: only minutes and seconds within the hour are shown.
        int totalSeconds = this.getElapsedSeconds();

        // Drop the whole hours
        int hours = totalSeconds / 3600;
        if (hours > 0)
        {
            totalSeconds -= (hours * 60 * 60);
        }

        // Show total minutes as "minutes" only
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        // Now format the time string for drawning
        String minutesT = (minutes == 0 ? "00" : (minutes < 10 ? "0" + minutes : String.valueOf(minutes)));
        // Holds all four digits: 5 minutes 7 seconds gives "0507".
        String timeDigits = (seconds == 0 ? minutesT + "00" : (seconds < 10 ? minutesT + "0" + seconds : minutesT + seconds));

        // Repaint the back and drawn at the center of it
        this.bufferGraphics.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Paint each of the four digits
        for (int i = 0; i < 4; i++)
        {
            // Each character is turned back into a number to pick its digit image.
            int index = Integer.parseInt(new Character(timeDigits.charAt(i)).toString());

            // Now draw the digits at the given position
            this.bufferGraphics.drawImage(this.digitImages[index], (this.offsetLeft + this.digitSpacing[i]), 
                                          this.offsetTop, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * The total seconds the clock has been running since.
     *
     * @return The number of seconds the clock has been animated
     */
    public final synchronized int getElapsedSeconds()
    {
        if (this.running)
        {
            // Elapsed time is rebuilt from the stored total plus time since start, so missed ticks
            // do not drift the clock.
            return (int) ((this.elapsedMillis + (new Date().getTime() - this.startMillis)) / 1000);
        }

        return (this.elapsedMillis / 1000);
    }


    /**
     * Sets the number of elapsed seconds this stopwatch will start from and
     * redraws the clock time.
     * 
     * @param seconds The number of seconds to continue running from
     */
    public final void setElapsedSeconds(int seconds)
    {
        synchronized (this)
        {
            this.elapsedMillis = seconds * 1000;
            // Resets the start point too, so a running clock counts on from the new value.
            this.startMillis = new Date().getTime();
            this.drawTime();
        }

        this.repaint();
    }
}
