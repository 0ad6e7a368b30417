package net.minecraft;

/** Stand-in for Minecraft 1.20.1's Formatting: the colours MirrorMod uses. */
public enum class_124 {
    field_1060,
    field_1054,
    field_1061,
    field_1080,
    field_1068
}
