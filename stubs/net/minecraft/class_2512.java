package net.minecraft;

/** Stand-in for Minecraft 1.20.1's NbtHelper: block states to and from NBT. */
public final class class_2512 {

    private class_2512() {
    }

    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", state.method_26204().getId());
        if (!state.values().isEmpty()) {
            class_2487 properties = new class_2487();
            state.values().forEach((property, value) -> properties.method_10582(property.getName(), value.toString()));
            nbt.method_10566("Properties", properties);
        }
        return nbt;
    }

    // An unknown block reads as air, and an unknown property is left at its default.
    public static class_2680 method_10681(class_2378<class_2248> blocks, class_2487 nbt) {
        class_2248 block = blocks.get(nbt.method_10558("Name"));
        if (block == null) return class_2246.field_10124.method_9564();
        class_2680 state = block.method_9564();
        class_2487 properties = nbt.method_10562("Properties");
        for (String name : properties.getKeys()) {
            class_2680 changed = state.withText(name, properties.method_10558(name));
            if (changed != null) state = changed;
        }
        return state;
    }
}
