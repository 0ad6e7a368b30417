/*
 * Each block here has fewer properties than in the game. Repeaters, comparators, observers,
 * levers, buttons, doors, trapdoors and fence gates lack facing and their other properties, and
 * the moving piston has no block entity.
 */
package net.minecraft;

import java.util.List;

/**
 * Stand-in for Minecraft 1.20.1's Blocks: the blocks MirrorMod names, and by id only the others
 * that the start's lines need.
 */
public final class class_2246 {
    private static final class_2769<Integer> LEVEL = new class_2769<>("level",
            List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15));
    private static final class_2769<Boolean> POWERED = class_2769.ofBoolean("powered");
    private static final class_2769<Boolean> OPEN = class_2769.ofBoolean("open");

    public static final class_2248 field_10124 = register(new class_2248("minecraft:air", true));
    public static final class_2248 field_10340 = register(new class_2248("minecraft:stone", false));
    public static final class_2248 field_10382 = register(new class_2248("minecraft:water", true, LEVEL));
    public static final class_2248 field_10164 = register(new class_2248("minecraft:lava", true, LEVEL));
    public static final class_2248 field_10375 = register(new class_2248("minecraft:tnt", false));
    public static final class_2248 field_10260 = register(new class_2248("minecraft:spawner", false)
            .withBlockEntity(class_2636::new));
    public static final class_2248 field_10008 = register(new class_2248("minecraft:moving_piston", false));
    public static final class_2248 field_10316 = register(new class_2248("minecraft:nether_portal", false,
            new class_2769<>("axis", List.of("x", "z"))));
    public static final class_2248 field_10450 = register(new class_2248("minecraft:repeater", false,
            new class_2769<>("delay", List.of(1, 2, 3, 4)), POWERED));
    public static final class_2248 field_10377 = register(new class_2248("minecraft:comparator", false,
            new class_2769<>("mode", List.of("compare", "subtract")), POWERED));
    public static final class_2248 field_10282 = register(new class_2248("minecraft:observer", false, POWERED));

    static {
        register(new class_2248("minecraft:dirt", false));
        register(new class_2248("minecraft:glass", false));
        register(new class_2387("minecraft:jukebox"));
        register(new class_2478("minecraft:oak_sign"));
        register(new class_2401("minecraft:lever", POWERED));
        register(new class_2269("minecraft:stone_button", POWERED));
        register(new class_2323("minecraft:oak_door", OPEN));
        register(new class_2533("minecraft:oak_trapdoor", OPEN));
        register(new class_2349("minecraft:oak_fence_gate", OPEN));
    }

    private class_2246() {
    }

    private static class_2248 register(class_2248 block) {
        class_7923.field_41175.register(block.getId(), block);
        return block;
    }
}
