package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.LambdaExpressionTree;
import com.sun.source.tree.MemberReferenceTree;

import io.github.cydebex.javafv.analyzer.ContractInferenceEngine;
import io.github.cydebex.javafv.analyzer.FunctionalInterfaceResolver;
import io.github.cydebex.javafv.analyzer.MethodSummary;
import io.github.cydebex.javafv.analyzer.PostconditionInfo;
import io.github.cydebex.javafv.analyzer.PreconditionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies behavioral subtyping (LSP) for functional interfaces and their implementations.
 *
 * <p>LSP for functional ({@code @FunctionalInterface}): any implementation (lambda,
 * method reference) of a functional interface must be a behavioral
 * subtype of the SAM (abstract) method's contract.
 *
 * <h3>SAM verification pipeline</h3>
 * <ol>
 *   <li>Resolve SAM from {@code @FunctionalInterface} (via {@link FunctionalInterfaceResolver})</li>
 *   <li>Obtain SAM method's contract (preconditions + postconditions)</li>
 *   <li>Resolve/extract implementation's contract</li>
 *   <li>Generate precondition weakening VC: {@code SAM.pre => IMPL.pre}</li>
 *   <li>Generate postcondition strengthening VC: {@code IMPL.post => SAM.post}</li>
 * </ol>
 *
 * <h3>Implementation types supported</h3>
 * <ul>
 *   <li>Lambdas - synthetic contract built from the lambda encoding</li>
 *   <li>Method references - contract from target method</li>
 * </ul>
 *
 * <h3>Default contract handling</h3>
 * <p>When no contract is available:
 * <ul>
 *   <li>Precondition: defaults to {@code true} (weakest possible)</li>
 *   <li>Postcondition: defaults to {@code true} (no guarantee)</li>
 * </ul>
 *
 * <p>VC generation is delegated to {@link LSPVerifier}.
 *
 * @see FunctionalInterfaceResolver
 * @see LSPVerifier
 * @see ContractInferenceEngine
 */
public final class FunctionalContractVerifier {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(FunctionalContractVerifier.class);

  /** Default precondition for functional implementations: true (callable anytime). */
  private static final String DEFAULT_PRECONDITION = "true";

  /** Default postcondition for functional implementations: true (no guarantee). */
  private static final String DEFAULT_POSTCONDITION = "true";

  private final FunctionalInterfaceResolver fiResolver;
  private final LSPVerifier lspVerifier;
  private final ContractInferenceEngine contractInferenceEngine;

  /**
   * Creates a new FunctionalContractVerifier.
   *
   * @param fiResolver             functional interface resolver for SAM resolution
   * @param lspVerifier            LSP verifier for VC generation
   * @param contractInferenceEngine contract inference engine
   * @throws NullPointerException if any argument is null
   */
  public FunctionalContractVerifier(@NonNull FunctionalInterfaceResolver fiResolver,
      @NonNull LSPVerifier lspVerifier,
      @NonNull ContractInferenceEngine contractInferenceEngine) {
    // Dependencies are checked once here, so the methods below use the fields without null checks.
    this.fiResolver = Objects.requireNonNull(fiResolver, "fiResolver must not be null");
    this.lspVerifier = Objects.requireNonNull(lspVerifier, "lspVerifier must not be null");
    this.contractInferenceEngine = Objects.requireNonNull(contractInferenceEngine,
        "contractInferenceEngine must not be null");

    LOGGER.debug("FunctionalContractVerifier created");
  }

