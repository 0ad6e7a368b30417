package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Stand-in for Minecraft 1.20.1's dedicated server: its worlds, players, commands, tasks and
 * ticks, and the Fabric API events that it fires.
 */
public class MinecraftServer {
    private static final class_5321<class_1937> OVERWORLD =
            class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "overworld"));
    private final Path folder;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Map<String, class_3222> players = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private int ticks;

    /** The overworld is flat: stone below y 64, air above. */
    public MinecraftServer(Path folder) {
        this.folder = folder;
        addWorld(OVERWORLD, Collections.nCopies(64 - class_1937.MIN_Y, class_2246.field_10340.method_9564()));
    }

    /**
     * A world for a dimension file that a mod ships. A flat generator lays its layers from the
     * bottom up; no layers, or another generator, make an empty world.
     */
    public void addDimension(class_2960 id, JsonObject dimension) {
        List<class_2680> layers = new ArrayList<>();
        JsonObject generator = dimension.getAsJsonObject("generator");
        if (generator != null && "minecraft:flat".equals(generator.get("type").getAsString())
                && generator.getAsJsonObject("settings").get("layers") instanceof JsonArray array) {
            for (JsonElement layer : array) {
                class_2248 block = class_7923.field_41175.get(layer.getAsJsonObject().get("block").getAsString());
                if (block == null) throw new IllegalArgumentException("unknown block in the dimension " + id + ": " + layer);
                layers.addAll(Collections.nCopies(layer.getAsJsonObject().get("height").getAsInt(), block.method_9564()));
            }
        }
        addWorld(class_5321.method_29179(class_7924.field_41223, id), layers);
    }

    private void addWorld(class_5321<class_1937> key, List<class_2680> layers) {
        Path data = key == OVERWORLD ? folder.resolve("data")
                : folder.resolve("dimensions").resolve(key.method_29177().namespace()).resolve(key.method_29177().path()).resolve("data");
        worlds.put(key, new class_3218(this, key, layers, data));
    }

    /** Registers the commands, loads the 3 x 3 spawn chunks around chunk 0,0, then fires SERVER_STARTED. */
    public void start() {
        for (CommandRegistrationCallback listener : CommandRegistrationCallback.EVENT.listeners()) {
            listener.register(dispatcher, null, null);
        }
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                method_30002().method_14178().load(cx, cz);
            }
        }
        for (ServerLifecycleEvents.ServerStarted listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) {
            listener.onServerStarted(this);
        }
        runTasks();
    }

    /** Tasks first, then ticketed chunks load, primed TNT counts down, and END_SERVER_TICK fires. */
    public void tick() {
        runTasks();
        ticks++;
        for (class_3218 world : worlds.values()) {
            world.method_14178().loadTicketed();
            world.tickEntities();
        }
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** Fires SERVER_STOPPING, then saves each world's persistent states. */
    public void stop() {
        for (ServerLifecycleEvents.ServerStopping listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) {
            listener.onServerStopping(this);
        }
        for (class_3218 world : worlds.values()) {
            world.method_17983().method_125();
        }
    }

    public int method_3780() {
        return ticks;
    }

    public class_3218 method_30002() {
        return worlds.get(OVERWORLD);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /**
     * The player appears in the overworld, standing on its floor at 0.5 64 0.5. As on a server in
     * offline mode, the UUID comes from the name, so it is the same at every join.
     */
    public class_3222 join(String name, int level, String language) {
        class_3222 player = new class_3222(method_30002(), name, level, language);
        player.method_5826(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        player.method_5808(0.5, 64, 0.5, 0f, 0f);
        players.put(name, player);
        return player;
    }

    public boolean leave(String name) {
        class_3222 player = players.remove(name);
        if (player == null) return false;
        for (ServerPlayConnectionEvents.Disconnect listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(new class_3244(player), this);
        }
        return true;
    }

    public class_3222 player(String name) {
        return players.get(name);
    }

    /** Runs a typed line for a player at its level, or for the console (player null) at level 4. */
    public void runCommand(class_3222 player, String line, Consumer<String> output) {
        class_2168 source = player == null ? new class_2168(this, method_30002(), null, 4, output)
                : new class_2168(this, player.world(), player, player.getPermissionLevel(), output);
        try {
            dispatcher.execute(line, source);
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }
}
