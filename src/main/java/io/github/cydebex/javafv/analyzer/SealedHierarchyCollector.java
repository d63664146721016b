/*
 * Builds a SealedHierarchy from a sealed class tree and a map of peer type trees keyed by name.
 * Subtypes come from the permits clause, each looked up by its source text in the map, or, when
 * there is no permits clause, from peers whose extends or implements clause names the sealed type.
 * Each subtype is classified by its modifiers and, for records, by its non-static fields. The
 * hierarchy is then COMPLEX if the sealed type has type parameters or any subtype is not FINAL,
 * and SIMPLE otherwise.
 */
package io.github.cydebex.javafv.analyzer;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ParameterizedTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects permitted subtypes of a sealed type and builds a {@link SealedHierarchy}.
 *
 * <p>Part of the sealed type analysis pipeline. Extracts permitted subtype hierarchy
 * information.</p>
 */
final class SealedHierarchyCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(SealedHierarchyCollector.class);

    @NonNull
    SealedHierarchy collect(@NonNull ClassTree sealedClass, @NonNull Map<String, ClassTree> peerTypes) {
        Objects.requireNonNull(sealedClass, "sealedClass");
        Objects.requireNonNull(peerTypes, "peerTypes");

        // Only the simple name is kept, and it is what supertype names are matched against in the
        // fallback below.
        String typeName = sealedClass.getSimpleName().toString();
        boolean isInterface = sealedClass.getKind() == Tree.Kind.INTERFACE;

        LOGGER.debug("Collecting sealed hierarchy for {}", typeName);

        // Extract permitted subtype names from permits clause
        List<? extends Tree> permitsClause = sealedClass.getPermitsClause();
        List<PermittedSubtype> permittedSubtypes = new ArrayList<>();

        for (Tree permitted : permitsClause) {
            // The permits entry's source text is the lookup key, so a qualified entry such as
            // a.Circle finds a peer only if the map uses that same text; a miss yields null and
            // the FINAL default.
            String subtypeName = permitted.toString();
            ClassTree subtypeTree = peerTypes.get(subtypeName);

            PermittedSubtype subtype = classifySubtype(subtypeName, subtypeTree);
            permittedSubtypes.add(subtype);
        }

        // Without a permits clause, the permitted subtypes are the types of this compilation unit
        // that directly extend or implement the sealed type.
        if (permitsClause.isEmpty()) {
            // Each peer is added at most once, because the supertype loop breaks on the first
            // match; the order of the result follows the map's iteration order.
            for (Map.Entry<String, ClassTree> peer : peerTypes.entrySet()) {
                List<Tree> supertypes = new ArrayList<>(peer.getValue().getImplementsClause());
                if (peer.getValue().getExtendsClause() != null) {
                    supertypes.add(peer.getValue().getExtendsClause());
                }
                for (Tree supertype : supertypes) {
                    // Type arguments are dropped before comparing, so an implements entry Shape<T>
                    // compares as Shape.
                    String name = (supertype instanceof ParameterizedTypeTree parameterized
                            ? parameterized.getType() : supertype).toString();
                    // A qualified supertype such as pkg.Shape matches by suffix; the leading dot
                    // keeps a name like MyShape from matching Shape.
                    if (name.equals(typeName) || name.endsWith("." + typeName)) {
                        permittedSubtypes.add(classifySubtype(peer.getKey(), peer.getValue()));
                        break;
                    }
                }
            }
        }

        // Determine hierarchy kind
        boolean hasGenerics = !sealedClass.getTypeParameters().isEmpty();
        // Type parameters on the sealed type alone decide COMPLEX, before any subtype is looked
        // at.
        SealedHierarchy.HierarchyKind hierarchyKind = classifyHierarchy(permittedSubtypes, hasGenerics);

        LOGGER.debug("Sealed hierarchy '{}': {} subtypes, kind={}",
                typeName, permittedSubtypes.size(), hierarchyKind);

        return new SealedHierarchy(typeName, permittedSubtypes, isInterface, hierarchyKind);
    }

    private PermittedSubtype classifySubtype(String name, @org.checkerframework.checker.nullness.qual.Nullable ClassTree subtypeTree) {
        if (subtypeTree == null) {
            // Subtype not found in this compilation unit -- use defaults
            LOGGER.debug("Permitted subtype '{}' not found in compilation unit, defaulting to FINAL", name);
            // With no tree to inspect, the subtype is reported as a FINAL non-record with no
            // components.
            return new PermittedSubtype(name, PermittedSubtype.SubtypeModifier.FINAL, false, List.of());
        }

        PermittedSubtype.SubtypeModifier modifier = detectModifier(subtypeTree);
        boolean isRecord = subtypeTree.getKind() == Tree.Kind.RECORD;
        // Components are read only for record trees; classes always get an empty list.
        List<ComponentInfo> components = isRecord ? extractComponents(subtypeTree) : List.of();

        return new PermittedSubtype(name, modifier, isRecord, components);
    }

    private PermittedSubtype.SubtypeModifier detectModifier(ClassTree classTree) {
        Set<Modifier> modifiers = classTree.getModifiers().getFlags();
        // SEALED and NON_SEALED are checked before FINAL, so they win if more than one flag is
        // present.
        if (modifiers.contains(Modifier.SEALED)) {
            return PermittedSubtype.SubtypeModifier.SEALED;
        }
        if (modifiers.contains(Modifier.NON_SEALED)) {
            return PermittedSubtype.SubtypeModifier.NON_SEALED;
        }
        // Records are implicitly final, so a record with no explicit modifier still counts as
        // FINAL.
        if (modifiers.contains(Modifier.FINAL) || classTree.getKind() == Tree.Kind.RECORD) {
            return PermittedSubtype.SubtypeModifier.FINAL;
        }
        // Default: if sealed parent, non-final/non-sealed classes must declare modifier.
        // javac will enforce this at compile time, so this fallback is for incomplete source.
        LOGGER.debug("No sealed/non-sealed/final modifier found on '{}', defaulting to FINAL", classTree.getSimpleName());
        return PermittedSubtype.SubtypeModifier.FINAL;
    }

    private List<ComponentInfo> extractComponents(ClassTree recordTree) {
        List<ComponentInfo> components = new ArrayList<>();
        for (Tree member : recordTree.getMembers()) {
            // Record components show up as non-static VariableTree members; static fields of the
            // record are skipped.
            if (member instanceof VariableTree variableTree
                    && !variableTree.getModifiers().getFlags().contains(Modifier.STATIC)) {
                String compName = variableTree.getName().toString();
                // When the variable has no type tree, the component type is recorded as Object.
                String compType = variableTree.getType() != null
                        ? variableTree.getType().toString()
                        : "Object";
                components.add(new ComponentInfo(compName, compType));
            }
        }
        return Collections.unmodifiableList(components);
    }

    private SealedHierarchy.HierarchyKind classifyHierarchy(
            List<PermittedSubtype> subtypes, boolean hasGenerics) {
        // A generic sealed type is COMPLEX even when every subtype is FINAL.
        if (hasGenerics) {
            return SealedHierarchy.HierarchyKind.COMPLEX;
        }
        // SIMPLE if all subtypes are FINAL
        for (PermittedSubtype subtype : subtypes) {
            // One SEALED or NON_SEALED subtype is enough to make the hierarchy COMPLEX, and an
            // empty subtype list gives SIMPLE.
            if (subtype.modifier() != PermittedSubtype.SubtypeModifier.FINAL) {
                return SealedHierarchy.HierarchyKind.COMPLEX;
            }
        }
        return SealedHierarchy.HierarchyKind.SIMPLE;
    }
}