  /**
   * Verifies lambda compliance with its target SAM.
   *
   * <p>Steps:
   * <ol>
   *   <li>Resolves SAM from target functional interface type</li>
   *   <li>Gets the SAM method's contract</li>
   *   <li>Builds a contract from the lambda encoding</li>
   *   <li>Generates precondition weakening and postcondition strengthening VCs</li>
   * </ol>
   *
   * @param lambda     lambda expression to verify
   * @param targetType target functional interface type (from assignment/parameter)
   * @param encoding   encoded lambda for SMT constraint generation
   * @return compliance result with verification status
   * @throws NullPointerException if any argument is null
   */
  public @NonNull SAMComplianceResult verifyLambdaCompliance(
      @NonNull LambdaExpressionTree lambda,
      @NonNull TypeMirror targetType,
      LambdaEncoder.@NonNull LambdaEncoding encoding) {

    Objects.requireNonNull(lambda, "lambda must not be null");
    Objects.requireNonNull(targetType, "targetType must not be null");
    Objects.requireNonNull(encoding, "encoding must not be null");

    LOGGER.debug("Verifying lambda compliance for target type: {}", targetType);

    List<String> issues = new ArrayList<>();
    List<SmtLibTerm> vcs = new ArrayList<>();

    // Step 1: Resolve SAM
    Optional<FunctionalInterfaceResolver.SAMResolution> samResolutionOpt =
        fiResolver.resolveSAM(targetType);

    // An empty Optional means the target type has no single abstract method. The result returned
    // here has no VCs and no contracts, and it still reports isCompliant as true. Callers must
    // check issues or needsVCCheck to tell this case apart from real compliance.
    if (samResolutionOpt.isEmpty()) {
      LOGGER.warn("Could not resolve SAM from type: {}", targetType);
      issues.add("Target type is not a functional interface: " + targetType);
      return SAMComplianceResult.notApplicable(issues);
    }

    FunctionalInterfaceResolver.SAMResolution samResolution = samResolutionOpt.get();
    ExecutableElement samMethod = samResolution.samMethod();

    LOGGER.debug("Resolved SAM method: {}", samMethod.getSimpleName());

    // Step 2: Get or infer SAM contract
    MethodSummary samContract = getOrInferSAMContract(samMethod, samResolution, issues);

    // Step 3: Build a synthetic lambda contract from the encoding
    MethodSummary lambdaContract = inferLambdaContract(lambda, encoding);

    // Step 4: Generate verification conditions
    SmtLibTerm preVC = generatePreconditionWeakeningVC(samContract, lambdaContract);
    // The precondition VC is built before the postcondition VC. The constructor takes both terms
    // separately, so the pair's order in vcs only matters to callers that index into vcs.
    SmtLibTerm postVC = generatePostconditionStrengtheningVC(samContract, lambdaContract);

    // The preliminary flag at Step 5 holds only when the SAM contract has no requires and no
    // ensures clauses. The default SAM contract adds a "true" clause to each list. So while
    // getOrInferSAMContract always returns that default, the flag stays false unless the builders
    // drop that clause.
    vcs.add(preVC);
    vcs.add(postVC);

    // Step 5: Preliminary compliance - only when the SAM contract has no clauses at all
    boolean isCompliant = samContract.getPreconditions().getRequiresClauses().isEmpty()
        && samContract.getPostconditions().getEnsuresClauses().isEmpty();

    // Both VC terms are declared @NonNull. The "yes"/"no" check is only a log detail and does not
    // change the flow.
    LOGGER.debug("Lambda compliance VCs generated: {} precondition, {} postcondition",
        preVC != null ? "yes" : "no", postVC != null ? "yes" : "no");

    return new SAMComplianceResult(isCompliant, preVC, postVC, samContract, lambdaContract,
        vcs, issues);
  }

