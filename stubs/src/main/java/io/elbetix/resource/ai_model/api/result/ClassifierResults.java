package io.elbetix.resource.ai_model.api.result;

import java.util.List;

/**
 * Stand-in for the AI model resource's classification: a score for each label.
 */
public record ClassifierResults(List<ClassifierResult> results) {

    public record ClassifierResult(String label, double score) {
    }
}
