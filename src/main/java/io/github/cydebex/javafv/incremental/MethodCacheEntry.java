package io.github.cydebex.javafv.incremental;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cached verification state for a single method.
 *
 * <p>This record is serialized to JSON and stored in the cache directory.
 * It captures the method's hash state at the time of last verification,
 * enabling incremental analysis to determine whether re-verification is needed.
 *
 * <p><b>Invariants:</b>
 * <ul>
 *   <li>{@code methodKey} is never {@code null}</li>
 *   <li>{@code signatureHash} and {@code bodyHash} are SHA-256 hex strings (64 chars each)</li>
 *   <li>{@code lastVerifiedTimestamp} is milliseconds since epoch ({@code System.currentTimeMillis()})</li>
 * </ul>
 *
 * <p><b>Usage:</b> Instances of this record are populated during analysis and
 * compared against current source state to determine invalidation.
 *
 * @param methodKey Method signature for overload disambiguation
 * @param signatureHash SHA-256 hex digest of modifiers, return type, name, param types
 * @param bodyHash SHA-256 hex digest of method body text
 * @param lastVerifiedTimestamp Timestamp of last successful verification (System.currentTimeMillis)
 * @param verified Whether the method was successfully verified
 * @see ClassCacheEntry
 * @see IncrementalCache
 */
public record MethodCacheEntry(
    @NonNull String methodKey,
    @NonNull String signatureHash,
    @NonNull String bodyHash,
    long lastVerifiedTimestamp,
    boolean verified
) {
    /**
     * Constructs a MethodCacheEntry with null validation.
     *
     * @throws NullPointerException if methodKey, signatureHash, or bodyHash is null
     */
    public MethodCacheEntry {
        Objects.requireNonNull(methodKey, "methodKey must not be null");
        Objects.requireNonNull(signatureHash, "signatureHash must not be null");
        Objects.requireNonNull(bodyHash, "bodyHash must not be null");
    }
}