  /**
   * Verifies method reference compliance with its target SAM.
   *
   * <p>Method references must satisfy the SAM contract:
   * <ul>
   *   <li>Static reference {@code Class::staticMethod}: contract must match SAM</li>
   *   <li>Bound reference {@code instance::method}: receiver captured</li>
   *   <li>Unbound reference {@code Class::instanceMethod}: receiver becomes first param</li>
   *   <li>Constructor reference {@code Class::new}: return type matches</li>
   * </ul>
   *
   * @param methodRef  method reference expression to verify
   * @param targetType target functional interface type
   * @param encoding   encoded method reference for SMT constraint generation
   * @return compliance result with verification status
   * @throws NullPointerException if any argument is null
   */
  public @NonNull SAMComplianceResult verifyMethodReferenceCompliance(
      @NonNull MemberReferenceTree methodRef,
      @NonNull TypeMirror targetType,
      MethodReferenceEncoder.@NonNull MethodReferenceEncoding encoding) {

    Objects.requireNonNull(methodRef, "methodRef must not be null");
    Objects.requireNonNull(targetType, "targetType must not be null");
    Objects.requireNonNull(encoding, "encoding must not be null");

    LOGGER.debug("Verifying method reference compliance for target type: {}", targetType);

    List<String> issues = new ArrayList<>();
    List<SmtLibTerm> vcs = new ArrayList<>();

    // Step 1: Resolve SAM
    Optional<FunctionalInterfaceResolver.SAMResolution> samResolutionOpt =
        fiResolver.resolveSAM(targetType);

    if (samResolutionOpt.isEmpty()) {
      LOGGER.warn("Could not resolve SAM from type: {}", targetType);
      issues.add("Target type is not a functional interface: " + targetType);
      return SAMComplianceResult.notApplicable(issues);
    }

    FunctionalInterfaceResolver.SAMResolution samResolution = samResolutionOpt.get();
    ExecutableElement samMethod = samResolution.samMethod();

    LOGGER.debug("Resolved SAM method: {}", samMethod.getSimpleName());

    // Step 2: Get or infer SAM contract
    MethodSummary samContract = getOrInferSAMContract(samMethod, samResolution, issues);

    // Step 3: Get method reference contract
    MethodSummary methodRefContract = encoding.targetSummary();
    // A null targetSummary means the method reference target was never summarised. A true/true
    // contract takes its place, so both VCs can still be generated. The issue text added here also
    // contains "default contract".
    if (methodRefContract == null) {
      // Method reference target not resolved - use default contract
      LOGGER.warn("Method reference target summary not available, using default contract");
      issues.add("Method reference target not resolved, using default contract");
      methodRefContract = createDefaultContract();
    }

    // Step 4: Generate verification conditions
    SmtLibTerm preVC = generatePreconditionWeakeningVC(samContract, methodRefContract);
    SmtLibTerm postVC = generatePostconditionStrengtheningVC(samContract, methodRefContract);

    // The order and the preliminary compliance rule are the same as in verifyLambdaCompliance.
    // Keep the two methods in step so their results can be compared.
    vcs.add(preVC);
    vcs.add(postVC);

    // Step 5: Determine compliance
    boolean isCompliant = samContract.getPreconditions().getRequiresClauses().isEmpty()
        && samContract.getPostconditions().getEnsuresClauses().isEmpty();

    LOGGER.debug("Method reference compliance VCs generated");

    return new SAMComplianceResult(isCompliant, preVC, postVC, samContract, methodRefContract,
        vcs, issues);
  }

