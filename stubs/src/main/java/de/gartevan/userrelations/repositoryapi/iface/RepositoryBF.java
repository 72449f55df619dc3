// Stand-in for the user relations repository service.
package de.gartevan.userrelations.repositoryapi.iface;

public interface RepositoryBF {

  boolean isReadOnly();

  void addRelation(String from, String to) throws WriteException, ReadOnlyException;

  void removeRelation(String from, String to) throws WriteException, ReadOnlyException;
}
