package net.minecraft;

/** Stand-in for Minecraft 1.20.1's ActionResult: PASS lets the use go on. */
public enum class_1269 {
    field_5811
}
