package io.elbetix.gateway.reactive.api.policy.http;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.reactivex.rxjava3.core.Completable;

/**
 * Stand-in for the gateway's HTTP policy: the part of a plug-in that the gateway calls on each
 * request.
 */
public interface HttpPolicy {

    String id();

    Completable onRequest(HttpPlainExecutionContext ctx);
}
