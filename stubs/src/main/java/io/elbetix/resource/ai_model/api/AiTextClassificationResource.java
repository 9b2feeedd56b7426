package io.elbetix.resource.ai_model.api;

import io.elbetix.resource.ai_model.api.result.ClassifierResults;
import io.reactivex.rxjava3.core.Single;

/**
 * Stand-in for the gateway's text classification model resource.
 */
public interface AiTextClassificationResource {

    Single<ClassifierResults> classify(String text);
}