  /**
   * Generates SAM compliance verification conditions.
   *
   * <p>Returns two VCs:
   * <ol>
   *   <li>Precondition weakening: {@code SAM.pre => IMPL.pre}</li>
   *   <li>Postcondition strengthening: {@code IMPL.post => SAM.post}</li>
   * </ol>
   *
   * @param targetType            target functional interface type
   * @param implementationContract contract of the implementation (from lambda/method ref)
   * @return list of verification condition terms, empty if the target is not a functional interface
   * @throws NullPointerException if any argument is null
   */
  public @NonNull List<SmtLibTerm> generateSAMComplianceVCs(
      @NonNull TypeMirror targetType,
      @NonNull MethodSummary implementationContract) {

    Objects.requireNonNull(targetType, "targetType must not be null");
    Objects.requireNonNull(implementationContract, "implementationContract must not be null");

    List<SmtLibTerm> vcs = new ArrayList<>();

    // Resolve SAM
    Optional<FunctionalInterfaceResolver.SAMResolution> samResolutionOpt =
        fiResolver.resolveSAM(targetType);

    // Returns a new mutable empty list rather than throwing. An empty list is the only signal that
    // the target type is not a functional interface.
    if (samResolutionOpt.isEmpty()) {
      LOGGER.debug("Target type is not a functional interface, returning empty VCs");
      return vcs;
    }

    FunctionalInterfaceResolver.SAMResolution samResolution = samResolutionOpt.get();
    // The issues recorded while building the SAM contract go into a throwaway list. This method
    // returns only the VCs, so the default-contract note is not visible to its callers.
    MethodSummary samContract = getOrInferSAMContract(samResolution.samMethod(), samResolution,
        new ArrayList<>());

    // Generate precondition weakening VC: SAM.pre => IMPL.pre
    // IMPL must accept at least what SAM accepts (IMPL.pre is weaker or equal to SAM.pre)
    SmtLibTerm preWeakeningVC = generatePreconditionWeakeningVC(samContract, implementationContract);
    // The order is fixed: index 0 is precondition weakening (SAM.pre => IMPL.pre) and index 1 is
    // postcondition strengthening (IMPL.post => SAM.post). Callers may rely on these positions.
    vcs.add(preWeakeningVC);

    // Generate postcondition strengthening VC: IMPL.post => SAM.post
    // IMPL must guarantee at least what SAM guarantees (IMPL.post is stronger or equal to SAM.post)
    SmtLibTerm postStrengtheningVC = generatePostconditionStrengtheningVC(samContract,
        implementationContract);
    vcs.add(postStrengtheningVC);

    return vcs;
  }

  /**
   * Gets the contract for a SAM method.
   *
   * <p>Always uses the default contract (true/true) and records an issue saying so.
   *
   * @param samMethod the SAM method element
   * @param samResolution the SAM resolution info
   * @param issues list to add issues to
   * @return the SAM method's contract
   */
  private @NonNull MethodSummary getOrInferSAMContract(@NonNull ExecutableElement samMethod,
      FunctionalInterfaceResolver.@NonNull SAMResolution samResolution,
      @NonNull List<String> issues) {

    // This text contains "default contract", and usedDefaultContracts matches on that substring.
    // Every result that gets past SAM resolution therefore reports default contracts. Rewording
    // this message changes what usedDefaultContracts returns.
    issues.add("Using default contract (true/true) for SAM method: " + samMethod.getSimpleName());
    LOGGER.debug("Using default contract for SAM method: {}", samMethod.getSimpleName());

    return createDefaultContractForSAM(samMethod, samResolution);
  }

  /**
   * Creates a default contract for a SAM method.
   *
   * @param samMethod the SAM method element
   * @param samResolution the SAM resolution info
   * @return default MethodSummary
   */
  private @NonNull MethodSummary createDefaultContractForSAM(ExecutableElement samMethod,
      FunctionalInterfaceResolver.SAMResolution samResolution) {
    // This SAM contract carries an explicit "true" clause in both lists, rather than leaving them
    // empty. That choice is what makes the emptiness test in the verify methods come out false.
    PreconditionInfo preconditions = PreconditionInfo.builder()
        .addRequiresClause(DEFAULT_PRECONDITION)
        .build();

    PostconditionInfo postconditions = PostconditionInfo.builder()
        .addEnsuresClause(DEFAULT_POSTCONDITION)
        .build();

    // The first builder argument is null because the SAM method is not tied to a declaring class
    // name here. The summary is named after the SAM method's simple name.
    return MethodSummary.builder(null, samMethod.getSimpleName().toString())
        .withPreconditions(preconditions)
        .withPostconditions(postconditions)
        .withReturnValue(samResolution.returnType().getKind() != TypeKind.VOID)
        .build();
  }

