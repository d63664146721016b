package io.github.cydebex.javafv.solver.z3;

import com.microsoft.z3.Context;
import com.microsoft.z3.Version;

import io.github.cydebex.javafv.solver.SolverBackend;
import io.github.cydebex.javafv.solver.SolverCapabilities;
import io.github.cydebex.javafv.solver.SolverException;
import io.github.cydebex.javafv.solver.SolverInfo;
import io.github.cydebex.javafv.solver.SolverResult;
import io.github.cydebex.javafv.solver.UnsatCore;
import io.github.cydebex.javafv.solver.VerificationRequest;
import io.github.cydebex.javafv.solver.VerificationStatus;
import io.github.cydebex.javafv.verify.SourceMappedResult;
import io.github.cydebex.javafv.verify.VerificationResult;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Z3 implementation of {@link SolverBackend} using turnkey Z3.
 *
 * <p>This implementation wraps the existing {@link SmtLibZ3Verifier} and
 * translates {@link VerificationResult} to the refactored {@link SolverResult}
 * interface, bridging legacy and refactored APIs.</p>
 *
 * <h2>Z3-Specific Features</h2>
 * <ul>
 *   <li>Supports logics: ALL, QF_LIA, QF_BV, QF_NIA, QF_UFLIA and others</li>
 *   <li>Unsat cores: attached to proved results when available</li>
 * </ul>
 *
 * <h2>Configuration</h2>
 * <p>The no-argument constructor uses {@link Z3Config#fromEnvironment()} for configuration.</p>
 *
 * @see SolverBackend
 * @see SmtLibZ3Verifier
 * @see Z3Config
 */
public final class Z3SolverBackend implements SolverBackend {

    private static final @NonNull Logger logger = LoggerFactory.getLogger(Z3SolverBackend.class);

    private static final @NonNull String SOLVER_NAME = "Z3";

    /**
     * Supported SMT-LIB logics for Z3.
     */
    private static final @NonNull Set<String> SUPPORTED_LOGICS = Set.of(
            "QF_LIA",     // Linear integer arithmetic
            "QF_NIA",     // Nonlinear integer arithmetic
            "QF_BV",      // Bitvectors
            "QF_AUFLIA",  // Arrays + UF + Linear integer arithmetic
            "QF_LRA",     // Linear real arithmetic
            "QF_NRA",     // Nonlinear real arithmetic
            "QF_UFLIA",   // UF + Linear integer arithmetic
            "QF_UFLRA",   // UF + Linear real arithmetic
            "LIA",        // Linear integer arithmetic (with quantifiers)
            "NIA",        // Nonlinear integer arithmetic (with quantifiers)
            "ALL"         // All logics
    );

    /**
     * Preferred logics.
     */
    private static final @NonNull Set<String> PREFERRED_LOGICS = Set.of(
            "QF_LIA",
            "QF_NIA",
            "QF_LRA",
            "QF_NRA",
            "ALL"
    );

    private final @NonNull Z3Config config;
    private @NonNull SmtLibZ3Verifier delegate;
    private boolean closed;
    private final @NonNull SolverInfo solverInfo;

    /**
     * Cached availability check result.
     * Lazy initialization with double-checked locking.
     */
    private static volatile Boolean cachedAvailability = null;

    /**
     * Creates a new Z3SolverBackend with configuration from environment.
     *
     * <p>Uses {@link Z3Config#fromEnvironment()} to load configuration
     * from environment variables.</p>
     */
    public Z3SolverBackend() {
        this(Z3Config.fromEnvironment());
    }

    /**
     * Creates a new Z3SolverBackend with the given configuration.
     *
     * @param config the Z3 configuration (must not be null)
     */
    public Z3SolverBackend(final @NonNull Z3Config config) {
        this.config = Objects.requireNonNull(config, "config must not be null");
        // The delegate uses the configured timeout and is reused for every request without an
        // override.
        // Asserts are checked as given, like the CLI back ends: unsat = PROVED, sat = FAILED.
        this.delegate = new SmtLibZ3Verifier(config.timeoutMillis(), false);
        this.closed = false;
        // Built once at construction, so the version and capabilities are fixed for this instance.
        this.solverInfo = buildSolverInfo();

        logger.debug("Z3SolverBackend created with timeout={}ms", config.timeoutMillis());
    }

    @Override
    public @NonNull SolverResult verify(final @NonNull VerificationRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        ensureOpen();

        // Wall-clock time measured here includes building a temporary verifier, so it can exceed
        // the verifier's own reported time.
        final long startTime = System.currentTimeMillis();
        final String formula = request.formula();

        try {
            // Execute verification via delegate
            // Override timeout if request specifies a different one
            SmtLibZ3Verifier verifier = delegate;
            // A positive request timeout that differs from the configured one gets a fresh
            // verifier, so the shared delegate keeps its own timeout; zero or negative means "use
            // the configured timeout".
            if (request.timeoutMillis() > 0 && request.timeoutMillis() != config.timeoutMillis()) {
                verifier = new SmtLibZ3Verifier(request.timeoutMillis(), false);
            }

            try {
                // Use source-mapped verification to get VerificationResult with counterexamples
                final SourceMappedResult sourceMapped = verifier.verify(formula);

                // Get unsat core names from the last run
                final List<String> unsatCoreNames = verifier.getLastUnsatCore();

                final long durationMillis = System.currentTimeMillis() - startTime;

                // Translate to refactored API
                return translateResult(sourceMapped, formula, durationMillis, unsatCoreNames);
            } finally {
                // Close temporary verifier if created
                if (verifier != delegate) {
                    verifier.close();
                }
            }
        } catch (final Exception e) {
            final long durationMillis = System.currentTimeMillis() - startTime;

            logger.error("Z3 verification failed unexpectedly", e);

            return SolverResult.builder()
                    .status(VerificationStatus.UNKNOWN)
                    .solverName(SOLVER_NAME)
                    .solverVersion(solverInfo.version())
                    .durationMillis(durationMillis)
                    .formula(formula)
                    .diagnostic("error", e.getMessage())
                    .build();
        }
    }

    @Override
    public @NonNull SolverInfo getInfo() {
        return solverInfo;
    }

    @Override
    public @NonNull SolverCapabilities getCapabilities() {
        return solverInfo.capabilities();
    }

    @Override
    public boolean isAvailable() {
        // A closed backend reports unavailable without probing, though the cached probe is shared
        // across all instances.
        if (closed) {
            return false;
        }

        // Check if Z3 native libraries are available
        return checkZ3Available();
    }

    @Override
    public void close() {
        // Idempotent: a second close() does nothing and does not close the delegate twice. Not
        // synchronized with verify().
        if (!closed) {
            logger.debug("Closing Z3SolverBackend");
            delegate.close();
            closed = true;
        }
    }

    /**
     * Translates VerificationResult to SolverResult.
     *
     * <p>This method bridges the legacy API (VerificationResult) with
     * the refactored API (SolverResult).</p>
     *
     * @param sourceMapped the source-mapped result from SmtLibZ3Verifier
     * @param formula the original formula
     * @param durationMillis the verification duration
     * @param unsatCoreNames the unsat core names (empty if not available)
     * @return the translated solver result
     */
    private @NonNull SolverResult translateResult(
            final @NonNull SourceMappedResult sourceMapped,
            final @NonNull String formula,
            final long durationMillis,
            final @NonNull List<String> unsatCoreNames) {

        final VerificationResult baseResult = sourceMapped.getBaseResult();

        // Map legacy status to new status
        final VerificationStatus status = VerificationStatus.fromLegacy(baseResult.getStatus());

        // Build SolverResult
        final SolverResult.Builder builder = SolverResult.builder()
                .status(status)
                .solverName(SOLVER_NAME)
                .solverVersion(solverInfo.version())
                .durationMillis(durationMillis)
                .formula(formula);

        // Add counterexample if available
        baseResult.getCounterexample().ifPresent(builder::counterexample);

        // Add unsat core if proven and available
        if (status == VerificationStatus.PROVED && !unsatCoreNames.isEmpty()) {
            builder.unsatCore(new UnsatCore(unsatCoreNames, SOLVER_NAME));
        }

        // Add source location and assertion name if available
        sourceMapped.getSourceLocation().ifPresent(loc -> builder.diagnostic("sourceLocation", loc.toString()));
        sourceMapped.getAssertionName().ifPresent(name -> builder.diagnostic("assertionName", name));

        // Add legacy time reported by the verifier
        builder.diagnostic("legacyTimeMillis", String.valueOf(baseResult.getTimeMillis()));

        return builder.build();
    }

    /**
     * Ensures this solver backend is still open.
     *
     * @throws SolverException if the solver backend has been closed
     */
    private void ensureOpen() {
        if (closed) {
            throw new SolverException("Z3SolverBackend has been closed");
        }
    }

    /**
     * Builds the solver information.
     *
     * @return the solver info
     */
    private @NonNull SolverInfo buildSolverInfo() {
        final String version = detectZ3Version();

        final SolverCapabilities capabilities = new SolverCapabilities(
                true,
                true,
                true,
                true,
                SUPPORTED_LOGICS,
                PREFERRED_LOGICS
        );

        return new SolverInfo(
                SOLVER_NAME,
                version,
                capabilities,
                Map.of("binding", "z3-turnkey", "interface", "JNI")
        );
    }

    /**
     * Detects the Z3 version.
     *
     * @return the version string
     */
    private static @NonNull String detectZ3Version() {
        try {
            final int major = Version.getMajor();
            final int minor = Version.getMinor();
            final int build = Version.getBuild();
            return major + "." + minor + "." + build;
        } catch (final Exception | UnsatisfiedLinkError e) {
            logger.debug("Could not detect Z3 version dynamically, using bundled version", e);
            // Fallback string returned when the native version query fails; it is not checked
            // against the loaded library.
            return "4.14.1"; // Fallback version
        }
    }

    /**
     * Checks if Z3 is available on the system.
     *
     * <p>Uses lazy static initialization pattern to cache the result.</p>
     *
     * @return true if Z3 is available
     */
    private static boolean checkZ3Available() {
        // Double-checked locking for thread safety
        if (cachedAvailability != null) {
            return cachedAvailability;
        }

        synchronized (Z3SolverBackend.class) {
            if (cachedAvailability != null) {
                return cachedAvailability;
            }

            try {
                // Try to create a Z3 context - if this succeeds, native libraries are available
                Context testCtx = new Context();
                testCtx.close();
                cachedAvailability = true;
                logger.debug("Z3 availability check: available");
            } catch (final Exception | UnsatisfiedLinkError e) {
                // A failed probe is cached as well, so it is never retried for the life of the
                // class, even after libraries become loadable.
                cachedAvailability = false;
                logger.warn("Z3 availability check: not available", e);
            }

            return cachedAvailability;
        }
    }
}
