package com.vallazo.chessbuddy;

import static org.junit.Assert.fail;

import com.vallazo.chessbuddy.ai.ChessPosition;
import com.vallazo.chessbuddy.ui.MainMenu;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.MessageComponent;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChessBuddy once per test JVM in MicroEmulator, headless on a 240x320 screen with the
 * record store in memory, and drives it with the phone's keys.
 */
final class MidletDriver {

    /** Key codes of MicroEmulator's default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    /** The running MIDlet. */
    private static ChessBuddy midlet;

    /** A condition waited for. */
    interface Condition {
        /**
         * An exception thrown here ends waitFor with that exception.
         */
        boolean holds() throws Exception;
    }

    private MidletDriver() {
    }

    /** Starts the MIDlet, once, and waits for the main menu. */
    static synchronized ChessBuddy start() throws Exception {
        // Only the first call starts the emulator; every later test class gets the same MIDlet and
        // its state.
        if (midlet == null) {
            // Headless.main runs on its own thread, so this one can poll the display meanwhile.
            new Thread() {
                public void run() {
                    // With the system class loader the tests and the MIDlet share classes, so
                    // singletons such as Preferences are the same objects; "memory" keeps the
                    // record store empty at each JVM start.
                    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                        "--resizableDevice", "240", "320", ChessBuddy.class.getName() });
                }
            }.start();
            // The first start may take long, hence 30 s rather than the usual 10 s.
            waitFor(new Condition() {
                public boolean holds() {
                    return current() instanceof MainMenu;
                }
            }, 30000);
            // Read only once the menu shows, when the MIDlet is surely registered.
            midlet = (ChessBuddy) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The display of the running MIDlet. */
    static DisplayAccess display() {
        // Null before the MIDlet runs or after it ends; current() then gives null and every
        // instanceof check is false.
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown. */
    static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Presses and releases keys, one after another. */
    static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            // Each key is released before the next, so no key repeats.
            display().keyReleased(keys[i]);
            // A short pause lets the MIDlet handle each key in order.
            Thread.sleep(20);
        }
    }

    /** Waits until a condition holds, failing after the timeout. */
    static void waitFor(Condition condition, long millis) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop never runs past the deadline.
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a screen of the given class is shown. */
    static Displayable waitForScreen(final Class type) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        }, 10000);
        return current();
    }

    /** Waits for a message on the shown screen and returns its text. */
    static String waitForMessage() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof WidgetScreen
                        && ((WidgetScreen) current()).getOverlay() instanceof MessageComponent;
            }
        }, 10000);
        return (String) field(((WidgetScreen) current()).getOverlay(), "text");
    }

    /** Waits until the shown screen has no overlay. */
    static void waitForNoOverlay() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // A screen that is not a WidgetScreen can have no overlay and counts as free.
                return !(current() instanceof WidgetScreen)
                        || ((WidgetScreen) current()).getOverlay() == null;
            }
        }, 10000);
    }

    /** Reads a field of an object, declared in its class or a superclass. */
    static Object field(Object object, String name) throws Exception {
        // The first class up the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The game's position. */
    static ChessPosition position() throws Exception {
        // The game holds its position in a field named "board".
        return (ChessPosition) field(midlet.getGame(), "board");
    }

    /** A localized string. */
    static String text(String key) {
        return Localization.getInstance().getStrings().getString(key);
    }

    /** Selects entry index of the shown menu list and fires it. */
    static void choose(int index) throws InterruptedException {
        // Six presses of UP bring the focus to the first entry from any index up to 6, as long as
        // UP stops at the first entry.
        press(UP, UP, UP, UP, UP, UP);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Brings the main menu back with the left soft key, from the board or a menu. */
    static void toMenu() throws Exception {
        // At most four presses, each after any overlay is gone, with 300 ms for the screen to
        // change.
        for (int i = 0; i < 4 && !(current() instanceof MainMenu); i++) {
            waitForNoOverlay();
            press(SOFT_LEFT);
            Thread.sleep(300);
        }
        // Fails after 10 s if four presses did not reach the menu.
        waitForScreen(MainMenu.class);
    }

    /** Waits until the computer has answered and a game runs with the player to move. */
    static void waitForPlayer() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Only waits until no search runs, for up to 30 s.
                return !midlet.getGame().isThinking();
            }
        }, 30000);
    }
}
