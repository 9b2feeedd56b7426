/*
 * Shared helpers for the MCP access-control strategies: reading request parameters and registering
 * response actions that rewrite the JSON-RPC reply. The two list and restrict helpers read the
 * request's protocol version while the request is handled. They then hand a body rewriter to
 * addActionOnResponse, which runs it later on either a plain JSON body or each SSE message frame.
 * A rewriter returns an empty Optional to mean "leave the payload unchanged", so a parse failure
 * or a no-op passes the upstream bytes through. Subclasses call these helpers from apply before
 * returning their Result.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.graviteesource.common.mcp.model.JsonRpcRequest;
import com.graviteesource.common.mcp.spec.McpProtocolVersion;
import com.graviteesource.common.mcp.spec.McpResultMetadata;
import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.common.sse.ChunkToSseEvent;
import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.mcpacl.McpAclPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;

public abstract class AbstractStrategy implements Strategy {

    private static final Logger log = NodeLoggerFactory.getLogger(AbstractStrategy.class);

    /**
     * SSE event name whose data is rewritten; frames with no event name are rewritten too, since
     * SSE treats an unnamed event as a message.
     */
    private static final String MESSAGE_EVENT_TYPE = "message";

    /** Reads a string parameter of the request by name. */
    protected Optional<String> param(final JsonRpcRequest request, final String field) {
        return ElbetixCommonMcpUtils.paramText(request, field);
    }

    /** Behaviour on response: filter a collection (tools/list, prompts/list, resources/list). */
    protected void addListFilterOnResponse(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final String arrayField,
        final String keyField,
        final Predicate<String> authorized
    ) {
        // The version is read now, while the request is handled, and captured by the lambda so the
        // later response rewrite uses this request's version.
        McpProtocolVersion version = Strategy.requestVersion(ctx);
        addActionOnResponse(mcpAclPolicy, ctx, body -> filterResultArray(body, arrayField, keyField, authorized, version));
    }

    /** Behaviour on response: restrict a resource response to its caller (resources/read). */
    protected void addRestrictToCallerOnResponse(final McpAclPolicy mcpAclPolicy, final HttpPlainExecutionContext ctx) {
        McpProtocolVersion version = Strategy.requestVersion(ctx);
        // With no known version, or a version that does not require cache metadata, no response
        // action is registered, so the resources/read reply passes through untouched.
        if (version == null || !version.requiresCacheMetadata()) {
            return;
        }
        addActionOnResponse(mcpAclPolicy, ctx, body -> restrictResultToCaller(body, version));
    }

    /** Removes from {@code result.<arrayField>} the entries whose {@code keyField} is not authorized. */
    static Optional<String> filterResultArray(
        final Buffer body,
        final String arrayField,
        final String keyField,
        final Predicate<String> authorized,
        final McpProtocolVersion version
    ) {
        try {
            JsonNode root = ElbetixCommonMcpUtils.mcpJsonMapper.readTree(body.toString(StandardCharsets.UTF_8));
            // Only a response whose result is an object holding an array under arrayField is
            // filtered; an error response or a missing or non-array field yields empty, leaving
            // the body as sent.
            if (!(root.path("result") instanceof ObjectNode result) || !(result.path(arrayField) instanceof ArrayNode entries)) {
                return Optional.empty();
            }
            ArrayNode kept = ElbetixCommonMcpUtils.mcpJsonMapper.createArrayNode();
            boolean removed = false;
            // Example: entries [{name:a},{name:b},{}] with only a authorized keep [{name:a},{}]
            // and set removed; asText(null) gives null for a missing or JSON-null key, which is
            // how keyless entries reach the kept branch.
            for (JsonNode entry : entries) {
                String key = entry.path(keyField).asText(null);
                // Entries without a key are kept as they are
                if (key != null && !authorized.test(key)) {
                    removed = true;
                    continue;
                }
                kept.add(entry);
            }
            // The array is replaced only when something was dropped, so an all-authorized list
            // keeps its original node.
            if (removed) {
                result.set(arrayField, kept);
            }
            // Caller restriction runs whether or not entries were removed, and the body is
            // re-serialised when either step changed the result.
            boolean restricted = McpResultMetadata.restrictToCaller(version, result);
            if (!removed && !restricted) {
                return Optional.empty();
            }
            return Optional.of(ElbetixCommonMcpUtils.mcpJsonMapper.writeValueAsString(root));
        } catch (IOException e) {
            log.error("Error while filtering '{}' in the MCP response; leaving it untouched.", arrayField, e);
            return Optional.empty();
        }
    }

    /** Restricts the {@code result} of the response to its caller. */
    static Optional<String> restrictResultToCaller(final Buffer body, final McpProtocolVersion version) {
        try {
            JsonNode root = ElbetixCommonMcpUtils.mcpJsonMapper.readTree(body.toString(StandardCharsets.UTF_8));
            // Re-serialises only when restrictToCaller returns true for the result object;
            // otherwise the body is left as it arrived.
            if (!(root.path("result") instanceof ObjectNode result) || !McpResultMetadata.restrictToCaller(version, result)) {
                return Optional.empty();
            }
            return Optional.of(ElbetixCommonMcpUtils.mcpJsonMapper.writeValueAsString(root));
        } catch (IOException e) {
            log.error("Error while restricting the MCP response to its caller; leaving it untouched.", e);
            return Optional.empty();
        }
    }

    /** Registers an action on the response which rewrites the JSON-RPC body (plain JSON or SSE frame). */
    private void addActionOnResponse(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final Function<Buffer, Optional<String>> rewriter
    ) {
        ctx.withLogger(log).debug("MCP Request {} is adding an action on the MCP Response.", this.getClass().getSimpleName());
        // The lambda runs in the response phase, after the request strategy has returned; the
        // rewriter closure carries whatever the caller captured then.
        ctx.addActionOnResponse(mcpAclPolicy, policyChainExecutionContext -> {
            ctx.withLogger(log).debug("MCP Response is being processed by the MCP Request {}.", this.getClass().getSimpleName());
            // The content type is read from the outer context's response headers.
            Optional<String> contentType = Optional.ofNullable(ctx.response().headers().get("Content-Type"));
            // startsWith lets a content type with parameters, such as a charset, still count as
            // SSE; the comparison is case-sensitive.
            boolean isStreamResponse = contentType.isPresent() && contentType.get().startsWith("text/event-stream");

            if (isStreamResponse) {
                // Each SSE event is rewritten on its own data; an event whose data fails to parse
                // is kept as it arrived because the rewriter returns empty.
                return policyChainExecutionContext
                    .response()
                    .onChunks(
                        ChunkToSseEvent.onServerEvent(
                            event ->
                                event.map(
                                    serverEvent -> {
                                        // Rewrite only the JSON-RPC payloads carried by `message` frames.
                                        if (serverEvent.event() != null && !serverEvent.event().equals(MESSAGE_EVENT_TYPE)) {
                                            return serverEvent;
                                        }
                                        // Frames with null or empty data are not handed to the
                                        // JSON parser.
                                        if (serverEvent.data() == null || serverEvent.data().isEmpty()) {
                                            return serverEvent;
                                        }
                                        return rewriter
                                            .apply(Buffer.buffer(serverEvent.data()))
                                            .map(serverEvent::withData)
                                            .orElse(serverEvent);
                                    }
                                )
                        )
                    );
            }

            return policyChainExecutionContext
                .response()
                .onBody(
                    body ->
                        body.map(b -> {
                            // Content-Length is updated only when the body was rewritten, since
                            // the filtered JSON usually has a different byte length; the SSE path
                            // sets no length.
                            Optional<Buffer> modifiedBody = rewriter.apply(b).map(Buffer::buffer);
                            modifiedBody.ifPresent(mBody ->
                                policyChainExecutionContext.response().contentLength(mBody.length())
                            );
                            return modifiedBody.orElse(b);
                        })
                );
        });
    }
}
