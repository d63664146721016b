package io.github.cydebex.javafv.output;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.cydebex.javafv.message.CodedDiagnostic;
import io.github.cydebex.javafv.message.ErrorCode;
import io.github.cydebex.javafv.solver.DegradationNotice;
import io.github.cydebex.javafv.solver.MultiSolverResult;
import io.github.cydebex.javafv.solver.SolverResult;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.verification.Severity;
import io.github.cydebex.javafv.verification.SourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generates SARIF (Static Analysis Results Interchange Format) v2.1.0 output
 * for CI/CD integration.
 *
 * <p>Example SARIF output structure:
 * <pre>{@code
 * {
 *   "version": "2.1.0",
 *   "$schema": "https://json.schemastore.org/sarif-2.1.0.json",
 *   "runs": [
 *     {
 *       "tool": {
 *         "driver": {
 *           "name": "Java-FV",
 *           "version": "4.0.0",
 *           "rules": [...]
 *         }
 *       },
 *       "results": [...]
 *     }
 *   ]
 * }
 * }</pre>
 */
public final class MultiSolverSarifWriter {

    private static final String SARIF_VERSION = "2.1.0";
    private static final String SARIF_SCHEMA = "https://json.schemastore.org/sarif-2.1.0.json";
    private static final String TOOL_NAME = "Java-FV";
    private static final String TOOL_VERSION = "4.0.0";
    private static final String TOOL_INFO_URI = "https://java-fv.dev";

    private final Gson gson;

    public MultiSolverSarifWriter() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Writes multiple verification results as SARIF output.
     *
     * <p>This method accepts a list of method names and their corresponding
     * multi-solver results, generating SARIF output that includes all verification
     * findings with metadata about solver agreement and disagreements.
     *
     * @param methodNames list of method names being verified
     * @param results list of multi-solver verification results, one per method
     * @return SARIF JSON string
     * @throws NullPointerException if methodNames or results is null
     * @throws IllegalArgumentException if methodNames and results have different sizes
     */
    public @NonNull String writeResults(@NonNull List<String> methodNames,
                                        @NonNull List<MultiSolverResult> results) {
        Objects.requireNonNull(methodNames, "methodNames must not be null");
        Objects.requireNonNull(results, "results must not be null");

        // Methods and results are paired by index, so a size mismatch would drop or misattribute
        // results; it is rejected before any JSON is built.
        if (methodNames.size() != results.size()) {
            throw new IllegalArgumentException("methodNames and results must have the same size");
        }

        JsonObject root = new JsonObject();
        root.addProperty("version", SARIF_VERSION);
        root.addProperty("$schema", SARIF_SCHEMA);

        JsonArray runs = new JsonArray();
        JsonObject run = new JsonObject();
        run.add("tool", createTool());

        JsonArray resultsArray = new JsonArray();
        // One SARIF result per method, emitted in list order; an empty list still yields a valid
        // run with an empty results array.
        for (int i = 0; i < methodNames.size(); i++) {
            resultsArray.add(createResultFromMultiSolver(methodNames.get(i), results.get(i)));
        }
        run.add("results", resultsArray);

        runs.add(run);
        root.add("runs", runs);

        // Pretty printing comes from the Gson configured in the constructor, so the output spans
        // multiple lines.
        return gson.toJson(root);
    }

    /**
     * Writes verification results to SARIF format.
     *
     * @param diagnostics list of diagnostics from verification
     * @param solverResults map of diagnostics to their multi-solver results
     * @return SARIF JSON string
     * @throws NullPointerException if diagnostics or solverResults is null
     */
    public @NonNull String writeResults(@NonNull List<CodedDiagnostic> diagnostics,
                                        @NonNull Map<CodedDiagnostic, MultiSolverResult> solverResults) {
        Objects.requireNonNull(diagnostics, "diagnostics must not be null");
        Objects.requireNonNull(solverResults, "solverResults must not be null");

        JsonObject root = new JsonObject();
        root.addProperty("version", SARIF_VERSION);
        root.addProperty("$schema", SARIF_SCHEMA);

        JsonArray runs = new JsonArray();
        JsonObject run = createRun(diagnostics, solverResults);
        runs.add(run);
        root.add("runs", runs);

        return gson.toJson(root);
    }

    /**
     * Creates a SARIF run object.
     */
    private @NonNull JsonObject createRun(@NonNull List<CodedDiagnostic> diagnostics,
                                         @NonNull Map<CodedDiagnostic, MultiSolverResult> solverResults) {
        JsonObject run = new JsonObject();

        // Tool information
        run.add("tool", createTool());

        // Results
        JsonArray results = new JsonArray();
        for (CodedDiagnostic diagnostic : diagnostics) {
            // A diagnostic with no entry in the map gets null here, which createResult treats as
            // "no solver metadata" and omits the properties block.
            MultiSolverResult multiResult = solverResults.get(diagnostic);
            results.add(createResult(diagnostic, multiResult));
        }
        run.add("results", results);

        return run;
    }

