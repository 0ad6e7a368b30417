package net.minecraft;

/** Stand-in for Minecraft 1.20.1's Registries: the block registry. */
public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();

    static {
        // Fills the block registry before anything reads it.
        class_2248 air = class_2246.field_10124;
    }

    private class_7923() {
    }
}
