/*
 * Authorizes resources/subscribe by the uri in its params as a RESOURCES_SUBSCRIBE action and
 * blocks a denied subscription with a JSON-RPC error; allowed subscriptions pass with no response
 * handling.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.model.JsonRpcRequest;
import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;

import java.util.Optional;

import org.slf4j.Logger;

public class ResourcesSubscribeStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(ResourcesSubscribeStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        Optional<String> target = param(request, "uri");
        // With no uri the request is passed on unchecked.
        if (target.isEmpty()) {
            ctx.withLogger(log).debug("No uri found in the resources/subscribe request.");
            return Result.empty();
        }
        String value = target.get();
        if (!configuration.isAuthorized(Action.create(McpMethod.RESOURCES_SUBSCRIBE, value), ctx)) {
            ctx.withLogger(log).debug("Subscription to resource '{}' is not authorized. Blocking the request.", value);
            return Result.interruptWithResponse(
                ElbetixCommonMcpUtils.generateRcpResponseError(request, -32602, new Exception("Subscription to " + value + " is not authorized."))
            );
        }
        ctx.withLogger(log).debug("Subscription to resource '{}' is authorized.", value);
        // Only the subscribe request itself is checked here; nothing is registered for its
        // response.
        return Result.empty();
    }
}
