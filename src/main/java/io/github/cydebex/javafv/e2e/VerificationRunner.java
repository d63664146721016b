package io.github.cydebex.javafv.e2e;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.verification.VerificationComposer;
import io.github.cydebex.javafv.verification.VerificationUnit;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async verification execution engine.
 *
 * <p>
 * Runs Java-FV verification asynchronously with:
 * <ul>
 * <li><strong>Callable-based execution with configured timeout</strong> -
 * timeout and cancellation</li>
 * <li><strong>Memory tracking via MemoryMXBean</strong> - heap usage
 * monitoring</li>
 * </ul>
 *
 * <p>
 * <strong>Thread Safety:</strong> Immutable configuration, thread-safe
 * execution. Multiple concurrent verifications supported via separate
 * instances.
 *
 * @see VerificationConfig Configuration for timeout, memory limits
 * @see E2EResult Complete result with metrics
 */
public final class VerificationRunner {

	/**
	 * SLF4J logger for verification monitoring.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(VerificationRunner.class);

	/**
	 * Memory bean for tracking heap usage.
	 */
	private static final MemoryMXBean MEMORY_MX_BEAN = ManagementFactory.getMemoryMXBean();

	/**
	 * Run project verification with configured timeout.
	 *
	 * <p>
	 * Executes verification asynchronously with timeout handling. Returns partial
	 * results if timeout occurs (when collectPartialOnTimeout=true).
	 *
	 * <p>
	 * <strong>Timeout Handling:</strong>
	 * <ol>
	 * <li>Start async verification via Callable</li>
	 * <li>Wait up to config.timeout()</li>
	 * <li>If timeout: cancel verification, return partial results</li>
	 * <li>If completion: return full results with all metrics</li>
	 * </ol>
	 *
	 * <p>
	 * <strong>Memory Monitoring:</strong> Tracks peak heap usage throughout
	 * execution and includes in result.
	 *
	 * <p>
	 * <strong>Thread Safety:</strong> Thread-safe. Internal state isolated per
	 * execution. Multiple concurrent runs supported.
	 *
	 * @param project
	 *            project info
	 * @param config
	 *            verification configuration (timeout, cache, etc.)
	 * @return E2E result (success, timeout, or error)
	 * @throws NullPointerException
	 *             if project or config is null
	 */
	public @NonNull E2EResult run(@NonNull ProjectInfo project, @NonNull VerificationConfig config) {
		Objects.requireNonNull(project, "project must not be null");
		Objects.requireNonNull(config, "config must not be null");

		LOGGER.info("Starting verification for project: {} ({} files)", project.name(), project.fileCount());

		Instant startTime = Instant.now();
		// Each run gets its own partial-result holder and counters, so concurrent calls on one
		// runner share no mutable state apart from the static logger and memory bean.
		AtomicReference<E2EResult> partialResult = new AtomicReference<>();
		AtomicInteger filesProcessed = new AtomicInteger(0);
		AtomicBoolean cancelled = new AtomicBoolean(false);
		// The worker thread writes this plain list and map. This thread only reads them on
		// timeout, while the worker may still be running, so the copies taken there can reflect a
		// half-finished file.
		List<String> unsupportedFeatures = new ArrayList<>();
		Map<String, Duration> phaseTiming = new LinkedHashMap<>();
		AtomicInteger warningsCount = new AtomicInteger(0);
		AtomicInteger errorsCount = new AtomicInteger(0);
		AtomicInteger crashCount = new AtomicInteger(0);

		// Handle empty projects
		if (project.sourceFiles().isEmpty()) {
			LOGGER.info("Project {} has no source files", project.name());
			return E2EResult.builder().withProjectName(project.name()).withFilesProcessed(0).withFilesTotal(0)
					.withTimestamp(Instant.now()).withTotalTime(Duration.ZERO).build();
		}

		// Create executor for async verification
		ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "VerificationRunner-" + project.name());
			t.setDaemon(true);
			return t;
		});

		try {
			// Submit verification task
			Future<E2EResult> future = executor.submit(
					() -> verifyProject(project, config, filesProcessed, cancelled, warningsCount, errorsCount,
							crashCount, unsupportedFeatures, phaseTiming, partialResult, startTime));

			// Wait for completion with timeout
			return future.get(config.timeout().toMillis(), TimeUnit.MILLISECONDS);

		} catch (TimeoutException e) {
			LOGGER.warn("Verification timed out for project: {} after {}", project.name(), config.timeout());
			// Setting this flag lets the worker stop at its next file boundary. The file in
			// progress is not aborted by the flag and runs to the end of that file.
			cancelled.set(true);

			// Return partial results if enabled
			if (config.collectPartialOnTimeout()) {
				// The partial result is refreshed before each file starts, so it lags one file
				// behind. Files finished after the last refresh are missing from it, and it is
				// null only if no file was ever begun.
				E2EResult partial = partialResult.get();
				if (partial != null) {
					LOGGER.info("Returning partial results: {}/{} files processed", partial.filesProcessed(),
							partial.filesTotal());
					return partial;
				}
			}

			// Return timeout result with what we have
			Duration elapsed = Duration.between(startTime, Instant.now());
			// This fallback reads the live counters directly, so it can show more progress than
			// the stale partial result. Its timeout count of 1 marks it as a timeout outcome.
			return E2EResult.builder().withProjectName(project.name()).withFilesProcessed(filesProcessed.get())
					.withFilesTotal(project.fileCount()).withTimeoutCount(1).withTimestamp(Instant.now())
					.withTotalTime(elapsed).withWarningsCount(warningsCount.get()).withErrorsCount(errorsCount.get())
					.withCrashCount(crashCount.get()).withUnsupportedFeatures(List.copyOf(unsupportedFeatures))
					.withPhaseTiming(Map.copyOf(phaseTiming)).withPeakMemoryMB(getHeapUsageMB()).build();

		} catch (InterruptedException e) {
			// The interrupt status is restored so callers further up the stack can still see that
			// this thread was interrupted.
			Thread.currentThread().interrupt();
			LOGGER.warn("Verification interrupted for project: {}", project.name());
			return createInterruptedResult(project, startTime, filesProcessed.get());

		} catch (Exception e) {
			LOGGER.error("Verification failed for project: {}", project.name(), e);
			return createErrorResult(project, startTime, filesProcessed.get(), e);

		} finally {
			// This runs on every path, including timeout, and interrupts the worker. The worker
			// checks isInterrupted between files, and javac may also react to the interrupt
			// partway through a file.
			executor.shutdownNow();
		}
	}

	/**
	 * Verify project files using Callable pattern.
	 *
	 * <p>
	 * This method runs in a separate thread and can be cancelled via the cancelled
	 * flag. It updates partialResult before each file for timeout scenarios.
	 *
	 * @return complete E2E result with all project files verified
	 */
	private E2EResult verifyProject(ProjectInfo project, VerificationConfig config, AtomicInteger filesProcessed,
			AtomicBoolean cancelled, AtomicInteger warningsCount, AtomicInteger errorsCount, AtomicInteger crashCount,
			List<String> unsupportedFeatures, Map<String, Duration> phaseTiming,
			AtomicReference<E2EResult> partialResult, Instant startTime) {

		// This count is never raised here, so results from this runner always report zero
		// soundness issues.
		int soundnessIssuesCount = 0;
		long peakMemoryMB = 0;

		// Get Java compiler
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			throw new IllegalStateException("No Java compiler available");
		}

		// One file manager is shared by all files of the project and closed once at the end. If it
		// fails to close, one crash is added, but files already counted stay counted.
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
			// Process each source file
			for (Path sourceFile : project.sourceFiles()) {
				// Check if cancelled (timeout)
				if (cancelled.get() || Thread.currentThread().isInterrupted()) {
					LOGGER.debug("Verification cancelled at file {}/{}", filesProcessed.get(), project.fileCount());
					break;
				}

				try {
					// Update partial result before each file
					updatePartialResult(partialResult, project, filesProcessed.get(), startTime, warningsCount.get(),
							errorsCount.get(), crashCount.get(), soundnessIssuesCount, unsupportedFeatures,
							phaseTiming);

					// Verify single file
					verifyFile(sourceFile, compiler, fileManager, project.javaVersion(), warningsCount, errorsCount,
							unsupportedFeatures, phaseTiming);

					filesProcessed.incrementAndGet();

					// Track peak memory
					long currentMemory = getHeapUsageMB();
					if (currentMemory > peakMemoryMB) {
						peakMemoryMB = currentMemory;
					}

				} catch (Exception e) {
					// Log and count as crash, continue verification
					LOGGER.warn("Error processing file: {}", sourceFile, e);
					crashCount.incrementAndGet();
					// A failed file still counts as processed, so when the run ends normally
					// filesProcessed equals fileCount.
					filesProcessed.incrementAndGet(); // Count as processed even if error
					// Don't record as unsupported feature - only actual verification gaps
				}
			}

		} catch (IOException e) {
			LOGGER.error("Failed to initialize file manager", e);
			crashCount.incrementAndGet();
		}

		// Build complete result
		Duration totalTime = Duration.between(startTime, Instant.now());

		return E2EResult.builder().withProjectName(project.name()).withFilesProcessed(filesProcessed.get())
				.withFilesTotal(project.fileCount()).withTotalTime(totalTime)
				.withPeakMemoryMB(peakMemoryMB > 0 ? peakMemoryMB : getHeapUsageMB())
				.withWarningsCount(warningsCount.get()).withErrorsCount(errorsCount.get())
				.withSoundnessIssuesCount(soundnessIssuesCount).withCrashCount(crashCount.get()).withTimeoutCount(0)
				.withUnsupportedFeatures(List.copyOf(unsupportedFeatures)).withPhaseTiming(Map.copyOf(phaseTiming))
				.withTimestamp(Instant.now()).build();
	}

	/**
	 * Verify single source file using javac.
	 *
	 * <p>
	 * Performs actual Java verification:
	 * <ul>
	 * <li>Parses and analyzes the file with a javac task</li>
	 * <li>Runs the Java-FV verification composer on each compilation unit</li>
	 * <li>Tracks phase timing and diagnostics</li>
	 * </ul>
	 *
	 * @param sourceFile
	 *            path to .java file
	 * @param warningsCount
	 *            counter for warnings
	 * @param errorsCount
	 *            counter for errors
	 * @param unsupportedFeatures
	 *            list for missing features
	 * @param phaseTiming
	 *            map for performance tracking
	 */
	private void verifyFile(Path sourceFile, JavaCompiler compiler, StandardJavaFileManager fileManager, int javaVersion,
			AtomicInteger warningsCount, AtomicInteger errorsCount, List<String> unsupportedFeatures,
			Map<String, Duration> phaseTiming) {
		LOGGER.debug("Verifying file: {}", sourceFile);

		// Phase 1: Parse and compile the Java source file
		Instant parseStart = Instant.now();
		try {
			Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjects(sourceFile.toFile());

			StringWriter diagnosticOutput = new StringWriter();
			List<String> options = new ArrayList<>();
			// Annotation processing is turned off so project processors are not run against each
			// file.
			options.add("-proc:none"); // Disable annotation processing
			// Cap --release at 22
			final int maxSupportedVersion = 22;
			options.add("--release");
			options.add(String.valueOf(Math.min(javaVersion, maxSupportedVersion)));

			// Create compilation task for parsing (not full code generation)
			JavacTask task = (JavacTask) compiler.getTask(diagnosticOutput, fileManager, diagnostic -> {
				// Collect diagnostics
				switch (diagnostic.getKind()) {
				// These counters are shared with the timeout path, which can read them while this
				// listener is still firing.
				case ERROR -> errorsCount.incrementAndGet();
				case WARNING, MANDATORY_WARNING -> warningsCount.incrementAndGet();
				default -> { /* ignore NOTE and OTHER */ }
				}
			}, options, null, compilationUnits);

			// Parse the file to create AST
			Iterable<? extends CompilationUnitTree> parsed = task.parse();

			Duration parseTime = Duration.between(parseStart, Instant.now());
			// merge adds each file's time to a running total, so these entries are sums across all
			// files, not figures for one file.
			phaseTiming.merge("parsing", parseTime, Duration::plus);

			// Phase 2: Analyze the AST with javac's compiler
			Instant analysisStart = Instant.now();
			// Attribution must finish before the verifier runs, because the context needs resolved
			// types and elements.
			task.analyze();
			Duration analysisTime = Duration.between(analysisStart, Instant.now());
			phaseTiming.merge("analysis", analysisTime, Duration::plus);

			// Phase 3: Verify each compilation unit using Java-FV verification
			Instant verifyStart = Instant.now();
			for (CompilationUnitTree cu : parsed) {
				// A failure in one compilation unit is counted as one error and the loop goes on,
				// so it does not become a file crash in the caller.
				try {
					// Create analysis context
					Trees trees = Trees.instance(task);
					Elements elements = task.getElements();
					Types types = task.getTypes();
					PluginConfig config = PluginConfig.defaults();

					AnalysisContext context = AnalysisContext.create(task, trees, elements, types, config, cu);

					// Verify compilation unit
					VerificationComposer composer = VerificationComposer.create(context);
					VerificationUnit result = composer.verifyCompilationUnit(cu);

					// Accumulate warnings from verification result
					warningsCount.addAndGet(result.warningCount());

					// Trace phase timings from verification
					if (result.performanceMetrics() != null) {
						java.util.Map<String, Long> phaseMs = result.performanceMetrics().phaseTimings();
						for (java.util.Map.Entry<String, Long> entry : phaseMs.entrySet()) {
							// The verifier's own phase names share this map with the javac phases.
							// A name that matches parsing, analysis or verification would add to
							// that total.
							phaseTiming.merge(entry.getKey(), java.time.Duration.ofMillis(entry.getValue()),
									java.time.Duration::plus);
						}
					}
				} catch (@SuppressWarnings("unused") final Exception e) {
					// Handle verification errors - continue processing
					LOGGER.debug("Verification error for {}: {}", sourceFile, e.getMessage());
					errorsCount.incrementAndGet();
				}
			}
			Duration verifyTime = Duration.between(verifyStart, Instant.now());
			phaseTiming.merge("verification", verifyTime, Duration::plus);

		} catch (@SuppressWarnings("unused") final Exception e) {
			// Handle parse errors - continue processing other files
			LOGGER.debug("Parse error for {}: {}", sourceFile, e.getMessage());
			// Any exception here is counted as an error, not a crash. The caller's crash branch is
			// reached only by failures outside this try block.
			errorsCount.incrementAndGet();
		}
	}

	/**
	 * Update partial result for timeout scenarios.
	 */
	private void updatePartialResult(AtomicReference<E2EResult> partialResult, ProjectInfo project,
			int filesProcessed, Instant startTime, int warningsCount, int errorsCount, int crashCount,
			int soundnessIssuesCount, List<String> unsupportedFeatures, Map<String, Duration> phaseTiming) {

		// The timeout count is set to 1 in advance, because this result is only ever returned once
		// a timeout has happened.
		E2EResult partial = E2EResult.builder().withProjectName(project.name()).withFilesProcessed(filesProcessed)
				.withFilesTotal(project.fileCount()).withTotalTime(Duration.between(startTime, Instant.now()))
				.withPeakMemoryMB(getHeapUsageMB()).withWarningsCount(warningsCount).withErrorsCount(errorsCount)
				.withCrashCount(crashCount).withSoundnessIssuesCount(soundnessIssuesCount).withTimeoutCount(1)
				.withUnsupportedFeatures(List.copyOf(unsupportedFeatures)).withPhaseTiming(Map.copyOf(phaseTiming))
				.withTimestamp(Instant.now()).build();

		partialResult.set(partial);
	}

	/**
	 * Create result for interrupted verification.
	 */
	private E2EResult createInterruptedResult(ProjectInfo project, Instant startTime, int filesProcessed) {

		return E2EResult.builder().withProjectName(project.name()).withFilesProcessed(filesProcessed)
				.withFilesTotal(project.fileCount()).withTotalTime(Duration.between(startTime, Instant.now()))
				.withPeakMemoryMB(getHeapUsageMB()).withTimeoutCount(1).withTimestamp(Instant.now()).build();
	}

	/**
	 * Create result for verification error.
	 */
	private E2EResult createErrorResult(ProjectInfo project, Instant startTime, int filesProcessed, Exception error) {

		return E2EResult.builder().withProjectName(project.name()).withFilesProcessed(filesProcessed)
				.withFilesTotal(project.fileCount()).withTotalTime(Duration.between(startTime, Instant.now()))
				.withPeakMemoryMB(getHeapUsageMB()).withCrashCount(1).withTimestamp(Instant.now()).build();
	}

	/**
	 * Get current heap usage in MB.
	 *
	 * <p>
	 * Uses MemoryMXBean to track actual JVM heap usage during verification.
	 *
	 * @return heap usage in megabytes
	 */
	private long getHeapUsageMB() {
		// Integer division rounds down, so 1,572,864 used bytes give 1 MB and anything under 1 MiB
		// gives 0.
		return MEMORY_MX_BEAN.getHeapMemoryUsage().getUsed() / (1024 * 1024);
	}
}
