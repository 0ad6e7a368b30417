package net.minecraft;

/** Stand-in for Minecraft 1.20.1's MobEntity; a zombie is one. */
public class class_1308 extends class_1297 {

    public class_1308(class_1299<class_1308> type, class_1937 world) {
        super(type, world);
    }
}
