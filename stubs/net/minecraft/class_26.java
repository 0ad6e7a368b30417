package net.minecraft;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for Minecraft 1.20.1's PersistentStateManager: each state is saved as
 * data/ID.dat in the world's folder and read back on the next start.
 */
public class class_26 {
    private final Path folder;
    private final Map<String, class_18> states = new LinkedHashMap<>();

    public class_26(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> read, Supplier<T> create, String id) {
        class_18 known = states.get(id);
        if (known != null) return (T) known;
        Path file = folder.resolve(id + ".dat");
        // A file that fails to read throws here, where the game logs the error and falls back to
        // create.
        T state = Files.exists(file) ? read.apply(readFile(file)) : create.get();
        states.put(id, state);
        return state;
    }

    public void method_125() {
        states.forEach((id, state) -> {
            if (!state.dirty) return;
            // The state's compound is written as it is, where the game wraps it under a data key
            // with the data version in compressed NBT.
            writeFile(folder.resolve(id + ".dat"), state.method_75(new class_2487()));
            state.dirty = false;
        });
    }

    public static class_2487 readFile(Path file) {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            return (class_2487) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeFile(Path file, class_2487 nbt) {
        try {
            Files.createDirectories(file.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeObject(nbt);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
