/*
 * Builds small Maven layouts in a temporary directory and checks what MavenProjectLoader reads
 * from pom.xml: project name, Java version and the sorted list of Java sources, including those in
 * declared modules. The first test then passes the loaded ProjectInfo to VerificationRunner to
 * show that every listed file gets processed. Further tests cover fallbacks for version and name,
 * mapping of the old "1.x" version form, and errors for a missing or malformed pom.
 */
package io.github.cydebex.javafv.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenProjectLoaderTest {

    @TempDir
    Path root;

    /**
     * Creates the parent directories first, so nested source paths can be written in one call.
     */
    private void write(String rel, String content) throws IOException {
        Path p = root.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
    }

    @Test
    void loadsMavenProjectAndRunnerProcessesItsFiles() throws IOException {
        // The parent block also has an artifactId, but the name must come from the project's own
        // artifactId. The release property refers to ${java.version}, and both routes give 17.
        write("pom.xml", """
                <project><modelVersion>4.0.0</modelVersion>
                  <parent><artifactId>parent-pom</artifactId></parent>
                  <artifactId>demo</artifactId>
                  <properties><java.version>17</java.version>
                    <maven.compiler.release>${java.version}</maven.compiler.release></properties>
                  <modules><module>sub</module></modules>
                </project>""");
        write("src/main/java/p/B.java", "package p; public class B { int twice(int x) { return 2 * x; } }");
        write("src/main/java/p/A.java", "package p; public class A { int f(B b) { return b.twice(3); } }");
        // A non-Java file under resources must stay out of the source list.
        write("src/main/resources/notes.txt", "not java");
        write("sub/pom.xml", "<project><artifactId>sub</artifactId></project>");
        // The module named in the root pom adds its own src/main/java tree to the list.
        write("sub/src/main/java/q/C.java", "package q; public class C { }");

        ProjectInfo info = new MavenProjectLoader(root).load();

        assertEquals("demo", info.name());
        assertEquals(17, info.javaVersion());
        assertEquals("maven", info.buildSystem());
        // The expected list is ordered by path, so the loader's result must be sorted, not left in
        // directory-walk order.
        assertEquals(List.of(root.resolve("src/main/java/p/A.java"), root.resolve("src/main/java/p/B.java"),
                root.resolve("sub/src/main/java/q/C.java")), info.sourceFiles());

        // With three files listed, filesTotal and filesProcessed must both equal 3 for the run to
        // count as successful.
        E2EResult result = new VerificationRunner().run(info, new VerificationConfig(Duration.ofMinutes(5), true));
        assertEquals("demo", result.projectName());
        assertEquals(3, result.filesTotal());
        assertEquals(3, result.filesProcessed());
        assertTrue(result.isSuccessful(), result::toString);
    }

    @Test
    void versionFallsBackToCompilerPluginAndMapsOneDotForm() throws IOException {
        // With no version properties, the release setting of maven-compiler-plugin supplies 11.
        // With no artifactId, the name falls back to the directory name, and with no src tree the
        // source list is empty.
        write("pom.xml", """
                <project><build><plugins><plugin>
                  <artifactId>maven-compiler-plugin</artifactId>
                  <configuration><release>11</release></configuration>
                </plugin></plugins></build></project>""");
        MavenProjectLoader loader = new MavenProjectLoader(root);
        assertEquals(11, loader.getJavaVersion());
        assertEquals(root.getFileName().toString(), loader.load().name());
        assertTrue(loader.getSourceFiles().isEmpty());

        // The old "1.7" form maps to 7, by dropping the "1." prefix.
        write("pom.xml", "<project><properties><maven.compiler.source>1.7</maven.compiler.source></properties></project>");
        assertEquals(7, new MavenProjectLoader(root).getJavaVersion());
    }

    @Test
    void missingOrMalformedPomThrows() throws IOException {
        // With no pom.xml at all, load throws. After that, an artifactId element that is never
        // closed makes even getSourceFiles throw.
        assertThrows(ProjectLoadException.class, () -> new MavenProjectLoader(root).load());
        write("pom.xml", "<project><artifactId>x</project>");
        assertThrows(ProjectLoadException.class, () -> new MavenProjectLoader(root).getSourceFiles());
    }
}
