/*
 * Only BEFORE, no invoker; Fabric also has AFTER and CANCELED.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

/** Stand-in for Fabric API's PlayerBlockBreakEvents. */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>();

    private PlayerBlockBreakEvents() {
    }

    public interface Before {
        // False keeps the block.
        boolean beforeBlockBreak(class_1937 world, class_1657 player, class_2338 pos, class_2680 state, class_2586 blockEntity);
    }
}
