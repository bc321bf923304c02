/*
 * Keeps two settings stores, user and system, in a single shared instance. load() must succeed
 * before the getters or save() are used; until then they throw IllegalStateException. User
 * settings come from record 1 of the rsuser record store, or from bundled defaults when that store
 * can't be opened. System settings are read from a bundled resource on each load. save() writes
 * only the user settings back to record 1.
 */
package com.vallazo.chessbuddy.rms;

import com.vallazo.util.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Preferences {

    private static final Preferences instance = new Preferences();

    private final SettingsStore userPrefs;

    private final SettingsStore systemPrefs;

    /**
     * Set only at the end of a load() that completes without throwing.
     */
    private boolean loaded = false;

    private Preferences() {
        this.userPrefs = new SettingsStore();
        this.systemPrefs = new SettingsStore();
    }

    public static final Preferences getInstance() {
        return instance;
    }

    public final synchronized SettingsStore getUserPrefs()
            throws IllegalStateException {
        if (!loaded) {
            throw new IllegalStateException();
        } else {
            return this.userPrefs;
        }
    }

    public final synchronized SettingsStore getSystemPrefs()
            throws IllegalStateException {
        if (!loaded) {
            throw new IllegalStateException();
        } else {
            return this.systemPrefs;
        }
    }

    public final synchronized void load() throws IOException {
        InputStream in = null;
        RecordStore rs = null;
        try {
            // Opening with createIfNecessary false makes a missing store throw a
            // RecordStoreException, which leads to the fallback below.
            rs = RecordStore.openRecordStore("rsuser", false);
            // Record 1 is the record that save() adds or overwrites.
            byte[] rawBytes = rs.getRecord(1);
            in = new ByteArrayInputStream(rawBytes);

        } catch (RecordStoreException e) {
            // no stored user prefs available;
            // have to use default values from resources
            in = getClass().getResourceAsStream("/prefs/cb_user_prefs.txt");

        } finally {
            try {
                // rs is still null when opening failed, so there is nothing to close.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                // ignore
            }
        }

        // User settings are loaded first, from whichever stream the block above chose. The same
        // variable is then reused for the system resource, so the finally block closes whichever
        // stream is open at that point.
        try {
            // load user prefs
            this.userPrefs.load(in);
            // The stream used for user preferences is closed before it is replaced; the one for
            // system preferences is closed below.
            in.close();

            // load system prefs
            in = getClass().getResourceAsStream("/prefs/cb_system_prefs.txt");
            this.systemPrefs.load(in);

        } finally {
            // close the current stream
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }

        }

        // Reached only when both loads succeed. An exception leaves loaded as it was.
        loaded = true;
    }

    public final synchronized void save() throws IOException,
            IllegalStateException {
        if (!loaded) {
            throw new IllegalStateException();
        }

        // copy user prefs to a byte[] in memory
        byte[] bytes = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            this.userPrefs.save(bout);
            bytes = bout.toByteArray();
        } finally {
            try {
                bout.close();
            } catch (IOException e) {
                // ignore
            }
        }

        // store in RMS
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rsuser", true);
            // In a new store the first added record gets ID 1, the ID that load() reads and that
            // setRecord updates below.
            if (rs.getNumRecords() == 0) {
                // first record
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }

        } catch (RecordStoreException e) {
            // Any record store failure is reported as a plain IOException with no cause attached.
            throw new IOException();

        } finally {
            // close the record store
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                // ignore
            }
        }
    }



}
