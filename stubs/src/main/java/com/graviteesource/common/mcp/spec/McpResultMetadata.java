package com.graviteesource.common.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the MCP library's cache metadata of results.
 */
public final class McpResultMetadata {

    private McpResultMetadata() {
    }

    /**
     * On a revision that requires cache metadata, scopes {@code result} to its caller. Says
     * whether it changed the result.
     */
    public static boolean restrictToCaller(McpProtocolVersion version, ObjectNode result) {
        if (version == null || !version.requiresCacheMetadata() || "private".equals(result.path("cacheScope").asText(null))) {
            return false;
        }
        result.put("cacheScope", "private");
        return true;
    }
}
