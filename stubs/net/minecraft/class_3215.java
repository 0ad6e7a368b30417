package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;

/**
 * Stand-in for Minecraft 1.20.1's ServerChunkManager: which chunks are loaded, and tickets that
 * load a chunk within a tick.
 */
public class class_3215 {
    private final class_3218 world;
    private final Map<class_1923, class_2818> loaded = new LinkedHashMap<>();
    private final Map<class_1923, Integer> tickets = new HashMap<>();

    class_3215(class_3218 world) {
        this.world = world;
    }

    public class_2818 method_21730(int cx, int cz) {
        return loaded.get(new class_1923(cx, cz));
    }

    public boolean method_12123(int cx, int cz) {
        return loaded.containsKey(new class_1923(cx, cz));
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        // Ignores type, radius and argument, and only counts tickets per chunk. The chunk loads
        // only at the next loadTicketed, where the game loads the whole radius through its ticket
        // system.
        tickets.merge(pos, 1, Integer::sum);
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        // Removes one count whatever ticket is named.
        tickets.computeIfPresent(pos, (key, count) -> count > 1 ? count - 1 : null);
    }

    // Sends the block to the players watching it; the stand-in has no clients.
    public void method_14128(class_2338 pos) {
    }

    public boolean load(int cx, int cz) {
        class_1923 pos = new class_1923(cx, cz);
        if (loaded.containsKey(pos)) return false;
        class_2818 chunk = new class_2818(world, pos);
        loaded.put(pos, chunk);
        for (ServerChunkEvents.Load listener : ServerChunkEvents.CHUNK_LOAD.listeners()) {
            listener.onChunkLoad(world, chunk);
        }
        return true;
    }

    public boolean unload(int cx, int cz) {
        class_2818 chunk = loaded.remove(new class_1923(cx, cz));
        if (chunk == null) return false;
        for (ServerChunkEvents.Unload listener : ServerChunkEvents.CHUNK_UNLOAD.listeners()) {
            listener.onChunkUnload(world, chunk);
        }
        return true;
    }

    public void loadTicketed() {
        for (class_1923 pos : new ArrayList<>(tickets.keySet())) {
            load(pos.field_9181, pos.field_9180);
        }
    }

    public Collection<class_2818> loadedChunks() {
        return loaded.values();
    }
}
