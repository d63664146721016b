package io.github.cydebex.javafv.analyzer.contract;

import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.ExpressionStatementTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreeScanner;

import io.github.cydebex.javafv.AnalysisContext;
import io.github.cydebex.javafv.PluginConfig;
import io.github.cydebex.javafv.analyzer.AnalysisDiagnostic;
import io.github.cydebex.javafv.analyzer.StaticAnalyzer;
import io.github.cydebex.javafv.smtlib.ReflectionSafetyEncoder;
import io.github.cydebex.javafv.smtlib.SmtLibBuilder;
import io.github.cydebex.javafv.smtlib.SmtLibSort;
import io.github.cydebex.javafv.smtlib.SmtLibTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzer that detects {@code Class.forName(literal)} and
 * {@code Method.invoke} contracts and emits SMT formulas for verification.
 *
 * <p>Handles {@link MethodTree} nodes only.
 *
 * <p>Warns on dynamic {@code Class.forName(variable)} calls and emits
 * pre/post contracts for resolved method invoke calls. Uses
 * {@link ReflectionSafetyEncoder} for SMT-LIB2 term generation.
 */
@SuppressWarnings({ "PMD.GodClass", "PMD.CyclomaticComplexity",
		"PMD.NPathComplexity", "PMD.NullAssignment" })
