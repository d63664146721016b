package io.github.cydebex.javafv.e2e;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for loading and comparing E2E baselines.
 *
 * <p>Baselines are stored as JSON files in the test resources directory:
 * {@code src/test/resources/e2e-baselines/}
 *
 * <p>The manager provides methods to:
 * <ul>
 *   <li>Load baselines from resources</li>
 *   <li>Save baselines to disk</li>
 *   <li>Compare results against baselines</li>
 *   <li>Detect regressions and improvements</li>
 * </ul>
 *
 * <p>Example configurations:
 * <ul>
 *   <li>Load: {@code BaselineManager.load("slf4j-baseline.json")}</li>
 *   <li>Compare: {@code BaselineManager.compare(current, baseline)}</li>
 * </ul>
 */
public final class BaselineManager {

    private static final Logger LOG = LoggerFactory.getLogger(BaselineManager.class);

    /**
     * Maximum allowed regression in completion rate (5%).
     */
    public static final double COMPLETION_REGRESSION_THRESHOLD = 0.05;

    /**
     * Maximum allowed slowdown in total time (20% by default).
     * Can be overridden via the {@code javafv.e2e.speed.threshold} system property.
     *
     * <p>Example via Gradle:
     * <pre>
     * test {
     *     systemProperty 'javafv.e2e.speed.threshold', '0.35'
     * }
     * </pre>
     */
    public static final double SPEED_REGRESSION_THRESHOLD = getSpeedThreshold();

    /**
     * Reads the system property once, during class initialisation, so changing it later in the
     * same JVM has no effect. A value that does not parse as a double falls back to the default,
     * but a parsable negative or huge value is accepted as is.
     */
    private static double getSpeedThreshold() {
        String override = System.getProperty("javafv.e2e.speed.threshold");
        if (override != null) {
            try {
                return Double.parseDouble(override);
            } catch (NumberFormatException e) {
                LOG.warn("Invalid speed threshold '{}', using default 0.20", override);
            }
        }
        return 0.20;
    }

    /**
     * Instants are stored as ISO-8601 strings and Durations as whole milliseconds, so any
     * sub-millisecond part of a Duration is lost on a save and load round trip.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Instant.class, new InstantAdapter())
            .registerTypeAdapter(Duration.class, new DurationAdapter())
            .create();

    private BaselineManager() {
        // Utility class, no instantiation
    }

    /**
     * Loads a baseline from the e2e-baselines test resources.
     *
     * @param baselineName the baseline name (e.g., "slf4j-baseline.json")
     * @return the loaded baseline
     * @throws IOException if the baseline cannot be loaded
     */
    public static @NonNull E2EResult load(@NonNull String baselineName) throws IOException {
        Objects.requireNonNull(baselineName, "baselineName must not be null");

        // Try loading from classpath first
        try (InputStream input = BaselineManager.class.getClassLoader()
                .getResourceAsStream("e2e-baselines/" + baselineName)) {

            // A null stream means the resource is not on the classpath, so control falls through
            // to the file-system path below.
            if (input != null) {
                try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    E2EResult result = GSON.fromJson(reader, E2EResult.class);
                    // Gson returns null for an empty or whitespace-only document, which is treated
                    // the same as a missing baseline.
                    if (result == null) {
                        LOG.debug("Baseline {} is empty, returning empty result", baselineName);
                        return E2EResult.empty(extractProjectName(baselineName));
                    }
                    return result;
                }
            }
        }

        // Fallback: try loading from file system
        Path path = Path.of("src/test/resources/e2e-baselines/" + baselineName);
        if (Files.exists(path)) {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            E2EResult result = GSON.fromJson(json, E2EResult.class);
            if (result == null) {
                return E2EResult.empty(extractProjectName(baselineName));
            }
            return result;
        }

