package io.elbetix.node.api.cache;

import lombok.Builder;
import lombok.Getter;

/**
 * Stand-in for the node's cache configuration: expiry after write and after last access, 0 for
 * none.
 */
@Getter
@Builder
public class CacheConfiguration {

    private final long timeToLiveInMs;
    private final long timeToIdleInMs;
}
