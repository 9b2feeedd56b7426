package io.elbetix.policy.mcpacl.configuration;

/**
 * How an authorized feature's pattern is matched against the names of actions.
 */
public enum PatternType {
    /** Any name of the feature's methods. */
    ANY,
    /** A comma list of exact names, or {@code *}. */
    LITERAL,
    /** A comma list of names with {@code *} and {@code ?} globs. */
    EXPRESSION,
}
