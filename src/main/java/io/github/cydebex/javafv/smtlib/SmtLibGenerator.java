package io.github.cydebex.javafv.smtlib;

import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;

import io.github.cydebex.javafv.AnalysisContext;

import javax.lang.model.type.TypeMirror;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Translates Java source constructs into SMT-LIB 2 scripts and terms.
 *
 * @see DefaultSmtLibGenerator
 * @see SmtLibFile
 */
public interface SmtLibGenerator {

    /**
     * Generates the verification script of a method.
     *
     * @param method the method
     * @param context the analysis context of its compilation unit
     * @return the generated script
     */
    @NonNull SmtLibFile translateMethod(@NonNull MethodTree method, @NonNull AnalysisContext context);

    /**
     * Generates the verification script of a loop.
     *
     * @param loop a for, enhanced-for, while or do-while loop
     * @param context the analysis context
     * @return the generated script
     */
    @NonNull SmtLibFile translateLoop(@NonNull Tree loop, @NonNull AnalysisContext context);

    /**
     * Translates an expression into a term.
     *
     * @param expr the expression
     * @param context the analysis context
     * @return the term
     */
    @NonNull SmtLibTerm translateExpression(@NonNull ExpressionTree expr,
                                            @NonNull AnalysisContext context);

    /**
     * Translates a condition into a term of sort {@link SmtLibSort#BOOL}.
     *
     * @param condition the boolean expression
     * @param context the analysis context
     * @return the Boolean term
     * @throws IllegalArgumentException if the expression does not translate to a Boolean
     */
    @NonNull SmtLibTerm translateCondition(@NonNull ExpressionTree condition,
                                           @NonNull AnalysisContext context);

    /**
     * Creates a fresh script builder.
     *
     * @return a new builder
     */
    @NonNull SmtLibBuilder createBuilder();

    /**
     * Maps a Java type to its SMT-LIB sort.
     *
     * @param type the Java type
     * @return the sort
     */
    @NonNull SmtLibSort mapJavaType(@NonNull TypeMirror type);
}
