package io.github.cydebex.javafv.smtlib;

import io.github.cydebex.javafv.analyzer.SealedHierarchy;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified facade for encoding Java records and sealed types
 * into SMT-LIB2 formatted output.
 *
 * <p>Composes {@link RecordDatatypeEncoder} and {@link SealedTypeEncoder}
 * into a single entry point for the SMT-LIB pipeline.
 *
 * <p>This class delegates all encoding to the underlying encoders and
 * provides builder-accepting methods so that encoded SMT-LIB2 declarations
 * can be emitted directly into an {@link SmtLibBuilder}.
 */
public final class RecordSealedEncodingFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordSealedEncodingFacade.class);

    private final RecordDatatypeEncoder recordEncoder;
    private final SealedTypeEncoder sealedEncoder;

    /**
     * Creates a facade with fresh encoder instances.
     *
     * <p>Both {@link RecordDatatypeEncoder} and {@link SealedTypeEncoder}
     * share a single {@link TypeSortMapper} instance.
     */
    public RecordSealedEncodingFacade() {
        // The same mapper is passed to both encoders, so records and sealed types resolve Java
        // types to the same sorts.
        final var typeSortMapper = new TypeSortMapper();
        this.recordEncoder = new RecordDatatypeEncoder(typeSortMapper);
        this.sealedEncoder = new SealedTypeEncoder(typeSortMapper);
    }

    // -------------------------------------------------------------------------
    // Record encoding delegation
    // -------------------------------------------------------------------------

    /**
     * Encodes a Java record as an SMT-LIB2 datatype encoding.
     *
     * <p>Delegates to {@link RecordDatatypeEncoder#encode(RecordDatatypeEncoder.RecordInfo, List)}.
     *
     * @param recordInfo the record metadata to encode; must not be null
     * @param invariants the compact constructor invariants; must not be null
     * @return the encoded record datatype
     */
    public RecordDatatypeEncoder.@NonNull RecordEncoding encodeRecord(
            final RecordDatatypeEncoder.@NonNull RecordInfo recordInfo,
            final @NonNull List<RecordDatatypeEncoder.InvariantInfo> invariants) {

        // Arguments are checked eagerly so that a null fails here with a named parameter instead
        // of inside the delegate.
        Objects.requireNonNull(recordInfo, "recordInfo");
        Objects.requireNonNull(invariants, "invariants");
        LOGGER.debug("Encoding record '{}' as SMT-LIB datatype", recordInfo.name());
        return recordEncoder.encode(recordInfo, invariants);
    }

    /**
     * Emits a record datatype declaration directly into an SMT-LIB builder.
     *
     * <p>Delegates to
     * {@link RecordDatatypeEncoder#emitToBuilder(RecordDatatypeEncoder.RecordInfo, List, SmtLibBuilder)}.
     *
     * @param recordInfo the record metadata; must not be null
     * @param invariants the compact constructor invariants; must not be null
     * @param builder    the SMT-LIB builder to emit declarations into; must not be null
     */
    public void emitRecordToBuilder(
            final RecordDatatypeEncoder.@NonNull RecordInfo recordInfo,
            final @NonNull List<RecordDatatypeEncoder.InvariantInfo> invariants,
            final @NonNull SmtLibBuilder builder) {

        Objects.requireNonNull(recordInfo, "recordInfo");
        Objects.requireNonNull(invariants, "invariants");
        Objects.requireNonNull(builder, "builder");
        LOGGER.debug("Emitting record '{}' to SmtLibBuilder", recordInfo.name());
        // Output goes straight into the caller's builder, so this call changes the builder's
        // contents.
        recordEncoder.emitToBuilder(recordInfo, invariants, builder);
    }

    // -------------------------------------------------------------------------
    // Sealed type encoding
    // -------------------------------------------------------------------------

    /**
     * Encodes a sealed type hierarchy as SMT-LIB2 declarations.
     *
     * <p>Delegates to
     * {@link SealedTypeEncoder#encode(SealedHierarchy, SmtLibBuilder)}
     * with the given builder.
     *
     * @param hierarchy the sealed type hierarchy to encode; must not be null
     * @param builder   the SMT-LIB builder to append commands into; must not be null
     * @return    the encoding result
     */
    @NonNull
    public SealedTypeEncoding encodeSealedType(
            final @NonNull SealedHierarchy hierarchy,
            final @NonNull SmtLibBuilder builder) {

        // These checks run before logging, which would otherwise dereference a null hierarchy with
        // a less clear error.
        Objects.requireNonNull(hierarchy, "hierarchy");
        Objects.requireNonNull(builder, "builder");
        // The debug log is written before delegating, so it still appears if the encoder then
        // throws.
        LOGGER.debug("Encoding sealed type '{}' as SMT-LIB (kind={})",
                hierarchy.typeName(), hierarchy.hierarchyKind());
        return sealedEncoder.encode(hierarchy, builder);
    }

}
