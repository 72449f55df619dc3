// Stand-in for the user relations repository: directed relations between identifiers, in memory.
package de.gartevan.userrelations.repositoryapi.iface;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemoryRepository implements RepositoryBF {

  private final Map<String, Set<String>> relations = new HashMap<>();

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public synchronized void addRelation(final String from, final String to) throws WriteException {
    if (from.equals(to)) {
      throw new WriteException("A relation needs two parties: " + from);
    }
    this.relations.computeIfAbsent(from, id -> new LinkedHashSet<>()).add(to);
  }

  @Override
  public synchronized void removeRelation(final String from, final String to) {
    this.relations.getOrDefault(from, new LinkedHashSet<>()).remove(to);
  }

  public synchronized Set<String> getRelations(final String from) {
    return new LinkedHashSet<>(this.relations.getOrDefault(from, new LinkedHashSet<>()));
  }
}
