package net.minecraft;

/** Stand-in for Minecraft 1.20.1's CommandRegistryAccess; the stand-in passes none. */
public interface class_7157 {
}
