package io.github.cydebex.javafv;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Trees;

import java.net.URI;
import java.util.List;

import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * A small Java source parsed with the JDK compiler, for tests that need trees.
 *
 * @param task the compiler task (compiler messages are dropped)
 * @param unit the parsed compilation unit
 */
public record JavaSources(JavacTask task, CompilationUnitTree unit) {

    /** Parses {@code source} as {@code C.java} without attributing it. */
    public static JavaSources parse(String source) {
        return parse("C.java", source);
    }

    /** Parses {@code source} as {@code fileName} without attributing it. */
    public static JavaSources parse(String fileName, String source) {
        // -proc:none stops annotation processors on the class path from running during the parse.
        JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, d -> { },
                List.of("-proc:none"), null,
                List.of(new SimpleJavaFileObject(URI.create("string:///" + fileName), SimpleJavaFileObject.Kind.SOURCE) {
                    @Override
                    public CharSequence getCharContent(boolean ignore) {
                        // The boolean flag is ignored, and every call returns the same text.
                        return source;
                    }
                }));
        try {
            // The task holds exactly one file object, so the first unit is the only one.
            return new JavaSources(task, task.parse().iterator().next());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Parses and attributes {@code source} as {@code C.java}. */
    public static JavaSources analyze(String source) {
        return analyze("C.java", source);
    }

    /** Parses and attributes {@code source} as {@code fileName}. */
    public static JavaSources analyze(String fileName, String source) {
        JavaSources parsed = parse(fileName, source);
        try {
            // The task that parsed is the one analyzed, so the trees in unit are the ones that get
            // attributed.
            parsed.task.analyze();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return parsed;
    }

    /** The first type declared in the unit. */
    public ClassTree cls() {
        // Fails with a ClassCastException or an IndexOutOfBoundsException if the unit does not
        // start with a type declaration.
        return (ClassTree) unit.getTypeDecls().get(0);
    }

    /** The first method named {@code name} in the first type. */
    public MethodTree method(String name) {
        return method(cls(), name);
    }

    /** The first method named {@code name} in {@code cls}. */
    public static MethodTree method(ClassTree cls, String name) {
        // Throws NoSuchElementException when nothing matches. Constructors are named <init> in
        // javac trees, so a class name never finds one.
        return cls.getMembers().stream().filter(t -> t instanceof MethodTree m && m.getName().contentEquals(name))
                .map(MethodTree.class::cast).findFirst().orElseThrow();
    }

    /** An analysis context over the unit with the default plug-in configuration. */
    public AnalysisContext context() {
        // Each call builds a new context over the same task and unit.
        return AnalysisContext.create(task, Trees.instance(task), task.getElements(), task.getTypes(),
                PluginConfig.defaults(), unit);
    }
}
