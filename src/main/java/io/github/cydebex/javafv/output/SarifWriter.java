package io.github.cydebex.javafv.output;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.cydebex.javafv.message.CodedDiagnostic;
import io.github.cydebex.javafv.message.ErrorCode;
import io.github.cydebex.javafv.verification.Severity;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Produces SARIF 2.1.0 output.
 *
 * <p>SARIF (Static Analysis Results Interchange Format) is a standard format for
 * static analysis tool results.
 *
 * <p>This writer generates SARIF 2.1.0 JSON with:
 * <ul>
 *   <li>Tool metadata (name, version, rules)</li>
 *   <li>Results with error codes, messages, and locations</li>
 *   <li>Properties bags for concurrency metadata</li>
 *   <li>Suppressions for the ANN_SUPPRESSED error code</li>
 * </ul>
 */
public final class SarifWriter {

    private static final @NonNull String SARIF_VERSION = "2.1.0";
    private static final @NonNull String SARIF_SCHEMA = "https://json.schemastore.org/sarif-2.1.0.json";
    private static final @NonNull String TOOL_NAME = "Java-FV";
    private static final @NonNull String TOOL_VERSION = "1.1.0";
    private static final @NonNull String TOOL_INFO_URI = "https://verifier.example";
    private final Gson gson;

    /**
     * Creates a new SarifWriter.
     */
    public SarifWriter() {
        // Pretty printing makes the output multi-line, so callers must not expect one JSON
        // document per line.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();
    }

    /**
     * Writes analysis results in SARIF 2.1.0 format.
     *
     * @param diagnostics List of CodedDiagnostics to write
     * @return SARIF 2.1.0 JSON string
     */
    public @NonNull String writeResults(final @NonNull List<CodedDiagnostic> diagnostics) {
        // Null is rejected at once; an empty list is allowed and yields a run with an empty
        // results array.
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");

        // Build SARIF JSON structure
        final JsonObject root = new JsonObject();
        root.addProperty("version", SARIF_VERSION);
        root.addProperty("$schema", SARIF_SCHEMA);

        // Runs array (a single run)
        final JsonArray runs = new JsonArray();
        // An empty map means no result gets a properties bag, so the output matches
        // writeResultsWithProperties called with no entries.
        final JsonObject run = createRun(diagnostics, Map.of());
        runs.add(run);
        root.add("runs", runs);

        // The returned string holds the whole document; nothing is streamed.
        return gson.toJson(root);
    }

    /**
     * Writes results with concurrency metadata in properties bags.
     *
     * @param diagnostics List of CodedDiagnostics to write
     * @param concurrencyProperties Map of result indices to properties bags
     * @return SARIF 2.1.0 JSON with properties bags
     */
    public @NonNull String writeResultsWithProperties(
            final @NonNull List<CodedDiagnostic> diagnostics,
            final @NonNull Map<Integer, Map<String, Object>> concurrencyProperties) {
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");
        // Map keys must be positions in the diagnostics list, so reordering the list before this
        // call would attach bags to the wrong results.
        Objects.requireNonNull(concurrencyProperties, "concurrencyProperties must not be null");

        // Build SARIF JSON structure
        final JsonObject root = new JsonObject();
        root.addProperty("version", SARIF_VERSION);
        root.addProperty("$schema", SARIF_SCHEMA);

        // Runs array with properties bags
        final JsonArray runs = new JsonArray();
        final JsonObject run = createRun(diagnostics, concurrencyProperties);
        runs.add(run);
        root.add("runs", runs);

        return gson.toJson(root);
    }

