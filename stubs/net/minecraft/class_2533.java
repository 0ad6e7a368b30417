package net.minecraft;

/** Stand-in for Minecraft 1.20.1's TrapdoorBlock, which MirrorMod tells apart with instanceof. */
public class class_2533 extends class_2248 {

    public class_2533(String id, class_2769<?>... properties) {
        super(id, false, properties);
    }
}
