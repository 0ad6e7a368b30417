/*
 * Checks the saved state in data/mirrormod.dat: what one server saves on stop, the next start in
 * the same folder reads back. Files written by hand test the loading rules: a whole file with an
 * older SchemaVersion is dropped, and an entry naming an unknown block is skipped. Each stop and
 * startServer pair here acts as a restart over the same temporary folder.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_26;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

import org.junit.jupiter.api.Test;

class SavedStateTest extends HostHarness {

    @Test
    void stateSavedOnStopIsReadBackOnTheNextStart() throws Exception {
        run("join Olga 4", "Olga use 5 63 5 up minecraft:dirt", "Olga /voidworld create alpha");
        restart();

        // A new start has a fresh world: the template puts the dirt back in every loaded chunk.
        run("tick 2");
        // The dirt at 5 64 5 comes back in all 9 loaded chunks of the new world.
        assertShown(": minecraft:dirt", 9, 5, 64, 5);
        assertTrue(run("/mirrormod status").startsWith("[console] Mirroring: on. Template entries: 1,"));
        run("join Olga");
        // Olga's void world and its owner survive the restart.
        assertEquals("[Olga] Teleporting to void world alpha.", run("Olga /voidworld tp alpha"));
    }

    @Test
    void olderSchemasAreDroppedAndUnknownBlocksLeftOut() throws Exception {
        server.stop();
        class_26.writeFile(folder.resolve("data/mirrormod.dat"), savedTemplate(2, "minecraft:glass"));
        startServer();
        // Schema version 2 is dropped whole, so no entries are loaded, glass included.
        assertTrue(run("/mirrormod status").contains("Template entries: 0,"));

        server.stop();
        class_2487 saved = savedTemplate(3, "minecraft:glass");
        // Type 10 is the NBT compound tag, so this appends the unobtainium entry to the glass
        // entry's Template list.
        saved.method_10554("Template", 10).addAll(savedTemplate(3, "minecraft:unobtainium").method_10554("Template", 10));
        class_26.writeFile(folder.resolve("data/mirrormod.dat"), saved);
        startServer();
        // Only the glass entry loads; the entry with the unknown block is left out.
        assertTrue(run("/mirrormod status").contains("Template entries: 1,"));
        run("tick 2");
        assertShown(": minecraft:glass", 9, 5, 64, 5);
    }

    /**
     * The entry sits at 5 64 5 for glass and at 5 64 6 for any other block, so the two merged
     * entries never share a spot.
     */
    private static class_2487 savedTemplate(int schemaVersion, String block) {
        class_2487 state = new class_2487();
        state.method_10582("Name", block);
        class_2487 entry = new class_2487();
        entry.method_10582("Dim", "minecraft:overworld");
        entry.method_10569("X", 5);
        entry.method_10569("Y", 64);
        entry.method_10569("Z", block.endsWith("glass") ? 5 : 6);
        entry.method_10566("State", state);
        class_2499 template = new class_2499();
        template.add(entry);
        class_2487 saved = new class_2487();
        saved.method_10569("SchemaVersion", schemaVersion);
        saved.method_10566("Template", template);
        return saved;
    }
}
