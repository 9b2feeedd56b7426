/*
 * Drives the MCP ACL policy end to end on a plain execution context. Each test reads a JSON
 * configuration built by rule, sends a JSON-RPC request with id 7, and then runs a response
 * through the actions the request phase left behind. The tests cover calls and reads denied as
 * JSON-RPC errors, list results filtered in JSON and event-stream bodies, rule conditions, the
 * three pattern types, protocol revision handling with cache scope, and bodies the policy leaves
 * alone.
 */
package io.elbetix.policy.mcpacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each job of the policy, run as the gateway runs it: configuration read from JSON, the request
 * phase on the context, then the kept response actions.
 */
class McpAclPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One authorization holding one feature. */
    private static String rule(String condition, String methods, String patternType, String patternValue) throws Exception {
        // Feature methods are given as a comma list and split into a JSON array; condition and
        // pattern value go in as written, so an empty one becomes an empty string.
        return MAPPER.writeValueAsString(Map.of("authorizations", new Object[] {
            Map.of(
                "condition", condition,
                "authorizedFeatures", new Object[] {
                    Map.of("methods", methods.split(","), "patternType", patternType, "patternValue", patternValue)
                }
            )
        }));
    }

    private static String request(String method, String params) {
        // The fixed id 7 lets assertError check that the error answers this request.
        return "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    private static HttpPlainExecutionContext onRequest(String configuration, Map<String, String> headers, String body) throws Exception {
        HttpPlainExecutionContext ctx = new HttpPlainExecutionContext();
        ctx.request().headers().putAll(headers);
        ctx.request().body(Buffer.buffer(body));
        // The revision goes into the mcp.protocol.version internal attribute only when the header
        // is given, so tests without the header run with no revision set.
        if (headers.containsKey("MCP-Protocol-Version")) {
            ctx.setInternalAttribute("mcp.protocol.version", headers.get("MCP-Protocol-Version"));
        }
        ctx.runRequest(new McpAclPolicy(MAPPER.readValue(configuration, McpAclPolicyConfiguration.class)));
        return ctx;
    }

    /**
     * Sets the response content type and body, runs the response actions the request phase kept,
     * and returns the body they leave.
     */
    private static String onResponse(HttpPlainExecutionContext ctx, String contentType, String body) {
        ctx.response().headers().put("Content-Type", contentType);
        ctx.response().body(Buffer.buffer(body));
        ctx.runResponse();
        return ctx.response().body().toString(StandardCharsets.UTF_8);
    }

    private static boolean callAllowed(String configuration, Map<String, String> headers, String tool) throws Exception {
        return onRequest(configuration, headers, request("tools/call", "{\"name\":\"" + tool + "\"}")).interruption() == null;
    }

    /**
     * A denial is an interruption under this policy's key whose message is a JSON-RPC error
     * document answering id 7 with the given code.
     */
    private static void assertError(ExecutionFailure failure, int status, int code) throws Exception {
        assertNotNull(failure);
        assertEquals(status, failure.statusCode());
        assertEquals(McpAclPolicy.MCP_ACL_POLICY_INTERRUPT, failure.key());
        JsonNode response = MAPPER.readTree(failure.message());
        assertEquals(7, response.path("id").asInt());
        assertEquals(code, response.path("error").path("code").asInt());
    }

    /**
     * Each row holds the method, the param field, an allowed value and a denied value; resources
     * are named by uri, tools and prompts by name.
     */
    @Test
    void deniesCallsAndReadsThatNoRuleAllows() throws Exception {
        // The literal list has a space after its comma, so entries must be trimmed before
        // comparison for the uri to match.
        String configuration = rule("", "TOOLS_CALL,PROMPTS_GET,RESOURCES_READ,RESOURCES_SUBSCRIBE", "LITERAL", "allowed, file:///allowed");
        for (String[] job : new String[][] {
            { "tools/call", "name", "allowed", "denied" },
            { "prompts/get", "name", "allowed", "denied" },
            { "resources/read", "uri", "file:///allowed", "file:///denied" },
            { "resources/subscribe", "uri", "file:///allowed", "file:///denied" },
        }) {
            String allowed = request(job[0], "{\"" + job[1] + "\":\"" + job[2] + "\"}");
            HttpPlainExecutionContext ctx = onRequest(configuration, Map.of(), allowed);
            assertNull(ctx.interruption(), job[0]);
            // An allowed request is forwarded byte for byte.
            assertEquals(allowed, ctx.request().body().toString(StandardCharsets.UTF_8));

            ExecutionFailure failure = onRequest(configuration, Map.of(), request(job[0], "{\"" + job[1] + "\":\"" + job[3] + "\"}")).interruption();
            // A denial is HTTP 200 carrying JSON-RPC error -32602, and its message names the
            // refused value.
            assertError(failure, 200, -32602);
            assertTrue(failure.message().contains(job[3]), failure.message());
        }
    }

    @Test
    void filtersListResultsInJsonAndEventStreams() throws Exception {
        // Only a and c are allowed, across all four list methods.
        String configuration = rule("", "TOOLS_LIST,PROMPTS_LIST,RESOURCES_LIST,RESOURCES_TEMPLATES_LIST", "LITERAL", "a,c");
        for (String[] job : new String[][] {
            { "tools/list", "tools", "name" },
            { "prompts/list", "prompts", "name" },
            { "resources/list", "resources", "uri" },
            { "resources/templates/list", "resourceTemplates", "uriTemplate" },
        }) {
            // The entries are c, b, one without the name field, then a: b is removed, the entry
            // without the field is kept, and the order is preserved.
            String entries = "{\"%1$s\":\"c\"},{\"%1$s\":\"b\"},{\"x\":1},{\"%1$s\":\"a\"}".formatted(job[2]);
            String result = "{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"" + job[1] + "\":[" + entries + "]}}";
            String filtered = result.replace(",{\"" + job[2] + "\":\"b\"}", "");

            HttpPlainExecutionContext ctx = onRequest(configuration, Map.of(), request(job[0], "{}"));
            assertEquals(filtered, onResponse(ctx, "application/json", result), job[0]);
            // The content-length header is reset to the length of the filtered body.
            assertEquals(String.valueOf(filtered.length()), ctx.response().headers().get("content-length"));

            ctx = onRequest(configuration, Map.of(), request(job[0], "{}"));
            // Only `message` frames carry JSON-RPC payloads; others pass as they are.
            assertEquals(
                "data: " + filtered + "\n\nevent: ping\ndata: " + result + "\n\n",
                onResponse(ctx, "text/event-stream", "data: " + result + "\n\nevent: ping\ndata: " + result + "\n\n"),
                job[0]
            );
        }
    }

    @Test
    void ruleAppliesWhenItsConditionHoldsOrIsEmpty() throws Exception {
        Map<String, String> admin = Map.of("X-Role", "admin");
        // An empty condition makes the rule apply unconditionally.
        assertTrue(callAllowed(rule("", "TOOLS_CALL", "ANY", ""), Map.of(), "any"));
        assertTrue(callAllowed(rule("{#request.headers['X-Role'] == 'admin'}", "TOOLS_CALL", "ANY", ""), admin, "any"));
        assertTrue(!callAllowed(rule("{#request.headers['X-Role'] == 'admin'}", "TOOLS_CALL", "ANY", ""), Map.of("X-Role", "user"), "any"));
        // A condition that cannot be parsed does not apply, so the call is denied even for an
        // admin.
        assertTrue(!callAllowed(rule("{#request.headers['X-Role'] ==}", "TOOLS_CALL", "ANY", ""), admin, "any"));
        // A rule of other methods, or no rule at all, allows nothing.
        assertTrue(!callAllowed(rule("", "TOOLS_LIST", "ANY", ""), Map.of(), "any"));
        // With no authorizations at all, every call is denied.
        assertTrue(!callAllowed("{}", Map.of(), "any"));
    }

    @Test
    void patternTypesMatchNames() throws Exception {
        // Under LITERAL, get_* is an exact name with no wildcard, so get_order is denied; the
        // spaces around entries are trimmed.
        String literal = rule("", "TOOLS_CALL", "LITERAL", " get_user , get_*");
        assertTrue(callAllowed(literal, Map.of(), "get_user"));
        assertTrue(!callAllowed(literal, Map.of(), "get_order"));
        // A literal list of just * allows any name.
        assertTrue(callAllowed(rule("", "TOOLS_CALL", "LITERAL", "*"), Map.of(), "anything"));

        String expression = rule("", "TOOLS_CALL", "EXPRESSION", "get_*, v?.list, exact");
        assertTrue(callAllowed(expression, Map.of(), "get_order"));
        assertTrue(callAllowed(expression, Map.of(), "v2.list"));
        assertTrue(callAllowed(expression, Map.of(), "exact"));
        // ? matches exactly one character, so v10.list fails.
        assertTrue(!callAllowed(expression, Map.of(), "v10.list"));
        // The dot is a literal character, not a wildcard.
        assertTrue(!callAllowed(expression, Map.of(), "v2xlist"));
        // A pattern must match the whole name, so get_* does not match inside forget_order.
        assertTrue(!callAllowed(expression, Map.of(), "forget_order"));

        // The pattern value is an expression resolved per request, here taken from the X-Tools
        // header.
        String fromHeader = rule("", "TOOLS_CALL", "EXPRESSION", "{#request.headers['X-Tools']}");
        assertTrue(callAllowed(fromHeader, Map.of("X-Tools", "read_*"), "read_file"));
        assertTrue(!callAllowed(fromHeader, Map.of("X-Tools", "read_*"), "write_file"));
    }

    @Test
    void protocolRevisionDecidesStatusAndCacheScope() throws Exception {
        String configuration = rule("", "TOOLS_CALL,TOOLS_LIST,RESOURCES_READ,RESOURCES_SUBSCRIBE", "ANY", "");
        // 2026-07-28 is the stateless revision.
        Map<String, String> stateless = Map.of("MCP-Protocol-Version", "2026-07-28");

        // On the stateless revision, resources/subscribe is refused as HTTP 400 with -32022, even
        // though the rule allows it.
        assertError(onRequest(configuration, stateless, request("resources/subscribe", "{\"uri\":\"file:///a\"}")).interruption(), 400, -32022);
        // An unknown revision is also refused with -32022, but as HTTP 200.
        assertError(onRequest(configuration, Map.of("MCP-Protocol-Version", "2099-01-01"), request("tools/call", "{\"name\":\"a\"}")).interruption(), 200, -32022);
        // On the stateless revision, an ACL denial keeps its own code, -32602.
        assertError(onRequest(rule("", "TOOLS_CALL", "LITERAL", "b"), stateless, request("tools/call", "{\"name\":\"a\"}")).interruption(), 200, -32602);
        // Subscribe stays available on an older revision.
        assertNull(onRequest(configuration, Map.of("MCP-Protocol-Version", "2025-06-18"), request("resources/subscribe", "{\"uri\":\"file:///a\"}")).interruption());

        String list = "{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"tools\":[{\"name\":\"a\"}]}}";
        // On the stateless revision, list results gain cacheScope private at the end of the result
        // object.
        String privateList = list.replace("]}", "],\"cacheScope\":\"private\"}");
        assertEquals(privateList, onResponse(onRequest(configuration, stateless, request("tools/list", "{}")), "application/json", list));
        // Adding a space after each opening brace makes text that differs from compact JSON
        // output, so equality shows the body is left byte for byte on 2025-11-25.
        String older = list.replace("{\"", "{ \"");
        assertEquals(older, onResponse(onRequest(configuration, Map.of("MCP-Protocol-Version", "2025-11-25"), request("tools/list", "{}")), "application/json", older));

        String read = "{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"contents\":[]}}";
        String readRequest = request("resources/read", "{\"uri\":\"file:///a\"}");
        // resources/read results are scoped private on the stateless revision as well.
        assertEquals(read.replace("]}", "],\"cacheScope\":\"private\"}"), onResponse(onRequest(configuration, stateless, readRequest), "application/json", read));
        // Without a revision, no cache metadata is added.
        assertEquals(read, onResponse(onRequest(configuration, Map.of(), readRequest), "application/json", read));
    }

    @Test
    void passesOnWhatItDoesNotCheck() throws Exception {
        // The bodies are not JSON, a notification without an id, and a method the ACL does not
        // check.
        for (String body : new String[] {
            "not json",
            "{\"jsonrpc\":\"2.0\",\"method\":\"tools/call\",\"params\":{\"name\":\"a\"}}",
            request("initialize", "{}"),
        }) {
            HttpPlainExecutionContext ctx = onRequest("{}", Map.of(), body);
            assertNull(ctx.interruption(), body);
            assertEquals(body, ctx.request().body().toString(StandardCharsets.UTF_8));
            // Even with a configuration that allows nothing, the response phase leaves the tools
            // list as it is.
            assertEquals("{\"result\":{\"tools\":[{\"name\":\"a\"}]}}", onResponse(ctx, "application/json", "{\"result\":{\"tools\":[{\"name\":\"a\"}]}}"));
        }
    }
}
