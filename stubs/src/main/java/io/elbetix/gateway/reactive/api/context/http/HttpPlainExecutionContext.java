package io.elbetix.gateway.reactive.api.context.http;

import io.elbetix.el.TemplateEngine;
import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Stand-in for the gateway's execution context of one HTTP request and its response. It holds
 * both messages, runs a policy's request phase and then the response actions that the policy
 * kept, and tells the outcome: the interruption, or the bodies as they were left.
 */
public class HttpPlainExecutionContext {

    private final HttpMessage request = new HttpMessage();
    private final HttpMessage response = new HttpMessage();
    private final Map<String, Object> internalAttributes = new HashMap<>();
    private final Map<Class<?>, Object> components = new HashMap<>();
    private final List<Function<HttpPlainExecutionContext, Completable>> responseActions = new ArrayList<>();
    private final TemplateEngine templateEngine = new TemplateEngine();
    private ExecutionFailure interruption;

    public HttpPlainExecutionContext() {
        templateEngine.setVariable("request", request);
    }

    public HttpMessage request() {
        return request;
    }

    public HttpMessage response() {
        return response;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInternalAttribute(String name) {
        return (T) internalAttributes.get(name);
    }

    public void setInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public <T> void setComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    public TemplateEngine getTemplateEngine() {
        return templateEngine;
    }

    /** The host adds the request's identity to the policy's log lines; here they go as they are. */
    public Logger withLogger(Logger logger) {
        return logger;
    }

    /** Ends the body phase with an interruption that carries {@code failure}. */
    public Maybe<Buffer> interruptBodyWith(ExecutionFailure failure) {
        return Maybe.error(new Interruption(failure));
    }

    /** Keeps {@code action} for the response phase. */
    public void addActionOnResponse(HttpPolicy policy, Function<HttpPlainExecutionContext, Completable> action) {
        responseActions.add(action);
    }

    /** Runs the request phase of {@code policy}; an interruption ends it and becomes the outcome. */
    public void runRequest(HttpPolicy policy) {
        try {
            policy.onRequest(this).blockingAwait();
        } catch (Interruption e) {
            interruption = e.failure;
        }
    }

    /** Runs the kept response actions, in the order they were added. */
    public void runResponse() {
        responseActions.forEach(action -> action.apply(this).blockingAwait());
    }

    /** The failure the request was interrupted with, or null. */
    public ExecutionFailure interruption() {
        return interruption;
    }

    private static final class Interruption extends RuntimeException {

        private final transient ExecutionFailure failure;

        private Interruption(ExecutionFailure failure) {
            super(failure.message(), null, false, false);
            this.failure = failure;
        }
    }

    /** A request or a response: headers with case-insensitive names, and a body. */
    public static class HttpMessage {

        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private Buffer body;

        public Map<String, String> headers() {
            return headers;
        }

        public Buffer body() {
            return body;
        }

        public void body(Buffer body) {
            this.body = body;
        }

        public void contentLength(long length) {
            headers.put("Content-Length", String.valueOf(length));
        }

        /** Replaces the body by what {@code transformer} makes of it; an empty result leaves none. */
        public Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> transformer) {
            return Completable.defer(() -> transformer
                .apply(Maybe.fromOptional(Optional.ofNullable(body)))
                .map(Optional::of)
                .defaultIfEmpty(Optional.empty())
                .doOnSuccess(result -> body = result.orElse(null))
                .ignoreElement());
        }

        /** Passes the body, as one chunk, through {@code transformer} and joins what comes out. */
        public Completable onChunks(FlowableTransformer<Buffer, Buffer> transformer) {
            return Completable.defer(() -> Flowable
                .fromOptional(Optional.ofNullable(body))
                .compose(transformer)
                .map(chunk -> chunk.toString(StandardCharsets.UTF_8))
                .collect(Collectors.joining())
                .doOnSuccess(text -> body = Buffer.buffer(text))
                .ignoreElement());
        }
    }
}
