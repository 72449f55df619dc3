// Stand-in for the key-value store's error.
package de.gartevan.core.keyvaluestore.iface;

public class StoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public StoreException(final String message) {
    super(message);
  }
}
