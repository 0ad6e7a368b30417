package net.minecraft;

/** Stand-in for Minecraft 1.20.1's DoorBlock, which MirrorMod tells apart with instanceof. */
public class class_2323 extends class_2248 {

    public class_2323(String id, class_2769<?>... properties) {
        super(id, false, properties);
    }
}
