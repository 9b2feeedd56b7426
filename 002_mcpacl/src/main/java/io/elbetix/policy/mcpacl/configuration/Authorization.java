/*
 * Holds one rule: an optional EL condition plus a list of authorized features, where an action is
 * authorized when the condition holds and at least one feature matches it. Condition results are
 * kept in a cache stored on the execution context and keyed by the condition text. Expression
 * errors and any exception raised while matching end as unauthorized, not as a failed request.
 */
package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.el.exceptions.ExpressionEvaluationException;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.api.cache.CacheConfiguration;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.node.plugin.cache.common.InMemoryCache;
import io.elbetix.policy.mcpacl.action.Action;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;

/**
 * An authorization rule of the mcp-acl policy configuration.
 *
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Authorization {

    private static final Logger log = NodeLoggerFactory.getLogger(Authorization.class);

    /**
     * Name of the context attribute holding the condition cache; every Authorization checked on
     * the same context shares it.
     */
    public static final String ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE = "internal_acl_authorization_cache";
    public static final int AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS = 60000;

    private String condition;

    private List<AuthorizedFeature> authorizedFeatures;

    private boolean isApplicable(HttpPlainExecutionContext ctx) {
        // With no condition the rule always applies, and no cache is created.
        if (getCondition() == null || getCondition().isEmpty()) {
            return true;
        }

        InMemoryCache<String, Boolean> cache = ctx.getInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE);

        // The first check on a context creates the cache, with a random suffix so each cache name
        // is distinct.
        if (cache == null) {
            cache = new InMemoryCache<>(
                ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE + '_' + UUID.randomUUID(),
                CacheConfiguration.builder().timeToLiveInMs(AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS).build()
            );
            // The cache is not closed explicitly; it is left to the GC.
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE, cache);
        }

        // Keyed by condition text, so two rules with identical conditions share one result.
        return cache.computeIfAbsent(getCondition(), condition -> {
            try {
                Boolean shouldApplyACL = ctx.getTemplateEngine().evalNow(condition, Boolean.class);
                // A null result counts as false.
                return Boolean.TRUE.equals(shouldApplyACL);
            } catch (ExpressionEvaluationException e) {
                ctx
                    .withLogger(log)
                    .warn("Invalid expression for {}. Considering action as unauthorized", condition, e);
                return false;
            }
        });
    }

    protected boolean isAuthorized(Action action, HttpPlainExecutionContext ctx) {
        // no authorized features then no authorization
        if (authorizedFeatures == null || authorizedFeatures.isEmpty()) {
            // A rule with no features authorizes nothing.
            return false;
        }
        try {
            // isApplicable runs before each feature; once the condition is false, no feature's
            // matching is ever called.
            return authorizedFeatures.stream()
                    .anyMatch(authorizedFeature -> isApplicable(ctx) && authorizedFeature.isAuthorized(action, ctx));
        } catch (Exception e) {
            // For example, the IllegalArgumentException from ActionFilter.matches when the method
            // matches but patternType is null lands here and denies.
            ctx.withLogger(log).warn("Unable to evaluate authorization for {}. Considering action as unauthorized", action.mcpMethod(), e);
            return false;
        }
    }
}
