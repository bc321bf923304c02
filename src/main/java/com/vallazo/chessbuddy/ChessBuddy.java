package com.vallazo.chessbuddy;

import com.vallazo.chessbuddy.ai.Level;
import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.chessbuddy.ui.MainMenu;
import com.vallazo.chessbuddy.ui.SplashCanvas;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 * 
 */
public class ChessBuddy extends MIDlet {

	/** The MIDlet's context. */
	private Display display;

	/** The splash screen. Set to <code>null</code> after first use. */
	private SplashCanvas splashScreen;

	/** MIDlet's main menu. */
	private MainMenu menuScreen;

	/** Controller. */
	private GameController game;

	/**
	 * Indicates whether this is the first run; the first call of
	 * <code>startApp()</code> is in fact the constructor.
	 */
	private volatile boolean firstRun = true;

	/** Indicates that initialization has finished. */
	private volatile boolean ready = false;

	/**
	 * Creates the interface and game objects. Also loads localization. Performs
	 * initialization with respect to language which must stay in synch across
	 * the application. 
	 * 
	 * @exception IOException
	 *                Thrown on resource load problems, upon which this method
	 *                won't be run any further but terminate entirely.
	 */
	private final void initialize() throws IOException {
		// get user preferences
		final Preferences prefs = Preferences.getInstance();
		// Loads stored preferences first, because the language choice and the sound setting below
		// read from them.
		prefs.load();

		// handle language detection and loading
		// /////////////////////////////////////

		final String lancode = chooseLanguage(prefs);
		// load localization resources based on chosen language
		final Localization loc = Localization.getInstance();
		// Localization holds its strings only once loaded; Level labels and the GameController
		// constructor both call getStrings(), so this load must come before them.
		loc.load(lancode);

		// handle sound
		// ////////////
		final SoundPlayer sound = SoundPlayer.getInstance();
		final SettingsStore userPrefs = prefs.getUserPrefs();
		// Registered as a listener so that later changes to "sound" reach the player; the direct
		// call below sets the value at startup.
		userPrefs.addListener(sound);
		sound.setEnabled(userPrefs.getBoolean("sound"));

		// load AI objects and other heavy stuff ////////////////////////

		Level.loadLabels(loc.getStrings());
		// Collects garbage between the large allocations, so that each one starts with as much
		// free heap as the device can give.
		System.gc();
		game = new GameController(this); // memory heavyweight
		System.gc();
		menuScreen = new MainMenu(this); // memory heavyweight
		System.gc();
		// The splash screen needs the menu, so the menu must be built first.
		splashScreen = new SplashCanvas(display, menuScreen);
	}

	/**
	 * Selects the language that the GUI/text is loaded in. Works based on user
	 * preferences, with English set if there <code>microedition.locale</code>
	 * does not specify an available/valid language.
	 * 
	 * @param prefs
	 *            Preferences.
	 * @return ISO-639-1 language code.
	 */
	private final String chooseLanguage(final Preferences prefs) {
		int langid;
		final SettingsStore systemPrefs = prefs.getSystemPrefs();
		final SettingsStore userPrefs = prefs.getUserPrefs();
		// A stored "language" of 0 means no language was saved yet; any other value is a 1-based
		// index into the "lan_code_N" entries.
		if ((langid = userPrefs.getInt("language")) == 0) { // user's first time
			// use system locale, fall back to "en"
			String lancode;
			final String syslocale = System
					.getProperty("microedition.locale");
			if (syslocale == null) { // undetermined
				lancode = "en";
			} else { // take the language part of the locale
				try {
					// Takes the first two characters as the language code, for example "de-DE"
					// gives "de". A locale shorter than two characters throws and falls back to
					// "en".
					lancode = syslocale.substring(0, 2);
				} catch (IndexOutOfBoundsException ioobe) {
					// locale too short
					lancode = "en";
				}
			}
			// loop through available languages until a match is found
			final int langNum = systemPrefs.getInt("languages_available");
			// The available codes are numbered from 1 to "languages_available". If nothing
			// matches, "en" is stored as index 1, so the entry "lan_code_1" must be English.
			boolean na = true;
			int i = 1;
			for (; i <= langNum; ++i) {
				final String llc = systemPrefs.getString("lan_code_" + i);
				if (llc.equals(lancode)) {
					na = false;
					break;
				}
			}
			// set user prefs, "en" if the language is not available
			if (na) {
				lancode = "en";
				langid = 1;
			} else {
				langid = i;
			}
			// Saves the choice, so later starts skip detection and read "lan_code_N" directly.
			userPrefs.setInt("language", langid);
			try {
				prefs.save();
			} catch (IOException ioe) {
				// kept for this run only
			}
			return lancode;
		} else { // get available/saved language
			return systemPrefs.getString("lan_code_" + langid);
		}
	}

