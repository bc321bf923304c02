package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ChessBuddy;
import com.vallazo.chessbuddy.GameController;
import com.vallazo.chessbuddy.Localization;
import com.vallazo.chessbuddy.rms.GameStore;
import com.vallazo.ui.FramedScreen;
import com.vallazo.ui.ScreenListener;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.ItemList;
import com.vallazo.ui.widgets.TextReceiver;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A dialog which allows the user to choose one of the available store slot games.
 */
public final class GameSlotMenu extends FramedScreen implements 
       ScreenListener, TextReceiver
{
    /** The list of game slots */
    private final ItemList slotList;

    /** A reference to the game resource store running */
    private final GameStore gameStore;

    /** The cached instance to set the back screen to */
    private final ChessBuddy chessBuddy;

    /** The strings i18n bundle with translated Strings */
    private final SettingsStore strings;

    /** The screen previous to this FramedScreen */
    private final Displayable previous;

    /** The card icon to use when showing the slot option */
    private final Image storedIcon;

    /** The card icon to use when showing the empty slot option */
    private final Image emptyIcon;

    /** Translated string and settings for each literary used */
    private final String backLabel;
    private final String gameLabel;
    private final String emptyLabel;

    /** The current mode for this screen */
    private int mode;

    /** The number of games currently stored */
    private int savedCount;

    /** The screen theme resources */
    private final SettingsStore resources;

    /**
     * The only two modes setMode accepts.
     */
    public static final int MODE_LOAD_GAME = 0;
    public static final int MODE_SAVE_GAME = 1;

    /**
     * Creates a new GameSlot Menu with no menu yet. The slots are refreshed every
     * time the screen is shown, always listing 5 options, even if there were no
     * stored games already.
     *
     * @param sections The settings names to use for widgets arrangement
     * @param chessBuddy The application instance used to change screens
     * @param previous The previous screen before this form is shown
     */
    public GameSlotMenu(SettingsStore sections, ChessBuddy chessBuddy,
                        Displayable previous) throws IOException
    {
        super(sections);

        if (sections == null || chessBuddy == null || previous == null)
        {
            throw new NullPointerException();
        }

        this.chessBuddy = chessBuddy;
        this.previous = previous;
        this.resources = sections;

        // Load the translated strings
        this.strings = Localization.getInstance().getStrings();
        this.backLabel = this.strings.getString("back");
        this.emptyLabel = this.strings.getString("emptyslot");
        this.gameLabel = this.strings.getString("gameslot");

        // Load the connection to the record store
        this.gameStore = GameStore.getInstance();

        // Load the card icons and create the slot list
        this.storedIcon = Image.createImage("/images/icons/storedgame.png");
        this.emptyIcon = Image.createImage("/images/icons/emptyslot.png");
        this.slotList = new ItemList();
        this.slotList.setSelectionListener(this);

        // Configure the game slot menu
        this.addWidget(this.slotList);
        this.layoutList();
        this.setListener(this);
        this.setTitle(this.strings.getString("choose"));
        this.updateFocus();

        // Set the current working mode
        this.setMode(this.mode);
    }


    /**
     * Layouts the game slot menu to match the configurable graphics layout so this
     * can allow the user to pick any of the game slots for loading or saving.
     *
     * @throws IOException When an error occurs reloading images for set changes
     */
    private final void layoutList() throws IOException
    {
        // Read the list position and size
        int x = this.resources.getInt("menu_list_x");
        int y = this.resources.getInt("menu_list_y");
        int width = this.resources.getInt("menu_list_width");
        int height = this.resources.getInt("menu_list_height");

        // Set the box position and size
        this.slotList.setBounds(x, y, width, height);
    }


    /**
     * Rebuilds the slot list with the corresponding icon and label of each slot.
     */
    private final void refreshSlots()
    {
        // Slots below the stored record count show as saved games, the rest as empty, always five
        // in all.
        this.savedCount = this.gameStore.getRecordCount();
        this.slotList.clear();

        // Add as many game slots as games already stored, in order
        for (int i = 0; i < 5; i++)
        {
            if (i < this.savedCount)
            {
                // Labels count from 1 to match the record numbers used for load and save.
                this.slotList.addItem(this.gameLabel + " " + (i + 1), this.storedIcon);
            }
            else
            {
                // Allow the user to fill the remaining slots with plain cards
                this.slotList.addItem(this.emptyLabel, this.emptyIcon);
            }
        }

        // Select the first slot
        this.slotList.selectFirst();
    }


    /**
     * Updates the current working mode of the game slot menu, this allows the user
     * to pick an existing game to load from, or to save an slot a new game.
     *
     * @param newMode The code used to identify the mode
     */
    public final void setMode(int newMode)
    {
        if (newMode != GameSlotMenu.MODE_LOAD_GAME && newMode != GameSlotMenu.MODE_SAVE_GAME)
        {
            // Any other mode is rejected and the current mode stays as it was.
            throw new IllegalArgumentException();
        }

        // Remember the new state and update the labels
        this.mode = newMode;
        if (newMode == GameSlotMenu.MODE_LOAD_GAME)
        {
            this.setSoftKeys(this.backLabel, this.strings.getString("load"));
        }
        else
        {
            this.setSoftKeys(this.backLabel, this.strings.getString("save"));
        }
    }


    /**
     * Refreshes the menu items.
     */
    protected final void showNotify()
    {
        // Show the screen first
        super.showNotify();
        // Slots are rebuilt each time the screen shows, so a delete made elsewhere is reflected.
        this.refreshSlots();
    }


    // **************** ScreenListener and TextReceiver methods ****************

    /**
     * Handles a selection in the slot list.
     *
     * @param text Ignored, since we know this screen only fires selects
     */
    public final void setText(String text)
    {
        // A list selection runs the same load or save handler.
        this.onScreenShown(this);
    }


    /**
     * Loads or saves the game at the selected slot, depending on the current mode.
     *
     * @param screen Ignored, it's the Game Slot Menu screen again
     */
    public final void onScreenShown(WidgetScreen screen)
    {
        int selected = this.slotList.getSelectedIndex();

        if (this.mode == GameSlotMenu.MODE_LOAD_GAME)
        {
            // First check for unexisting file records selected for loading
            if (selected >= this.savedCount)
            {
                this.showMessage(this.strings.getString("slotempty"), this.strings.getString("slotempty2"), 3000);
                return;
            }

            // Confirmation is given if everything goes well
            final GameController game = this.chessBuddy.getGame();

            // If the game was running, stop it
            final boolean wasRunning = game.isRunning();
            if (wasRunning)
            {
                // End the current game session
                game.stopGame();
            }

            // Now change the record store and make sure we can load
            try
            {
                // Record numbers start at 1, list indices at 0.
                this.gameStore.loadGame(selected + 1);
            }
            catch (IOException e)
            {
                // Nothing was loaded, so the stopped game goes on
                if (wasRunning)
                {
                    game.resumeGame();
                }
                this.showMessage(this.strings.getString("errorl"), this.strings.getString("errorl2"), 3000);
                return;
            }


            // Create a thread that will show a confirmation message and
            // then resume the loaded game
            new Thread()
            {
                public final void run()
                {
                    // Confirm the game was loaded
                    showMessage(strings.getString("loaded"), strings.getString("loaded2"), 3000);

                    // Sleep a while to avoid jumping the screen too fast
                    try { Thread.sleep(2500); }
                    catch (InterruptedException e) { /* Ignore */ }

                    // Now recover the game and refresh the menu
                    game.resumeGame();
                    game.showBoard();
                    chessBuddy.refreshMenu();
                }
            }.start();
        }
        else
        {
            // Saving to record. Check we are not thinking or last move wasn't
            // made and only then save
            GameController game = this.chessBuddy.getGame();
            // Saving needs a running game whose engine is not mid-move.
            if (!game.isThinking() && game.isRunning())
            {
                // Save the new game and return to the file menu (this)
                try
                {
                    // Saving into a slot overwrites that record number.
                    this.gameStore.saveGame(selected + 1);
                }
                catch (IOException e)
                {
                    this.showMessage(this.strings.getString("errors"), this.strings.getString("errorsg2"), 3000);
                    return;
                }

                // Refresh the number of slots and confirm
                this.refreshSlots();
                this.showMessage(this.strings.getString("saved"), this.strings.getString("saved2"), 3000);
            }

            // Can't save while thinking or when no game is running
            else this.showMessage(this.strings.getString("errors"), this.strings.getString("errorsg"), 3000);
        }
    }


    /**
     * Goes back to the previous screen.
     *
     * @param screen Ignored
     */
    public final void onScreenHidden(WidgetScreen screen)
    {
        // Back pressed, so just send the screen back ignoring any step
        this.chessBuddy.setScreen(this.previous);
    }
}
