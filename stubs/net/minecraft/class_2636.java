package net.minecraft;

/** Stand-in for Minecraft 1.20.1's MobSpawnerBlockEntity. */
public class class_2636 extends class_2586 {

    public class_2636(class_2338 pos) {
        super("minecraft:mob_spawner", pos);
    }
}
