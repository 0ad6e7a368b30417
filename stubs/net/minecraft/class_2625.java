package net.minecraft;

/** Stand-in for Minecraft 1.20.1's SignBlockEntity: its text lives in its NBT. */
public class class_2625 extends class_2586 {

    public class_2625(class_2338 pos) {
        super("minecraft:sign", pos);
    }
}
