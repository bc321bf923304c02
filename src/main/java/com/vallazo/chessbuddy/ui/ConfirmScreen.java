package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ChessBuddy;
import com.vallazo.chessbuddy.Localization;
import com.vallazo.ui.FramedScreen;
import com.vallazo.ui.ScreenListener;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.ScrollableTextBox;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

/**
 * A generic screen that shows yes/no messages.
 */
public final class ConfirmScreen extends FramedScreen implements ScreenListener
{
    /** A handle to the box indicating the text to show */
    private final ScrollableTextBox messageBox;

    /** The application instance used to change screens */
    private final ChessBuddy chessBuddy;

    /** The translated strings bundle */
    private final SettingsStore strings;

    /** The game menu that invoked this dialog */
    private final Displayable previous;


    /**
     * Creates a new confirmation screen dialog to ask something.
     *
     * @param sections The resource bundle with the menu and label information
     * @param chessBuddy The application instance used to change screens
     * @param previous The screen to go back to
     * @throws IOException When an error occurs creating the screen
     */
    public ConfirmScreen(SettingsStore sections, ChessBuddy chessBuddy, 
            Displayable previous) throws IOException
    {
        super(sections);

        // The super call runs first, so a null sections reaches the superclass before this check.
        if (sections == null || chessBuddy == null || previous == null)
        {
            throw new NullPointerException();
        }

        this.chessBuddy = chessBuddy;
        this.previous = previous;

        // Labels come from the shared localisation bundle, not from the sections argument.
        this.strings = Localization.getInstance().getStrings();

        // Only a back key is labelled; callers may replace both soft keys and the listener.
        this.setSoftKeys(this.strings.getString("back"), "");
        this.setListener(this);

        this.messageBox = new ScrollableTextBox();
        this.messageBox.setEditable(false);
        this.addWidget(this.messageBox);

        // Set the size of the box
        this.messageBox.setBounds(5, 33, 230, 258);
        // The box is read only and never highlighted, so it only displays the message.
        this.messageBox.setHighlighted(false);

        // Just focus on the text box. It is not selectable anyway
        this.updateFocus();
    }


    /**
     * Sets the message to show on the confirmation dialog.
     *
     * @param text The text displayed at the center of the screen
     */
    public final void setMessage(String text)
    {
        this.messageBox.setText(text);
    }


    @Override
    public final void onScreenShown(WidgetScreen screen) { /* Ignore */ }

    @Override
    public final void onScreenHidden(WidgetScreen screen)
    {
        // Back pressed, so just send the screen back ignoring any step
        this.chessBuddy.setScreen(this.previous);
    }
}
