package io.github.cydebex.javafv.smtlib;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Encoder for JMM volatile variable happens-before constraints.
 *
 * <p>This class encodes memory visibility semantics for volatile variable accesses
 * (JLS Section 17.4.5). Volatile reads and writes create happens-before edges
 * that make prior writes visible to subsequent reads.</p>
 *
 * <p><strong>Thread Safety:</strong> Instances are NOT thread-safe.</p>
 *
 * <p><strong>Example Usage:</strong></p>
 * <pre>{@code
 * VolatileEncoder volEncoder = new VolatileEncoder(builder, hbEncoder);
 *
 * // Encode volatile write/read edge
 * volEncoder.encodeVolatileWriteReadEdge("T1_write_1", "T2_read_1", "volatileFlag");
 *
 * // Encode piggybacking pattern
 * volEncoder.encodePiggybackingPattern("T1_data_w", "T1_vol_w", "T2_vol_r", "T2_data_r", "volatileFlag");
 * }</pre>
 *
 * @see HappensBeforeEncoder JMM happens-before encoder
 */
public final class VolatileEncoder {
    private final SmtLibBuilder builder;
    private final HappensBeforeEncoder hbEncoder;

    /**
     * Creates a new volatile encoder with the specified SMT-LIB builder and HB encoder.
     *
     * @param builder the SMT-LIB builder to use for code generation
     * @param hbEncoder the happens-before encoder for creating HB edges
     * @throws NullPointerException if either parameter is null
     */
    public VolatileEncoder(@NonNull SmtLibBuilder builder, @NonNull HappensBeforeEncoder hbEncoder) {
        // Both collaborators are required up front so that every encode method can use them
        // without a null check.
        this.builder = Objects.requireNonNull(builder, "builder");
        this.hbEncoder = Objects.requireNonNull(hbEncoder, "hbEncoder");
    }

    /**
     * Encodes a volatile write-read happens-before edge.
     *
     * <p>JMM guarantee: A volatile write happens-before every subsequent volatile read
     * of the same variable. This establishes memory visibility: any writes preceding
     * the volatile write are visible to reads following the volatile read.</p>
     *
     * <p>Example: {@code T1: x=1; vol=true; --- HB --- T2: r1=vol; r2=x;}</p>
     *
     * <p>JLS Section 17.4.5: "A write to a volatile variable happens-before every
     * subsequent read of that volatile variable."</p>
     *
     * @param writeEvent the volatile write event name
     * @param readEvent the volatile read event name
     * @param fieldName the volatile field name
     * @throws NullPointerException if any parameter is null
     */
    public void encodeVolatileWriteReadEdge(@NonNull String writeEvent,
                                            @NonNull String readEvent,
                                            @NonNull String fieldName) {
        Objects.requireNonNull(writeEvent, "writeEvent");
        Objects.requireNonNull(readEvent, "readEvent");
        Objects.requireNonNull(fieldName, "fieldName");

        // Create volatile happens-before edge using HappensBeforeEncoder
        hbEncoder.encodeVolatileHappensBeforeEdge(writeEvent, readEvent, fieldName);
    }

    /**
     * Encodes the piggybacking pattern for volatile reads/writes.
     *
     * <p>JMM guarantee: Non-volatile writes before a volatile write become visible
     * to non-volatile reads after a subsequent volatile read, creating transitive
     * happens-before chains.</p>
     *
     * <p>Example (piggybacking):</p>
     * <pre>{@code
     * T1: data = 42;          // Non-volatile write
     *     volatile vol = true; // Volatile write
     * --- HB edge ---
     * T2: r1 = vol;            // Volatile read
     *     r2 = data;           // Non-volatile read - sees data = 42
     * }</pre>
     *
     * <p>The HB chain: nonVolWrite --[PO]--> volWrite --[Vol HB]--> volRead --[PO]--> nonVolRead</p>
     *
     * @param nonVolWriteEvent the non-volatile write event preceding the volatile write
     * @param volWriteEvent the volatile write event
     * @param volReadEvent the volatile read event
     * @param nonVolReadEvent the non-volatile read event following the volatile read
     * @param volatileFieldName the volatile field used for synchronization
     * @throws NullPointerException if any parameter is null
     */
    public void encodePiggybackingPattern(@NonNull String nonVolWriteEvent,
                                          @NonNull String volWriteEvent,
                                          @NonNull String volReadEvent,
                                          @NonNull String nonVolReadEvent,
                                          @NonNull String volatileFieldName) {
        Objects.requireNonNull(nonVolWriteEvent, "nonVolWriteEvent");
        Objects.requireNonNull(volWriteEvent, "volWriteEvent");
        Objects.requireNonNull(volReadEvent, "volReadEvent");
        Objects.requireNonNull(nonVolReadEvent, "nonVolReadEvent");
        Objects.requireNonNull(volatileFieldName, "volatileFieldName");

        // Add comment documenting the piggybacking pattern
        builder.comment("Piggybacking: non-volatile writes visible after volatile read");

        // Encode the HB chain:
        // 1. nonVolWrite --[PO]--> volWrite
        hbEncoder.encodeProgramOrderEdge(nonVolWriteEvent, volWriteEvent);

        // 2. volWrite --[Vol HB]--> volRead
        hbEncoder.encodeVolatileHappensBeforeEdge(volWriteEvent, volReadEvent, volatileFieldName);

        // 3. volRead --[PO]--> nonVolRead
        hbEncoder.encodeProgramOrderEdge(volReadEvent, nonVolReadEvent);

        // By transitivity: nonVolWrite --[HB]--> nonVolRead
    }

    /**
     * Declares a clock constant for a volatile access event.
     *
     * <p>Creates a unique clock variable name for tracking volatile access ordering.
     * Volatile reads and writes are treated as special synchronization events with
     * clock ordering assigned.</p>
     *
     * @param fieldName the volatile field being accessed
     * @param threadId the thread performing the access
     * @param accessIndex the index of this access in the thread's execution
     * @param isWrite true if this is a write, false if read
     * @return the declared clock constant name
     * @throws NullPointerException if any string parameter is null
     */
    @NonNull
    public String declareVolatileAccessClock(@NonNull String fieldName,
                                              @NonNull String threadId,
                                              int accessIndex,
                                              boolean isWrite) {
        Objects.requireNonNull(fieldName, "fieldName");
        Objects.requireNonNull(threadId, "threadId");

        // Reads and writes get different prefixes so that a read and a write sharing field, thread
        // and index still get distinct clock names.
        String action = isWrite ? "vwrite" : "vread";
        // Example: field "flag", thread "T1", index 3, write gives "vwrite_flag_T1_3". Field and
        // thread are not sanitized here, and "_" inside either part can make two different inputs
        // produce the same name.
        String eventName = action + "_" + fieldName + "_" + threadId + "_" + accessIndex;

        return hbEncoder.declareClockConstant(eventName);
    }
}
