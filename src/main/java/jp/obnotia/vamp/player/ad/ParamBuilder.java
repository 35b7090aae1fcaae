/*
 * Accumulates key/value pairs in a LinkedHashMap, so toString prints them in insertion order as
 * {key=value, ...}.
 */
package jp.obnotia.vamp.player.ad;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects log parameters in the order they are added.
 */
public final class ParamBuilder {
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    /**
     * Adding a key again replaces its value but keeps its first position.
     */
    public ParamBuilder add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void addAll(Map<String, String> map) {
        params.putAll(map);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
