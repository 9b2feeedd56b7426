package com.graviteesource.common.mcp.spec;

import java.util.List;

/**
 * Stand-in for the MCP library's protocol revision, as named by its date (the value of the
 * {@code MCP-Protocol-Version} header). A revision this library does not know is still a value,
 * so that callers can refuse it.
 */
public record McpProtocolVersion(String revision) {

    /** The stateless revision: each request carries its version, and cacheable results carry cache metadata. */
    public static final McpProtocolVersion V2026_07_28 = new McpProtocolVersion("2026-07-28");

    static final List<String> SUPPORTED = List.of("2024-11-05", "2025-03-26", "2025-06-18", "2025-11-25", V2026_07_28.revision());

    /** Null gives null; a revision's text gives that revision. */
    public static McpProtocolVersion fromAttribute(Object attribute) {
        if (attribute == null || attribute instanceof McpProtocolVersion) {
            return (McpProtocolVersion) attribute;
        }
        return new McpProtocolVersion(attribute.toString().trim());
    }

    public boolean carriesPerRequestMetadata() {
        return equals(V2026_07_28);
    }

    public boolean requiresCacheMetadata() {
        return equals(V2026_07_28);
    }

    boolean isSupported() {
        return SUPPORTED.contains(revision);
    }
}
