package com.graviteesource.common.mcp.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the MCP library's JSON-RPC request: a method call, with an id when an answer is
 * awaited.
 */
public record JsonRpcRequest(String jsonrpc, Object id, String method, JsonNode params) {
}
