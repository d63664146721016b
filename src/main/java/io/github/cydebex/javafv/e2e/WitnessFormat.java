package io.github.cydebex.javafv.e2e;

/**
 * Supported witness formats for SV-COMP integration.
 *
 * <p>
 * Witnesses are documents that describe program execution paths
 * satisfying or violating specifications. Java-FV supports:
 * <ul>
 * <li><strong>YAML 2.0:</strong> Default format</li>
 * <li><strong>GraphML:</strong> Alternative XML format</li>
 * </ul>
 */
public enum WitnessFormat {
	/**
	 * YAML 2.0 format - default witness format.
	 *
	 * <p>
	 * Example structure:
	 * 
	 * <pre>
	 * - entry_type: invariant_set
	 *   metadata: {...}
	 *   content: ...
	 * </pre>
	 */
	YAML_2_0,

	/**
	 * GraphML format - XML-based alternative.
	 *
	 * <p>
	 * Example structure:
	 * 
	 * <pre>
	 * &lt;graphml&gt;
	 *   &lt;graph&gt;
	 *     &lt;node id="..."/&gt;
	 *   &lt;/graph&gt;
	 * &lt;/graphml&gt;
	 * </pre>
	 */
	GRAPHML
}
