/*
 * Lets resources/list through and filters the reply: each entry of result.resources stays only if
 * its uri is authorized as a RESOURCES_LIST action.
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

public class ResourcesListStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(ResourcesListStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        // The key field is uri, not name; the lambda parameter called name receives each
        // resource's uri, and entries lacking a uri stay in the list.
        addListFilterOnResponse(mcpAclPolicy, ctx, "resources", "uri", name ->
            configuration.isAuthorized(Action.create(McpMethod.RESOURCES_LIST, name), ctx)
        );
        return Result.empty();
    }
}
