package com.vallazo.util;

/**
 * Allows listening for changes in a {@link SettingsStore}. The method {@link
 * #onValueChanged(SettingsStore, String, String, String)} is called when the value is changed in a
 * SettingsStore.
 */
public interface SettingsListener {

  /**
   * Called when the value associated with the given key in the SettingsStore is changed.
   * @param store the store whose key has changed.
   * @param key the key that was changed in the store.
   * @param oldValue the old, replaced value.
   * @param newValue the new value.
   * @see SettingsStore#setInt(String, int)
   * @see SettingsStore#setBoolean(String, boolean)
   */
  public void onValueChanged(SettingsStore store, String key, String oldValue, String newValue);
}
