/*
 * The count is fixed and no item NBT exists, unlike the game's stack, whose count changes and
 * which carries tag data.
 */
package net.minecraft;

/** Stand-in for Minecraft 1.20.1's ItemStack: an item and a count. */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.byId("minecraft:air"), 0);
    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public boolean method_7960() {
        return count <= 0 || item.getId().equals("minecraft:air");
    }

    public class_1799 method_7972() {
        return new class_1799(item, count);
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a.method_7960() && b.method_7960() || a.item == b.item && a.count == b.count;
    }

    public class_2487 method_7953(class_2487 nbt) {
        nbt.method_10582("id", item.getId());
        nbt.method_10569("Count", count);
        return nbt;
    }

    // An unknown item reads as the empty stack.
    public static class_1799 method_7915(class_2487 nbt) {
        class_1792 item = class_1792.byId(nbt.method_10558("id"));
        return item == null ? field_8037 : new class_1799(item, nbt.method_10550("Count"));
    }

    @Override
    public String toString() {
        return count + " " + item.getId();
    }
}
