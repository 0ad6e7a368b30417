package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft 1.20.1's WorldChunk: a loaded 16 x 16 column of its world. */
public class class_2818 {
    private final class_3218 world;
    private final class_1923 pos;

    public class_2818(class_3218 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2680 method_8320(class_2338 pos) {
        return world.method_8320(pos);
    }

    public Map<class_2338, class_2586> method_12214() {
        // Builds a new filtered map on each call, where the game returns the chunk's own live map.
        Map<class_2338, class_2586> inChunk = new LinkedHashMap<>();
        world.blockEntities().forEach((blockPos, blockEntity) -> {
            if (blockPos.method_10263() >> 4 == pos.field_9181 && blockPos.method_10260() >> 4 == pos.field_9180) {
                inChunk.put(blockPos, blockEntity);
            }
        });
        return inChunk;
    }
}
