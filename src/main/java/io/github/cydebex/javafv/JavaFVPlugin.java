package io.github.cydebex.javafv;

import com.google.auto.service.AutoService;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Plugin;

import io.github.cydebex.javafv.output.OutputFormat;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java-FV compiler plugin for javac.
 *
 * <p>Entry point for the javac compiler plugin. Registered via META-INF/services.
 * Integrates with compilation lifecycle via TaskListener.
 *
 * <p><strong>Usage:</strong>
 *
 * <pre>
 * {@code
 * javac -Xplugin:JavaFV MyClass.java
 * }
 * </pre>
 *
 * <p><strong>Configuration Options:</strong>
 *
 * <ul>
 *   <li>outputDir=&lt;dir&gt; - Directory for generated ACSL files
 *   <li>verbose=&lt;true|false&gt; - Enable verbose logging
 *   <li>conservativeMode=&lt;true|false&gt; - Use conservative analysis (default: true)
 *   <li>parallelism=&lt;n&gt; - Max parallel analysis tasks
 * </ul>
 *
 * @see Plugin
 */
@AutoService(Plugin.class)
public final class JavaFVPlugin implements Plugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(JavaFVPlugin.class);
  private static final String PLUGIN_NAME = "JavaFV";

  /**
   * Returns the plugin name for javac invocation.
   *
   * @return "JavaFV"
   */
  @Override
  public @NonNull String getName() {
    return PLUGIN_NAME;
  }

  /**
   * Initialize plugin and register task listener.
   *
   * <p>Called by javac after plugin creation. Registers {@link AnalysisTaskListener} to hook
   * compilation lifecycle.
   *
   * <p>If "help" is present in args, displays help message and returns immediately without
   * registering the task listener.
   *
   * @param task compilation task (provides event hooks)
   * @param args plugin arguments from -Xplugin:JavaFV:args or "help"
   */
  @Override
  public void init(@NonNull JavacTask task, String @NonNull ... args) {
    LOGGER.info("Initializing Java-FV plugin");

    // Check for help request - display help and return without initializing
    if (containsHelp(args)) {
      printHelp();
      return;
    }

    // Parse plugin arguments (outputDir, verbose, etc.)
    PluginConfig config = parseArguments(args);

    LOGGER.debug("Plugin config: {}", config);

    // Extract compiler arguments for version detection
    String[] compilerArgs = extractCompilerArgs();
    // An empty result is normal, for example when javac runs in-process under a build tool that
    // passes flags directly rather than as JVM input arguments.
    if (compilerArgs.length > 0) {
      LOGGER.debug("Detected {} compiler arguments for version detection", compilerArgs.length);
    }

    // Create and register task listener with compiler arguments
    AnalysisTaskListener listener = new AnalysisTaskListener(task, config, compilerArgs);
    task.addTaskListener(listener);

    LOGGER.info("Java-FV plugin initialized successfully");
  }

  /**
   * Extract compiler arguments from JVM arguments for version detection.
   *
   * <p>Looks for --release, --source, --target in system properties and runtime MXBean.
   *
   * @return array of compiler arguments (empty if none found)
   */
  private String[] extractCompilerArgs() {
    List<String> versionArgs = new ArrayList<>();

    // Any failure in reading the MXBean or system properties is swallowed and logged at debug
    // level, leaving whatever flags were collected so far; detection never stops plugin startup.
    try {
      // Check runtime input arguments for version-related flags
      List<String> inputArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();

      // Matching flags are copied whole, so "--release=17" keeps its value, but a flag given as
      // "--release" followed by "17" as a separate argument adds only the flag without its value.
      for (String arg : inputArgs) {
        if (isVersionRelatedArg(arg)) {
          versionArgs.add(arg);
        }
      }

      // Check system properties for maven.compiler.release
      String releaseVersion = System.getProperty("maven.compiler.release");
      // The release property is emitted as a two-element pair "--release", value, and it outranks
      // both source properties below.
      if (releaseVersion != null && !releaseVersion.isEmpty()) {
        versionArgs.add("--release");
        versionArgs.add(releaseVersion);
        LOGGER.debug("Found maven.compiler.release: {}", releaseVersion);
      }

      // Check maven.compiler.source as fallback
      String sourceVersion = System.getProperty("maven.compiler.source");
      // This only yields when release is null; an empty release string does not count as set here,
      // yet it still blocks nothing, so "" for release lets source through.
      if (sourceVersion != null && !sourceVersion.isEmpty() && releaseVersion == null) {
        versionArgs.add("--source");
        versionArgs.add(sourceVersion);
        LOGGER.debug("Found maven.compiler.source: {}", sourceVersion);
      }

      // Check gradle.java.sourceCompatibility as last resort
      String gradleSourceCompat = System.getProperty("gradle.java.sourceCompatibility");
      // Lowest priority: used only when both release and source properties are absent (null), so
      // at most one property-derived pair is added.
      if (gradleSourceCompat != null
          && !gradleSourceCompat.isEmpty()
          && releaseVersion == null
          && sourceVersion == null) {
        versionArgs.add("--source");
        versionArgs.add(gradleSourceCompat);
        LOGGER.debug("Found gradle.java.sourceCompatibility: {}", gradleSourceCompat);
      }

    } catch (Exception e) {
      LOGGER.debug("Could not extract compiler arguments: {}", e.getMessage());
    }

    return versionArgs.toArray(new String[0]);
  }

  /**
   * Check if argument is version-related.
   *
   * @param arg the argument to check
   * @return true if version-related (--release, --source, --target)
   */
  private boolean isVersionRelatedArg(@NonNull String arg) {
    // Plain substring matching, so "--release" already satisfies "-release" and any argument
    // merely containing these texts, such as a path, also counts.
    return arg.contains("--release")
        || arg.contains("-release")
        || arg.contains("--source")
        || arg.contains("-source")
        || arg.contains("--target")
        || arg.contains("-target");
  }

  /**
   * Check if args contain a help request.
   *
   * @param args plugin arguments
   * @return true if "help" is requested
   */
  private boolean containsHelp(String[] args) {
    for (String arg : args) {
      // "help" is case-insensitive, while "--help" and "-h" must match exactly.
      if ("help".equalsIgnoreCase(arg) || "--help".equals(arg) || "-h".equals(arg)) {
        return true;
      }
    }
    return false;
  }

  /** Print comprehensive help message to console. */
  private void printHelp() {
    System.out.println("Java-FV: Formal Verification for Modern Java");
    System.out.println();
    System.out.println("Usage:");
    System.out.println("  javac -Xplugin:JavaFV [options] <sources>");
    System.out.println("  javac -Xplugin:\"JavaFV help\" -- display this help");
    System.out.println();
    System.out.println("Options:");
    System.out.println("  help                      Show this help message");
    System.out.println("  outputDir=<path>          Directory for generated .acsl files");
    System.out.println("  verbose=<true|false>      Enable verbose logging (default: false)");
    System.out.println("  conservativeMode=<true|false>");
    // This printed default differs from the builder, which defaults conservativeMode to true.
    System.out.println("                            Use conservative analysis (default: false)");
    System.out.println(
        "  parallelism=<n>           Max parallel analysis tasks (default: CPU count)");
    // profile is listed here but parseArguments does not accept it; it ends up logged as an
    // unknown argument.
    System.out.println("  format=<text|json|sarif>  Output format (default: text)");
    System.out.println("  progress=<true|false>     Show progress indicator (default: false)");
    System.out.println("  profile=<name>            Analysis profile to apply");
    System.out.println();
    System.out.println("Examples:");
    System.out.println("  javac -Xplugin:JavaFV MyClass.java");
    System.out.println(
        "  javac -Xplugin:\"JavaFV outputDir=build/acsl verbose=true\" MyClass.java");
    System.out.println("  javac -Xplugin:\"JavaFV format=sarif\" MyClass.java");
    System.out.println();
    System.out.println("Error Code Prefixes:");
    System.out.println("  E001-E999  Errors – verification failures");
    System.out.println("  W001-W999  Warnings – potential issues");
    System.out.println("  I001-I999  Informational – analysis notes");
    System.out.println();
    System.out.println("Environment Variables:");
    System.out.println("  JAVAFV_MAX_PARALLELISM    Override max parallelism (integer)");
    System.out.println();
    System.out.println("Version:");
    System.out.println("  Java-FV 1.0.0");
    System.out.println();
    System.out.println("Documentation: https://docs.example/docs");
  }

  /**
   * Parse plugin arguments into configuration.
   *
   * <p>Supported arguments:
   *
   * <ul>
   *   <li>outputDir=&lt;path&gt;
   *   <li>verbose=&lt;true|false&gt;
   *   <li>conservativeMode=&lt;true|false&gt;
   *   <li>parallelism=&lt;n&gt;
   *   <li>format=&lt;text|json|sarif&gt;
   *   <li>progress=&lt;true|false&gt;
   * </ul>
   *
   * @param args plugin arguments from javac
   * @return plugin configuration
   */
  private PluginConfig parseArguments(String[] args) {
    PluginConfig.Builder builder = PluginConfig.builder();

    // Check environment variables first (can be overridden by CLI)
    String envParallelism = System.getenv("JAVAFV_MAX_PARALLELISM");
    if (envParallelism != null) {
      try {
        builder.maxParallelism(Integer.parseInt(envParallelism));
        LOGGER.debug("Using parallelism from environment: {}", envParallelism);
      } catch (NumberFormatException e) {
        LOGGER.warn("Invalid JAVAFV_MAX_PARALLELISM value: {}", envParallelism);
      }
    }

    // Arguments are processed in order, so a repeated key keeps the last value; matching is
    // case-sensitive on the prefix.
    for (String arg : args) {
      if (arg.startsWith("outputDir=")) {
        // An empty value such as "outputDir=" sets an empty string, not null.
        builder.outputDirectory(arg.substring("outputDir=".length()));
      } else if (arg.startsWith("verbose=")) {
        // Boolean.parseBoolean gives false for anything other than "true" in any case, so a typo
        // silently disables the option.
        builder.verbose(Boolean.parseBoolean(arg.substring("verbose=".length())));
      } else if (arg.startsWith("conservativeMode=")) {
        builder.conservativeMode(Boolean.parseBoolean(arg.substring("conservativeMode=".length())));
      } else if (arg.startsWith("format=")) {
        // An unknown format falls back to TEXT.
        builder.format(OutputFormat.fromString(arg.substring("format=".length())));
      } else if (arg.startsWith("progress=")) {
        builder.showProgress(Boolean.parseBoolean(arg.substring("progress=".length())));
      } else if (arg.startsWith("parallelism=")) {
        try {
          // Zero or a negative number is accepted here and becomes auto-detection in build().
          builder.maxParallelism(Integer.parseInt(arg.substring("parallelism=".length())));
        } catch (NumberFormatException e) {
          LOGGER.warn("Invalid parallelism value: {}", arg);
        }
      } else {
        // Unknown arguments only produce a warning; they never fail the compilation.
        LOGGER.warn("Unknown plugin argument: {}", arg);
      }
    }

    return builder.build();
  }
}
