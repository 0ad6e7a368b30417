package net.minecraft;

/** Stand-in for Minecraft 1.20.1's JukeboxBlockEntity: one slot for a record. */
public class class_2619 extends class_2586 implements class_1263 {
    private class_1799 record = class_1799.field_8037;

    public class_2619(class_2338 pos) {
        super("minecraft:jukebox", pos);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return record;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        record = stack;
    }

    @Override
    public void method_5448() {
        record = class_1799.field_8037;
    }

    // Starts the music for players nearby; the stand-in plays no sound.
    public void method_49212() {
    }

    @Override
    public class_2487 method_38244() {
        class_2487 nbt = super.method_38244();
        if (!record.method_7960()) nbt.method_10566("RecordItem", record.method_7953(new class_2487()));
        return nbt;
    }
}
