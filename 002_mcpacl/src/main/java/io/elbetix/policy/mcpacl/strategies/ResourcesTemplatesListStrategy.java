/*
 * Lets resources/templates/list through and filters result.resourceTemplates so only templates
 * whose uriTemplate is authorized as a RESOURCES_TEMPLATES_LIST action remain.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.model.JsonRpcRequest;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;

import org.slf4j.Logger;

public class ResourcesTemplatesListStrategy extends AbstractStrategy {

    private static final Logger log = NodeLoggerFactory.getLogger(ResourcesTemplatesListStrategy.class);

    @Override
    public Result apply(
        final McpAclPolicy mcpAclPolicy,
        final HttpPlainExecutionContext ctx,
        final McpAclPolicyConfiguration configuration,
        final JsonRpcRequest request
    ) {
        // The uriTemplate string is checked as given, not expanded; templates without a
        // uriTemplate are kept, and the array is left as sent when none is denied.
        addListFilterOnResponse(mcpAclPolicy, ctx, "resourceTemplates", "uriTemplate", name ->
            configuration.isAuthorized(Action.create(McpMethod.RESOURCES_TEMPLATES_LIST, name), ctx)
        );
        return Result.empty();
    }
}
