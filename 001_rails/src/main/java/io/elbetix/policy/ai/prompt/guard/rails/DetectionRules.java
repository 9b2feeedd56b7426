package io.elbetix.policy.ai.prompt.guard.rails;

import io.elbetix.policy.ai.prompt.guard.rails.configuration.AiPromptGuardRailsConfiguration;
import io.elbetix.policy.ai.prompt.guard.rails.configuration.RequestPolicy;
import io.elbetix.resource.ai_model.api.result.ClassifierResults;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The detection rules of a policy configuration: which classifier scores count as a
 * finding, which findings the policy checks for, and the per-prompt request policy.
 * <p>
 * This class owns the pure decisions that follow from a classification: what counts as
 * detected, when detection is conclusive enough to stop scanning, and whether a
 * detection means pass, log or block.
 */
record DetectionRules(double sensitivityThreshold, Set<String> contentChecks, RequestPolicy requestPolicy) {
    DetectionRules {
        // This is an immutable copy, so later changes to the caller's set cannot alter the rules.
        // It rejects null elements.
        contentChecks = Set.copyOf(contentChecks);
        Objects.requireNonNull(requestPolicy, "A request policy is required");
    }

    /**
     * Builds the rules of a configuration.
     */
    static DetectionRules of(final AiPromptGuardRailsConfiguration configuration) {
        return new DetectionRules(
            configuration.getSensitivityThreshold(),
            Set.copyOf(configuration.parseContentChecks()),
            configuration.requestPolicy()
        );
    }

    /**
     * Labels whose score strictly exceeds the sensitivity threshold and which this
     * policy checks for (or any detection when no checks are configured).
     */
    Set<String> detectedIn(final ClassifierResults classifierResults) {
        // A score equal to the threshold is not a finding. Labels keep the classifier's order, and
        // a repeated label is kept only once.
        return classifierResults
            .results()
            .stream()
            .filter(result -> result.score() > sensitivityThreshold)
            .map(ClassifierResults.ClassifierResult::label)
            .filter(label -> contentChecks.isEmpty() || contentChecks.contains(label))
            .collect(
                Collectors.collectingAndThen(
                    Collectors.toCollection(LinkedHashSet::new),
                    Collections::unmodifiableSequencedSet
                )
            );
    }

    /**
     * Whether, given what has been detected so far, scanning windows can stop: the
     * block policy stops at the first detection, the log policy once every configured
     * check has fired.
     */
    boolean isConclusive(final Set<String> detected) {
        return switch (requestPolicy) {
            // One finding already means block, so later windows cannot change the outcome.
            case BLOCK_REQUEST -> !detected.isEmpty();
            // With no checks configured, any label may still appear, so the log policy never stops
            // early and every window is scanned.
            case LOG_REQUEST -> !contentChecks.isEmpty() && detected.containsAll(contentChecks);
        };
    }

    /**
     * Turns detected labels into the decision they warrant under the request policy:
     * nothing detected passes, the block policy blocks, the log policy logs.
     */
    Decision decide(final Set<String> detected) {
        // A prompt with nothing detected passes under either request policy.
        if (detected.isEmpty()) {
            return new Decision.Pass();
        }
        return switch (requestPolicy) {
            case BLOCK_REQUEST -> new Decision.Block(detected);
            case LOG_REQUEST -> new Decision.Log(detected);
        };
    }
}