public final class ReflectionSafetyAnalyzer
        implements StaticAnalyzer<ReflectionSafetyInfo> {

	private static final Logger LOGGER =
			LoggerFactory.getLogger(ReflectionSafetyAnalyzer.class);

	private static final ReflectionSafetyEncoder ENCODER =
			new ReflectionSafetyEncoder();

	@Override
	public @NonNull Class<ReflectionSafetyInfo> getResultType() {
		return ReflectionSafetyInfo.class;
	}

	/**
	 * Analyzes the given method body for reflection-API calls.
	 *
	 * <p>Detection is purely syntactic: we walk the {@link MethodTree} body and
	 * look for {@link MethodInvocationTree} nodes whose select expression is a
	 * {@link MemberSelectTree}, e.g. with identifier {@code "forName"} on a
	 * receiver expression whose text contains {@code "Class"}.
	 *
	 * <p>Reflection call severity is read from
	 * {@link PluginConfig#reflectionWarningSeverity()}: if
	 * {@code IGNORE} the analysis is short-circuited. Literal targets are encoded
	 * as constant membership-true contracts; variable targets are encoded via
	 * {@code ReflectionSafetyEncoder.encodeDynamicTarget} with the configured
	 * severity.
	 *
	 * @param node the AST node to analyze; must be a {@link MethodTree}
	 * @param context the analysis context passed across the Analyzer chain
	 * @return analysis results for this reflection concern
	 * @throws NullPointerException if {@code node} or {@code context} is null
	 */
	@Override
	public @NonNull ReflectionSafetyInfo analyze(
			final @NonNull Tree node,
			final @NonNull AnalysisContext context) {
		Objects.requireNonNull(node, "node must not be null");
		Objects.requireNonNull(context, "context must not be null");
		// Global severity IGNORE short-circuits entire reflection analysis
		if (context.getConfig() != null
				&& context.getConfig().reflectionWarningSeverity()
						== PluginConfig.WarningSeverity.IGNORE) {
			LOGGER.debug("Reflection analysis skipped (severity=IGNORE)");
			return ReflectionSafetyInfo.empty();
		}
		// Only method nodes are analyzed; an abstract or native method has no body and yields an
		// empty result with no SMT script.
		if (node instanceof MethodTree method) {
			final BlockTree body = method.getBody();
			if (body == null) {
				return ReflectionSafetyInfo.empty();
			}
			LOGGER.debug("Analyzing reflection safety for method: {}",
					method.getName());
			// A fresh builder per method keeps each method's SMT script self-contained; the script
			// built here holds every declaration and assertion the scanner emitted for this body.
			final SmtLibBuilder builder = new SmtLibBuilder().setLogic("QF_LIA");
			final ReflectionCallScanner scanner =
					new ReflectionCallScanner(context, builder);
			// The scan starts at the body block, so the overridden scan refreshes the literal and
			// descriptor maps before any call inside it is visited.
			scanner.scan(body, null);
			final String smtScript = builder.build();
			// The constant-call contract list is always empty here; constant targets go into the
			// SMT script instead.
			return new ReflectionSafetyInfo(
					scanner.dynamicCallDiagnostics,
					Collections.emptyList(),
					scanner.accessViolations,
					scanner.typeViolations,
					scanner.nullViolations,
					scanner.moduleBoundaryViolations,
					smtScript);
		}
		// Non-method nodes are not an error; they are logged and answered with an empty result so
		// the analyzer chain keeps going.
		LOGGER.debug("ReflectionSafetyAnalyzer can only analyze MethodTree, got {}",
				node.getKind());
		return ReflectionSafetyInfo.empty();
	}

	/**
	 * Walks {@code Class.forName} and {@code Method.invoke} calls emitting SMT
	 * constraints via {@link ReflectionSafetyEncoder} and diagnostics when targets
	 * cannot be resolved to string constants.
	 *
	 * <p>Also performs best-effort literal propagation: when a {@code String}
	 * variable assigned from a constant is used as the target, the constant value
	 * is emitted as if it were a direct literal.
	 */
	@SuppressWarnings("PMD.TooManyFields")
	private static final class ReflectionCallScanner extends TreeScanner<Void, Void> {

		/** Diagnostics emitted for dynamic {@code Class.forName} targets. */
		final List<AnalysisDiagnostic> dynamicCallDiagnostics = new ArrayList<>();

		/** Access-violation diagnostics (currently never populated). */
		final List<AnalysisDiagnostic> accessViolations = new ArrayList<>();

		/** Type-violation diagnostics (currently never populated). */
		final List<AnalysisDiagnostic> typeViolations = new ArrayList<>();

		/** Null-base-object violations for {@code Field.set(null, value)}. */
		final List<AnalysisDiagnostic> nullViolations = new ArrayList<>();

		/** Module-boundary violations (currently never populated). */
		final List<AnalysisDiagnostic> moduleBoundaryViolations = new ArrayList<>();

		private final AnalysisContext context;
		private final SmtLibBuilder builder;
		private final @Nullable SourcePositions sourcePositions;

		/**
		 * Per-block map of local variable name to constant string values it was
		 * assigned. Populated during the pre-scan of each block; entries where
		 * a variable appears with more than one distinct value are still stored
		 * (ambiguous) and the handler checks the size to decide constant vs dynamic.
		 */
		private Map<String, Set<String>> literalAssignments = Collections.emptyMap();

		/**
		 * Per-block map of local variable name to the method name it was assigned from
		 * {@code clazz.getDeclaredMethod("methodName", ...)}. Populated during pre-scan.
		 */
		private Map<String, String> methodDescriptors = Collections.emptyMap();

		/** Configured severity for reflection warnings. */
		private final PluginConfig.WarningSeverity reflectionSeverity;

		/**
		 * Source positions may be missing when the context carries no Trees, in which case every
		 * reported line falls back to 0.
		 */
		ReflectionCallScanner(
				final @NonNull AnalysisContext context,
				final @NonNull SmtLibBuilder builder) {
			this.context = context;
			this.builder = builder;
			this.sourcePositions = context.getTrees() != null
					? context.getTrees().getSourcePositions()
					: null;
			// Read severity from config; defaults to WARNING without a config
			this.reflectionSeverity = context.getConfig() != null
					? context.getConfig().reflectionWarningSeverity()
					: PluginConfig.WarningSeverity.WARNING;
		}

		/**
		 * Before walking the block, pre-collect local variable string-constant
		 * assignments so that identifier-target {@code Class.forName(varName)} calls
		 * can be resolved when the variable holds a single constant.
		 */
		@Override
		public @Nullable Void scan(
				final @Nullable Tree tree,
				final Void unused) {
			// Each nested block sees the enclosing block's bindings plus its own, and the outer
			// block's maps are restored once the inner block has been scanned.
			if (tree instanceof BlockTree block) {
				final Map<String, Set<String>> outerLiterals = literalAssignments;
				final Map<String, String> outerDescriptors = methodDescriptors;
				literalAssignments = new HashMap<>(outerLiterals);
				literalAssignments.putAll(collectLiteralAssignments(block));
				methodDescriptors = new HashMap<>(outerDescriptors);
				methodDescriptors.putAll(collectMethodDescriptors(block));
				try {
					return super.scan(tree, unused);
				}
				finally {
					literalAssignments = outerLiterals;
					methodDescriptors = outerDescriptors;
				}
			}
			// Delegating to the superclass after the maps are set ensures the children of this
			// block are visited with its own bindings.
			return super.scan(tree, unused);
		}

		@Override
		public Void visitMethodInvocation(
				final MethodInvocationTree node,
				final Void unused) {
			// Detect Class.forName( and Method.invoke( calls by method-select text.
			// We match MemberSelectTree where the identifier is "forName" and the
			// receiver text contains "Class".
			final var methodSelect = node.getMethodSelect();
			// Only qualified calls are matched; an unqualified forName or invoke written without a
			// receiver is never detected.
			if (methodSelect instanceof MemberSelectTree select) {
				final String methodName = select.getIdentifier().toString();
				final String receiverStr = select.getExpression().toString();
				// The receiver is matched by text, so any receiver whose text contains "Class",
				// such as "myClassLoader", also counts as Class.forName.
				if ("forName".equals(methodName) && receiverStr.contains("Class")) {
					handleForNameCall(node);
				}
				else if ("invoke".equals(methodName)
						&& receiverStr.contains("Method")) {
					handleInvokeCall(node, receiverStr);
				}
				else if ("invoke".equals(methodName)) {
					// Also detect invoke() via identifier receiver (method.invoke())
					handlePotentialInvokeCall(node, receiverStr);
				}
				else if ("get".equals(methodName)
						|| "set".equals(methodName)) {
					// Detect Field.get/Field.set by a receiver containing "Field" or without dots
					if (isFieldLikeReceiver(receiverStr)) {
						handleFieldCall(node, methodName, receiverStr);
					}
				}
				else if ("newInstance".equals(methodName)) {
					// Detect Constructor.newInstance
					handleConstructorCall(node, receiverStr);
				}
			}
			// Calling the superclass keeps the walk going into arguments and nested calls, so a
			// forName inside another call's argument is still found.
			return super.visitMethodInvocation(node, unused);
		}

		/**
		 * Handles a single {@code Class.forName(arg)} call-site.
		 *
		 * <ul>
		 *   <li>String literal arg → encodes as constant-target contract.
		 *   <li>IdentifierTree arg bound to exactly one string constant → encodes
		 *       as constant-target contract using the propagated value.
		 *   <li>IdentifierTree arg bound to multiple string constants → encodes
		 *       each candidate and emits a {@code REFLECTION_DYNAMIC} warning.
		 *   <li>IdentifierTree arg with unknown value → emits a
		 *       {@code REFLECTION_DYNAMIC} warning.
		 *   <li>Any other expression → emits {@code REFLECTION_DYNAMIC} warning.
		 * </ul>
		 */
		private void handleForNameCall(final MethodInvocationTree node) {
			final List<? extends ExpressionTree> args = node.getArguments();
			// A forName call with no arguments produces neither a contract nor a diagnostic.
			if (args.isEmpty()) {
				return;
			}
			final ExpressionTree firstArg = args.get(0);
			final long line = getLineNumber(node);

			if (firstArg instanceof LiteralTree literalTree) {
				final Object value = literalTree.getValue();
				// A null literal argument becomes the empty class name and is still encoded as a
				// constant target.
				final String className = value != null ? value.toString() : "";
				ENCODER.encodeConstantTarget(builder, className);
				LOGGER.debug(
						"Constant Class.forName literal target: '{}' at line {}",
						className, line);
			}
			else if (firstArg instanceof IdentifierTree idTree) {
				// Attempt literal propagation
				final String varName = idTree.getName().toString();
				final Set<String> values = literalAssignments.get(varName);
				if (values != null && !values.isEmpty()) {
					// A single recorded value means every literal assignment in the block agreed,
					// so the variable is treated as that constant; an assignment from a
					// non-literal removes the variable from the map, so it is not reached here.
					if (values.size() == 1) {
						// Treat as inline literal — same as constant-target
						final String constantValue = values.iterator().next();
						ENCODER.encodeConstantTarget(builder, constantValue);
						LOGGER.debug(
								"Constant Class.forName propagated target: '{}'"
										+ " (from var '{}') at line {}",
								constantValue, varName, line);
					} else {
						// Multiple candidates: encode each candidate as a
						// constant target and still report the call as dynamic.
						for (final String candidateClass : values) {
							ENCODER.encodeConstantTarget(builder, candidateClass);
						}
						final AnalysisDiagnostic dynamic = ENCODER.encodeDynamicTarget(
								varName, line, reflectionSeverity);
						dynamicCallDiagnostics.add(dynamic);
						LOGGER.debug(
								"Ambiguous Class.forName variable '{}' ({} "
								+ "candidates) at line {} → REFLECTION_DYNAMIC",
								varName, values.size(), line);
					}
				} else {
					// Dynamic target, skip with diagnostic
					final AnalysisDiagnostic dynamic = ENCODER.encodeDynamicTarget(
							varName, line, reflectionSeverity);
					dynamicCallDiagnostics.add(dynamic);
					LOGGER.debug(
							"Dynamic Class.forName target: '{}' at line {}"
									+ " → REFLECTION_DYNAMIC",
							varName, line);
				}
			}
			else {
				// Other expression: treat as unresolvable
				final String exprStr = firstArg.toString();
				final AnalysisDiagnostic dynamic = ENCODER.encodeDynamicTarget(
						exprStr, line, reflectionSeverity);
				dynamicCallDiagnostics.add(dynamic);
				LOGGER.debug(
						"Dynamic Class.forName expression at line {}"
								+ " → REFLECTION_DYNAMIC",
						line);
			}
		}

		/**
		 * Handles a single {@code Method.invoke(...)} call-site.
		 *
		 * <p>If the receiver variable was assigned from
		 * {@code clazz.getDeclaredMethod("methodName", ...)}, emits resolved
		 * invoke pre/post contracts. Otherwise falls back to the dynamic-target
		 * diagnostic.
		 *
		 * @param node the method invocation node for the {@code .invoke(} call
		 * @param receiverStr the text of the receiver expression before {@code .invoke}
		 */
		private void handleInvokeCall(
				final MethodInvocationTree node,
				final String receiverStr) {
			final long line = getLineNumber(node);
			// The key is the full receiver text, so only a receiver that is exactly a recorded
			// variable name resolves.
			if (methodDescriptors.containsKey(receiverStr)) {
				// Resolved Method.invoke chain
				final String resolvedMethodName = methodDescriptors.get(receiverStr);
				encodeMethodInvokeContract(resolvedMethodName, receiverStr, line);
				LOGGER.debug(
						"Method.invoke chain: '{}' resolves to getDeclaredMethod('{}')"
								+ " at line {}",
						receiverStr, resolvedMethodName, line);
			} else {
				// Unresolved Method.invoke → dynamic target diagnostic
				final AnalysisDiagnostic dynamic = ENCODER.encodeDynamicTarget(
						receiverStr, line, reflectionSeverity);
				dynamicCallDiagnostics.add(dynamic);
				LOGGER.debug(
						"Dynamic Method.invoke at line {} → REFLECTION_DYNAMIC",
						line);
			}
		}

		/**
		 * Handles a potential {@code Method.invoke(...)} call where the receiver
		 * is an identifier.
		 *
		 * <p>Only triggers when the method name is {@code "invoke"} and the
		 * receiver expression is a simple identifier (no dots). When the identifier
		 * was assigned from {@code getDeclaredMethod}, emits a resolved invoke contract;
		 * otherwise emits a dynamic-target diagnostic.
		 *
		 * @param node the method invocation node for the {@code .invoke(} call
		 * @param receiverStr the text of the receiver expression
		 */
		private void handlePotentialInvokeCall(
				final MethodInvocationTree node,
				final String receiverStr) {
			// Only consider simple identifier receivers (not dotted chains)
			if (receiverStr.contains(".") || receiverStr.isEmpty()) {
				return;
			}
			// Must have at least one argument (the target object)
			final List<? extends ExpressionTree> args = node.getArguments();
			final long line = getLineNumber(node);

			// Check if this identifier was assigned from getDeclaredMethod
			if (!args.isEmpty() && methodDescriptors.containsKey(receiverStr)) {
				final String resolvedMethodName = methodDescriptors.get(receiverStr);
				encodeMethodInvokeContract(resolvedMethodName, receiverStr, line);
				LOGGER.debug(
						"Method.invoke chain (identifier): '{}' resolves to"
								+ " getDeclaredMethod('{}') at line {}",
						receiverStr, resolvedMethodName, line);
			} else if (!args.isEmpty()) {
				// Unresolved invoke via identifier
				final AnalysisDiagnostic dynamic = ENCODER.encodeDynamicTarget(
						receiverStr, line, reflectionSeverity);
				dynamicCallDiagnostics.add(dynamic);
				LOGGER.debug(
						"Potential Method.invoke via identifier '{}' at line {}"
								+ " → REFLECTION_DYNAMIC",
						receiverStr, line);
			}
		}

		/**
		 * Encodes pre/post invoke contracts for a resolved Method.invoke call.
		 *
		 * <p>Emits {@code =>} invoke_pre → invoke_post implications as SMT-LIB2.
		 *
		 * @param resolvedMethodName the name of the resolved method
		 * @param receiverStr the variable name holding the Method reference
		 * @param line the source line number
		 */
		private void encodeMethodInvokeContract(
				final String resolvedMethodName,
				final String receiverStr,
				final long line) {
			// Sanitize method name to a valid SMT-LIB2 identifier component.
			// Inner class names like MyModule$Level1$Level2 contain '$' and '.'
			// separators which are not legal in SMT-LIB2 symbols.
			final String sanitized = resolvedMethodName
					.replace('.', '_')
					.replace("$", "_inner_");
			final String preName = "invoke_pre_" + sanitized;
			final String postName = "invoke_post_" + sanitized;
			// Declare propositional constants for pre/post contracts
			builder.declareConst(preName, SmtLibSort.BOOL);
			builder.declareConst(postName, SmtLibSort.BOOL);
			// Emit (=> pre post) — the invocation must satisfy the precondition
			// and the postcondition follows
			final SmtLibTerm preTerm = SmtLibTerm.variable(preName, SmtLibSort.BOOL);
			final SmtLibTerm postTerm = SmtLibTerm.variable(postName, SmtLibSort.BOOL);
			final SmtLibTerm implication = SmtLibTerm.function(
					"=>", SmtLibSort.BOOL, preTerm, postTerm);
			// Asserting only the implication leaves both constants free, so the solver can satisfy
			// it with a false precondition.
			builder.addAssert(implication);
			LOGGER.debug(
					"Encoded invoke contract: (=> {} {})", preName, postName);
		}

		/**
		 * Handles a reflective Field.get or Field.set call.
		 *
		 * <p>Emits SMT field-access contracts using
		 * {@code encodeFieldAccess}. For {@code Field.set(null, value)}
		 * also emits a {@code REFLECTION_NULL_VIOLATION} diagnostic.
		 *
		 * @param node the method invocation node for the {@code .get(} or {@code .set(} call
		 * @param methodName either {@code "get"} or {@code "set"}
		 * @param receiverStr the variable name holding the Field reference
		 */
		private void handleFieldCall(
				final MethodInvocationTree node,
				final String methodName,
				final String receiverStr) {
			final long line = getLineNumber(node);
			// Sanitize receiver to valid SMT-LIB2 symbol (may contain '.' or '$')
			final String sanitized = receiverStr
					.replace('.', '_')
					.replace("$", "_inner_");
			// Encode field access contract using the receiver variable name as class proxy
			ENCODER.encodeFieldAccess(builder, sanitized);
			LOGGER.debug(
					"Field.{} via receiver '{}' at line {} → SMT field contract emitted",
					methodName, receiverStr, line);
			// Null-base-object analysis for Field.set
			if ("set".equals(methodName)) {
				final List<? extends ExpressionTree> args = node.getArguments();
				// Only a literal null as the first argument is flagged; a variable that holds null
				// at run time is not.
				if (!args.isEmpty() && isNullLiteral(args.get(0))) {
					// field.set(null, value) — null base object violation for instance fields.
					// Emit REFLECTION_NULL_VIOLATION diagnostic.
					final AnalysisDiagnostic nullDiag = AnalysisDiagnostic
							.builder(AnalysisDiagnostic.Severity.WARNING,
									"REFLECTION_NULL_VIOLATION: Field.set called with"
											+ " null object at line " + line)
							.nodeKind(Tree.Kind.METHOD_INVOCATION)
							.line(line)
							.build();
					nullViolations.add(nullDiag);
					LOGGER.debug(
							"Field.set null-obj violation at line {}", line);
				}
			}
		}

		/**
		 * Handles a reflective {@code Constructor.newInstance} call.
		 *
		 * <p>Emits SMT constructor contracts using
		 * {@code encodeConstructorAccess}.
		 *
		 * @param node the method invocation node for the {@code .newInstance(} call
		 * @param receiverStr the variable name holding the Constructor reference
		 */
		private void handleConstructorCall(
				final MethodInvocationTree node,
				final String receiverStr) {
			final long line = getLineNumber(node);
			// The constructed class is not resolved; a fixed placeholder name is used
			final String className = "Unknown";
			ENCODER.encodeConstructorAccess(builder, className);
			LOGGER.debug(
					"Constructor.newInstance via receiver '{}' at line {} → SMT ctor contract emitted",
					receiverStr, line);
		}

		/**
		 * Returns {@code true} if the receiver expression looks like a
		 * java.lang.reflect.Field variable.
		 *
		 * <p>Detection is heuristic: the text contains "Field" or the receiver
		 * is a simple name without dots.
		 *
		 * @param receiverStr the text of the receiver expression
		 * @return {@code true} if the receiver appears to be a Field
		 */
		private static boolean isFieldLikeReceiver(final String receiverStr) {
			// A receiver containing "Field" passes even when dotted, for example "this.nameField".
			return receiverStr.contains("Field")
					|| !receiverStr.contains(".");
		}

		/**
		 * Returns {@code true} if the expression is the {@code null} literal.
		 *
		 * @param tree the expression to check
		 * @return {@code true} if the expression is a null literal
		 */
		private static boolean isNullLiteral(final ExpressionTree tree) {
			// A string or number literal has a non-null value, so only the null literal passes.
			return tree instanceof LiteralTree lit && lit.getValue() == null;
		}

		/**
		 * Returns the 1-indexed source line number for the given node.
		 *
		 * @param node the AST node whose position should be resolved
		 * @return the line number, or {@code 0} if position data is unavailable
		 */
		private long getLineNumber(final Tree node) {
			if (sourcePositions != null
					&& context.getCompilationUnit() != null) {
				try {
					final long startPos = sourcePositions.getStartPosition(
							context.getCompilationUnit(), node);
					// Without this check, NOPOS (-1) would be passed to the line map and could
					// yield a meaningless line.
					if (startPos == javax.tools.Diagnostic.NOPOS) {
						return 0L;
					}
					return context.getCompilationUnit().getLineMap().getLineNumber(startPos);
				}
				catch (final Exception e) {
					LOGGER.debug("Unable to resolve line number for node", e);
				}
			}
			return 0L;
		}

	}

	/**
	 * Collects a map from local variable name to the set of distinct {@code String}
	 * literal values that variable is initialized or assigned with in the block.
	 *
	 * <p>Only shallow (single-pass) literal assignments inside the block's direct statements
	 * are considered. Variables assigned a non-literal expression anywhere in the block,
	 * nested blocks included, are not recorded.
	 *
	 * @param body the method body block to scan
	 * @return map from variable name to its constant string values
	 */
	static @NonNull Map<String, Set<String>> collectLiteralAssignments(
			final @NonNull BlockTree body) {
		final Map<String, Set<String>> result = new HashMap<>();
		final Set<String> nonLiteral = new HashSet<>();

		// Scan direct statements for VariableTree (local decl) and AssignmentTree
		for (final StatementTree stmt : body.getStatements()) {
			// Local variable declaration with literal initializer
			if (stmt instanceof VariableTree vt
					&& vt.getInitializer() instanceof LiteralTree lit
					&& lit.getValue() instanceof String s) {
				result.computeIfAbsent(vt.getName().toString(), k -> new HashSet<>())
						.add(s);
			}

			// Expression statement containing an assignment: varName = "literal"
			if (stmt instanceof ExpressionStatementTree est
					&& est.getExpression() instanceof AssignmentTree at
					&& at.getVariable() instanceof IdentifierTree id
					&& at.getExpression() instanceof LiteralTree lit
					&& lit.getValue() instanceof String s) {
				// A later reassignment adds to the set instead of replacing it, so the set lists
				// every literal the variable ever held in this block, not its current value.
				result.computeIfAbsent(id.getName().toString(), k -> new HashSet<>())
						.add(s);
			}
		}

		// An assignment from a non-literal anywhere in the block, nested blocks included, makes
		// the variable's value unknown, so it is not treated as a constant.
		new TreeScanner<Void, Void>() {
			@Override
			public Void visitAssignment(final AssignmentTree at, final Void unused) {
				if (at.getVariable() instanceof IdentifierTree id
						&& !(at.getExpression() instanceof LiteralTree)) {
					nonLiteral.add(id.getName().toString());
				}
				return super.visitAssignment(at, unused);
			}
		}.scan(body, null);
		result.keySet().removeAll(nonLiteral);
		return result;
	}

	/**
	 * Collects a map from local variable name to the method name it was assigned
	 * from {@code clazz.getDeclaredMethod("methodName", ...)}.
	 *
	 * <p>Recognizes variable declarations of the form:
	 * {@code Method varName = clazz.getDeclaredMethod("literalMethodName", ...)}.
	 * Only the first String literal argument is extracted as the method name.
	 *
	 * @param body the method body block to scan
	 * @return map from variable name to the resolved method name string
	 */
	static @NonNull Map<String, String> collectMethodDescriptors(
			final @NonNull BlockTree body) {
		final Map<String, String> result = new HashMap<>();

		for (final StatementTree stmt : body.getStatements()) {
			// Only declarations are recorded; a later reassignment of a Method variable leaves the
			// earlier entry unchanged.
			if (!(stmt instanceof VariableTree vt)) {
				continue;
			}
			final ExpressionTree init = vt.getInitializer();
			if (!(init instanceof MethodInvocationTree mit)) {
				continue;
			}
			// Look for obj.getDeclaredMethod("name", ...)
			final ExpressionTree select = mit.getMethodSelect();
			if (!(select instanceof MemberSelectTree mst)) {
				continue;
			}
			// Only the method name is checked, so any receiver's getDeclaredMethod call matches,
			// not only one on a Class.
			if (!"getDeclaredMethod".equals(mst.getIdentifier().toString())) {
				continue;
			}
			// First argument must be a String literal (the method name)
			final List<? extends ExpressionTree> args = mit.getArguments();
			if (args.isEmpty()
					|| !(args.get(0) instanceof LiteralTree lit)
					|| !(lit.getValue() instanceof String methodName)) {
				continue;
			}
			// A redeclared name in the same block keeps the last recorded method name.
			result.put(vt.getName().toString(), methodName);
		}

		return result;
	}

}
