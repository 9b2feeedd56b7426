package com.graviteesource.common.mcp.spec;

/**
 * Stand-in for the MCP library's refusal of a request that its protocol revision can't carry.
 */
public class UnsupportedProtocolVersionException extends Exception {

    public UnsupportedProtocolVersionException(String message) {
        super(message);
    }
}