	/**
	 * Shows a startup error written in English. Non-localized exceptional mode.
	 * 
	 * @param errorMessage
	 *            Message to show.
	 */
	public final void showStartupError(final String errorMessage) {
		// Kept in English on purpose, because localization may be the part that failed to load.
		final String message = "ChessBuddy unfortunately couldn't be started: "
				+ errorMessage
				+ ". Go to support.example for more information.";
		final Form form = new Form(errorMessage);
		form.append(new StringItem(null, message));
		display.setCurrent(form);
	}

	/**
	 * Shows the given screen.
	 * 
	 * @param screen
	 *            Screen to set active.
	 */
	public final void setScreen(final Displayable screen) {
		display.setCurrent(screen);
	}

	/**
	 * Updates main menu when called for.
	 */
	public final void refreshMenu() {
		menuScreen.startNewGame();
	}

	/**
	 * Returns the display.
	 * 
	 * @return The display.
	 */
	public final Display getDisplay() {
		return display;
	}

	/**
	 * Makes main menu display.
	 */
	public final void showMenu() {
		display.setCurrent(menuScreen);
	}

	/**
	 * Returns the game controller.
	 * 
	 * @return Game controller.
	 */
	public final GameController getGame() {
		return game;
	}

	/**
	 * Terminates the app in case of fatal error or on exit.
	 */
	public final void quit() {
		notifyDestroyed();
	}

	/**
	 * Called on start and resume. Bootstraps the interface and game objects.
	 */
	public final void startApp() {
		// grab display if it hasn't been set yet
		display = Display.getDisplay(this);

		// run program, or resume
		if (firstRun) {
			// Cleared before the thread starts, so a later resume never runs initialization again.
			firstRun = false;

			// while remaining objects load, a simple canvas is used to show
			display.setCurrent(new Canvas() {
				{
					// The anonymous Canvas shows the wait image only while the setup thread runs.
					// A missing image leaves a plain black screen.
					setFullScreenMode(true);
				}

				/** Downtime canvas. */
				private Image image;
				{
					try {
						image = Image.createImage("/images/pleasewait.png");
					} catch (IOException ioe) {
						// suppressed, the image is optional
					}
				}

				/**
				 * Paints the "please wait" image centred on a black background.
				 */
				public final void paint(final Graphics g_) {
					g_.setColor(0x000000);
					g_.fillRect(0, 0, getWidth(), getHeight());
					if (image != null) {
						final int imageWidth = image.getWidth();
						final int imageHeight = image.getHeight();
						// Centres the image. For example a 240x320 screen and a 100x50 image give
						// x = 70 and y = 135.
						final int imageX = getWidth() / 2 - imageWidth / 2;
						final int imageY = getHeight() / 2 - imageHeight / 2;
						g_.drawImage(image, imageX, imageY, Graphics.TOP
								| Graphics.LEFT);
					}
				}
			});

			// go
			new Thread() {
				/**
				 * Creates screens.
				 */
				public final void run() {
					String errorMessage = null;
					try {
						// Runs off the lifecycle thread, so startApp returns quickly while the
						// heavy objects load.
						initialize();
					} catch (OutOfMemoryError oome) {
						// deallocate heavy objects for garbage collector
						menuScreen = null;
						game = null;
						splashScreen = null;
						errorMessage = "Not enough memory";
					} catch (IOException ioe) {
						errorMessage = "Image problem";
					} catch (Exception e) {
						errorMessage = "Serious problem";
					}
					if (errorMessage != null) {
						showStartupError(errorMessage);
					} else { // displays splash screen with animator thread
						display.setCurrent(splashScreen);

						splashScreen.startAnimation();
						// Drops the splash reference after use; the screen keeps running through
						// its own animation.
						splashScreen = null; // sync view
						// Set last, so pause and resume only reach the game once it is fully
						// built. Until then they do nothing.
						ready = true; // finalize, enable view
					}
				}
			}.start(); // setup thread - loads objects while the canvas shows
		} else if (ready) {
			// resume paused game
			game.resume();
		}
	}

	/**
	 * Called on pause. Pauses game.
	 */
	public final void pauseApp() {
		// Before setup finishes, game may still be null.
		if (ready) {
			// pause running game
			game.pause();
		}
	}

	/**
	 * Destroys app. Nothing needs to be released, hence nothing happens.
	 */
	public final void destroyApp(final boolean unconditional) {
		// nothing to release
	}
}
