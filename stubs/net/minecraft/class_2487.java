package net.minecraft;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Minecraft 1.20.1's NbtCompound. Values are Java objects; missing keys read as 0,
 * false, "" or empty. It is saved with Java serialization.
 */
public class class_2487 implements Serializable {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    static Object copyOf(Object value) {
        if (value instanceof class_2487 compound) return compound.method_10553();
        if (value instanceof class_2499 list) return list.copy();
        return value;
    }

    public void method_10551(String key) {
        values.remove(key);
    }

    /**
     * Accepts any object, where the game accepts only NBT elements.
     */
    public void method_10566(String key, Object element) {
        values.put(key, element);
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_25927(String key, UUID value) {
        values.put(key, value);
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    // Type ids as the game numbers them: 1 byte, 3 int, 8 string, 9 list, 10 compound.
    public boolean method_10573(String key, int type) {
        // Type 99, which in the game matches any numeric type, matches nothing here, and neither
        // do longs, shorts or doubles.
        Object value = values.get(key);
        int actual = value instanceof Byte ? 1 : value instanceof Integer ? 3 : value instanceof String ? 8
                : value instanceof class_2499 ? 9 : value instanceof class_2487 ? 10 : 0;
        return actual != 0 && actual == type;
    }

    public int method_10550(String key) {
        return values.get(key) instanceof Number number ? number.intValue() : 0;
    }

    public boolean method_10577(String key) {
        return values.get(key) instanceof Number number && number.intValue() != 0;
    }

    public String method_10558(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    /**
     * The type argument is ignored, where the game gives an empty list when the stored list holds
     * another element type.
     */
    public class_2499 method_10554(String key, int type) {
        return values.get(key) instanceof class_2499 list ? list : new class_2499();
    }

    /**
     * Looks for a UUID object, where the game stores a UUID as an array of four ints and checks
     * for that.
     */
    public boolean method_25928(String key) {
        return values.get(key) instanceof UUID;
    }

    public UUID method_25926(String key) {
        return (UUID) values.get(key);
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
