package com.vallazo.chessbuddy;

import java.io.IOException;
import java.io.InputStream;

import com.vallazo.util.SettingsStore;

/**
 * Holds the localized strings, loaded once from the resource of the chosen
 * language.
 */
public final class Localization {

	/** Singleton instance. */
	private static final Localization instance = new Localization();

	/** Resource strings. */
	private final SettingsStore strings;

	/** Indicates resources loaded. */
	private boolean loaded;

	/**
	 * Constructs the resource container, initially designated "unloaded."
	 */
	private Localization() {
		strings = new SettingsStore();
		loaded = false;
	}

	/**
	 * Obtains instance. An explicit call to {@link Localization#load(String)}
	 * is required before {@link Localization#getStrings()} is called.
	 * 
	 * @return Singleton instance.
	 */
	public static final Localization getInstance() {
		return instance;
	}

	/**
	 * Returns the localized strings. Throws runtime exception if not yet
	 * loaded.
	 * 
	 * @return Strings.
	 * @exception IllegalStateException
	 *                Resources not loaded.
	 */
	public final synchronized SettingsStore getStrings()
			throws IllegalStateException {
		if (!loaded) {
			throw new IllegalStateException();
		}
		return strings;
	}

	/**
	 * Loads localization Resource files and stores the respective values until
	 * destruction of the program. A guard is implemented to prevent concurrent
	 * method calls from affecting each other.
	 * 
	 * @param lan_code
	 *            ISO 639-1 language code.
	 * @exception IOException
	 *                If no readable resource is found at designated location.
	 */
	public final synchronized void load(final String lan_code)
			throws IOException {
		// Loads at most once, so a later call with another language has no effect.
		if (loaded) { // prevents double loading
			return;
		}
		// load localization table
		final InputStream is = getClass().getResourceAsStream(
				"/prefs/cb_localization_" + lan_code + ".txt");
		try {
			strings.load(is);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				// suppressed
			}
		}
		
		// Set only after a successful load. A failed load leaves loaded false, and getStrings
		// keeps throwing.
		loaded = true;
	}
}
