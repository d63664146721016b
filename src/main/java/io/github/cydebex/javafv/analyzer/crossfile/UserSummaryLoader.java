package io.github.cydebex.javafv.analyzer.crossfile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Parses user-provided JSON summary files.
 * Converts JSON representations to EnhancedMethodSummary objects.
 *
 * Handles malformed files gracefully by logging and returning empty results.
 */
public final class UserSummaryLoader {

    private static final Logger LOG = Logger.getLogger(UserSummaryLoader.class.getName());
    private final Gson gson;

    /**
     * Constructs a new UserSummaryLoader.
     *
     * @param gson the Gson instance for JSON parsing (nullable not allowed).
     * @throws NullPointerException if gson is null.
     */
    public UserSummaryLoader(final @NonNull Gson gson) {
        this.gson = Objects.requireNonNull(gson, "gson must not be null");
    }

    /**
     * Loads method summaries from a JSON file.
     *
     * @param summaryFile the path to the summary file (nullable not allowed).
     * @return a list of loaded summaries, never null. Empty list if file is malformed.
     * @throws NullPointerException if summaryFile is null.
     * @throws IOException if the file cannot be read.
     */
    public @NonNull List<EnhancedMethodSummary> loadFromFile(final @NonNull Path summaryFile)
            throws IOException {
        Objects.requireNonNull(summaryFile, "summaryFile must not be null");

        final JsonObject root;
        try (Reader reader = Files.newBufferedReader(summaryFile)) {
            // fromJson returns null for an empty file; that case is handled by the null check
            // below rather than as a parse error.
            root = gson.fromJson(reader, JsonObject.class);
        } catch (final JsonParseException e) {
            LOG.log(Level.WARNING, "Failed to parse summary file: " + summaryFile, e);
            return Collections.emptyList();
        }

        if (root == null || !root.has("summaries")) {
            return Collections.emptyList();
        }

        // A "summaries" value that is not an array marks the file as malformed.
        if (!root.get("summaries").isJsonArray()) {
            LOG.warning("Summaries field is not an array in summary file: " + summaryFile);
            return Collections.emptyList();
        }
        final JsonArray summariesArray = root.getAsJsonArray("summaries");

        final List<EnhancedMethodSummary> result = new ArrayList<>();
        for (int i = 0; i < summariesArray.size(); i++) {
            // Each entry is parsed on its own, so one malformed entry is logged and skipped
            // without dropping the rest of the file.
            try {
                final JsonElement elem = summariesArray.get(i);
                final EnhancedMethodSummary summary = parseSummaryEntry(elem.getAsJsonObject());
                if (summary != null) {
                    result.add(summary);
                }
            } catch (final Exception e) {
                LOG.log(Level.WARNING, "Skipping malformed summary entry " + i + " in " + summaryFile, e);
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Loads a summary file and adds all summaries to the provided store.
     *
     * @param summaryFile the path to the summary file (nullable not allowed).
     * @param store the project analysis store (nullable not allowed).
     * @throws NullPointerException if summaryFile or store is null.
     * @throws IOException if the file cannot be read.
     */
    public void loadIntoStore(final @NonNull Path summaryFile,
                               final @NonNull ProjectAnalysisStore store)
            throws IOException {
        Objects.requireNonNull(summaryFile, "summaryFile must not be null");
        Objects.requireNonNull(store, "store must not be null");

        final List<EnhancedMethodSummary> summaries = loadFromFile(summaryFile);
        for (final EnhancedMethodSummary summary : summaries) {
            // Summaries go in by their FQN, so a later file or entry for the same method replaces
            // an earlier one.
            store.putSummary(summary.getFqn(), summary);
        }
    }

    /**
     * Loads all summary JSON files directly inside a directory (not recursive).
     *
     * @param directory the directory containing summary files (nullable not allowed).
     * @param store the project analysis store (nullable not allowed).
     * @throws NullPointerException if directory or store is null.
     * @throws IOException if the directory cannot be listed.
     */
    public void loadFromDirectory(final @NonNull Path directory,
                                   final @NonNull ProjectAnalysisStore store)
            throws IOException {
        Objects.requireNonNull(directory, "directory must not be null");
        Objects.requireNonNull(store, "store must not be null");

        // The "*.json" glob is matched only against names in this directory; subdirectories are
        // not entered.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
            for (final Path path : stream) {
                try {
                    loadIntoStore(path, store);
                } catch (final IOException e) {
                    LOG.log(Level.WARNING, "Failed to load summary file: " + path, e);
                }
            }
        }
    }

    private EnhancedMethodSummary parseSummaryEntry(JsonObject entry) {
        // A missing "method" field throws here, which the caller turns into a skipped entry.
        final String methodKey = entry.get("method").getAsString();
        final MethodFQN fqn = parseMethodKey(methodKey);

        PreconditionInfo pre = PreconditionInfo.empty();
        if (entry.has("preconditions")) {
            final List<String> clauses = toStringList(entry.getAsJsonArray("preconditions"));
            if (!clauses.isEmpty()) {
                pre = PreconditionInfo.builder()
                        .withRequiresClauses(clauses)
                        .build();
            }
        }

        PostconditionInfo post = PostconditionInfo.empty();
        if (entry.has("postconditions")) {
            final List<String> clauses = toStringList(entry.getAsJsonArray("postconditions"));
            if (!clauses.isEmpty()) {
                post = PostconditionInfo.builder()
                        .withEnsuresClauses(clauses)
                        .build();
            }
        }

        Set<String> modifiedFields = Set.of();
        if (entry.has("modifiedFields")) {
            modifiedFields = toStringSet(entry.getAsJsonArray("modifiedFields"));
        }

        // If pure=true, override modifiedFields
        if (entry.has("pure") && entry.get("pure").getAsBoolean()) {
            modifiedFields = Set.of();
        }

        Set<String> thrownExceptions = Set.of();
        if (entry.has("thrownExceptions")) {
            thrownExceptions = toStringSet(entry.getAsJsonArray("thrownExceptions"));
        }

        // The JSON format carries no concurrency effects, so user summaries always report none.
        final List<ConcurrencyEffect> concEffects = List.of();

        return EnhancedMethodSummary.builder(fqn)
                .withPreconditions(pre)
                .withPostconditions(post)
                .withModifiedFields(modifiedFields)
                .withThrownExceptions(thrownExceptions)
                .withConcurrencyEffects(concEffects)
                .withPartial(false)
                .withSource(EnhancedMethodSummary.SummarySource.USER_PROVIDED)
                .build();
    }

    /**
     * Unlike the engine's lenient parser, a key missing '#', '(' or ')' throws here, and the entry
     * is then skipped by the caller.
     */
    private static MethodFQN parseMethodKey(String key) {
        // Format: ClassName#methodName(param1,param2):ReturnType
        final int hashIdx = key.indexOf('#');
        final String className = key.substring(0, hashIdx);

        final int parenOpen = key.indexOf('(', hashIdx);
        final String methodName = key.substring(hashIdx + 1, parenOpen);

        final int parenClose = key.indexOf(')', parenOpen);
        final String paramsStr = key.substring(parenOpen + 1, parenClose);
        final List<String> paramTypes;
        if (paramsStr.isEmpty()) {
            paramTypes = List.of();
        } else {
            paramTypes = List.of(paramsStr.split(","));
        }

        // The + 2 skips both ')' and ':'; with nothing after ')' the result is an empty return
        // type, and a single trailing character is dropped.
        final String returnType = key.substring(parenClose + 2); // Skip "):"

        return new MethodFQN(className, methodName, paramTypes, returnType);
    }

    private static List<String> toStringList(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement elem : array) {
            // A non-string element is converted or throws, failing the whole entry.
            list.add(elem.getAsString());
        }
        return list;
    }

    private static Set<String> toStringSet(JsonArray array) {
        Set<String> set = new HashSet<>();
        for (JsonElement elem : array) {
            set.add(elem.getAsString());
        }
        return set;
    }
}
