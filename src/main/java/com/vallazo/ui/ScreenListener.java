package com.vallazo.ui;

/** An interface for a widget screen to notify other code of when it's shown or hidden. */
public interface ScreenListener {

    /** Will be called when the Widget Screen is shown. */
    void onScreenShown(WidgetScreen widgetScreen);

    /** Will be called when the Widget Screen is hidden. */
    void onScreenHidden(WidgetScreen widgetScreen);
}
