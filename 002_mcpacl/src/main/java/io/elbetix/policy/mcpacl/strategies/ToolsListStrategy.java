/*
 * Lets tools/list through and registers a response filter that removes from result.tools each tool
 * whose name is not authorized as a TOOLS_LIST action.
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

public class ToolsListStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(ToolsListStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        // Each tool name is checked when the response is processed; tools without a name remain,
        // and the result also goes through caller restriction.
        addListFilterOnResponse(mcpAclPolicy, ctx, "tools", "name", name ->
            configuration.isAuthorized(Action.create(McpMethod.TOOLS_LIST, name), ctx)
        );
        return Result.empty();
    }
}
