/*
 * Loads mods the way Fabric Loader does, but applies none of the mixins their fabric.mod.json
 * lists. It reads only dimension files that lie directly under data/<namespace>/dimension. It then
 * takes its own console lines, listed in LINES, in place of a server console, sending only lines
 * that start with a slash to the command dispatcher.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * The start: a short example that plays the host. It loads each mod through its fabric.mod.json
 * as Fabric Loader does, starts the stand-in server in a world folder with the dimensions that the
 * mods ship, and takes console lines until stop or the end of input.
 */
public final class Start {
    private static final String LINES = "join NAME [LEVEL] [LANG] | leave NAME | NAME /COMMAND… | /COMMAND…"
            + " | NAME use X Y Z SIDE ITEM | NAME break X Y Z | sign X Y Z TEXT… | set X Y Z STATE"
            + " | spawn ENTITY X Y Z | kill X Y Z | load CX CZ | unload CX CZ | tick [N] | show X Y Z"
            + " | where NAME | stop";
    private static List<Path> modRoots;
    private final MinecraftServer server;
    private final PrintStream out;

    public static void main(String[] args) throws Exception {
        Start start = new Start(Path.of(args.length > 0 ? args[0] : "world"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            start.handle(line);
        }
        start.server.stop();
        System.out.println("Server stopped, state saved.");
    }

    public Start(Path folder, PrintStream out) throws Exception {
        this.out = out;
        this.server = new MinecraftServer(folder);
        for (Path root : loadMods()) {
            if (!Files.isDirectory(root.resolve("data"))) continue;
            try (Stream<Path> files = Files.walk(root.resolve("data"), 3)) {
                for (Path file : files.toList()) {
                    Path relative = root.resolve("data").relativize(file);
                    String name = relative.getFileName().toString();
                    // A file in a subfolder of dimension is skipped, while vanilla loading also
                    // reads subfolders and gives such a dimension an id containing a slash.
                    if (relative.getNameCount() != 3 || !relative.getName(1).toString().equals("dimension")
                            || !name.endsWith(".json")) {
                        continue;
                    }
                    server.addDimension(new class_2960(relative.getName(0).toString(), name.substring(0, name.length() - 5)),
                            JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                }
            }
        }
        server.start();
        out.println("Server started in " + folder + ". Lines: " + LINES);
    }

    /**
     * Creates each mod's main entrypoints and calls onInitialize, once per process as Fabric
     * Loader does, and returns the folders that the mods' resources stand in.
     */
    static synchronized List<Path> loadMods() throws Exception {
        if (modRoots != null) return modRoots;
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(Start.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // Only entrypoints written as plain class-name strings are read; Fabric Loader also
            // accepts an object with a value and an adapter, which getAsString cannot read.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // Opened by an earlier start in this process.
                }
            }
            roots.add(Path.of(uri).getParent());
        }
        modRoots = roots;
        return roots;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one line, prints what it did or why it could not, then runs the server's queued tasks. */
    public void handle(String line) {
        try {
            String result = run(line.trim(), line.trim().split("\\s+"));
            if (result != null) out.println(result);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            out.println("Error: malformed line: " + line.trim() + ". Lines: " + LINES);
        } catch (RuntimeException e) {
            out.println("Error: " + e.getMessage() + ". Lines: " + LINES);
        }
        server.runTasks();
    }

    private String run(String line, String[] words) {
        class_3218 overworld = server.method_30002();
        switch (words[0]) {
            case "":
                return null;
            case "join": {
                if (server.player(words[1]) != null) return "Error: " + words[1] + " is already here";
                int level = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                String language = words.length > 3 ? words[3] : "en_us";
                server.join(words[1], level, language);
                return words[1] + " joined at 0.5 64 0.5 with permission level " + level + " and language " + language;
            }
            case "leave":
                return server.leave(words[1]) ? words[1] + " left" : "Error: no player " + words[1];
            case "sign": {
                class_2338 pos = pos(words, 1);
                if (!(overworld.method_8321(pos) instanceof class_2625 sign)) return "Error: there is no sign at " + pos;
                String[] parts = line.split("\\s+", 5);
                String text = parts.length == 5 ? parts[4] : "";
                class_2487 nbt = sign.method_38244();
                nbt.method_10582("Text", text);
                sign.method_11014(nbt);
                return "The sign at " + pos + " reads: " + text;
            }
            case "set": {
                class_2338 pos = pos(words, 1);
                class_2680 state = parseState(words[4]);
                if (!overworld.method_8652(pos, state, 3)) return "Error: " + pos + " is outside the world";
                return "Set " + pos + " to " + state;
            }
            case "spawn": {
                class_1299<?> type = class_1299.byId(words[1]);
                if (type == null) return "Error: unknown entity " + words[1];
                class_1297 entity = type.method_5883(overworld);
                entity.method_5808(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0f, 0f);
                overworld.method_8649(entity);
                return "Spawned " + entity + " at " + entity.method_24515();
            }
            case "kill": {
                class_2338 pos = pos(words, 1);
                int killed = 0;
                for (class_1297 entity : new ArrayList<>(overworld.entities())) {
                    class_2338 at = entity.method_24515();
                    if (Math.abs(at.method_10263() - pos.method_10263()) <= 1 && Math.abs(at.method_10264() - pos.method_10264()) <= 1
                            && Math.abs(at.method_10260() - pos.method_10260()) <= 1) {
                        entity.kill();
                        killed++;
                    }
                }
                return "Killed " + killed + " entities";
            }
            case "load":
            case "unload": {
                int cx = Integer.parseInt(words[1]);
                int cz = Integer.parseInt(words[2]);
                boolean changed = words[0].equals("load") ? overworld.method_14178().load(cx, cz) : overworld.method_14178().unload(cx, cz);
                return "Chunk " + cx + "," + cz + (changed ? " " + words[0] + "ed" : " was already " + words[0] + "ed");
            }
            case "tick": {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) server.tick();
                return "Tick " + server.method_3780();
            }
            case "show":
                return show(overworld, pos(words, 1));
            case "where": {
                class_3222 player = server.player(words[1]);
                if (player == null) return "Error: no player " + words[1];
                class_2338 feet = player.method_24515();
                return words[1] + " is in " + player.world().method_27983().method_29177() + " at " + player.method_23317() + " "
                        + player.method_23318() + " " + player.method_23321() + ", standing on "
                        + player.world().method_8320(feet.method_10069(0, -1, 0));
            }
            default:
                break;
        }
        if (words[0].startsWith("/")) {
            server.runCommand(null, line.substring(1), reply -> out.println("[console] " + reply));
            return null;
        }
        class_3222 player = server.player(words[0]);
        if (player == null || words.length < 2) throw new IllegalArgumentException("unknown line or player: " + line);
        if (words[1].startsWith("/")) {
            server.runCommand(player, line.substring(words[0].length()).trim().substring(1),
                    reply -> out.println("[" + words[0] + "] " + reply));
            return null;
        }
        if (words[1].equals("use")) {
            class_2350 side = class_2350.byName(words[5]);
            if (side == null) return "Error: unknown side " + words[5];
            class_1792 item = class_1792.byId(words[6]);
            if (item == null) return "Error: unknown item " + words[6];
            return words[0] + " " + player.useItemOn(pos(words, 2), side, item);
        }
        if (words[1].equals("break")) return words[0] + " " + player.breakBlock(pos(words, 2));
        throw new IllegalArgumentException("unknown line: " + line);
    }

