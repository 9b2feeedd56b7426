package com.graviteesource.common.mcp.spec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.graviteesource.common.mcp.model.JsonRpcResponse;
import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import java.util.Map;

/**
 * Stand-in for the MCP library's check of which methods each protocol revision can carry.
 */
public final class McpVersionSupport {

    private static final int UNSUPPORTED_PROTOCOL_VERSION = -32022;

    private McpVersionSupport() {
    }

    /**
     * Refuses a revision this library does not know, and {@code resources/subscribe} on the
     * stateless revision, which replaced it with {@code subscriptions/listen}. A null version
     * passes.
     */
    public static void requireBuildable(String method, McpProtocolVersion version) throws UnsupportedProtocolVersionException {
        if (version == null) {
            return;
        }
        if (!version.isSupported()) {
            throw new UnsupportedProtocolVersionException("Unsupported protocol version: " + version.revision());
        }
        if (McpProtocolVersion.V2026_07_28.equals(version) && "resources/subscribe".equals(method)) {
            throw new UnsupportedProtocolVersionException(
                "Method resources/subscribe is not available in protocol version " + version.revision() + "; use subscriptions/listen"
            );
        }
    }

    /** The text of a JSON-RPC error response with code -32022 and the supported revisions as data. */
    public static String unsupportedVersionErrorJson(Object id, UnsupportedProtocolVersionException exception) {
        JsonRpcResponse.JsonRpcError error = new JsonRpcResponse.JsonRpcError(
            UNSUPPORTED_PROTOCOL_VERSION,
            exception.getMessage(),
            Map.of("supported", McpProtocolVersion.SUPPORTED)
        );
        try {
            return ElbetixCommonMcpUtils.mcpJsonMapper.writeValueAsString(new JsonRpcResponse("2.0", id, null, error));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
