/*
 * Presents five settings, each a label above a choice field: game level, player colour, sound,
 * board skin and language. The constructor takes sizes from the passed store, row positions and
 * option counts from the system preferences, and current values from the user preferences, which
 * loadSettings maps onto the fields. On either screen callback a background thread copies the
 * choices back into the user preferences, shows a notice when board skin or language changed and
 * returns to the parent screen; only onScreenShown also calls prefs.save().
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ChessBuddy;
import com.vallazo.chessbuddy.Localization;
import com.vallazo.chessbuddy.ai.Level;
import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.ui.Color;
import com.vallazo.ui.FramedScreen;
import com.vallazo.ui.ScreenListener;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.ChoiceField;
import com.vallazo.ui.widgets.EditableLabel;
import com.vallazo.util.SettingsStore;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

final class SettingsMenu extends FramedScreen implements ScreenListener
{
    private Preferences prefs;
    private Displayable parentScreen;
    private ChessBuddy buddy;
    private SettingsStore strings;
    /**
     * System preferences: per-row positions, the number of board skins and languages, and the
     * language names.
     */
    private SettingsStore settings;
    /**
     * User preferences holding the chosen values, with level, board colour and language stored
     * 1-based.
     */
    private SettingsStore preferences;
    /**
     * Label size and choice size shared by every row, read once in the constructor.
     */
    private int fullWidth;
    private int fullHeight;
    private int cellWidth;
    private int cellHeight;

    private ChoiceField levelChoice;
    private ChoiceField soundChoice;
    private ChoiceField playerColorChoice;
    private ChoiceField  boardColorChoice;
    private ChoiceField languageChoice;
    
    private EditableLabel levelLabel;
    private EditableLabel soundLabel;
    private EditableLabel colorLabel;
    private EditableLabel boardLabel;
    private EditableLabel languageLabel;
    
    private String onLabel;
    private String offLabel;
    
    private String whiteLabel;
    private String blackLabel;    
    /**
     * Raised by saveSettings when either the board colour or language setInt returns true; only
     * the onScreenShown path clears it.
     */
    private boolean settingsChanged = false;

    
    public SettingsMenu(SettingsStore settingsStore, ChessBuddy buddy, Displayable parentScreen) throws IOException
    {
        // The settingsStore argument passes through to super and supplies the layout sizes.
        super(settingsStore);
        if(buddy == null || parentScreen == null)
            throw new NullPointerException();
        this.buddy = buddy;
        this.parentScreen = parentScreen;
        
        // Localization
        this.strings = Localization.getInstance().getStrings();        
        this.onLabel = strings.getString("on");
        this.offLabel = strings.getString("off");
        this.whiteLabel = strings.getString("white");
        this.blackLabel = strings.getString("black");
        
        // Preferences
        this.prefs = Preferences.getInstance();
        // Both stores must be set before layoutWidgets, which reads row positions, option counts
        // and saved values from them.
        this.preferences = this.prefs.getUserPrefs();
        this.settings = this.prefs.getSystemPrefs();

        // GUI setup
        setSoftKeys(strings.getString("back"), strings.getString("save"));
        setListener(this);
        setTitle(strings.getString("settings"));
        
        // Read before layoutWidgets, which passes these sizes to every row.
        this.fullWidth = settingsStore.getInt("settingsmenu_fwidth");
        this.fullHeight = settingsStore.getInt("settingsmenu_fheight");
        this.cellWidth = settingsStore.getInt("settingsmenu_cwidth");
        this.cellHeight = settingsStore.getInt("settingsmenu_cheight");
        
        this.levelLabel = new EditableLabel();
        this.colorLabel = new EditableLabel();
        this.soundLabel = new EditableLabel();
        this.boardLabel = new EditableLabel();
        this.languageLabel = new EditableLabel();
        
        this.levelChoice = new ChoiceField(Color.white);
        this.playerColorChoice = new ChoiceField(Color.white);
        this.soundChoice = new ChoiceField(Color.white);
        this.boardColorChoice = new ChoiceField(Color.white);
        this.languageChoice = new ChoiceField(Color.white);
        
        layoutWidgets();
        
        updateFocus();
    }

    
    private final void layoutWidgets()
    {
        // Row numbers 1 to 5 pick the settingsmenu_bx_N and settingsmenu_by_N entries.
        layoutRow(levelLabel, levelChoice, 1);
        layoutRow(colorLabel, playerColorChoice, 2);
        layoutRow(soundLabel, soundChoice, 3);
        layoutRow(boardLabel, boardColorChoice, 4);
        layoutRow(languageLabel, languageChoice, 5);
        
        // Labels are added before the choice fields, and each choice needs its options before
        // loadSettings can select one.
        setupLabels();
        populateOptions();
        loadSettings();
    }
    
    private final void setupLabels()
    {
        levelLabel.setVisible(false);
        colorLabel.setVisible(false);
        soundLabel.setVisible(false);
        boardLabel.setVisible(false);
        languageLabel.setVisible(false);
        
        // Set label styles
        levelLabel.setStyle(1);
        colorLabel.setStyle(1);
        soundLabel.setStyle(1);
        boardLabel.setStyle(1);
        languageLabel.setStyle(1);
        
        // Set label text
        levelLabel.setText(strings.getString("level"));
        colorLabel.setText(strings.getString("pcolor"));
        soundLabel.setText(strings.getString("snd"));
        boardLabel.setText(strings.getString("bskin"));
        languageLabel.setText(strings.getString("language"));
        
        // Add labels to screen
        addWidget(levelLabel);
        addWidget(colorLabel);
        addWidget(soundLabel);
        addWidget(boardLabel);
        addWidget(languageLabel);
    }
    
    private final void populateOptions()
    {
        // Level options
        Enumeration levels = Level.enumerate();
        // Levels are added in enumeration order, and the stored level N maps to index N - 1, so
        // that order must match the level numbers.
        while(levels.hasMoreElements())
        {
            Level level = (Level)levels.nextElement();
            levelChoice.addItem(level.toString());
        }
        
        // Sound options
        soundChoice.addItem(onLabel);
        soundChoice.addItem(offLabel);
        
        // Player color options
        playerColorChoice.addItem(whiteLabel);
        playerColorChoice.addItem(blackLabel);
        
        // Board skin options
        int boardSkins = settings.getInt("board_colors_available");
        // Skin names come from the localized strings skin1 to skinN, N being the system count; a
        // count of 0 leaves the field empty.
        for(int i = 1; i <= boardSkins; i++)
        {
            boardColorChoice.addItem(strings.getString("skin" + i));
        }
        
        int languages = settings.getInt("languages_available");
        for(int i = 1; i <= languages; i++)
        {
            // Language names are read from the system store, not from the localized strings.
            languageChoice.addItem(settings.getString("language_" + i));
        }
        
        addWidget(levelChoice);
        addWidget(playerColorChoice);
        addWidget(soundChoice);
        addWidget(boardColorChoice);
        addWidget(languageChoice);
    }
    
    private final void loadSettings()
    {
        // Game level
        int level = preferences.getInt("level");
        // Stored values are 1-based: a saved level of 3 selects index 2.
        levelChoice.setSelectedIndex(level - 1);
        
        // Sound
        boolean sound = preferences.getBoolean("sound");
        if(sound)
        {
            soundChoice.setSelectedItem(onLabel);
        }
        else
        {
            soundChoice.setSelectedItem(offLabel);
        }
        
        // Player color
        boolean color = preferences.getBoolean("playercolor");
        // true is white and false is black, the same mapping saveSettings writes back.
        if(color)
        {
            playerColorChoice.setSelectedItem(whiteLabel);
        }
        else
        {
            playerColorChoice.setSelectedItem(blackLabel);
        }
        
        // Board color
        int boardSkin = preferences.getInt("boardcolor");
        boardColorChoice.setSelectedIndex(boardSkin - 1);
        
        // Language
        int language = preferences.getInt("language");
        languageChoice.setSelectedIndex(language - 1);
    }
    private final void layoutRow(EditableLabel label, ChoiceField choice, int row)
    {
        int x = settings.getInt("settingsmenu_bx_" + row);
        int y = settings.getInt("settingsmenu_by_" + row);
        // The label sits 1 px right of the row origin and the choice below it with a 4 px gap:
        // with bx 5, by 20 and fullHeight 14, the label is at (6, 20) and the choice at (5, 38).
        label.setBounds(x + 1, y, fullWidth, fullHeight);
        choice.setBounds(x, y + fullHeight + 4, cellWidth, cellHeight);
    }
    
    private final void saveSettings()
    {
        // Game level
        int level = levelChoice.getSelectedIndex();
        preferences.setInt("level", level + 1);
        
        // Sound
        String sound = soundChoice.getSelectedItem();
        // Sound is stored as on only when the selected item equals the on label; any other item
        // stores false.
        if(sound.equals(onLabel))
        {
            preferences.setBoolean("sound", true);
        }
        else
        {
            preferences.setBoolean("sound", false);
        }
        
        // Player color
        String playerColor = playerColorChoice.getSelectedItem();
        if(playerColor.equals(whiteLabel))
        {
            preferences.setBoolean("playercolor", true);
        }
        else
        {
            preferences.setBoolean("playercolor", false);
        }
        
        // Board color
        int boardColor = boardColorChoice.getSelectedIndex();
        // The results of these two setInt calls alone decide the update notice; level, sound and
        // colour changes never raise the flag.
        boolean boardColorChanged = preferences.setInt("boardcolor", boardColor + 1);
        
        // Language
        int language = languageChoice.getSelectedIndex();
        boolean languageChanged = preferences.setInt("language", language + 1);
        
        // Figure out if we need to update
        if(languageChanged || boardColorChanged)
        {
            this.settingsChanged = true;
        }
    }

    public void onScreenShown(WidgetScreen screen)
    {
        // The work runs on a new thread so the three-second pause does not hold up the thread that
        // delivered this callback.
        new Thread()
        {
            public final void run()
            {
                saveSettings();
                if(settingsChanged)
                {
                    // The notice lasts 3500 ms while the thread waits 3000 ms before saving and
                    // leaving; an interrupt only shortens the wait.
                    showMessage(strings.getString("updating"), 
                        strings.getString("updatingsv"), 3500);
                    settingsChanged = false;
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                try
                {
                    // If saving throws, an error message is shown and setScreen is skipped, so the
                    // user stays on this screen.
                    prefs.save();
                    buddy.setScreen(parentScreen);
                }
                catch(IOException e)
                {
                    showMessage(strings.getString("errors"), 
                        strings.getString("errors2"), 3500);
                }
            }
        }.start();
    }    
    
    public void onScreenHidden(WidgetScreen screen)
    {
        new Thread()
        {
            public final void run() {
                // Copies the choices into the user preferences without calling prefs.save(), and
                // leaves settingsChanged set after the notice.
                saveSettings();
                if(settingsChanged)
                {
                    showMessage(strings.getString("updating"), 
                        strings.getString("updatingns"), 3500);
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                buddy.setScreen(parentScreen);
            }
        }.start();
    }
}
