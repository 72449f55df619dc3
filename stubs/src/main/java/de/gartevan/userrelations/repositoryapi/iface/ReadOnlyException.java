// Stand-in for the relations repository's error on writing to a read-only repository.
package de.gartevan.userrelations.repositoryapi.iface;

public class ReadOnlyException extends Exception {

  private static final long serialVersionUID = 1L;

  public ReadOnlyException(final String message) {
    super(message);
  }
}
