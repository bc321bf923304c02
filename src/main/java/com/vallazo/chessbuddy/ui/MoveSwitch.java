package com.vallazo.chessbuddy.ui;

import com.vallazo.ui.Widget;
import com.vallazo.util.SettingsStore;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A switch widget with a slider and two turn lights that shows the current move state.
 */
public final class MoveSwitch extends Widget {

    /** Lock that serializes changes of the switch state. */
    private final byte[] lock = new byte[0];

    /** Width of the edges on the left and right of the switch (e.g., the space before slider reaches its final state). */
    private final int edgeWidth;

    /** X and Y-position of the left light. */
    private final int lightLeftX, lightLeftY;

    /** X and Y-position of the right light. */
    private final int lightRightX, lightRightY;

    /** Width and height of the images; taken from the back image. */
    private final int imageWidth, imageHeight;

    /** The maximum x-value of the slider. */
    private final int sliderEnd;

    /** The image to draw onto. */
    private final Image buffer;

    /** The Graphics object representing the buffer image. */
    private final Graphics bufferGraphics;

    /** Blink task run by the blink timer. */
    private TimerTask blinkTask;

    /** Whether the blink task has been asked to stop, but hasn't stopped yet. */
    private boolean stopping;

    /** Whether the blinking is allowed to start. */
    private boolean blinkPending;

    /** The UI images. */
    private Image backImage, sliderImage, redLightImage, greenLightImage;

    /** Whether the lights are currently on. */
    private boolean[] lightOn;

    /** Whether the toggle state is currently on. */
    private boolean on;

    /** The x-position of the slider. */
    private int sliderX;

    // Public methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new MoveSwitch widget with the appropriate images.
     *
     * @param skinName the name of the skin to load the images from
     * @param settings the metrics settings
     * @throws java.io.IOException if any asset could not be loaded
     */
    public MoveSwitch(String skinName, SettingsStore settings) throws IOException {

        if (skinName == null || settings == null) {
            throw new NullPointerException();
        }

        // Images load first because every size below, including the buffer and the slider end, is
        // taken from them.
        loadImages(skinName);

        // Set the class variables.
        imageWidth  = backImage.getWidth();
        imageHeight = backImage.getHeight();
        // Drawing goes to an off-screen buffer, so paint only copies one finished image and never
        // shows a half-drawn frame.
        buffer = Image.createImage(imageWidth, imageHeight);
        bufferGraphics = buffer.getGraphics();

        edgeWidth = settings.getInt("moveswitch_width_edge");

        lightLeftX = settings.getInt("moveswitch_light_left_x");
        lightLeftY = settings.getInt("moveswitch_light_left_y");
        lightRightX = settings.getInt("moveswitch_light_right_x");
        lightRightY = settings.getInt("moveswitch_light_right_y");

        // Rightmost slider x, leaving edgeWidth clear on the right; e.g. a 100-wide back, 4-pixel
        // edge and 20-wide slider give 76.
        sliderEnd = imageWidth - edgeWidth - sliderImage.getWidth();

        setSize(imageWidth, imageHeight);
        stopping = false;
        blinkPending = false;

        lightOn = new boolean[2];
        lightOn[0] = false;
        lightOn[1] = false;

        // The switch starts on, with the slider at the right end and both lights off.
        sliderX = sliderEnd;
        on = true;

        drawSwitch();
    }

    // Interface methods (controlling state)
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Starts the toggling of the turn light.
     * Calling this method when the light is blinking, or when blinking is not pending, will have no effect.
     */
    public synchronized final void startBlink() throws IllegalStateException {

        // Blinking only starts after setOn(false) has set blinkPending, and a second call while a
        // task exists is ignored.
        if (!blinkPending) {
            return;
        }
        if (blinkTask != null) {
            return;
        }

        // Each task cancels the timer it runs on, not a newer one made after a stopBlink.
        final Timer timer = new Timer();
        blinkTask = new TimerTask() {
            /** Toggles the turn light. */
            public final void run() {

                // The toggle holds the widget monitor so it cannot interleave with stopBlink
                // clearing the same light.
                synchronized (MoveSwitch.this) {
                    if (on) {
                        lightOn[0] = !lightOn[0];
                    } else {
                        lightOn[1] = !lightOn[1];
                    }
                }

                // Update the UI
                drawSwitch();
                MoveSwitch.this.repaint();

                // Cancel the task and timer if we're stopping
                synchronized (MoveSwitch.this) {
                    // Stopping is confirmed from inside the timer thread, so the waiting stopBlink
                    // only resumes after the last toggle has run.
                    if (stopping) {
                        this.cancel();
                        timer.cancel();
                        stopping = false;
                        MoveSwitch.this.notifyAll();
                    }
                }
            }
        };

        // The first toggle comes one second after the start, then once per second.
        timer.schedule(blinkTask, 1000, 1000);
    }

