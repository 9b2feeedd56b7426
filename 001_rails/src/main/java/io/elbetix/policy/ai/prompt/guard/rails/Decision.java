package io.elbetix.policy.ai.prompt.guard.rails;

import java.util.Set;

/**
 * The policy's decision on a prompt: pass it, log it, or block it.
 */
sealed interface Decision permits Decision.Pass, Decision.Log, Decision.Block {
    record Pass() implements Decision {}
    /**
     * Log and Block are only built from a non-empty set of labels.
     */
    record Log(Set<String> detected) implements Decision {}
    record Block(Set<String> detected) implements Decision {}
}