    /**
     * Creates the tool driver information.
     */
    private @NonNull JsonObject createTool() {
        JsonObject tool = new JsonObject();

        JsonObject driver = new JsonObject();
        driver.addProperty("name", TOOL_NAME);
        driver.addProperty("version", TOOL_VERSION);
        driver.addProperty("informationUri", TOOL_INFO_URI);

        // Add rules (error code definitions)
        JsonArray rules = new JsonArray();
        // Every ErrorCode is declared as a rule, not just those referenced by results, so each
        // ruleId emitted anywhere has a matching rule definition.
        for (ErrorCode code : ErrorCode.values()) {
            rules.add(createRule(code));
        }
        driver.add("rules", rules);

        tool.add("driver", driver);
        return tool;
    }

    /**
     * Creates a rule definition for an error code.
     */
    private @NonNull JsonObject createRule(@NonNull ErrorCode code) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", code.name());

        JsonObject shortDesc = new JsonObject();
        shortDesc.addProperty("text", code.getDefaultMessage());
        rule.add("shortDescription", shortDesc);

        rule.addProperty("helpUri", code.getDocUrl());

        JsonObject defaultConfig = new JsonObject();
        // The rule's default level comes from the code's own severity; individual results may
        // carry a different level.
        defaultConfig.addProperty("level", mapSeverityToSarif(code.getSeverity()));
        rule.add("defaultConfiguration", defaultConfig);

