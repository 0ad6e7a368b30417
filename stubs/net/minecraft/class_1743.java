package net.minecraft;

/** Stand-in for Minecraft 1.20.1's AxeItem, which MirrorMod tells apart with instanceof. */
public class class_1743 extends class_1792 {

    public class_1743(String id) {
        super(id);
    }
}
