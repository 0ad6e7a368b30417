/*
 * States are made lazily by stateOf, keyed by a copy of their value map, so equal values still
 * give the same object, while the game builds every state up front.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for Minecraft 1.20.1's Block. Each block keeps one shared state object per set of
 * property values, so states compare with ==.
 */
public class class_2248 {
    private final String id;
    private final boolean replaceable;
    private final List<class_2769<?>> properties;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new LinkedHashMap<>();
    private final class_2680 defaultState;
    private Function<class_2338, class_2586> blockEntity;

    public class_2248(String id, boolean replaceable, class_2769<?>... properties) {
        this.id = id;
        this.replaceable = replaceable;
        this.properties = List.of(properties);
        Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (class_2769<?> property : properties) {
            defaults.put(property, property.getValues().get(0));
        }
        this.defaultState = stateOf(defaults);
    }

    public class_2248 withBlockEntity(Function<class_2338, class_2586> factory) {
        this.blockEntity = factory;
        return this;
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    // The stand-in drops no items.
    public static void method_9610(class_2680 state, class_1937 world, class_2338 pos, class_2586 blockEntity) {
    }

    public String getId() {
        return id;
    }

    boolean isReplaceable() {
        return replaceable;
    }

    class_2769<?> property(String name) {
        for (class_2769<?> property : properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    class_2586 createBlockEntity(class_2338 pos) {
        return blockEntity == null ? null : blockEntity.apply(pos);
    }

    boolean hasBlockEntity() {
        return blockEntity != null;
    }

    class_2680 stateOf(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), key -> new class_2680(this, key));
    }
}
