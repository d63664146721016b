package io.github.cydebex.javafv.analyzer.crossfile;

import com.sun.source.tree.CatchTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.SynchronizedTree;
import com.sun.source.tree.ThrowTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Orchestrates per-method summary computation by delegating to {@link ContractInferenceEngine}
/// for precondition/postcondition/frame inference, and performing AST scanning for
/// exception analysis and concurrency effect detection.
public final class SummaryComputationEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(SummaryComputationEngine.class);

    private final ContractInferenceEngine contractEngine;
    private final PluginConfig config;

    /// Constructs a new {@code SummaryComputationEngine}.
    ///
    /// @param contractEngine the contract inference engine (nullable not allowed)
    /// @param config         the plugin configuration (nullable not allowed)
    public SummaryComputationEngine(
            @NonNull final ContractInferenceEngine contractEngine,
            @NonNull final PluginConfig config) {
        this.contractEngine = Objects.requireNonNull(contractEngine, "contractEngine must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");
    }

    /// Computes a full method summary for the given method, checking the JDK database
    /// first and then analyzing the method body if not found.
    ///
    /// @param fqn        the fully-qualified method name (nullable not allowed)
    /// @param methodBody the JavaC method AST node (nullable not allowed)
    /// @param context    the JavaFV analysis context (nullable not allowed)
    /// @return the computed summary, never null
    /// @pre fqn != null, methodBody != null, context != null
    public @NonNull EnhancedMethodSummary computeSummary(
            @NonNull final MethodFQN fqn,
            @NonNull final MethodTree methodBody,
            @NonNull final AnalysisContext context) {
        Objects.requireNonNull(fqn, "fqn must not be null");
        Objects.requireNonNull(methodBody, "methodBody must not be null");
        Objects.requireNonNull(context, "context must not be null");

        final String fqnKey = fqn.toKey();

        // Step 1: Check JDK database first
        final Optional<EnhancedMethodSummary> jdkSummary =
                JdkMethodSummaryDatabase.getSummary(fqnKey);
        // The JDK database wins over body analysis, so a hand-written summary for a JDK method is
        // used even when its source tree is present.
        if (jdkSummary.isPresent()) {
            LOGGER.debug("JDK summary found for {}", fqnKey);
            return jdkSummary.get();
        }

        // Step 2: Check native
        if (isNativeMethod(methodBody)) {
            LOGGER.debug("Native method: {}", fqnKey);
            return ConservativeSummaryFactory.forNativeMethod(fqn);
        }

        // Step 3: Check abstract
        if (methodBody.getBody() == null) {
            LOGGER.debug("Abstract method: {}", fqnKey);
            return ConservativeSummaryFactory.forUnknownMethod(fqn);
        }

        // Step 4: Analyze method body
        return analyzeMethodBody(fqn, methodBody, context);
    }

    /// Merges summaries from multiple interface implementations.
    /// Preconditions and postconditions keep only the clauses common to all implementations;
    /// modified fields, exceptions and concurrency effects are unioned.
    ///
    /// @param interfaceMethod  the interface method FQN (nullable not allowed)
    /// @param implementations  list of implementation summaries (nullable not allowed)
    /// @return the merged summary, never null
    /// @pre interfaceMethod != null, implementations != null
    public @NonNull EnhancedMethodSummary computeMergedInterfaceSummary(
            @NonNull final MethodFQN interfaceMethod,
            @NonNull final List<EnhancedMethodSummary> implementations) {
        Objects.requireNonNull(interfaceMethod, "interfaceMethod must not be null");
        Objects.requireNonNull(implementations, "implementations must not be null");

        // With no known implementation nothing can be promised, so the conservative unknown
        // summary is used instead of an empty intersection.
        if (implementations.isEmpty()) {
            return ConservativeSummaryFactory.forUnknownMethod(interfaceMethod);
        }

        if (implementations.size() == 1) {
            // Single implementation: use its summary directly
            final EnhancedMethodSummary sole = implementations.get(0);
            // The summary is rebuilt under the interface method's FQN and marked INFERRED, even
            // when the sole implementation came from another source.
            return EnhancedMethodSummary.builder(interfaceMethod)
                    .withPreconditions(sole.getPreconditions())
                    .withPostconditions(sole.getPostconditions())
                    .withModifiedFields(sole.getModifiedFields())
                    .withThrownExceptions(sole.getThrownExceptions())
                    .withConcurrencyEffects(sole.getConcurrencyEffects())
                    .withPartial(sole.isPartial())
                    .withSource(EnhancedMethodSummary.SummarySource.INFERRED)
                    .build();
        }

        // Multiple implementations: intersect preconditions, intersect postconditions, union fields/exceptions/effects
        final PreconditionInfo mergedPre = intersectPreconditions(implementations);
        // Intersection keeps only clauses every implementation states; for clauses {a,b} and {b,c}
        // only b survives, so callers rely on nothing one implementation lacks.
        final PostconditionInfo mergedPost = intersectPostconditions(implementations);

        // Union of modified fields
        final Set<String> mergedModifiedFields = new HashSet<>();
        for (final EnhancedMethodSummary impl : implementations) {
            mergedModifiedFields.addAll(impl.getModifiedFields());
        }

        // Union of thrown exceptions
        final Set<String> mergedExceptions = new HashSet<>();
        for (final EnhancedMethodSummary impl : implementations) {
            mergedExceptions.addAll(impl.getThrownExceptions());
        }

        // Union of concurrency effects
        final List<ConcurrencyEffect> mergedEffects = new ArrayList<>();
        // Effects are de-duplicated by their toString text, so two effects that print the same are
        // kept once, in first-seen order.
        final Set<String> effectKeys = new HashSet<>();
        for (final EnhancedMethodSummary impl : implementations) {
            for (final ConcurrencyEffect effect : impl.getConcurrencyEffects()) {
                final String key = effect.toString();
                if (effectKeys.add(key)) {
                    mergedEffects.add(effect);
                }
            }
        }

        // Partial if any implementation is partial
        final boolean isPartial = implementations.stream()
                .anyMatch(EnhancedMethodSummary::isPartial);

        return EnhancedMethodSummary.builder(interfaceMethod)
                .withPreconditions(mergedPre)
                .withPostconditions(mergedPost)
                .withModifiedFields(mergedModifiedFields)
                .withThrownExceptions(mergedExceptions)
                .withConcurrencyEffects(mergedEffects)
                .withPartial(isPartial)
                .withSource(EnhancedMethodSummary.SummarySource.INFERRED)
                .build();
    }

    /// Returns a method summary from the store, JDK database, or a conservative fallback.
    ///
    /// @param calleeKey the key of the method being called (nullable not allowed)
    /// @param store     the project analysis store for cross-file summary lookup (nullable not allowed)
    /// @return the best available summary, never null
    /// @pre calleeKey != null, store != null
    public @NonNull EnhancedMethodSummary getOrComputeSummaryForCall(
            @NonNull final String calleeKey,
            @NonNull final ProjectAnalysisStore store) {
        Objects.requireNonNull(calleeKey, "calleeKey must not be null");
        Objects.requireNonNull(store, "store must not be null");

        // Step 1: Check store for cross-file summary
        final Optional<EnhancedMethodSummary> stored = store.getSummary(calleeKey);
        // A stored cross-file summary takes priority over the JDK database, so a user or project
        // summary for a JDK method overrides the built-in one.
        if (stored.isPresent()) {
            return stored.get();
        }

        // Step 2: Check JDK database
        final Optional<EnhancedMethodSummary> jdkSummary =
                JdkMethodSummaryDatabase.getSummary(calleeKey);
        if (jdkSummary.isPresent()) {
            return jdkSummary.get();
        }

        // Step 3: Check reflection APIs -> forReflectionCall
        // Note: We use the key to extract a minimal MethodFQN for factory methods
        final MethodFQN fqn = parseMethodKey(calleeKey);
        if (ConservativeSummaryFactory.isReflectionAPI(fqn.className())) {
            return ConservativeSummaryFactory.forReflectionCall(fqn);
        }

        // Step 4: Default to conservative unknown method
        return ConservativeSummaryFactory.forUnknownMethod(fqn);
    }

    /// Analyzes a method body using the contract inference engine and AST scanning.
    ///
    /// @param fqn        the method FQN
    /// @param methodBody the JavaC method AST node
    /// @param context    the analysis context
    /// @return the inferred summary
    private @NonNull EnhancedMethodSummary analyzeMethodBody(
            @NonNull final MethodFQN fqn,
            @NonNull final MethodTree methodBody,
            @NonNull final AnalysisContext context) {

        // Each inference step below is isolated; a failure in one marks the summary partial and
        // substitutes a conservative value without discarding the others.
        boolean isPartial = false;

        // Infer preconditions
        PreconditionInfo preconditions;
        try {
            final List<ContractInferenceEngine.InferredPrecondition> precs =
                    contractEngine.inferPreconditions(methodBody, context);
            preconditions = toPreconditionInfo(precs);
        } catch (final Exception e) {
            LOGGER.debug("Precondition inference failed for {}: {}", fqn.toKey(), e.getMessage());
            preconditions = PreconditionInfo.empty();
            isPartial = true;
        }

        // Infer postconditions
        PostconditionInfo postconditions;
        try {
            final List<ContractInferenceEngine.InferredPostcondition> posts =
                    contractEngine.inferPostconditions(methodBody, context);
            postconditions = toPostconditionInfo(posts);
        } catch (final Exception e) {
            LOGGER.debug("Postcondition inference failed for {}: {}", fqn.toKey(), e.getMessage());
            postconditions = PostconditionInfo.empty();
            isPartial = true;
        }

        // Infer frame conditions
        Set<String> modifiedFields;
        try {
            modifiedFields = contractEngine.inferFrameConditions(methodBody, context);
        } catch (final Exception e) {
            LOGGER.debug("Frame condition inference failed for {}: {}", fqn.toKey(), e.getMessage());
            // "*unknown" stands in for "may modify anything" when frame inference fails, instead
            // of an empty set that would claim purity.
            modifiedFields = Set.of("*unknown");
            isPartial = true;
        }

        // Scan for thrown exceptions
        Set<String> thrownExceptions;
        try {
            thrownExceptions = scanThrownExceptions(methodBody);
        } catch (final Exception e) {
            LOGGER.debug("Exception scanning failed for {}: {}", fqn.toKey(), e.getMessage());
            // java.lang.Throwable is the widest possible type, so callers assume any exception can
            // escape.
            thrownExceptions = Set.of("java.lang.Throwable");
            isPartial = true;
        }

        // Scan for concurrency effects
        List<ConcurrencyEffect> concurrencyEffects;
        try {
            concurrencyEffects = scanConcurrencyEffects(methodBody);
        } catch (final Exception e) {
            LOGGER.debug("Concurrency scanning failed for {}: {}", fqn.toKey(), e.getMessage());
            // On failure no effects are reported, but the partial flag tells consumers the list
            // may be incomplete.
            concurrencyEffects = List.of();
            isPartial = true;
        }

        return EnhancedMethodSummary.builder(fqn)
                .withPreconditions(preconditions)
                .withPostconditions(postconditions)
                .withModifiedFields(modifiedFields)
                .withThrownExceptions(thrownExceptions)
                .withConcurrencyEffects(concurrencyEffects)
                .withPartial(isPartial)
                .withSource(EnhancedMethodSummary.SummarySource.INFERRED)
                .build();
    }

    /// Returns {@code true} if the method has the {@code native} modifier.
    private static boolean isNativeMethod(@NonNull final MethodTree method) {
        // The modifier text is searched as a plain substring, so an annotation whose printed form
        // contains "native" also makes this return true.
        return method.getModifiers() != null
                && method.getModifiers().toString().contains("native");
    }

    /// Collects exception types from a method's throws clause and its throw statements.
    ///
    /// @param method the method AST node
    /// @return set of exception type names
    private static @NonNull Set<String> scanThrownExceptions(@NonNull final MethodTree method) {
        final Set<String> exceptions = new HashSet<>();

        // Collect declared throws
        for (final com.sun.source.tree.ExpressionTree thrown : method.getThrows()) {
            // Declared types are kept as source text, so "IOException" and "java.io.IOException"
            // become separate entries.
            exceptions.add(thrown.toString());
        }

        // Scan body for throw statements
        if (method.getBody() != null) {
            final ThrowScanner scanner = new ThrowScanner();
            // Only the body is scanned; nested lambdas and local classes are included because
            // TreeScanner descends into them.
            scanner.scan(method.getBody(), null);
            exceptions.addAll(scanner.thrownTypes);
        }

        return exceptions;
    }

    /// Scans a method body for concurrency effects (synchronized blocks, lock acquire/release).
    ///
    /// @param method the method AST node
    /// @return list of detected concurrency effects
    private static @NonNull List<ConcurrencyEffect> scanConcurrencyEffects(
            @NonNull final MethodTree method) {
        if (method.getBody() == null) {
            return List.of();
        }

        final ConcurrencyEffectScanner scanner = new ConcurrencyEffectScanner();
        scanner.scan(method.getBody(), null);
        return scanner.effects;
    }

    /// Intersects preconditions across multiple summaries using string comparison.
    /// Returns {@link PreconditionInfo#empty()} if no common clauses, which is always safe
    /// (no additional precondition restriction beyond the caller's own).
    private static @NonNull PreconditionInfo intersectPreconditions(
            @NonNull final List<EnhancedMethodSummary> implementations) {

        // Callers pass at least two summaries, but an empty list still returns empty rather than
        // failing on get(0).
        if (implementations.isEmpty()) {
            return PreconditionInfo.empty();
        }

        // Collect common requires clauses across all implementations (by string equality)
        Set<String> commonClauses = new HashSet<>(
                implementations.get(0).getPreconditions().getRequiresClauses());

        for (int i = 1; i < implementations.size(); i++) {
            final Set<String> impl = new HashSet<>(
                    implementations.get(i).getPreconditions().getRequiresClauses());
            // Each clause set is copied first so retainAll never mutates a summary's own
            // collection.
            commonClauses.retainAll(impl);
        }

        // An empty result is returned as the shared empty instance rather than a builder product
        // with no clauses.
        if (commonClauses.isEmpty()) {
            return PreconditionInfo.empty();
        }

        // Build merged precondition info from common clauses
        final PreconditionInfo.Builder builder = PreconditionInfo.builder();
        for (final String clause : commonClauses) {
            builder.addRequiresClause(clause);
        }
        return builder.build();
    }

    /// Intersects postconditions across multiple summaries.
    private static @NonNull PostconditionInfo intersectPostconditions(
            @NonNull final List<EnhancedMethodSummary> implementations) {

        if (implementations.isEmpty()) {
            return PostconditionInfo.empty();
        }

        Set<String> commonClauses = new HashSet<>(
                implementations.get(0).getPostconditions().getEnsuresClauses());

        for (int i = 1; i < implementations.size(); i++) {
            final Set<String> impl = new HashSet<>(
                    implementations.get(i).getPostconditions().getEnsuresClauses());
            commonClauses.retainAll(impl);
        }

        if (commonClauses.isEmpty()) {
            return PostconditionInfo.empty();
        }

        final PostconditionInfo.Builder builder = PostconditionInfo.builder();
        for (final String clause : commonClauses) {
            builder.addEnsuresClause(clause);
        }
        return builder.build();
    }

    /**
     * Converts inferred preconditions, recording both the clause and the parameter it constrains.
     */
    private static @NonNull PreconditionInfo toPreconditionInfo(
            @NonNull final List<ContractInferenceEngine.InferredPrecondition> preconditions) {
        if (preconditions.isEmpty()) {
            return PreconditionInfo.empty();
        }
        final PreconditionInfo.Builder builder = PreconditionInfo.builder();
        for (final ContractInferenceEngine.InferredPrecondition p : preconditions) {
            builder.addRequiresClause(p.condition());
            builder.addParameter(p.parameter());
        }
        // Any non-empty inferred set gets a fixed confidence of 0.9; empty input returns the empty
        // instance without one.
        builder.withConfidence(0.9);
        return builder.build();
    }

    private static @NonNull PostconditionInfo toPostconditionInfo(
            @NonNull final List<ContractInferenceEngine.InferredPostcondition> postconditions) {
        if (postconditions.isEmpty()) {
            return PostconditionInfo.empty();
        }
        final PostconditionInfo.Builder builder = PostconditionInfo.builder();
        for (final ContractInferenceEngine.InferredPostcondition p : postconditions) {
            builder.addEnsuresClause(p.condition());
        }
        builder.withConfidence(0.9);
        return builder.build();
    }

    /// Parses a method key in the format {@code className#methodName(type1,type2):returnType}
    /// into a partial {@link MethodFQN}. Used for cross-file resolution where only the key is available.
    ///
    /// @param key the method key string
    /// @return a partial MethodFQN, never null
    static @NonNull MethodFQN parseMethodKey(@NonNull final String key) {
        // No '#' means the whole key is taken as the class name with placeholder method
        // "<unknown>" and return type "void".
        final int hashIdx = key.indexOf('#');
        if (hashIdx < 0) {
            // Not a standard key format, use as-is
            return new MethodFQN(key, "<unknown>", List.of(), "void");
        }

        final String className = key.substring(0, hashIdx);
        final int parenOpen = key.indexOf('(', hashIdx);
        // Each missing delimiter degrades to fewer parsed parts instead of throwing; "A#m" gives
        // class A, method m, no params, void.
        if (parenOpen < 0) {
            return new MethodFQN(className, key.substring(hashIdx + 1), List.of(), "void");
        }
        final String methodName = key.substring(hashIdx + 1, parenOpen);

        final int parenClose = key.indexOf(')', parenOpen);
        if (parenClose < 0) {
            return new MethodFQN(className, methodName, List.of(), "void");
        }
        final String paramsStr = key.substring(parenOpen + 1, parenClose);
        final List<String> paramTypes;
        if (paramsStr.isEmpty()) {
            paramTypes = List.of();
        } else {
            // Parameters are split on commas only, so a generic type such as Map<K,V> is broken
            // into two entries.
            paramTypes = List.of(paramsStr.split(","));
        }

        String returnType = "void";
        // The return type is read only when ':' follows ')' directly; "A#m(int,long):boolean"
        // gives params [int, long] and return boolean.
        if (parenClose + 1 < key.length() && key.charAt(parenClose + 1) == ':') {
            returnType = key.substring(parenClose + 2);
        }

        return new MethodFQN(className, methodName, paramTypes, returnType);
    }

    // ── Inner scanner classes ──────────────────────────────────────────────────

    /// AST scanner that collects thrown exception types from {@code throw} statements.
    private static final class ThrowScanner extends TreeScanner<Void, Void> {

        /**
         * Package-visible so the enclosing method can read the collected types after scan().
         */
        final Set<String> thrownTypes = new HashSet<>();

        @Override
        public Void visitThrow(final ThrowTree node, final Void unused) {
            final com.sun.source.tree.ExpressionTree expr = node.getExpression();
            final String exceptionType = extractExceptionType(expr);
            if (exceptionType != null) {
                thrownTypes.add(exceptionType);
            }
            return super.visitThrow(node, unused);
        }

        @Override
        public Void visitCatch(final CatchTree node, final Void unused) {
            return super.visitCatch(node, unused);
        }

        private static String extractExceptionType(
                final com.sun.source.tree.ExpressionTree expr) {
            if (expr == null) {
                return null;
            }
            final String text = expr.toString();
            // Extract type from "new ExceptionType(...)" pattern
            if (text.startsWith("new ")) {
                final int parenIdx = text.indexOf('(');
                // Index 4 is just past "new ", so the text between it and the first '(' is the
                // constructed type; "new Foo(x)" yields "Foo".
                if (parenIdx > 4) {
                    return text.substring(4, parenIdx).trim();
                }
            }
            // Any other thrown expression, such as a rethrown variable, is recorded by its source
            // text rather than a type name.
            return text;
        }
    }

    /// AST scanner that collects concurrency effects from synchronized blocks and lock operations.
    private static final class ConcurrencyEffectScanner extends TreeScanner<Void, Void> {

        final List<ConcurrencyEffect> effects = new ArrayList<>();
        private final Set<String> seen = new HashSet<>();

        @Override
        public Void visitSynchronized(final SynchronizedTree node, final Void unused) {
            // Monitors are keyed by source text, so this.lock and lock count as different
            // monitors.
            final String monitorExpr = node.getExpression().toString();
            final String key = "synchronized:" + monitorExpr;
            if (seen.add(key)) {
                effects.add(new ConcurrencyEffect.SynchronizedBlock(monitorExpr));
            }
            return super.visitSynchronized(node, unused);
        }

        @Override
        public Void visitMethodInvocation(final MethodInvocationTree node, final Void unused) {
            final com.sun.source.tree.ExpressionTree methodSelect = node.getMethodSelect();
            final String methodName = extractMethodName(methodSelect);
            final String receiver = extractReceiver(methodSelect);

            // Any call named lock, lockInterruptibly or tryLock counts as an acquire whatever the
            // receiver's type, and tryLock counts even when it may fail.
            if ("lock".equals(methodName) || "lockInterruptibly".equals(methodName)
                    || "tryLock".equals(methodName)) {
                // Acquire and release use separate key prefixes so a lock and unlock on the same
                // receiver are both recorded, each once.
                final String key = "lock:" + receiver;
                if (seen.add(key)) {
                    effects.add(new ConcurrencyEffect.LockAcquire(receiver));
                }
            } else if ("unlock".equals(methodName)) {
                final String key = "unlock:" + receiver;
                if (seen.add(key)) {
                    effects.add(new ConcurrencyEffect.LockRelease(receiver));
                }
            }
            return super.visitMethodInvocation(node, unused);
        }

        private static String extractMethodName(
                final com.sun.source.tree.ExpressionTree methodSelect) {
            if (methodSelect instanceof MemberSelectTree mst) {
                return mst.getIdentifier().toString();
            }
            if (methodSelect instanceof IdentifierTree id) {
                return id.getName().toString();
            }
            // Other selector forms fall back to their source text, which never matches the lock
            // method names.
            return methodSelect.toString();
        }

        private static String extractReceiver(
                final com.sun.source.tree.ExpressionTree methodSelect) {
            if (methodSelect instanceof MemberSelectTree mst) {
                return mst.getExpression().toString();
            }
            // An unqualified call such as lock() is attributed to the enclosing instance.
            return "this";
        }
    }
}
