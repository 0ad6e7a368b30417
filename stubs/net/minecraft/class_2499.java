package net.minecraft;

import java.util.ArrayList;

/** Stand-in for Minecraft 1.20.1's NbtList: a list of NBT values. */
public class class_2499 extends ArrayList<Object> {

    public class_2487 method_10602(int index) {
        return index < size() && get(index) instanceof class_2487 compound ? compound : new class_2487();
    }

    class_2499 copy() {
        class_2499 copy = new class_2499();
        for (Object value : this) copy.add(class_2487.copyOf(value));
        return copy;
    }
}
