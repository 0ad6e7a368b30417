package net.minecraft;

/** Stand-in for Minecraft 1.20.1's BlockEntity. Its data is kept as NBT. */
public class class_2586 {
    private final String id;
    private final class_2338 pos;
    private class_2487 data = new class_2487();

    public class_2586(String id, class_2338 pos) {
        this.id = id;
        this.pos = pos;
    }

    public class_2487 method_38244() {
        class_2487 nbt = data.method_10553();
        nbt.method_10569("x", pos.method_10263());
        nbt.method_10569("y", pos.method_10264());
        nbt.method_10569("z", pos.method_10260());
        nbt.method_10582("id", id);
        return nbt;
    }

    public void method_11014(class_2487 nbt) {
        data = nbt.method_10553();
        for (String key : new String[] {"x", "y", "z", "id"}) data.method_10551(key);
    }

    // Marks the chunk for saving; the stand-in saves no chunks.
    public void method_5431() {
    }
}