        // A missing baseline is not an error: an empty result has zero files and zero time, so
        // compare() skips the ratio checks and only compares crash counts.
        LOG.info("Baseline {} not found, returning empty result", baselineName);
        return E2EResult.empty(extractProjectName(baselineName));
    }

    /**
     * Saves a baseline to the e2e-baselines test resources directory.
     *
     * @param baselineName the baseline name (e.g., "slf4j-baseline.json")
     * @param result the result to save
     * @throws IOException if the baseline cannot be saved
     */
    public static void save(@NonNull String baselineName, @NonNull E2EResult result)
            throws IOException {
        Objects.requireNonNull(baselineName, "baselineName must not be null");
        Objects.requireNonNull(result, "result must not be null");

        Path path = Path.of("src/test/resources/e2e-baselines/" + baselineName);
        // Creates the parent directories first so the first save of a new baseline does not fail
        // on a missing folder.
        Files.createDirectories(path.getParent());

        String json = GSON.toJson(result);
        // Overwrites any existing file. The file always goes to the source tree, not to the
        // classpath copy that load() checks first.
        Files.writeString(path, json, StandardCharsets.UTF_8);

        LOG.info("Saved baseline to: {}", path);
    }

    /**
     * Compares current results against a baseline.
     *
     * <p>Detects regressions (worse than baseline) and improvements (better).
     *
     * @param current the current test results
     * @param baseline the baseline to compare against
     * @return comparison result with detected regressions and improvements
     */
    public static @NonNull BaselineComparison compare(
            @NonNull E2EResult current,
            @NonNull E2EResult baseline) {
        Objects.requireNonNull(current, "current must not be null");
        Objects.requireNonNull(baseline, "baseline must not be null");

        List<Regression> regressions = new ArrayList<>();
        List<Improvement> improvements = new ArrayList<>();

        // Check file completion rate
        if (baseline.filesProcessed() > 0) {
            double completionRatio = (double) current.filesProcessed() / baseline.filesProcessed();
            // The drop is relative to the baseline, for example 100 -> 94 gives 0.06 and counts as
            // a regression, while 100 -> 96 gives 0.04 and does not. Equal to the threshold counts
            // as neither.
            double completionDrop = 1.0 - completionRatio;

            if (completionDrop > COMPLETION_REGRESSION_THRESHOLD) {
                regressions.add(new Regression(
                        RegressionType.FEWER_FILES_COMPLETED,
                        String.format("%.1f%% fewer files processed (%d -> %d)",
                                completionDrop * 100, baseline.filesProcessed(), current.filesProcessed())
                ));
            } else if (completionDrop < -COMPLETION_REGRESSION_THRESHOLD) {
                improvements.add(new Improvement(
                        ImprovementType.MORE_FILES_COMPLETED,
                        String.format("%.1f%% more files processed (%d -> %d)",
                                -completionDrop * 100, baseline.filesProcessed(), current.filesProcessed())
                ));
            }
        }

        // Check crash regression
        if (current.crashCount() > baseline.crashCount()) {
            regressions.add(new Regression(
                    RegressionType.NEW_CRASHES,
                    String.format("Crash count increased from %d to %d",
                            baseline.crashCount(), current.crashCount())
            ));
        } else if (current.crashCount() < baseline.crashCount()) {
            improvements.add(new Improvement(
                    ImprovementType.FEWER_CRASHES,
                    String.format("Crash count decreased from %d to %d",
                            baseline.crashCount(), current.crashCount())
            ));
        }

        // Check verification speed
        if (baseline.totalTime().toMillis() > 0) {
            double speedRatio = (double) current.totalTime().toMillis() / baseline.totalTime().toMillis();
            // For example 1000ms -> 1250ms gives a ratio of 1.25 and a slowdown of 0.25, which is
            // above the 0.20 default. 1000ms -> 750ms gives -0.25 and counts as faster.
            double slowdown = speedRatio - 1.0;

            if (slowdown > SPEED_REGRESSION_THRESHOLD) {
                regressions.add(new Regression(
                        RegressionType.SLOWER_VERIFICATION,
                        String.format("%.1f%% slower (%dms -> %dms)",
                                slowdown * 100,
                                baseline.totalTime().toMillis(),
                                current.totalTime().toMillis())
                ));
            } else if (slowdown < -SPEED_REGRESSION_THRESHOLD) {
                improvements.add(new Improvement(
                        ImprovementType.FASTER_VERIFICATION,
                        String.format("%.1f%% faster (%dms -> %dms)",
                                -slowdown * 100,
                                baseline.totalTime().toMillis(),
                                current.totalTime().toMillis())
                ));
            }
        }

        return new BaselineComparison(current, baseline, regressions, improvements);
    }

    /**
     * Extracts project name from baseline file name.
     *
     * @param baselineName the baseline file name
     * @return the project name
     */
    private static String extractProjectName(String baselineName) {
        // Removes every occurrence of the suffix, so "slf4j-baseline.json" becomes "slf4j". A name
        // without the suffix comes back unchanged.
        return baselineName.replace("-baseline.json", "");
    }

    /**
     * Type of regression detected.
     */
    public enum RegressionType {
        /** Fewer files completed than baseline */
        FEWER_FILES_COMPLETED,
        /** New crashes detected */
        NEW_CRASHES,
        /** Verification is slower than baseline */
        SLOWER_VERIFICATION
    }

    /**
     * Type of improvement detected.
     */
    public enum ImprovementType {
        /** More files completed than baseline */
        MORE_FILES_COMPLETED,
        /** Fewer crashes than baseline */
        FEWER_CRASHES,
        /** Verification is faster than baseline */
        FASTER_VERIFICATION
    }

    /**
     * Represents a detected regression.
     *
     * @param type the type of regression
     * @param description human-readable description
     */
    public record Regression(
            @NonNull RegressionType type,
            @NonNull String description
    ) {
        public Regression {
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(description, "description must not be null");
        }
    }

    /**
     * Represents a detected improvement.
     *
     * @param type the type of improvement
     * @param description human-readable description
     */
    public record Improvement(
            @NonNull ImprovementType type,
            @NonNull String description
    ) {
        public Improvement {
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(description, "description must not be null");
        }
    }

    /**
     * Result of comparing current results against a baseline.
     *
     * @param current the current test results
     * @param baseline the baseline being compared against
     * @param regressions detected regressions
     * @param improvements detected improvements
     */
    public record BaselineComparison(
            @NonNull E2EResult current,
            @NonNull E2EResult baseline,
            @NonNull List<@NonNull Regression> regressions,
            @NonNull List<@NonNull Improvement> improvements
    ) {
        public BaselineComparison {
            Objects.requireNonNull(current, "current must not be null");
            Objects.requireNonNull(baseline, "baseline must not be null");
            Objects.requireNonNull(regressions, "regressions must not be null");
            Objects.requireNonNull(improvements, "improvements must not be null");
            // The lists are copied so the comparison cannot change after it is built. List.copyOf
            // also rejects null elements.
            regressions = List.copyOf(regressions);
            improvements = List.copyOf(improvements);
        }

        /**
         * Checks if any regressions were detected.
         *
         * @return true if regressions were found
         */
        public boolean hasRegressions() {
            return !regressions.isEmpty();
        }

        /**
         * Checks if any improvements were detected.
         *
         * @return true if improvements were found
         */
        public boolean hasImprovements() {
            return !improvements.isEmpty();
        }

        /**
         * Checks if results should update the baseline.
         *
         * <p>Returns true if improvements exist and no regressions occurred.
         *
         * @return true if baseline should be updated
         */
        public boolean shouldUpdateBaseline() {
            // One improvement with no regressions is enough to return true, even if other metrics
            // did not change.
            return hasImprovements() && !hasRegressions();
        }
    }

    /**
     * Custom Gson adapter for Instant serialization.
     */
    private static final class InstantAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {

        @Override
        public JsonElement serialize(Instant src, Type typeOfSrc, JsonSerializationContext context) {
            return src == null ? null : new JsonPrimitive(src.toString());
        }

        @Override
        public Instant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A missing or null timestamp becomes the load time, not a fixed value, so two loads
            // of the same file can differ.
            if (json == null || json.isJsonNull()) {
                return Instant.now();
            }
            // Throws DateTimeParseException, not JsonParseException, when the string is not
            // ISO-8601.
            return Instant.parse(json.getAsString());
        }
    }

    /**
     * Custom Gson adapter for Duration serialization.
     */
    private static final class DurationAdapter implements JsonSerializer<Duration>, JsonDeserializer<Duration> {

        @Override
        public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
            return src == null ? null : new JsonPrimitive(src.toMillis());
        }

        @Override
        public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A missing time reads as zero, which disables the speed check when this is used as
            // the baseline.
            if (json == null || json.isJsonNull()) {
                return Duration.ZERO;
            }
            return Duration.ofMillis(json.getAsLong());
        }
    }
}
