/*
 * Exercises the concurrency analyses on small attributed classes. It covers whole-class
 * verification through ConcurrencyVCGenerator, lock pairing for explicit and stamped locks, field
 * effectively-final checks, and cross-method lockset propagation with its race detector. Helpers
 * parse a source into a class tree and context, redo the race detection steps by hand where
 * explicit-lock regions need locations, or run the cross-file pipeline and push callers' locks
 * into callees. Race verdicts are keyed by strings such as this.count. Several tests feed an
 * intra-method result into CrossMethodRaceDetector to see how cross-method accesses change it.
 */
package io.github.cydebex.javafv.analyzer.concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.JavaSources;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.crossfile.CrossFileAnalysisPipeline;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectAnalysisStore;
import io.github.cydebex.javafv.analyzer.crossfile.ProjectCallGraph;
import io.github.cydebex.javafv.smtlib.ConcurrencyVCGenerator;
import io.github.cydebex.javafv.smtlib.DataRaceEncoder;
import io.github.cydebex.javafv.smtlib.HappensBeforeEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.verification.ConcurrencyVerificationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Race detection, lock pairing, wait/notify and StampedLock checks on small parsed classes, run
 * through {@link ConcurrencyVCGenerator#verifyConcurrency} or, where explicit-lock regions need
 * real locations, through the same steps with a context (the generator gives the shared-state
 * pipeline none).
 */
class DataRaceDetectionTest {

    /**
     * Holds the first class of the analyzed source with its context, so tests can fetch methods by
     * name.
     */
    private record Parsed(ClassTree cls, AnalysisContext context) {
        MethodTree method(String name) {
            return JavaSources.method(cls, name);
        }
    }

    private static Parsed parse(String source) {
        JavaSources src = JavaSources.analyze(source);
        return new Parsed(src.cls(), src.context());
    }

    /** The steps of ConcurrencyVCGenerator.verifyConcurrency up to the race verdicts. */
    private static DataRaceResult detectRaces(Parsed p) {
        // The primitive info and classified accesses from this pass feed the monitor analyzer,
        // lock pairing and the detector below, so this pass must run first.
        var shared = new SharedStateConcurrencyPipeline().analyze(p.cls(), p.context());
        ConcurrencyPrimitiveInfo info = shared.primitiveInfo();
        var monitors = new MonitorAnalyzer().analyze(p.cls(), info, shared.classifiedAccesses());
        // Lock regions from every method are pooled, since one field's accesses may lie in
        // different methods.
        List<LockRegion> regions = new ArrayList<>();
        for (Tree member : p.cls().getMembers()) {
            if (member instanceof MethodTree m) {
                regions.addAll(new LockPairingAnalyzer().analyze(m, info).regions());
            }
        }
        // Both encoders write into the same SmtLibBuilder.
        SmtLibBuilder smt = new SmtLibBuilder();
        var detector = new DataRaceDetector(new LocksetAnalyzer(),
                new DataRaceEncoder(smt, new HappensBeforeEncoder(smt)), new CheckThenActDetector(),
                new JdkConcurrentTypeDatabase(), p.context().getConfig());
        // The lock pairing result carries the pooled regions and no violations, and the
        // happens-before graph is new and empty.
        return detector.detect(shared.classifiedAccesses(), monitors, new LockPairingResult(regions, List.of()),
                new HappensBeforeGraph(),
                new SharedStateClassifier(info, new JdkConcurrentTypeDatabase(), new EffectivelyFinalAnalyzer()),
                monitors.regions());
    }

    /** The cross-file scan the LSP runs (full, not incremental), then its cross-method lock propagation. */
    private static List<CrossMethodFieldAccess> crossMethodAccesses(String source) {
        JavaSources src = JavaSources.analyze(source);
        var pipeline = new CrossFileAnalysisPipeline(PluginConfig.builder().fullAnalysis(true).build(),
                src.task().getElements(), src.task().getTypes());
        // The unit has to be processed before finalizeAnalysis, which returns the call graph and
        // store the propagator reads.
        pipeline.processCompilationUnit(src.unit(), src.context());
        var scan = pipeline.finalizeAnalysis();
        var propagator = new CrossMethodLocksetPropagator();
        // propagate works out which locks callers hold around each call, and
        // computeEffectiveLockSets pairs each field access with the locks held along a call chain.
        return propagator.computeEffectiveLockSets(propagator.propagate(scan.callGraph(), scan.store()),
                scan.callGraph());
    }

    /**
     * %s is left empty or filled with synchronized for inc; twice's parameter shadows the field
     * count, start runs inc on two threads, and stop writes the volatile running.
     */
    private static final String COUNTER = """
            class Counter {
                private volatile boolean running = true;
                private int count;
                %s void inc() { count = count + 1; }
                int twice(int count) { return count * 2; }
                void start() { new Thread(this::inc).start(); new Thread(this::inc).start(); }
                void stop() { this.running = false; }
            }
            """;

    /** Runs the program's concurrency VC generator on the class. */
    private static ConcurrencyVerificationResult verify(Parsed p) {
        return ConcurrencyVCGenerator.create(p.context()).verifyConcurrency(p.cls(),
                p.context().getCompilationUnit());
    }

    @Test
    void fieldWrittenByTwoThreadsIsARaceUnlessSynchronized() throws Exception {
        // Two threads run an unsynchronized inc, so count races, while running is volatile; count
        // is the single race found, and the parameter read in twice is not taken as a field
        // access.
        DataRaceResult racy = verify(parse(COUNTER.formatted(""))).dataRaceResult();
        assertTrue(racy.perFieldVerdicts().get("this.count").isRaceFound());
        assertTrue(racy.perFieldVerdicts().get("this.running").isRaceFree());
        assertEquals(1, racy.raceFoundCount());

        // A synchronized inc guards count, so no field is left racing.
        DataRaceResult guarded = verify(parse(COUNTER.formatted("synchronized"))).dataRaceResult();
        assertTrue(guarded.perFieldVerdicts().get("this.count").isRaceFree());
        assertTrue(guarded.isClean());
    }

    @Test
    void explicitLockGuardsOnlyTheAccessesBetweenLockAndUnlock() throws Exception {
        // deposit writes balance between lock() and unlock(), while withdraw writes it with no
        // lock, so balance races and the description names the lock.
        DataRaceResult result = detectRaces(parse("""
                import java.util.concurrent.locks.*;
                class Account {
                    private final Lock lock = new ReentrantLock();
                    private int balance;
                    void deposit(int x) {
                        lock.lock();
                        try { this.balance += x; } finally { lock.unlock(); }
                    }
                    void withdraw(int x) { this.balance -= x; }
                }
                """));
        // The cast fails with ClassCastException if balance is not reported as a race, which also
        // fails the test.
        var verdict = (RaceVerificationStatus.RaceFound) result.perFieldVerdicts().get("this.balance");
        // Wording the LSP quick fix ("Add @GuardedBy") recognizes.
        assertTrue(verdict.description().contains("not guarded by 'lock'"), verdict.description());
    }

    @Test
    void lockWithoutUnlockInFinallyIsReported() throws Exception {
        // noTry unlocks outside any finally, noUnlock's finally never unlocks, and ok pairs lock()
        // with unlock() in finally.
        Parsed p = parse("""
                import java.util.concurrent.locks.*;
                class Account {
                    private final ReentrantLock lock = new ReentrantLock();
                    private int balance;
                    void noTry() { lock.lock(); this.balance++; lock.unlock(); }
                    void noUnlock() { lock.lock(); try { this.balance++; } finally { this.balance--; } }
                    void ok() { lock.lock(); try { this.balance++; } finally { lock.unlock(); } }
                }
                """);
        ConcurrencyPrimitiveInfo info = new ConcurrencyPrimitiveDetector().detect(p.cls(), p.context());
        LockPairingAnalyzer analyzer = new LockPairingAnalyzer();
        assertEquals(LockPairingViolation.Kind.MISSING_TRY_FINALLY,
                analyzer.analyze(p.method("noTry"), info).violations().get(0).kind());
        assertTrue(analyzer.analyze(p.method("noUnlock"), info).violations().stream()
                .anyMatch(v -> v.kind() == LockPairingViolation.Kind.MISSING_UNLOCK_IN_FINALLY));
        LockRegion region = analyzer.analyze(p.method("ok"), info).regions().get(0);
        assertEquals(7, region.lockLocation().line());
        assertEquals(7, region.unlockLocation().line());
    }

    @Test
    void waitOutsideALoopIsReported() throws Exception {
        // %s becomes if or while, giving a wait() guarded once or re-checked in a loop.
        String source = """
                class Box {
                    private boolean ready;
                    void take() throws InterruptedException {
                        synchronized (this) { %s (!ready) this.wait(); }
                    }
                }
                """;
        List<String> bare = verify(parse(source.formatted("if"))).raceVCs();
        // Findings come back as SMT-LIB comment lines; the if version yields an UNVERIFIED line
        // for wait(), and the while version yields none plus a RACE_FREE line for wait().
        assertTrue(bare.stream().anyMatch(vc -> vc.startsWith("; UNVERIFIED: wait() without while-guard")), bare::toString);
        List<String> looped = verify(parse(source.formatted("while"))).raceVCs();
        assertTrue(looped.stream().noneMatch(vc -> vc.startsWith("; UNVERIFIED")), looped::toString);
        assertTrue(looped.stream().anyMatch(vc -> vc.startsWith("; RACE_FREE: wait()")), looped::toString);
    }

    @Test
    void stampedLockMismatchAndOptimisticReadsAreFound() throws Exception {
        // move takes a write lock but releases it with unlockRead; dist reads x and y under an
        // optimistic stamp, validates, then reads x again.
        Parsed p = parse("""
                import java.util.concurrent.locks.StampedLock;
                class Point {
                    private final StampedLock sl = new StampedLock();
                    private double x, y;
                    void move(double dx) { long s = sl.writeLock(); try { x += dx; } finally { sl.unlockRead(s); } }
                    double dist() {
                        long s = sl.tryOptimisticRead();
                        double cx = x, cy = y;
                        if (!sl.validate(s)) { return 0; }
                        return cx + cy + x;
                    }
                }
                """);
        ConcurrencyPrimitiveInfo info = new ConcurrencyPrimitiveDetector().detect(p.cls(), p.context());
        StampedLockPairingResult result = new StampedLockPairingAnalyzer().analyze(p.cls(), info);
        assertEquals(1, result.violations().size());
        assertTrue(result.violations().get(0).contains("unlockRead"));
        StampedLockRegion optimistic = result.regions().stream()
                .filter(r -> r.mode() == StampedLockRegion.StampedLockMode.OPTIMISTIC_READ).findFirst().orElseThrow();
        // havocedReads lists the fields read between tryOptimisticRead and validate, here x for cx
        // and y for cy.
        assertEquals(List.of("x", "y"), optimistic.havocedReads());
    }

    @Test
    void fieldWrittenOnlyDuringConstructionIsEffectivelyFinal() throws Exception {
        // size and later are written only in the constructor, while hits++ sits inside a lambda
        // that can run whenever later is invoked.
        Parsed p = parse("""
                class Config {
                    private int size;
                    private int hits;
                    private Runnable later;
                    Config(int s) { this.size = s; later = () -> hits++; }
                }
                """);
        EffectivelyFinalAnalyzer analyzer = new EffectivelyFinalAnalyzer();
        assertTrue(analyzer.isEffectivelyFinal("size", p.cls()));
        assertTrue(analyzer.isEffectivelyFinal("later", p.cls()));
        assertFalse(analyzer.isEffectivelyFinal("hits", p.cls()));
    }

    @Test
    void fieldWrittenInACalleeReachesTheCrossMethodLocksets() throws Exception {
        // add writes balance and is called only inside synchronized (a) in deposit, so its single
        // access inherits that lock.
        List<CrossMethodFieldAccess> accesses = crossMethodAccesses("""
                class Account {
                    private final Object a = new Object();
                    private int balance;
                    void deposit(int x) { synchronized (a) { add(x); } }
                    private void add(int x) { this.balance += x; }
                }
                """);
        assertEquals(1, accesses.size(), accesses::toString);
        assertEquals("this.balance", accesses.get(0).fieldAccess().fieldKey());
        assertFalse(accesses.get(0).effectiveLockSet().isEmpty());
    }

    @Test
    void calleeIsRecordedUnderTheLocksOfEachCaller() {
        // add is reached from deposit under a and from reset with no lock, giving one access per
        // caller and one empty lockset.
        List<CrossMethodFieldAccess> accesses = crossMethodAccesses("""
                class Account {
                    private final Object a = new Object();
                    private int balance;
                    void deposit(int x) { synchronized (a) { add(x); } }
                    void reset() { add(0); }
                    private void add(int x) { this.balance += x; }
                }
                """);
        assertEquals(2, accesses.size(), accesses::toString);
        assertTrue(accesses.stream().anyMatch(access -> access.effectiveLockSet().isEmpty()), accesses::toString);
    }

    @Test
    void monitorNamedWithAndWithoutThisIsOneLock() {
        // this.lock and lock name the same field, so both paths yield the single lockset {lock}.
        List<CrossMethodFieldAccess> accesses = crossMethodAccesses("""
                class Account {
                    private final Object lock = new Object();
                    private int balance;
                    void deposit(int x) { synchronized (this.lock) { add(x); } }
                    void withdraw(int x) { synchronized (lock) { add(-x); } }
                    private void add(int x) { this.balance += x; }
                }
                """);
        assertEquals(List.of(Set.of("lock")),
                accesses.stream().map(CrossMethodFieldAccess::effectiveLockSet).distinct().toList());
    }

    @Test
    void pathsHoldingDifferentLocksDoNotGuardAField() {
        // Two hand-built chains write the same field, one holding a and the other b; with no lock
        // common to both, the field races.
        var chainA = new CrossMethodFieldAccess(new FieldAccessWithLocks("this.balance", true, Set.of()),
                List.of("A#deposit(int):void", "A#add(int):void"), Set.of("a"));
        var chainB = new CrossMethodFieldAccess(new FieldAccessWithLocks("this.balance", true, Set.of()),
                List.of("A#withdraw(int):void", "A#add(int):void"), Set.of("b"));
        var detector = new CrossMethodRaceDetector(new CrossMethodLocksetPropagator(), ProjectCallGraph.empty(),
                new ProjectAnalysisStore());
        CrossMethodRaceResult result = detector.detect(Map.of(), List.of(chainA, chainB), DataRaceResult.empty());
        assertTrue(result.fieldVerdicts().get("this.balance").isRaceFound(), result::toString);
    }

    @Test
    void intraMethodVerdictsSurviveWhenNoCrossMethodAccessIsFound() throws Exception {
        // With no cross-method accesses, the detector returns the intra-method verdicts unchanged.
        DataRaceResult intra = verify(parse(COUNTER.formatted(""))).dataRaceResult();
        var detector = new CrossMethodRaceDetector(new CrossMethodLocksetPropagator(), ProjectCallGraph.empty(),
                new ProjectAnalysisStore());
        assertEquals(intra.perFieldVerdicts(), detector.detect(Map.of(), List.of(), intra).fieldVerdicts());
    }

    @Test
    void volatileFieldStaysRaceFreeWhenWrittenWithoutALock() throws Exception {
        DataRaceResult intra = verify(parse(COUNTER.formatted(""))).dataRaceResult();
        // A write to running with no lock held still leaves the volatile field race-free.
        var stop = new CrossMethodFieldAccess(new FieldAccessWithLocks("this.running", true, Set.of()),
                List.of("Counter#stop():void"), Set.of());
        var detector = new CrossMethodRaceDetector(new CrossMethodLocksetPropagator(), ProjectCallGraph.empty(),
                new ProjectAnalysisStore());
        assertTrue(detector.detect(Map.of(), List.of(stop), intra).fieldVerdicts().get("this.running").isRaceFree());
    }

    @Test
    void lockOnEveryCrossMethodWriteClearsARaceBetweenWritesButNotOneWithAnUnlockedRead() throws Exception {
        // inc writes count under lock, but get reads it with no lock on another thread, so the
        // race stays after cross-method propagation.
        String source = """
                class Counter {
                    private final Object lock = new Object();
                    private int count;
                    void inc() { synchronized (lock) { count = count + 1; } }
                    int get() { return count; }
                    void start() { new Thread(this::inc).start(); new Thread(this::get).start(); }
                }
                """;
        DataRaceResult intra = verify(parse(source)).dataRaceResult();
        assertTrue(intra.perFieldVerdicts().get("this.count").isRaceFound(), intra::toString);
        var detector = new CrossMethodRaceDetector(new CrossMethodLocksetPropagator(), ProjectCallGraph.empty(),
                new ProjectAnalysisStore());
        CrossMethodRaceResult result = detector.detect(Map.of(), crossMethodAccesses(source), intra);
        assertTrue(result.fieldVerdicts().get("this.count").isRaceFound(), result::toString);

        // Intra-method, add writes balance holding no lock and is reported racing; cross-method,
        // every write arrives through deposit under a, which clears the race.
        String helper = """
                class Account {
                    private final Object a = new Object();
                    private int balance;
                    void deposit(int x) { synchronized (a) { add(x); } }
                    private void add(int x) { this.balance += x; }
                    void start() { new Thread(() -> deposit(1)).start(); new Thread(() -> deposit(2)).start(); }
                }
                """;
        DataRaceResult writesOnly = verify(parse(helper)).dataRaceResult();
        assertTrue(writesOnly.perFieldVerdicts().get("this.balance").isRaceFound(), writesOnly::toString);
        assertTrue(detector.detect(Map.of(), crossMethodAccesses(helper), writesOnly).fieldVerdicts()
                .get("this.balance").isRaceFree());
    }

    @Test
    void synchronizedBlockClearsOnlyTheAccessesInsideIt() {
        Parsed p = parse("""
                class Box {
                    private final Object lock = new Object();
                    private int size;
                    private int hits;
                    void grow() { synchronized (lock) { size++; } }
                    void hit() { hits++; }
                }
                """);
        // Accesses are merged per variable name with logical and, so a name counts race-free only
        // if every access to it is; size is written inside the synchronized block and hits outside
        // any.
        Map<String, Boolean> raceFree = new HashMap<>();
        new SharedStateConcurrencyPipeline().analyze(p.cls(), p.context()).raceStatuses()
                .forEach((access, status) -> raceFree.merge(access.variableName(), status.isRaceFree(),
                        Boolean::logicalAnd));
        assertEquals(Map.of("lock", true, "size", true, "hits", false), raceFree);
    }
}
