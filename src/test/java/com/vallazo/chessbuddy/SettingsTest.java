/*
 * Changes settings through the settings screen of the shared MIDlet, then checks both the live
 * objects and the preference store. Preferences.load re-reads what was stored. A value that
 * survives load was therefore saved, and one that reverts was applied in memory only. openSettings
 * returns to the main menu first, so each test starts from the same screen.
 */
package com.vallazo.chessbuddy;

import static com.vallazo.chessbuddy.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallazo.chessbuddy.ai.SearchEngine;
import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.chessbuddy.ui.MainMenu;
import com.vallazo.util.SettingsStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings screen: Save applies and stores, Back applies for this run only.
 */
public class SettingsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    /** Opens the settings and moves the focus to the row-th setting (0 level ... 4 language). */
    private static void openSettings(int row) throws Exception {
        toMenu();
        // Entry 1 of the main menu opens the settings screen, whose class is looked up by name.
        choose(1);
        waitForScreen(Class.forName("com.vallazo.chessbuddy.ui.SettingsMenu"));
        waitForNoOverlay();
        // There are five rows, 0 to 4, so four LEFT presses bring the focus to row 0 whatever row
        // had it; each RIGHT then moves one row on.
        press(LEFT, LEFT, LEFT, LEFT);
        for (int i = 0; i < row; i++) {
            press(RIGHT);
        }
    }

    /** Picks the next option of the focused setting. */
    private static void nextOption() throws Exception {
        // DOWN moves to the next entry of the opened option list and FIRE picks it.
        press(DOWN, FIRE);
        waitForNoOverlay();
    }

    @Test
    public void saveStoresTheLevelAndTheEngineTakesIt() throws Exception {
        openSettings(0);
        nextOption();
        press(SOFT_RIGHT);
        waitForScreen(MainMenu.class);
        // The engine is read from the controller to show the new level was applied at once: one
        // step on gives depth 3.
        SearchEngine engine = (SearchEngine) field(start().getGame(), "engine");
        assertEquals(3, engine.getLevel().getDepth());
        // the next start reads the stored preferences
        SettingsStore prefs = Preferences.getInstance().getUserPrefs();
        // Overwriting level in memory and then loading shows that the 3 came back from the store,
        // not from memory.
        prefs.setInt("level", 1);
        Preferences.getInstance().load();
        assertEquals(3, prefs.getInt("level"));
    }

    @Test
    public void backSilencesTheSoundForThisRunOnly() throws Exception {
        openSettings(2);
        nextOption();
        // Back applies the change for this run: the sound player and the in-memory preference are
        // both off.
        press(SOFT_LEFT);
        waitForScreen(MainMenu.class);
        SoundPlayer sound = SoundPlayer.getInstance();
        assertFalse(((Boolean) field(sound, "enabled")).booleanValue());
        assertFalse(Preferences.getInstance().getUserPrefs().getBoolean("sound"));
        // Loading restores true, so Back did not store the change.
        Preferences.getInstance().load();
        assertTrue(Preferences.getInstance().getUserPrefs().getBoolean("sound"));
    }

    @Test
    public void newSkinShowsTheUpdatingMessage() throws Exception {
        openSettings(3);
        nextOption();
        press(SOFT_RIGHT);
        // Saving a new board colour shows the updating message first, then returns to the main
        // menu.
        assertEquals(text("updatingsv"), waitForMessage());
        waitForScreen(MainMenu.class);
        assertEquals(2, Preferences.getInstance().getUserPrefs().getInt("boardcolor"));
    }
}
