/*
 * Shows a list of five help topics and, for the chosen one, fills a single shared ConfirmScreen
 * with that topic's localized title and text and makes it current through ChessBuddy. Every label
 * and text is read once in the constructor, so the list entries and the checks in onScreenShown
 * compare against the same String values. The list gets this menu as its selection listener, and
 * setText runs the same dispatch as onScreenShown. onScreenHidden returns to the screen given to
 * the constructor.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ChessBuddy;
import com.vallazo.chessbuddy.Localization;
import com.vallazo.ui.FramedScreen;
import com.vallazo.ui.ScreenListener;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.ItemList;
import com.vallazo.ui.widgets.TextReceiver;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class InstructionsMenu extends FramedScreen implements ScreenListener, TextReceiver
{
    private ChessBuddy buddy;
    private SettingsStore strings;
    private SettingsStore settingsStore;
    private Displayable parentScreen;
    
    private ItemList topicMenu;
    /**
     * One screen serves every topic; onScreenShown overwrites its title and message before each
     * show.
     */
    private ConfirmScreen topicScreen;
    
    private String backLabel;
    private String selectLabel;
    private String generalLabel;
    private String capsLabel;
    private String castlingLabel;
    private String savingLabel;
    private String settingsLabel;

    private String generalText;
    private String capsText;
    private String castlingText;
    private String savingText;
    private String settingsText;
    
    
    public InstructionsMenu(SettingsStore settingsStore, ChessBuddy buddy, Displayable parentScreen) throws IOException
    {
        super(settingsStore);
        // Runs after super has already received settingsStore, so a null store may fail inside
        // super before this check is reached.
        if(settingsStore == null || buddy == null || parentScreen == null)
            throw new NullPointerException();
        this.buddy = buddy;
        this.parentScreen = parentScreen;
        this.settingsStore = settingsStore;
        
        // Localization
        this.strings = Localization.getInstance().getStrings();
        // Each label is both the visible list text and the value onScreenShown matches, so these
        // reads must come before createMenu.
        this.backLabel = strings.getString("back");
        this.selectLabel = strings.getString("select");
        this.generalLabel = strings.getString("general");
        this.capsLabel = strings.getString("caps");
        this.castlingLabel = strings.getString("castling");
        this.savingLabel = strings.getString("saving");
        this.settingsLabel = strings.getString("settings");
        this.generalText = strings.getString("generaltxt");
        this.capsText = strings.getString("capstxt");
        this.castlingText = strings.getString("castlingtxt");
        this.savingText = strings.getString("savingtxt");
        this.settingsText = strings.getString("settingstxt");
        
        // GUI setup
        this.topicScreen = new ConfirmScreen(settingsStore, buddy, this);
        this.topicMenu = new ItemList();
        topicMenu.setSelectionListener(this);
        addWidget(topicMenu);
        createMenu();
        setSoftKeys(backLabel, selectLabel);
        setListener(this);
        setTitle(strings.getString("instructions"));
        
        updateFocus();
    }

    private final void createMenu() throws IOException
    {
        // Uses the same menu_list_* layout keys as MainMenu, so both lists take the same area of
        // the frame.
        int x = settingsStore.getInt("menu_list_x");
        int y = settingsStore.getInt("menu_list_y");
        int width = settingsStore.getInt("menu_list_width");
        int height = settingsStore.getInt("menu_list_height");
        topicMenu.setBounds(x, y, width, height);
        // One icon is loaded and shared by all five entries; a missing resource throws IOException
        // out of the constructor.
        Image icon = Image.createImage("/images/icons/instructions.png");
        topicMenu.addItem(generalLabel, icon);
        topicMenu.addItem(capsLabel, icon);
        topicMenu.addItem(castlingLabel, icon);
        topicMenu.addItem(savingLabel, icon);
        topicMenu.addItem(settingsLabel, icon);
        topicMenu.selectFirst();
    }
    
    public void onScreenShown(WidgetScreen screen)
    {
        // Topics are matched by label text in list order, so if two localized labels were equal
        // the first branch would win; a selection matching none leaves the current screen
        // unchanged.
        String selection = topicMenu.getSelectedText();
        if(selection.equals(generalLabel) )
        {
            topicScreen.setTitle(generalLabel);
            topicScreen.setMessage(generalText);
            buddy.setScreen(topicScreen);
            return;
        }
        if(selection.equals(capsLabel) )
        {
            topicScreen.setTitle(capsLabel);
            topicScreen.setMessage(capsText);
            buddy.setScreen(topicScreen);
            return;
        }
        if(selection.equals(castlingLabel) )
        {
            topicScreen.setTitle(castlingLabel);
            topicScreen.setMessage(castlingText);
            buddy.setScreen(topicScreen);
            return;
        }
        if(selection.equals(savingLabel) )
        {
            topicScreen.setTitle(savingLabel);
            topicScreen.setMessage(savingText);
            buddy.setScreen(topicScreen);
            return;
        }
        if(selection.equals(settingsLabel) )
        {
            topicScreen.setTitle(settingsLabel);
            topicScreen.setMessage(settingsText);
            buddy.setScreen(topicScreen);
            return;
        }
    }
    
    public void onScreenHidden(WidgetScreen screen)
    {
        // Goes back to the Displayable passed to the constructor, which MainMenu sets to itself.
        buddy.setScreen(parentScreen);
    }
    
    public void setText(String text)
    {
            // The text argument is ignored; only the list's current selection decides the topic.
            onScreenShown(this);
    }
}
