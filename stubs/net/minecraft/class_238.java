package net.minecraft;

/** Stand-in for Minecraft 1.20.1's Box, used to find entities inside it. */
public record class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
