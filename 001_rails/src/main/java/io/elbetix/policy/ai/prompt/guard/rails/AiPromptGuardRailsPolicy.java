/*
 * Screens each request body with a text classification model before the gateway forwards it. The
 * body's UTF-8 text is cut into windows by PromptWindows, and each window is classified in turn by
 * the resource named in the configuration. The results are folded into a Verdict until it is
 * conclusive or the windows run out. DetectionRules, built once in the constructor, maps the final
 * verdict's detected labels to a Decision: Pass and Log forward the body unchanged, and Block
 * replaces it with a 400 interruption.
 */
package io.elbetix.policy.ai.prompt.guard.rails;

import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.ai.prompt.guard.rails.configuration.AiPromptGuardRailsConfiguration;
import io.elbetix.resource.ai_model.api.AiTextClassificationResource;
import io.elbetix.resource.api.ResourceManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The AI prompt guard rails policy.
 */
public class AiPromptGuardRailsPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(AiPromptGuardRailsPolicy.class);

    /**
     * Set as the key of the failure that interrupt builds, so this policy's interruptions can be
     * told apart from others.
     */
    public static final String AI_PROMPT_GUARD_RAILS_INTERRUPT = "AI_PROMPT_GUARD_RAILS_INTERRUPT";

    private final AiPromptGuardRailsConfiguration configuration;

    private final DetectionRules rules;

    public AiPromptGuardRailsPolicy(AiPromptGuardRailsConfiguration configuration) {
        this.configuration = configuration;
        // The configuration does not change between requests, so its rules are read once.
        this.rules = DetectionRules.of(configuration);
    }

    @Override
    public String id() {
        return "ai-prompt-guard-rails";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // The whole request body is the prompt.
        return ctx.request().onBody(bodyMaybe -> bodyMaybe.flatMap(body -> {
            final AiTextClassificationResource model = ctx
                .getComponent(ResourceManager.class)
                .getResource(configuration.getResourceName(), AiTextClassificationResource.class);
            // Without a model nothing can be screened, so the body is replaced by a 500 before any
            // window is classified.
            if (model == null) {
                return interrupt(ctx, 500, "No AI text classification resource named '" + configuration.getResourceName() + "'.");
            }
            // Windows are classified one after the other, and none once the verdict can no longer
            // change.
            return Flowable
                .fromStream(PromptWindows.of(body.toString(StandardCharsets.UTF_8)))
                .concatMapSingle(model::classify)
                .scan(new Verdict(rules, Set.of()), Verdict::merge)
                .takeUntil(Verdict::isConclusive)
                .lastOrError()
                .flatMapMaybe(verdict -> switch (rules.decide(verdict.detected())) {
                    // Scan emits its seed verdict before any merge, so lastOrError has an item
                    // even if no window was produced. Pass forwards the original body.
                    case Decision.Pass pass -> Maybe.just(body);
                    case Decision.Log logged -> {
                        // Log forwards the body just as Pass does, adding only a warning that
                        // names the detected labels.
                        ctx.withLogger(log).warn("Prompt forwarded with detected content: {}", logged.detected());
                        yield Maybe.just(body);
                    }
                    // The 400 message names the detected labels, and the body is never forwarded.
                    case Decision.Block block -> interrupt(ctx, 400, "Prompt blocked, detected content: " + block.detected());
                });
        }));
    }

    /**
     * Replaces the request body with a plain-text failure under this policy's key; the returned
     * Maybe stands where the body would have been.
     */
    private static Maybe<Buffer> interrupt(HttpPlainExecutionContext ctx, int statusCode, String message) {
        return ctx.interruptBodyWith(
            new ExecutionFailure().statusCode(statusCode).message(message).key(AI_PROMPT_GUARD_RAILS_INTERRUPT).contentType("text/plain")
        );
    }
}
