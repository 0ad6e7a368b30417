package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft 1.20.1's Registry: values by id. It is its own read-only lookup. */
public class class_2378<T> {
    private final Map<String, T> entries = new LinkedHashMap<>();

    public void register(String id, T value) {
        entries.put(id, value);
    }

    // Null for an id that names nothing.
    public T get(String id) {
        return entries.get(id);
    }

    public class_2378<T> method_46771() {
        return this;
    }
}
