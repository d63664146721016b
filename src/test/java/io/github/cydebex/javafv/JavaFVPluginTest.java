/*
 * Compiles small sources with the system Java compiler and the JavaFV plug-in switched on, then
 * reads the report files the plug-in leaves under an output directory. Each test writes its
 * sources into a JUnit temporary directory. It passes the plug-in name and its key=value settings
 * as one compiler option, and adds a class path from testClassPath so javac can locate the
 * plug-in. The first test checks inferred ACSL clauses and the notes on records and pattern
 * switches. The second checks that two same-named classes in different packages get separate
 * reports that quote their own source paths.
 */
package io.github.cydebex.javafv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs javac with {@code -Xplugin:JavaFV} (found through META-INF/services on the class path) and
 * checks the written ACSL file.
 */
class JavaFVPluginTest {

    /**
     * Each construct in Foo feeds one assertion below: the counted for loop over a.length, the
     * guard throw in label, the literal return of label, the compact constructor check of Range,
     * and the switch in kind with its case null label.
     */
    @Test
    void pluginWritesInferredSpecifications(@TempDir Path dir) throws Exception {
        // The file must be named Foo.java because it declares the public class Foo, otherwise
        // javac reports an error and the task fails.
        Path source = dir.resolve("Foo.java");
        Files.writeString(source, """
                public class Foo {
                    record Range(int lo, int hi) {
                        Range {
                            if (lo > hi) throw new IllegalArgumentException("empty");
                        }
                    }

                    static int sum(int[] a) {
                        int s = 0;
                        for (int i = 0; i < a.length; i++) {
                            s += a[i];
                        }
                        return s;
                    }

                    static String label(int n) {
                        if (n < 0) throw new IllegalArgumentException("n");
                        return "item";
                    }

                    static String kind(Object o) {
                        return switch (o) {
                            case null -> "null";
                            case Integer i -> "int";
                            case String s -> "text";
                            default -> "other";
                        };
                    }
                }
                """);
        // Reports go to out while class files go to dir through -d, so the report lookups below
        // only ever see plug-in output.
        Path out = dir.resolve("out");
        // getSystemJavaCompiler returns null when the running Java installation has no compiler,
        // so the test needs a full JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The null arguments select the default diagnostic listener, locale and charset, and
        // try-with-resources closes the file manager once the task has run.
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            // A bad parallelism value is only warned about; the compilation still succeeds.
            boolean compiled = javac.getTask(null, files, null,
                    List.of("-Xplugin:JavaFV outputDir=" + out + " parallelism=x", "-d", dir.toString(),
                            "-classpath", testClassPath()),
                    null, files.getJavaFileObjects(source)).call();
            // call() returns true only when the compilation ended without errors.
            assertTrue(compiled);
        }
        // The class file shows the plug-in did not stop code generation.
        assertTrue(Files.exists(dir.resolve("Foo.class")));
        String acsl = Files.readString(out.resolve("Foo.acsl"));
        // Each check passes the whole report as its failure message, so a mismatch prints what the
        // plug-in actually wrote; label throws when n < 0, which turns into the precondition n >=
        // 0, and its only return is a string literal, hence the non-null result.
        assertTrue(acsl.contains("loop invariant 0 <= i <= a.length;"), acsl);
        assertTrue(acsl.contains("requires n >= 0;"), acsl);
        assertTrue(acsl.contains("ensures \\result != \\null;"), acsl);
        // Range declares lo and hi, hence 2 components, and its single lo > hi check gives 1
        // record invariant.
        assertTrue(acsl.contains("// Record: Range (2 components)"), acsl);
        assertTrue(acsl.contains("// Record invariants inferred: 1"), acsl);
        assertTrue(acsl.contains("// Pattern switch:"), acsl);
        assertTrue(acsl.contains("// Null handling: EXPLICIT_NULL_CASE"), acsl);
    }

    /**
     * Both packages hold a class named Calc, and each method is named after its package, so
     * neither report can be mistaken for the other; format=sarif requests a SARIF report next to
     * the ACSL one.
     */
    @Test
    void sameNamedSourcesInTwoPackagesKeepTheirOwnReports(@TempDir Path dir) throws Exception {
        List<Path> sources = new ArrayList<>();
        for (String pkg : List.of("a", "b")) {
            // Each source sits in a directory named after its package, so its path ends in
            // a/Calc.java or b/Calc.java, which is the text the reports are expected to quote.
            Path source = Files.createDirectories(dir.resolve(pkg)).resolve("Calc.java");
            Files.writeString(source, "package " + pkg + "; public class Calc {"
                    + " static int " + pkg + "(int x, int y) { if (x < 0) throw new IllegalArgumentException(); return x / y; } }");
            sources.add(source);
        }
        Path out = dir.resolve("out");
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            assertTrue(javac.getTask(null, files, null,
                    List.of("-Xplugin:JavaFV outputDir=" + out + " format=sarif", "-d", dir.toString(),
                            "-classpath", testClassPath()),
                    null, files.getJavaFileObjects(sources.toArray(Path[]::new))).call());
        }
        // Reports are looked up under out/a and out/b; if both classes wrote to one out/Calc.acsl,
        // one package's path would be missing from it and a check would fail.
        for (String pkg : List.of("a", "b")) {
            assertTrue(Files.readString(out.resolve(pkg + "/Calc.acsl")).contains(pkg + "/Calc.java"), pkg);
            assertTrue(Files.readString(out.resolve(pkg + "/Calc.sarif.json")).contains(pkg + "/Calc.java"), pkg);
        }
    }

    /**
     * The class path javac searches for the plug-in: the JVM class path plus the entries of the
     * loader that loaded this test, which a test runner may add on top.
     */
    private static String testClassPath() {
        // The JVM class path property is split on the platform separator, which is ':' on
        // Unix-like systems and ';' on Windows.
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // Only a URLClassLoader exposes its URLs; the default application loader of current JDKs
        // is not one, so in that case the JVM class path is used alone.
        if (JavaFVPluginTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                try {
                    // Path.of(URI) throws IllegalArgumentException for a URI that is not usable as
                    // a file path, which the catch below skips.
                    entries.add(Path.of(url.toURI()).toString());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a file URL; javac cannot use it
                }
            }
        }
        // Entries found in both sources appear twice, with the JVM class path first.
        return String.join(File.pathSeparator, entries);
    }
}
