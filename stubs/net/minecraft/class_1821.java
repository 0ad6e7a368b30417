package net.minecraft;

/** Stand-in for Minecraft 1.20.1's ShovelItem, which MirrorMod tells apart with instanceof. */
public class class_1821 extends class_1792 {

    public class_1821(String id) {
        super(id);
    }
}
