package com.vallazo.chessbuddy;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import com.vallazo.util.SettingsListener;
import com.vallazo.util.SettingsStore;

/**
 * The sound player takes a MIDI file on every call of
 * {@link #play(String, String)}.
 */
public final class SoundPlayer implements SettingsListener {

	/** Instance. */
	private static final SoundPlayer instance = new SoundPlayer();

	/** Stream. */
	private InputStream stream;

	/** Player. */
	private Player player;

	/** Sound is enabled/disabled. */
	private volatile boolean enabled;

	/**
	 * Creates player with no player associated. Private to prevent direct
	 * instantiation.
	 */
	private SoundPlayer() {
		// no action required
	}

	/**
	 * Obtains instance.
	 * 
	 * @return Reference to the class instance.
	 */
	public static final SoundPlayer getInstance() {
		return instance;
	}

	/** Toggles sound on/off. */
	public final void setEnabled(final boolean set) {
		enabled = set;
	}

	/**
	 * Plays the given MIDI resource.
	 * 
	 * @param resourcePath
	 *            Absolute resource path. For example a file "/sounds/blib.mid"
	 *            lies in the "sounds/" folder on the package root, therefore
	 *            the path "/sounds/blib.mid" is specified.
	 * @param mimeType
	 *            MIME type of the resource.
	 */
	public final synchronized void play(final String resourcePath,
			final String mimeType) {
		// Checked while holding the lock, so a disable arriving between plays takes effect at the
		// next call.
		if (!enabled) {
			return;
		}
		// Only one sound plays at a time: the previous player is stopped and always closed before
		// a new one is created.
		if (this.player != null) {
			// stop any running sound
			try {
				if (this.player.getState() != Player.CLOSED) {
					this.player.stop();
				}
			} catch (MediaException ex) { // suppressed
			} finally {
				this.player.close();
			}
		}
		if (stream != null) {
			// stop any open streams
			try {
				stream.close();
			} catch (IOException ioex) {
				// suppressed
			}
		}
		try {
			// The previous stream was closed above and is replaced here. A player that fails
			// leaves its stream closed and the field still set, and the next call closes it again.
			stream = getClass().getResourceAsStream(resourcePath);
			this.player = Manager.createPlayer(stream, mimeType);
			this.player.start();
		} catch (IOException ioe) { // invalid resourcePath
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe1) {
					// suppressed
				}
			}
		} catch (MediaException me) { // mimeType not supported
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe1) {
					// suppressed
				}
			}
		}
	}

	/**
	 * Updates sound settings. When set to disabled, this method first stops the
	 * player.
	 * 
	 * @param from
	 *            Settings store. It is already updated on method call.
	 * @param key
	 *            Setting that is being changed.
	 * @param oldValue
	 *            Old value.
	 * @param newValue
	 *            New value.
	 */
	public final synchronized void onValueChanged(final SettingsStore from,
			final String key, final String oldValue, final String newValue) {
		// One store reports every key, so all keys except "sound" are ignored.
		if (!key.equals("sound")) {
			return;
		}
		// new value
		if (newValue.equals(new Boolean(true).toString())) {
			// enable sound
			this.enabled = true;
		} else {
			// disable sound
			this.enabled = false;
			if (this.player != null) {
				// stop any running sound
				try {
					// An already closed player returns early, because a second close is not
					// needed.
					if (this.player.getState() == Player.CLOSED) {
						return;
					}
					this.player.stop();
				} catch (MediaException me) {
					// player stopped
				} finally {
					this.player.close();
				}
			}
		}
	}
}
