package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/** Stand-in for Minecraft 1.20.1's BlockState: one shared object per block and property values. */
public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_31709() {
        return block.hasBlockEntity();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(property.getName() + " is not a property of " + this);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(property.getName() + " is not a property of " + this);
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateOf(changed);
    }

    // Both placement checks: the block is replaced in place (air, liquids).
    public boolean method_51176() {
        return block.isReplaceable();
    }

    public boolean method_45474() {
        return block.isReplaceable();
    }

    /** The state with a property set from its text, or null when the block has no such property or value. */
    public class_2680 withText(String name, String value) {
        class_2769<?> property = block.property(name);
        Comparable<?> parsed = property == null ? null : property.parse(value);
        if (parsed == null) return null;
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, parsed);
        return block.stateOf(changed);
    }

    /** The state with a property stepped to its next value, as a click on a repeater does. */
    public class_2680 cycle(String name) {
        class_2769<?> property = block.property(name);
        int index = property.getValues().indexOf(values.get(property));
        return withText(name, property.getValues().get((index + 1) % property.getValues().size()).toString());
    }

    public Map<class_2769<?>, Comparable<?>> values() {
        return values;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.getId();
        StringJoiner joiner = new StringJoiner(",", block.getId() + "[", "]");
        values.forEach((property, value) -> joiner.add(property.getName() + "=" + value));
        return joiner.toString();
    }
}
