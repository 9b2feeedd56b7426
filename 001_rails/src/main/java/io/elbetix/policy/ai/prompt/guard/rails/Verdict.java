package io.elbetix.policy.ai.prompt.guard.rails;

import io.elbetix.resource.ai_model.api.result.ClassifierResults;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A point-in-time verdict on the rules evaluated against a request and whatever classifier results observed so far.
 *
 * <p>The verdict is <em>conclusive</em> when its outcome can no longer change with further evidence: any detected category
 * under {@code BLOCK_REQUEST}, or all content checks detected under {@code LOG_REQUEST}.
 *
 * <p>Immutable: {@link #merge} returns a new instance, or this one when nothing new was detected.
 *
 * @param rules the rule set the verdict is evaluated against. Required
 * @param detected the categories observed so far in the request
 *
 * @see DetectionRules
 */
record Verdict(DetectionRules rules, Set<String> detected) {
    /**
     * Creates a verdict with the rule set evaluated against and a defensive copy of the detected categories.
     *
     * @param rules the rule configuration. Required
     * @param detected the categories detected so far
     */
    Verdict {
        Objects.requireNonNull(rules, "rules are required");
        // The copy detaches the verdict from later changes to the caller's set; a null set fails
        // here with a NullPointerException.
        detected = Collections.unmodifiableSet(new HashSet<>(detected));
    }

    /**
     * Returns a new verdict (or this instance, unchanged) after folding in the categories detected by a new classifier event.
     *
     * @param classifierResults the categories detected in the latest classifier event
     *
     * @return the updated verdict
     */
    Verdict merge(ClassifierResults classifierResults) {
        Set<String> newlyDetected = rules.detectedIn(classifierResults);
        // An empty or already-known result returns this same instance, so repeated events allocate
        // nothing.
        if (detected.containsAll(newlyDetected)) {
            return this;
        }
        // The union is built on a fresh set because detected is unmodifiable.
        HashSet<String> union = new HashSet<>(detected);
        union.addAll(newlyDetected);
        return new Verdict(rules, union);
    }

    /**
     * Indicates whether this verdict's outcome can no longer change with further classifier evidence.
     *
     * @return {@code true} if the outcome is final
     */
    boolean isConclusive() {
        return switch (rules.requestPolicy()) {
            case BLOCK_REQUEST -> !detected.isEmpty(); // any detected category already decides the outcome
            // containsAll of an empty set is true, so the emptiness check keeps a verdict without
            // content checks from ever being conclusive.
            case LOG_REQUEST -> !rules.contentChecks().isEmpty() && detected.containsAll(rules.contentChecks());
        };
    }
}
