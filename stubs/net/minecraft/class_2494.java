package net.minecraft;

import java.io.Serializable;

/** Stand-in for Minecraft 1.20.1's NbtFloat. */
public record class_2494(float value) implements Serializable {

    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }
}
