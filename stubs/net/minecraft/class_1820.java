package net.minecraft;

/** Stand-in for Minecraft 1.20.1's ShearsItem, which MirrorMod tells apart with instanceof. */
public class class_1820 extends class_1792 {

    public class_1820(String id) {
        super(id);
    }
}
