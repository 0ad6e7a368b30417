package net.minecraft;

/** Stand-in for Minecraft 1.20.1's AbstractSignBlock. */
public class class_2478 extends class_2248 {

    public class_2478(String id) {
        super(id, false);
        withBlockEntity(class_2625::new);
    }
}
