package io.github.cydebex.javafv.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Parses expected verdicts for benchmark Java programs.
 * Supports two sources:
 * <ol>
 * <li><strong>Header comment</strong>: {@code // @expected SAFE} (case-insensitive)
 *     within the first 20 lines of the {@code .java} file.</li>
 * <li><strong>Manifest YAML file</strong>: A simple key-value file
 *     ({@code filename:verdict} one per line, {@code #}-comment lines ignored).</li>
 * </ol>
 * <p>
 * When no verdict is found, the result is {@link BenchmarkVerdict#UNKNOWN}.
 */
public final class VerdictManifest {

    private static final Pattern EXPECTED_PATTERN =
            Pattern.compile("@expected\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    private static final int HEADER_SCAN_LINES = 20;

    private VerdictManifest() {
        // utility class
    }

    /**
     * Parses the expected verdict from the {@code @expected} header comment in a {@code .java} file.
     * <p>
     * Recognised forms:
     * <pre>
     *   // @expected SAFE
     *   // @expected UNSAFE
     *   // @expected UNKNOWN
     * </pre>
     * Only the first occurrence within the first 20 lines is used.
     *
     * @param javaFile path to the {@code .java} file to inspect
     * @return the parsed verdict, or {@link BenchmarkVerdict#UNKNOWN} if no tag is found
     * @throws IOException if the file cannot be read
     */
    public static @NonNull BenchmarkVerdict parseFromHeader(@NonNull Path javaFile) throws IOException {
        try (Stream<String> lines = Files.lines(javaFile)) {
            // limit stops reading after 20 lines, so a tag on line 21 or later is ignored and
            // large files are not read in full.
            return lines
                    .limit(HEADER_SCAN_LINES)
                    .map(line -> {
                        Matcher m = EXPECTED_PATTERN.matcher(line);
                        // Only the first token after the tag is captured, so "@expected SAFE //
                        // note" yields "SAFE"; the tag may sit anywhere on the line, not just in a
                        // comment.
                        return m.find() ? m.group(1) : null;
                    })
                    .filter(tag -> tag != null)
                    .findFirst()
                    .map(BenchmarkVerdict::fromExpectedTag)
                    .orElse(BenchmarkVerdict.UNKNOWN);
        }
    }

    /**
     * Parses a manifest YAML file containing lines of the form {@code filename:verdict}.
     * <p>
     * Lines starting with {@code #} are treated as comments and ignored.
     * Blank lines and lines without a colon are ignored.
     *
     * @param manifestYml path to the manifest YAML file
     * @return map from filename to expected verdict (empty if the file is missing or unreadable)
     */
    public static @NonNull Map<String, BenchmarkVerdict> parseFromYaml(@NonNull Path manifestYml) {
        Map<String, BenchmarkVerdict> result = new HashMap<>();
        if (!Files.exists(manifestYml)) {
            return result;
        }
        try (Stream<String> lines = Files.lines(manifestYml)) {
            lines.forEach(line -> {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    return;
                }
                // Splitting at the first colon lets the verdict part contain further colons; a
                // filename cannot contain one.
                int colonIdx = trimmed.indexOf(':');
                if (colonIdx < 0) {
                    return;
                }
                String filename = trimmed.substring(0, colonIdx).trim();
                String verdictStr = trimmed.substring(colonIdx + 1).trim();
                if (!filename.isEmpty()) {
                    // A later line for the same filename overwrites an earlier one.
                    result.put(filename, BenchmarkVerdict.fromExpectedTag(verdictStr));
                }
            });
        } catch (IOException e) {
            // Return what was read so far on read error
        }
        return result;
    }

    /**
     * Resolves the expected verdict for a {@code .java} file using (in order):
     * <ol>
     * <li>{@code @expected} header comment in the file itself</li>
     * <li>Manifest map (filename → verdict)</li>
     * <li>{@link BenchmarkVerdict#UNKNOWN}</li>
     * </ol>
     *
     * @param javaFile    the {@code .java} file being processed
     * @param manifestMap verdict map loaded from {@code manifest.yml} (may be empty)
     * @return the resolved verdict
     */
    public static @NonNull BenchmarkVerdict resolve(
            @NonNull Path javaFile,
            @NonNull Map<String, BenchmarkVerdict> manifestMap) {
        // Priority 1: inline header comment
        try {
            BenchmarkVerdict headerVerdict = parseFromHeader(javaFile);
            // A header that explicitly says UNKNOWN looks the same as no header, so the manifest
            // can still override it.
            if (headerVerdict != BenchmarkVerdict.UNKNOWN) {
                return headerVerdict;
            }
        } catch (IOException e) {
            // Unreadable file: fall through to the manifest map
        }
        // Priority 2: manifest map
        String filename = javaFile.getFileName().toString();
        BenchmarkVerdict manifestVerdict = manifestMap.get(filename);
        if (manifestVerdict != null) {
            return manifestVerdict;
        }
        // Priority 3: unknown
        return BenchmarkVerdict.UNKNOWN;
    }
}
