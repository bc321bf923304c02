package com.vallazo.ui;

/** A listener for UI Widget pointer events. */
public interface PointerListener {

    /**
     * Will be called after a pointer has been released on the widget.
     *
     * @param pX the X-coordinate of the pointer
     * @param pY the Y-coordinate of the pointer
     */
    void pointerReleased(int pX, int pY);

    /**
     * Will be called when a pointer has been pressed onto the widget.
     *
     * @param pX the X-coordinate of the pointer
     * @param pY the Y-coordinate of the pointer
     */
    void pointerPressed(int pX, int pY);
}
