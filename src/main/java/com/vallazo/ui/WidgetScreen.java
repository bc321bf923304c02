package com.vallazo.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen <code>Canvas</code> that holds focusable <code>Widget</code>s.
 * Key events go to the current overlay, if there is one, and otherwise to the
 * focused <code>Widget</code>. <br>
 * In addition, it provides the following:
 * <ul>
 * <li>Painting through a back buffer when the device has no double
 * buffering.</li>
 * <li>Repainting optimizations: A <code>Widget</code> is repainted only if
 * necessary.</li>
 * <li>Overlays that shade the content under them.</li>
 * <li>Focus navigation between visible <code>Widget</code>s with the LEFT and
 * RIGHT game actions.</li>
 * </ul>
 * 
 * The application can be notified of the soft keys by attaching a
 * <code>ScreenListener</code>. <br>
 * 
 * Adding a Widget that is already on the screen does not add it again.
 */
public class WidgetScreen extends Canvas {

    /** Back buffer used when the device has no double buffering. */
    private static Image backBuffer;

    /** Listener for the soft key events. */
    private ScreenListener listener;

    /** Flag to indicate we need a complete repaint. */
    private volatile boolean repaintAll = true;

    /** The overlay used, if any. */
    private volatile Widget overlay = null;

    /** Repaint synchronization lock. */
    private Object paintLock = new byte[0];

    /** A shadow image for use with overlays. */
    private static Image shadowStrip = null;

    /** Holds if the overlay changed recently. */
    private volatile boolean overlayChanged = false;

    /** Container that stores references to widgets. */
    private final Vector widgets;

    /** Index of the focused Widget. */
    private volatile int focusIndex = -1;

    /**
     * Focus state flags. A flag is <code>true</code> when there is no
     * focusable Widget in that direction.
     */
    private volatile boolean noPrevious = true, noNext = true;

    /**
     * Creates a new <code>WidgetScreen</code> that is initially empty.
     */
    public WidgetScreen() {
        // Create structures
        widgets = new Vector();

        // Use the whole display
        setFullScreenMode(true);

        // Check for the existence of the shadow image and create if necessary
        synchronized (getClass()) {
            // The shadow strip is static and shared by every screen. It is built once under the
            // class lock, and its width is the width of the first screen that builds it.
            if (shadowStrip == null) {
                createShadowStrip();
            }
        }
    }

    /**
     * Sets the listener object to be used. <code>null</code> means no
     * listener will be attached.
     * 
     * @param newListener
     *            Listener to be used.
     */
    public final synchronized void setListener(final ScreenListener newListener) {
        listener = newListener;
    }

    /**
     * Adds a <code>Widget</code> to this screen, unless it is already on it.
     * 
     * @param widget
     *            New <code>Widget</code> to be added.
     */
    public final synchronized void addWidget(Widget widget) {
        // The widget is attached and its repaint flag is cleared even when it is already on the
        // screen, so re-adding it schedules a repaint.
        widget.setScreen(this);
        widget.clearPainted();

        // Duplicates are ignored, so a widget appears at most once in the focus order.
        if (!widgets.contains(widget)) {
            widgets.addElement(widget);
        }
    }

    /**
     * Removes a <code>Widget</code> from this screen and detaches it from
     * the screen.
     * 
     * @param widget
     *            <code>Widget</code> to be removed.
     */
    public final synchronized void removeWidget(Widget widget) {
        // The widget is detached before removal so it no longer refers to this screen.
        widget.clearScreen();
        int index = widgets.indexOf(widget);
        widgets.removeElement(widget);
        widget.clearPainted();

        // The focus follows its widget: it moves down with the ones after a removed widget and
        // is gone with a removed focused one.
        if (index != -1 && index < focusIndex) {
            focusIndex--;
        } else if (index != -1 && index == focusIndex) {
            focusIndex = -1;
        }
    }

