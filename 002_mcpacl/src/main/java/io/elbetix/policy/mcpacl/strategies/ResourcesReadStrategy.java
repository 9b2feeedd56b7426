/*
 * Authorizes a resources/read by the uri in its params as a RESOURCES_READ action. A denial ends
 * the call with a JSON-RPC error, while an allowed read continues and may get a response action
 * that restricts the result to its caller.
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

public class ResourcesReadStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(ResourcesReadStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        Optional<String> target = param(request, "uri");
        // A read without a uri is neither blocked nor given a response action.
        if (target.isEmpty()) {
            ctx.withLogger(log).debug("No uri found in the resources/read request.");
            return Result.empty();
        }
        String value = target.get();
        if (!configuration.isAuthorized(Action.create(McpMethod.RESOURCES_READ, value), ctx)) {
            ctx.withLogger(log).debug("Read of resource '{}' is not authorized. Blocking the request.", value);
            // -32602 is the JSON-RPC invalid-params code; the message names the denied uri.
            return Result.interruptWithResponse(
                ElbetixCommonMcpUtils.generateRcpResponseError(
                    request,
                    -32602,
                    new Exception("Read of resource '" + value + "' is not authorized.")
                )
            );
        }
        ctx.withLogger(log).debug("Read of resource '{}' is authorized.", value);
        // Registered only after authorization passes; for versions that do not require cache
        // metadata this adds nothing.
        addRestrictToCallerOnResponse(mcpAclPolicy, ctx);
        return Result.empty();
    }
}
