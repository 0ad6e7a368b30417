package net.minecraft;

/** Stand-in for Minecraft 1.20.1's ArmorStandEntity. */
public class class_1531 extends class_1297 {

    public class_1531(class_1299<class_1531> type, class_1937 world) {
        super(type, world);
    }
}
