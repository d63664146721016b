package io.github.cydebex.javafv.incremental;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Computes SHA-256 content hashes for methods and classes.
 *
 * <p>Uses {@code java.security.MessageDigest("SHA-256")} and
 * {@code java.util.HexFormat}.
 *
 * <p>Three independent hash functions:
 * <ol>
 *   <li>{@link #hashMethodSignature} - method modifiers, return type, name, params</li>
 *   <li>{@link #hashMethodBody} - method body source text (normalized line endings)</li>
 *   <li>{@link #hashClassStructure} - superclass, interfaces, fields</li>
 * </ol>
 *
 * <p>A method is considered <b>changed</b> if <em>either</em> its signature hash
 * or body hash differs from the cached values.
 *
 * <p><b>Thread-safety:</b> Stateless, thread-safe.
 *
 * @see ClassCacheEntry
 * @see MethodCacheEntry
 */
public final class MethodContentHasher {

    /** HexFormat for consistent hex encoding (lowercase). */
    private static final HexFormat HEX = HexFormat.of();

    /** Sentinel hash input for empty/abstract method bodies. */
    private static final String EMPTY_BODY_SENTINEL = "<empty-body>";

    private MethodContentHasher() {
        // Utility class - no instantiation
    }

    /**
     * Computes a content hash for a method signature.
     *
     * <p>Hash includes: modifiers, return type, method name, parameter types.
     * Does NOT include: parameter names, annotations, throws clauses.
     *
     * <p>Renaming a parameter does NOT change the hash, but changing a
     * parameter TYPE does.
     *
     * @param modifiers  modifier keywords (e.g., "public static")
     * @param returnType return type string (e.g., "void", "int")
     * @param name       method name
     * @param paramTypes list of parameter type strings (e.g., ["int", "String"])
     * @return SHA-256 hex string of signature content; NEVER {@code null}
     * @throws NullPointerException if any parameter is {@code null}
     */
    public static @NonNull String hashMethodSignature(@NonNull String modifiers,
                                                       @NonNull String returnType,
                                                       @NonNull String name,
                                                       @NonNull List<String> paramTypes) {
        Objects.requireNonNull(modifiers, "modifiers must not be null");
        Objects.requireNonNull(returnType, "returnType must not be null");
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(paramTypes, "paramTypes must not be null");

        StringBuilder sig = new StringBuilder();
        sig.append(modifiers).append('|');
        sig.append(returnType).append('|');
        sig.append(name).append('|');
        // Parameter names are not part of this string, so renaming a parameter leaves the hash
        // unchanged, while a type change alters it.
        sig.append(String.join(",", paramTypes));

        return sha256(sig.toString());
    }

    /**
     * Computes a content hash for a method body.
     *
     * <p>Hash includes: the full method body source text, normalized:
     * <ul>
     *   <li>Line endings normalized to \n</li>
     *   <li>NO whitespace-insensitive hashing - every other character matters</li>
     * </ul>
     *
     * <p>For {@code null} or empty bodies, the sentinel "{@code <empty-body>}" is hashed.
     *
     * @param bodyText method body source text (may be null for abstract methods)
     * @return SHA-256 hex string of body content; NEVER {@code null}
     */
    public static @NonNull String hashMethodBody(@Nullable String bodyText) {
        // A null body and an empty body hash the same, so switching between abstract and
        // empty-bodied is not seen as a change.
        if (bodyText == null || bodyText.isEmpty()) {
            return sha256(EMPTY_BODY_SENTINEL);
        }
        // Normalize line endings only
        String normalized = bodyText.replace("\r\n", "\n");
        return sha256(normalized);
    }

    /**
     * Computes a content hash for class structure (superclass, interfaces, fields).
     *
     * <p>Hash includes:
     * <ul>
     *   <li>Superclass name (or "Object" for classes without explicit extends)</li>
     *   <li>Sorted list of implemented interface names</li>
     *   <li>Sorted list of field signatures</li>
     * </ul>
     *
     * <p>Does NOT include: method signatures (those are hashed individually).
     *
     * <p>Sort order: Lists are sorted alphabetically for deterministic hashing
     * regardless of source order.
     *
     * @param superclass       superclass name (use "Object" if implicit)
     * @param interfaces       list of interface names (any order; sorted internally)
     * @param fieldSignatures  list of field signature strings (any order; sorted internally)
     * @return SHA-256 hex string of class structure content; NEVER {@code null}
     * @throws NullPointerException if any parameter is {@code null}
     */
    public static @NonNull String hashClassStructure(@NonNull String superclass,
                                                      @NonNull List<String> interfaces,
                                                      @NonNull List<String> fieldSignatures) {
        Objects.requireNonNull(superclass, "superclass must not be null");
        Objects.requireNonNull(interfaces, "interfaces must not be null");
        Objects.requireNonNull(fieldSignatures, "fieldSignatures must not be null");

        // Sort lists for deterministic ordering
        List<String> sortedInterfaces = new ArrayList<>(interfaces);
        // Sorting makes declaration order irrelevant: fields [b, a] and [a, b] give the same hash.
        Collections.sort(sortedInterfaces);
        List<String> sortedFields = new ArrayList<>(fieldSignatures);
        Collections.sort(sortedFields);

        StringBuilder structure = new StringBuilder();
        structure.append("super:").append(superclass).append('|');
        structure.append("ifaces:").append(String.join(",", sortedInterfaces)).append('|');
        structure.append("fields:").append(String.join(",", sortedFields));

        return sha256(structure.toString());
    }

    /**
     * Computes SHA-256 hash of the given content string.
     *
     * @param content string to hash
     * @return lowercase hex-encoded SHA-256 digest (64 characters)
     * @throws IllegalStateException if SHA-256 is not available
     */
    private static @NonNull String sha256(@NonNull String content) {
        try {
            // A new MessageDigest is taken on every call because instances are not thread-safe,
            // which keeps this class stateless.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes become 64 lowercase hex characters.
            return HEX.formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
