// Stand-in for the key-value store's error on a value type it cannot store.
package de.gartevan.core.keyvaluestore.iface;

public class ValueNotSupportedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ValueNotSupportedException(final String message) {
    super(message);
  }
}
