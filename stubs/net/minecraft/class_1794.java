package net.minecraft;

/** Stand-in for Minecraft 1.20.1's HoeItem, which MirrorMod tells apart with instanceof. */
public class class_1794 extends class_1792 {

    public class_1794(String id) {
        super(id);
    }
}
