/*
 * Height is fixed at -64 up to 319 for every dimension, and it never reports itself as a client.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft 1.20.1's World. It keeps a block state and block entity per position
 * changed, over layers that its generator gives from the bottom up, and its entities. No fluid,
 * redstone or mob behaviour is simulated.
 */
public class class_1937 {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public final class_5819 field_9229 = new class_5819();
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final List<class_2680> layers;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();

    public class_1937(MinecraftServer server, class_5321<class_1937> key, List<class_2680> layers) {
        this.server = server;
        this.key = key;
        this.layers = layers;
    }

    public boolean method_8608() {
        return false;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        if (state != null) return state;
        int layer = pos.method_10264() - MIN_Y;
        return layer >= 0 && layer < layers.size() ? layers.get(layer) : class_2246.field_10124.method_9564();
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    // A new block drops the old block entity and gets its own; a changed state of the same block keeps it.
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // The flags are ignored, so no neighbour updates or client syncing happen as they do in
        // the game.
        if (method_31601(pos.method_10264())) return false;
        class_2680 old = method_8320(pos);
        blocks.put(pos, state);
        if (!old.method_27852(state.method_26204())) blockEntities.remove(pos);
        if (state.method_31709() && !blockEntities.containsKey(pos)) {
            blockEntities.put(pos, state.method_26204().createBlockEntity(pos));
        }
        return true;
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        // Always sets air and ignores move, where the game puts the block of the fluid at that
        // position.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    public boolean method_8649(class_1297 entity) {
        // Always succeeds, even for an entity whose UUID is already present, which the game
        // refuses.
        entities.add(entity);
        for (ServerEntityEvents.Load listener : ServerEntityEvents.ENTITY_LOAD.listeners()) {
            listener.onLoad(entity, (class_3218) this);
        }
        return true;
    }

    void removeEntity(class_1297 entity) {
        if (!entities.remove(entity)) return;
        for (ServerEntityEvents.Unload listener : ServerEntityEvents.ENTITY_UNLOAD.listeners()) {
            listener.onUnload(entity, (class_3218) this);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> List<T> method_18023(class_1299<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            // Tests the entity's position, not whether its bounding box meets the box as in the
            // game.
            if (entity.method_5864() == type
                    && box.contains(entity.method_23317(), entity.method_23318(), entity.method_23321())
                    && predicate.test((T) entity)) {
                found.add((T) entity);
            }
        }
        return found;
    }

    // Turns every block within the blast's power, as a distance from its centre, to air.
    public void method_8437(class_1297 entity, double x, double y, double z, float power, class_7867 type) {
        int reach = (int) Math.ceil(power);
        class_2338 center = new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    double distance = Math.sqrt(Math.pow(pos.method_10263() + 0.5 - x, 2)
                            + Math.pow(pos.method_10264() + 0.5 - y, 2) + Math.pow(pos.method_10260() + 0.5 - z, 2));
                    if (distance <= power && !method_8320(pos).method_26215()) method_8650(pos, false);
                }
            }
        }
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public boolean method_31601(int y) {
        return y < MIN_Y || y >= MAX_Y;
    }

    public Map<class_2338, class_2586> blockEntities() {
        return blockEntities;
    }

    public List<class_1297> entities() {
        return entities;
    }

    // Primed TNT counts its fuse down; nothing else of the entities moves.
    public void tickEntities() {
        for (class_1297 entity : new ArrayList<>(entities)) {
            if (entity instanceof class_1541 tnt) tnt.tick();
        }
    }

    public enum class_7867 {
        field_40891
    }
}
