package net.minecraft;

import java.io.Serializable;

/** Stand-in for Minecraft 1.20.1's NbtDouble. */
public record class_2489(double value) implements Serializable {

    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }
}