    /**
     * Creates a SARIF run object.
     *
     * @param diagnostics List of CodedDiagnostics
     * @param concurrencyProperties Map of result indices to properties
     * @return SARIF run JSON object
     */
    private @NonNull JsonObject createRun(
            final @NonNull List<CodedDiagnostic> diagnostics,
            final @NonNull Map<Integer, Map<String, Object>> concurrencyProperties) {
        final JsonObject run = new JsonObject();

        // Tool information
        run.add("tool", createTool());

        // Results array
        final JsonArray results = new JsonArray();
        // The index loop, not a for-each, is needed because the position i is the key into
        // concurrencyProperties.
        for (int i = 0; i < diagnostics.size(); i++) {
            final CodedDiagnostic diagnostic = diagnostics.get(i);
            final JsonObject result = createResult(diagnostic);

            // Add properties bag if available for this result
            final Map<String, Object> props = concurrencyProperties.get(i);
            // An empty map adds no "properties" member rather than an empty object.
            if (props != null && !props.isEmpty()) {
                result.add("properties", buildPropertiesBag(props));
            }

            results.add(result);
        }
        run.add("results", results);

        return run;
    }

    /**
     * Builds a SARIF properties bag from a Map of concurrency metadata.
     *
     * <p>Handles strings, lists (of maps or plain values) and nested maps; other values are skipped.
     *
     * @param properties Map of property names to values
     * @return JSON properties bag
     */
    private @NonNull JsonObject buildPropertiesBag(final @NonNull Map<String, Object> properties) {
        final JsonObject bag = new JsonObject();

        for (final Map.Entry<String, Object> entry : properties.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            // Only strings, lists and maps are written; numbers, booleans and null values are
            // dropped silently, so callers needing them must pass strings.
            if (value instanceof String stringVal) {
                bag.addProperty(key, stringVal);
            } else if (value instanceof List<?> listVal) {
                // List of maps or plain values
                final JsonArray array = new JsonArray();
                for (final Object item : listVal) {
                    // Inner maps inside a list are flattened one level: every key and value goes
                    // through String.valueOf, so a nested list becomes its toString text.
                    if (item instanceof Map<?, ?> mapItem) {
                        final JsonObject obj = new JsonObject();
                        for (final Map.Entry<?, ?> e : mapItem.entrySet()) {
                            // A null key or value is written as the text "null", not as a JSON
                            // null.
                            obj.addProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                        }
                        array.add(obj);
                    } else {
                        // Non-map list items, numbers included, become JSON strings, so 3 is
                        // written as "3".
                        array.add(String.valueOf(item));
                    }
                }
                bag.add(key, array);
            } else if (value instanceof Map<?, ?> mapVal) {
                // Single nested map
                final JsonObject obj = new JsonObject();
                for (final Map.Entry<?, ?> e : mapVal.entrySet()) {
                    final Object v = e.getValue();
                    // In a nested map, list values keep their array shape, but their elements
                    // become strings and deeper maps become their toString text.
                    if (v instanceof List<?> fieldList) {
                        // Nested list
                        final JsonArray arr = new JsonArray();
                        for (final Object f : fieldList) {
                            arr.add(String.valueOf(f));
                        }
                        obj.add(String.valueOf(e.getKey()), arr);
                    } else {
                        obj.addProperty(String.valueOf(e.getKey()), String.valueOf(v));
                    }
                }
                bag.add(key, obj);
            }
        }

        return bag;
    }

    /**
     * Creates the SARIF tool object.
     *
     * @return Tool JSON object
     */
    private @NonNull JsonObject createTool() {
        final JsonObject tool = new JsonObject();

        final JsonObject driver = new JsonObject();
        driver.addProperty("name", TOOL_NAME);
        driver.addProperty("version", TOOL_VERSION);
        driver.addProperty("informationUri", TOOL_INFO_URI);

        // Rules array
        final JsonArray rules = new JsonArray();
        // Every ErrorCode becomes a rule whether or not it is reported, so the rules array always
        // has one entry per enum constant in declaration order.
        for (final ErrorCode code : ErrorCode.values()) {
            final JsonObject rule = createRule(code);
            rules.add(rule);
        }
        driver.add("rules", rules);

        tool.add("driver", driver);
        return tool;
    }

