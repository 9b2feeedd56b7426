package com.graviteesource.common.mcp.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the MCP library's JSON-RPC response: a result or an error, with the request's id.
 */
public record JsonRpcResponse(String jsonrpc, Object id, JsonNode result, JsonRpcError error) {

    public record JsonRpcError(Integer code, String message, Object data) {
    }
}
