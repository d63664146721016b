package io.github.cydebex.javafv.analyzer.crossfile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Accumulates analysis results across all files in a project.
 *
 * <p>Provides thread-safe storage for method summaries and relationship graphs
 * (type hierarchy, call graph) that span multiple source files. Designed for
 * concurrent access during project-wide analysis.
 *
 * <h2>Persistence Format</h2>
 * <p>Serialized to JSON via Gson with custom type adapters for sealed interface
 * discrimination and contract information types.
 *
 * @see EnhancedMethodSummary
 */
public final class ProjectAnalysisStore {

    /**
     * Keys are strings, so a MethodFQN and a raw string key address the same entry only when the
     * string equals what toKey() returns.
     */
    private final ConcurrentHashMap<String, EnhancedMethodSummary> summaries = new ConcurrentHashMap<>();
    /**
     * Maps a supertype name to the subtype names registered under it. Only direct registrations
     * are kept, so nothing here is transitive.
     */
    private final ConcurrentHashMap<String, Set<String>> typeHierarchy = new ConcurrentHashMap<>();
    /**
     * Forward call graph from caller key to callee keys. It is always written together with
     * reverseCallEdges so the two stay mirror images.
     */
    private final ConcurrentHashMap<String, Set<String>> callEdges = new ConcurrentHashMap<>();
    /**
     * Derived index from callee key to caller keys. It is never persisted; loadFrom rebuilds it
     * from callEdges through addCallEdge.
     */
    private final ConcurrentHashMap<String, Set<String>> reverseCallEdges = new ConcurrentHashMap<>();

