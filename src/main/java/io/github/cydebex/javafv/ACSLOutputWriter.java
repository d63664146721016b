package io.github.cydebex.javafv;

import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes ACSL specifications to output files.
 *
 * <p><strong>Design principles applied:</strong>
 *
 * <ul>
 *   <li>SRP: Handles only output writing
 * </ul>
 */
public final class ACSLOutputWriter {
  private static final Logger LOGGER = LoggerFactory.getLogger(ACSLOutputWriter.class);
  private static final String ACSL_EXTENSION = ".acsl";
  private static final DateTimeFormatter TIMESTAMP_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final PluginConfig config;

  /**
   * Creates a new ACSL output writer.
   *
   * @param config plugin configuration
   */
  public ACSLOutputWriter(@NonNull final PluginConfig config) {
    this.config = config;
  }

  /**
   * Writes ACSL specifications for a source file.
   *
   * @param sourceFile source file path
   * @param packageDir folders of the source's package, kept under the output directory
   * @param specifications list of ACSL specification strings
   */
  public void writeSpecifications(
      @NonNull String sourceFile, @NonNull String packageDir, @NonNull List<String> specifications) {
    if (specifications.isEmpty()) {
      LOGGER.debug("No specifications to write for: {}", sourceFile);
      return;
    }

    Path outputPath = determineOutputPath(sourceFile, packageDir);

    try {
      Path parent = outputPath.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }

      String content = generateContent(sourceFile, specifications);

      Files.writeString(outputPath, content);

      LOGGER.info("Wrote {} specifications to: {}", specifications.size(), outputPath);
    } catch (IOException e) {
      LOGGER.error("Failed to write specifications to: {}", outputPath, e);
    }
  }

  /**
   * Determines the output path for ACSL content.
   *
   * @param sourceFile source file path
   * @param packageDir folders of the source's package, kept under the output directory
   * @return output file path
   */
  private @NonNull Path determineOutputPath(@NonNull String sourceFile, @NonNull String packageDir) {
    String baseName = sourceFile.replaceAll("\\.java$", "");
    String acslFileName = baseName + ACSL_EXTENSION;

    if (config.outputDirectory() != null) {
      Path outputDir = Paths.get(config.outputDirectory());
      Path sourcePath = Paths.get(sourceFile);
      return outputDir.resolve(packageDir).resolve(
          sourcePath.getFileName().toString().replaceAll("\\.java$", ACSL_EXTENSION));
    }

    return Paths.get(acslFileName);
  }

  /**
   * Formats GuardedByContract instances as ACSL annotations for a class.
   *
   * <p>Produces a JML-style multi-line comment block listing all concurrency contracts:
   * <pre>
   * /*@
   *  * Concurrency contracts for com.example.Foo
   *  * guarded_by this.lock; // field: value
   * *&#47;
   * </pre>
   *
   * <p>Only consistently-guarded contracts are included. If no consistent contracts exist,
   * an empty string is returned.
   *
   * @param contracts list of GuardedByContract instances for a single class
   * @param className the fully qualified class name
   * @return ACSL annotation block, or empty string if no consistent contracts
   */
  public @NonNull String formatGuardedByContracts(
      final java.util.@NonNull List<GuardedByContract> contracts,
      @NonNull final String className) {
    // Filter to only consistently-guarded contracts
    final java.util.List<GuardedByContract> consistent = contracts.stream()
        .filter(GuardedByContract::isConsistentlyGuarded)
        .toList();

    if (consistent.isEmpty()) {
      return "";
    }

    final StringBuilder sb = new StringBuilder();
    sb.append("/*@\n");
    sb.append(" * Concurrency contracts for ").append(className).append("\n");

    for (final GuardedByContract c : consistent) {
      final String fieldKey = c.fieldKey();
      // Extract short field name from "className.fieldName"
      final String fieldName = fieldKey.contains(".")
          ? fieldKey.substring(fieldKey.lastIndexOf('.') + 1)
          : fieldKey;
      sb.append(" * guarded_by ")
          .append(c.guardLockExpression())
          .append("; // field: ")
          .append(fieldName)
          .append("\n");
    }

    sb.append("*/");
    return sb.toString();
  }

  /** Generates the file content with header and specifications. */
  private @NonNull String generateContent(
      @NonNull String sourceFile, @NonNull List<String> specifications) {
    StringBuilder sb = new StringBuilder();
    sb.append("//\n");
    sb.append("// ACSL specifications for: ").append(sourceFile).append("\n");
    sb.append("// Generated by Java-FV on: ")
        .append(LocalDateTime.now().format(TIMESTAMP_FORMAT))
        .append("\n");
    sb.append("//\n");
    sb.append("// This file contains formal specifications inferred from Java source code.\n");
    sb.append("// Do not edit manually - regenerate by running Java-FV on the source.\n");
    sb.append("//\n\n");

    for (String spec : specifications) {
      sb.append(spec).append("\n\n");
    }

    return sb.toString();
  }
}
