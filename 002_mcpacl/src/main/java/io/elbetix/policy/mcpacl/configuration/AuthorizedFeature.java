package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.el.exceptions.ExpressionEvaluationException;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.api.cache.CacheConfiguration;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.node.plugin.cache.common.InMemoryCache;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.action.ActionFilter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AuthorizedFeature {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthorizedFeature.class);

    public static final String ATTR_INTERNAL_ACL_PATTERN_CACHE = "internal_acl_pattern_cache";

    public static final String ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE = "internal_acl_action_filter_cache";
    public static final int PATTERN_CACHE_TIME_TO_LIVE_IN_MS = 60000;
    /**
     * Filters expire after 5 idle minutes, while evaluated patterns expire 60 s after they are
     * written.
     */
    public static final int ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES = 5;

    private PatternType patternType;

    private String patternValue;

    private List<McpMethod> methods;

    protected boolean isAuthorized(Action action, HttpPlainExecutionContext ctx) {
        // The match runs on a filter built from the pattern after EL evaluation, not from the raw
        // configured text.
        return getActionFilter(ctx).matches(action);
    }

    protected ActionFilter getActionFilter(HttpPlainExecutionContext ctx) {
        // We need to evaluate the pattern once per policy invocation because it can change depending on the request (EL)
        String evaluatedPattern = getEvaluatedPattern(ctx);

        // Use an intermediate cache to avoid creating a new action filter each time

        InMemoryCache<List<Object>, ActionFilter> cache = ctx.getInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE);

        if (cache == null) {
            cache = new InMemoryCache<>(
                ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE + '_' + UUID.randomUUID(),
                CacheConfiguration.builder().timeToIdleInMs(Duration.ofMinutes(ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES).toMillis()).build()
            );
            // The cache is not closed explicitly; it is left to the GC.
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE, cache);
        }

        // The key pairs this instance, which declares no equals or hashCode, with the evaluated
        // pattern and compares both, so each feature and pattern pair reuses a single filter.
        return cache.computeIfAbsent(Arrays.asList(this, evaluatedPattern),
                key -> new ActionFilter(methods, evaluatedPattern, patternType)
        );
    }

    private String getEvaluatedPattern(HttpPlainExecutionContext ctx) {
        // A null pattern yields a null evaluated pattern, which ActionFilter accepts only with ANY
        // or a null type.
        if (patternValue == null) {
            return null;
        }

        // The cache is keyed by the raw pattern text, so features that share a pattern share its
        // evaluation.
        InMemoryCache<String, String> cache = ctx.getInternalAttribute(ATTR_INTERNAL_ACL_PATTERN_CACHE);

        if (cache == null) {
            cache = new InMemoryCache<>(
                    ATTR_INTERNAL_ACL_PATTERN_CACHE + '_' + UUID.randomUUID(),
                    CacheConfiguration.builder().timeToLiveInMs(PATTERN_CACHE_TIME_TO_LIVE_IN_MS).build()
            );
            // The cache is not closed explicitly; it is left to the GC.
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_PATTERN_CACHE, cache);
        }

        return cache.computeIfAbsent(patternValue, pattern -> {
            try {
                return ctx.getTemplateEngine().evalNow(pattern, String.class);
            } catch (ExpressionEvaluationException e) {
                ctx
                        .withLogger(log)
                        .warn("Invalid expression for {}. Using the pattern as is.", pattern, e);
                // On an EL error the raw text is used as the pattern, not an empty one.
                return pattern;
            }
        });
    }
}