    /**
     * Store or update a method summary.
     *
     * @param fqn     fully qualified method name (must not be null)
     * @param summary enhanced method summary (must not be null)
     * @throws NullPointerException if any argument is null
     */
    public void putSummary(@NonNull MethodFQN fqn, @NonNull EnhancedMethodSummary summary) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        Objects.requireNonNull(summary, "summary must not be null");
        // A later put for the same key replaces the earlier summary, so the last writer wins.
        summaries.put(fqn.toKey(), summary);
    }

    /**
     * Store or update a method summary by string key.
     *
     * @param key     method key string (must not be null)
     * @param summary enhanced method summary (must not be null)
     * @throws NullPointerException if any argument is null
     */
    public void putSummary(@NonNull String key, @NonNull EnhancedMethodSummary summary) {
        Objects.requireNonNull(key, "key must not be null");
        Objects.requireNonNull(summary, "summary must not be null");
        // This overload skips MethodFQN, so the caller is responsible for using the same key
        // format as toKey().
        summaries.put(key, summary);
    }

    /**
     * Retrieve a method summary by fully qualified name.
     *
     * @param fqn fully qualified method name (must not be null)
     * @return Optional containing the summary, or empty if not found
     * @throws NullPointerException if fqn is null
     */
    public @NonNull Optional<EnhancedMethodSummary> getSummary(@NonNull MethodFQN fqn) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        return Optional.ofNullable(summaries.get(fqn.toKey()));
    }

    /**
     * Retrieve a method summary by key string.
     *
     * @param key method key string (must not be null)
     * @return Optional containing the summary, or empty if not found
     * @throws NullPointerException if key is null
     */
    public @NonNull Optional<EnhancedMethodSummary> getSummary(@NonNull String key) {
        Objects.requireNonNull(key, "key must not be null");
        return Optional.ofNullable(summaries.get(key));
    }

    /**
     * Get all method summaries.
     *
     * @return unmodifiable view of all summaries (never null)
     */
    public @NonNull Map<String, EnhancedMethodSummary> getAllSummaries() {
        // The copy is a point-in-time snapshot. Writes that happen after the call are not visible
        // in the returned map, unlike a live unmodifiable view.
        return Collections.unmodifiableMap(new HashMap<>(summaries));
    }

    /**
     * Remove a method summary.
     *
     * @param fqn fully qualified method name (must not be null)
     * @return the removed summary, or empty if not found
     * @throws NullPointerException if fqn is null
     */
    public @NonNull Optional<EnhancedMethodSummary> removeSummary(@NonNull MethodFQN fqn) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        // Only the summary is removed. Call edges and hierarchy entries that mention this method
        // stay in place.
        return Optional.ofNullable(summaries.remove(fqn.toKey()));
    }

    /**
     * Register a subtype relationship.
     *
     * @param supertype fully qualified name of the supertype (must not be null)
     * @param subtype   fully qualified name of the subtype (must not be null)
     * @throws NullPointerException if any argument is null
     */
    public void registerSubtype(@NonNull String supertype, @NonNull String subtype) {
        Objects.requireNonNull(supertype, "supertype must not be null");
        Objects.requireNonNull(subtype, "subtype must not be null");
        // newKeySet gives a concurrent set, so two threads adding subtypes to the same supertype
        // do not lose updates. Registering the same pair twice has no effect.
        typeHierarchy.computeIfAbsent(supertype, k -> ConcurrentHashMap.newKeySet()).add(subtype);
    }

    /**
     * Get all registered subtypes for a given type.
     *
     * @param typeFqn fully qualified type name (must not be null)
     * @return unmodifiable set of subtype names (never null, may be empty)
     * @throws NullPointerException if typeFqn is null
     */
    public @NonNull Set<String> getSubtypes(@NonNull String typeFqn) {
        Objects.requireNonNull(typeFqn, "typeFqn must not be null");
        Set<String> subtypes = typeHierarchy.get(typeFqn);
        if (subtypes == null) {
            return Collections.emptySet();
        }
        // The set is copied so callers cannot observe or race with later concurrent adds.
        return Collections.unmodifiableSet(new HashSet<>(subtypes));
    }

    /**
     * Add a call edge to the call graph.
     *
     * @param callerKey caller method key (must not be null)
     * @param calleeKey callee method key (must not be null)
     * @throws NullPointerException if any argument is null
     */
    public void addCallEdge(@NonNull String callerKey, @NonNull String calleeKey) {
        Objects.requireNonNull(callerKey, "callerKey must not be null");
        Objects.requireNonNull(calleeKey, "calleeKey must not be null");
        // Forward and reverse updates are two separate atomic steps. A concurrent reader may
        // briefly see an edge in one direction but not the other.
        callEdges.computeIfAbsent(callerKey, k -> ConcurrentHashMap.newKeySet()).add(calleeKey);
        // Adding the same edge again is a no-op in both directions because both containers are
        // sets.
        reverseCallEdges.computeIfAbsent(calleeKey, k -> ConcurrentHashMap.newKeySet()).add(callerKey);
    }

    /**
     * Get all methods called by the given caller.
     *
     * @param callerKey caller method key (must not be null)
     * @return unmodifiable set of callee keys (never null, may be empty)
     * @throws NullPointerException if callerKey is null
     */
    public @NonNull Set<String> getCallees(@NonNull String callerKey) {
        Objects.requireNonNull(callerKey, "callerKey must not be null");
        Set<String> callees = callEdges.get(callerKey);
        if (callees == null) {
            return Collections.emptySet();
        }
        // Returns a copy, for the same snapshot reason as getSubtypes.
        return Collections.unmodifiableSet(new HashSet<>(callees));
    }

    /**
     * Get all methods that call the given callee.
     *
     * @param calleeKey callee method key (must not be null)
     * @return unmodifiable set of caller keys (never null, may be empty)
     * @throws NullPointerException if calleeKey is null
     */
    public @NonNull Set<String> getCallers(@NonNull String calleeKey) {
        Objects.requireNonNull(calleeKey, "calleeKey must not be null");
        Set<String> callers = reverseCallEdges.get(calleeKey);
        if (callers == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new HashSet<>(callers));
    }

    /**
     * Clear all stored data.
     */
    public void clear() {
        // The four maps are cleared one after another, so a concurrent reader may see a partially
        // cleared store.
        summaries.clear();
        typeHierarchy.clear();
        callEdges.clear();
        reverseCallEdges.clear();
    }

    /**
     * Get the number of stored summaries.
     *
     * @return count of method summaries
     */
    public int size() {
        return summaries.size();
    }

    /**
     * Check if the store is empty.
     *
     * @return true if no summaries are stored
     */
    public boolean isEmpty() {
        return summaries.isEmpty();
    }

    // ==================== Persistence ====================

    /**
     * Persist the store to a JSON file using Gson.
     *
     * @param path file path to write (must not be null)
     * @throws IOException if writing fails
     * @throws NullPointerException if path is null
     */
    public void saveTo(@NonNull Path path) throws IOException {
        Objects.requireNonNull(path, "path must not be null");

        Gson gson = createGson();

        // Create a snapshot-friendly representation
        StoreSnapshot snapshot = new StoreSnapshot(
            new HashMap<>(summaries),
            copyHierarchy(typeHierarchy),
            copyEdges(callEdges)
        );

        // newBufferedWriter truncates any existing file. If writing fails partway, the file may be
        // left incomplete.
        try (Writer writer = Files.newBufferedWriter(path)) {
            gson.toJson(snapshot, writer);
        }
    }

    /**
     * Load a ProjectAnalysisStore from a JSON file.
     *
     * @param path file path to read (must not be null)
     * @return loaded store with full content restored
     * @throws IOException if reading fails
     * @throws NullPointerException if path is null
     */
    public static @NonNull ProjectAnalysisStore loadFrom(@NonNull Path path) throws IOException {
        Objects.requireNonNull(path, "path must not be null");

        Gson gson = createGson();

        try (Reader reader = Files.newBufferedReader(path)) {
            // For an empty file Gson returns null, and the next field access then throws
            // NullPointerException.
            StoreSnapshot snapshot = gson.fromJson(reader, StoreSnapshot.class);

            ProjectAnalysisStore store = new ProjectAnalysisStore();

            // Restore summaries
            if (snapshot.summaries != null) {
                store.summaries.putAll(snapshot.summaries);
            }

            // Restore type hierarchy
            if (snapshot.typeHierarchy != null) {
                for (var entry : snapshot.typeHierarchy.entrySet()) {
                    for (String subtype : entry.getValue()) {
                        // Entries go through registerSubtype so each restored set is a concurrent
                        // key set rather than the HashSet Gson produced.
                        store.registerSubtype(entry.getKey(), subtype);
                    }
                }
            }

            // Restore call edges (reverse edges are rebuilt by addCallEdge)
            if (snapshot.callEdges != null) {
                for (var entry : snapshot.callEdges.entrySet()) {
                    for (String callee : entry.getValue()) {
                        store.addCallEdge(entry.getKey(), callee);
                    }
                }
            }

            return store;
        }
    }

    /**
     * Create a configured Gson instance with type adapters.
     *
     * @return configured Gson
     */
    private static @NonNull Gson createGson() {
        // A hierarchy adapter is needed because Gson cannot tell the record variants of the sealed
        // interface apart by reflection. The same configuration is used for save and load so the
        // formats match.
        return new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeHierarchyAdapter(ConcurrencyEffect.class, new ConcurrencyEffectAdapter())
            .registerTypeHierarchyAdapter(PreconditionInfo.class, new PreconditionInfoAdapter())
            .registerTypeHierarchyAdapter(PostconditionInfo.class, new PostconditionInfoAdapter())
            .create();
    }

    /**
     * Helper to copy hierarchy map for serialization.
     */
    private static Map<String, Set<String>> copyHierarchy(ConcurrentHashMap<String, Set<String>> source) {
        Map<String, Set<String>> copy = new HashMap<>();
        // Each inner set is copied as well as the outer map, so the snapshot does not share the
        // live concurrent sets.
        source.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        return copy;
    }

    /**
     * Helper to copy call edges for serialization.
     */
    private static Map<String, Set<String>> copyEdges(ConcurrentHashMap<String, Set<String>> source) {
        Map<String, Set<String>> copy = new HashMap<>();
        source.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        return copy;
    }

    // ==================== Internal Types ====================

    /**
     * Snapshot representation for serialization.
     */
    private static final class StoreSnapshot {
        /**
         * The fields are non-final and package-visible so Gson can populate them reflectively on
         * load.
         */
        Map<String, EnhancedMethodSummary> summaries;
        Map<String, Set<String>> typeHierarchy;
        Map<String, Set<String>> callEdges;

        StoreSnapshot(
            Map<String, EnhancedMethodSummary> summaries,
            Map<String, Set<String>> typeHierarchy,
            Map<String, Set<String>> callEdges
        ) {
            this.summaries = summaries;
            this.typeHierarchy = typeHierarchy;
            this.callEdges = callEdges;
        }
    }

    // ==================== Type Adapters ====================

    /**
     * Gson adapter for ConcurrencyEffect sealed interface.
     *
     * <p>Enables serialization of record-based sealed hierarchy with case discrimination.
     */
    private static final class ConcurrencyEffectAdapter
            implements JsonSerializer<ConcurrencyEffect>, JsonDeserializer<ConcurrencyEffect> {

        /**
         * Each effect is written as {"type": <variant name>, "value": <its single string field>}.
         * Renaming a case string breaks reading files written before the rename.
         */
        private static final String TYPE_FIELD = "type";
        private static final String VALUE_FIELD = "value";

        @Override
        public JsonElement serialize(ConcurrencyEffect src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // The switch has no default, so the compiler requires a case for every permitted
            // subtype. A new variant fails to compile here until it is handled.
            switch (src) {
                case ConcurrencyEffect.LockAcquire la -> {
                    obj.addProperty(TYPE_FIELD, "LockAcquire");
                    obj.addProperty(VALUE_FIELD, la.lockExpression());
                }
                case ConcurrencyEffect.LockRelease lr -> {
                    obj.addProperty(TYPE_FIELD, "LockRelease");
                    obj.addProperty(VALUE_FIELD, lr.lockExpression());
                }
                case ConcurrencyEffect.VolatileRead vr -> {
                    obj.addProperty(TYPE_FIELD, "VolatileRead");
                    obj.addProperty(VALUE_FIELD, vr.fieldName());
                }
                case ConcurrencyEffect.VolatileWrite vw -> {
                    obj.addProperty(TYPE_FIELD, "VolatileWrite");
                    obj.addProperty(VALUE_FIELD, vw.fieldName());
                }
                case ConcurrencyEffect.SynchronizedBlock sb -> {
                    obj.addProperty(TYPE_FIELD, "SynchronizedBlock");
                    obj.addProperty(VALUE_FIELD, sb.monitorExpression());
                }
            }
            return obj;
        }

        @Override
        public ConcurrencyEffect deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // A missing "type" or "value" member makes obj.get return null, which throws
            // NullPointerException rather than JsonParseException.
            String type = obj.get(TYPE_FIELD).getAsString();
            String value = obj.get(VALUE_FIELD).getAsString();

            // The strings here must match the ones written by serialize exactly.
            return switch (type) {
                case "LockAcquire" -> new ConcurrencyEffect.LockAcquire(value);
                case "LockRelease" -> new ConcurrencyEffect.LockRelease(value);
                case "VolatileRead" -> new ConcurrencyEffect.VolatileRead(value);
                case "VolatileWrite" -> new ConcurrencyEffect.VolatileWrite(value);
                case "SynchronizedBlock" -> new ConcurrencyEffect.SynchronizedBlock(value);
                default -> throw new JsonParseException("Unknown ConcurrencyEffect type: " + type);
            };
        }
    }

    /**
     * Gson adapter for PreconditionInfo.
     */
    private static final class PreconditionInfoAdapter
            implements JsonSerializer<PreconditionInfo>, JsonDeserializer<PreconditionInfo> {

        @Override
        public JsonElement serialize(PreconditionInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // The lists are delegated to the context so Gson applies its normal list encoding.
            obj.add("requiresClauses", context.serialize(src.getRequiresClauses()));
            obj.add("parameters", context.serialize(src.getParameters()));
            obj.addProperty("confidence", src.getConfidence());
            return obj;
        }

        @Override
        public PreconditionInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();

            List<String> clauses = context.deserialize(obj.get("requiresClauses"),
                new TypeToken<List<String>>(){}.getType());
            List<String> params = context.deserialize(obj.get("parameters"),
                new TypeToken<List<String>>(){}.getType());
            // confidence is required. If it is absent, obj.get returns null and the call throws.
            double confidence = obj.get("confidence").getAsDouble();

            return PreconditionInfo.builder()
                .withRequiresClauses(clauses != null ? clauses : Collections.emptyList())
                .withParameters(params != null ? params : Collections.emptyList())
                .withConfidence(confidence)
                .build();
        }
    }

    /**
     * Gson adapter for PostconditionInfo.
     */
    private static final class PostconditionInfoAdapter
            implements JsonSerializer<PostconditionInfo>, JsonDeserializer<PostconditionInfo> {

        @Override
        public JsonElement serialize(PostconditionInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.add("ensuresClauses", context.serialize(src.getEnsuresClauses()));
            obj.add("assignsClauses", context.serialize(src.getAssignsClauses()));
            obj.addProperty("confidence", src.getConfidence());
            return obj;
        }

        @Override
        public PostconditionInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();

            List<String> ensures = context.deserialize(obj.get("ensuresClauses"),
                new TypeToken<List<String>>(){}.getType());
            List<String> assigns = context.deserialize(obj.get("assignsClauses"),
                new TypeToken<List<String>>(){}.getType());
            double confidence = obj.get("confidence").getAsDouble();

            return PostconditionInfo.builder()
                .withEnsuresClauses(ensures != null ? ensures : Collections.emptyList())
                .withAssignsClauses(assigns != null ? assigns : Collections.emptyList())
                .withConfidence(confidence)
                .build();
        }
    }
}
