/*
 * Unchecked exception carrying a message, so callers need not declare it.
 */
package vn.edu.dramenix.tools.pgmarker.exceptions;

public class PgMarkerException extends RuntimeException {

  public PgMarkerException(String s) {
    super(s);
  }

}
