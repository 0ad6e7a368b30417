package net.minecraft;

/** Stand-in for Minecraft 1.20.1's BoneMealItem, which MirrorMod tells apart with instanceof. */
public class class_1752 extends class_1792 {

    public class_1752(String id) {
        super(id);
    }
}
