package net.minecraft;

/** Stand-in for Minecraft 1.20.1's BucketItem: places its fluid. */
public class class_1755 extends class_1792 {
    private final class_2248 fluid;

    public class_1755(String id, class_2248 fluid) {
        super(id);
        this.fluid = fluid;
    }

    public class_2248 getFluid() {
        return fluid;
    }
}
