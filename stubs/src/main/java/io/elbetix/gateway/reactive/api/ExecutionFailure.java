package io.elbetix.gateway.reactive.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stand-in for the gateway's execution failure: what an interrupted request answers with.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class ExecutionFailure {

    private int statusCode;
    private String message;
    private String key;
    private String contentType;
}
