package net.minecraft;

/** Stand-in for Minecraft 1.20.1's PersistentState: data saved with the world when dirty. */
public abstract class class_18 {
    boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt);

    public void method_80() {
        dirty = true;
    }
}
