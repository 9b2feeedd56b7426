package com.graviteesource.common.mcp.model;

/**
 * Stand-in for the MCP library's parse outcome: the client request a body holds, or null.
 */
public record ParseMcpRequest(JsonRpcRequest request) {
}
