/*
 * Lets prompts/list through and registers a response filter that drops from result.prompts every
 * prompt whose name is not authorized as a PROMPTS_LIST action.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.model.JsonRpcRequest;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;

import org.slf4j.Logger;

public class PromptsListStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(PromptsListStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        // The predicate is evaluated later, when the response arrives, against the same ctx;
        // prompts without a name are kept by the filter.
        addListFilterOnResponse(mcpAclPolicy, ctx, "prompts", "name", name ->
            configuration.isAuthorized(Action.create(McpMethod.PROMPTS_LIST, name), ctx)
        );
        return Result.empty();
    }
}
