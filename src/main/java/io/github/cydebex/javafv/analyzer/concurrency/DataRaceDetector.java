package io.github.cydebex.javafv.analyzer.concurrency;

import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.smtlib.DataRaceEncoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives every accessed field a race verdict from the Eraser lockset and the happens-before graph.
 *
 * <p>For each field key ({@code receiver.field}):
 * <ol>
 *   <li>a verdict the {@link SharedStateClassifier} proves for the field itself (thread-confined,
 *       volatile, ...) makes it race-free. The classifier's "this access is inside synchronized
 *       code" verdict is not taken as proof: the lockset decides which lock covers all accesses;</li>
 *   <li>a field that is never written cannot race;</li>
 *   <li>a non-empty candidate lockset means one lock guards every access: race-free;</li>
 *   <li>otherwise a race VC for a write and a conflicting access is emitted through
 *       {@link DataRaceEncoder}. The accesses are tied to no happens-before event, so the VC is
 *       satisfiable whatever the graph holds: for a field of {@code this} (or a static field)
 *       that is a race. When the receiver is another object, the two accesses may reach
 *       different objects, so the verdict is {@code Unverified} — unless conservative mode asks
 *       to report every possible race.</li>
 * </ol>
 */
public final class DataRaceDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataRaceDetector.class);

    private final LocksetAnalyzer locksetAnalyzer;
    private final DataRaceEncoder raceEncoder;
    private final @Nullable PluginConfig config;

    /**
     * Creates a detector.
     *
     * @param locksetAnalyzer      Eraser lockset analysis
     * @param raceEncoder          encoder for race verification conditions
     * @param checkThenActDetector check-then-act detector; it needs method trees, which
     *                             {@link #detect} does not receive, so it is not run here
     * @param typeDatabase         JDK concurrent type database (type checks happen in the
     *                             {@link SharedStateClassifier})
     * @param config               plugin configuration (nullable: defaults to conservative mode)
     */
    public DataRaceDetector(
            @NonNull LocksetAnalyzer locksetAnalyzer,
            @NonNull DataRaceEncoder raceEncoder,
            @NonNull CheckThenActDetector checkThenActDetector,
            @NonNull JdkConcurrentTypeDatabase typeDatabase,
            @Nullable PluginConfig config) {
        this.locksetAnalyzer = Objects.requireNonNull(locksetAnalyzer, "locksetAnalyzer must not be null");
        this.raceEncoder = Objects.requireNonNull(raceEncoder, "raceEncoder must not be null");
        Objects.requireNonNull(checkThenActDetector, "checkThenActDetector must not be null");
        Objects.requireNonNull(typeDatabase, "typeDatabase must not be null");
        this.config = config;
    }

    /**
     * Computes per-field race verdicts.
     *
     * @param fieldAccesses     all field accesses of the class
     * @param monitorResult     synchronized regions
     * @param lockPairingResult explicit lock regions
     * @param hbGraph           happens-before edges (thread start/join)
     * @param stateClassifier   per-access shared-state classifier
     * @param monitorRegions    monitor regions (same as {@code monitorResult.regions()})
     * @return verdicts plus the lockset for guarded-by inference
     */
    public @NonNull DataRaceResult detect(
            @NonNull List<FieldAccessRecord> fieldAccesses,
            @NonNull MonitorAnalysisResult monitorResult,
            @NonNull LockPairingResult lockPairingResult,
            @NonNull HappensBeforeGraph hbGraph,
            @NonNull SharedStateClassifier stateClassifier,
            @NonNull List<MonitorRegion> monitorRegions) {
        Objects.requireNonNull(fieldAccesses, "fieldAccesses must not be null");
        Objects.requireNonNull(hbGraph, "hbGraph must not be null");
        Objects.requireNonNull(stateClassifier, "stateClassifier must not be null");
        Objects.requireNonNull(monitorRegions, "monitorRegions must not be null");

        LocksetInfo lockset = locksetAnalyzer.analyze(fieldAccesses, monitorResult, lockPairingResult);
        boolean conservative = config == null || config.conservativeMode();

        Map<String, RaceVerificationStatus> verdicts = new LinkedHashMap<>();
        for (FieldAccessRecord access : fieldAccesses) {
            String fieldKey = access.receiverExpression() + "." + access.variableName();
            if (verdicts.containsKey(fieldKey)) {
                continue;
            }
            FieldLockset fieldLockset = lockset.fieldLocksets().get(fieldKey);
            if (fieldLockset != null) {
                verdicts.put(fieldKey, verdictFor(fieldKey, fieldLockset, stateClassifier, hbGraph, conservative));
            }
        }
        DataRaceResult result = new DataRaceResult(verdicts, lockset, List.of());
        LOGGER.debug("Data race detection: {} fields, {} races", verdicts.size(), result.raceFoundCount());
        return result;
    }

    private @NonNull RaceVerificationStatus verdictFor(
            String fieldKey, FieldLockset fieldLockset, SharedStateClassifier classifier,
            HappensBeforeGraph hbGraph, boolean conservative) {
        List<FieldAccessRecord> accesses = fieldLockset.accessInfos().stream()
                .map(LocksetAccessInfo::access).toList();
        for (FieldAccessRecord access : accesses) {
            RaceVerificationStatus status = classifier.classify(access);
            if (status instanceof RaceVerificationStatus.RaceFree free
                    && free.reason() != RaceVerificationStatus.RaceFree.RaceFreeReason.SYNCHRONIZED_ACCESS) {
                return status;
            }
        }
        FieldAccessRecord write = accesses.stream().filter(FieldAccessRecord::isWrite).findFirst().orElse(null);
        if (write == null) {
            return new RaceVerificationStatus.RaceFree("Never written after construction",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.EFFECTIVELY_FINAL);
        }
        if (!fieldLockset.isEmptyLockset()) {
            String lock = fieldLockset.candidateLocks().stream().sorted().findFirst().orElseThrow();
            return new RaceVerificationStatus.RaceFree("Every access holds '" + lock + "'",
                    RaceVerificationStatus.RaceFree.RaceFreeReason.SYNCHRONIZED_ACCESS);
        }
        FieldAccessRecord other = accesses.stream().filter(a -> a != write).findFirst().orElse(write);
        raceEncoder.encodeRaceVC(fieldKey, write, other, hbGraph);

        String field = write.variableName();
        String suggested = fieldLockset.suggestedLock();
        String description = suggested != null
                ? "Field '" + field + "' is not guarded by '" + suggested + "' on every access"
                : "Field '" + field + "' is written without a common lock (not guarded by any lock)";
        String receiver = write.receiverExpression();
        boolean ownField = "this".equals(receiver) || write.scope() == AccessScope.STATIC_FIELD;
        if (ownField || conservative) {
            return new RaceVerificationStatus.RaceFound(List.of(write, other), description);
        }
        return new RaceVerificationStatus.Unverified(description + " through '" + receiver
                + "', which may not be shared", RaceVerificationStatus.Unverified.UnverifiedReason.COMPLEX_ALIASING);
    }
}
