/*
 * Drives the mirrormod and voidworld commands through console lines and checks each reply word for
 * word. The tests cover the permission level that hides mirrormod, voidworld's name limit and
 * owner checks, and the language of the replies. Each test gets a fresh server from HostHarness's
 * @BeforeEach. A reply comes back prefixed with its sender in brackets, "[console]" for a line
 * without a player name.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandsTest extends HostHarness {

    @Test
    void mirrormodTurnsOffAndOnReportsStatusAndClears() {
        // Level 2 is enough for /mirrormod; the level-1 player in the next test is refused.
        run("join Steve 2");
        assertEquals("[Steve] Mirroring is off.", run("Steve /mirrormod off"));
        run("Steve use 5 63 5 up minecraft:glass", "tick 2");
        // While mirroring is off, the glass stays in its own chunk only, so 1 chunk shows it.
        assertShown(": minecraft:glass", 1, 5, 64, 5);

        assertEquals("[Steve] Mirroring is on.", run("Steve /mirrormod on"));
        run("Steve use 6 63 6 up minecraft:glass");
        // The numbers follow from the one glass placed while on: 1 template entry, and 8 tasks for
        // the 8 loaded chunks other than the one it was placed in (9 loaded in all).
        assertEquals("[Steve] Mirroring: on. Template entries: 1, pending block tasks: 8, queued chunks: 8, loaded chunks"
                + " in this dimension: 9, pending explosions: 0, chunks they have covered: 0.", run("Steve /mirrormod status"));

        assertEquals("[Steve] Template cleared: 1 entries removed.", run("Steve /mirrormod clear"));
        // Queued tasks still run, but the chunk loaded after the clear gets nothing.
        run("tick 2", "load 3 3", "tick 2");
        // 9 = the source chunk plus the 8 chunks whose tasks were already queued; chunk 3,3 is
        // loaded after the clear, so 10 chunks are loaded but only 9 show glass.
        assertShown(": minecraft:glass", 9, 6, 64, 6);
    }

    @Test
    void mirrormodIsRefusedBelowLevelTwo() {
        run("join Eve 1");
        // The dispatcher skips a node whose requirement refuses the source, so a too-low level
        // gets the unknown-command message, not a permission message.
        assertEquals("[Eve] Error: Unknown or incomplete command", run("Eve /mirrormod off"));
        // The console still sees mirroring on, so Eve's refused line changed nothing.
        assertTrue(run("/mirrormod status").startsWith("[console] Mirroring: on."));
    }

    @Test
    void voidworldCreatesTeleportsAndLists() {
        // Joined without a level, so Olga has level 0 and voidworld still works for her.
        run("join Olga");
        assertEquals("[Olga] Void world alpha created. Welcome!", run("Olga /voidworld create alpha"));
        String slotCentre = run("where Olga");
        // The new world puts her at a block centre (coordinates ending in .5), standing on stone
        // in mirrormod:void.
        assertTrue(slotCentre.startsWith("Olga is in mirrormod:void at ") && slotCentre.endsWith(".5, standing on minecraft:stone"),
                slotCentre);

        run("Olga /voidworld create beta");
        assertEquals("[Olga] Teleporting to void world alpha.", run("Olga /voidworld tp alpha"));
        // Going back to alpha after creating beta lands on the same spot as at creation, so each
        // world keeps its own place.
        assertEquals(slotCentre, run("where Olga"));
        assertEquals("[Olga] Your void worlds: alpha, beta", run("Olga /voidworld list"));
    }

    @Test
    void voidworldRefusesConsoleLongUnknownAndForeignNamesAndListsOnlyOwnNames() {
        run("join Olga", "join Eve", "Olga /voidworld create alpha");
        assertEquals("[console] Error: Only a player can use this command.", run("/voidworld create x"));
        // The name has 33 characters: 26 letters plus 7 digits, one over the limit of 32.
        assertEquals("[Eve] Error: The name is too long: at most 32 characters.",
                run("Eve /voidworld create abcdefghijklmnopqrstuvwxyz0123456"));
        assertEquals("[Eve] Error: There is no void world gamma. Create it with /voidworld create gamma.",
                run("Eve /voidworld tp gamma"));
        assertEquals("[Eve] Error: The void world alpha belongs to another player.", run("Eve /voidworld tp alpha"));
        assertEquals("[Eve] You have no void worlds yet.", run("Eve /voidworld list"));
        // The console's list shows alpha, Olga's world, while Eve's list stays empty.
        assertEquals("[console] Your void worlds: alpha", run("/voidworld list"));
    }

    @Test
    void repliesFollowTheLanguageThePlayerJoinsWith() {
        run("join Olga 0 ru_ru");
        // The reply uses the Russian text for the ru_ru client.
        assertEquals("[Olga] Пустой мир alpha создан. Добро пожаловать!", run("Olga /voidworld create alpha"));

        run("leave Olga", "join Olga 0 en_us");
        // Rejoining with en_us gives English, so the Russian choice does not outlast the leave.
        assertEquals("[Olga] Your void worlds: alpha", run("Olga /voidworld list"));

        run("leave Olga", "join Olga 0 de_de");
        // de_de gets the en_us text; ModLang falls back to en_us when a language has no file or
        // lacks the key.
        assertEquals("[Olga] Your void worlds: alpha", run("Olga /voidworld list"));
    }
}
