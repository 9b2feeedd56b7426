package io.elbetix.node.plugin.cache.common;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.elbetix.node.api.cache.CacheConfiguration;

import java.time.Duration;
import java.util.function.Function;

/**
 * Stand-in for the node's in-memory cache, handed on to Caffeine with the configured expiries.
 */
public class InMemoryCache<K, V> {

    private final Cache<K, V> cache;

    /** The name only labels the cache in the host's registry, which this stand-in has not. */
    public InMemoryCache(String name, CacheConfiguration configuration) {
        Caffeine<Object, Object> builder = Caffeine.newBuilder();
        if (configuration.getTimeToLiveInMs() > 0) {
            builder.expireAfterWrite(Duration.ofMillis(configuration.getTimeToLiveInMs()));
        }
        if (configuration.getTimeToIdleInMs() > 0) {
            builder.expireAfterAccess(Duration.ofMillis(configuration.getTimeToIdleInMs()));
        }
        this.cache = builder.build();
    }

    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return cache.get(key, mappingFunction);
    }
}
