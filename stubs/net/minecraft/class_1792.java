package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft 1.20.1's Item, with the item registry: each block but air is also a
 * block item, plus the buckets, flint and steel and music discs that the start's lines need.
 */
public class class_1792 {
    private static final Map<String, class_1792> ITEMS = new ConcurrentHashMap<>();
    private final String id;

    public class_1792(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // Null for an id that names no item.
    public static class_1792 byId(String id) {
        return ITEMS.computeIfAbsent(id, key -> {
            if (key.equals("minecraft:air") || key.startsWith("minecraft:music_disc_")) return new class_1792(key);
            if (key.equals("minecraft:water_bucket")) return new class_1755(key, class_2246.field_10382);
            if (key.equals("minecraft:lava_bucket")) return new class_1755(key, class_2246.field_10164);
            if (key.equals("minecraft:flint_and_steel")) return new class_1786(key);
            class_2248 block = class_7923.field_41175.get(key);
            return block == null ? null : new class_1747(block);
        });
    }
}
