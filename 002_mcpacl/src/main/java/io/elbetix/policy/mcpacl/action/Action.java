package io.elbetix.policy.mcpacl.action;

import io.elbetix.policy.mcpacl.configuration.McpMethod;

/**
 * An MCP action a caller asks for: a method on a named tool, prompt or resource.
 */
public record Action(McpMethod mcpMethod, String name) {

    public static Action create(McpMethod mcpMethod, String name) {
        return new Action(mcpMethod, name);
    }
}
