// Stand-in for the platform's key-value store service: values per context and key.
package de.gartevan.core.keyvaluestore.iface;

import java.util.Set;

public interface KeyValueStoreBF {

  Object get(String context, String key) throws StoreException;

  /** Stores String, Boolean, Integer and Long values; null removes the key. */
  void set(String context, String key, Object value) throws StoreException, ValueNotSupportedException;

  Set<String> getKeys(String context) throws StoreException;
}
