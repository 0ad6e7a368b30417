package net.minecraft;

/** Stand-in for Minecraft 1.20.1's TntEntity: primed TNT that explodes when its fuse runs out. */
public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1299<class_1541> type, class_1937 world) {
        super(type, world);
    }

    public void method_6967(int fuse) {
        this.fuse = fuse;
    }

    public int method_6969() {
        return fuse;
    }

    void tick() {
        fuse--;
        if (fuse <= 0) {
            method_31472();
            method_6971();
        }
    }

    private void method_6971() {
        method_37908().method_8437(this, method_23317(), method_23318() + 0.0625, method_23321(), 4.0F,
                class_1937.class_7867.field_40891);
    }
}