    /**
     * Shows/installs a new overlay. The overlay is attached to this screen
     * but not added to the list of <code>Widget</code>s.
     * 
     * @param widget
     *            Overlay to be added
     */
    public final void showOverlay(Widget widget) {
        widget.setScreen(this);

        // Mark the overlay as changed if a previous overlay is not found
        synchronized (this) {
            // overlayChanged is set only when no overlay was showing. Replacing one overlay with
            // another leaves the flag as it is, so the shadow is not drawn a second time.
            if (overlay == null) {
                overlayChanged = true;
            }
            overlay = widget;
        }

        // Repaint if the screen is visible
        repaintIfVisible();
    }

    /**
     * Returns the current overlay, if any.
     * 
     * @return Current overlay or <code>null</code> if none is found.
     */
    public final synchronized Widget getOverlay() {
        return overlay;
    }

    /**
     * Closes the current overlay and repaints the whole screen. An overlay
     * must be installed when this is called.
     */
    public final void dismissOverlay() {
        // Detach the widget removed
        overlay.clearScreen();

        // Remove overlay
        synchronized (this) {
            // After the overlay is cleared, invalidateAll repaints everything, which removes the
            // shaded area.
            overlay = null;
        }
        invalidateAll();
    }

    /**
     * Requests a repaint if this screen is shown.
     */
    public final void repaintIfVisible() {
        if (isShown()) {
            repaint();
        }
    }

    /**
     * Requests a complete repaint. If the screen is visible it is repainted
     * immediately.
     */
    public final void invalidateAll() {
        // repaintAll and the widget flags are changed under paintLock, so paintAll never sees a
        // half-updated state.
        synchronized (paintLock) {
            // Request the repaint
            repaintAll = true;

            // Update widgets
            Widget widget;
            for (Enumeration iterator = widgets.elements(); iterator
                    .hasMoreElements();) {
                widget = (Widget) iterator.nextElement();
                // A cleared flag is what paintWidgets treats as "needs painting", so every widget
                // is drawn on the next pass.
                widget.clearPainted();
            }
        }

        // Repaint automatically
        repaintIfVisible();
    }

    /**
     * Updates the focus flags and shows the focused <code>Widget</code>,
     * if any. If there isn't any, none is shown.
     */
    public synchronized void updateFocus() {
        // Flags are true when nothing exists in that direction. findFocusableFrom skips the
        // focused widget, so that one is kept when nothing visible comes before it.
        Widget widget = getFocused();
        if (widget == null || !widget.isVisible() || findFocusableBefore(focusIndex) != null) {
            widget = widgets.isEmpty() ? null : findFocusableFrom(0);
        }

        // If there is no widget do nothing
        if (widget == null) {
            noPrevious = true;
            noNext = true;
            return;
        } else {
            // The first focusable widget has nothing before it, so noPrevious stays true.
            noPrevious = true;
            focusWidget(widget);

            // Update focus flags
            widget = findFocusableFrom(focusIndex);
            if (widget != null) {
                noNext = false;
            } else {
                noNext = true;
            }
        }
    }

    /**
     * @return <code>true</code> if there is no previous focusable
     *         <code>Widget</code>.
     */
    public final boolean hasNoPrevious() {
        return noPrevious;
    }

    /**
     * @return <code>true</code> if there is no next focusable
     *         <code>Widget</code>.
     */
    public final boolean hasNoNext() {
        return noNext;
    }

    /**
     * Returns the focused Widget.
     * 
     * @return The focused widget or <code>null</code> if no
     *         <code>Widget</code> is focused.
     */
    public final synchronized Widget getFocused() {
        // -1 is the "nothing focused" value.
        if (focusIndex == -1)
            return null;
        else
            return ((Widget) widgets.elementAt(focusIndex));
    }

