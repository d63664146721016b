package io.github.cydebex.javafv.e2e;

import io.github.cydebex.javafv.verification.VerificationUnit;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generates SV-COMP witness documents (YAML 2.0, GraphML).
 *
 * <p>
 * Implements witness generation for both correctness and violation scenarios:
 * <ul>
 * <li><strong>Correctness witnesses:</strong> Invariant sets for program
 * correctness</li>
 * <li><strong>Violation witnesses:</strong> Execution paths triggering contract
 * violations</li>
 * </ul>
 *
 * <p>
 * Supports multiple formats via {@link WitnessFormat}: YAML 2.0 (default),
 * GraphML (XML).
 */
public final class WitnessGenerator {

	/**
	 * Format version for witness documents.
	 */
	private static final String FORMAT_VERSION = "2.0";

	/**
	 * Producer name identifier.
	 */
	private static final String PRODUCER_NAME = "Java-FV";

	/**
	 * Producer version identifier.
	 */
	private static final String PRODUCER_VERSION = "1.1.0";

	/**
	 * Default specification for witnesses (SV-COMP reachability property).
	 */
	private static final String DEFAULT_SPECIFICATION = "CHECK( init(main), LTL(G ! call(reach_error())) )";

	/**
	 * Configured output format.
	 */
	private final WitnessFormat format;

	/**
	 * Creates generator with YAML 2.0 format (default).
	 */
	public WitnessGenerator() {
		// YAML 2.0 is the format used whenever none is given.
		this(WitnessFormat.YAML_2_0);
	}

	/**
	 * Creates generator with specified output format.
	 *
	 * @param format
	 *            witness format (YAML 2.0 or GraphML)
	 * @throws NullPointerException
	 *             if format is null
	 */
	public WitnessGenerator(@NonNull final WitnessFormat format) {
		this.format = Objects.requireNonNull(format, "format must not be null");
	}

	/**
	 * Gets the configured witness format.
	 *
	 * @return witness format
	 */
	public @NonNull WitnessFormat getFormat() {
		return format;
	}

	/**
	 * Generates correctness witness for successful verification.
	 *
	 * @param unit
	 *            verification result
	 * @param sourceFile
	 *            path to verified source file
	 * @return witness document in configured format
	 */
	public @NonNull String generateCorrectnessWitness(@NonNull final VerificationUnit unit,
			@NonNull final Path sourceFile) {
		Objects.requireNonNull(unit, "unit must not be null");
		Objects.requireNonNull(sourceFile, "sourceFile must not be null");

		// The switch has no default, so adding a WitnessFormat constant makes this fail to compile
		// until a case is added.
		return switch (format) {
		case YAML_2_0 -> generateYamlCorrectnessWitness(unit, sourceFile);
		case GRAPHML -> generateGraphMLCorrectnessWitness(unit, sourceFile);
		};
	}

	/**
	 * Generates violation witness for contract violation.
	 *
	 * <p>
	 * Creates witness document describing execution path that leads to the
	 * violation line.
	 *
	 * @param unit
	 *            verification result
	 * @param sourceFile
	 *            path to verified source file
	 * @param violation
	 *            contract violation information
	 * @return witness document in configured format
	 */
	public @NonNull String generateViolationWitness(@NonNull final VerificationUnit unit, @NonNull final Path sourceFile,
			@NonNull final ViolationInfo violation) {
		Objects.requireNonNull(unit, "unit must not be null");
		Objects.requireNonNull(sourceFile, "sourceFile must not be null");
		Objects.requireNonNull(violation, "violation must not be null");

		return switch (format) {
		case YAML_2_0 -> generateYamlViolationWitness(unit, sourceFile, violation);
		case GRAPHML -> generateGraphMLViolationWitness(unit, sourceFile, violation);
		};
	}

	/**
	 * Generates YAML 2.0 correctness witness.
	 *
	 * <p>
	 * Format:
	 * 
	 * <pre>
	 * - entry_type: invariant_set
	 *   metadata: {...}
	 *   content: []
	 * </pre>
	 *
	 * @param unit
	 *            verification result
	 * @param sourceFile
	 *            source file path
	 * @return YAML witness document
	 */
	private String generateYamlCorrectnessWitness(final VerificationUnit unit, final Path sourceFile) {
		// Each call creates a new UUID and creation time, so two witnesses for the same unit are
		// never identical text.
		final String uuid = UUID.randomUUID().toString();
		final String creationTime = Instant.now().toString();
		// Only the bare file name is written, so files with the same name in different directories
		// produce the same input_files entry.
		final String fileName = sourceFile.getFileName().toString();

		// The content list is always empty, and unit is not read, so no invariants from
		// verification appear in this witness.
		return """
				- entry_type: invariant_set
				  metadata:
				    format_version: "%s"
				    uuid: "%s"
				    creation_time: "%s"
				    producer:
				      name: "%s"
				      version: "%s"
				  task:
				    input_files:
				      - "%s"
				    specification: %s
				    language: Java
				  content: []
				"""
				.formatted(FORMAT_VERSION, uuid, creationTime, PRODUCER_NAME, PRODUCER_VERSION, fileName,
						DEFAULT_SPECIFICATION);
	}

