package net.minecraft;

/** Stand-in for Minecraft 1.20.1's Hand: the main hand. */
public enum class_1268 {
    field_5808
}
