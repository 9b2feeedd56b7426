/*
 * Authorizes a tools/call by the tool name in its params as a TOOLS_CALL action; a denied call is
 * answered with a JSON-RPC error through the Result, and an allowed one passes with no response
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

public class ToolsCallStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(ToolsCallStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        Optional<String> target = param(request, "name");
        // A call with no name is not checked and continues.
        if (target.isEmpty()) {
            ctx.withLogger(log).debug("No name found in the tools/call request.");
            return Result.empty();
        }
        String value = target.get();
        if (!configuration.isAuthorized(Action.create(McpMethod.TOOLS_CALL, value), ctx)) {
            ctx.withLogger(log).debug("Call to tool '{}' is not authorized. Blocking the request.", value);
            // -32602 is the JSON-RPC invalid-params code; the message quotes the tool name.
            return Result.interruptWithResponse(
                ElbetixCommonMcpUtils.generateRcpResponseError(request, -32602, new Exception("Call tool '" + value + "' is not authorized."))
            );
        }
        ctx.withLogger(log).debug("Call to tool '{}' is authorized.", value);
        // Tool results are not filtered; authorization applies only to the call itself.
        return Result.empty();
    }
}
