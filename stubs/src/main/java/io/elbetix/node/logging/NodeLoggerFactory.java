package io.elbetix.node.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the node's logger factory: plain SLF4J loggers.
 */
public final class NodeLoggerFactory {

    private NodeLoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
