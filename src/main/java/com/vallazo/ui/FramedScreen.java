package com.vallazo.ui;

import com.vallazo.ui.widgets.DirectionView;
import com.vallazo.ui.widgets.MessageComponent;
import com.vallazo.ui.widgets.SoftButtons;
import com.vallazo.ui.widgets.TitleBar;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A <code>WidgetScreen</code> with pre-initialized elements. The following
 * elements are initialized when the screen is constructed:
 * <ul>
 * <li>A <code>TitleBar</code>.</li>
 * <li>A <code>SoftButtons</code>.</li>
 * <li>Direction arrows.</li>
 * </ul>
 * It can also show user-requested messages.
 */
public class FramedScreen extends WidgetScreen implements SwitchListener {

    /** Frame background image. */
    private static Image frameBack;
    
    /** A <code>Line</code> image. */
    private static Image lineImage;

    /** Title <code>Component</code>. */
    private final TitleBar titleBar;

    /** Soft keys <code>Component</code>. */
    private SoftButtons softKeys;

    /** An arrow <code>Component</code>. */
    private final DirectionView arrows;

    /** Localized string resources. */
    private final SettingsStore resources;

    /** Lock that lets only one message be shown at a time. */
    private final byte[] lock = new byte[0];

    /**
     * Creates a <code>FramedScreen</code> with a specific looking.
     * 
     * @param textColor
     *            Color used on any text component.
     * @param backColor
     *            Color used on backgrounds.
     * @param strings
     *            Localized string resources.
     * @throws IOException
     *             If the images couldn't be loaded.
     * @throws NullPointerException
     *             If any color is <code>null</code>.
     */
    public FramedScreen(Color textColor, Color backColor, SettingsStore strings)
            throws IOException {
        // Check for a valid colors
        if (textColor == null || backColor == null) {
            // Colors are checked before any image is loaded or widget is built.
            throw new NullPointerException();
        }

        // Save values
        resources = strings;

        // Get the value of all the static resources
        synchronized (getClass()) {
            // The images are static and loaded once. If loading fails, the field stays null and
            // the next constructor tries again.
            if (frameBack == null) {
                frameBack = Image.createImage("/images/gui/frameback.png");
            }
            if (lineImage == null) {
                lineImage = Image.createImage("/images/gui/line.png");
            }
        }

        // Create the Title
        titleBar = new TitleBar(textColor, backColor);
        // The title bar is right-aligned at the top edge.
        titleBar.setPosition(getWidth() - titleBar.getWidth(), 0);
        super.addWidget(titleBar);

        // Add the soft buttons
        softKeys = new SoftButtons(textColor, backColor);
        // The soft buttons sit on the bottom edge.
        softKeys.setPosition(0, super.getHeight()
                - softKeys.getHeight());
        super.addWidget(softKeys);

        // Initialize the arrows
        arrows = new DirectionView(Color.lightPurple);
        // The arrows are centred at the bottom. A width of 240 with 40 px arrows gives x = 100.
        // They are added after the soft buttons, so they paint over them.
        arrows.setPosition(super.getWidth() / 2 - arrows.getWidth() / 2,
                super.getHeight() - arrows.getHeight());
        super.addWidget(arrows);
    }

    /**
     * Creates a <code>FramedScreen</code> with default looking.
     * 
     * @param strings
     *            Localized string resources.
     * @throws IOException
     *             If the images couldn't be loaded.
     */
    public FramedScreen(SettingsStore strings) throws IOException {
        this(Color.white, Color.darkBlue, strings);
    }

    /**
     * Creates a <code>FramedScreen</code> with a default looking and without
     * string resources.
     * 
     * @throws IOException
     *             If the images couldn't be loaded.
     */
    public FramedScreen() throws IOException {
        // A null resource store is passed on to each MessageComponent.
        this(Color.white, Color.darkBlue, null);
    }

    /**
     * Sets this screen title.
     * 
     * @param newTitle
     *            Title indicator.
     * @throws NullPointerException
     *             If the title is <code>null</code>.
     */
    public final synchronized void setTitle(String newTitle) {
        if (newTitle == null) {
            throw new NullPointerException();
        }
        titleBar.setTitle(newTitle);
    }

    /**
     * Sets the left and right keys labels.
     * 
     * @param leftKey
     *            Left key label.
     * @param rightKey
     *            Right key label.
     */
    public final synchronized void setSoftKeys(String leftKey, String rightKey) {
        // Add these new labels
        softKeys.setLeftLabel(leftKey);
        softKeys.setRightLabel(rightKey);
    }