	/**
	 * Generates YAML 2.0 violation witness.
	 *
	 * <p>
	 * Format:
	 * 
	 * <pre>
	 * - entry_type: violation_sequence
	 *   metadata: {...}
	 *   content:
	 *     - waypoint:
	 *         location:
	 *           file_name: "..."
	 *           line: 42
	 *         action: follow
	 * </pre>
	 *
	 * @param unit
	 *            verification result
	 * @param sourceFile
	 *            source file path
	 * @param violation
	 *            violation information
	 * @return YAML witness document
	 */
	private String generateYamlViolationWitness(final VerificationUnit unit, final Path sourceFile,
			final ViolationInfo violation) {
		final String uuid = UUID.randomUUID().toString();
		final String creationTime = Instant.now().toString();
		final String fileName = sourceFile.getFileName().toString();

		// The waypoint reached first and the target waypoint both point at the same violation
		// line, with nothing in between.
		return """
				- entry_type: violation_sequence
				  metadata:
				    format_version: "%s"
				    uuid: "%s"
				    creation_time: "%s"
				    producer:
				      name: "%s"
				      version: "%s"
				  task:
				    input_files:
				      - "%s"
				    specification: %s
				    language: Java
				  content:
				    - waypoint:
				        location:
				          file_name: "%s"
				          line: %d
				        action: follow
				    - segment:
				        segment:
				          - waypoint:
				              location:
				                file_name: "%s"
				                line: %d
				              action: target
				"""
				.formatted(FORMAT_VERSION, uuid, creationTime, PRODUCER_NAME, PRODUCER_VERSION, fileName,
						DEFAULT_SPECIFICATION, fileName, violation.lineNumber(), fileName, violation.lineNumber());
	}

	/**
	 * Generates GraphML correctness witness.
	 *
	 * @param unit
	 *            verification result
	 * @param sourceFile
	 *            source file path
	 * @return GraphML witness document
	 */
	private String generateGraphMLCorrectnessWitness(final VerificationUnit unit, final Path sourceFile) {
		// This document is fixed and ignores both unit and sourceFile, so every GraphML
		// correctness witness has the same bytes.
		return """
				<?xml version="1.0" encoding="UTF-8"?>
				<graphml xmlns="http://graphml.graphdrawing.org/xmlns">
				  <key id="invariant" for="node" attr.name="invariant"/>
				  <graph edgedefault="directed">
				    <node id="sink"><data key="invariant">true</data></node>
				  </graph>
				</graphml>
				""";
	}

	/**
	 * Generates GraphML violation witness.
	 *
	 * @param unit
	 *            verification result
	 * @param sourceFile
	 *            source file path
	 * @param violation
	 *            violation information
	 * @return GraphML witness document
	 */
	private String generateGraphMLViolationWitness(final VerificationUnit unit, final Path sourceFile,
			final ViolationInfo violation) {
		// Only the line number is used. The message and file path never appear in a GraphML
		// violation witness.
		return """
				<?xml version="1.0" encoding="UTF-8"?>
				<graphml xmlns="http://graphml.graphdrawing.org/xmlns">
				  <key id="violation" for="node" attr.name="violation"/>
				  <key id="startline" for="edge" attr.name="startline"/>
				  <graph edgedefault="directed">
				    <node id="entry"/>
				    <node id="violation"><data key="violation">true</data></node>
				    <edge source="entry" target="violation">
				      <data key="startline">%d</data>
				    </edge>
				  </graph>
				</graphml>
				""".formatted(violation.lineNumber());
	}

	/**
	 * Violation information for witness generation.
	 *
	 * @param lineNumber
	 *            line number where violation occurred
	 * @param message
	 *            violation description
	 */
	public record ViolationInfo(int lineNumber, @NonNull String message) {
		/**
		 * Creates violation info.
		 *
		 * @param lineNumber
		 *            line number (must be positive)
		 * @param message
		 *            violation description
		 * @throws NullPointerException
		 *             if message is null
		 * @throws IllegalArgumentException
		 *             if lineNumber is not positive
		 */
		public ViolationInfo {
			Objects.requireNonNull(message, "message must not be null");
			// Line numbers start at 1, so 0 and negative values are rejected. The message is only
			// checked for null and may be empty.
			if (lineNumber < 1) {
				throw new IllegalArgumentException("lineNumber must be positive");
			}
		}
	}
}
