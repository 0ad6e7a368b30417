/*
 * Replies go only to the output consumer: method_9226 ignores broadcastToOps, which in the game
 * also sends the feedback to operators, and method_9213 prefixes "Error: " where the game sends
 * the message in red.
 */
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft 1.20.1's ServerCommandSource: who runs a command, at which permission
 * level, and where its replies go.
 */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_3222 player;
    private final int level;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, class_3218 world, class_3222 player, int level, Consumer<String> output) {
        this.server = server;
        this.world = world;
        this.player = player;
        this.level = level;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        output.accept("Error: " + message.getString());
    }

    public class_3218 method_9225() {
        return world;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3222 method_44023() {
        return player;
    }
}
