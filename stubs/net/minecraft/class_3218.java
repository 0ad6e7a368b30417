package net.minecraft;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft 1.20.1's ServerWorld: a world with its chunks and its saved states. */
public class class_3218 extends class_1937 {
    private final class_3215 chunkManager = new class_3215(this);
    private final class_26 stateManager;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, List<class_2680> layers, Path dataFolder) {
        super(server, key, layers);
        this.stateManager = new class_26(dataFolder);
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_26 method_17983() {
        return stateManager;
    }
}
