/*
 * Gates MCP JSON-RPC calls by parsing each request body as an MCP client request and handing known
 * methods to the strategy held by their McpMethod entry, which checks them against the configured
 * authorizations. A body with no parsed request, or a method with no entry or no strategy, goes
 * through unchanged. Before a strategy runs, the request's protocol revision must be buildable for
 * that method, or the body is replaced by a JSON-RPC error. A strategy result that carries a
 * JSON-RPC response ends the request through interrupt, whose HTTP status comes from errorStatus;
 * a result without one lets the original body continue.
 */
package io.elbetix.policy.mcpacl;

import com.graviteesource.common.mcp.model.JsonRpcRequest;
import com.graviteesource.common.mcp.model.JsonRpcResponse;
import com.graviteesource.common.mcp.model.ParseMcpRequest;
import com.graviteesource.common.mcp.spec.McpProtocolVersion;
import com.graviteesource.common.mcp.spec.McpVersionSupport;
import com.graviteesource.common.mcp.spec.UnsupportedProtocolVersionException;
import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.elbetix.policy.mcpacl.strategies.Strategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * The MCP ACL policy.
 */
public class McpAclPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(McpAclPolicy.class);

    /**
     * Key set on every ExecutionFailure this policy raises, both for unsupported revisions and for
     * strategy responses.
     */
    public static final String MCP_ACL_POLICY_INTERRUPT = "MCP_ACL_POLICY_INTERRUPT";

    /**
     * Handed unchanged to each strategy's apply, together with this policy instance and the
     * request.
     */
    McpAclPolicyConfiguration configuration;

    public McpAclPolicy(McpAclPolicyConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "mcp-acl";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // The lambda yields either the same body, to forward it, or the Maybe from
        // interruptBodyWith; when the body Maybe is empty it never runs.
        return ctx.request().onBody(bodyMaybe -> bodyMaybe.flatMap(body -> {
            final ParseMcpRequest parseMcpRequest = ElbetixCommonMcpUtils.parseMcpClientRequest(body.toString(StandardCharsets.UTF_8));

            // A null request means the body did not parse as an MCP client request, so no ACL
            // check applies.
            if (parseMcpRequest.request() == null) {
                ctx.withLogger(log).debug("No MCP Request found in the body.");
                return Maybe.just(body);
            }

            final JsonRpcRequest request = parseMcpRequest.request();
            // Lookup ignores case; an unknown method gives null and falls through to the final
            // pass-through.
            final var mcpMethod = McpMethod.getByName(request.method());

            if (mcpMethod != null && mcpMethod.getStrategy() != null) {
                // Fail closed on a revision the strategies do not implement.
                final McpProtocolVersion version = Strategy.requestVersion(ctx);
                try {
                    McpVersionSupport.requireBuildable(request.method(), version);
                } catch (UnsupportedProtocolVersionException unsupported) {
                    ctx.withLogger(log).debug("MCP Request uses a revision the ACL Policy does not implement: {}", unsupported.getMessage());
                    // Code -32022 maps to HTTP 400 on a per-request-negotiation revision and 200
                    // otherwise; the error JSON is built for this request's id.
                    return interrupt(ctx, -32022, McpVersionSupport.unsupportedVersionErrorJson(request.id(), unsupported));
                }
                ctx.withLogger(log).debug("Applying MCP Method Strategy: {}", mcpMethod.getMethodName());
                final Strategy.Result result = mcpMethod.getStrategy().apply(this, ctx, configuration, request);

                // Any response the strategy returns replaces the upstream call; a null response
                // means the request may proceed.
                if (result.jsonrpcResponse() != null) {
                    ctx.withLogger(log).debug("MCP Request will be interrupted by the ACL Policy.");
                    try {
                        final String jsonrpcResponseString = ElbetixCommonMcpUtils.mcpJsonMapper.writeValueAsString(result.jsonrpcResponse());
                        // On a per-request-negotiation revision, surface the denial as an HTTP
                        // error, not an HTTP-200 JSON-RPC result.
                        final JsonRpcResponse.JsonRpcError error = result.jsonrpcResponse().error();
                        // A response with no error or no code uses 0, which errorStatus maps to
                        // 200; for example, error code -32601 on a per-request-negotiation
                        // revision becomes 404.
                        final int code = error != null && error.code() != null ? error.code().intValue() : 0;
                        return interrupt(ctx, code, jsonrpcResponseString);
                    } catch (IOException e) {
                        ctx.withLogger(log).error("Error while serializing the MCP Response for {}.", this.getClass().getSimpleName(), e);
                        // A serialization failure ends the body Maybe with an error instead of an
                        // interruption.
                        return Maybe.error(new RuntimeException(e));
                    }
                }

                ctx.withLogger(log).debug("MCP Request is authorized by the ACL Policy.");
                return Maybe.just(body);
            }

            ctx.withLogger(log).debug("No strategy found for MCP Method: {}", request.method());
            return Maybe.just(body);
        }));
    }

    /**
     * Interrupts the request with {@code jsonrpcResponseString} (a serialized {@link
     * JsonRpcResponse}). The HTTP status is derived from the request's protocol version and
     * {@code jsonrpcErrorCode} via {@link #errorStatus}.
     */
    private static Maybe<Buffer> interrupt(final HttpPlainExecutionContext ctx, final int jsonrpcErrorCode, final String jsonrpcResponseString) {
        // Both callers reach this point, so the status always comes from the request's version
        // through errorStatus, and the JSON text is sent as the failure message.
        return ctx.interruptBodyWith(
            new ExecutionFailure()
                .statusCode(errorStatus(Strategy.requestVersion(ctx), jsonrpcErrorCode))
                .message(jsonrpcResponseString)
                .key(MCP_ACL_POLICY_INTERRUPT)
                .contentType("application/json")
        );
    }

    /**
     * Maps the MCP JSON-RPC error code to the HTTP status of a per-request-negotiation
     * revision. Other revisions always get HTTP 200.
     */
    static int errorStatus(final McpProtocolVersion version, final int jsonrpcErrorCode) {
        // For example, errorStatus(null, -32601) returns 200, so the JSON-RPC error alone reports
        // the failure.
        if (version == null || !version.carriesPerRequestMetadata()) {
            return 200;
        }
        // Traced: -32601 gives 404, -32020 to -32022 give 400, and anything else, including the
        // fallback 0, gives 200.
        return switch (jsonrpcErrorCode) {
            case -32601 -> 404;
            case -32022, -32021, -32020 -> 400;
            default -> 200;
        };
    }
}