    /**
     * Creates a SARIF rule object from an ErrorCode.
     *
     * @param code The error code
     * @return Rule JSON object
     */
    private @NonNull JsonObject createRule(final @NonNull ErrorCode code) {
        final JsonObject rule = new JsonObject();
        // The rule id is the enum constant name, which must equal the ruleId written in
        // createResult so viewers can link results to rules.
        rule.addProperty("id", code.name());

        final JsonObject shortDesc = new JsonObject();
        shortDesc.addProperty("text", code.getDefaultMessage());
        rule.add("shortDescription", shortDesc);

        rule.addProperty("helpUri", code.getDocUrl());

        // Default configuration
        final JsonObject defaultConfig = new JsonObject();
        // The rule's default level comes from the code's own severity, while each result uses the
        // diagnostic's severity, so the two can differ.
        defaultConfig.addProperty("level", mapSeverityToSarif(code.getSeverity()));
        rule.add("defaultConfiguration", defaultConfig);

        return rule;
    }

    /**
     * Creates a SARIF result object from a CodedDiagnostic.
     *
     * @param diagnostic The coded diagnostic
     * @return Result JSON object
     */
    private @NonNull JsonObject createResult(final @NonNull CodedDiagnostic diagnostic) {
        final JsonObject result = new JsonObject();
        result.addProperty("ruleId", diagnostic.code().name());
        // This level is replaced below for suppressed results; addProperty on an existing key
        // overwrites it.
        result.addProperty("level", mapSeverityToSarif(diagnostic.severity()));

        // Check if this is a suppressed error
        final boolean isSuppressed = "ANN_SUPPRESSED".equals(diagnostic.code().name());
        if (isSuppressed) {
            // Add suppressions array
            final JsonArray suppressions = new JsonArray();
            final JsonObject suppression = new JsonObject();
            suppression.addProperty("kind", "inSource");
            suppression.addProperty("justification", "@SuppressWarnings in source");
            suppressions.add(suppression);
            result.add("suppressions", suppressions);

            // Downgrade level to "none" for suppressed
            result.addProperty("level", "none");
        }

        // Message
        final JsonObject message = new JsonObject();
        message.addProperty("text", diagnostic.message());
        result.add("message", message);

        // Locations array
        final JsonArray locations = new JsonArray();
        // Each result always gets exactly one location, even when the line and column are unknown.
        locations.add(createLocation(diagnostic.location()));
        result.add("locations", locations);

        return result;
    }

    /**
     * Creates a SARIF location object from a SourceLocation.
     *
     * @param loc Source location
     * @return Location JSON object
     */
    private @NonNull JsonObject createLocation(final @NonNull SourceLocation loc) {
        final JsonObject location = new JsonObject();

        final JsonObject physicalLocation = new JsonObject();

        final JsonObject artifactLocation = new JsonObject();
        // The file string is written unchanged as the artifact URI; no path-to-URI conversion is
        // done here.
        artifactLocation.addProperty("uri", loc.file());
        physicalLocation.add("artifactLocation", artifactLocation);

        final JsonObject region = new JsonObject();
        // SARIF lines and columns are 1-based, so zero or negative values are left out instead of
        // being written.
        if (loc.line() > 0) {
            region.addProperty("startLine", loc.line());
        }
        if (loc.column() > 0) {
            region.addProperty("startColumn", loc.column());
        }
        // The region is always added, even when empty because neither line nor column is positive.
        physicalLocation.add("region", region);

        location.add("physicalLocation", physicalLocation);
        return location;
    }

    /**
     * Maps a severity to a SARIF level.
     *
     * @param severity The severity
     * @return SARIF level string
     */
    private @NonNull String mapSeverityToSarif(final @NonNull Severity severity) {
        // The switch has no default, so a new Severity constant will fail to compile until it is
        // mapped here; INFO maps to SARIF "note" because SARIF has no "info" level.
        return switch (severity) {
            case ERROR -> "error";
            case WARNING -> "warning";
            case INFO -> "note";
        };
    }
}
