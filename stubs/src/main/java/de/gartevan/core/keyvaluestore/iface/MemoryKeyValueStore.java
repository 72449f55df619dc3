// Stand-in for the platform's key-value store: keeps the values in memory.
package de.gartevan.core.keyvaluestore.iface;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryKeyValueStore implements KeyValueStoreBF {

  private final Map<String, Map<String, Object>> contexts = new ConcurrentHashMap<>();

  @Override
  public Object get(final String context, final String key) {
    final Map<String, Object> values = this.contexts.get(context);
    return values == null ? null : values.get(key);
  }

  @Override
  public void set(final String context, final String key, final Object value) throws ValueNotSupportedException {
    final Map<String, Object> values = this.contexts.computeIfAbsent(context, name -> new ConcurrentHashMap<>());
    if (value == null) {
      values.remove(key);
    } else if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long) {
      values.put(key, value);
    } else {
      throw new ValueNotSupportedException("Unsupported value type " + value.getClass().getName() + " for " + key);
    }
  }

  @Override
  public Set<String> getKeys(final String context) {
    final Map<String, Object> values = this.contexts.get(context);
    return values == null ? new TreeSet<>() : new TreeSet<>(values.keySet());
  }
}
