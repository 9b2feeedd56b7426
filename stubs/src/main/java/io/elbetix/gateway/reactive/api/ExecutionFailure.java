package io.elbetix.gateway.reactive.api;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Stand-in for the gateway's execution failure: what an interrupted request answers with.
 */
@Data
@Accessors(fluent = true)
public class ExecutionFailure {

    private int statusCode;
    private String message;
    private String key;
    private String contentType;
}
