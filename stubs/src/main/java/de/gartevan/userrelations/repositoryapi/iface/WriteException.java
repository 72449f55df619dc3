// Stand-in for the relations repository's error on a failed write.
package de.gartevan.userrelations.repositoryapi.iface;

public class WriteException extends Exception {

  private static final long serialVersionUID = 1L;

  public WriteException(final String message) {
    super(message);
  }
}
