package com.vallazo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple Java SE-like Properties class for settings. A SettingsStore can only contain Strings,
 * and will convert them to the relevant types (e.g. int) when necessary. Setting the value will
 * trigger the {@link SettingsListener} if added; calling {@link #load(InputStream)} resets all of
 * the values and does not send off any notifications.
 * <p>
 * Values are read in the form name=value, one pair per line. Lines starting with '#' are ignored,
 * as are lines without a '=', with an empty name, or ending in '='.
 */
public final class SettingsStore {
  private final Hashtable values = new Hashtable();
  private final Vector listeners = new Vector();
  
  public final void addListener(SettingsListener listener) {
    listeners.addElement(listener);
  }
  
  /**
   * Listeners are called in the order they were added, once per change; the same listener added
   * twice is called twice.
   */
  protected final void notifyListeners(String key, String oldValue, String value) {
    final Enumeration en = listeners.elements();
    while(en.hasMoreElements()) {
      ((SettingsListener)en.nextElement())
        .onValueChanged(this, key, oldValue, value);
    }
  }
    
  public final String getString(String key) {
    if(key == null) throw new NullPointerException();
    return (String)values.get(key);
  }
  
  public final int getInt(String key) {
    if(key == null) throw new NullPointerException();
    String val;
    if((val = (String)values.get(key)) != null) {
      // Throws NumberFormatException if the stored text is not a decimal int.
      return Integer.parseInt(val);
    }
    // A missing key is reported as IllegalArgumentException rather than a default value.
    throw new IllegalArgumentException();
  }
    
  public final boolean getBoolean(String key) {
    if(key == null) throw new NullPointerException();
    String val;
    if((val = (String)values.get(key)) != null) {
      // Only the exact strings produced by Boolean.toString, "true" and "false", are accepted;
      // case differences throw.
      if(val.equals(new Boolean(true).toString())) return true;
      else if(val.equals(new Boolean(false).toString())) return false;
      else throw new IllegalArgumentException();
    }
    throw new IllegalArgumentException();
  }
  
  public final boolean setInt(String key, int i) {
    if(key == null) throw new NullPointerException();
    final String value = String.valueOf(i);
    String old;
    // Listeners fire only on a new key or a changed value, and the return value reports whether a
    // notification was sent. The old value is null for a new key.
    if((old = (String)values.put(key, value)) == null || !old.equals(value)) {
      notifyListeners(key, old, value);
      return true;
    }
    return false;
  }
  
  public final boolean setBoolean(String key, boolean b) {
    if(key == null) throw new NullPointerException();
    final String value = String.valueOf(b);
    String old;
    if((old = (String)values.put(key, String.valueOf(b))) == null || !old.equals(value)) {
      notifyListeners(key, old, value);
      return true;
    }
    return false;
  }
  
  public final void load(InputStream stream) throws IOException {
    if(stream == null) throw new NullPointerException();
    // Existing values are dropped before reading, and no listener is told about any loaded value.
    values.clear();
    final InputStreamReader reader = new InputStreamReader(stream);
    String line;
    while((line = readLine(reader)) != null) {
      if(line.startsWith("#")) continue; //ignore
      int index;
      if((index = line.indexOf('=')) == -1 || 
        index == 0 || index == line.length() - 1) continue;
      String name = line.substring(0, index).trim();
      String value = line.substring(index + 1, line.length()).trim();
      // A later duplicate name overwrites an earlier one.
      values.put(name, value);
    }
  }
  
  /**
   * Returns the next non-empty line, trimmed, or null at the end of the stream.
   */
  private final String readLine(InputStreamReader reader) throws IOException {
    StringBuffer buffer = new StringBuffer();
    boolean found = false;
    int read;
    char c;
    while((read = reader.read()) != -1) {
      // Both CR and LF end a line, so CRLF files work; empty lines are skipped because the loop
      // keeps reading until a character is found.
      if((c = (char)read) != '\n' && c != '\r') {
        found = true;
        buffer.append(c);
        continue;
      }
      if(found) break;
    }
    return found ? buffer.toString().trim() : null;
  }
  
  public final void save(OutputStream stream) throws IOException {
    if(stream == null) throw new NullPointerException();
    // Uses the platform default encoding, as load does, so files round-trip only on the same
    // encoding. Key order follows Hashtable iteration, not insertion order.
    OutputStreamWriter writer = new OutputStreamWriter(stream);
    String key, value;
    final Enumeration en = values.keys();
    while(en.hasMoreElements()) {
      key = (String)en.nextElement();
      value = (String)values.get(key);
      writer.write(key + "=" + value + "\n");
    }
    writer.flush();
  }
}