    /**
     * Shows a message for a predetermined time. If the <code>time</code>
     * parameter is <code>-1</code> the message is kept on the screen until
     * it is clicked, and then it is hidden. Otherwise the message is shown only
     * for the specified amount of time. Afterwards the previous overlay, if
     * any, is shown again.
     * 
     * @param title
     *            Message title.
     * @param text
     *            Main message body.
     * @param time
     *            Time in milliseconds to show the message, or <code>-1</code>.
     * @throws IllegalArgumentException
     *             If <code>time</code> is less than <code>-1</code>.
     * @throws NullPointerException
     *             If title or text is null.
     */
    public final void showMessage(final String title, final String text,
            final long time) {
        // Checks input parameters
        if (title == null || text == null) {
            throw new NullPointerException();
        }
        
        // -1 is the only negative value allowed; 0 shows and removes the message at once.
        if (time < 0 && time != -1L) {
            throw new IllegalArgumentException();
        }

        // Creates and installs the overlay
        new Thread() {
            public final void run() {
                synchronized (lock) {
                    // Creates the Widget
                    MessageComponent overlay;
                    overlay = new MessageComponent(title, text, resources);
                    overlay.setPosition(FramedScreen.this.getWidth() / 2 - 
                                        overlay.getWidth() / 2,
                                        FramedScreen.this.getHeight() / 2 - 
                                        overlay.getHeight() / 2);

                    // Launch it
                    final Widget previous = getOverlay();
                    showOverlay(overlay);

                    // Wait and restore
                    if (time != -1L) {
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException ignore) {
                        }

                        // Remove the component immediately
                        if (previous != null) {
                            // The earlier overlay is reinstalled instead of dismissed.
                            showOverlay(previous);
                        } else {
                            dismissOverlay();
                        }

                        // With -1 the thread leaves the lock right after setting the listener, so
                        // another message may replace this one before it is clicked.
                        return;
                    }

                    // Close by request
                    overlay.setPointerListener(new PointerListener() {
                        public final void pointerReleased(int x, int y) {
                            if (previous != null) {
                                showOverlay(previous);
                            } else {
                                dismissOverlay();
                            }
                        }

                        public final void pointerPressed(int x, int y) {
                            // Not used
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Handles the focus updates and then updates the arrows as well.
     */
    public final void updateFocus() {
        super.updateFocus();
        updateArrows();
    }
    
    /**
     * Handles some key events and then updates the arrows.
     * 
     * @param keyCode
     *            The potential virtual pressed key.
     */
    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // The arrows are updated only when no overlay took the key, because focus cannot move
        // while an overlay is shown.
        if (getOverlay() == null) {
            updateArrows();
        }
    }
    
    /**
     * Updates the arrows status.
     */
    private final void updateArrows() {
        // Light an arrow only where a focusable widget exists
        if (hasNoPrevious()) {
            // Flags are true when nothing exists in that direction, so an arrow is lit only when
            // the flag is false.
            arrows.setLeftLit(false);
        } else {
            arrows.setLeftLit(true);
        }
        if (hasNoNext()) {
            arrows.setRightLit(false);
        } else {
            arrows.setRightLit(true);
        }
    }

    /**
     * Paints the background by tiling the frame image vertically and drawing
     * the line over it.
     * 
     * @param graphics
     *            Graphics to paint the background.
     */
    protected final void paintBackground(Graphics graphics) {

        // Fill with the frame background
        int stripHeight = frameBack.getHeight();
        int slides = getHeight() / stripHeight;

        // Increment 1 more slide if there is any extra space
        if ((getHeight() % stripHeight) != 0) {
            slides++;
        }
        for (int i = 0; i < slides; ++i)
            graphics.drawImage(frameBack, 0, i * stripHeight, Graphics.TOP
                    | Graphics.LEFT);
        
        // Paint the line over everything
        graphics.drawImage(lineImage, 0, 25, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Sets whether the down arrow is lit.
     */
    public final void onSwitchOn(boolean lit) {
        // A true value lights the down arrow; false turns it off.
        arrows.setDownLit(lit);
    }

    /**
     * Sets whether the up arrow is lit.
     */
    public final void onSwitchOff(boolean lit) {
        // A true value lights the up arrow; false turns it off.
        arrows.setUpLit(lit);
    }
}
