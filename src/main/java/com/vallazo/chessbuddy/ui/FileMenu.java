package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ChessBuddy;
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
 * Creates a menu for selecting different file action options, such as loading,
 * saving or deleting a stored match.
 */
public final class FileMenu extends FramedScreen implements ScreenListener, TextReceiver
{
    /** The menu item list for the different options */
    private final ItemList menuList;

    /** The cached instance to set the back screen to */
    private final ChessBuddy chessBuddy;

    /** The strings i18n bundle with translated Strings */
    private final SettingsStore strings;

    /** The display able that was being displayed before the menu showed */
    private final Displayable previous;

    /** The GameSlotMenu instance to use when loading or saving a game */
    private final GameSlotMenu loadSaveMenu;

    /** The resource ids for the different menu options */
    private final String loadLabel;
    private final String saveLabel;
    private final String deleteLabel;

    /** The screen theme resources names */
    private final SettingsStore resources;


    /**
     * Creates a new FileMenu instance so allow the user to pick a file option. It 
     * automaticaly sets the FileMenu widgets to relative positions according to 
     * resources used.
     *
     * @param sections The description name of the resource for the current theme
     * @param chessBuddy The Chessbuddy ui to use when popping up screens
     * @param previous The screen instance that was being displayed
     * @throws IOException When an error occurs loading the menu icons
     */
    public FileMenu(SettingsStore sections, ChessBuddy chessBuddy,
            Displayable previous) throws IOException
    {
        super(sections);

        // The super call runs before this check, so a null sections reaches the superclass first.
        if (sections == null || chessBuddy == null || previous == null)
        {
            throw new NullPointerException();
        }

        Localization loc = Localization.getInstance();
        this.chessBuddy = chessBuddy;
        this.previous = previous;
        this.resources = sections;

        // Load options from the i18n bundle
        this.strings = loc.getStrings();
        this.loadLabel = this.strings.getString("loadgame");
        this.saveLabel = this.strings.getString("savegame");
        this.deleteLabel = this.strings.getString("deletegame");

        // One slot menu is shared for load and save; setMode switches it before each show.
        this.loadSaveMenu = new GameSlotMenu(sections, chessBuddy, this);

        // Create the menu list
        this.menuList = new ItemList();
        this.menuList.setSelectionListener(this);

        // Build the menu
        this.buildMenu();

        // Now add all resources to the menu screen
        this.addWidget(this.menuList);
        this.setSoftKeys(this.strings.getString("back"), this.strings.getString("select"));
        this.setListener(this);
        this.setTitle(this.strings.getString("filemenu"));
        this.updateFocus();
    }


    /**
     * Builds the file menu items with their icons.
     *
     * @throws IOException When an error occurs loading the icons
     */
    private final void buildMenu() throws IOException
    {
        Image loadIcon = Image.createImage("/images/icons/opengame.png");
        Image saveIcon = Image.createImage("/images/icons/savegame.png");
        Image trashIcon = Image.createImage("/images/icons/trash.png");

        // Read the list position and size
        int left = this.resources.getInt("menu_list_x");
        int top = this.resources.getInt("menu_list_y");
        int width = this.resources.getInt("menu_list_width");
        int height = this.resources.getInt("menu_list_height");

        // Set the box position and size
        this.menuList.setBounds(left, top, width, height);

        // Menu actions are found by comparing the selected label, so these three labels must
        // differ.
        this.menuList.addItem(this.loadLabel, loadIcon);
        this.menuList.addItem(this.saveLabel, saveIcon);
        this.menuList.addItem(this.deleteLabel, trashIcon);
        this.menuList.selectFirst();
    }


    // **************** TextReceiver methods ****************

    /**
     * Handles a selection in the menu list.
     *
     * @param text Ignored, since we know this screen only fires selects
     */
    public final void setText(String text)
    {
        // A list selection is routed to the same handler as the screen shown event.
        this.onScreenShown(this);
    }


    // **************** ScreenListener and callback methods ****************

    /**
     * Responds to any of the options in the file menu.
     *
     * @param screen This listener is registered as the FileMenu screen listener
     */
    public final void onScreenShown(WidgetScreen screen)
    {
        // The chosen action is picked by label text, not by list index.
        String selected = this.menuList.getSelectedText();

        // Load / save options jump to the choose game slot screen with the
        // right mode enabled. Delete asks for confirmation
        if (selected.equals(this.loadLabel))
        {
            this.loadSaveMenu.setMode(GameSlotMenu.MODE_LOAD_GAME);
            this.chessBuddy.setScreen(this.loadSaveMenu);
        }
        else if (selected.equals(this.saveLabel))
        {
            this.loadSaveMenu.setMode(GameSlotMenu.MODE_SAVE_GAME);
            this.chessBuddy.setScreen(this.loadSaveMenu);
        }
        else if (selected.equals(this.deleteLabel))
        {
            this.showDeleteConfirm();
        }
    }


    /**
     * Goes back to the previous screen.
     *
     * @param screen Ignored, it's the file menu widget again
     */
    public final void onScreenHidden(WidgetScreen screen)
    {
        // Back pressed, so just send the screen back ignoring any step
        this.chessBuddy.setScreen(this.previous);
    }


    /**
     * Shows a screen with a confirmation dialog to delete all games.
     */
    private final void showDeleteConfirm()
    {
        final ConfirmScreen confirmDialog;
        try 
        {
            // The confirm screen gets this menu as its previous screen, so back returns here.
            confirmDialog = new ConfirmScreen(this.resources, 
                                this.chessBuddy, this);
        }
        catch (IOException e) 
        {
            this.showMessage(this.strings.getString("mproblem"), 
                             this.strings.getString("mproblem2"), 3000);
            return;
        }

        confirmDialog.setTitle(this.strings.getString("confirm"));
        confirmDialog.setMessage(this.strings.getString("confirm2"));
        confirmDialog.setSoftKeys(this.strings.getString("yes"), this.strings.getString("no"));
        // Replaces the confirm screen's own listener, so its back behaviour is not used here.
        confirmDialog.setListener(new ScreenListener()
        {
            public final void onScreenShown(WidgetScreen screen)
            {
                // The no key returns straight to this menu.
                chessBuddy.setScreen(FileMenu.this);
            }
            public final void onScreenHidden(WidgetScreen screen)
            {
                // If "Yes" response came, delete and go back shortly
                GameStore store = GameStore.getInstance();
                try
                {
                    // The whole store is deleted, not one slot.
                    store.deleteStore();
                    confirmDialog.showMessage(strings.getString("gdeleted"), 
                                              strings.getString("gdeleted2"), 3000);
                }
                catch (IOException e) 
                {
                    confirmDialog.showMessage(strings.getString("problem"), 
                                              strings.getString("problem2"), 3000);
                }

                // After a short pause lets go back to the file menu
                new Thread()
                {
                    public final void run()
                    {
                        try 
                        {
                            Thread.sleep(2500); 
                        }
                        catch (InterruptedException e) { /* Ignored */ }
                        chessBuddy.setScreen(FileMenu.this);
                    }
                }.start();
            }
        });

        // Now go forward to the confirmation screen
        this.chessBuddy.setScreen(confirmDialog);
    }
}
