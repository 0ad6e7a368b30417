package net.minecraft;

/** Stand-in for Minecraft 1.20.1's PlayerEntity: what it holds in its hand. */
public class class_1657 extends class_1297 {
    private class_1799 mainHand = class_1799.field_8037;

    public class_1657(class_1937 world) {
        super(null, world);
    }

    public class_1799 method_5998(class_1268 hand) {
        return mainHand;
    }

    protected void setMainHand(class_1799 stack) {
        mainHand = stack;
    }
}
