package io.github.cydebex.javafv.solver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Rewrites SMT-LIB2 scripts for the ways the process back ends run them.
 *
 * <ul>
 *   <li>{@link #transformForCli(String)}: a one-shot script read from stdin by a fresh process;
 *       it ends with exactly one {@code (check-sat)} and {@code (get-model)}, so the output
 *       parsers find the answer on the first line and the model right after {@code sat}.</li>
 *   <li>{@link #transformForCliWithUnsatCore(String)}: the second pass for PROVED results; every
 *       assertion gets a name and the script ends with {@code (check-sat)(get-unsat-core)}.</li>
 *   <li>{@link #adaptForIncremental(String)}: the body a pooled process receives between
 *       {@code (push 1)} and {@code (check-sat)}; only declarations, definitions and assertions
 *       are kept.</li>
 * </ul>
 *
 * <p>Commands are split S-expression-aware: a command may span lines, {@code ;} comments are
 * dropped, and string literals and {@code |quoted|} symbols are kept whole. Malformed input is
 * passed on rather than rejected, so the solver reports the syntax error.</p>
 *
 * <p>Stateless utility class; thread-safe.</p>
 */
public final class FormulaAdapter {

    /**
     * One SMT-LIB2 token: a quoted symbol, a string literal (with {@code ""} as escaped quote),
     * a comment, a parenthesis, an atom, or any other single character (e.g. an unterminated
     * quote), so that no input character is lost.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "\\|[^|]*\\||\"(?:[^\"]++|\"\")*+\"|;[^\\n]*|[()]|[^\\s()|\";]+|\\S");

    /** Commands that print output; the CLI script adds its own at the end. */
    private static final Set<String> CLI_DROPPED = Set.of(
        "check-sat", "get-model", "get-unsat-core", "exit");

    /** Commands that print output or may not follow a {@code (push 1)}. */
    private static final Set<String> INCREMENTAL_DROPPED = Set.of(
        "check-sat", "get-model", "get-unsat-core", "get-value", "exit", "reset",
        "set-logic", "set-option");

    private static final String PRODUCE_MODELS = "(set-option :produce-models true)";
    private static final String PRODUCE_UNSAT_CORES = "(set-option :produce-unsat-cores true)";

    private FormulaAdapter() {
        throw new AssertionError("Utility class -- do not instantiate");
    }

    /**
     * Prepares a script for a one-shot solver process.
     *
     * <p>Drops {@code check-sat}, {@code get-model}, {@code get-unsat-core} and {@code exit},
     * puts {@code (set-option :produce-models true)} first unless the script sets it, and ends
     * with {@code (check-sat)} and {@code (get-model)}.</p>
     *
     * @param formula SMT-LIB2 script
     * @return script for a fresh CLI process
     */
    public static @NonNull String transformForCli(@NonNull String formula) {
        List<String> commands = new ArrayList<>();
        boolean hasModelOption = false;
        for (String command : splitSExpressions(formula)) {
            // head() is empty for a bare atom or for a list that starts with a list, so such items
            // are never dropped and reach the solver as written.
            if (CLI_DROPPED.contains(head(command))) {
                continue;
            }
            // Any (set-option :produce-models ...) counts, whatever its value.
            hasModelOption |= isOption(command, ":produce-models");
            commands.add(command);
        }
        if (!hasModelOption) {
            // Index 0 puts the option ahead of any set-logic, since SMT-LIB accepts
            // :produce-models only before set-logic.
            commands.add(0, PRODUCE_MODELS);
        }
        // All earlier check-sat and get-model commands were dropped, so the script ends with
        // exactly this one pair.
        commands.add("(check-sat)");
        commands.add("(get-model)");
        return join(commands);
    }

    /**
     * Prepares the unsat-core pass of a script for a one-shot solver process.
     *
     * <p>Puts {@code (set-option :produce-unsat-cores true)} first, names every unnamed
     * assertion {@code assertion_<i>} (its position among the assertions, from 0), drops
     * output commands and ends with {@code (check-sat)} and {@code (get-unsat-core)}.</p>
     *
     * @param formula SMT-LIB2 script
     * @return script whose answer is {@code unsat} followed by the core, when unsatisfiable
     */
    public static @NonNull String transformForCliWithUnsatCore(@NonNull String formula) {
        List<String> commands = new ArrayList<>();
        // Always first, ahead of set-logic as SMT-LIB requires. The script's own
        // :produce-unsat-cores option is dropped below so it is not set twice.
        commands.add(PRODUCE_UNSAT_CORES);
        int assertionIndex = 0;
        for (String command : splitSExpressions(formula)) {
            String head = head(command);
            if (CLI_DROPPED.contains(head) || isOption(command, ":produce-unsat-cores")) {
                continue;
            }
            if (head.equals("assert")) {
                // The index counts every assert, named or not, so a generated name always gives
                // its position. With three asserts where the first is already named, the third
                // becomes assertion_2.
                command = nameAssertion(command, "assertion_" + assertionIndex++);
            }
            commands.add(command);
        }
        commands.add("(check-sat)");
        commands.add("(get-unsat-core)");
        return join(commands);
    }

    /**
     * Prepares a script body for a pooled incremental process.
     *
     * <p>Keeps declarations, definitions and assertions; drops {@code check-sat},
     * {@code get-model}, {@code get-unsat-core}, {@code get-value}, {@code exit}, {@code reset},
     * {@code set-logic} and {@code set-option}.</p>
     *
     * @param formula SMT-LIB2 script
     * @return body to send between {@code (push 1)} and {@code (check-sat)}
     */
    public static @NonNull String adaptForIncremental(@NonNull String formula) {
        List<String> commands = new ArrayList<>();
        for (String command : splitSExpressions(formula)) {
            // set-logic and set-option are dropped too, so the pooled process keeps its own logic
            // and options across requests.
            if (!INCREMENTAL_DROPPED.contains(head(command))) {
                commands.add(command);
            }
        }
        return join(commands);
    }

    /**
     * Splits text into its top-level S-expressions: balanced lists and atoms, in order, each as
     * its source text. Comments between them are dropped. A list left open at the end is
     * returned up to the end of the text, and a stray {@code )} as an atom. Never throws.
     *
     * @param text SMT-LIB2 text
     * @return top-level items
     */
    static @NonNull List<String> splitSExpressions(@NonNull String text) {
        List<String> items = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int depth = 0;
        int start = -1;
        while (matcher.find()) {
            String token = matcher.group();
            // A comment is one token up to the line end, so parentheses inside it never change the
            // depth. A list copied out at 203 still holds its inner comments.
            if (token.startsWith(";")) {
                continue;
            }
            if (token.equals("(")) {
                // start is set only when a top-level list opens, so nested lists stay part of the
                // outer item.
                if (depth++ == 0) {
                    start = matcher.start();
                }
            } else if (token.equals(")") && depth > 0) {
                if (--depth == 0) {
                    items.add(text.substring(start, matcher.end()));
                }
            } else if (depth == 0) {
                items.add(token);
            }
        }
        if (depth > 0) {
            // Example: "(assert (> x 0)" gives one item, "(assert (> x 0)"; strip() drops
            // whitespace trailing at the end of the text.
            items.add(text.substring(start).strip());
        }
        return items;
    }

    /**
     * Returns the tokens of SMT-LIB2 text without comments: parentheses, atoms, string literals
     * and quoted symbols.
     *
     * @param text SMT-LIB2 text
     * @return tokens in order
     */
    static @NonNull List<String> tokenize(@NonNull String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            if (!matcher.group().startsWith(";")) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    /**
     * Returns the items inside a list, e.g. {@code [assert, (> x 0)]} for
     * {@code (assert (> x 0))}; an atom has none.
     *
     * @param sexpr a list or atom as returned by {@link #splitSExpressions(String)}
     * @return the list's items, or an empty list for an atom
     */
    static @NonNull List<String> listItems(@NonNull String sexpr) {
        if (!sexpr.startsWith("(")) {
            return List.of();
        }
        // An unclosed list from splitSExpressions has no ')' to remove. Example: "(assert (> x
        // 0))" is split as "assert (> x 0)", giving [assert, (> x 0)].
        int end = sexpr.endsWith(")") ? sexpr.length() - 1 : sexpr.length();
        return splitSExpressions(sexpr.substring(1, Math.max(1, end)));
    }

    /** First atom of a command, e.g. "assert"; empty for an atom or a list without one. */
    private static @NonNull String head(@NonNull String command) {
        List<String> items = listItems(command);
        // A list such as ((f x) y) starts with a list, so its head is "" and it matches no command
        // set.
        return items.isEmpty() || items.get(0).startsWith("(") ? "" : items.get(0);
    }

    private static boolean isOption(@NonNull String command, @NonNull String option) {
        List<String> items = listItems(command);
        return items.size() >= 2 && items.get(0).equals("set-option") && items.get(1).equals(option);
    }

    /** Wraps the body of an unnamed {@code (assert X)} as {@code (assert (! X :named name))}. */
    private static @NonNull String nameAssertion(@NonNull String command, @NonNull String name) {
        List<String> items = listItems(command);
        // Anything other than exactly (assert X) is passed on unchanged for the solver to judge.
        if (items.size() != 2) {
            return command;
        }
        String body = items.get(1);
        List<String> annotated = listItems(body);
        // Only a (! ...) body that already contains :named keeps its form; other annotated bodies
        // get a further ! around them.
        if (!annotated.isEmpty() && annotated.get(0).equals("!") && annotated.contains(":named")) {
            return command;
        }
        // Example: (assert (> x 0)) as the second assertion becomes (assert (! (> x 0) :named
        // assertion_1)).
        return "(assert (! " + body + " :named " + name + "))";
    }

    private static @NonNull String join(@NonNull List<String> commands) {
        // The trailing newline ends the last command as well.
        return commands.isEmpty() ? "" : String.join("\n", commands) + "\n";
    }
}
