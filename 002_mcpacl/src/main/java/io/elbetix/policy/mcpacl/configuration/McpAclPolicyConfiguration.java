package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.action.Action;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The mcp-acl policy configuration, as the gateway reads it from the policy's JSON.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class McpAclPolicyConfiguration {

    private List<Authorization> authorizations;

    public boolean isAuthorized(Action action, HttpPlainExecutionContext ctx) {
        // An action is allowed when any rule allows it, so no rules allow nothing.
        return authorizations != null && authorizations.stream().anyMatch(authorization -> authorization.isAuthorized(action, ctx));
    }
}
