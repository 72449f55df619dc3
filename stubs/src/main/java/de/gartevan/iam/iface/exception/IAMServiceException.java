// Stand-in for the IAM's error; error code 1 means the user was not found.
package de.gartevan.iam.iface.exception;

public class IAMServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  private final long errorCode;

  public IAMServiceException(final long errorCode, final String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public long getErrorCode() {
    return this.errorCode;
  }
}
