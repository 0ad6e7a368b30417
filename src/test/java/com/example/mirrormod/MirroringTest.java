/*
 * Checks that changes in one overworld chunk reach the same chunk-local spot in every other loaded
 * chunk: placed and broken blocks, block entity data, redstone and fluid states, TNT blasts, and
 * copied entities. Changes come from console lines, and the results are read with `show`, which
 * prints one line for each loaded chunk. Steve joins at level 4 before each test. The spawn area
 * has 9 loaded chunks, so a mirrored block usually shows 9 times. A check that counts only the
 * copies expects 8, because the source chunk holds the original, tagged differently.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1308;
import net.minecraft.class_1541;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MirroringTest extends HostHarness {

    @BeforeEach
    void joinBuilder() {
        run("join Steve 4");
    }

    @Test
    void placedAndBrokenBlocksReachEveryLoadedChunk() {
        // Using glass on the top of 5 63 5 places it at 5 64 5; the two ticks let the queued
        // copies run.
        run("Steve use 5 63 5 up minecraft:glass", "tick 2");
        assertShown(": minecraft:glass", 9, 5, 64, 5);

        run("Steve break 5 64 5", "tick 2");
        // A break is mirrored as air in all 9 chunks.
        assertShown(": minecraft:air", 9, 5, 64, 5);
    }

    @Test
    void chunkLoadedLaterReceivesTheTemplate() {
        run("Steve use 5 63 5 up minecraft:glass", "tick 2", "load 6 -3", "tick 2");
        // Chunk 6,-3 is loaded after the first copies ran and still gets the glass from the
        // template, making 10.
        assertShown(": minecraft:glass", 10, 5, 64, 5);
    }

    @Test
    void signTextIsMirrored() {
        // The sign text is set after placement and still reaches every chunk as the block entity's
        // Text value.
        run("Steve use 3 63 3 up minecraft:oak_sign", "sign 3 64 3 Hello there", "tick 3");
        assertShown("Text=Hello there", 9, 3, 64, 3);
    }

    @Test
    void jukeboxRecordIsMirroredInAndOut() {
        run("Steve use 7 63 7 up minecraft:jukebox", "tick 2", "Steve use 7 64 7 up minecraft:music_disc_cat", "tick 2");
        // Both the block state's has_record flag and the block entity's record item are copied.
        assertShown("has_record=true] {", 9, 7, 64, 7);
        assertShown("RecordItem={id=minecraft:music_disc_cat", 9, 7, 64, 7);

        // An empty-handed use takes the record out, and has_record=false is mirrored too.
        run("Steve use 7 64 7 up minecraft:air", "tick 2");
        assertShown("has_record=false]", 9, 7, 64, 7);
    }

    @Test
    void redstoneChangesAreMirrored() {
        // The observer is powered through `set`, not by a player, and the empty-handed use at 10
        // 64 9 changes the repeater; both results are expected in all 9 chunks.
        run("Steve use 9 63 9 up minecraft:observer", "Steve use 10 63 9 up minecraft:repeater", "tick 2",
                "set 9 64 9 minecraft:observer[powered=true]", "Steve use 10 64 9 up minecraft:air", "tick 2");
        assertShown(": minecraft:observer[powered=true]", 9, 9, 64, 9);
        assertShown(": minecraft:repeater[delay=2,powered=false]", 9, 10, 64, 9);
    }

    @Test
    void pouredFluidAndItsFlowAreMirrored() {
        // The bucket gives a level=0 source, and the flow is set beside it at levels 1 and 2; six
        // ticks let both reach the other chunks.
        run("Steve use 12 63 12 up minecraft:water_bucket", "set 13 64 12 minecraft:water[level=1]",
                "set 14 64 12 minecraft:water[level=2]", "tick 6");
        assertShown(": minecraft:water[level=0]", 9, 12, 64, 12);
        assertShown(": minecraft:water[level=2]", 9, 14, 64, 12);
    }

    @Test
    void tntShowsVisualsThenBlastsEveryChunkAndRecordsTheCrater() {
        primeTntAt8648();
        // Priming leaves one lit TNT tagged mirrored_source in its own chunk and a mirrored_visual
        // in each of the other 8.
        assertShown("mirrored_visual", 8, 8, 64, 8);
        assertShown("mirrored_source", 1, 8, 64, 8);

        run("tick 80");
        // The blast clears y 62 in all 9 chunks, while y 58, four blocks lower, stays stone.
        assertShown(": minecraft:air", 9, 8, 62, 8);
        assertShown(": minecraft:stone", 9, 8, 58, 8);

        run("load 4 4", "tick 2");
        // Chunk 4,4 is loaded after the blast and gets the crater from the template, making 10.
        assertShown(": minecraft:air", 10, 8, 62, 8);
    }

    // A TNT block at 8 64 8, mirrored, then lit: its visuals stand in the other chunks.
    private void primeTntAt8648() {
        run("Steve use 8 63 8 up minecraft:tnt", "tick 2", "Steve use 8 64 8 up minecraft:flint_and_steel", "tick 5");
    }

    @Test
    void chunkWhoseOwnMirroredTntWentOffIsLeftOutOfTheReplay() {
        primeTntAt8648();
        // The visual in chunk 1,1, which holds block 24 62 24, is the one reported as exploding.
        class_1541 visual = (class_1541) world.entities().stream()
                .filter(entity -> entity.method_5752().contains("mirrored_visual") && entity.method_31476().field_9181 == 1
                        && entity.method_31476().field_9180 == 1)
                .findFirst().orElseThrow();
        // As the mixin does when the TNT explodes; the stand-in host applies no mixins.
        MirrorMod.onSourceTntExplode(visual);
        visual.method_31472();

        run("tick 80");
        // Only 8 chunks get the crater: chunk 1,1 is left out, and the check below shows its block
        // at 24 62 24 still stone.
        assertShown(": minecraft:air", 8, 8, 62, 8);
        assertEquals("minecraft:stone", world.method_8320(new class_2338(24, 62, 24)).toString());
    }

    @Test
    void armorStandsAndSpawnerMobsAreCopiedAndStandRemovalRemovesCopies() {
        // The spawner lands at 2 64 13, so the zombie at 4 64 13 beside it is copied, and so is
        // the armor stand.
        run("Steve use 2 63 13 up minecraft:spawner", "tick 2", "spawn minecraft:armor_stand 3.5 64 3.5",
                "spawn minecraft:zombie 4.5 64 13.5", "tick 2");
        assertShown("minecraft:armor_stand [mirrored_copy]", 8, 3, 64, 3);
        assertShown("minecraft:zombie [mirrored_copy]", 8, 4, 64, 13);

        // A mob beside a mirrored spawner is not a source: one more zombie, no more copies.
        run("spawn minecraft:zombie 20.5 64 13.5", "tick 2");
        // The 10 counted are the first zombie, its 8 copies and the new zombie at 20.5, which gets
        // no copies.
        assertEquals(10, world.entities().stream().filter(entity -> entity instanceof class_1308).count());

        run("kill 3 64 3", "tick");
        // Killing the source stand at 3 64 3 also removes its 8 copies.
        assertShown("armor_stand", 0, 3, 64, 3);
    }

    @Test
    void externalBlockChangeIsMirrored() {
        class_2338 pos = new class_2338(6, 70, 6);
        run("set 6 70 6 minecraft:glass");
        // Changes not made by a player reach the mod through mirrorExternalBlockChange, called
        // here directly after the `set`.
        MirrorMod.mirrorExternalBlockChange(world, pos, world.method_8320(pos));
        run("tick 2");
        assertShown(": minecraft:glass", 9, 6, 70, 6);
    }

    @Test
    void togglesPortalsPistonsVoidPlatformsAndChangesWhileOffAreNotRecorded() {
        for (String toggle : new String[] {"lever[powered=", "stone_button[powered=", "oak_door[open="}) {
            // For example "lever[powered=" gives the block name "lever".
            String block = toggle.substring(0, toggle.indexOf('['));
            run("Steve use 1 63 1 up minecraft:" + block, "tick 2", "set 1 64 1 minecraft:" + toggle + "true]");
            MirrorMod.mirrorExternalBlockChange(world, new class_2338(1, 64, 1), world.method_8320(new class_2338(1, 64, 1)));
            run("tick 2");
            // The source is set to true, but the 8 other chunks keep false, so flipping a toggle
            // is not mirrored.
            assertShown(": minecraft:" + toggle + "false]", 8, 1, 64, 1);
            // Breaking clears the spot for the next toggle; it is recorded as air at 1 64 1.
            run("Steve break 1 64 1", "tick 2");
        }

        for (String ignored : new String[] {"nether_portal", "moving_piston"}) {
            run("set 2 64 2 minecraft:" + ignored);
            MirrorMod.mirrorExternalBlockChange(world, new class_2338(2, 64, 2), world.method_8320(new class_2338(2, 64, 2)));
            run("tick 2");
            // Nether portals and moving pistons are not copied, so the other 8 chunks stay air.
            assertShown(": minecraft:air", 8, 2, 64, 2);
        }

        run("join Olga", "Olga /voidworld create alpha");
        class_3218 voidWorld = server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960("mirrormod", "void")));
        for (int offset : new int[] {1, -1}) {
            // The blocks one below Olga's feet and one step diagonal either way, in the void
            // dimension, are reported as changes.
            class_2338 platform = server.player("Olga").method_24515().method_10069(offset, -1, offset);
            MirrorMod.mirrorExternalBlockChange(voidWorld, platform, voidWorld.method_8320(platform));
        }

        run("Steve /mirrormod off", "Steve use 4 63 4 up minecraft:glass", "tick 2");
        // With mirroring off, the glass shows only in its own chunk.
        assertShown(": minecraft:glass", 1, 4, 64, 4);
        // Only the spot where the toggles were placed and broken.
        assertTrue(run("Steve /mirrormod status").contains("Template entries: 1,"));
    }

    @Test
    void unloadedChunkDropsItsPendingTasks() {
        // Right after the use and before any tick, 8 tasks wait, one for each chunk other than the
        // source chunk 0,0.
        assertTrue(run("Steve use 5 63 5 up minecraft:glass", "/mirrormod status").contains("pending block tasks: 8,"));
        // Unloading chunk 1,0 drops its task, leaving 7.
        assertTrue(run("unload 1 0", "/mirrormod status").contains("pending block tasks: 7,"));
    }
}
