package io.elbetix.policy.ai.prompt.guard.rails.configuration;

/**
 * What the policy does with a prompt in which a content check was detected.
 */
public enum RequestPolicy {
    BLOCK_REQUEST,
    LOG_REQUEST,
}
