/*
 * Registers just three types, and creating one always runs its factory, where the game's creation
 * gives null for a disabled type.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

/** Stand-in for Minecraft 1.20.1's EntityType, with the entity types the start can spawn. */
public final class class_1299<T extends class_1297> {
    private static final Map<String, class_1299<?>> TYPES = new LinkedHashMap<>();
    public static final class_1299<class_1541> field_6063 = register("minecraft:tnt", class_1541::new);
    public static final class_1299<class_1531> field_6131 = register("minecraft:armor_stand", class_1531::new);
    public static final class_1299<class_1308> ZOMBIE = register("minecraft:zombie", class_1308::new);

    private final String id;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(String id, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    private static <T extends class_1297> class_1299<T> register(String id, BiFunction<class_1299<T>, class_1937, T> factory) {
        class_1299<T> type = new class_1299<>(id, factory);
        TYPES.put(id, type);
        return type;
    }

    // Null for an id that names no type.
    public static class_1299<?> byId(String id) {
        return TYPES.get(id);
    }

    public String getId() {
        return id;
    }

    public T method_5883(class_1937 world) {
        return factory.apply(this, world);
    }
}
