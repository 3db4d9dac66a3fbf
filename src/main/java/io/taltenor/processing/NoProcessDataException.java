/*
 * Unchecked exception that carries only a message and no cause.
 */
package io.taltenor.processing;

public class NoProcessDataException extends RuntimeException {
  public NoProcessDataException(String message) {
    super(message);
  }
}
