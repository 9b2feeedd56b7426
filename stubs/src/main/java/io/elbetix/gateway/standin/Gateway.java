package io.elbetix.gateway.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;
import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.resource.ai_model.api.KeywordClassificationResource;
import io.elbetix.resource.api.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host gateway, which can't be had here: it does the host's part for one request
 * and its response, and no more. Run as {@code Gateway <api.json> <request-file> [<response-file>]}.
 * <p>
 * {@code api.json} names the policy by its plug-in id, holds its configuration and the keyword
 * model resources of the API. The request and response files are HTTP messages without a start
 * line: header lines, a blank line, the body.
 */
public final class Gateway {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Gateway() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: Gateway <api.json> <request-file> [<response-file>]");
            System.exit(2);
        }
        JsonNode api = MAPPER.readTree(Path.of(args[0]).toFile());
        HttpPolicy policy = createPolicy(api.path("policy").asText(), api.path("configuration"));

        HttpPlainExecutionContext ctx = new HttpPlainExecutionContext();
        ResourceManager resourceManager = new ResourceManager();
        api.path("resources").properties().forEach(resource -> resourceManager.register(
            resource.getKey(),
            new KeywordClassificationResource(MAPPER.convertValue(resource.getValue(), new TypeReference<Map<String, List<String>>>() {}))
        ));
        ctx.setComponent(ResourceManager.class, resourceManager);

        read(Path.of(args[1]), ctx.request());
        String protocolVersion = ctx.request().headers().get("MCP-Protocol-Version");
        if (protocolVersion != null) {
            ctx.setInternalAttribute("mcp.protocol.version", protocolVersion);
        }
        ctx.runRequest(policy);

        ExecutionFailure failure = ctx.interruption();
        if (failure != null) {
            System.out.println("Interrupted: HTTP " + failure.statusCode() + " " + failure.key());
            System.out.println(failure.message());
            return;
        }
        System.out.println("Request forwarded:");
        System.out.println(text(ctx.request().body()));
        if (args.length == 3) {
            read(Path.of(args[2]), ctx.response());
            ctx.runResponse();
            System.out.println("Response returned:");
            System.out.println(text(ctx.response().body()));
        }
    }

    /** Builds the policy whose plugin.properties has {@code id}, with its configuration read into the type its constructor takes. */
    private static HttpPolicy createPolicy(String id, JsonNode configuration) throws Exception {
        Enumeration<URL> plugins = Gateway.class.getClassLoader().getResources("plugin.properties");
        while (plugins.hasMoreElements()) {
            Properties plugin = new Properties();
            try (InputStream in = plugins.nextElement().openStream()) {
                plugin.load(in);
            }
            if (id.equals(plugin.getProperty("id"))) {
                Constructor<?> constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
                return (HttpPolicy) constructor.newInstance(MAPPER.treeToValue(configuration, constructor.getParameterTypes()[0]));
            }
        }
        throw new IllegalArgumentException("No policy plug-in with id '" + id + "' on the classpath");
    }

    private static void read(Path file, HttpPlainExecutionContext.HttpMessage message) throws IOException {
        // A leading line feed lets a file without headers start with its blank line.
        String[] headAndBody = ("\n" + Files.readString(file).replace("\r\n", "\n")).split("\n\n", 2);
        for (String line : headAndBody[0].split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                message.headers().put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if (headAndBody.length == 2) {
            message.body(Buffer.buffer(headAndBody[1]));
        }
    }

    private static String text(Buffer body) {
        return body == null ? "" : body.toString(StandardCharsets.UTF_8);
    }
}
