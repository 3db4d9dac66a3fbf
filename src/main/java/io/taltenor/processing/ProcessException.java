/*
 * Unchecked exception that records the process name and step name it relates to, along with the
 * usual message and cause.
 */
package io.taltenor.processing;

import lombok.Getter;

public class ProcessException extends RuntimeException {

  /**
   * Both names are stored exactly as passed and read through Lombok-generated getters, so either
   * may be null.
   */
  @Getter private final String processName;
  @Getter private final String stepName;

  /**
   * No message or cause is set here, so getMessage returns null.
   */
  public ProcessException(String processName, String stepName) {
    this.processName = processName;
    this.stepName = stepName;
  }

  public ProcessException(String processName, String stepName, String message) {
    super(message);
    this.processName = processName;
    this.stepName = stepName;
  }

  public ProcessException(String processName, String stepName, String message, Throwable cause) {
    super(message, cause);
    this.processName = processName;
    this.stepName = stepName;
  }

  public ProcessException(String processName, String stepName, Throwable cause) {
    super(cause);
    this.processName = processName;
    this.stepName = stepName;
  }
}
