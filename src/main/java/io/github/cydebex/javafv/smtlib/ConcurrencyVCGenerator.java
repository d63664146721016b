/*
 * Runs a set of concurrency analyses over one class and gathers the resulting
 * verification-condition text, inferred guarded-by contracts and data-race findings into a single
 * result. Shared-state analysis runs first and decides whether anything else runs at all. After
 * that come monitor analysis, per-method lock pairing, StampedLock pairing and encoding, a
 * happens-before graph built from thread start/join events, and race detection, which feeds
 * guarded-by inference. Wait/notify encoding runs last. The encoders built by the factory share
 * one SmtLibBuilder and one HappensBeforeEncoder, and every encoder call passes the same thread
 * name for both sides of a pair.
 */
package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.analyzer.concurrency.CheckThenActDetector;
import io.github.cydebex.javafv.analyzer.concurrency.ConcurrencyPrimitiveInfo;
import io.github.cydebex.javafv.analyzer.concurrency.DataRaceDetector;
import io.github.cydebex.javafv.analyzer.concurrency.DataRaceResult;
import io.github.cydebex.javafv.analyzer.concurrency.EffectivelyFinalAnalyzer;
import io.github.cydebex.javafv.analyzer.concurrency.FieldAccessRecord;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByContract;
import io.github.cydebex.javafv.analyzer.concurrency.GuardedByInferrer;
import io.github.cydebex.javafv.analyzer.concurrency.HappensBeforeEdge;
import io.github.cydebex.javafv.analyzer.concurrency.HappensBeforeGraph;
import io.github.cydebex.javafv.analyzer.concurrency.JdkConcurrentTypeDatabase;
import io.github.cydebex.javafv.analyzer.concurrency.LockPairingAnalyzer;
import io.github.cydebex.javafv.analyzer.concurrency.LockPairingResult;
import io.github.cydebex.javafv.analyzer.concurrency.LockPairingViolation;
import io.github.cydebex.javafv.analyzer.concurrency.LockRegion;
import io.github.cydebex.javafv.analyzer.concurrency.LocksetAnalyzer;
import io.github.cydebex.javafv.analyzer.concurrency.MonitorAnalysisResult;
import io.github.cydebex.javafv.analyzer.concurrency.MonitorAnalyzer;
import io.github.cydebex.javafv.analyzer.concurrency.SharedStateClassifier;
import io.github.cydebex.javafv.analyzer.concurrency.SharedStateConcurrencyPipeline;
import io.github.cydebex.javafv.analyzer.concurrency.StampedLockPairingAnalyzer;
import io.github.cydebex.javafv.analyzer.concurrency.StampedLockPairingResult;
import io.github.cydebex.javafv.analyzer.concurrency.StampedLockRegion;
import io.github.cydebex.javafv.analyzer.concurrency.ThreadLifecycleDetector;
import io.github.cydebex.javafv.analyzer.concurrency.ThreadLifecycleEvent;
import io.github.cydebex.javafv.analyzer.concurrency.WaitNotifyAnalysisResult;
import io.github.cydebex.javafv.analyzer.concurrency.WaitNotifyCall;
import io.github.cydebex.javafv.verification.ConcurrencyVerificationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConcurrencyVCGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyVCGenerator.class);
    /**
     * Thread name passed to every encoder call, on both sides of each pairwise constraint, so
     * every encoded pair is named against this single thread identifier.
     */
    private static final String THREAD_VAR = "t0";

    private final SharedStateConcurrencyPipeline sharedStatePipeline;
    private final DataRaceDetector dataRaceDetector;
    private final GuardedByInferrer guardedByInferrer;
    private final GuardedByEncoder guardedByEncoder;
    private final MonitorAnalyzer monitorAnalyzer;
    private final LockPairingAnalyzer lockPairingAnalyzer;
    private final StampedLockPairingAnalyzer stampedLockPairingAnalyzer;
    private final StampedLockEncoder stampedLockEncoder;
    private final ThreadLifecycleDetector threadLifecycleDetector;
    private final WaitNotifyEncoder waitNotifyEncoder;

    /**
     * Each collaborator is required to be non-null, so a missing dependency fails here with a
     * NullPointerException whose message names the parameter, not later during verification.
     */
    public ConcurrencyVCGenerator(
        @NonNull SharedStateConcurrencyPipeline sharedStatePipeline,
        @NonNull DataRaceDetector dataRaceDetector,
        @NonNull GuardedByInferrer guardedByInferrer,
        @NonNull GuardedByEncoder guardedByEncoder,
        @NonNull MonitorAnalyzer monitorAnalyzer,
        @NonNull LockPairingAnalyzer lockPairingAnalyzer,
        @NonNull StampedLockPairingAnalyzer stampedLockPairingAnalyzer,
        @NonNull StampedLockEncoder stampedLockEncoder,
        @NonNull ThreadLifecycleDetector threadLifecycleDetector,
        @NonNull WaitNotifyEncoder waitNotifyEncoder
    ) {
        this.sharedStatePipeline          = Objects.requireNonNull(sharedStatePipeline,          "sharedStatePipeline must not be null");
        this.dataRaceDetector             = Objects.requireNonNull(dataRaceDetector,             "dataRaceDetector must not be null");
        this.guardedByInferrer            = Objects.requireNonNull(guardedByInferrer,            "guardedByInferrer must not be null");
        this.guardedByEncoder             = Objects.requireNonNull(guardedByEncoder,             "guardedByEncoder must not be null");
        this.monitorAnalyzer              = Objects.requireNonNull(monitorAnalyzer,              "monitorAnalyzer must not be null");
        this.lockPairingAnalyzer          = Objects.requireNonNull(lockPairingAnalyzer,          "lockPairingAnalyzer must not be null");
        this.stampedLockPairingAnalyzer   = Objects.requireNonNull(stampedLockPairingAnalyzer,   "stampedLockPairingAnalyzer must not be null");
        this.stampedLockEncoder           = Objects.requireNonNull(stampedLockEncoder,           "stampedLockEncoder must not be null");
        this.threadLifecycleDetector      = Objects.requireNonNull(threadLifecycleDetector,      "threadLifecycleDetector must not be null");
        this.waitNotifyEncoder            = Objects.requireNonNull(waitNotifyEncoder,            "waitNotifyEncoder must not be null");
    }

    /**
     * Wires a generator from fresh instances. The one SmtLibBuilder and the one
     * HappensBeforeEncoder are handed to the data-race, guarded-by, StampedLock and wait/notify
     * encoders, so those four share the same builder and happens-before encoder instances.
     */
    public static @NonNull ConcurrencyVCGenerator create(@NonNull AnalysisContext context) {
        Objects.requireNonNull(context, "context must not be null");

        var smtBuilder = new SmtLibBuilder();
        var hbEncoder = new HappensBeforeEncoder(smtBuilder);
        var raceEncoder = new DataRaceEncoder(smtBuilder, hbEncoder);
        var typeDatabase = new JdkConcurrentTypeDatabase();
        var pipeline = new SharedStateConcurrencyPipeline();
        var locksetAnalyzer = new LocksetAnalyzer();
        var checkThenActDetector = new CheckThenActDetector();
        // The race detector is the only component here that reads the context's configuration; the
        // other analyzers are built with no arguments.
        var detector = new DataRaceDetector(
            locksetAnalyzer, raceEncoder, checkThenActDetector, typeDatabase,
            context.getConfig());
        GuardedByInferrer inferrer = new GuardedByInferrer();
        GuardedByEncoder encoder = new GuardedByEncoder(smtBuilder);
        MonitorAnalyzer monitorAnalyzer = new MonitorAnalyzer();
        LockPairingAnalyzer lockPairingAnalyzer = new LockPairingAnalyzer();
        StampedLockPairingAnalyzer stampedLockPairingAnalyzer = new StampedLockPairingAnalyzer();
        StampedLockEncoder stampedLockEncoder = new StampedLockEncoder(smtBuilder, hbEncoder);
        WaitNotifyEncoder waitNotifyEncoder = new WaitNotifyEncoder(smtBuilder, hbEncoder);
        ThreadLifecycleDetector lifecycleDetector = new ThreadLifecycleDetector();

        return new ConcurrencyVCGenerator(
            pipeline, detector, inferrer, encoder, monitorAnalyzer,
            lockPairingAnalyzer, stampedLockPairingAnalyzer, stampedLockEncoder,
            lifecycleDetector, waitNotifyEncoder
        );
    }

    /**
     * Fixed order: shared-state classification gates everything; monitor, lock-pairing,
     * StampedLock and happens-before results must all exist before race detection; contracts come
     * from the race result. The returned VC list holds the guarded-by text first, then StampedLock
     * entries, then wait/notify entries.
     */
    public @NonNull ConcurrencyVerificationResult verifyConcurrency(
        @NonNull ClassTree classTree,
        @NonNull CompilationUnitTree compilationUnit
    ) {
        Objects.requireNonNull(classTree, "classTree must not be null");
        Objects.requireNonNull(compilationUnit, "compilationUnit must not be null");
        // Wall-clock start. The early return below produces the empty result without measuring or
        // logging a duration.
        long startTime = System.currentTimeMillis();
        String className = classTree.getSimpleName().toString();
        LOGGER.debug("Starting concurrency verification for class: {}", className);
        var sharedStateResult = sharedStatePipeline.analyze(classTree, null);
        // Classes with no concurrency primitives skip every later analysis, including wait/notify,
        // and get the shared empty result.
        if (!sharedStateResult.hasConcurrencyPrimitives()) {
            LOGGER.debug("No concurrency primitives in class '{}', returning empty result", className);
            return ConcurrencyVerificationResult.empty();
        }
        ConcurrencyPrimitiveInfo primitiveInfo = sharedStateResult.primitiveInfo();
        List<FieldAccessRecord> fieldAccesses = sharedStateResult.classifiedAccesses();
        // Pass field-classified accesses to the monitor analyzer
        MonitorAnalysisResult monitorResult =
            monitorAnalyzer.analyze(classTree, primitiveInfo, fieldAccesses);
        LockPairingResult lockPairingResult = analyzeLockPairing(classTree, primitiveInfo);
        StampedLockPairingResult stampedResult = stampedLockPairingAnalyzer.analyze(classTree, primitiveInfo);
        List<String> stampedVCs = encodeStampedLockConstraints(stampedResult);
        // Built from the whole compilation unit rather than just this class, so thread start/join
        // events elsewhere in the same source file also contribute ordering edges.
        HappensBeforeGraph hbGraph = buildHappensBeforeGraph(compilationUnit);
        // A new classifier and type database are created on every call, separate from the database
        // the factory gave the detector.
        var stateClassifier = new SharedStateClassifier(
                    primitiveInfo, new JdkConcurrentTypeDatabase(), new EffectivelyFinalAnalyzer());
        // The monitor result is passed whole and also as its region list, which the detector takes
        // as a separate argument.
        DataRaceResult dataRaceResult = dataRaceDetector.detect(
            fieldAccesses, monitorResult, lockPairingResult,
                    hbGraph, stateClassifier, monitorResult.regions());
        // Contracts are inferred from the lockset information the race detector computed, so they
        // reflect the same accesses and locks that race detection saw.
        List<GuardedByContract> inferredContracts = guardedByInferrer.infer(
            dataRaceResult.locksetInfo());
        // All contracts are encoded into one string; an empty string means nothing was produced,
        // and no entry is added for it.
        String guardedByVCs = guardedByEncoder.encodeAll(inferredContracts, THREAD_VAR);
        List<String> raceVCs = new ArrayList<>();
        if (!guardedByVCs.isEmpty()) {
            raceVCs.add(guardedByVCs);
        }
        raceVCs.addAll(stampedVCs);
        var waitNotifyResult = monitorAnalyzer.analyzeWaitNotify(classTree);
        encodeWaitNotifyConstraints(waitNotifyResult, raceVCs);
        long durationMs = System.currentTimeMillis() - startTime;
        // The guarded-by text counts as at most one entry however many contracts it covers, and
        // the contracts are counted again on their own. Example: 3 contracts with non-empty text,
        // 2 StampedLock entries and 1 wait/notify summary give 4 VC entries and a total of 7.
        int totalVCCount = raceVCs.size() + inferredContracts.size();
        LOGGER.info("Concurrency verification for '{}': {} VCs, {} contracts, {}ms",
            className, raceVCs.size(), inferredContracts.size(), durationMs);
        return new ConcurrencyVerificationResult(
            raceVCs, inferredContracts, dataRaceResult, totalVCCount, durationMs);
    }

    /**
     * Splits the StampedLock regions by mode and emits one entry per encoded constraint or
     * detected region, plus one per reported violation. Entries are strings starting with ";",
     * which SMT-LIB reads as comments. The constraints themselves go through the StampedLock
     * encoder.
     */
    private @NonNull List<String> encodeStampedLockConstraints(@NonNull StampedLockPairingResult stampedResult) {
        List<String> vcs = new ArrayList<>();
        // Shortcut: with no regions and no violations, none of the loops below could add an entry.
        if (stampedResult.regions().isEmpty() && stampedResult.violations().isEmpty()) {
            return vcs;
        }

        // Each violation becomes its own UNVERIFIED entry and warning, whether or not any regions
        // were found.
        for (String violation : stampedResult.violations()) {
            LOGGER.warn("StampedLock violation: {}", violation);
            vcs.add("; UNVERIFIED [STAMPED_LOCK_STAMP_MISMATCH]: " + violation);
        }

        List<StampedLockRegion> writeRegions = stampedResult.regions().stream()
            .filter(r -> r.mode() == StampedLockRegion.StampedLockMode.WRITE_LOCK)
            .toList();
        // Read-lock regions from try-acquire calls are kept out of this list. They get no
        // read-write exclusion constraints and are encoded conditionally further down instead.
        List<StampedLockRegion> readRegions = stampedResult.regions().stream()
                .filter(r -> r.mode() == StampedLockRegion.StampedLockMode.READ_LOCK && !r.isTryLock())
                .toList();
        List<StampedLockRegion> tryReadRegions = stampedResult.regions().stream()
                .filter(r -> r.mode() == StampedLockRegion.StampedLockMode.READ_LOCK && r.isTryLock())
                .toList();
        List<StampedLockRegion> convertRegions = stampedResult.regions().stream()
                .filter(r -> r.mode() == StampedLockRegion.StampedLockMode.CONVERT_TO_WRITE)
                .toList();
        List<StampedLockRegion> optimisticRegions = stampedResult.regions().stream()
                .filter(r -> r.mode() == StampedLockRegion.StampedLockMode.OPTIMISTIC_READ)
                .toList();

        // Encode write-write mutual exclusion for each pair of regions on the same lock
        for (int i = 0; i < writeRegions.size(); i++) {
            for (int j = i + 1; j < writeRegions.size(); j++) {
                StampedLockRegion r1 = writeRegions.get(i);
                StampedLockRegion r2 = writeRegions.get(j);
                if (!r1.lockExpression().equals(r2.lockExpression())) {
                    continue;
                }
                stampedLockEncoder.encodeStampedWriteLockMutualExclusion(
                    r1.lockExpression(), THREAD_VAR, 2 * i, 2 * i + 1,
                    THREAD_VAR, 2 * j, 2 * j + 1);
                vcs.add("; STAMPED_LOCK_WRITE_MUTEX: non-overlapping write intervals for '"
                    + r1.lockExpression() + "' regions " + i + " and " + j);
                LOGGER.debug("StampedLock WRITE_LOCK mutual exclusion: lock='{}' pairs ({},{})",
                    r1.lockExpression(), i, j);
            }
            // If only one write region and no pairs, still emit a VC for it
            if (writeRegions.size() == 1) {
                StampedLockRegion r = writeRegions.get(0);
                vcs.add("; STAMPED_LOCK_WRITE_LOCK region detected: '"
                    + r.lockExpression() + "' stamp='" + r.stampVarName() + "'");
                LOGGER.debug("StampedLock single WRITE_LOCK region on '{}' (stamp={})",
                    r.lockExpression(), r.stampVarName());
            }
        }

        // Encode read-write exclusion for read regions vs. write regions
        for (int ri = 0; ri < readRegions.size(); ri++) {
            for (int wi = 0; wi < writeRegions.size(); wi++) {
                StampedLockRegion reader = readRegions.get(ri);
                StampedLockRegion writer = writeRegions.get(wi);
                if (reader.lockExpression().equals(writer.lockExpression())) {
                    stampedLockEncoder.encodeReadWriteExclusion(
                        reader.lockExpression(),
                        THREAD_VAR, 2 * ri, 2 * ri + 1,
                        THREAD_VAR, 2 * wi, 2 * wi + 1);
                    vcs.add("; STAMPED_LOCK_READ_WRITE_EXCLUSION: reader " + ri
                        + " vs writer " + wi + " on '" + reader.lockExpression() + "'");
                    LOGGER.debug("StampedLock read-write exclusion: reader={}, writer={} on '{}'",
                        ri, wi, reader.lockExpression());
                }
            }
            // Emit a coverage VC for the read region when there are no write regions
            if (writeRegions.isEmpty()) {
                vcs.add("; STAMPED_LOCK_READ_LOCK region detected: '"
                    + readRegions.get(ri).lockExpression()
                    + "' stamp='" + readRegions.get(ri).stampVarName() + "'");
            }
        }

        // Encode tryReadLock conditional semantics
        for (int i = 0; i < tryReadRegions.size(); i++) {
            StampedLockRegion region = tryReadRegions.get(i);
            stampedLockEncoder.encodeTryReadLockConditional(
                region.lockExpression(), THREAD_VAR, i);
            vcs.add("; STAMPED_LOCK_TRY_READ_LOCK conditional encoded for '"
                + region.lockExpression() + "' — stamp==0 means not held");
            LOGGER.debug("StampedLock tryReadLock conditional: lock='{}', stamp='{}'",
                region.lockExpression(), region.stampVarName());
        }

        // Encode tryConvertToWriteLock conditional semantics
        for (int i = 0; i < convertRegions.size(); i++) {
            StampedLockRegion region = convertRegions.get(i);
            stampedLockEncoder.encodeTryConvertToWriteLock(
                region.lockExpression(), THREAD_VAR, i);
            vcs.add("; STAMPED_LOCK_CONVERT_TO_WRITE encoded for '"
                + region.lockExpression() + "' — conditional upgrade; failure path emits HAVOC");
            LOGGER.debug("StampedLock tryConvertToWriteLock: lock='{}', stamp='{}'",
                region.lockExpression(), region.stampVarName());
        }

        // Emit HAVOC for field reads inside OPTIMISTIC_READ regions
        for (StampedLockRegion region : optimisticRegions) {
            if (!region.havocedReads().isEmpty()) {
                stampedLockEncoder.encodeOptimisticReadHavoc(region.havocedReads());
                vcs.add("; STAMPED_LOCK_OPTIMISTIC_READ HAVOC: "
                    + region.havocedReads().size()
                    + " fields — UNVERIFIED");
                LOGGER.debug("StampedLock OPTIMISTIC_READ HAVOC: {} fields on '{}'",
                    region.havocedReads().size(), region.lockExpression());
            }
        }

        return vcs;
    }

    /**
     * Appends to the caller's list in place. Risk warnings come first, then the notify-to-wait
     * pairing and per-wait encodings, then a summary line, and finally a RACE_FREE entry only when
     * a correct while-guard was found and no risk flag is set.
     */
    private void encodeWaitNotifyConstraints(
        @NonNull WaitNotifyAnalysisResult waitNotifyResult,
        @NonNull List<String> raceVCs
    ) {
        // Without any wait/notify calls, nothing is encoded and no entries are added, including
        // the RACE_FREE one.
        if (!waitNotifyResult.hasWaitNotifyCalls()) {
            return;
        }
        // The three risk flags are independent; each set flag adds its own UNVERIFIED entry and
        // warning, so up to three can appear.
        if (waitNotifyResult.hasOutOfSyncWait()) {
            LOGGER.warn("wait() called without holding monitor");
            raceVCs.add("; UNVERIFIED: wait() called without holding monitor");
        }
        if (waitNotifyResult.hasBareWait()) {
            LOGGER.warn("wait() without while-guard — spurious wakeup may break condition invariant");
            raceVCs.add("; UNVERIFIED: wait() without while-guard — spurious wakeup may break condition invariant");
        }
        if (waitNotifyResult.hasMultiWaiterNotifyRisk()) {
            LOGGER.warn("notify() may leave waiters stranded; prefer notifyAll()");
            raceVCs.add("; UNVERIFIED: notify() may leave waiters stranded; prefer notifyAll()");
        }
        List<WaitNotifyCall> waitCalls = waitNotifyResult.calls().stream()
            .filter(c -> c.type() == WaitNotifyCall.Type.WAIT)
            .toList();
        // notify() and notifyAll() calls share one list and one index sequence, so the pairing
        // below treats them alike.
        List<WaitNotifyCall> notifyCalls = waitNotifyResult.calls().stream()
            .filter(c -> c.type() == WaitNotifyCall.Type.NOTIFY
                      || c.type() == WaitNotifyCall.Type.NOTIFY_ALL)
            .toList();
        // Every notify is paired with every wait on the same monitor, giving at most
        // notifyCount × waitCount edges. For example, 2 notifies and 3 waits on one monitor give
        // 6 calls, using notify index ni and wait index wi.
        for (int ni = 0; ni < notifyCalls.size(); ni++) {
            WaitNotifyCall notifyCall = notifyCalls.get(ni);
            for (int wi = 0; wi < waitCalls.size(); wi++) {
                WaitNotifyCall waitCall = waitCalls.get(wi);
                if (!notifyCall.monitorExpression().equals(waitCall.monitorExpression())) {
                    continue;
                }
                waitNotifyEncoder.encodeNotifyHappensBeforeWait(
                    notifyCall.monitorExpression(),
                    THREAD_VAR, ni,
                    THREAD_VAR, wi);
            }
        }
        // Every wait gets a monitor release/reacquire encoding and a post-wait HAVOC over all
        // guarded fields reported for the class, not only the fields tied to its monitor. Timed
        // waits additionally get a timeout-expiry HAVOC.
        for (int wi = 0; wi < waitCalls.size(); wi++) {
            WaitNotifyCall waitCall = waitCalls.get(wi);
            waitNotifyEncoder.encodeMonitorReleaseReacquire(
                waitCall.monitorExpression(),
                THREAD_VAR, wi);
            // Emit HAVOC uncertainty constraints for guarded fields after wait() returns
            waitNotifyEncoder.encodePostWaitHavoc(
                waitCall.monitorExpression(),
                THREAD_VAR, wi,
                waitNotifyResult.guardedFields());
            // For timed waits: also emit timeout-expiry HAVOC
            if (waitCall.isTimed()) {
                waitNotifyEncoder.encodeTimedWaitTimeoutHavoc(
                    waitCall.monitorExpression(),
                    THREAD_VAR, wi);
            }
        }
        // One summary entry covers all calls. Its text always mentions timed waits, even when none
        // of the waits is timed.
        if (!waitCalls.isEmpty() || !notifyCalls.isEmpty()) {
            raceVCs.add("; Wait-notify HB edges and HAVOC encoded for "
                + waitCalls.size() + " wait(s), "
                + notifyCalls.size() + " notify call(s)"
                + "; timed waits include timeout-expiry HAVOC");
        }
        // Computed from the same flags checked above, so RACE_FREE is never emitted alongside any
        // of the UNVERIFIED risk entries from this method.
        boolean noRisks = !waitNotifyResult.hasOutOfSyncWait()
                       && !waitNotifyResult.hasBareWait()
                       && !waitNotifyResult.hasMultiWaiterNotifyRisk();
        if (waitNotifyResult.hasCorrectWhileGuard() && noRisks) {
            LOGGER.info("wait/notify pattern: RACE_FREE (while-guard detected)");
            raceVCs.add("; RACE_FREE: wait() with while-guard pattern verified");
        }
    }

    /**
     * Analyzes lock pairing one method at a time and merges the results into a single class-wide
     * result, keeping regions and violations in the order the scan found the methods.
     */
    private @NonNull LockPairingResult analyzeLockPairing(
        @NonNull ClassTree classTree,
        @NonNull ConcurrencyPrimitiveInfo primitiveInfo
    ) {
        List<MethodTree> methods = new ArrayList<>();
        // The scanner keeps descending after each method, so methods of nested and anonymous
        // classes inside this class are collected and analyzed too.
        new TreeScanner<Void, Void>() {
            @Override
            public Void visitMethod(MethodTree node, Void unused) {
                methods.add(node);
                return super.visitMethod(node, unused);
            }
        }.scan(classTree, null);
        List<LockRegion> allRegions = new ArrayList<>();
        List<LockPairingViolation> allViolations = new ArrayList<>();
        for (MethodTree method : methods) {
            LockPairingResult methodResult = lockPairingAnalyzer.analyze(method, primitiveInfo);
            allRegions.addAll(methodResult.regions());
            allViolations.addAll(methodResult.violations());
        }
        return new LockPairingResult(allRegions, allViolations);
    }

    /**
     * Converts each detected thread lifecycle event into a happens-before edge. Any exception from
     * detection or conversion is logged at debug level and the graph built so far is returned, so
     * race detection goes ahead with fewer or no ordering edges.
     */
    private @NonNull HappensBeforeGraph buildHappensBeforeGraph(
        @NonNull CompilationUnitTree compilationUnit
    ) {
        HappensBeforeGraph hbGraph = new HappensBeforeGraph();
        try {
            List<ThreadLifecycleEvent> events = threadLifecycleDetector.detect(compilationUnit);
            for (ThreadLifecycleEvent event : events) {
                HappensBeforeEdge edge = convertToHBEdge(event);
                if (edge != null) {
                    hbGraph.addEdge(edge);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Thread lifecycle detection skipped: {}", e.getMessage());
        }
        return hbGraph;
    }

    /**
     * The switch has no default branch, so it compiles only while these two are the sole event
     * subtypes the compiler accepts as exhaustive. Node names are built from the thread
     * expression: for "worker", a start gives start_worker before first_action_worker, and a join
     * gives last_action_worker before join_worker.
     */
    private static @NonNull HappensBeforeEdge convertToHBEdge(@NonNull ThreadLifecycleEvent event) {
        return switch (event) {
            case ThreadLifecycleEvent.ThreadStart start ->
                new HappensBeforeEdge.ThreadStartEdge(
                    "start_" + start.threadExpression(),
                    "first_action_" + start.threadExpression(),
                    start.threadExpression());
            case ThreadLifecycleEvent.ThreadJoin join ->
                new HappensBeforeEdge.ThreadJoinEdge(
                    "last_action_" + join.threadExpression(),
                    "join_" + join.threadExpression(),
                    join.threadExpression());
        };
    }
}
