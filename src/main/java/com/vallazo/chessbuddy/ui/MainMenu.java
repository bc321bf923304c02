/*
 * Builds the top menu: a six-entry icon list whose choice starts a new game, opens one of four
 * sub-screens or quits through ChessBuddy. The sub-screens are created once in the constructor
 * with this menu as their parent and the system preferences as their store. The list has this menu
 * as its selection listener, and setText runs the same label-based dispatch as onScreenShown. Once
 * a game is started here, boardSelected records it, a board soft key appears, and from then on
 * onScreenHidden brings the game board back.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ChessBuddy;
import com.vallazo.chessbuddy.GameController;
import com.vallazo.chessbuddy.Localization;
import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.ui.FramedScreen;
import com.vallazo.ui.ScreenListener;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.ItemList;
import com.vallazo.ui.widgets.TextReceiver;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MainMenu extends FramedScreen implements ScreenListener, TextReceiver {

	private ChessBuddy buddy;
	
    private ItemList menuList;
    private String newGameLabel;
    private String settingsLabel;
    private String fileLabel;
    private String instructionsLabel;
    private String creditsLabel;
    private String creditsTextLabel;
    private String exitLabel;
    
    private SettingsStore strings;
    private SettingsStore settingsStore;
    
    private SettingsMenu settingsScreen;
    private FileMenu fileScreen;
    private InstructionsMenu instructionsScreen;
    private ConfirmScreen creditsScreen;
    /**
     * Stays false until a game is started from this menu; while false, onScreenHidden does
     * nothing.
     */
    private boolean boardSelected = false;

    
    public MainMenu(ChessBuddy buddy) throws IOException {
        // Unlike the sub-screens, this frame is built without a SettingsStore.
        super();
        if(buddy == null) {
            throw new NullPointerException();
        }
        this.buddy = buddy;
        
        // Localization
        this.strings = Localization.getInstance().getStrings();
        this.creditsTextLabel = strings.getString("creditstxt");
        this.newGameLabel = strings.getString("newgame");
        this.settingsLabel = strings.getString("settings");
        this.fileLabel = strings.getString("file");
        this.instructionsLabel = strings.getString("instructions");
        this.creditsLabel = strings.getString("credits");
        this.exitLabel = strings.getString("exit");
        
        // Preferences
        Preferences prefs = Preferences.getInstance();
        // Must be assigned before createMenu, which reads the list bounds from this store.
        this.settingsStore = prefs.getSystemPrefs();

        // GUI
        createMenu();
        // menuList only exists once createMenu has run, so this call must follow it.
        addWidget(menuList);
        // Every sub-screen shares the system preferences store for its layout values and gets this
        // menu as its return screen.
        this.settingsScreen = new SettingsMenu(settingsStore, buddy, this);
        this.fileScreen = new FileMenu(settingsStore, buddy, this);
        this.instructionsScreen = new InstructionsMenu(settingsStore, buddy, this);
        this.creditsScreen = new ConfirmScreen(settingsStore, buddy, this);
        this.creditsScreen.setTitle(strings.getString("credits"));
        this.creditsScreen.setMessage(creditsTextLabel);
        
        // No left soft key until startNewGame sets one.
        setSoftKeys(null, strings.getString("select"));
        setListener(this);
        setTitle(strings.getString("cbmenu"));
        updateFocus();
    }

    private final void createMenu() throws IOException {
        // All six icons load before the list is built; a missing resource throws IOException out
        // of the constructor.
        Image newGameIcon = Image.createImage("/images/icons/newgame.png");
        Image settingsIcon = Image.createImage("/images/icons/settings.png");
        Image fileIcon = Image.createImage("/images/icons/file.png");
        Image instructionsIcon = Image.createImage("/images/icons/instructions.png");
        Image creditsIcon = Image.createImage("/images/icons/credits.png");
        Image exitIcon = Image.createImage("/images/icons/exit.png");
        
        this.menuList = new ItemList();
        menuList.setSelectionListener(this);
        int x = settingsStore.getInt("menu_list_x");
        int y = settingsStore.getInt("menu_list_y");
        int width = settingsStore.getInt("menu_list_width");
        int height = settingsStore.getInt("menu_list_height");
        menuList.setBounds(x, y, width, height);
        menuList.addItem(newGameLabel, newGameIcon);
        menuList.addItem(settingsLabel, settingsIcon);
        menuList.addItem(fileLabel, fileIcon);
        menuList.addItem(instructionsLabel, instructionsIcon);
        menuList.addItem(creditsLabel, creditsIcon);
        menuList.addItem(exitLabel, exitIcon);
        menuList.selectFirst();
    }

    public void setText(String text) {
            onScreenShown(this);
    }

    /* Menu options behaviour */
    public void onScreenShown(WidgetScreen screen) {
        // Each branch compares the selected text with a label read in the constructor and returns
        // after acting, so the list order and these checks must stay in step; text matching none
        // of them does nothing.
        String selection = menuList.getSelectedText();
        if(selection.equals(newGameLabel)) {
            GameController game = buddy.getGame();
                // A running game is stopped first so startGame is not called on a game that
                // reports itself running.
                if(game.isRunning()) {
                    game.stopGame();
                }
                game.startGame();
                game.showBoard();
                startNewGame();
                return;
        }
        if(selection.equals(settingsLabel)) {
            buddy.setScreen(settingsScreen);
            return;
        }
        if(selection.equals(fileLabel)) {
            buddy.setScreen(fileScreen);
            return;
        }
        if(selection.equals(instructionsLabel)) {
            buddy.setScreen(instructionsScreen);
            return;
        }
        if(selection.equals(creditsLabel)) {
            buddy.setScreen(creditsScreen);
            return;
        }
        if(selection.equals(exitLabel)) {
            buddy.quit();
            return;
        }
    }
    
    public void startNewGame() {
        // Set here and never cleared in this class, so every later onScreenHidden shows the board.
        boardSelected = true;
        setSoftKeys(strings.getString("board"), strings.getString("select"));
    }
    
    public void onScreenHidden(WidgetScreen hiddenScreen)
    {
        if(boardSelected)
        {
            GameController game = buddy.getGame();
            game.showBoard();
        }
    }
}