  /**
   * Creates a default contract (true/true).
   *
   * @return default method summary
   */
  private @NonNull MethodSummary createDefaultContract() {
    // This is the same true/true shape as the SAM default, but without a return value flag. The
    // name "unknown" marks a method reference whose target could not be resolved.
    PreconditionInfo preconditions = PreconditionInfo.builder()
        .addRequiresClause(DEFAULT_PRECONDITION)
        .build();

    PostconditionInfo postconditions = PostconditionInfo.builder()
        .addEnsuresClause(DEFAULT_POSTCONDITION)
        .build();

    // The name "unknown" is fixed text. Anything keyed on summary names will see every unresolved
    // target under this one name.
    return MethodSummary.builder(null, "unknown")
        .withPreconditions(preconditions)
        .withPostconditions(postconditions)
        .build();
  }

  /**
   * Infers a contract from lambda encoding.
   *
   * <p>Creates a synthetic MethodSummary representing the lambda's behavior,
   * based only on the encoding's name and return sort.
   *
   * @param lambda   the lambda expression
   * @param encoding the lambda encoding for SMT generation
   * @return inferred method summary
   */
  private @NonNull MethodSummary inferLambdaContract(LambdaExpressionTree lambda,
      LambdaEncoder.LambdaEncoding encoding) {

    // Build postcondition from lambda result
    // The lambda returns the result of its body expression
    PostconditionInfo.Builder postBuilder = PostconditionInfo.builder();

    // For boolean-returning lambdas (predicates), result follows body expression
    String lambdaName = encoding.name();
    // Only BOOL and INT return sorts get an ensures clause, "result == <name>". For example, with
    // a name of "lambda_0" and sort INT, the clause is "result == lambda_0". Any other sort leaves
    // the postcondition with no clauses. The lambda parameter is not read; the contract depends
    // only on the encoding.
    SmtLibSort returnSort = encoding.returnSort();

    // The BOOL and INT branches add identical text. They are kept separate only by sort, so a new
    // sort must get its own branch or it will have no postcondition.
    if (returnSort == SmtLibSort.BOOL) {
      // Predicate: result == body expression value
      postBuilder.addEnsuresClause("result == " + lambdaName);
    } else if (returnSort == SmtLibSort.INT) {
      // Function/Operator: result == body expression value
      postBuilder.addEnsuresClause("result == " + lambdaName);
    }

    // Lambdas don't have explicit preconditions by default (accept all valid inputs)
    PreconditionInfo preconditions = PreconditionInfo.builder()
        .addRequiresClause("true")
        .build();

    // Generate a synthetic method summary
    return MethodSummary.builder(null, lambdaName)
        .withPreconditions(preconditions)
        .withPostconditions(postBuilder.build())
        .withReturnValue(returnSort != SmtLibSort.BOOL || !encoding.name().contains("void"))
        .build();
  }

  /**
   * Generates precondition weakening verification condition.
   *
   * <p>Delegates to {@link LSPVerifier#generatePreconditionWeakeningVC}.
   *
   * @param sam the SAM contract (parent)
   * @param impl the implementation contract (child)
   * @return VC term
   */
  private @NonNull SmtLibTerm generatePreconditionWeakeningVC(@NonNull MethodSummary sam,
      @NonNull MethodSummary impl) {
    // Argument order matters: the SAM is the parent and the implementation is the child. Swapping
    // them reverses the implication in the VC.
    return lspVerifier.generatePreconditionWeakeningVC(sam, impl);
  }

  /**
   * Generates postcondition strengthening verification condition.
   *
   * <p>Delegates to {@link LSPVerifier#generatePostconditionStrengtheningVC}.
   *
   * @param sam the SAM contract (parent)
   * @param impl the implementation contract (child)
   * @return VC term
   */
  private @NonNull SmtLibTerm generatePostconditionStrengtheningVC(@NonNull MethodSummary sam,
      @NonNull MethodSummary impl) {
    // The same parent and child order as the precondition VC applies. The implication runs from
    // the implementation's postcondition to the SAM's postcondition.
    return lspVerifier.generatePostconditionStrengtheningVC(sam, impl);
  }

