/*
 * Both public methods follow one path: check arguments, tally statuses with countByStatus and
 * durations with totalTime, build the whole document as a string, then hand it to write. HTML is
 * assembled by hand, and escapeHtml is applied to the timestamp, method names, obligations and
 * counterexamples; status enum names and numbers go in as they are. JSON is built as a Gson tree
 * and serialised by the one Gson instance held in the only field. Neither method keeps state
 * between calls, and each report is written in one call after it is fully built.
 */
package io.github.cydebex.javafv.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.cydebex.javafv.verify.VerificationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Writes HTML and JSON reports of {@link VerificationResult}s for the CLI's
 * {@code verify --report html|json|both}.
 *
 * <p>Each report holds a summary (total, count per status, total time) and one entry per
 * result with its name, status, obligation, time and counterexample. Parent directories are
 * created and an existing file is overwritten.
 */
public final class ReportGenerator {

    private final Gson gson;

    /**
     * Creates a report generator.
     */
    public ReportGenerator() {
        this.gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /**
     * Writes an HTML report.
     *
     * @param results verification results, one per row
     * @param out     path of the HTML file to write
     * @throws IOException if the file cannot be written
     */
    public void generateHTMLReport(@NonNull List<VerificationResult> results, @NonNull Path out)
            throws IOException {
        Objects.requireNonNull(results, "results must not be null");
        Objects.requireNonNull(out, "out must not be null");

        // The map holds every status, including those with no results, so the summary always has
        // one row per status, in enum declaration order (EnumMap order).
        Map<VerificationResult.Status, Integer> counts = countByStatus(results);
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n")
          .append("<title>Java-FV Verification Report</title>\n")
          .append("<style>\n")
          .append("body{font-family:sans-serif;margin:2em}table{border-collapse:collapse}")
          .append("th,td{border:1px solid #ccc;padding:4px 8px;text-align:left;vertical-align:top}")
          .append(".PROVED{color:#060}.FAILED{color:#b00}.TIMEOUT,.UNKNOWN,.SYNTAX_ERROR{color:#a60}")
          .append("pre{margin:0;white-space:pre-wrap}\n")
          .append("</style>\n</head>\n<body>\n")
          .append("<h1>Java-FV Verification Report</h1>\n")
          .append("<p>Generated: ").append(escapeHtml(Instant.now().toString())).append("</p>\n");

        sb.append("<h2>Summary</h2>\n<table>\n")
          .append("<tr><th>Total</th><td>").append(results.size()).append("</td></tr>\n");
        for (Map.Entry<VerificationResult.Status, Integer> e : counts.entrySet()) {
            sb.append("<tr><th>").append(e.getKey()).append("</th><td>").append(e.getValue())
              .append("</td></tr>\n");
        }
        sb.append("<tr><th>Total time</th><td>").append(totalTime(results)).append(" ms</td></tr>\n")
          .append("</table>\n");

        sb.append("<h2>Results</h2>\n<table>\n")
          .append("<tr><th>Name</th><th>Status</th><th>Obligation</th><th>Time (ms)</th>")
          .append("<th>Counterexample</th></tr>\n");
        for (VerificationResult r : results) {
            // The raw status name is also the cell's CSS class, which links it to the
            // .PROVED/.FAILED/... rules in the stylesheet above; a status with no matching rule
            // keeps the default colour.
            sb.append("<tr><td>").append(escapeHtml(r.getMethodName())).append("</td>")
              .append("<td class=\"").append(r.getStatus()).append("\">").append(r.getStatus()).append("</td>")
              .append("<td>").append(escapeHtml(r.getObligation())).append("</td>")
              .append("<td>").append(r.getTimeMillis()).append("</td>")
              .append("<td>").append(r.getCounterexample()
                      .map(ce -> "<pre>" + escapeHtml(ce) + "</pre>").orElse(""))
              .append("</td></tr>\n");
        }
        sb.append("</table>\n</body>\n</html>\n");

        write(out, sb.toString());
    }

    /**
     * Writes a JSON report.
     *
     * @param results verification results, one object each
     * @param out     path of the JSON file to write
     * @throws IOException if the file cannot be written
     */
    public void generateJSONReport(@NonNull List<VerificationResult> results, @NonNull Path out)
            throws IOException {
        Objects.requireNonNull(results, "results must not be null");
        Objects.requireNonNull(out, "out must not be null");

        JsonObject summary = new JsonObject();
        summary.addProperty("total", results.size());
        for (Map.Entry<VerificationResult.Status, Integer> e : countByStatus(results).entrySet()) {
            // Locale.ROOT keeps the keys stable under any default locale, so SYNTAX_ERROR always
            // becomes syntax_error.
            summary.addProperty(e.getKey().name().toLowerCase(Locale.ROOT), e.getValue());
        }
        summary.addProperty("totalTimeMillis", totalTime(results));

        JsonArray array = new JsonArray();
        for (VerificationResult r : results) {
            JsonObject o = new JsonObject();
            o.addProperty("name", r.getMethodName());
            o.addProperty("status", r.getStatus().name());
            // Written beside status because it comes from its own accessor, isVerified, not from
            // the status name.
            o.addProperty("verified", r.isVerified());
            o.addProperty("obligation", r.getObligation());
            o.addProperty("timeMillis", r.getTimeMillis());
            // When there is no counterexample, the key is left out altogether rather than written
            // as null.
            r.getCounterexample().ifPresent(ce -> o.addProperty("counterexample", ce));
            array.add(o);
        }

        JsonObject root = new JsonObject();
        root.addProperty("tool", "Java-FV");
        root.addProperty("generated", Instant.now().toString());
        root.add("summary", summary);
        root.add("results", array);

        write(out, gson.toJson(root) + "\n");
    }

    private static @NonNull Map<VerificationResult.Status, Integer> countByStatus(
            @NonNull List<VerificationResult> results) {
        // Seeding zeros first means merge only ever adds: results PROVED, PROVED, FAILED give
        // PROVED=2, FAILED=1 and 0 for every other status.
        Map<VerificationResult.Status, Integer> counts = new EnumMap<>(VerificationResult.Status.class);
        for (VerificationResult.Status s : VerificationResult.Status.values()) {
            counts.put(s, 0);
        }
        for (VerificationResult r : results) {
            counts.merge(r.getStatus(), 1, Integer::sum);
        }
        return counts;
    }

    private static long totalTime(@NonNull List<VerificationResult> results) {
        // Summed as long; an empty list gives 0.
        return results.stream().mapToLong(VerificationResult::getTimeMillis).sum();
    }

    private static void write(@NonNull Path out, @NonNull String content) throws IOException {
        // Resolving to an absolute path first means a bare name such as report.html gets the
        // working directory as its parent instead of null; createDirectories does nothing when the
        // directories already exist.
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Files.writeString encodes as UTF-8, which matches the meta charset in the HTML head; it
        // creates the file or truncates an existing one.
        Files.writeString(out, content);
    }

    private static @NonNull String escapeHtml(@NonNull String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Each character is examined once, so entities already in the input are not decoded:
        // "&lt;" becomes "&amp;lt;" and shows literally. Escaping both quote kinds makes the
        // result usable in attribute values as well as in text.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
