package net.minecraft;

/** Stand-in for Minecraft 1.20.1's LeverBlock, which MirrorMod tells apart with instanceof. */
public class class_2401 extends class_2248 {

    public class_2401(String id, class_2769<?>... properties) {
        super(id, false, properties);
    }
}
