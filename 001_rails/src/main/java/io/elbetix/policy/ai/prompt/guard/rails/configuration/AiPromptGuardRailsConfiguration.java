package io.elbetix.policy.ai.prompt.guard.rails.configuration;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The ai-prompt-guard-rails policy configuration, as the gateway reads it from the policy's JSON.
 */
@Setter
@NoArgsConstructor
public class AiPromptGuardRailsConfiguration {

    /** The text classification model resource that scores the prompt. */
    @Getter
    private String resourceName;

    /** A label counts as detected only when its score is above this. */
    @Getter
    private double sensitivityThreshold;

    /** The labels to check for, comma-separated; none means any label. */
    private String contentChecks;

    private RequestPolicy requestPolicy;

    public RequestPolicy requestPolicy() {
        return requestPolicy;
    }

    /** The configured content checks, trimmed, without empty entries. */
    public List<String> parseContentChecks() {
        if (contentChecks == null) {
            return List.of();
        }
        return Arrays.stream(contentChecks.split(",")).map(String::trim).filter(check -> !check.isEmpty()).toList();
    }
}
