package net.minecraft;

/** Stand-in for Minecraft 1.20.1's JukeboxBlock. */
public class class_2387 extends class_2248 {
    public static final class_2769<Boolean> field_11180 = class_2769.ofBoolean("has_record");

    public class_2387(String id) {
        super(id, false, field_11180);
        withBlockEntity(class_2619::new);
    }
}
