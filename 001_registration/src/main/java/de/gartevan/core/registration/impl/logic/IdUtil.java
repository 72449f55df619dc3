/*
 * Saves and loads arrays of long ids as a single comma-separated string under the
 * "core.registration" context of a key-value store. For example, {3, 17, 42} is stored as
 * "3,17,42", and read returns it as the same array.
 */
package de.gartevan.core.registration.impl.logic;

import de.gartevan.core.keyvaluestore.iface.KeyValueStoreBF;
import de.gartevan.core.keyvaluestore.iface.StoreException;
import de.gartevan.core.keyvaluestore.iface.ValueNotSupportedException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class IdUtil {

  public static long[] read(final KeyValueStoreBF store, final String key) throws StoreException {
    // The cast fails with a ClassCastException if a non-String value is stored under the key.
    final String idString = (String) store.get("core.registration", key);

    if (!StringUtils.isEmpty(idString)) {
      final String[] idStringArray = idString.split(",");
      final long[] idLongArray = new long[idStringArray.length];

      for (int i = 0; i < idStringArray.length; i++) {
        // An entry that is not a number, including a blank one, throws NumberFormatException.
        idLongArray[i] = Long.parseLong(idStringArray[i]);
      }

      return idLongArray;
    }

    // Both a missing value and an empty string give an empty array rather than null.
    return new long[0];
  }


  public static void write(final KeyValueStoreBF store, final String key, final long[] ids)
      throws StoreException, ValueNotSupportedException {
    final Long[] idsAsObject = ArrayUtils.toObject(ids);
    final String idString = StringUtils.join(idsAsObject, ",");
    store.set("core.registration", key, idString);
  }
}