    // One line a loaded chunk of the overworld, at the same chunk-local position.
    private static String show(class_3218 world, class_2338 pos) {
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        List<class_2818> chunks = new ArrayList<>(world.method_14178().loadedChunks());
        chunks.sort(Comparator.comparingInt((class_2818 chunk) -> chunk.method_12004().field_9181)
                .thenComparingInt(chunk -> chunk.method_12004().field_9180));
        StringBuilder text = new StringBuilder();
        for (class_2818 chunk : chunks) {
            class_2338 at = new class_2338((chunk.method_12004().field_9181 << 4) + localX, pos.method_10264(),
                    (chunk.method_12004().field_9180 << 4) + localZ);
            class_2586 blockEntity = world.method_8321(at);
            List<class_1297> entities = world.entities().stream().filter(entity -> entity.method_24515().equals(at)).toList();
            text.append("chunk ").append(chunk.method_12004()).append(" at ").append(at).append(": ").append(world.method_8320(at))
                    .append(blockEntity == null ? "" : " " + blockEntity.method_38244())
                    .append(entities.isEmpty() ? "" : " entities " + entities).append('\n');
        }
        return text.toString().stripTrailing();
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    // A block id with optional [property=value,…].
    private static class_2680 parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        class_2248 block = class_7923.field_41175.get(id);
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        class_2680 state = block.method_9564();
        if (bracket < 0) return state;
        if (!text.endsWith("]")) throw new IllegalArgumentException("malformed state " + text);
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] parts = pair.split("=", 2);
            state = parts.length == 2 ? state.withText(parts[0], parts[1]) : null;
            if (state == null) throw new IllegalArgumentException("unknown property or value " + pair + " of " + id);
        }
        return state;
    }
}
