/*
 * Checks the first start under a German locale, two menu screens and the exit, in name order. The
 * exit ends the shared MIDlet, so it must come last. The locale is set before start(), which
 * launches the emulator only when no earlier test class in the JVM has, so the German start is
 * seen only when this class runs first.
 */
package com.vallazo.chessbuddy;

import static com.vallazo.chessbuddy.MidletDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.chessbuddy.ui.ConfirmScreen;
import com.vallazo.chessbuddy.ui.InstructionsMenu;
import com.vallazo.chessbuddy.ui.MainMenu;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start in a German locale, the instructions, the credits and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {

    private static ChessBuddy midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Read by the MIDlet at its first start to pick the language.
        System.setProperty("microedition.locale", "de-DE");
        midlet = start();
    }

    @Test
    public void a_startReachesTheMenuInTheLocalesLanguage() throws Exception {
        assertEquals(MainMenu.class, current().getClass());
        // Language 2 is the one the German locale selected, as the German text in the next
        // assertion confirms.
        assertEquals(2, Preferences.getInstance().getUserPrefs().getInt("language"));
        assertEquals("Neues Spiel", text("newgame"));
        // stored, so the next start reads it instead of the locale
        Preferences.getInstance().load();
        assertEquals(2, Preferences.getInstance().getUserPrefs().getInt("language"));
    }

    @Test
    public void b_instructionTopicOpensAndBackReturns() throws Exception {
        toMenu();
        // Entry 3 opens the instructions, whose entry 2 is the castling topic, shown in a
        // ConfirmScreen.
        choose(3);
        waitForScreen(InstructionsMenu.class);
        choose(2);
        ConfirmScreen topic = (ConfirmScreen) waitForScreen(ConfirmScreen.class);
        // The topic's text is held in the messageBox's text field, read by reflection.
        assertEquals(text("castlingtxt"), field(field(topic, "messageBox"), "text"));
        press(SOFT_LEFT);
        waitForScreen(InstructionsMenu.class);
    }

    @Test
    public void c_creditsOpen() throws Exception {
        toMenu();
        // Entry 4 opens the credits, also shown in a ConfirmScreen.
        choose(4);
        ConfirmScreen credits = (ConfirmScreen) waitForScreen(ConfirmScreen.class);
        assertEquals(text("creditstxt"), field(field(credits, "messageBox"), "text"));
        press(SOFT_LEFT);
        waitForScreen(MainMenu.class);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        toMenu();
        // Entry 5 exits; after that the bridge no longer returns this MIDlet as current.
        choose(5);
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
