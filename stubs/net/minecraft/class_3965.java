package net.minecraft;

/** Stand-in for Minecraft 1.20.1's BlockHitResult: the block clicked and the side. */
public record class_3965(class_2338 pos, class_2350 side) {

    public class_2338 method_17777() {
        return pos;
    }

    public class_2350 method_17780() {
        return side;
    }
}
