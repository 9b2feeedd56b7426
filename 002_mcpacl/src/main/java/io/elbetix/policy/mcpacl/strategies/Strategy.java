/*
 * Contract for per-method MCP ACL checks: apply inspects one JSON-RPC request and returns a Result
 * that may carry a response to interrupt with, and requestVersion gives strategies the protocol
 * version recorded for the request.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.model.JsonRpcRequest;
import com.graviteesource.common.mcp.model.JsonRpcResponse;
import com.graviteesource.common.mcp.spec.McpProtocolVersion;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;

public interface Strategy {
    Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    );

    /**
     * empty() holds a null response, while interruptWithResponse holds the reply to answer the
     * request with.
     */
    record Result(JsonRpcResponse jsonrpcResponse) {
        public static Result empty() {
            return new Result(null);
        }

        public static Result interruptWithResponse(final JsonRpcResponse jsonrpcResponse) {
            return new Result(jsonrpcResponse);
        }
    }

    /** Protocol version of the current request, read from an internal attribute. */
    static McpProtocolVersion requestVersion(final HttpPlainExecutionContext ctx) {
        // The version is looked up under the internal attribute mcp.protocol.version;
        // addRestrictToCallerOnResponse treats a null result as no version.
        return McpProtocolVersion.fromAttribute(ctx.getInternalAttribute("mcp.protocol.version"));
    }
}
