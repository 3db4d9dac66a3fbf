/*
 * Renders a tracked process and its steps as an indented text tree, using the records held by the
 * ProcessTracker. Every public entry point ends up in the private process printer. That printer
 * writes one line for the process and then hands its step ids to the step printer. Steps with
 * parallel or sequential children recurse back into the step printer, steps with a subprocess
 * recurse into the process printer, and each level adds two spaces of indent. The logging methods
 * and toString render into an in-memory buffer first, while print writes to the caller's stream.
 */
package io.taltenor.processing;

import io.taltenor.processing.tracking.ProcessTracker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ProcessPrinter {

  /**
   * Message templates for error logs; the %s takes the process or step UUID.
   */
  private static final String UNABLE_TO_PRINT_PROCESS = "Unable to print process %s";
  private static final String UNABLE_TO_PRINT_STEP = "Unable to print step %s";
  /**
   * The platform line separator, encoded once and written after every rendered line.
   */
  private static final byte[] LINE_SEPARATOR =
      System.lineSeparator().getBytes(StandardCharsets.UTF_8);

  /**
   * The only source of process and step records and the printer's only state.
   */
  private final ProcessTracker processTracker;

  public ProcessPrinter(ProcessTracker processTracker) {
    this.processTracker = processTracker;
  }

  /**
   * The one- and two-argument overloads at every log level set the omitted flags to false.
   */
  public void trace(UUID processId) {
    trace(processId, false);
  }

  public void trace(UUID processId, boolean includeIds) {
    trace(processId, includeIds, false);
  }

  public void trace(UUID processId, boolean includeIds, boolean includeDescriptions) {
    // The whole tree is rendered in memory and logged as a single message, so its lines stay
    // together in one log entry.
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      print(processId, includeIds, includeDescriptions, os);
      log.trace(os.toString(StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
    }
  }

  public void debug(UUID processId) {
    debug(processId, false);
  }

  public void debug(UUID processId, boolean includeIds) {
    debug(processId, includeIds, false);
  }

  public void debug(UUID processId, boolean includeIds, boolean includeDescriptions) {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      print(processId, includeIds, includeDescriptions, os);
      log.debug(os.toString(StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
    }
  }

  public void info(UUID processId) {
    info(processId, false);
  }

  public void info(UUID processId, boolean includeIds) {
    info(processId, includeIds, false);
  }

  public void info(UUID processId, boolean includeIds, boolean includeDescriptions) {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      print(processId, includeIds, includeDescriptions, os);
      log.info(os.toString(StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
    }
  }

  public void warn(UUID processId) {
    warn(processId, false);
  }

  public void warn(UUID processId, boolean includeIds) {
    warn(processId, includeIds, false);
  }

  public void warn(UUID processId, boolean includeIds, boolean includeDescriptions) {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      print(processId, includeIds, includeDescriptions, os);
      log.warn(os.toString(StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
    }
  }

  public void error(UUID processId) {
    error(processId, false);
  }

  public void error(UUID processId, boolean includeIds) {
    error(processId, includeIds, false);
  }

  public void error(UUID processId, boolean includeIds, boolean includeDescriptions) {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      print(processId, includeIds, includeDescriptions, os);
      log.error(os.toString(StandardCharsets.UTF_8));
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
    }
  }

  public void print(UUID processId, OutputStream os) {
    print(processId, false, false, os);
  }

  public void print(UUID processId, boolean includeIds, OutputStream os) {
    print(processId, includeIds, false, os);
  }

  /**
   * Writes the tree to os through a buffer and logs any IOException instead of throwing it; os is
   * flushed but stays open for the caller.
   */
  public void print(
      UUID processId, boolean includeIds, boolean includeDescriptions, OutputStream os) {
    try {
      // The wrapper is never closed, because closing it would also close os.
      BufferedOutputStream bos = new BufferedOutputStream(os);
      print(bos, processId, includeIds, includeDescriptions, 0);
      // The wrapper is not closed, so without this flush any bytes still in its buffer would never
      // reach os.
      bos.flush();
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
    }
  }

  public String toString(UUID processId) {
    return toString(processId, false, false);
  }

  public String toString(UUID processId, boolean includeIds) {
    return toString(processId, includeIds, false);
  }

  /**
   * Returns the tree as UTF-8 text, or null if writing fails. An unknown process id gives an empty
   * string, because nothing is written.
   */
  public String toString(UUID processId, boolean includeIds, boolean includeDescriptions) {
    try (ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(os)) {
      print(bos, processId, includeIds, includeDescriptions, 0);
      // Flush before reading os, because text can still sit in bos; both streams close only after
      // the return value is built.
      bos.flush();
      return os.toString(StandardCharsets.UTF_8);
    } catch (IOException e) {
      log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
      return null;
    }
  }

  /**
   * Writes the process line and then its steps two spaces deeper. The layout is "Process (id):
   * name - status - description", and the id and description parts appear only when their flags
   * are set. For example, with ids off and descriptions on, processor Loader with status S and
   * description d at indent 2 gives "  Process: Loader - S - d".
   */
  private void print(
      BufferedOutputStream outputStream,
      UUID processId,
      boolean includeIds,
      boolean includeDescriptions,
      int indent) {
    processTracker
        .getProcessRecord(processId)
        .ifPresentOrElse(
            processRecord -> {
              String output =
                  "Process%s: %s - %s%s"
                      .formatted(
                          includeIds ? " (%s)".formatted(processId) : "",
                          processRecord.getProcessorName(),
                          processRecord.getStatus(),
                          includeDescriptions
                              ? " - %s".formatted(processRecord.getDescription())
                              : "");

              // The lambda cannot throw a checked exception, so a failure here is logged. If
              // writing the process line fails, its steps are not printed.
              try {
                outputStream.write(pad(output, indent).getBytes(StandardCharsets.UTF_8));
                outputStream.write(LINE_SEPARATOR);
                print(
                    outputStream, processRecord.getStepIds(), includeIds, includeDescriptions, indent + 2);
              } catch (IOException e) {
                log.error(UNABLE_TO_PRINT_PROCESS.formatted(processId), e);
              }
            },
            () -> {
              // An unknown process id writes nothing and only logs a warning, so the caller gets
              // no exception.
              log.warn("Unable to retrieve process {}", processId);
            });
  }

  /**
   * Prints each step id in list order. The first match picks the branch: non-empty parallel ids,
   * then non-empty sequential ids, then a subprocess id, otherwise a plain leaf line. So a step
   * with both parallel and sequential ids shows only its parallel children. Both id lists must be
   * non-null, since isEmpty is called on them.
   */
  private void print(
      BufferedOutputStream outputStream,
      List<UUID> stepIds,
      boolean includeIds,
      boolean includeDescriptions,
      int indent) {
    for (UUID uuid : stepIds) {
      processTracker
          .getStepRecord(uuid)
          .ifPresentOrElse(
              stepRecord -> {

                String output;
                // A write failure for one step is logged, and the loop goes on with the next id.
                try {
                  if (!stepRecord.getParallelIds().isEmpty()) {
                    // The child count follows the id with no space between them. With ids off and
                    // three parallel children, the line is "Parallel Step(3 steps): load - S". The
                    // message is added after " -- " only when it is not blank, and the data is
                    // added through its toString only when it is non-null.
                    output =
                        "Parallel Step%s%s: %s - %s%s%s%s"
                            .formatted(
                                includeIds ? " (" + stepRecord.getId() + ")" : "",
                                "(" + stepRecord.getParallelIds().size() + " steps)",
                                stepRecord.getStepName(),
                                stepRecord.getStatus(),
                                includeDescriptions ? " - %s".formatted(stepRecord.getDescription()) : "",
                                StringUtils.isNotBlank(stepRecord.getMessage())
                                    ? " -- " + stepRecord.getMessage()
                                    : "",
                                stepRecord.getData() != null
                                    ? " - " + stepRecord.getData().toString()
                                    : "");
                    outputStream.write(pad(output, indent).getBytes(StandardCharsets.UTF_8));
                    outputStream.write(LINE_SEPARATOR);
                    // Each child is looked up by its id and printed two spaces deeper, with the
                    // same branch checks.
                    print(
                        outputStream,
                        stepRecord.getParallelIds(),
                        includeIds,
                        includeDescriptions,
                        indent + 2);

                  } else if (!stepRecord.getSequentialIds().isEmpty()) {
                    output =
                        "Sequential Step%s%s: %s - %s%s%s%s"
                            .formatted(
                                includeIds ? " (" + stepRecord.getId() + ")" : "",
                                "(" + stepRecord.getSequentialIds().size() + " steps)",
                                stepRecord.getStepName(),
                                stepRecord.getStatus(),
                                includeDescriptions ? " - %s".formatted(stepRecord.getDescription()) : "",
                                StringUtils.isNotBlank(stepRecord.getMessage())
                                    ? " -- " + stepRecord.getMessage()
                                    : "",
                                stepRecord.getData() != null
                                    ? " - " + stepRecord.getData().toString()
                                    : "");
                    outputStream.write(pad(output, indent).getBytes(StandardCharsets.UTF_8));
                    outputStream.write(LINE_SEPARATOR);
                    print(
                        outputStream,
                        stepRecord.getSequentialIds(),
                        includeIds,
                        includeDescriptions,
                        indent + 2);
                  } else if (stepRecord.getSubprocessId() != null) {
                    // A subprocess step uses the plain step layout. The whole subprocess, with its
                    // own Process line and steps, is then nested two spaces under it.
                    output =
                        "Step%s: %s - %s%s%s%s"
                            .formatted(
                                includeIds ? " (" + stepRecord.getId() + ")" : "",
                                stepRecord.getStepName(),
                                stepRecord.getStatus(),
                                includeDescriptions ? " - %s".formatted(stepRecord.getDescription()) : "",
                                StringUtils.isNotBlank(stepRecord.getMessage())
                                    ? " -- " + stepRecord.getMessage()
                                    : "",
                                stepRecord.getData() != null
                                    ? " - " + stepRecord.getData().toString()
                                    : "");
                    outputStream.write(pad(output, indent).getBytes(StandardCharsets.UTF_8));
                    outputStream.write(LINE_SEPARATOR);
                    print(
                        outputStream,
                        stepRecord.getSubprocessId(),
                        includeIds,
                        includeDescriptions,
                        indent + 2);
                  } else {
                    // Leaf step: a single line and no recursion.
                    output =
                        "Step%s: %s - %s%s%s%s"
                            .formatted(
                                includeIds ? " (" + stepRecord.getId() + ")" : "",
                                stepRecord.getStepName(),
                                stepRecord.getStatus(),
                                includeDescriptions ? " - %s".formatted(stepRecord.getDescription()) : "",
                                StringUtils.isNotBlank(stepRecord.getMessage())
                                    ? " -- " + stepRecord.getMessage()
                                    : "",
                                stepRecord.getData() != null
                                    ? " - " + stepRecord.getData().toString()
                                    : "");
                    outputStream.write(pad(output, indent).getBytes(StandardCharsets.UTF_8));
                    outputStream.write(LINE_SEPARATOR);
                  }
                } catch (IOException e) {
                  log.error(UNABLE_TO_PRINT_STEP.formatted(uuid), e);
                }
              },
              () -> {
                // A missing step record is skipped with a warning, and the remaining ids still
                // print.
                log.warn("Unable to retrieve step {}", uuid);
              });
    }
  }

  /**
   * Prefixes indent spaces, and a negative indent counts as zero. For example, indent 4 on "Step:
   * a - S" gives "    Step: a - S".
   */
  private String pad(String value, int indent) {
    return " ".repeat(Math.max(0, indent)) + value;
  }
}
