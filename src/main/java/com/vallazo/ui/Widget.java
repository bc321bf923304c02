package com.vallazo.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for components that draw onto a WidgetScreen, such as buttons and images.
 */
public abstract class Widget {

    /** The x-position of the Widget within the Widget Screen. */
    private int x;

    /** The y-position of the Widget within the Widget Screen. */
    private int y;

    /** The width of the Widget. */
    private int width;

    /** The height of the Widget. */
    private int height;

    /** The current screen that the Widget will paint to. */
    private WidgetScreen screen;

    /** A listener for UI Widget pointer events. */
    private PointerListener pointerListener;

    /** Whether this widget is being drawn by the current screen. */
    private volatile boolean visible = false;

    /** Whether the screen that this widget is part of is shown. */
    private volatile boolean shown = false;

    /** Whether the widget has been painted since its last repaint request. */
    private volatile boolean painted = false;

    // ------------------------------------------------------
    // Public methods
    // ------------------------------------------------------

    /**
     * Sets the PointerListener associated with this Widget.
     *
     * @param value the PointerListener to use
     */
    public final synchronized void setPointerListener(final PointerListener value) {

        pointerListener = value;
    }

    /**
     * Sets the position and size within the Screen (absolute coordinates).
     *
     * @param newX the new x-position
     * @param newY the new y-position
     * @param newWidth the new width; must not be negative
     * @param newHeight the new height; must not be negative
     */
    public synchronized void setBounds(final int newX, final int newY, final int newWidth, final int newHeight) {

        // A negative size is rejected before any field changes, so bounds are never left half
        // updated.
        if (newWidth < 0 || newHeight < 0) {
            throw new IllegalArgumentException("width and height should be >= 0");
        }

        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
    }

    /**
     * Gets the x-position of the Widget as displayed on a Screen.
     *
     * @return the absolute x-position
     */
    public final synchronized int getX() {

        return x;
    }

    /**
     * Gets the y-position of the Widget as displayed on a Screen.
     *
     * @return the absolute y-position
     */
    public final synchronized int getY() {

        return y;
    }

    /**
     * Gets the width of the Widget relative to a Screen.
     *
     * @return the width of the widget
     */
    public final synchronized int getWidth() {

        return width;
    }

    /**
     * Gets the height of the Widget relative to a Screen.
     *
     * @return the height of the widget
     */
    public final synchronized int getHeight() {

        return height;
    }

    /**
     * Sets the x- and y-position of the Widget's upper-left corner, relative to the Screen containing the Widget.
     *
     * @param newX the new x-position
     * @param newY the new y-position
     */
    public final synchronized void setPosition(final int newX, final int newY) {

        x = newX;
        y = newY;
    }

    /**
     * Sets the width and height of the Widget.
     *
     * @param newWidth the new width; cannot be negative
     * @param newHeight the new height, cannot be negative
     */
    public synchronized void setSize(final int newWidth, final int newHeight) {

        if (newWidth < 0 || newHeight < 0) {
            throw new IllegalArgumentException("width and height should be >= 0");
        }

        width = newWidth;
        height = newHeight;
    }

    /**
     * Clears the painted flag and asks the current screen, if any, to repaint.
     */
    public final void repaint() {

        // Let the buffered paint take care of things.
        painted = false;

        // If we have a current screen, paint to it.
        WidgetScreen screen = getScreen();
        if (screen != null) {
            // With no screen nothing is drawn and the request is dropped.
            screen.repaintIfVisible();
        }
    }

    /** Asks the current screen using this widget to service its pending repaints. */
    public final void serviceRepaints() {

        // If we have a current screen, let it service its repaints.
        WidgetScreen screen = getScreen();
        // Without a screen there is nothing to service, so the call returns at once.
        if (screen != null) {
            screen.serviceRepaints();
        }
    }

    /**
     * Gets the current Screen that this Widget will draw on.
     *
     * @return the current view; null if none.
     */
    public final synchronized WidgetScreen getScreen() {

        return screen;
    }

    /**
     * Returns whether this Widget is set to be visible.
     *
     * @return whether the Widget is visible
     */
    public final boolean isVisible() {

        return visible;
    }

    /**
     * Sets whether this Widget will be shown or hidden.
     *
     * @param value whether this Widget will be visible
     */
    public void setVisible(final boolean value) {

        visible = value;
    }

    /**
     * Returns whether this Widget will be displayed on a Screen, and therefore whether {@code onShow} has been called
     * and {@code onHide} has not been called.
     *
     * @return whether the Widget is currently being shown on a Screen
     */
    public final boolean isShown() {

        return shown;
    }

    // Management methods
    // ------------------------------------------------------

    /** Marks this Widget as needing a repaint. See Widget.setPainted() */
    public final void clearPainted() {

        painted = false;
    }

    /** Indicates that the Widget has been painted and doesn't need a repaint. */
    public final void setPainted() {

        painted = true;
    }

    /** Returns whether setPainted() has been called without an intervening clear. */
    public final boolean isPainted() {

        return painted;
    }

    // Interface methods called by the widget's screen and lifetime
    // ------------------------------------------------------

    /** To be called when this Widget is displayed. */
    final void show() {

        // The flag is set before onShow, so an override that checks isShown already sees true.
        shown = true;
        onShow();
    }

    /** To be called when this Widget is hidden. */
    final void hide() {

        // shown is cleared before onHide runs.
        shown = false;
        onHide();
    }

    /** To be called when this Widget is added to a Widget Screen. */
    protected synchronized void setScreen(WidgetScreen widgetScreen) {

        // See if we're transferring between screens.
        if (this.screen != null) {
            // A widget belongs to at most one screen: it is taken off the old screen before the
            // new one is set.
            screen.removeWidget(this);
        }

        // Set the screen
        this.screen = widgetScreen;
    }

    /** To be called when this Widget is removed from the Widget Screen. */
    protected final synchronized void clearScreen() {

        // The widget is not removed from the screen's list here; only the reference is cleared.
        screen = null;
    }

    // Input event helpers
    // ------------------------------------------------------

    /**
     * Fires a pointerReleased event for this widget.
     *
     * @param pX the X-coordinate of the pointer
     * @param pY the Y-coordinate of the pointer
     */
    protected final void firePointerReleased(final int pX, final int pY) {

        // A widget with no listener ignores pointer events.
        if (pointerListener != null) {
            pointerListener.pointerReleased(pX, pY);
        }
    }

    /**
     * Fires a pointerPressed event for this widget.
     *
     * @param pX the X-coordinate of the pointer
     * @param pY the Y-coordinate of the pointer
     */
    protected final void firePointerPressed(final int pX, final int pY) {

        if (pointerListener != null) {
            pointerListener.pointerPressed(pX, pY);
        }
    }

    // Abstract and template methods
    // ------------------------------------------------------

    /**
     * Must be overridden to draw the widget within the bounds of the Graphics object provided.
     *
     * @param g the Graphics object to paint upon
     */
	protected abstract void paint(final Graphics g);

    /**
     * Template method called when this Widget is shown.
     * <p>
     * Default implementation will trigger an immediate repaint.
     */
    protected void onShow() {

        repaint();
    }

    /**
     * Template method called when this Widget is hidden.
     * <p>
     * Default implementation will trigger an immediate repaint.
     */
    protected void onHide() {

        repaint();
    }

    /**
     * Template method called when the application is paused.
     * <p>
     * Default implementation does nothing.
     */
    protected void onPause() {

    }

    /**
     * Template method called when the application is resumed after having been 
     * in a paused state previously.
     * <p>
     * Default implementation does nothing.
     */
    protected void onResume() {

    }
}
