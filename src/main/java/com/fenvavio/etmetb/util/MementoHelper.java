/*
 * Reads required int and boolean entries from an IMemento and turns a missing key into an
 * IOException that names the key.
 */
package com.fenvavio.etmetb.util;

import java.io.IOException;

import org.eclipse.ui.IMemento;

//------------------------------------------------------------------------------
public class MementoHelper {
//------------------------------------------------------------------------------
  private MementoHelper() {
    // Non-instantiable class
  }

  public static int getInt (IMemento memento,String key) throws IOException {
    Integer value = memento.getInteger (key);
    // A null from the memento becomes a checked error here rather than a NullPointerException when
    // the value is unboxed.
    if(value == null)
      throw(new IOException("Unable to locate element " + key ));
    return value;
  }

  public static boolean getBoolean(IMemento memento,String key) throws IOException {
    Boolean value = memento.getBoolean(key);
    if(value == null)
      throw(new IOException("Unable to locate element " + key ));
    return value;
  }
}
