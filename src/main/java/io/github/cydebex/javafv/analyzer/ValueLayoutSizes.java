package io.github.cydebex.javafv.analyzer;

import java.util.Map;
import java.util.OptionalLong;

/**
 * Separate utility class for ValueLayout size constants.
 * <p>
 * This class centralizes ValueLayout primitive size definitions for the
 * Java Foreign Function & Memory API.
 * <p>
 * <p><b>ValueLayout Primitive Sizes:</b>
 * <ul>
 *   <li>JAVA_BYTE = 1 byte (8 bits)</li>
 *   <li>JAVA_SHORT = 2 bytes (16 bits)</li>
 *   <li>JAVA_INT = 4 bytes (32 bits)</li>
 *   <li>JAVA_LONG = 8 bytes (64 bits)</li>
 *   <li>JAVA_FLOAT = 4 bytes (32 bits)</li>
 *   <li>JAVA_DOUBLE = 8 bytes (64 bits)</li>
 *   <li>JAVA_BOOLEAN = 1 byte</li>
 *   <li>JAVA_CHAR = 2 bytes</li>
 *   <li>ADDRESS = 8 bytes</li>
 * </ul>
 */
public final class ValueLayoutSizes {

    /**
     * Maps ValueLayout primitive type names to their byte sizes.
     * <p>
     * Supports both direct constant names (JAVA_INT) and qualified names
     * (ValueLayout.JAVA_INT).
     */
    public static final Map<String, Long> LAYOUT_SIZES = Map.ofEntries(
            Map.entry("JAVA_BYTE", 1L),
            Map.entry("JAVA_SHORT", 2L),
            Map.entry("JAVA_INT", 4L),
            Map.entry("JAVA_LONG", 8L),
            Map.entry("JAVA_FLOAT", 4L),
            Map.entry("JAVA_DOUBLE", 8L),
            Map.entry("JAVA_BOOLEAN", 1L),
            Map.entry("JAVA_CHAR", 2L),
            Map.entry("ADDRESS", 8L),
            Map.entry("ValueLayout.JAVA_BYTE", 1L),
            Map.entry("ValueLayout.JAVA_SHORT", 2L),
            Map.entry("ValueLayout.JAVA_INT", 4L),
            Map.entry("ValueLayout.JAVA_LONG", 8L),
            Map.entry("ValueLayout.JAVA_FLOAT", 4L),
            Map.entry("ValueLayout.JAVA_DOUBLE", 8L),
            Map.entry("ValueLayout.JAVA_BOOLEAN", 1L),
            Map.entry("ValueLayout.JAVA_CHAR", 2L),
            Map.entry("ValueLayout.ADDRESS", 8L));

    /**
     * The private constructor keeps the class a holder for the map and lookup only.
     */
    private ValueLayoutSizes() {
        // Utility class - no instances
    }

    /**
     * Resolve ValueLayout primitive type to byte size.
     *
     * @param layoutName Name of layout (JAVA_INT, JAVA_LONG, etc.)
     * @return OptionalLong containing size in bytes, or empty if unknown
     */
    public static OptionalLong resolveSize(final String layoutName) {
        // Unqualified and "ValueLayout."-qualified names each have their own entry, so both
        // spellings must be added when a layout is added. Any other qualification, such as a fully
        // qualified package name, misses.
        final Long size = LAYOUT_SIZES.get(layoutName);
        // Map.ofEntries rejects null values and get on it throws for a null key, so a non-null
        // size always means a known layout; an unknown name gives empty rather than zero.
        return size != null ? OptionalLong.of(size) : OptionalLong.empty();
    }
}
