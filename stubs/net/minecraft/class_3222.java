package net.minecraft;

import com.example.mirrormod.mixin.ServerPlayerEntityAccessor;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

/**
 * Stand-in for Minecraft 1.20.1's ServerPlayerEntity. It carries the permission level and the
 * language that the player's client reports, and does what a player's use and break do. It applies
 * no mixins, so it plays the applied ServerPlayerEntityAccessor itself.
 */
public class class_3222 extends class_1657 implements ServerPlayerEntityAccessor {
    private final String name;
    private final int permissionLevel;
    private final String field_13981;

    public class_3222(class_3218 world, String name, int permissionLevel, String clientLanguage) {
        super(world);
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.field_13981 = clientLanguage;
    }

    public String getName() {
        return name;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public String mirrormod$getLanguage() {
        return field_13981;
    }

    public class_3218 world() {
        return (class_3218) method_37908();
    }

    public void method_14251(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        // Only swaps the world and position, where the game also moves the player between worlds
        // and sends the change to its client.
        setWorld(world);
        method_5808(x, y, z, yaw, pitch);
    }

    /**
     * Fires UseBlockCallback, and on PASS acts as the clicked block or the item would. Returns
     * what happened.
     */
    public String useItemOn(class_2338 pos, class_2350 side, class_1792 item) {
        class_3218 world = world();
        setMainHand(new class_1799(item, 1));
        for (UseBlockCallback listener : UseBlockCallback.EVENT.listeners()) {
            if (listener.interact(this, world, class_1268.field_5808, new class_3965(pos, side)) != class_1269.field_5811) {
                return "a mod handled the use";
            }
        }
        class_2680 clicked = world.method_8320(pos);
        class_2248 block = clicked.method_26204();
        boolean emptyHand = item.getId().equals("minecraft:air");
        if (world.method_8321(pos) instanceof class_2619 jukebox) {
            if (!jukebox.method_5438(0).method_7960()) {
                class_1799 record = jukebox.method_5438(0);
                // Clears the slot without spawning the record as an item, where the game's jukebox
                // drops it into the world.
                jukebox.method_5448();
                world.method_8652(pos, clicked.method_11657(class_2387.field_11180, false), 3);
                return "took " + record + " out of the jukebox";
            }
            if (item.getId().startsWith("minecraft:music_disc_")) {
                // Starts no music, where the game's disc also begins playback.
                jukebox.method_5447(0, new class_1799(item, 1));
                world.method_8652(pos, clicked.method_11657(class_2387.field_11180, true), 3);
                return "put " + item.getId() + " into the jukebox";
            }
        }
        if (emptyHand && (block == class_2246.field_10450 || block == class_2246.field_10377)) {
            class_2680 next = clicked.cycle(block == class_2246.field_10450 ? "delay" : "mode");
            world.method_8652(pos, next, 3);
            return "set " + next;
        }
        if (item instanceof class_1786 && block == class_2246.field_10375) {
            class_1541 tnt = class_1299.field_6063.method_5883(world);
            tnt.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0f, 0f);
            world.method_8649(tnt);
            world.method_8650(pos, false);
            return "primed the TNT";
        }
        class_2248 placed = item instanceof class_1747 blockItem ? blockItem.getBlock()
                : item instanceof class_1755 bucket ? bucket.getFluid() : null;
        if (placed == null) return "nothing happened";
        class_2338 target = clicked.method_45474() ? pos : pos.method_10093(side);
        if (!world.method_8320(target).method_45474() || !world.method_8652(target, placed.method_9564(), 3)) {
            return "there is no room at " + target;
        }
        return "placed " + placed.getId() + " at " + target;
    }

    /** Fires PlayerBlockBreakEvents.BEFORE, then turns the block to air. Returns what happened. */
    public String breakBlock(class_2338 pos) {
        class_3218 world = world();
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return "there is no block at " + pos;
        for (PlayerBlockBreakEvents.Before listener : PlayerBlockBreakEvents.BEFORE.listeners()) {
            // Returns without firing CANCELED, which Fabric fires when a BEFORE listener refuses.
            if (!listener.beforeBlockBreak(world, this, pos, state, world.method_8321(pos))) return "a mod kept the block";
        }
        // Fires no AFTER event and drops nothing, both of which a real break does.
        world.method_8650(pos, false);
        return "broke " + state + " at " + pos;
    }
}
