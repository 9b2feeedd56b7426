package io.elbetix.resource.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gateway's resource manager: the resources of an API, by name.
 */
public class ResourceManager {

    private final Map<String, Object> resources = new HashMap<>();

    public void register(String name, Object resource) {
        resources.put(name, resource);
    }

    /** The resource registered under {@code name}, or null when there is none of that type. */
    public <T> T getResource(String name, Class<T> type) {
        Object resource = resources.get(name);
        return type.isInstance(resource) ? type.cast(resource) : null;
    }
}
