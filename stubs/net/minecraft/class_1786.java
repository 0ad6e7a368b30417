package net.minecraft;

/** Stand-in for Minecraft 1.20.1's FlintAndSteelItem, which primes TNT. */
public class class_1786 extends class_1792 {

    public class_1786(String id) {
        super(id);
    }
}
