package io.github.cydebex.javafv.output;

import java.io.PrintStream;
import java.util.Objects;

import me.tongfei.progressbar.ProgressBar;
import me.tongfei.progressbar.ProgressBarBuilder;
import me.tongfei.progressbar.ProgressBarStyle;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports progress during batch verification operations.
 *
 * <p>The ProgressReporter provides visual feedback during long-running batch
 * verification operations by displaying a progress bar with:
 * <ul>
 *   <li>Current file being processed</li>
 *   <li>Solver status updates (e.g., "Z3: 45%")</li>
 *   <li>Completion percentage</li>
 * </ul>
 *
 * <p>The reporter detects console availability and falls back
 * to line-by-line output for non-interactive environments (CI/CD, piped output).
 */
public final class ProgressReporter implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressReporter.class);
    private static final int MAX_FILE_NAME_LENGTH = 30;

    /**
     * The bar exists only in interactive mode with at least one file; every use checks for null.
     */
    private final @Nullable ProgressBar progressBar;
    private final boolean interactive;
    private final int totalFiles;
    private final PrintStream output;
    /**
     * The count is a plain int with no synchronization, so it assumes calls come from a single
     * thread.
     */
    private int completed;

    /**
     * Private constructor for internal use and testing.
     */
    private ProgressReporter(int totalFiles, boolean interactive, PrintStream output) {
        this.totalFiles = totalFiles;
        this.interactive = interactive;
        this.output = output;
        this.completed = 0;

        // With zero files, nothing is printed and no bar is built, in either mode.
        if (interactive && totalFiles > 0) {
            // Initialize progress bar for interactive mode
            this.progressBar = new ProgressBarBuilder()
                    .setTaskName("Verifying")
                    .setInitialMax(totalFiles)
                    .setStyle(ProgressBarStyle.ASCII)
                    .setUpdateIntervalMillis(100)
                    .showSpeed()
                    .build();

            LOGGER.debug("Created interactive progress bar for {} files", totalFiles);
        } else {
            this.progressBar = null;
            if (totalFiles > 0) {
                output.printf("Starting verification of %d files...%n", totalFiles);
            }
        }
    }

    /**
     * Creates a progress reporter with auto-detected TTY status.
     *
     * <p>This factory method detects whether a console is attached
     * and enables progress bar display accordingly.
     *
     * @param totalFiles the total number of files to process
     * @return a new progress reporter configured for the environment
     */
    public static @NonNull ProgressReporter create(int totalFiles) {
        // Check for an interactive terminal using System.console()
        // null console means we're being piped or redirected
        boolean isTty = System.console() != null;

        return new ProgressReporter(totalFiles, isTty, System.out);
    }

    /**
     * Creates a progress reporter with explicit TTY mode.
     *
     * <p>Use this factory method for testing or when you need explicit
     * control over the progress reporting mode.
     *
     * @param totalFiles the total number of files to process
     * @param interactive whether to use interactive progress bar (true) or line-by-line output (false)
     * @return a new progress reporter
     */
    public static @NonNull ProgressReporter create(int totalFiles, boolean interactive) {
        return new ProgressReporter(totalFiles, interactive, System.out);
    }

    /**
     * Creates a progress reporter for testing with custom output stream.
     *
     * <p>This method is package-private for use in unit tests.
     *
     * @param totalFiles the total number of files to process
     * @param interactive whether to use interactive mode
     * @param output the output stream to write to
     * @return a new progress reporter configured for testing
     */
    static @NonNull ProgressReporter createForTest(int totalFiles, boolean interactive, PrintStream output) {
        return new ProgressReporter(totalFiles, interactive, output);
    }

    /**
     * Starts tracking a file.
     *
     * <p>Updates the progress bar with the current file name.
     *
     * @param fileName the name of the file being processed
     */
    public void startFile(@NonNull String fileName) {
        Objects.requireNonNull(fileName, "fileName must not be null");

        // Truncate long filenames for display
        String displayName = truncate(fileName, MAX_FILE_NAME_LENGTH);

        if (progressBar != null) {
            progressBar.setExtraMessage(displayName);
        }

        LOGGER.trace("Starting file: {}", fileName);
    }

    /**
     * Reports solver status during verification.
     *
     * <p>Updates the progress bar with the current solver status.
     *
     * @param status the solver status (e.g., "Z3: 45%", "Z3: Running", "Vampire: Proving")
     */
    public void setSolverStatus(@NonNull String status) {
        Objects.requireNonNull(status, "status must not be null");

        // When interactive with zero files there is no bar, and this method prints nothing.
        if (progressBar != null) {
            progressBar.setExtraMessage(status);
        } else if (!interactive) {
            // In non-interactive mode, print status updates
            output.printf("  %s%n", status);
        }

        LOGGER.trace("Solver status: {}", status);
    }

    /**
     * Marks the current file as complete and advances the progress.
     *
     * <p>Increments the completed count and updates the progress bar.
     */
    public void completeFile() {
        // Completions are not capped at totalFiles, so extra calls can push the output past 100%.
        completed++;

        if (progressBar != null) {
            progressBar.step();
        } else if (!interactive) {
            // In non-interactive mode, print completion message
            int percent = (completed * 100) / totalFiles;
            output.printf("  [%d/%d] %d%% complete%n", completed, totalFiles, percent);
        }

        LOGGER.trace("Completed file {}/{}", completed, totalFiles);
    }

    /**
     * Checks if the reporter is in interactive mode.
     *
     * @return true if interactive mode was selected, false for line-by-line output
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Gets the number of completed files.
     *
     * @return the completed count
     */
    public int getCompleted() {
        return completed;
    }

    /**
     * Gets the total number of files to process.
     *
     * @return the total file count
     */
    public int getTotalFiles() {
        return totalFiles;
    }

    /**
     * Closes the progress reporter and displays a final summary.
     *
     * <p>In interactive mode, closes the progress bar.
     * In non-interactive mode, prints a final summary message.
     */
    @Override
    public void close() {
        if (progressBar != null) {
            progressBar.close();
        }

        if (!interactive && totalFiles > 0) {
            // Final summary for non-interactive mode
            output.printf("Verified %d files%n", totalFiles);
        }

        LOGGER.debug("Progress reporter closed after {} files", completed);
    }

    /**
     * Truncates a string to the specified maximum length.
     *
     * @param s the string to truncate
     * @param maxLength the maximum length
     * @return the truncated string
     */
    private static String truncate(String s, int maxLength) {
        // The result is at most maxLength characters including the "..." suffix; for example, a
        // 40-character name shows its first 27 characters plus "...". maxLength must be at least
        // 3.
        if (s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength - 3) + "...";
    }
}