  /**
   * Gets the functional interface resolver.
   *
   * @return the FI resolver
   */
  public @NonNull FunctionalInterfaceResolver getFunctionalInterfaceResolver() {
    return fiResolver;
  }

  /**
   * Gets the LSP verifier.
   *
   * @return the LSP verifier
   */
  public @NonNull LSPVerifier getLspVerifier() {
    return lspVerifier;
  }

  /**
   * Gets the contract inference engine.
   *
   * @return the contract inference engine
   */
  public @NonNull ContractInferenceEngine getContractInferenceEngine() {
    return contractInferenceEngine;
  }

  @Override
  public String toString() {
    // No fields are shown, so separate instances print the same text.
    return "FunctionalContractVerifier{}";
  }

  /**
   * Result of SAM compliance verification.
   *
   * <p>Contains the compliance status and associated verification conditions.
   * The {@link #isCompliant()} flag is a preliminary assessment - final verification
   * requires SMT solver checking.
   *
   * @param isCompliant      whether implementation appears compliant
   * @param preconditionVC   precondition weakening VC
   * @param postconditionVC  postcondition strengthening VC
   * @param samContract      the SAM method's contract
   * @param implContract     the implementation's contract
   * @param vcs              all verification conditions
   * @param issues           list of issues or warnings
   */
  public record SAMComplianceResult(
      boolean isCompliant,
      @Nullable SmtLibTerm preconditionVC,
      @Nullable SmtLibTerm postconditionVC,
      @Nullable MethodSummary samContract,
      @Nullable MethodSummary implContract,
      @NonNull List<SmtLibTerm> vcs,
      @NonNull List<String> issues) {

    /**
     * Creates a SAM compliance result.
     *
     * @throws NullPointerException if required fields are null
     */
    public SAMComplianceResult {
      // vcs and issues must be non-null, while the VC terms and contracts may be null, as in
      // notApplicable.
      Objects.requireNonNull(vcs, "vcs must not be null");
      Objects.requireNonNull(issues, "issues must not be null");
      // Copying makes both lists immutable and detaches them from the caller's lists. Issues added
      // after construction are not seen, which is why the verify methods build the result last.
      // List.copyOf also throws if any element is null.
      vcs = List.copyOf(vcs);
      issues = List.copyOf(issues);
    }

    /**
     * Creates a "not applicable" result (not a functional interface).
     *
     * @param issues list of issues explaining why not applicable
     * @return not applicable result
     */
    public static @NonNull SAMComplianceResult notApplicable(@NonNull List<String> issues) {
      // The result has no VCs and no contracts, with isCompliant set to true. needsVCCheck returns
      // false for it. Its issue text does not contain "default contract", so usedDefaultContracts
      // is false unless the caller's own issues say so.
      return new SAMComplianceResult(true, null, null, null, null, List.of(), issues);
    }

    /**
     * Returns true if this result needs additional SMT verification.
     *
     * @return true if VCs exist and need checking
     */
    public boolean needsVCCheck() {
      // Both conditions are required. A result from the verify methods has two VCs and non-null
      // terms, so it needs a check. A notApplicable result has neither.
      return !vcs.isEmpty() && (preconditionVC != null || postconditionVC != null);
    }

    /**
     * Returns true if any issue reports that a default contract was used.
     *
     * @return true if default contracts were used
     */
    public boolean usedDefaultContracts() {
      // This is a case-sensitive substring match on issue text, not a structured flag. It depends
      // on the exact wording of the messages added elsewhere in this class.
      return issues.stream().anyMatch(s -> s.contains("default contract"));
    }

    /**
     * Returns the number of verification conditions.
     *
     * @return count of VCs
     */
    public int vcCount() {
      return vcs.size();
    }
  }
}