    /**
     * Sets the focused <code>Widget</code>.
     * 
     * @param widget
     *            The new focused <code>Widget</code>.
     * @return <code>true</code> if it has the focus now or
     *         <code>false</code> if it is not visible or was not found.
     */
    public final synchronized boolean focusWidget(Widget widget) {
        // Invisible or absent widgets are refused, and the current focus stays unchanged.
        int index;

        // Check for the index
        if (widget.isVisible() && (index = widgets.indexOf(widget)) != -1) {

            // Check if it already has the focus
            if (index == focusIndex)
                return true;

            // Hide the focused Widget
            Widget focused = getFocused();
            // Only one widget is shown at a time. The old one is hidden before the new one is
            // shown.
            if (focused != null)
                focused.hide();

            // Show the new one
            focusIndex = index;
            widget.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds a focusable <code>Widget</code> starting at the
     * <code>startIndex</code>. By focusable it means that a
     * <code>Widget</code> is visible. The currently focused
     * <code>Widget</code> is ignored.<br>
     * 
     * @param startIndex
     *            The index from where to start searching.
     * @return The <code>Widget</code> or null if none was found.
     */
    public final synchronized Widget findFocusableFrom(int startIndex) {
        // Check for correctness
        if (startIndex >= widgets.size())
            throw new ArrayIndexOutOfBoundsException(
                    "Illegal startIndex: " + startIndex);

        // Find the indicated index
        Widget widget;
        // startIndex must be below size(); the check above throws otherwise.
        for (int i = startIndex; i < widgets.size(); i++) {
            widget = (Widget) widgets.elementAt(i);
            if (widget.isVisible()) {
                // The focused widget is skipped, so a search from focusIndex returns the next one.
                if (i != focusIndex) {
                    return widget;
                }
            }
        }
        return null;
    }

    /**
     * Finds a focusable <code>Widget</code> starting at the
     * <code>startIndex</code> and moving backward. By focusable it means that a
     * <code>Widget</code> is visible. The currently focused
     * <code>Widget</code> is ignored.<br>
     * 
     * @param startIndex
     *            The index from where to start searching.
     * @return The <code>Widget</code> or null if no one was found.
     */
    public final synchronized Widget findFocusableBefore(int startIndex) {
        // Check for correctness
        if (startIndex < 0)
            throw new ArrayIndexOutOfBoundsException(
                    "Illegal startIndex: " + startIndex);

        // Find the indicated index
        Widget widget;
        // startIndex must also be below size(); otherwise elementAt throws. A focusIndex of -1 is
        // rejected by the check above.
        for (int i = startIndex; i >= 0; i--) {
            widget = (Widget) widgets.elementAt(i);
            if (widget.isVisible()) {
                if (i != focusIndex) {
                    return widget;
                }
            }
        }
        return null;
    }

    /**
     * Paints this screen and updates the <code>Widget</code>s only if needed.
     * If this device doesn't support double buffering the painting is done
     * first on a back buffer and then on the screen.
     * 
     * @param graphics
     *            Screen Graphics.
     */
    protected final void paint(Graphics graphics) {
        // Check for double buffering support
        if (!isDoubleBuffered()) {
            // Get a back buffer
            synchronized (getClass()) {
                // The back buffer is static and sized from the first screen that paints without
                // double buffering.
                if (backBuffer == null) {
                    backBuffer = Image.createImage(getWidth(), getHeight());
                }
            }

            // Paint everything on the buffer and then flush it
            paintAll(backBuffer.getGraphics());
            // The finished frame is copied in one step so partial drawing is never shown.
            graphics.drawImage(backBuffer, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            paintAll(graphics);
        }
    }

    /**
     * Paints this screen and all of its components.
     * 
     * @param graphics
     *            Graphics to paint these screen components.
     */
    private final void paintAll(Graphics graphics) {
        // Repaint everything if requested
        synchronized (paintLock) {
            // On a full repaint the background is drawn, then the shadow is drawn if an overlay
            // exists and overlayChanged is false. When overlayChanged is true, paintOverlay draws
            // the shadow instead, so it is never drawn twice.
            if (repaintAll) {
                paintBackground(graphics);
                repaintAll = false;

                // Shade the background under the overlay
                if (overlay != null && overlayChanged == false)
                    paintShadow(graphics);
            }

            // Paint only those which requested
            paintWidgets(graphics);
        }

        // Always paint the overlay over everything
        paintOverlay(graphics);

    }

    /**
     * Paints this screen background. Subclasses can override this to provide
     * special behaviors.
     * 
     * @param graphics
     *            Graphics to paint this screen background.
     */
    protected void paintBackground(Graphics graphics) {
        // Paint the background
        graphics.setColor(Color.black.getRgb());
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Paints the overlay, if any. If it changed recently the shadow is painted
     * under it first.
     * 
     * @param graphics
     *            Graphics to paint the overlay.
     */
    protected final void paintOverlay(Graphics graphics) {
        Widget current = getOverlay();
        if (current != null) {
            // Paint regardless of the requested status
            if (overlayChanged) {
                // The shadow is drawn here once per overlay change. Later passes rely on paintAll
                // and paintWidget for shading.
                paintShadow(graphics);
                overlayChanged = false;
            }
            // The overlay is drawn on every pass, after all widgets, so it stays on top.
            paintWidget(current, graphics);
        }
    }

    /**
     * Schedules a repaint of all content managed by this screen. It also calls
     * the resume method of the <code>Widget</code>s it contains.
     */
    protected void showNotify() {
        // A full repaint is scheduled before the widgets are notified.
        invalidateAll();
        for (Enumeration iterator = widgets.elements(); iterator
                .hasMoreElements();) {
            ((Widget) iterator.nextElement()).onResume();
        }
    }

    /**
     * Calls the pause method of each <code>Widget</code> on this screen.
     */
    protected void hideNotify() {
        for (Enumeration iterator = widgets.elements(); iterator
                .hasMoreElements();) {
            ((Widget) iterator.nextElement()).onPause();
        }
    }

    /**
     * Paints this screen <code>Widget</code>s.
     * 
     * @param graphics
     *            Graphics to draw the <code>Widget</code>s with.
     */
    private final void paintWidgets(Graphics graphics) {
        Widget current;
        for (Enumeration iterator = widgets.elements(); iterator
                .hasMoreElements();) {
            current = (Widget) iterator.nextElement();

            // Paint only if requested
            if (!current.isPainted()) {
                // Mark it painted
                current.setPainted();
                paintWidget(current, graphics);
            }
        }
    }

    /**
     * Paints a single <code>Widget</code> and sets a clipping area for it.
     * 
     * @param widget
     *            Widget to be painted.
     * @param graphics
     *            Graphics where the <code>Widget</code> is drawn.
     */
    private final void paintWidget(Widget widget, Graphics graphics) {
        // Move to the Widget location
        graphics.translate(widget.getX(), widget.getY());

        // Draw only on the valid area
        graphics.setClip(0, 0, widget.getWidth(), widget.getHeight());
        widget.paint(graphics);

        // Shade widgets that lie under the overlay
        if (overlay != null && overlayChanged == false
                && widget != overlay) {
            // The shadow is drawn in the widget's translated, clipped space, so it covers only
            // that widget's area.
            paintShadow(graphics);
        }

        // Remove the clipping and reset translation
        graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Paints the shadow strip for overlays.
     * 
     * @param graphics
     *            Graphics to paint the shadow strip.
     */
    private final void paintShadow(Graphics graphics) {
        // Calculate the number of slides necessary
        int stripHeight = shadowStrip.getHeight();
        // This is ceiling division. A height of 100 with a 20 px strip gives 5 slides; a height of
        // 105 gives 6, the last one partly off screen.
        int slides = getHeight() / stripHeight;
        if ((getHeight() % stripHeight) != 0) {
            slides++;
        }

        // Paint the slides one below the other
        for (int i = 0; i < slides; ++i) {
            graphics.drawImage(shadowStrip, 0, i
                    * stripHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Handles the <code>keyPressed</code> event. The event goes to the
     * overlay if there is one. Otherwise the soft keys are reported to the
     * listener, LEFT and RIGHT move the focus and any other key goes to the
     * focused <code>Widget</code>.
     * 
     * @param keyCode
     *            The potential virtual pressed key.
     */
    protected void keyPressed(int keyCode) {
        // Get the game action equivalent
        int gameAction = 0;
        try {
            // getGameAction throws for invalid codes; gameAction then stays 0 and matches no
            // action.
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ignoreEx) {
        }

        // Delegate the event, first to the overlay and then to the focused
        // Widget if no overlay is found
        Widget current = getOverlay();
        if (current != null) {
            // The overlay receives every key, soft keys included, and focus does not move while it
            // is shown.
            current.firePointerReleased(keyCode, gameAction);
        } else {
            // Handle Widget's focus navigation
            ScreenListener currentListener;
            synchronized (this) {
                currentListener = listener;
            }

            // Notify the soft keys
            if (currentListener != null) {
                // -6 and -7 are treated as soft keys only when a listener is set. They are
                // reported and not passed to the focused widget.
                if (keyCode == -6) {
                    currentListener.onScreenHidden(this);
                    return;
                } else if (keyCode == -7) {
                    currentListener.onScreenShown(this);
                    return;
                }
            }

            // Handle focus change
            if (noPrevious == false && gameAction == Canvas.LEFT) {
                // The previous focusable Widget before this one.
                Widget previous = findFocusableBefore(focusIndex);

                // Moving left leaves a focusable on the right side
                noNext = false;
                // The left flag is false only when a focusable widget exists before the focus, so
                // previous is non-null here.
                focusWidget(previous);

                // Check if there is another focusable on the left side
                if (findFocusableBefore(focusIndex) == null) {
                    // No further widget to the left sets the flag that disables LEFT.
                    noPrevious = true;
                }
                return;
            } else if (noNext == false && gameAction == Canvas.RIGHT) {

                // The next focusable Widget after this one.
                Widget next = findFocusableFrom(focusIndex);
                // Moving right always leaves a focusable widget on the left.
                noPrevious = false;
                focusWidget(next);

                if (findFocusableFrom(focusIndex) == null) {
                    // No further widget to the right disables RIGHT.
                    noNext = true;
                }
                return;
            }

            // Check if any Widget was found
            current = getFocused();
            if (current != null) {
                // Every other key reaches the focused widget as a pointer release.
                current.firePointerReleased(keyCode, gameAction);
            }
        }
    }

    /**
     * Handles the <code>keyReleased</code> event. The event is not
     * delegated to any <code>Widget</code>.
     * 
     * @param keyCode
     *            The potential virtual pressed key.
     */
    protected final void keyReleased(int keyCode) {
        // Get the game action equivalent
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ignoreEx) {
        }

        // Nothing else to do while an overlay is shown
        Widget current = getOverlay();
        if (current != null) {
            return;
        }

        current = getFocused();
        return;
    }

    /**
     * Handles the <code>keyRepeated</code> event by delegating it to the
     * overlay or, if there is none, to the focused <code>Widget</code>.
     * 
     * @param keyCode
     *            The potential virtual pressed key.
     */
    protected final void keyRepeated(int keyCode) {
        // Get the game action equivalent
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ignoreEx) {
        }

        // Delegate the event, first to the overlay and then to the focused
        // Component if no overlay is found
        Widget current = getOverlay();
        if (current != null) {
            // Repeated keys are delivered as pointer presses, to the overlay first.
            current.firePointerPressed(keyCode, gameAction);
            return;
        }

        // Check if any Widget was found
        current = getFocused();
        if (current != null) {
            current.firePointerPressed(keyCode, gameAction);
        }
    }

    /**
     * Generates a shadow strip as wide as the screen and 20 pixels high. The
     * strip is white with a uniform partial transparency.
     */
    private final void createShadowStrip() {
        // Get the size and allocate the space necessary
        final int stripWidth = getWidth();
        // A width of 240 gives 240 * 20 = 4800 pixels.
        final int stripHeight = 20;
        final int[] stripData = new int[stripWidth
                * stripHeight];

        // Calculate each pixel
        final int shadowRgb = 0x99FFFFFF;
        for (int i = 0; i < stripData.length; ++i)
            stripData[i] = shadowRgb;

        // Create the image from this data
        shadowStrip = Image.createRGBImage(stripData,
                stripWidth, stripHeight, true);
    }
}
