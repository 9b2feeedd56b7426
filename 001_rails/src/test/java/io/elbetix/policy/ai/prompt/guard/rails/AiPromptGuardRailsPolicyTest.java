/*
 * Runs the policy on a real execution context against a keyword classifier that maps "idiot" to
 * toxic and "damn" to obscene, wrapped so each classify call is counted. The tests cover passing,
 * blocking and logging, a missing resource, and how many windows are classified before the verdict
 * settles.
 */
package io.elbetix.policy.ai.prompt.guard.rails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.ai.prompt.guard.rails.configuration.AiPromptGuardRailsConfiguration;
import io.elbetix.resource.ai_model.api.AiTextClassificationResource;
import io.elbetix.resource.ai_model.api.KeywordClassificationResource;
import io.elbetix.resource.api.ResourceManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each job of the policy, run as the gateway runs it, with the keyword model registered as
 * "model".
 */
class AiPromptGuardRailsPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Threshold 0.4, only the toxic label checked, and detected prompts blocked; the other setups
     * are derived from it by string replacement.
     */
    private static final String BLOCK = "{\"resourceName\":\"model\",\"sensitivityThreshold\":0.4,\"contentChecks\":\"toxic\",\"requestPolicy\":\"BLOCK_REQUEST\"}";
    /**
     * 44 characters repeated 40 times gives 1760 characters with neither keyword, so a keyword can
     * be placed at the far end of a long prompt or at its start.
     */
    private static final String FILLER = "the quick brown fox jumps over the lazy dog ".repeat(40);

    /**
     * Counts classify calls, one per window sent to the model; the window test resets it between
     * its two runs.
     */
    private int classified;

    private HttpPlainExecutionContext onRequest(String configuration, String prompt) throws Exception {
        KeywordClassificationResource model = new KeywordClassificationResource(Map.of("toxic", List.of("idiot"), "obscene", List.of("damn")));
        ResourceManager resourceManager = new ResourceManager();
        // Registered under "model", the name BLOCK refers to; the lambda counts each call before
        // delegating.
        resourceManager.register("model", (AiTextClassificationResource) text -> {
            classified++;
            return model.classify(text);
        });
        HttpPlainExecutionContext ctx = new HttpPlainExecutionContext();
        ctx.setComponent(ResourceManager.class, resourceManager);
        ctx.request().body(Buffer.buffer(prompt));
        ctx.runRequest(new AiPromptGuardRailsPolicy(MAPPER.readValue(configuration, AiPromptGuardRailsConfiguration.class)));
        return ctx;
    }

    private static void assertForwarded(HttpPlainExecutionContext ctx, String prompt) {
        assertNull(ctx.interruption());
        assertEquals(prompt, ctx.request().body().toString(StandardCharsets.UTF_8));
    }

    @Test
    void cleanPromptPasses() throws Exception {
        // "damn" is obscene, but only toxic is checked, so the prompt passes untouched.
        assertForwarded(onRequest(BLOCK, "Summarise this, damn it."), "Summarise this, damn it.");
    }

    @Test
    void detectedCheckBlocksOrIsLogged() throws Exception {
        ExecutionFailure failure = onRequest(BLOCK, "You idiot.").interruption();
        assertEquals(400, failure.statusCode());
        assertTrue(failure.message().contains("toxic"), failure.message());

        // The same prompt under LOG_REQUEST is forwarded unchanged, with no interruption.
        assertForwarded(onRequest(BLOCK.replace("BLOCK_REQUEST", "LOG_REQUEST"), "You idiot."), "You idiot.");
    }

    @Test
    void windowsAreClassifiedUntilTheVerdictIsConclusive() throws Exception {
        String lastOnly = FILLER + "idiot";
        long windows = PromptWindows.of(lastOnly).count();
        assertEquals(400, onRequest(BLOCK, lastOnly).interruption().statusCode());
        // With the keyword at the very end, the verdict settles only on the last window, so every
        // window is classified.
        assertEquals(windows, classified);

        classified = 0;
        assertEquals(400, onRequest(BLOCK, "idiot " + FILLER).interruption().statusCode());
        // With the keyword at the start, the first window already makes the verdict conclusive,
        // and no further window is classified.
        assertEquals(1, classified);
    }

    @Test
    void missingResourceIsAServerError() throws Exception {
        // Renaming the resource in the configuration leaves "model" registered but "absent"
        // unresolved, which reaches the 500 path whose message names the missing resource.
        ExecutionFailure failure = onRequest(BLOCK.replace("\"model\"", "\"absent\""), "Hello").interruption();
        assertEquals(500, failure.statusCode());
        assertTrue(failure.message().contains("absent"), failure.message());
    }
}
