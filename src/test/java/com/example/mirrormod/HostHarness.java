package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Start;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod in the stand-in host as the start joins it, driven by the start's console lines. */
abstract class HostHarness {
    @TempDir
    Path folder;
    Start start;
    MinecraftServer server;
    class_3218 world;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        start = new Start(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server = start.server();
        world = server.method_30002();
    }

    @AfterEach
    void stopServer() {
        // The on/off flag lives in a static field that outlasts a server within one process.
        run("/mirrormod on");
        server.stop();
    }

    void restart() throws Exception {
        server.stop();
        startServer();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        printed.reset();
        for (String line : lines) start.handle(line);
        return printed.toString(StandardCharsets.UTF_8).trim();
    }

    /** Asserts that `show` finds this text at the spot in each of the loaded chunks, as many as expected. */
    void assertShown(String text, int chunks, int x, int y, int z) {
        String shown = run("show " + x + " " + y + " " + z);
        assertEquals(chunks, Arrays.stream(shown.split("\n")).filter(line -> line.contains(text)).count(), shown);
    }
}
