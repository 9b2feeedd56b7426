package com.graviteesource.common.mcp.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.graviteesource.common.mcp.model.JsonRpcRequest;
import com.graviteesource.common.mcp.model.JsonRpcResponse;
import com.graviteesource.common.mcp.model.ParseMcpRequest;

import java.util.Optional;

/**
 * Stand-in for the MCP library's JSON-RPC helpers.
 */
public final class ElbetixCommonMcpUtils {

    public static final ObjectMapper mcpJsonMapper = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private ElbetixCommonMcpUtils() {
    }

    /**
     * The request a client sent: a JSON-RPC object with a method and an id. Anything else (not
     * JSON, a response, a notification, a batch) gives a parse whose request is null.
     */
    public static ParseMcpRequest parseMcpClientRequest(String body) {
        try {
            JsonNode node = mcpJsonMapper.readTree(body);
            if (node == null || !node.isObject() || !node.path("method").isTextual() || !node.hasNonNull("id")) {
                return new ParseMcpRequest(null);
            }
            return new ParseMcpRequest(mcpJsonMapper.treeToValue(node, JsonRpcRequest.class));
        } catch (JsonProcessingException e) {
            return new ParseMcpRequest(null);
        }
    }

    /** The text of {@code params.<field>}; empty when absent or not text. */
    public static Optional<String> paramText(JsonRpcRequest request, String field) {
        if (request.params() == null || !request.params().path(field).isTextual()) {
            return Optional.empty();
        }
        return Optional.of(request.params().get(field).asText());
    }

    /** A JSON-RPC error response to {@code request}, with {@code code} and the exception's message. */
    public static JsonRpcResponse generateRcpResponseError(JsonRpcRequest request, int code, Exception exception) {
        return new JsonRpcResponse("2.0", request.id(), null, new JsonRpcResponse.JsonRpcError(code, exception.getMessage(), null));
    }
}
