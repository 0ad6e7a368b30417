package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft 1.20.1's block state Property. The first value is the default. */
public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static class_2769<Boolean> ofBoolean(String name) {
        return new class_2769<>(name, List.of(false, true));
    }

    public String getName() {
        return name;
    }

    public List<T> getValues() {
        return values;
    }

    // Null for a text that names no value.
    public T parse(String text) {
        for (T value : values) {
            if (value.toString().equals(text)) return value;
        }
        return null;
    }
}
