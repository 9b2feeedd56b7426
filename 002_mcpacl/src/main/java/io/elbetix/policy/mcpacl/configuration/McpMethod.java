/*
 * Maps each MCP method name the ACL handles to one Strategy instance, created once when the enum
 * is initialized and then shared by every request. getByName turns a JSON-RPC method string into
 * its constant.
 */
package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.policy.mcpacl.strategies.PromptsGetStrategy;
import io.elbetix.policy.mcpacl.strategies.PromptsListStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesListStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesReadStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesSubscribeStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesTemplatesListStrategy;
import io.elbetix.policy.mcpacl.strategies.Strategy;
import io.elbetix.policy.mcpacl.strategies.ToolsCallStrategy;
import io.elbetix.policy.mcpacl.strategies.ToolsListStrategy;

import java.util.function.Supplier;

import lombok.Getter;

@Getter
public enum McpMethod {
    TOOLS_LIST("tools/list", ToolsListStrategy::new),
    TOOLS_CALL("tools/call", ToolsCallStrategy::new),

    PROMPTS_LIST("prompts/list", PromptsListStrategy::new),
    PROMPTS_GET("prompts/get", PromptsGetStrategy::new),

    RESOURCES_LIST("resources/list", ResourcesListStrategy::new),
    RESOURCES_READ("resources/read", ResourcesReadStrategy::new),
    RESOURCES_TEMPLATES_LIST("resources/templates/list", ResourcesTemplatesListStrategy::new),
    RESOURCES_SUBSCRIBE("resources/subscribe", ResourcesSubscribeStrategy::new);

    private final String methodName;
    private final Strategy strategy;

    McpMethod(String methodName, Supplier<Strategy> strategyFactory) {
        this.methodName = methodName;
        // A null factory leaves the strategy null, which the policy treats as having no strategy
        // and passes the request through.
        this.strategy = strategyFactory == null ? null : strategyFactory.get();
    }

    /**
     * Scans the constants in declaration order ignoring case, so "Tools/List" returns TOOLS_LIST;
     * a null or unknown name returns null.
     */
    public static McpMethod getByName(String method) {
        for (McpMethod mcpMethod : McpMethod.values()) {
            if (mcpMethod.getMethodName().equalsIgnoreCase(method)) {
                return mcpMethod;
            }
        }
        return null;
    }
}
