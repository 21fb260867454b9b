package com.galdafen.coverage;

/**
 * Denotes how child coverage spaces are combined.
 */
public enum CoverageCombinator {
    /**
     * Combinator is not set explicitly.
     */
    INHERIT,
    /**
     * Combination of all child points is cartesian product of it's children: every child contributes a value.
     */
    PRODUCT,
    /**
     * Combination of all child points is union of it's children: a single child is selected.
     */
    UNION
}
