/*
 * Checks a prompts/get call against the ACL before it goes on: the prompt name from params is
 * authorized as a PROMPTS_GET action, and a denied call is answered at once with a JSON-RPC error
 * carried in the Result.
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

public class PromptsGetStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(PromptsGetStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        Optional<String> target = param(request, "name");
        // A request without a name is not judged here and continues unchanged.
        if (target.isEmpty()) {
            ctx.withLogger(log).debug("No name found in the prompts/get request.");
            return Result.empty();
        }
        String value = target.get();
        if (!configuration.isAuthorized(Action.create(McpMethod.PROMPTS_GET, value), ctx)) {
            ctx.withLogger(log).debug("Call to prompt '{}' is not authorized. Blocking the request.", value);
            // -32602 is the JSON-RPC invalid-params code; the denial message names the requested
            // prompt.
            return Result.interruptWithResponse(
                ElbetixCommonMcpUtils.generateRcpResponseError(
                    request,
                    -32602,
                    new Exception("Call prompt '" + value + "' is not authorized.")
                )
            );
        }
        ctx.withLogger(log).debug("Call to prompt '{}' is authorized.", value);
        // An authorized call registers no response action, so the prompt content comes back
        // unfiltered.
        return Result.empty();
    }
}