    /** Stops the toggling of the turn light. Will wait until the blink task has stopped before returning. */
    public final void stopBlink() {

        // The monitor is released inside wait(), which lets the blink task enter its synchronized
        // block and clear stopping.
        synchronized (this) {

            if (blinkTask != null) {

                stopping = true;
                // blinkTask is cleared at once, so a startBlink arriving during the wait can
                // schedule a new task.
                blinkTask = null;

                // The loop repeats after an interrupt or a spurious wakeup until the task has
                // really cancelled itself.
                while (stopping) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                // Turn off the current blink state
                if (on) {
                    lightOn[0] = false;
                } else {
                    lightOn[1] = false;
                }

                // Update the UI
                drawSwitch();
            }
        }

        // Repainting happens outside the monitor so the screen is not asked to paint while this
        // widget is locked.
        repaint();
    }

    /**
     * Sets the move toggle state.
     * May have to wait until the blinking is done and the slider animation is complete.
     *
     * @param value the new toggle state
     */
    public final void setOn(final boolean value) throws IllegalStateException {

        // The lock object keeps two setOn calls from animating the slider at once, while the
        // monitor stays free for the blink task.
        synchronized (lock) {

            // Setting the current state again returns at once, with no animation and no change to
            // the blinking.
            if (value == on) {
                return;
            }

            // Blinking is stopped before the slider moves, and before the state flips so that the
            // last toggle and the clean-up hit the light that blinked; blinkPending is cleared so a
            // startBlink call during the slide does nothing.
            stopBlink();
            blinkPending = false;

            on = value;

            int start, end, delta;
            if (value) {
                start = edgeWidth;
                end = sliderEnd;
                delta = 1;
            } else {
                start = sliderEnd;
                end = edgeWidth;
                delta = -1;
            }

            int i = 0;
            long startTime = System.currentTimeMillis();
            long waitTime;
            // The slider moves 3 pixels per frame and stops within 2 pixels of the end; the last
            // position is set after the loop.
            for (int coord = start; Math.abs(end - coord) >= 2; coord += (delta * 3)) {

                sliderX = coord;
                drawSwitch();
                repaint();
                // serviceRepaints forces each frame onto the screen before the sleep, so frames
                // are not merged.
                serviceRepaints();

                // Determine how long to wait for the next iteration, to maintain a constant framerate.
                waitTime = (startTime + ((++i) * 30)) - System.currentTimeMillis();
                // Wait times are measured from the start, 30 ms per frame, so a slow frame
                // shortens the next wait instead of adding delay.
                if (waitTime > 0) {
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // The slider is placed exactly on the end, because the 3-pixel steps may not land on
            // it.
            sliderX = end;
            drawSwitch();
            repaint();

            // When switched off, start the turn light blinking.
            if (!value) {
                // Only the off state blinks; the flag must be set before startBlink, which returns
                // early without it.
                blinkPending = true;
                startBlink();
            }
        }
    }

    // Protected methods
    // -----------------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    protected final void paint(final Graphics g) {

        // Draw the buffer onto the graphics object passed in.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The visibility of the MoveSwitch can't be changed. */
    public final void setVisible(final boolean value) {

    }

    // Private methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Loads the images associated with this widget.
     *
     * @param skinName which skin to load from
     * @throws java.io.IOException if any image could not be loaded
     */
    private final void loadImages(String skinName) throws IOException {

        backImage = Image.createImage("/images/" + skinName + "/switch/back.png");
        sliderImage = Image.createImage("/images/" + skinName + "/switch/slider.png");
        redLightImage = Image.createImage("/images/" + skinName + "/switch/light_red.png");
        greenLightImage = Image.createImage("/images/" + skinName + "/switch/light_green.png");
    }

    /** Redraws all the images currently showing. Draws onto the buffer image. */
    private synchronized final void drawSwitch() {

        // The switch image.
        bufferGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Lights
        if (!lightOn[0]) {
            // A light shows the green image while off and the red image while on.
            bufferGraphics.drawImage(greenLightImage, lightLeftX, lightLeftY, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawImage(redLightImage, lightLeftX, lightLeftY, Graphics.TOP | Graphics.LEFT);
        }
        if (!lightOn[1]) {
            bufferGraphics.drawImage(greenLightImage, lightRightX, lightRightY, Graphics.TOP | Graphics.LEFT);
        } else {
            bufferGraphics.drawImage(redLightImage, lightRightX, lightRightY, Graphics.TOP | Graphics.LEFT);
        }

        // Slider
        bufferGraphics.drawImage(sliderImage, sliderX, edgeWidth, Graphics.TOP | Graphics.LEFT);
    }
}