        return rule;
    }

    /**
     * Creates a SARIF result from a method name and MultiSolverResult.
     *
     * <p>This method is used when working with batch verification results
     * and simplifies the mapping to SARIF ruleIds and levels.
     *
     * @param methodName the name of the method being verified
     * @param multiResult the multi-solver verification result
     * @return SARIF result object
     */
    private @NonNull JsonObject createResultFromMultiSolver(@NonNull String methodName,
                                                            @NonNull MultiSolverResult multiResult) {
        JsonObject result = new JsonObject();

        // Map verification status to rule ID and SARIF level
        String ruleId = mapStatusToRuleId(multiResult.votedStatus());
        result.addProperty("ruleId", ruleId);
        result.addProperty("level", mapStatusToSarifLevel(multiResult.votedStatus()));

        // Message
        JsonObject message = new JsonObject();
        // The status and confidence enum names appear verbatim in the message, and agreement uses
        // the fraction's toString, so renaming either enum changes the text seen in CI.
        message.addProperty("text",
                String.format("Verification of %s: %s (confidence: %s, agreement: %s)",
                        methodName,
                        multiResult.votedStatus().name(),
                        multiResult.confidence().name(),
                        multiResult.fraction().toString()));
        result.add("message", message);

        // Properties with multi-solver metadata
        result.add("properties", createProperties(multiResult));

        return result;
    }

    /**
     * Maps verification status to rule ID.
     */
    private @NonNull String mapStatusToRuleId(@NonNull VerificationStatus status) {
        // PROVED, FAILED and SYNTAX_ERROR all share E001, while TIMEOUT and UNKNOWN share W001;
        // the level, not the rule, tells them apart. The switch has no default, so a new status
        // will not compile until it is mapped here.
        return switch (status) {
            case PROVED -> "E001"; // Generic verification rule
            case FAILED -> "E001";
            case TIMEOUT -> "W001";
            case UNKNOWN -> "W001";
            case SYNTAX_ERROR -> "E001";
        };
    }

    /**
     * Maps verification status to SARIF level.
     */
    private @NonNull String mapStatusToSarifLevel(@NonNull VerificationStatus status) {
        // A proof still yields a result, at "note" level, so proved methods remain visible in the
        // SARIF report.
        return switch (status) {
            case PROVED -> "note";
            case FAILED -> "error";
            case TIMEOUT -> "warning";
            case UNKNOWN -> "warning";
            case SYNTAX_ERROR -> "error";
        };
    }

    /**
     * Creates a SARIF result from a diagnostic.
     */
    private @NonNull JsonObject createResult(@NonNull CodedDiagnostic diagnostic,
                                            @Nullable MultiSolverResult multiResult) {
        JsonObject result = new JsonObject();

        result.addProperty("ruleId", diagnostic.code().name());
        result.addProperty("level", mapSeverityToSarif(diagnostic.severity()));

        // Message
        JsonObject message = new JsonObject();
        message.addProperty("text", diagnostic.message());
        result.add("message", message);

        // Location
        JsonArray locations = new JsonArray();
        // Each diagnostic always has exactly one location.
        locations.add(createLocation(diagnostic.location()));
        result.add("locations", locations);

        // Properties with multi-solver metadata
        if (multiResult != null) {
            result.add("properties", createProperties(multiResult));
        }

        return result;
    }

    /**
     * Creates custom properties with multi-solver metadata.
     */
    private @NonNull JsonObject createProperties(@NonNull MultiSolverResult multiResult) {
        JsonObject properties = new JsonObject();

        // Core multi-solver metadata
        properties.addProperty("votedStatus", multiResult.votedStatus().name());
        properties.addProperty("confidence", multiResult.confidence().name());
        properties.addProperty("confidenceDescription", multiResult.confidence().description());
        properties.addProperty("agreementFraction", multiResult.fraction().toString());
        properties.addProperty("hasDisagreement", multiResult.hasDisagreement());

        // Tags for filtering
        JsonArray tags = new JsonArray();
        tags.add("multi-solver");
        // The tag is built from the lowercased enum name, so it changes whenever a confidence
        // constant is renamed. toLowerCase uses the default locale.
        tags.add("confidence-" + multiResult.confidence().name().toLowerCase());
        properties.add("tags", tags);

        // Individual solver results
        JsonArray solverResultsArray = new JsonArray();
        for (SolverResult sr : multiResult.individualResults()) {
            solverResultsArray.add(createSolverResultObject(sr));
        }
        properties.add("solverResults", solverResultsArray);

        // Degradation notice
        multiResult.degradationNotice().ifPresent(notice ->
            properties.add("degradation", createDegradationObject(notice))
        );

        return properties;
    }

    /**
     * Creates a JSON object for an individual solver result.
     */
    private @NonNull JsonObject createSolverResultObject(@NonNull SolverResult sr) {
        JsonObject obj = new JsonObject();

        obj.addProperty("solver", sr.solverName());
        obj.addProperty("version", sr.solverVersion());
        obj.addProperty("status", sr.status().name());
        obj.addProperty("durationMillis", sr.durationMillis());

        // Include structured counterexample if present
        sr.structuredCounterexample().ifPresent(cex -> {
            JsonObject structuredCex = new JsonObject();
            JsonObject variables = new JsonObject();
            // Integer, Boolean, Long and Double values stay typed JSON primitives; any other
            // value, null included, is written as its String.valueOf text, so null becomes the
            // string "null".
            for (Map.Entry<String, Object> entry : cex.getVariableValues().entrySet()) {
                // Convert object to appropriate JSON primitive
                if (entry.getValue() instanceof Integer) {
                    variables.addProperty(entry.getKey(), (Integer) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    variables.addProperty(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof Long) {
                    variables.addProperty(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    variables.addProperty(entry.getKey(), (Double) entry.getValue());
                } else {
                    variables.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            structuredCex.add("variables", variables);
            structuredCex.addProperty("explanation", cex.getExplanation());
            obj.add("structuredCounterexample", structuredCex);
        });

        // Fall back to the plain counterexample if no structured version exists
        if (!sr.structuredCounterexample().isPresent()) {
            sr.counterexample().ifPresent(ce -> obj.addProperty("counterexample", ce));
        }

        // Add unsat core if present
        sr.unsatCore().ifPresent(core -> {
            JsonObject unsatCoreObj = new JsonObject();
            JsonArray assertionNames = new JsonArray();
            for (String name : core.assertionNames()) {
                assertionNames.add(name);
            }
            unsatCoreObj.add("assertionNames", assertionNames);
            unsatCoreObj.addProperty("solverName", core.solverName());
            unsatCoreObj.addProperty("size", core.size());
            obj.add("unsatCore", unsatCoreObj);
        });

        return obj;
    }

    /**
     * Creates a JSON object for a degradation notice.
     */
    private @NonNull JsonObject createDegradationObject(@NonNull DegradationNotice notice) {
        JsonObject obj = new JsonObject();

        obj.addProperty("isDegraded", notice.isDegraded());
        obj.addProperty("availableSolvers", notice.availableSolvers());
        obj.addProperty("expectedSolvers", notice.expectedSolvers());
        obj.addProperty("message", notice.message());

        JsonArray missingSolvers = new JsonArray();
        for (String solver : notice.missingSolvers()) {
            missingSolvers.add(solver);
        }
        obj.add("missingSolvers", missingSolvers);

        return obj;
    }

    /**
     * Creates a SARIF location from a SourceLocation.
     */
    private @NonNull JsonObject createLocation(@NonNull SourceLocation loc) {
        JsonObject location = new JsonObject();

        JsonObject physicalLocation = new JsonObject();

        JsonObject artifactLocation = new JsonObject();
        artifactLocation.addProperty("uri", loc.file());
        physicalLocation.add("artifactLocation", artifactLocation);

        JsonObject region = new JsonObject();
        // Lines and columns of zero or less mean unknown, so they are left out; SARIF positions
        // are 1-based. The region object is added even when it ends up empty.
        if (loc.line() > 0) {
            region.addProperty("startLine", loc.line());
        }
        if (loc.column() > 0) {
            region.addProperty("startColumn", loc.column());
        }
        physicalLocation.add("region", region);

        location.add("physicalLocation", physicalLocation);

        return location;
    }

    /**
     * Maps Java-FV severity to SARIF level.
     */
    private @NonNull String mapSeverityToSarif(@NonNull Severity severity) {
        // This is the same severity-to-level mapping used for rule defaults, so rule and result
        // levels agree for diagnostics.
        return switch (severity) {
            case ERROR -> "error";
            case WARNING -> "warning";
            case INFO -> "note";
        };
    }
}
