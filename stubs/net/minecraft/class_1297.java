/*
 * Holds only type, place, motion, rotation, UUID, tags and removal reason.
 */
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Stand-in for Minecraft 1.20.1's Entity: a type, a place, tags and NBT. */
public class class_1297 {
    private final class_1299<?> type;
    private class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new LinkedHashSet<>();
    private double x, y, z;
    private double velocityX, velocityY, velocityZ;
    private float yaw, pitch;
    private class_5529 removalReason;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public Set<String> method_5752() {
        return tags;
    }

    /**
     * There is no cap here, where the game refuses new tags once an entity holds 1024.
     */
    public boolean method_5780(String tag) {
        return tags.add(tag);
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void method_18800(double x, double y, double z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
    }

    public void method_31472() {
        remove(class_5529.field_26999);
    }

    public void kill() {
        remove(class_5529.field_26998);
    }

    private void remove(class_5529 reason) {
        if (removalReason != null) return;
        removalReason = reason;
        world.removeEntity(this);
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_1923 method_31476() {
        return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    // A removed entity writes nothing.
    public boolean method_5786(class_2487 nbt) {
        // Writes only these six keys, where the game also saves fields such as Air and OnGround.
        if (removalReason != null) return false;
        nbt.method_10582("id", type.getId());
        nbt.method_10566("Pos", doubles(x, y, z));
        nbt.method_10566("Motion", doubles(velocityX, velocityY, velocityZ));
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        nbt.method_10566("Rotation", rotation);
        nbt.method_25927("UUID", uuid);
        class_2499 tagList = new class_2499();
        tagList.addAll(tags);
        nbt.method_10566("Tags", tagList);
        return true;
    }

    /**
     * Unlike the game, position is not clamped, large motion is kept, wrong-sized lists are
     * skipped, and loaded tags are added to existing ones rather than replacing them.
     */
    public void method_5651(class_2487 nbt) {
        class_2499 pos = nbt.method_10554("Pos", 6);
        class_2499 motion = nbt.method_10554("Motion", 6);
        class_2499 rotation = nbt.method_10554("Rotation", 5);
        if (pos.size() == 3) {
            x = ((class_2489) pos.get(0)).value();
            y = ((class_2489) pos.get(1)).value();
            z = ((class_2489) pos.get(2)).value();
        }
        if (motion.size() == 3) {
            method_18800(((class_2489) motion.get(0)).value(), ((class_2489) motion.get(1)).value(),
                    ((class_2489) motion.get(2)).value());
        }
        if (rotation.size() == 2) {
            yaw = ((class_2494) rotation.get(0)).value();
            pitch = ((class_2494) rotation.get(1)).value();
        }
        if (nbt.method_25928("UUID")) uuid = nbt.method_25926("UUID");
        for (Object tag : nbt.method_10554("Tags", 8)) tags.add((String) tag);
    }

    private static class_2499 doubles(double a, double b, double c) {
        class_2499 list = new class_2499();
        list.add(class_2489.method_23241(a));
        list.add(class_2489.method_23241(b));
        list.add(class_2489.method_23241(c));
        return list;
    }

    public class_5529 method_35049() {
        return removalReason;
    }

    public class_1937 method_37908() {
        return world;
    }

    void setWorld(class_1937 world) {
        this.world = world;
    }

    @Override
    public String toString() {
        return type.getId() + (tags.isEmpty() ? "" : " " + tags);
    }

    public enum class_5529 {
        field_26998,
        field_26999
    }
}
