/*
 * Copies what players change in one chunk into every other loaded chunk of the same dimension, at
 * the same chunk-local position: blocks, sign text, jukebox records, watched redstone states,
 * spreading fluids, some entities and class_1541 explosions. Event callbacks record each change in
 * CHUNK_TEMPLATE, keyed by LocalPos (dimension, x 0–15, y, z 0–15), and enqueue per-chunk tasks.
 * The END_SERVER_TICK handler drains those queues in fixed phases under nanosecond budgets, with
 * IS_MIRRORING set so the mod's own writes are not captured again. The template is saved through
 * MirrorState and replayed onto chunks as they load, and /voidworld hands out named slots on a
 * grid in the mirrormod:void dimension.
 */
package com.example.mirrormod;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1531;
import net.minecraft.class_1541;
import net.minecraft.class_1743;
import net.minecraft.class_1747;
import net.minecraft.class_1752;
import net.minecraft.class_1755;
import net.minecraft.class_1786;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1820;
import net.minecraft.class_1821;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2269;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2387;
import net.minecraft.class_2401;
import net.minecraft.class_2478;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2533;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2619;
import net.minecraft.class_2625;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state lives in static fields shared by the callbacks below. The instance only registers
 * listeners in onInitialize, and SERVER_STARTED and SERVER_STOPPING reset that shared state
 * through clearData.
 */
public class MirrorMod implements ModInitializer {

    public static final String MOD_ID = "mirrormod";
    /**
     * Written as "SchemaVersion" by writeStateNbt; readStateNbt discards any saved "Template" list
     * whose version is lower than this, while void world records are read regardless.
     */
    private static final int TEMPLATE_SCHEMA_VERSION = 3;
    private static final Logger LOGGER = LoggerFactory.getLogger("MirrorMod");
    private static final boolean MIRROR_IN_VOID_DIMENSION = true;

    /**
     * Upper bound on CHUNK_TEMPLATE size. Once it is reached, processBlockChange stops recording
     * new positions and syncTemplateAfterExplosion skips new crater positions, but positions
     * already in the template can still be overwritten.
     */
    private static final int MAX_TEMPLATE_ENTRIES = 200_000;
    /**
     * enqueueBlockTask drops any new task once PENDING_BLOCK_TASKS reaches this count; replacing a
     * task already queued for the same position is not reached either, because the check comes
     * first.
     */
    private static final int MAX_PENDING_BLOCK_TASKS = 400_000;
    /**
     * queueEntityMirror stops queueing copies for an event once ENTITY_TASK_COUNT reaches this
     * value.
     */
    private static final int MAX_ENTITY_TASKS = 20_000;
    /**
     * Limits how many target chunks one entity event fans out to. queueEntityMirror sorts targets
     * nearest first, so the cut drops the farthest chunks.
     */
    private static final int MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT = 4_096;
    /**
     * spawnMirroredEntity drops a task whose queuedTick is more than 1,200 server ticks old, which
     * bounds how long a task can keep cycling while its chunk is not ready.
     */
    private static final int MAX_ENTITY_TASK_AGE_TICKS = 1_200;
    /**
     * When SPAWNED_ENTITY_MIRRORS reaches this size it is cleared wholesale rather than trimmed,
     * so earlier keys stop blocking duplicates after that point.
     */
    private static final int MAX_SPAWNED_MIRROR_KEYS = 200_000;
    /**
     * Same wholesale-clear rule for MIRRORED_SPAWNER_POSITIONS, applied in applyBlockTask.
     */
    private static final int MAX_MIRRORED_SPAWNER_KEYS = 100_000;
    /**
     * Number of ticks a SignWatch keeps comparing sign NBT; runSignPhase counts it down once per
     * tick whether or not the chunk is loaded.
     */
    private static final int SIGN_WATCH_TICKS = 200;
    private static final int FLUID_WATCH_TICKS = 100;
    /**
     * A fluid watch ignores positions more than 32 blocks from its origin on any single axis, so
     * the walk covers at most a 65-block cube.
     */
    private static final int FLUID_WATCH_MAX_RADIUS = 32;
    /**
     * Per-watch cap on frontier positions examined per tick; FLUID_GLOBAL_BLOCK_BUDGET caps the
     * total over all watches.
     */
    private static final int FLUID_WATCH_BUDGET_PER_TICK = 24;
    /**
     * A watch is finished once this many fluid positions are confirmed, which also bounds the size
     * of its confirmed set.
     */
    private static final int FLUID_WATCH_MAX_CONFIRMED = 2_048;
    /**
     * Time budgets are in nanoseconds: 12_000_000 ns is 12 ms for the block phase, 4 ms for
     * entities and 10 ms for the explosion phase.
     */
    private static final long MAX_NANO_TIME_BLOCKS = 12_000_000L;
    private static final long MAX_NANO_TIME_ENTITIES = 4_000_000L;
    private static final long MAX_NANO_TIME_TNT = 10_000_000L;
    /**
     * Used when a class_1541 entity reports a fuse of 0 or less, and as the look-back window when
     * deciding whether a chunk already exploded on its own for a pending explosion.
     */
    private static final int DEFAULT_TNT_FUSE = 80;
    /**
     * runTntPhase returns once tntExplosionsThisTick reaches this; the counter is reset at the
     * start of every server tick.
     */
    private static final int MAX_TNT_EXPLOSIONS_PER_TICK = 32;
    /**
     * A pending explosion is kept for this many ticks past explodeTick, so chunks that load late
     * can still be exploded before the crater fallback runs.
     */
    private static final int TNT_LATE_CHUNK_WINDOW_TICKS = 200;
    private static final float TNT_EXPLOSION_POWER = 4.0F;
    /**
     * snapshotSolidAround scans a cube of this radius around the source offset, i.e. 17 blocks per
     * side.
     */
    private static final int EXPLOSION_SCAN_RADIUS = 8;
    /**
     * If the block at the source offset is no longer there, the visual phase still takes the
     * snapshot once the remaining fuse is 5 ticks or fewer.
     */
    private static final int TEMPLATE_SYNC_FALLBACK_TICKS = 5;
    /**
     * SELF_EXPLODED_CHUNKS entries are dropped by expireTntGuards this many ticks after they were
     * recorded.
     */
    private static final int SELF_EXPLOSION_MEMORY_TICKS = 200;
    private static final int MAX_TNT_VISUALS_PER_TICK = 96;
    private static final long MAX_NANO_TIME_TNT_VISUAL = 2_000_000L;
    /**
     * How long, in ticks, an ignition keeps air at that local position from being recorded by
     * processBlockChange.
     */
    private static final int IGNITED_TNT_MARK_TICKS = 100;
    /**
     * Plain static counter touched only from the server tick path; reset each tick and by
     * clearData.
     */
    private static int tntExplosionsThisTick = 0;
    private static final long MAX_NANO_TIME_JUKEBOX = 1_000_000L;
    private static final long MAX_NANO_TIME_REDSTONE = 3_000_000L;
    private static final long MAX_NANO_TIME_FLUID = 750_000L;
    private static final int FLUID_GLOBAL_BLOCK_BUDGET = 48;
    /**
     * Shared budget for the whole tick handler (18 ms); overBudget is checked between phases and
     * inside the block loop.
     */
    private static final long MAX_NANO_TIME_TOTAL = 18_000_000L;

    /**
     * Flags value passed to method_8652 for every mirrored block write; ensureVoidPlatform uses 3
     * instead.
     */
    private static final int MIRROR_FLAG = 18;
    /**
     * Single shared instance. CHUNK_TEMPLATE stores exactly this object for crater positions, and
     * several checks compare against it with == rather than equals.
     */
    private static final class_2680 AIR_STATE = class_2246.field_10124.method_9564();

    /**
     * The authoritative record of mirrored changes, keyed by chunk-local position without any
     * chunk coordinates; it is replayed onto chunks as they load and saved in the "Template" list.
     */
    private static final Map<LocalPos, class_2680> CHUNK_TEMPLATE = new ConcurrentHashMap<>();
    /**
     * Sanitized block-entity NBT for template positions, so far only sign data; it travels with
     * the state in every BlockTask.
     */
    private static final Map<LocalPos, class_2487> CHUNK_TEMPLATE_NBT = new ConcurrentHashMap<>();
    /**
     * Record stack per jukebox position; empty stacks are never stored here, removal stands for an
     * empty jukebox.
     */
    private static final Map<LocalPos, class_1799> CHUNK_TEMPLATE_JUKEBOX = new ConcurrentHashMap<>();
    /**
     * Template positions whose block passes isWatchedRedstoneBlock; pollRedstoneComponents visits
     * these in turn.
     */
    private static final Set<LocalPos> REDSTONE_TEMPLATE = ConcurrentHashMap.newKeySet();

    /**
     * Pending writes per target chunk, keyed by absolute position. A newer task for the same
     * position replaces the older one, so only the latest state is written.
     */
    private static final Map<DimChunkPos, Map<class_2338, BlockTask>> PENDING_BLOCKS_BY_CHUNK =
            new ConcurrentHashMap<>();
    /**
     * FIFO of positions for each chunk. It can still hold positions whose task was purged;
     * runBlockPhase skips those when remove returns null.
     */
    private static final Map<DimChunkPos, Queue<class_2338>> PENDING_BLOCK_ORDER =
            new ConcurrentHashMap<>();
    /**
     * Round-robin queue of chunks with pending work. QUEUED_CHUNK_KEYS guards it so each chunk key
     * is added only once, and finishChunk removes the head, so a key must be at the head when it
     * is finished.
     */
    private static final Queue<DimChunkPos> CHUNK_ORDER = new ConcurrentLinkedQueue<>();
    private static final Set<DimChunkPos> QUEUED_CHUNK_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Running total of tasks across all chunk maps, kept in step by every add, remove and bulk
     * drop; it drives MAX_PENDING_BLOCK_TASKS and the status command.
     */
    private static final AtomicInteger PENDING_BLOCK_TASKS = new AtomicInteger();

    /**
     * Ticket type used to hold chunks that have queued block or entity work; acquired in
     * acquireChunkTicket and released by releaseChunkTicket or clearData.
     */
    private static final class_3230<class_1923> MIRROR_TICKET =
            class_3230.method_20628("mirrormod_apply", Comparator.comparingLong(class_1923::method_8324),
                    200);
    private static final int TICKET_RADIUS = 0;
    /**
     * Remembers which world each ticket was taken in, so a release can be issued with only the
     * chunk key; releasing a key that has no entry does nothing.
     */
    private static final Map<DimChunkPos, class_3218> TICKETED_CHUNKS = new ConcurrentHashMap<>();

    /**
     * One explosion from a source chunk, replayed at the same local offset in other chunks.
     * Progress is kept per chunk in done (exploded or skipped) and visuals (countdown shown),
     * crater collects local positions found destroyed after the snapshot chunk exploded, and the
     * snapshot fields hold the solid positions seen before that.
     */
    private static final class PendingExplosion {
        final String dimension;
        final int sourceCx, sourceCz;
        final double localX, y, localZ;
        final int blockLocalX, blockY, blockLocalZ;
        /**
         * Tick at which mirrors explode; expireTick adds TNT_LATE_CHUNK_WINDOW_TICKS to it.
         */
        final long explodeTick;
        final long expireTick;
        final Set<DimChunkPos> done = ConcurrentHashMap.newKeySet();
        /**
         * -1 until trySyncTemplate has written the crater into the template; afterwards the server
         * tick of that sync.
         */
        long templateSyncTick = -1;
        DimChunkPos snapshotChunk = null;
        List<class_2338> snapshotSolid = null;
        final Set<LocalPos> crater = ConcurrentHashMap.newKeySet();
        final Set<DimChunkPos> visuals = ConcurrentHashMap.newKeySet();
        PendingExplosion(String dimension, int sourceCx, int sourceCz, double localX, double y, double localZ,
                         int blockLocalX, int blockY, int blockLocalZ, long explodeTick, long expireTick) {
            this.dimension = dimension;
            this.sourceCx = sourceCx; this.sourceCz = sourceCz;
            this.localX = localX; this.y = y; this.localZ = localZ;
            this.blockLocalX = blockLocalX; this.blockY = blockY; this.blockLocalZ = blockLocalZ;
            this.explodeTick = explodeTick;
            this.expireTick = expireTick;
        }
    }
    /**
     * Copy-on-write so runTntPhase can remove entries while iterating and the entity load callback
     * can scan it concurrently.
     */
    private static final List<PendingExplosion> PENDING_EXPLOSIONS = new CopyOnWriteArrayList<>();

    /**
     * Local position to the server tick until which air at that position is ignored by
     * processBlockChange, set by markTntIgnition.
     */
    private static final Map<LocalPos, Long> IGNITED_TNT_LOCALS = new ConcurrentHashMap<>();
    /**
     * Chunks where a mirrored_copy class_1541 exploded by itself, with the tick; runTntPhase and
     * trySyncTemplate treat such chunks as already exploded.
     */
    private static final Map<DimChunkPos, Long> SELF_EXPLODED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Last self-exploding chunk and its tick; isInsideMirrorTntExplosion only uses them during
     * that same tick.
     */
    private static volatile DimChunkPos mirrorExplodingChunk = null;
    private static volatile long mirrorExplodingTick = Long.MIN_VALUE;

    private static final Queue<EntityTask> ENTITY_TASK_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Mirror keys with a task currently queued, so the same source entity is not queued twice for
     * one chunk.
     */
    private static final Set<String> QUEUED_ENTITY_MIRRORS = ConcurrentHashMap.newKeySet();
    /**
     * Mirror keys already spawned; checked before queueing and set just before spawning.
     */
    private static final Set<String> SPAWNED_ENTITY_MIRRORS = ConcurrentHashMap.newKeySet();
    /**
     * Mirrors the number of queued entity tasks, because asking a ConcurrentLinkedQueue for its
     * size walks the whole queue.
     */
    private static final AtomicInteger ENTITY_TASK_COUNT = new AtomicInteger();
    private static final Queue<JukeboxTask> JUKEBOX_TASK_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Every loaded chunk of every dimension with its world; this map is the list of mirror targets
     * used by every fan-out loop.
     */
    private static final Map<DimChunkPos, class_3218> LOADED_CHUNK_WORLDS = new ConcurrentHashMap<>();
    /**
     * Server tick when each chunk loaded; runTntPhase uses it to skip chunks that loaded after the
     * crater reached the template.
     */
    private static final Map<DimChunkPos, Long> CHUNK_LOAD_TICKS = new ConcurrentHashMap<>();
    /**
     * Last observed redstone state per local position and source chunk; the first sighting only
     * sets a baseline.
     */
    private static final Map<RedstoneWatchKey, class_2680> REDSTONE_LAST_STATE = new ConcurrentHashMap<>();
    /**
     * The chunk where a watched redstone position was last changed; only that chunk is polled for
     * the position.
     */
    private static final Map<LocalPos, DimChunkPos> REDSTONE_SOURCES = new ConcurrentHashMap<>();
    private static int redstoneKeyCursor = 0;
    /**
     * Keys of spawner blocks placed by mirroring, so mobs near them are not mirrored again.
     */
    private static final Set<String> MIRRORED_SPAWNER_POSITIONS = ConcurrentHashMap.newKeySet();

    // Set while the mod itself changes the world, so its own changes are not mirrored again.
    private static final ThreadLocal<Boolean> IS_MIRRORING = ThreadLocal.withInitial(() -> false);
    /**
     * Persisted as "Enabled"; when false, isMirroredDimension rejects every world, which stops
     * recording and replay.
     */
    private static volatile boolean MIRRORING_ENABLED = true;
    /**
     * Last warning time per key, used by warnThrottled.
     */
    private static final Map<String, Long> LAST_WARN = new ConcurrentHashMap<>();

    /**
     * Tracks one sign for SIGN_WATCH_TICKS after an interaction; lastNbt is the sanitized NBT last
     * mirrored or first seen.
     */
    private static final class SignWatch {
        final class_3218 world;
        final class_2338 pos;
        class_2487 lastNbt;
        int ticksLeft;
        SignWatch(class_3218 world, class_2338 pos, class_2487 lastNbt, int ticksLeft) {
            this.world = world;
            this.pos = pos;
            this.lastNbt = lastNbt;
            this.ticksLeft = ticksLeft;
        }
    }
    /**
     * Keyed by dimension and packed position, so watching the same sign again replaces the watch
     * and restarts its countdown.
     */
    private static final Map<String, SignWatch> SIGN_WATCHES = new ConcurrentHashMap<>();

    /**
     * Breadth-first walk from the poured position. Every position in frontier is also in queued,
     * confirmed holds positions seen as fluid, and ticksLeft ends the walk.
     */
    private static final class FluidFlowWatch {
        final class_3218 world;
        final String dimension;
        final class_2338 origin;
        final Set<class_2338> confirmed = new HashSet<>();
        final Set<class_2338> queued = new HashSet<>();
        final ArrayDeque<class_2338> frontier = new ArrayDeque<>();
        int ticksLeft;

        FluidFlowWatch(class_3218 world, class_2338 origin, int ticksLeft) {
            this.world = world;
            this.dimension = world.method_27983().method_29177().toString();
            this.origin = origin.method_10062();
            this.ticksLeft = ticksLeft;
            frontier.add(this.origin);
            queued.add(this.origin);
        }
    }
    private static final List<FluidFlowWatch> FLUID_WATCH_LIST = new CopyOnWriteArrayList<>();

    /**
     * Use of a class_1755 item captured at click time; runFluidPlacementPhase looks around these
     * positions for fluid in a later tick.
     */
    private record FluidPlacementTask(class_3218 world, class_2338 clickedPos, class_2338 targetPos, class_2350 side) {}
    private static final Queue<FluidPlacementTask> FLUID_PLACEMENT_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * A 32 x 32 grid gives 1,024 void world slots, each 8,192 blocks apart on x and z.
     */
    private static final int VOID_GRID_SIZE = 32;
    private static final int VOID_SLOT_COUNT = VOID_GRID_SIZE * VOID_GRID_SIZE;
    private static final int VOID_SLOT_SPACING = 8192;
    private static final int VOID_FLOOR_Y = 64;
    private static final int VOID_PLATFORM_RADIUS = 2;
    /**
     * Name to slot; VOID_SLOT_OWNERS is the reverse map and decides which name owns a slot.
     */
    private static final Map<String, Integer> VOID_WORLD_SLOTS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> VOID_SLOT_OWNERS = new ConcurrentHashMap<>();
    /**
     * Name to creator UUID; a name with no owner entry can be entered by anyone.
     */
    private static final Map<String, UUID> VOID_WORLD_OWNERS = new ConcurrentHashMap<>();
    private static final class_5321<class_1937> VOID_WORLD_KEY =
            class_5321.method_29179(class_7924.field_41223, new class_2960(MOD_ID, "void"));

    /**
     * Saved-data holder. method_75 returns a copy of the snapshot frozen at shutdown when one
     * exists, because clearData has already emptied the live maps by the time a late save runs.
     */
    private static final class MirrorState extends class_18 {
        @Override
        public class_2487 method_75(class_2487 nbt) {
            class_2487 snapshot = SHUTDOWN_SNAPSHOT;
            if (snapshot != null) return snapshot.method_10553();
            return MirrorMod.writeStateNbt(nbt);
        }
    }
    private static volatile MirrorState MIRROR_STATE = null;
    /**
     * Set during SERVER_STOPPING and cleared on SERVER_STARTED, so a later session never saves the
     * previous session's data.
     */
    private static volatile class_2487 SHUTDOWN_SNAPSHOT = null;
    /**
     * Set by every template change and consumed once per tick, so many changes in one tick lead to
     * a single method_80 call.
     */
    private static volatile boolean STATE_DIRTY = false;

    private static void markStateDirty() {
        STATE_DIRTY = true;
    }

    /**
     * Registration order does not matter for behaviour; each method only attaches callbacks.
     */
    @Override
    public void onInitialize() {
        registerLifecycle();
        registerTick();
        registerCommands();
        registerChunkEvents();
        registerBlockEvents();
        registerEntityEvents();
    }

    private void registerLifecycle() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Dropped first so MirrorState saves live data again in this session.
            SHUTDOWN_SNAPSHOT = null;
            // false keeps LOADED_CHUNK_WORLDS, so chunks that loaded before this event still
            // receive the template from applyTemplateToLoadedChunks.
            clearData(false);
            loadPersistentState(server);
            applyTemplateToLoadedChunks();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            try {
                MirrorState state = MIRROR_STATE;
                if (state != null) {
                    // Freeze the state before the maps are cleared below.
                    SHUTDOWN_SNAPSHOT = writeStateNbt(new class_2487());
                    // Calls method_80 on the state, then asks the overworld's storage (method_125)
                    // to save while the frozen snapshot is in place.
                    state.method_80();
                    class_3218 overworld = server.method_30002();
                    if (overworld != null) {
                        overworld.method_17983().method_125();
                    }
                }
            } catch (Exception e) {
                LOGGER.error("[MirrorMod] Не удалось сохранить состояние", e);
            }
            // true also drops loaded-chunk tracking, since none of those chunks belong to the next
            // session.
            clearData(true);
            ModLang.forgetAllPlayers();
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.method_32311();
            if (player != null) ModLang.forgetPlayer(player.method_5667());
        });
    }

    private void registerTick() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Flag is cleared before method_80 runs, so a change made during the rest of this tick
            // flags the state again for the next tick.
            if (STATE_DIRTY) {
                STATE_DIRTY = false;
                MirrorState state = MIRROR_STATE;
                if (state != null) state.method_80();
            }

            long serverTick = server.method_3780();
            // Guards expire before anything else runs, so this tick's phases see current windows.
            expireTntGuards(serverTick);
            tntExplosionsThisTick = 0;

            // Idle ticks return here. Once any watched redstone is in REDSTONE_TEMPLATE this check
            // never passes, and polling runs every tick.
            if (CHUNK_ORDER.isEmpty() && ENTITY_TASK_QUEUE.isEmpty() && PENDING_EXPLOSIONS.isEmpty()
                    && JUKEBOX_TASK_QUEUE.isEmpty() && SIGN_WATCHES.isEmpty()
                    && FLUID_WATCH_LIST.isEmpty() && FLUID_PLACEMENT_QUEUE.isEmpty()
                    && REDSTONE_TEMPLATE.isEmpty()) {
                return;
            }

            // Everything the phases write happens with the guard on; the previous value is
            // restored in finally even when a phase throws.
            boolean previousGuard = beginMirroring();
            try {
                long tickStart = System.nanoTime();

                // Explosion phases run first and unconditionally; each later phase is skipped once
                // the 18 ms total is used up, and picks up next tick from its queue.
                runTntVisualPhase(serverTick);
                runTntPhase(serverTick);
                if (overBudget(tickStart)) return;

                runBlockPhase(tickStart, System.nanoTime());
                if (overBudget(tickStart)) return;

                runEntityPhase();
                if (overBudget(tickStart)) return;

                runJukeboxPhase();
                if (overBudget(tickStart)) return;

                runSignPhase();
                if (overBudget(tickStart)) return;

                pollRedstoneComponents();
                if (overBudget(tickStart)) return;

                runFluidPlacementPhase();
                // Fluid watches run right after placements so a watch started in this tick takes
                // its first step immediately.
                pollFluidWatches();
            } catch (Exception e) {
                LOGGER.error("[MirrorMod] Ошибка в тике зеркалирования", e);
            } finally {
                endMirroring(previousGuard);
            }
        });
    }

    /**
     * Returns the previous value so nested begin/end pairs, as in spawnTntVisual inside the tick
     * handler, restore the outer state.
     */
    private static boolean beginMirroring() {
        boolean previous = IS_MIRRORING.get();
        IS_MIRRORING.set(true);
        return previous;
    }

    private static void endMirroring(boolean previous) {
        IS_MIRRORING.set(previous);
    }

    private static boolean overBudget(long tickStart) {
        return System.nanoTime() - tickStart >= MAX_NANO_TIME_TOTAL;
    }

    /**
     * Works through CHUNK_ORDER head first, draining one chunk's positions in FIFO order before
     * moving on. A chunk that is not ready is ticketed and rotated to the back. rotationBudget
     * stops a pass made only of unready chunks: with 3 queued chunks it allows 4 rotations, then
     * returns until the next tick.
     */
    private static void runBlockPhase(long tickStart, long blocksStart) {
        int rotationBudget = QUEUED_CHUNK_KEYS.size() + 1;
        int rotations = 0;

        while (!CHUNK_ORDER.isEmpty()
                && System.nanoTime() - blocksStart < MAX_NANO_TIME_BLOCKS
                && !overBudget(tickStart)) {
            if (rotations >= rotationBudget) {
                return;
            }

            DimChunkPos key = CHUNK_ORDER.peek();
            if (key == null) {
                return;
            }

            Map<class_2338, BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.get(key);
            // Nothing left for the head chunk, so finishChunk can poll it; the key was just
            // peeked, so it is the head.
            if (chunkTasks == null || chunkTasks.isEmpty()) {
                finishChunk(key);
                continue;
            }

            // The world for the whole chunk is taken from any one of its tasks.
            BlockTask firstTask = chunkTasks.values().iterator().next();
            class_3218 world = firstTask.world();
            class_2818 chunk = world.method_14178().method_21730(key.cx(), key.cz());
            // method_21730 gave null: the chunk is ticketed so it can become ready, and its work
            // waits.
            if (chunk == null) {
                // Not loaded yet: ticket it and move it to the back of the queue.
                acquireChunkTicket(key, world);
                CHUNK_ORDER.poll();
                CHUNK_ORDER.add(key);
                rotations++;
                continue;
            }

            // Both budgets are checked before every single write, so a large chunk can stop midway
            // and resume with the same queue next tick.
            while (!chunkTasks.isEmpty()
                    && System.nanoTime() - blocksStart < MAX_NANO_TIME_BLOCKS
                    && !overBudget(tickStart)) {
                Queue<class_2338> positionOrder = PENDING_BLOCK_ORDER.get(key);
                class_2338 nextPos = positionOrder == null ? null : positionOrder.poll();
                // Order queue ran dry while tasks remain, so it is rebuilt from the remaining
                // positions and the outer loop re-checks this chunk.
                if (nextPos == null) {
                    PENDING_BLOCK_ORDER.put(key, new ConcurrentLinkedQueue<>(chunkTasks.keySet()));
                    break;
                }
                BlockTask task = chunkTasks.remove(nextPos);
                // The position was purged or already applied; its count was adjusted where that
                // happened.
                if (task == null) {
                    continue;
                }

                // Counter is lowered before applying, so an exception in applyBlockTask cannot
                // leave a removed task counted.
                PENDING_BLOCK_TASKS.decrementAndGet();
                applyBlockTask(task);
            }

            // Only a fully drained chunk is finished; a partly drained one stays at the head for
            // the next tick.
            if (chunkTasks.isEmpty()) {
                finishChunk(key);
            }
        }
    }

    /**
     * Writes one mirrored state after a chain of skips: rejected heights, field_10008 blocks,
     * identical states without NBT, and positions with a class_1541 entity over field_10375.
     * Spawner placements are recorded first so mobs from them are not mirrored.
     */
    private static void applyBlockTask(BlockTask task) {
        class_3218 world = task.world();
        class_2338 pos = task.pos();
        class_2680 state = task.state();

        // Same height check used wherever a template y meets a world; positions it rejects are
        // skipped.
        if (world.method_31601(pos.method_10264())) {
            return;
        }

        // field_10008 blocks are never written, matching processBlockChange, which never records
        // them.
        if (state.method_26204() == class_2246.field_10008) {
            return;
        }

        // Placing a field_10260 block registers its key; writing anything else at a registered key
        // removes it, and the remove is skipped while the registry is empty.
        if (state.method_26204() == class_2246.field_10260) {
            if (MIRRORED_SPAWNER_POSITIONS.size() >= MAX_MIRRORED_SPAWNER_KEYS) {
                MIRRORED_SPAWNER_POSITIONS.clear();
                warnThrottled("spawner_keys",
                        "[MirrorMod] Реестр зеркальных спавнеров переполнен и очищен.");
            }
            MIRRORED_SPAWNER_POSITIONS.add(spawnerKey(world, pos));
        } else if (!MIRRORED_SPAWNER_POSITIONS.isEmpty()) {
            MIRRORED_SPAWNER_POSITIONS.remove(spawnerKey(world, pos));
        }

        class_2680 current = world.method_8320(pos);
        boolean jukebox = state.method_26204() instanceof class_2387;
        // States are compared by identity. Jukeboxes and tasks with NBT go through even when
        // unchanged, so their block entity is refreshed.
        if (current == state && task.blockEntityNbt() == null && !jukebox) {
            return;
        }

        // A class_1541 entity sitting at the target means an ignition is under way, so the block
        // is left alone.
        if (state.method_26204() == class_2246.field_10375 && hasPrimedTntAt(world, pos)) {
            return;
        }

        // Only when the block type changes: an existing class_1263 block entity is cleared with
        // method_5448 before the new state replaces it.
        if (current != state && current.method_31709()
                && !current.method_27852(state.method_26204())) {
            class_2586 existing = world.method_8321(pos);
            if (existing instanceof class_1263 inventory) {
                inventory.method_5448();
            }
        }

        // dropStacks is set only by crater tasks from carveCraterInMissedChunks. Replacing a
        // non-air block by air then calls method_9610 for the old block when the random value from
        // field_9229 is at most 0.25.
        if (task.dropStacks() && !current.method_26215() && state.method_26215()
                && world.field_9229.method_43057() <= 0.25f) {
            class_2248.method_9610(current, world, pos, world.method_8321(pos));
        }

        world.method_8652(pos, state, MIRROR_FLAG);

        boolean touchedBlockEntity = false;
        // NBT is applied only when a block entity exists after the write; sign NBT additionally
        // needs a class_2625 entity, other NBT goes to any block entity.
        if (task.blockEntityNbt() != null) {
            class_2586 mirrorBlockEntity = world.method_8321(pos);
            boolean isSignNbt = state.method_26204() instanceof class_2478;
            boolean typeMatches = !isSignNbt || mirrorBlockEntity instanceof class_2625;

            if (mirrorBlockEntity != null && typeMatches) {
                try {
                    mirrorBlockEntity.method_11014(task.blockEntityNbt());
                    mirrorBlockEntity.method_5431();
                    touchedBlockEntity = true;
                } catch (Exception e) {
                    LOGGER.warn("[MirrorMod] Пропущено некорректное NBT для блока на {}: {}", pos,
                            e.toString());
                }
            }
        }
        if (jukebox) {
            // The jukebox record is looked up by local position, e.g. world x = -3 gives
            // Math.floorMod(-3, 16) = 13.
            LocalPos jukeboxLocal = new LocalPos(world.method_27983().method_29177().toString(),
                    Math.floorMod(pos.method_10263(), 16), pos.method_10264(), Math.floorMod(pos.method_10260(), 16));
            class_1799 templateRecord = CHUNK_TEMPLATE_JUKEBOX.get(jukeboxLocal);
            if (templateRecord != null) {
                applyJukeboxRecord(world, pos, templateRecord);
                touchedBlockEntity = true;
            }
        }
        // method_14128 is called only when block-entity data changed, not for plain state writes.
        if (touchedBlockEntity) {
            world.method_14178().method_14128(pos);
        }
    }

    /**
     * Two passes. The first removes explosions past expireTick and fills their crater in chunks
     * they never reached. The second explodes every ready, still-unreached chunk of the dimension.
     * The tick cap and the time cap return from the whole method, so remaining chunks wait for the
     * next tick, with done keeping progress.
     */
    private static void runTntPhase(long now) {
        if (PENDING_EXPLOSIONS.isEmpty()) {
            return;
        }
        long start = System.nanoTime();

        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            if (now <= pending.expireTick) {
                continue;
            }
            // Safe while iterating, because the list is copy-on-write and the loop walks its own
            // snapshot.
            PENDING_EXPLOSIONS.remove(pending);
            int carved = carveCraterInMissedChunks(pending);
            LOGGER.info("[MirrorMod] Зеркальный взрыв завершён: накрыто {} чанков (загружено сейчас {}, воронка дорисована в {}).",
                    pending.done.size(), countLoadedChunks(pending.dimension), carved);
        }

        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            if (now < pending.explodeTick) {
                continue;
            }

            // Tries to copy the crater into the template before exploding more chunks, so the
            // check on chunk load ticks below works.
            trySyncTemplate(pending, now);

            for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
                if (tntExplosionsThisTick >= MAX_TNT_EXPLOSIONS_PER_TICK) {
                    return;
                }
                if (System.nanoTime() - start >= MAX_NANO_TIME_TNT) {
                    return;
                }

                DimChunkPos key = entry.getKey();
                // Skips other dimensions, the source chunk, which explodes on its own, and chunks
                // already handled.
                if (!key.dimension().equals(pending.dimension)
                        || (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz)
                        || pending.done.contains(key)) {
                    continue;
                }

                Long selfExploded = SELF_EXPLODED_CHUNKS.get(key);
                // A self-explosion in this chunk counts when it came at most DEFAULT_TNT_FUSE
                // ticks before explodeTick; with explodeTick 1080 any record at tick 1000 or later
                // marks the chunk as done.
                if (selfExploded != null && selfExploded >= pending.explodeTick - DEFAULT_TNT_FUSE) {
                    pending.done.add(key);
                    continue;
                }

                // Chunks loaded after the template sync already received the crater from the template.
                if (pending.templateSyncTick >= 0) {
                    Long loadedAt = CHUNK_LOAD_TICKS.get(key);
                    if (loadedAt != null && loadedAt > pending.templateSyncTick) {
                        pending.done.add(key);
                        continue;
                    }
                }

                class_3218 world = entry.getValue();
                if (world.method_14178().method_21730(key.cx(), key.cz()) == null) {
                    continue;
                }

                // Marked done before exploding, so a failure inside explodeMirror is not retried
                // every tick.
                pending.done.add(key);
                explodeMirror(world, key, pending, now);
            }
        }
    }

    /**
     * For each loaded chunk the explosion never reached, queues air at every crater position whose
     * template entry is still AIR_STATE (compared by identity), with dropStacks set. Returns the
     * number of such chunks, counting them even when every position was skipped.
     */
    private static int carveCraterInMissedChunks(PendingExplosion pending) {
        if (pending.crater.isEmpty()) {
            return 0;
        }
        int carved = 0;
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (!key.dimension().equals(pending.dimension)
                    || (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz)
                    || pending.done.contains(key)) {
                continue;
            }
            class_3218 world = entry.getValue();
            for (LocalPos local : pending.crater) {
                if (world.method_31601(local.y())) continue;
                if (CHUNK_TEMPLATE.get(local) != AIR_STATE) continue;
                // Local to absolute: chunk cx = -2 and local x = 5 give (-2 << 4) + 5 = -27.
                class_2338 pos = new class_2338((key.cx() << 4) + local.x(), local.y(), (key.cz() << 4) + local.z());
                enqueueBlockTask(key, new BlockTask(world, pos, AIR_STATE, null, true));
            }
            carved++;
        }
        return carved;
    }

    /**
     * While the fuse is running, places one visual class_1541 entity in each loaded chunk of the
     * dimension other than the source, at most 96 per tick and within 2 ms. It is also where the
     * pre-explosion snapshot is normally taken.
     */
    private static void runTntVisualPhase(long now) {
        if (PENDING_EXPLOSIONS.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        int spawned = 0;

        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            // Visuals only while time remains; at or after explodeTick runTntPhase takes over.
            int remainingFuse = (int) (pending.explodeTick - now);
            if (remainingFuse <= 0) continue;

            for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
                if (spawned >= MAX_TNT_VISUALS_PER_TICK) return;
                if (System.nanoTime() - start >= MAX_NANO_TIME_TNT_VISUAL) return;

                DimChunkPos key = entry.getKey();
                if (!key.dimension().equals(pending.dimension)
                        || (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz)
                        || pending.visuals.contains(key)) {
                    continue;
                }

                class_3218 world = entry.getValue();
                if (world.method_14178().method_21730(key.cx(), key.cz()) == null) continue;

                // The first chunk still holding field_10375 at the source offset provides the
                // snapshot; if none does, the first chunk reached once 5 or fewer ticks remain is
                // used instead.
                if (pending.snapshotSolid == null) {
                    class_2338 blockPos = new class_2338((key.cx() << 4) + pending.blockLocalX,
                            pending.blockY, (key.cz() << 4) + pending.blockLocalZ);
                    if (world.method_8320(blockPos).method_27852(class_2246.field_10375)
                            || remainingFuse <= TEMPLATE_SYNC_FALLBACK_TICKS) {
                        pending.snapshotChunk = key;
                        pending.snapshotSolid = snapshotSolidAround(world, blockPos);
                    }
                }

                // Recorded before spawning, so a failed spawn is not retried in this chunk.
                pending.visuals.add(key);
                spawnTntVisual(world, key, pending, remainingFuse);
                spawned++;
            }
        }
    }

    /**
     * The guard is on here, so the ENTITY_LOAD callback keeps only entities tagged
     * mirrored_visual; mirrored_copy also makes onSourceTntExplode record the chunk when the
     * visual explodes by itself.
     */
    private static void spawnTntVisual(class_3218 world, DimChunkPos key, PendingExplosion pending, int fuse) {
        boolean previousGuard = beginMirroring();
        try {
            class_1541 visual = class_1299.field_6063.method_5883(world);
            if (visual == null) return;
            visual.method_5780("mirrored_visual");
            visual.method_5780("mirrored_copy");
            // The visual's fuse is set to the remaining ticks, so it ends at explodeTick as the
            // source does.
            visual.method_6967(fuse);
            visual.method_5808((key.cx() << 4) + pending.localX, pending.y,
                    (key.cz() << 4) + pending.localZ, 0f, 0f);
            visual.method_18800(0, 0, 0);
            if (!world.method_8649(visual)) {
                visual.method_31472();
                return;
            }
            class_2338 blockPos = new class_2338((key.cx() << 4) + pending.blockLocalX,
                    pending.blockY, (key.cz() << 4) + pending.blockLocalZ);
            // The field_10375 block at the offset is removed so it is not left standing after the
            // visual.
            if (world.method_8320(blockPos).method_27852(class_2246.field_10375)) {
                world.method_8650(blockPos, false);
            }
        } catch (Exception e) {
            LOGGER.warn("[MirrorMod] Не удалось показать поджиг в чанке {},{}: {}",
                    key.cx(), key.cz(), e.toString());
        } finally {
            endMirroring(previousGuard);
        }
    }

    private static int countLoadedChunks(String dimension) {
        int count = 0;
        for (DimChunkPos key : LOADED_CHUNK_WORLDS.keySet()) {
            if (key.dimension().equals(dimension)) count++;
        }
        return count;
    }

    /**
     * Explodes one target chunk at the source's local offset. A snapshot is taken here if the
     * visual phase never took one and the template is not yet synced.
     */
    private static void explodeMirror(class_3218 world, DimChunkPos key, PendingExplosion pending, long now) {
        tntExplosionsThisTick++;
        double x = (key.cx() << 4) + pending.localX;
        double z = (key.cz() << 4) + pending.localZ;
        class_2338 blockPos = new class_2338((key.cx() << 4) + pending.blockLocalX,
                pending.blockY, (key.cz() << 4) + pending.blockLocalZ);
        boolean previousGuard = beginMirroring();
        try {
            if (pending.templateSyncTick < 0 && pending.snapshotSolid == null) {
                pending.snapshotChunk = key;
                pending.snapshotSolid = snapshotSolidAround(world, blockPos);
            }
            if (world.method_8320(blockPos).method_27852(class_2246.field_10375)) {
                world.method_8650(blockPos, false);
            }
            // Untagged class_1541 entities within 9 blocks on each axis are discarded before and
            // after method_8437; ones tagged mirrored_source are left alone.
            discardPrimedTnt(world, x, pending.y, z);
            world.method_8437(null, x, pending.y, z, TNT_EXPLOSION_POWER,
                    class_1937.class_7867.field_40891);
            discardPrimedTnt(world, x, pending.y, z);
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Ошибка зеркального взрыва в чанке " + key.cx() + "," + key.cz(), e);
        } finally {
            endMirroring(previousGuard);
        }
    }

    // Once the snapshot chunk has exploded, records the resulting crater into the template.
    private static void trySyncTemplate(PendingExplosion pending, long now) {
        // Runs at most once per explosion: a non-negative templateSyncTick ends it.
        if (pending.templateSyncTick >= 0) return;
        DimChunkPos key = pending.snapshotChunk;
        if (key == null || pending.snapshotSolid == null) return;

        // The snapshot chunk counts as exploded when runTntPhase reached it or when it
        // self-exploded in the window used above.
        boolean exploded = pending.done.contains(key);
        if (!exploded) {
            Long selfExploded = SELF_EXPLODED_CHUNKS.get(key);
            exploded = selfExploded != null
                    && selfExploded >= pending.explodeTick - DEFAULT_TNT_FUSE;
        }
        if (!exploded) return;

        class_3218 world = LOADED_CHUNK_WORLDS.get(key);
        // The snapshot chunk is gone, so the snapshot is dropped and explodeMirror will take a new
        // one in the next chunk it explodes.
        if (world == null || world.method_14178().method_21730(key.cx(), key.cz()) == null) {
            pending.snapshotChunk = null;
            pending.snapshotSolid = null;
            return;
        }

        // Set before syncing, so chunks loading from this tick on are treated as having received
        // the crater through the template.
        pending.templateSyncTick = now;
        syncTemplateAfterExplosion(world, pending.dimension, pending.snapshotSolid, pending.crater);
        pending.snapshotSolid = null;
        LocalPos tntLocal = new LocalPos(pending.dimension, pending.blockLocalX,
                pending.blockY, pending.blockLocalZ);
        // The source offset itself joins the crater when the template there is AIR_STATE, e.g.
        // after markTntIgnition replaced a field_10375 entry.
        if (CHUNK_TEMPLATE.get(tntLocal) == AIR_STATE) {
            pending.crater.add(tntLocal);
        }
    }

    /**
     * Collects non-air positions in the cube around center, one loaded chunk at a time. For center
     * x = 20 the x range 12..28 spans chunks 0 and 1, clipped to 12..15 in chunk 0 and 16..28 in
     * chunk 1; unloaded chunks contribute nothing.
     */
    private static List<class_2338> snapshotSolidAround(class_3218 world, class_2338 center) {
        List<class_2338> snapshot = new ArrayList<>();
        int radius = EXPLOSION_SCAN_RADIUS;
        int minChunkX = (center.method_10263() - radius) >> 4;
        int maxChunkX = (center.method_10263() + radius) >> 4;
        int minChunkZ = (center.method_10260() - radius) >> 4;
        int maxChunkZ = (center.method_10260() + radius) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                class_2818 chunk = world.method_14178().method_21730(cx, cz);
                if (chunk == null) continue;
                int minX = Math.max(center.method_10263() - radius, cx << 4);
                int maxX = Math.min(center.method_10263() + radius, (cx << 4) + 15);
                int minZ = Math.max(center.method_10260() - radius, cz << 4);
                int maxZ = Math.min(center.method_10260() + radius, (cz << 4) + 15);
                for (int y = center.method_10264() - radius; y <= center.method_10264() + radius; y++) {
                    if (world.method_31601(y)) continue;
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            class_2338 pos = new class_2338(x, y, z);
                            if (!chunk.method_8320(pos).method_26215()) {
                                snapshot.add(pos);
                            }
                        }
                    }
                }
            }
        }
        return snapshot;
    }

    /**
     * Each position that was solid in the snapshot and is air now becomes AIR_STATE in the
     * template and joins craterOut; its NBT, record and redstone tracking are dropped, and pending
     * tasks at those local positions are purged so older queued writes cannot rebuild them.
     */
    private static void syncTemplateAfterExplosion(class_3218 world, String dimension,
                                                   List<class_2338> solidBefore, Set<LocalPos> craterOut) {
        if (solidBefore.isEmpty()) return;

        Set<LocalPos> destroyed = new HashSet<>();
        boolean hitCap = false;

        for (class_2338 pos : solidBefore) {
            if (!world.method_8320(pos).method_26215()) continue;
            LocalPos local = new LocalPos(dimension,
                    Math.floorMod(pos.method_10263(), 16),
                    pos.method_10264(),
                    Math.floorMod(pos.method_10260(), 16));
            // The 17-block cube can hit one local position twice: x = 12 and x = 28 both give
            // local x 12, and only the first counts.
            if (!destroyed.add(local)) continue;

            if (CHUNK_TEMPLATE.size() >= MAX_TEMPLATE_ENTRIES && !CHUNK_TEMPLATE.containsKey(local)) {
                hitCap = true;
                continue;
            }
            CHUNK_TEMPLATE.put(local, AIR_STATE);
            craterOut.add(local);
            CHUNK_TEMPLATE_NBT.remove(local);
            CHUNK_TEMPLATE_JUKEBOX.remove(local);
            if (REDSTONE_TEMPLATE.remove(local)) {
                REDSTONE_SOURCES.remove(local);
                REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.local().equals(local));
            }
        }

        if (hitCap) {
            warnThrottled("template_cap",
                    "[MirrorMod] Достигнут лимит шаблона (" + MAX_TEMPLATE_ENTRIES
                            + " записей). Часть воронки не запомнена. Очисти: /mirrormod clear");
        }

        if (destroyed.isEmpty()) return;

        // Purging happens only when at least one position was newly destroyed.
        purgePendingBlockTasks(dimension, destroyed);
        markStateDirty();
        LOGGER.info("[MirrorMod] Воронка перенесена в шаблон: {} позиций.", destroyed.size());
    }

    /**
     * Scans a box 9 blocks each way around the explosion point.
     */
    private static void discardPrimedTnt(class_3218 world, double x, double y, double z) {
        class_238 box = new class_238(x - 9.0, y - 9.0, z - 9.0, x + 9.0, y + 9.0, z + 9.0);
        for (class_1541 primed : world.method_18023(class_1299.field_6063, box, tnt -> true)) {
            if (primed.method_5752().contains("mirrored_source")) {
                continue;
            }
            primed.method_31472();
        }
    }

    // A mirror echo is primed TNT at a mirrored position whose explosion is already pending from another chunk.
    private static boolean isMirrorEcho(class_1541 tnt, class_3218 world) {
        String dimension = world.method_27983().method_29177().toString();
        class_2338 block = tnt.method_24515();
        int blockLocalX = Math.floorMod(block.method_10263(), 16);
        int blockLocalZ = Math.floorMod(block.method_10260(), 16);
        int sourceCx = tnt.method_31476().field_9181;
        int sourceCz = tnt.method_31476().field_9180;
        for (PendingExplosion existing : PENDING_EXPLOSIONS) {
            if (!existing.dimension.equals(dimension)
                    || existing.blockLocalX != blockLocalX
                    || existing.blockY != block.method_10264()
                    || existing.blockLocalZ != blockLocalZ) {
                continue;
            }
            // Same offset and dimension but a different source chunk, i.e. a copy of an explosion
            // already pending elsewhere.
            if (existing.sourceCx != sourceCx || existing.sourceCz != sourceCz) {
                return true;
            }
        }
        return false;
    }

    private static void discardLater(class_3218 world, class_1297 entity) {
        // Discards on a later server task rather than inside the running load callback.
        world.method_8503().execute(entity::method_31472);
    }

    /**
     * Records an explosion for this source unless one for the same dimension, offset and source
     * chunk is still before its explodeTick. Offsets are relative to the source chunk: x = -7.5 in
     * chunk -1 gives -7.5 - (-16) = 8.5.
     */
    private static void scheduleMirrorExplosion(class_1541 tnt, class_3218 world) {
        long now = world.method_8503().method_3780();
        String dimension = world.method_27983().method_29177().toString();
        int sourceCx = tnt.method_31476().field_9181;
        int sourceCz = tnt.method_31476().field_9180;
        class_2338 block = tnt.method_24515();
        int blockLocalX = Math.floorMod(block.method_10263(), 16);
        int blockLocalZ = Math.floorMod(block.method_10260(), 16);
        for (PendingExplosion existing : PENDING_EXPLOSIONS) {
            if (existing.dimension.equals(dimension)
                    && existing.blockLocalX == blockLocalX
                    && existing.blockY == block.method_10264()
                    && existing.blockLocalZ == blockLocalZ
                    && existing.sourceCx == sourceCx && existing.sourceCz == sourceCz
                    && now < existing.explodeTick) {
                return;
            }
        }

        // A fuse of 0 or less falls back to DEFAULT_TNT_FUSE, e.g. at tick 1000 explodeTick
        // becomes 1080 and expireTick 1280.
        int fuse = tnt.method_6969();
        if (fuse <= 0) fuse = DEFAULT_TNT_FUSE;
        PENDING_EXPLOSIONS.add(new PendingExplosion(dimension, sourceCx, sourceCz,
                tnt.method_23317() - (sourceCx << 4), tnt.method_23318(), tnt.method_23321() - (sourceCz << 4),
                blockLocalX, block.method_10264(), blockLocalZ, now + fuse, now + fuse + TNT_LATE_CHUNK_WINDOW_TICKS));
    }

    /**
     * scanLimit is read once, so tasks re-queued during this pass for not-ready chunks are not
     * seen again in the same tick.
     */
    private static void runEntityPhase() {
        long entitiesStart = System.nanoTime();
        int scanLimit = ENTITY_TASK_COUNT.get();
        int scanned = 0;
        while (scanned < scanLimit
                && System.nanoTime() - entitiesStart < MAX_NANO_TIME_ENTITIES) {
            EntityTask task = ENTITY_TASK_QUEUE.poll();
            if (task == null) {
                break;
            }
            scanned++;
            ENTITY_TASK_COUNT.decrementAndGet();
            spawnMirroredEntity(task);
        }
    }

    /**
     * Spawns one copy unless the task is too old or its key is already spawned; a not-ready chunk
     * gets a ticket and the task goes back into the queue. The mirror key stays queued until the
     * task ends either way.
     */
    private static void spawnMirroredEntity(EntityTask task) {
        class_3218 world = task.world();
        long currentTick = world.method_8503().method_3780();
        DimChunkPos chunkKey = new DimChunkPos(world.method_27983().method_29177().toString(),
                task.cx(), task.cz());
        String mirrorKey = entityMirrorKey(task.sourceUuid(), world, task.cx(), task.cz());
        // Too old: dropped, and its queued key released so a later event can queue it again.
        if (currentTick - task.queuedTick() > MAX_ENTITY_TASK_AGE_TICKS) {
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        if (!world.method_14178().method_12123(task.cx(), task.cz())) {
            acquireChunkTicket(chunkKey, world);
            QUEUED_ENTITY_MIRRORS.add(mirrorKey);
            ENTITY_TASK_QUEUE.add(task);
            ENTITY_TASK_COUNT.incrementAndGet();
            return;
        }

        double targetX = (task.cx() << 4) + task.localX();
        double targetZ = (task.cz() << 4) + task.localZ();
        // add returns false for an already spawned key, which ends the task without a second copy.
        if (!rememberSpawnedMirror(mirrorKey)) {
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        class_1297 duplicate = task.type().method_5883(world);
        // Nothing was created, so both keys are released for a later attempt.
        if (duplicate == null) {
            SPAWNED_ENTITY_MIRRORS.remove(mirrorKey);
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        class_2487 source = task.nbt();
        if (source != null) {
            // Works on a copy of the captured NBT so one source compound can serve every target
            // chunk.
            class_2487 copy = source.method_10553();
            // Identity, tags, riders, lead and brain data are removed so the copy does not carry
            // them over from the source.
            copy.method_10551("UUID");
            copy.method_10551("Tags");
            copy.method_10551("Passengers");
            copy.method_10551("Leash");
            copy.method_10551("Brain");

            // Pos is rewritten to the target chunk and Motion zeroed, so loading the NBT places
            // the copy at rest at the mirrored spot.
            class_2499 posList = new class_2499();
            posList.add(class_2489.method_23241(targetX));
            posList.add(class_2489.method_23241(task.y()));
            posList.add(class_2489.method_23241(targetZ));
            copy.method_10566("Pos", posList);

            class_2499 motionList = new class_2499();
            motionList.add(class_2489.method_23241(0.0));
            motionList.add(class_2489.method_23241(0.0));
            motionList.add(class_2489.method_23241(0.0));
            copy.method_10566("Motion", motionList);

            class_2499 rotationList = new class_2499();
            rotationList.add(class_2494.method_23244(task.yaw()));
            rotationList.add(class_2494.method_23244(task.pitch()));
            copy.method_10566("Rotation", rotationList);

            try {
                duplicate.method_5651(copy);
            } catch (Exception e) {
                LOGGER.warn("[MirrorMod] Не удалось применить NBT к копии сущности: {}", e.toString());
            }
        }
        // A fresh random UUID is set after the NBT load, keeping it apart from the source.
        duplicate.method_5826(UUID.randomUUID());
        duplicate.method_5808(targetX, task.y(), targetZ, task.yaw(), task.pitch());
        duplicate.method_18800(0, 0, 0);
        // The tag makes the ENTITY_LOAD callback ignore this copy instead of mirroring it again.
        duplicate.method_5780("mirrored_copy");
        // If adding fails, the spawned key is released so another event can try this chunk again.
        if (!world.method_8649(duplicate)) {
            duplicate.method_31472();
            SPAWNED_ENTITY_MIRRORS.remove(mirrorKey);
        }
        QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
    }

    /**
     * Marks the local position of an ignition for IGNITED_TNT_MARK_TICKS. A field_10375 template
     * entry there turns into air, and pending writes at that spot in every chunk of the dimension
     * are purged, so no chunk restores the block.
     */
    private static void markTntIgnition(class_1297 entity, class_3218 world) {
        class_2338 pos = entity.method_24515();
        String dimension = world.method_27983().method_29177().toString();
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        LocalPos local = new LocalPos(dimension, localX, pos.method_10264(), localZ);
        IGNITED_TNT_LOCALS.put(local, world.method_8503().method_3780() + (long) IGNITED_TNT_MARK_TICKS);

        class_2680 template = CHUNK_TEMPLATE.get(local);
        if (template != null && template.method_27852(class_2246.field_10375)) {
            CHUNK_TEMPLATE.put(local, AIR_STATE);
            CHUNK_TEMPLATE_NBT.remove(local);
            markStateDirty();
        }
        purgePendingBlockTasks(dimension, localX, pos.method_10264(), localZ);
    }

    /**
     * Single-position form of the purge below.
     */
    private static void purgePendingBlockTasks(String dimension, int localX, int y, int localZ) {
        purgePendingBlockTasks(dimension, Set.of(new LocalPos(dimension, localX, y, localZ)));
    }

    /**
     * Removes the task at each given local position from every pending chunk of the dimension and
     * lowers PENDING_BLOCK_TASKS for each removal; order queues still hold the positions and are
     * skipped later.
     */
    private static void purgePendingBlockTasks(String dimension, Set<LocalPos> locals) {
        if (locals.isEmpty()) return;
        for (Map.Entry<DimChunkPos, Map<class_2338, BlockTask>> entry
                : PENDING_BLOCKS_BY_CHUNK.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            Map<class_2338, BlockTask> chunkTasks = entry.getValue();
            if (chunkTasks.isEmpty()) continue;
            for (LocalPos local : locals) {
                class_2338 pos = new class_2338((key.cx() << 4) + local.x(), local.y(), (key.cz() << 4) + local.z());
                if (chunkTasks.remove(pos) != null) {
                    PENDING_BLOCK_TASKS.decrementAndGet();
                }
            }
        }
    }

    /**
     * Ignition marks end at their stored tick; self-explosion records last
     * SELF_EXPLOSION_MEMORY_TICKS, e.g. one set at 1000 goes at 1200.
     */
    private static void expireTntGuards(long now) {
        IGNITED_TNT_LOCALS.entrySet().removeIf(entry -> now >= entry.getValue());
        SELF_EXPLODED_CHUNKS.entrySet().removeIf(entry -> now - entry.getValue() >= SELF_EXPLOSION_MEMORY_TICKS);
    }

    /**
     * Applies queued records within 1 ms. A task whose chunk fails method_12123 is dropped, not
     * re-queued; the template entry still reaches that chunk when it next loads.
     */
    private static void runJukeboxPhase() {
        long jukeboxStart = System.nanoTime();
        while (!JUKEBOX_TASK_QUEUE.isEmpty() && System.nanoTime() - jukeboxStart < MAX_NANO_TIME_JUKEBOX) {
            JukeboxTask task = JUKEBOX_TASK_QUEUE.poll();
            if (task == null) {
                break;
            }
            if (!task.world().method_14178().method_12123(task.cx(), task.cz())) continue;
            class_2338 mirrorPos = new class_2338((task.cx() << 4) + task.localX(), task.y(),
                    (task.cz() << 4) + task.localZ());
            applyJukeboxRecord(task.world(), mirrorPos, task.record());
        }
    }

    /**
     * Watches are counted down every tick even while their chunk is not ready. A watch whose block
     * entity is no longer a class_2625 ends at once.
     */
    private static void runSignPhase() {
        if (SIGN_WATCHES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, SignWatch>> it = SIGN_WATCHES.entrySet().iterator();
        while (it.hasNext()) {
            SignWatch watch = it.next().getValue();
            watch.ticksLeft--;
            if (watch.world.method_14178().method_12123(watch.pos.method_10263() >> 4, watch.pos.method_10260() >> 4)) {
                class_2586 watchedEntity = watch.world.method_8321(watch.pos);
                if (!(watchedEntity instanceof class_2625)) {
                    it.remove();
                    continue;
                }
                // Compared after sanitizing, so only text and other data changes trigger
                // mirroring, not the coordinate keys.
                class_2487 currentNbt = sanitizeBlockEntityNbt(watchedEntity.method_38244());
                if (!currentNbt.equals(watch.lastNbt)) {
                    watch.lastNbt = currentNbt;
                    mirrorSignText(watch.world, watch.pos, currentNbt);
                }
            }

            if (watch.ticksLeft <= 0) {
                it.remove();
            }
        }
    }

    /**
     * /voidworld create, tp and list are open to every source. /mirrormod needs method_9259(2) and
     * offers on, off, status and clear.
     */
    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                    class_2170.method_9247("voidworld")
                            .then(class_2170.method_9247("create")
                                    .then(class_2170.method_9244("name", StringArgumentType.word())
                                            .executes(c -> runVoidWorld(c.getSource(),
                                                    StringArgumentType.getString(c, "name"),
                                                    true))))
                            .then(class_2170.method_9247("tp")
                                    .then(class_2170.method_9244("name", StringArgumentType.word())
                                            .executes(c -> runVoidWorld(c.getSource(),
                                                    StringArgumentType.getString(c, "name"),
                                                    false))))
                            .then(class_2170.method_9247("list")
                                    .executes(c -> listVoidWorlds(c.getSource())))
            );

            dispatcher.register(
                    class_2170.method_9247("mirrormod")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9247("on").executes(c -> {
                        MIRRORING_ENABLED = true;
                        markStateDirty();
                        c.getSource().method_9226(() -> ModLang.text(c.getSource(), "mirrormod.command.mirror.on").method_27692(class_124.field_1060), true);
                        return 1;
                    }))
                    .then(class_2170.method_9247("off").executes(c -> {
                        MIRRORING_ENABLED = false;
                        markStateDirty();
                        c.getSource().method_9226(() -> ModLang.text(c.getSource(), "mirrormod.command.mirror.off").method_27692(class_124.field_1054), true);
                        return 1;
                    }))
                    .then(class_2170.method_9247("status").executes(c -> {
                        // Status reports loaded chunks only for the caller's dimension; coveredNow
                        // sums handled chunks across all pending explosions.
                        String dimension = c.getSource().method_9225().method_27983().method_29177().toString();
                        int coveredNow = 0;
                        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
                            coveredNow += pending.done.size();
                        }
                        class_2561 info = ModLang.text(c.getSource(),
                                "mirrormod.command.mirror.status",
                                ModLang.text(c.getSource(), MIRRORING_ENABLED
                                        ? "mirrormod.command.mirror.status.enabled"
                                        : "mirrormod.command.mirror.status.disabled")
                                        .method_27692(MIRRORING_ENABLED ? class_124.field_1060 : class_124.field_1061),
                                CHUNK_TEMPLATE.size(), PENDING_BLOCK_TASKS.get(), CHUNK_ORDER.size(),
                                countLoadedChunks(dimension), PENDING_EXPLOSIONS.size(), coveredNow
                        ).method_27692(class_124.field_1080);
                        c.getSource().method_9226(() -> info, false);
                        return 1;
                    }))
                    .then(class_2170.method_9247("clear").executes(c -> {
                        // Clears the template and redstone tracking only; tasks already queued,
                        // pending explosions and void worlds stay.
                        int size = CHUNK_TEMPLATE.size();
                        CHUNK_TEMPLATE.clear();
                        CHUNK_TEMPLATE_NBT.clear();
                        CHUNK_TEMPLATE_JUKEBOX.clear();
                        REDSTONE_TEMPLATE.clear();
                        REDSTONE_LAST_STATE.clear();
                        markStateDirty();
                        c.getSource().method_9226(() -> ModLang.text(c.getSource(), "mirrormod.command.mirror.clear", size).method_27692(class_124.field_1060), true);
                        return 1;
                    }))
            );
        });
    }

    /**
     * Shared by create and tp. A known name the caller may enter, or a new name with create set,
     * gets or reuses a slot, the platform is made sure of and the player is moved there. The owner
     * is recorded only when the name is new.
     */
    private static int runVoidWorld(class_2168 source, String name, boolean create) {
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.player_only"));
            return 0;
        }
        // Names over 32 characters are rejected before any state is touched.
        if (name.length() > 32) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.name_too_long"));
            return 0;
        }
        class_3218 voidDim = source.method_9211().method_3847(VOID_WORLD_KEY);
        if (voidDim == null) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.dimension_missing"));
            return 0;
        }

        // A name counts as existing if it has either a slot or an owner.
        boolean existed = VOID_WORLD_SLOTS.containsKey(name)
                || VOID_WORLD_OWNERS.containsKey(name);

        if (existed && !canAccessVoidWorld(source, player, name)) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.occupied", name));
            return 0;
        }
        if (!existed && !create) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.unknown", name, name));
            return 0;
        }

        // Returns the existing slot for a known name, so tp and a repeated create both land at the
        // same spot.
        Integer slot = allocateVoidSlot(name);
        if (slot == null) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.limit", VOID_SLOT_COUNT));
            return 0;
        }
        if (!existed) {
            VOID_WORLD_OWNERS.put(name, player.method_5667());
            markStateDirty();
        }

        class_2338 targetPos = slotToPos(slot);
        ensureVoidPlatform(voidDim, targetPos);
        // +0.5 centres the player on the platform block at VOID_FLOOR_Y.
        player.method_14251(voidDim, targetPos.method_10263() + 0.5, targetPos.method_10264(), targetPos.method_10260() + 0.5,
                player.method_36454(), player.method_36455());

        if (!existed) {
            source.method_9226(() -> ModLang.text(source, "mirrormod.command.voidworld.created", name).method_27692(class_124.field_1060), false);
        } else {
            source.method_9226(() -> ModLang.text(source, "mirrormod.command.voidworld.teleporting", name).method_27692(class_124.field_1054), false);
        }
        return 1;
    }

    private static int listVoidWorlds(class_2168 source) {
        class_3222 player = source.method_44023();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, UUID> entry : VOID_WORLD_OWNERS.entrySet()) {
            // Sources without method_9259(2) that are players only see names they own; non-player
            // sources see every owned name. Names with a slot but no owner are not listed.
            if (player != null && !source.method_9259(2)
                    && !entry.getValue().equals(player.method_5667())) {
                continue;
            }
            names.add(entry.getKey());
        }
        names.sort(String::compareTo);
        class_2561 text;
        if (names.isEmpty()) {
            text = ModLang.text(source, "mirrormod.command.voidworld.list_empty").method_27692(class_124.field_1080);
        } else {
            text = ModLang.text(source, "mirrormod.command.voidworld.list",
                    class_2561.method_43470(String.join(", ", names)).method_27692(class_124.field_1068)).method_27692(class_124.field_1080);
        }
        source.method_9226(() -> text, false);
        return 1;
    }

    /**
     * Access is allowed with no recorded owner, to the owner, or to a source passing
     * method_9259(2).
     */
    private static boolean canAccessVoidWorld(class_2168 source, class_3222 player, String name) {
        UUID owner = VOID_WORLD_OWNERS.get(name);
        if (owner == null) return true;
        if (owner.equals(player.method_5667())) return true;
        if (source.method_9259(2)) return true;
        return false;
    }

    /**
     * synchronized keeps two names from getting one slot during the check-then-put. Probing starts
     * at hashCode modulo 1,024 and walks forward with wrap-around: a name hashing to 1,023 with
     * that slot taken gets slot 0. Returns null when all slots are used.
     */
    private static synchronized Integer allocateVoidSlot(String name) {
        Integer existing = VOID_WORLD_SLOTS.get(name);
        if (existing != null) return existing;
        if (VOID_WORLD_SLOTS.size() >= VOID_SLOT_COUNT) return null;

        // Linear probing from a name-derived start slot.
        int base = Math.floorMod(name.hashCode(), VOID_SLOT_COUNT);
        for (int i = 0; i < VOID_SLOT_COUNT; i++) {
            int slot = (base + i) % VOID_SLOT_COUNT;
            if (VOID_SLOT_OWNERS.putIfAbsent(slot, name) == null) {
                VOID_WORLD_SLOTS.put(name, slot);
                markStateDirty();
                return slot;
            }
        }
        return null;
    }

    /**
     * Row-major layout: slot 33 gives gx = 1, gz = 1 and position (8192, 64, 8192).
     */
    private static class_2338 slotToPos(int slot) {
        int gx = slot % VOID_GRID_SIZE;
        int gz = slot / VOID_GRID_SIZE;
        return new class_2338(gx * VOID_SLOT_SPACING, VOID_FLOOR_Y, gz * VOID_SLOT_SPACING);
    }

    /**
     * Fills the 5 x 5 area one block below center with field_10340 where it is air, so existing
     * blocks are kept and repeat calls change nothing.
     */
    private static void ensureVoidPlatform(class_3218 world, class_2338 center) {
        for (int dx = -VOID_PLATFORM_RADIUS; dx <= VOID_PLATFORM_RADIUS; dx++) {
            for (int dz = -VOID_PLATFORM_RADIUS; dz <= VOID_PLATFORM_RADIUS; dz++) {
                class_2338 floor = center.method_10069(dx, -1, dz);
                if (world.method_8320(floor).method_26215()) {
                    world.method_8652(floor, class_2246.field_10340.method_9564(), 3);
                }
            }
        }
    }

    private void registerChunkEvents() {
        // Every loaded chunk is tracked, even while mirroring is off, so the fan-out lists stay
        // complete when it is turned back on.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            class_1923 chunkPos = chunk.method_12004();
            String dimension = world.method_27983().method_29177().toString();
            DimChunkPos dimChunkKey = new DimChunkPos(dimension, chunkPos.field_9181, chunkPos.field_9180);
            LOADED_CHUNK_WORLDS.put(dimChunkKey, world);
            CHUNK_LOAD_TICKS.put(dimChunkKey, (long) world.method_8503().method_3780());

            if (!isMirroredDimension(world)) return;

            if (!CHUNK_TEMPLATE.isEmpty()) {
                // Replay is queued only for a non-empty template.
                enqueueTemplateForChunk(world, chunk, dimChunkKey);
            }
        });
        // Drops the chunk's pending tasks, ticket and redstone tracking. Its CHUNK_ORDER entry
        // stays, and runBlockPhase finishes it when it finds no tasks.
        ServerChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            String dimension = world.method_27983().method_29177().toString();
            DimChunkPos key = new DimChunkPos(dimension, chunk.method_12004().field_9181, chunk.method_12004().field_9180);
            LOADED_CHUNK_WORLDS.remove(key);
            CHUNK_LOAD_TICKS.remove(key);
            Map<class_2338, BlockTask> removed = PENDING_BLOCKS_BY_CHUNK.remove(key);
            if (removed != null) {
                PENDING_BLOCK_TASKS.addAndGet(-removed.size());
            }
            PENDING_BLOCK_ORDER.remove(key);
            releaseChunkTicket(key);
            REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.cx() == key.cx()
                    && watchKey.cz() == key.cz() && watchKey.local().dimension().equals(dimension));
            REDSTONE_SOURCES.entrySet().removeIf(entry -> entry.getValue().equals(key));
        });
    }

    /**
     * Queues every template entry of the dimension onto one chunk. Entries whose chunk state is
     * the same instance, with no NBT and not a class_2387 block, are skipped. With a null chunk
     * nothing can be compared, so every entry is queued.
     */
    private static void enqueueTemplateForChunk(class_3218 world, class_2818 chunk, DimChunkPos dimChunkKey) {
        String dimension = dimChunkKey.dimension();
        int baseX = dimChunkKey.cx() << 4;
        int baseZ = dimChunkKey.cz() << 4;
        for (Map.Entry<LocalPos, class_2680> entry : CHUNK_TEMPLATE.entrySet()) {
            LocalPos local = entry.getKey();
            if (!local.dimension().equals(dimension)) continue;
            if (world.method_31601(local.y())) continue;
            class_2680 state = entry.getValue();
            class_2338 worldPos = new class_2338(baseX + local.x(), local.y(), baseZ + local.z());
            class_2487 templateNbt = CHUNK_TEMPLATE_NBT.get(local);
            if (chunk != null && templateNbt == null
                    && !(state.method_26204() instanceof class_2387)
                    && chunk.method_8320(worldPos) == state) {
                continue;
            }
            // Tasks from here carry dropStacks false.
            enqueueBlockTask(dimChunkKey, new BlockTask(world, worldPos, state, templateNbt));
        }
    }

    /**
     * Runs once per server start, covering chunks that loaded before the template was read.
     */
    private static void applyTemplateToLoadedChunks() {
        if (CHUNK_TEMPLATE.isEmpty()) {
            return;
        }
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            class_3218 world = entry.getValue();
            if (!isMirroredDimension(world)) {
                continue;
            }
            DimChunkPos key = entry.getKey();
            enqueueTemplateForChunk(world, world.method_14178().method_21730(key.cx(), key.cz()), key);
        }
    }

    private void registerBlockEvents() {
        // Always allows the break; it only snapshots the area so the change is diffed after the
        // break has happened.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (!world.method_8608() && !IS_MIRRORING.get()) {
                if (world instanceof class_3218 serverWorld) {
                    if (!isMirroredDimension(serverWorld)) return true;
                    scheduleNeighbourDiff(serverWorld, pos);
                }
            }
            return true;
        });
        // Tracks positions that the use may change and returns field_5811 on every path, so the
        // callback does not decide the interaction itself.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!world.method_8608() && !IS_MIRRORING.get()) {
                if (world instanceof class_3218 serverWorld) {
                    if (!isMirroredDimension(serverWorld)) return class_1269.field_5811;
                    class_1799 stack = player.method_5998(hand);
                    class_2338 clickedPos = hitResult.method_17777();
                    class_2350 side = hitResult.method_17780();
                    class_2680 clickedState = serverWorld.method_8320(clickedPos);
                    class_1792 item = stack.method_7909();
                    // Defaults to the block next to the clicked face, but uses the clicked
                    // position itself when the clicked state passes method_51176 or method_45474
                    // or the item is class_1752.
                    class_2338 finalPos = clickedPos.method_10093(side);
                    if (clickedState.method_51176() || clickedState.method_45474()
                            || item instanceof class_1752) {
                        finalPos = clickedPos;
                    }

                    // Only these item classes trigger the neighbour diff; other items still reach
                    // the sign and jukebox checks below.
                    boolean isModifier = item instanceof class_1747
                            || item instanceof class_1755
                            || item instanceof class_1794
                            || item instanceof class_1821
                            || item instanceof class_1752
                            || item instanceof class_1743
                            || item instanceof class_1820
                            || item instanceof class_1786;
                    class_2248 clickedBlock = clickedState.method_26204();
                    // field_10450 and field_10377 blocks are watched at the clicked position
                    // itself, whatever item is held.
                    boolean isRedstoneInteractable = clickedBlock == class_2246.field_10450 || clickedBlock == class_2246.field_10377;
                    if (isModifier || isRedstoneInteractable) {
                        class_2338 posToWatch = isRedstoneInteractable ? clickedPos : finalPos;
                        scheduleNeighbourDiff(serverWorld, posToWatch);
                        // class_1755 uses also queue a fluid search, since the fluid may show up
                        // at several nearby spots.
                        if (item instanceof class_1755) {
                            FLUID_PLACEMENT_QUEUE.add(new FluidPlacementTask(
                                    serverWorld, clickedPos.method_10062(), posToWatch.method_10062(), side));
                        }
                        // Sign check runs on a later task, after the block may have been placed.
                        serverWorld.method_8503().execute(() -> {
                            class_2680 actual = serverWorld.method_8320(posToWatch);
                            if (actual.method_26204() instanceof class_2478) {
                                watchSign(serverWorld, posToWatch);
                            }
                        });
                    }

                    if (!isModifier && clickedState.method_26204() instanceof class_2478) {
                        watchSign(serverWorld, clickedPos);
                    }

                    // Record handling is read back on a later task, after the use has finished.
                    if (clickedState.method_26204() instanceof class_2387) {
                        serverWorld.method_8503().execute(() -> mirrorJukebox(serverWorld, clickedPos));
                    }
                }
            }
            return class_1269.field_5811;
        });
    }

    // Snapshots the block and its neighbours, then mirrors whatever differs on the next server task.
    private static void scheduleNeighbourDiff(class_3218 world, class_2338 pos) {
        // Takes seven snapshots: the position and its six neighbours.
        Map<class_2338, class_2680> oldStates = new HashMap<>();
        class_2338 immutable = pos.method_10062();
        oldStates.put(immutable, world.method_8320(immutable));
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighborPos = immutable.method_10093(direction);
            oldStates.put(neighborPos, world.method_8320(neighborPos));
        }

        // Compares with equals on a later task; every position that differs goes to
        // processBlockChange.
        world.method_8503().execute(() -> {
            for (Map.Entry<class_2338, class_2680> entry : oldStates.entrySet()) {
                class_2338 checkPos = entry.getKey();
                class_2680 oldState = entry.getValue();
                class_2680 actualState = world.method_8320(checkPos);
                if (!oldState.equals(actualState)) {
                    processBlockChange(world, checkPos, actualState);
                }
            }
        });
    }

    /**
     * Handles up to 16 queued uses per tick. Around each use it checks the clicked and target
     * positions, both sides along the clicked face and above and below the target, and starts a
     * watch at any field_10382 or field_10164 block found.
     */
    private static void runFluidPlacementPhase() {
        int processed = 0;
        while (processed++ < 16) {
            FluidPlacementTask task = FLUID_PLACEMENT_QUEUE.poll();
            if (task == null) break;

            class_3218 world = task.world();
            class_2338 clicked = task.clickedPos();
            class_2338 target = task.targetPos();
            class_2350 side = task.side();

            class_2338[] candidates = {
                    clicked,
                    target,
                    clicked.method_10093(side),
                    clicked.method_10093(side.method_10153()),
                    target.method_10093(class_2350.field_11036),
                    target.method_10093(class_2350.field_11033)
            };
            Set<class_2338> unique = new HashSet<>();
            for (class_2338 candidate : candidates) {
                // Candidates can coincide, e.g. the target equals clicked.method_10093(side), and
                // each is checked once.
                if (!unique.add(candidate)) continue;
                class_2680 actual = world.method_8320(candidate);
                if (actual.method_26204() == class_2246.field_10382 || actual.method_26204() == class_2246.field_10164) {
                    processBlockChange(world, candidate, actual);
                    startFluidWatch(world, candidate);
                }
            }
        }
    }

    /**
     * Starts a walk only from a field_10382 or field_10164 position that no watch of the same
     * dimension already covers as origin, confirmed or queued.
     */
    private static void startFluidWatch(class_3218 world, class_2338 pos) {
        class_2680 pouredState = world.method_8320(pos);
        if (pouredState.method_26204() != class_2246.field_10382 && pouredState.method_26204() != class_2246.field_10164) return;
        String dimension = world.method_27983().method_29177().toString();
        for (FluidFlowWatch existing : FLUID_WATCH_LIST) {
            if (existing.dimension.equals(dimension)
                    && (existing.origin.equals(pos)
                    || existing.confirmed.contains(pos)
                    || existing.queued.contains(pos))) {
                return;
            }
        }

        FLUID_WATCH_LIST.add(new FluidFlowWatch(world, pos, FLUID_WATCH_TICKS));
    }

    private void registerEntityEvents() {
        // While the guard is on, only class_1541 entities are handled: visuals are kept and others
        // are tagged and discarded later. Otherwise tagged entities are ignored, and nothing is
        // mirrored while the template is empty.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (IS_MIRRORING.get()) {
                if (entity instanceof class_1541) {
                    if (entity.method_5752().contains("mirrored_visual")) return;
                    entity.method_5780("mirrored_copy");
                    discardLater(world, entity);
                }
                return;
            }
            if (entity.method_5752().contains("mirrored_copy") || entity.method_5752().contains("mirrored_source")) return;
            if (!isMirroredDimension(world)) return;
            if (CHUNK_TEMPLATE.isEmpty()) return;

            if (entity instanceof class_1541 tnt) {
                // A class_1541 entity spawned in or next to a chunk that self-exploded this tick,
                // or an echo of a pending explosion, is discarded instead of starting a new
                // explosion.
                if (isInsideMirrorTntExplosion(entity, world) || isMirrorEcho(tnt, world)) {
                    entity.method_5780("mirrored_copy");
                    discardLater(world, entity);
                    return;
                }
                // A real source is tagged first, so later scans such as discardPrimedTnt leave it
                // alone.
                entity.method_5780("mirrored_source");
                markTntIgnition(entity, world);
                scheduleMirrorExplosion(tnt, world);
            } else if (entity instanceof class_1531) {
                entity.method_5780("mirrored_source");
                queueEntityMirror(entity, world);
            } else if (entity instanceof class_1308) {
                // class_1308 entities are mirrored only when a spawner is nearby and that spawner
                // was not itself placed by mirroring.
                class_2338 spawnerPos = findNearbySpawner(world, entity.method_24515());
                if (spawnerPos == null) return;
                boolean spawnerIsMirroredCopy = MIRRORED_SPAWNER_POSITIONS.contains(spawnerKey(world, spawnerPos));
                if (spawnerIsMirroredCopy) return;
                entity.method_5780("mirrored_source");
                queueEntityMirror(entity, world);
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (IS_MIRRORING.get()) return;
            if (!(entity instanceof class_1531)) return;
            if (!isMirroredDimension(world)) return;
            class_1297.class_5529 reason = entity.method_35049();
            // Only removals for reason field_26998 or field_26999 are mirrored; every other unload
            // reason is ignored.
            if (reason != class_1297.class_5529.field_26998 && reason != class_1297.class_5529.field_26999) {
                return;
            }
            mirrorArmorStandRemoval(entity, world);
        });
    }

    /**
     * Searches the 3 x 3 chunks around the entity for a class_2636 block entity within 5 blocks on
     * x and z and 3 on y, and returns the first hit in map order.
     */
    private static class_2338 findNearbySpawner(class_3218 world, class_2338 entityPos) {
        int cx = entityPos.method_10263() >> 4;
        int cz = entityPos.method_10260() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                class_2818 chunk = world.method_14178().method_21730(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (Map.Entry<class_2338, class_2586> entry : chunk.method_12214().entrySet()) {
                    if (!(entry.getValue() instanceof class_2636)) continue;
                    class_2338 spawnerPos = entry.getKey();
                    if (Math.abs(spawnerPos.method_10263() - entityPos.method_10263()) <= 5
                            && Math.abs(spawnerPos.method_10264() - entityPos.method_10264()) <= 3
                            && Math.abs(spawnerPos.method_10260() - entityPos.method_10260()) <= 5) {
                        return spawnerPos.method_10062();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Public hook called from outside this class. It reacts only to class_1541 entities tagged
     * mirrored_copy, recording their chunk and tick for the self-explosion checks.
     */
    public static void onSourceTntExplode(class_1541 source) {
        if (source == null) return;
        if (!source.method_5752().contains("mirrored_copy")) return;
        if (source.method_37908() instanceof class_3218 serverWorld) {
            DimChunkPos chunkKey = new DimChunkPos(serverWorld.method_27983().method_29177().toString(),
                    source.method_31476().field_9181, source.method_31476().field_9180);
            long now = serverWorld.method_8503().method_3780();
            SELF_EXPLODED_CHUNKS.put(chunkKey, now);
            mirrorExplodingChunk = chunkKey;
            mirrorExplodingTick = now;
        }
    }

    /**
     * True only in the same server tick as the last self-explosion, for entities in that chunk or
     * one of its eight neighbours.
     */
    private static boolean isInsideMirrorTntExplosion(class_1297 entity, class_3218 world) {
        DimChunkPos exploding = mirrorExplodingChunk;
        if (exploding == null) return false;
        if (mirrorExplodingTick != world.method_8503().method_3780()) return false;
        if (!exploding.dimension().equals(world.method_27983().method_29177().toString())) return false;
        return Math.abs(entity.method_31476().field_9181 - exploding.cx()) <= 1
                && Math.abs(entity.method_31476().field_9180 - exploding.cz()) <= 1;
    }

    /**
     * Captures the entity's offset within its chunk, rotation and NBT once, then queues one task
     * per other loaded chunk of the dimension, nearest first, stopping at the chunk cap or the
     * queue cap. Each queued chunk gets a ticket.
     */
    private static void queueEntityMirror(class_1297 entity, class_3218 world) {
        String dimension = world.method_27983().method_29177().toString();
        int centerChunkX = entity.method_31476().field_9181;
        int centerChunkZ = entity.method_31476().field_9180;
        double localX = entity.method_23317() - (centerChunkX << 4);
        double localZ = entity.method_23321() - (centerChunkZ << 4);
        double y = entity.method_23318();
        float yaw = entity.method_36454();
        float pitch = entity.method_36455();
        class_2487 nbt = null;
        try {
            class_2487 written = new class_2487();
            // nbt stays null when method_5786 returns false or throws; the copy is then spawned
            // without NBT.
            if (entity.method_5786(written)) {
                nbt = written;
            }
        } catch (Exception e) {
            LOGGER.warn("[MirrorMod] Не удалось снять NBT сущности: {}", e.toString());
        }

        long queuedTick = world.method_8503().method_3780();
        UUID sourceUuid = entity.method_5667();

        List<Map.Entry<DimChunkPos, class_3218>> targets = new ArrayList<>();
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            targets.add(entry);
        }
        // Nearest chunks first, so the cap below drops the farthest ones.
        targets.sort(Comparator.comparingLong(entry -> {
            // Squared chunk distance, computed in long: a target 3 chunks east and 4 south sorts
            // at 25.
            long dx = entry.getKey().cx() - centerChunkX;
            long dz = entry.getKey().cz() - centerChunkZ;
            return dx * dx + dz * dz;
        }));

        int queued = 0;
        for (Map.Entry<DimChunkPos, class_3218> entry : targets) {
            DimChunkPos chunkKey = entry.getKey();
            if (queued >= MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT) {
                warnThrottled("entity_chunk_cap",
                        "[MirrorMod] Слишком много загруженных чанков: копии сущностей ограничены "
                                + MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT + " чанками на событие.");
                break;
            }
            if (ENTITY_TASK_COUNT.get() >= MAX_ENTITY_TASKS) {
                warnThrottled("entity_queue_cap",
                        "[MirrorMod] Очередь сущностей переполнена, часть копий пропущена.");
                break;
            }

            String mirrorKey = entityMirrorKey(sourceUuid, entry.getValue(), chunkKey.cx(), chunkKey.cz());
            // Skips chunks where a copy was already spawned or a task is already queued; add both
            // checks and claims the key.
            if (SPAWNED_ENTITY_MIRRORS.contains(mirrorKey) || !QUEUED_ENTITY_MIRRORS.add(mirrorKey)) {
                continue;
            }

            EntityTask task = new EntityTask(entry.getValue(), chunkKey.cx(), chunkKey.cz(), localX, y, localZ,
                    yaw, pitch, entity.method_5864(), nbt, sourceUuid, queuedTick);
            ENTITY_TASK_QUEUE.add(task);
            acquireChunkTicket(chunkKey, entry.getValue());
            ENTITY_TASK_COUNT.incrementAndGet();
            queued++;
        }
    }

    /**
     * Format is uuid@dimension@cx,cz, so each source has at most one key per target chunk.
     */
    private static String entityMirrorKey(UUID sourceUuid, class_3218 world, int cx, int cz) {
        return sourceUuid + "@" + world.method_27983().method_29177() + "@" + cx + "," + cz;
    }

    /**
     * Removes mirrored_copy class_1531 entities near the same offset in every other loaded chunk
     * whose chunk passes method_12123. The search box is 1.2 blocks wide and reaches 2.6 above the
     * source's y.
     */
    private static void mirrorArmorStandRemoval(class_1297 entity, class_3218 world) {
        if (entity.method_5752().contains("mirrored_copy")) return;
        String dimension = world.method_27983().method_29177().toString();
        int centerChunkX = entity.method_31476().field_9181;
        int centerChunkZ = entity.method_31476().field_9180;
        double localX = entity.method_23317() - (centerChunkX << 4);
        double localZ = entity.method_23321() - (centerChunkZ << 4);
        double y = entity.method_23318();
        int processed = 0;

        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            if (processed >= MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT) break;

            class_3218 chunkWorld = entry.getValue();
            if (!chunkWorld.method_14178().method_12123(chunkKey.cx(), chunkKey.cz())) continue;
            processed++;

            double targetX = (chunkKey.cx() << 4) + localX;
            double targetZ = (chunkKey.cz() << 4) + localZ;
            class_238 searchBox = new class_238(targetX - 0.6, y - 0.6, targetZ - 0.6,
                    targetX + 0.6, y + 2.6, targetZ + 0.6);
            for (class_1531 copy : chunkWorld.method_18023(class_1299.field_6131,
                    searchBox, copyEntity -> copyEntity.method_5752().contains("mirrored_copy"))) {
                copy.method_31472();
            }
        }
    }

    /**
     * Entry point for callers outside this class; ignores client-side worlds and changes made
     * while the guard is on.
     */
    public static void mirrorExternalBlockChange(class_3218 world, class_2338 pos, class_2680 newState) {
        if (world == null || pos == null || newState == null) return;
        if (world.method_8608() || IS_MIRRORING.get()) return;
        if (!isMirroredDimension(world)) return;
        processBlockChange(world, pos, newState);
    }

    // Records a block change in the template and queues it for every other loaded chunk of the dimension.
    private static void processBlockChange(class_3218 world, class_2338 pos, class_2680 newState) {
        // Returns early for void platform blocks, field_10008 and field_10316 states.
        if (!isMirroredDimension(world)) return;
        if (isSyntheticVoidPlatform(world, pos)) return;
        class_2248 block = newState.method_26204();
        if (block == class_2246.field_10008) return;
        if (isPortalIgnition(newState)) return;
        // Local coordinates use floorMod, so x = -1 maps to 15 and x = 16 to 0.
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();
        String dimension = world.method_27983().method_29177().toString();
        LocalPos localPosKey = new LocalPos(dimension, localX, y, localZ);
        class_2680 previous = CHUNK_TEMPLATE.get(localPosKey);

        // Air is not recorded while an ignition mark is active, or while a field_10375 entry still
        // has a class_1541 entity over it.
        if (newState.method_26215()) {
            Long ignitedUntil = IGNITED_TNT_LOCALS.get(localPosKey);
            if (ignitedUntil != null && world.method_8503().method_3780() < ignitedUntil) {
                return;
            }
            if (previous != null && previous.method_27852(class_2246.field_10375)
                    && hasPrimedTntAt(world, pos)) {
                return;
            }
        }

        if (previous != null) {
            // Equal states are not recorded again and nothing is fanned out.
            if (previous.equals(newState)) {
                return;
            }
            // Same-block changes of the listed interactable classes are not recorded, so their
            // toggles stay local.
            if (isTogglingExcludedInteractable(previous, newState)) {
                return;
            }
        } else if (CHUNK_TEMPLATE.size() >= MAX_TEMPLATE_ENTRIES) {
            warnThrottled("template_cap",
                    "[MirrorMod] Достигнут лимит шаблона (" + MAX_TEMPLATE_ENTRIES
                            + " записей). Новые блоки больше не запоминаются. Очисти: /mirrormod clear");
            return;
        }
        CHUNK_TEMPLATE.put(localPosKey, newState);

        // Sign NBT is captured from the block entity; any other block drops stale NBT, and
        // anything but class_2387 drops a stored record.
        if (block instanceof class_2478) {
            class_2586 sourceEntity = world.method_8321(pos);
            if (sourceEntity instanceof class_2625) {
                CHUNK_TEMPLATE_NBT.put(localPosKey, sanitizeBlockEntityNbt(sourceEntity.method_38244()));
            }
        } else {
            CHUNK_TEMPLATE_NBT.remove(localPosKey);
        }
        if (!(block instanceof class_2387)) {
            CHUNK_TEMPLATE_JUKEBOX.remove(localPosKey);
        }

        if (isWatchedRedstoneBlock(block)) {
            // The source chunk is remembered so pollRedstoneComponents checks this position there;
            // a non-redstone state clears the watch.
            REDSTONE_SOURCES.put(localPosKey, new DimChunkPos(dimension,
                    pos.method_10263() >> 4, pos.method_10260() >> 4));
            REDSTONE_TEMPLATE.add(localPosKey);
        } else if (REDSTONE_TEMPLATE.remove(localPosKey)) {
            REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.local().equals(localPosKey));
            REDSTONE_SOURCES.remove(localPosKey);
        }

        markStateDirty();
        class_2487 templateNbt = CHUNK_TEMPLATE_NBT.get(localPosKey);
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;

        // Fans the change out to every other loaded chunk of the dimension; the source chunk
        // already has it.
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            class_3218 chunkWorld = entry.getValue();
            class_2338 mirrorPos = new class_2338((chunkKey.cx() << 4) + localX, y,
                    (chunkKey.cz() << 4) + localZ);
            enqueueBlockTask(chunkKey, new BlockTask(chunkWorld, mirrorPos, newState, templateNbt));
        }
    }

    /**
     * Same fan-out as in processBlockChange but without NBT; used by redstone polling, where the
     * template is already updated.
     */
    private static void enqueueChunkUpdates(String dimension, int centerChunkX, int centerChunkZ,
                                            LocalPos local, class_2680 state) {
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            class_2338 mirrorPos = new class_2338((chunkKey.cx() << 4) + local.x(), local.y(),
                    (chunkKey.cz() << 4) + local.z());
            enqueueBlockTask(chunkKey, new BlockTask(entry.getValue(), mirrorPos, state, null));
        }
    }

    /**
     * Latest task wins for a position. Only a new position is counted and appended to the order,
     * so replacing a queued task changes neither.
     */
    private static void enqueueBlockTask(DimChunkPos key, BlockTask task) {
        if (PENDING_BLOCK_TASKS.get() >= MAX_PENDING_BLOCK_TASKS) {
            warnThrottled("pending_cap",
                    "[MirrorMod] Очередь блоков переполнена (" + MAX_PENDING_BLOCK_TASKS
                            + "). Часть изменений пропущена.");
            return;
        }
        Map<class_2338, BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.computeIfAbsent(key,
                k -> new ConcurrentHashMap<>());
        // Immutable key, so a mutable position passed in cannot change the map key later.
        class_2338 taskPos = task.pos().method_10062();
        BlockTask previousTask = chunkTasks.put(taskPos, task);
        if (previousTask == null) {
            PENDING_BLOCK_ORDER.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>()).add(taskPos);
            PENDING_BLOCK_TASKS.incrementAndGet();
        }
        if (QUEUED_CHUNK_KEYS.add(key)) {
            CHUNK_ORDER.add(key);
        }
    }

    /**
     * Precondition: key is the head of CHUNK_ORDER, since poll removes the head without checking.
     * Any tasks left are subtracted from the counter.
     */
    private static void finishChunk(DimChunkPos key) {
        CHUNK_ORDER.poll();
        QUEUED_CHUNK_KEYS.remove(key);
        Map<class_2338, BlockTask> removed = PENDING_BLOCKS_BY_CHUNK.remove(key);
        if (removed != null) {
            PENDING_BLOCK_TASKS.addAndGet(-removed.size());
        }
        PENDING_BLOCK_ORDER.remove(key);
        releaseChunkTicket(key);
    }

    private static void acquireChunkTicket(DimChunkPos key, class_3218 world) {
        class_1923 pos = new class_1923(key.cx(), key.cz());
        // Tickets use TICKET_RADIUS around the chunk itself; repeated calls for one key leave a
        // single TICKETED_CHUNKS entry.
        world.method_14178().method_17297(MIRROR_TICKET, pos, TICKET_RADIUS, pos);
        TICKETED_CHUNKS.put(key, world);
    }

    /**
     * Releases with the world stored at acquire time; an unknown key is a no-op.
     */
    private static void releaseChunkTicket(DimChunkPos key) {
        class_3218 world = TICKETED_CHUNKS.remove(key);
        if (world == null) return;
        class_1923 pos = new class_1923(key.cx(), key.cz());
        world.method_14178().method_17300(MIRROR_TICKET, pos, TICKET_RADIUS, pos);
    }

    /**
     * Returns false for a key already present; past the cap the set is cleared first, so the key
     * is then accepted.
     */
    private static boolean rememberSpawnedMirror(String mirrorKey) {
        if (SPAWNED_ENTITY_MIRRORS.size() >= MAX_SPAWNED_MIRROR_KEYS) {
            SPAWNED_ENTITY_MIRRORS.clear();
            warnThrottled("mirror_keys",
                    "[MirrorMod] Реестр созданных копий переполнен и очищен.");
        }
        return SPAWNED_ENTITY_MIRRORS.add(mirrorKey);
    }

    /**
     * A sign without a block entity starts from an empty compound, so any data that appears later
     * counts as a change.
     */
    private static void watchSign(class_3218 world, class_2338 pos) {
        String key = world.method_27983().method_29177() + "@" + pos.method_10063();
        class_2586 blockEntity = world.method_8321(pos);
        class_2487 initialNbt = blockEntity != null ? sanitizeBlockEntityNbt(blockEntity.method_38244()) : new class_2487();
        SIGN_WATCHES.put(key,
                new SignWatch(world, pos.method_10062(), initialNbt, SIGN_WATCH_TICKS));
    }

    /**
     * Writes sign NBT straight into mirror signs in every other loaded chunk, without going
     * through the block queue. The template gets the NBT, and the state only if the position had
     * none. Targets without a class_2625 entity or with bad NBT are skipped.
     */
    private static void mirrorSignText(class_3218 world, class_2338 pos, class_2487 nbt) {
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();
        String dimension = world.method_27983().method_29177().toString();
        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        CHUNK_TEMPLATE_NBT.put(templateKey, nbt);
        CHUNK_TEMPLATE.putIfAbsent(templateKey, world.method_8320(pos));
        markStateDirty();
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;

        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            class_3218 chunkWorld = entry.getValue();
            if (!chunkWorld.method_14178().method_12123(chunkKey.cx(), chunkKey.cz())) continue;

            class_2338 mirrorPos = new class_2338((chunkKey.cx() << 4) + localX, y, (chunkKey.cz() << 4) + localZ);
            class_2586 mirrorBlockEntity = chunkWorld.method_8321(mirrorPos);
            if (!(mirrorBlockEntity instanceof class_2625)) continue;
            try {
                mirrorBlockEntity.method_11014(nbt);
            } catch (Exception e) {
                LOGGER.warn("[MirrorMod] Пропущен некорректный текст таблички на {}: {}", mirrorPos, e.toString());
                continue;
            }
            mirrorBlockEntity.method_5431();
            chunkWorld.method_14178().method_14128(mirrorPos);
        }
    }

    /**
     * Reads slot 0 of the source class_2619, stores a copy as the template record (or removes it
     * when empty), records the block state, and queues one JukeboxTask per other loaded chunk of
     * the dimension.
     */
    private static void mirrorJukebox(class_3218 world, class_2338 pos) {
        if (!isMirroredDimension(world)) return;
        class_2586 sourceEntity = world.method_8321(pos);
        if (!(sourceEntity instanceof class_2619 sourceJukebox)) {
            return;
        }
        class_1799 record = sourceJukebox.method_5438(0).method_7972();

        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();
        String dimension = world.method_27983().method_29177().toString();
        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        if (record.method_7960()) {
            CHUNK_TEMPLATE_JUKEBOX.remove(templateKey);
        } else {
            CHUNK_TEMPLATE_JUKEBOX.put(templateKey, record.method_7972());
        }
        CHUNK_TEMPLATE.put(templateKey, world.method_8320(pos));
        markStateDirty();
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;

        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)) continue;
            if (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ) continue;
            JUKEBOX_TASK_QUEUE.add(new JukeboxTask(entry.getValue(), chunkKey.cx(), chunkKey.cz(),
                    localX, y, localZ, record.method_7972()));
        }
    }

    /**
     * Brings one mirror jukebox in line with record, writing only when something differs. An empty
     * record clears slot 0 and sets field_11180 false; a record is copied in, field_11180 set true
     * and method_49212 called.
     */
    private static void applyJukeboxRecord(class_3218 world, class_2338 mirrorPos, class_1799 record) {
        class_2680 mirrorState = world.method_8320(mirrorPos);
        if (!(mirrorState.method_26204() instanceof class_2387)) {
            return;
        }
        class_2586 mirrorEntity = world.method_8321(mirrorPos);
        if (!(mirrorEntity instanceof class_2619 mirrorJukebox)) {
            return;
        }
        if (record.method_7960()) {
            // Already empty with field_11180 false: nothing to do.
            if (mirrorJukebox.method_5438(0).method_7960() && !mirrorState.method_11654(class_2387.field_11180)) {
                return;
            }
            mirrorJukebox.method_5447(0, class_1799.field_8037);
            mirrorJukebox.method_5431();
            world.method_8652(mirrorPos,
                    mirrorState.method_11657(class_2387.field_11180, false), MIRROR_FLAG);
            world.method_14178().method_14128(mirrorPos);
        } else {
            if (class_1799.method_7973(mirrorJukebox.method_5438(0), record)
                    && mirrorState.method_11654(class_2387.field_11180)) {
                return;
            }
            mirrorJukebox.method_5447(0, record.method_7972());
            world.method_8652(mirrorPos,
                    mirrorState.method_11657(class_2387.field_11180, true), MIRROR_FLAG);
            mirrorJukebox.method_49212();
            mirrorJukebox.method_5431();
            world.method_14178().method_14128(mirrorPos);
        }
    }

    /**
     * The three block types whose state changes are polled for and mirrored.
     */
    private static boolean isWatchedRedstoneBlock(class_2248 block) {
        return block == class_2246.field_10282 || block == class_2246.field_10377 || block == class_2246.field_10450;
    }

    // Round-robin check of watched redstone components; a changed state is pushed to all mirrors.
    private static void pollRedstoneComponents() {
        if (REDSTONE_TEMPLATE.isEmpty() || LOADED_CHUNK_WORLDS.isEmpty()) {
            return;
        }
        // Works on a snapshot list. The cursor carries over between ticks, so a time cut-off
        // resumes where it stopped: with 5 keys and cursor 3 the order is 3, 4, 0, 1, 2.
        List<LocalPos> keys = new ArrayList<>(REDSTONE_TEMPLATE);
        if (keys.isEmpty()) return;
        if (redstoneKeyCursor >= keys.size()) redstoneKeyCursor = 0;
        long start = System.nanoTime();
        int visited = 0;
        while (visited < keys.size()
                && System.nanoTime() - start < MAX_NANO_TIME_REDSTONE) {
            LocalPos local = keys.get(redstoneKeyCursor);
            visited++;
            redstoneKeyCursor = (redstoneKeyCursor + 1) % keys.size();

            // Skips positions without a known source chunk or whose source chunk is not loaded and
            // ready.
            DimChunkPos chunkKey = REDSTONE_SOURCES.get(local);
            if (chunkKey == null || !chunkKey.dimension().equals(local.dimension())) continue;
            class_3218 world = LOADED_CHUNK_WORLDS.get(chunkKey);
            if (world == null || !world.method_14178().method_12123(chunkKey.cx(), chunkKey.cz())) continue;
            if (world.method_31601(local.y())) continue;
            class_2338 worldPos = new class_2338((chunkKey.cx() << 4) + local.x(), local.y(), (chunkKey.cz() << 4) + local.z());
            class_2680 actualState = world.method_8320(worldPos);
            // A position whose block is no longer a watched type is skipped but stays in the list.
            if (!isWatchedRedstoneBlock(actualState.method_26204())) continue;

            RedstoneWatchKey watchKey = new RedstoneWatchKey(local, chunkKey.cx(), chunkKey.cz());
            class_2680 lastState = REDSTONE_LAST_STATE.get(watchKey);
            // First sighting only stores a baseline, so loading does not trigger a fan-out.
            if (lastState == null) {
                REDSTONE_LAST_STATE.put(watchKey, actualState);
                continue;
            }
            if (lastState.equals(actualState)) continue;
            REDSTONE_LAST_STATE.put(watchKey, actualState);
            // A changed state is written to the template and queued for every other chunk of the
            // dimension.
            CHUNK_TEMPLATE.put(local, actualState);
            markStateDirty();
            enqueueChunkUpdates(local.dimension(), chunkKey.cx(), chunkKey.cz(), local, actualState);
        }
    }

    // Breadth-first walk over the spreading fluid, mirroring each newly seen fluid block.
    private static void pollFluidWatches() {
        // Finished watches are collected and removed after the loop, since the list is
        // copy-on-write.
        if (FLUID_WATCH_LIST.isEmpty()) return;

        long start = System.nanoTime();
        List<FluidFlowWatch> finished = new ArrayList<>();
        int globalProcessed = 0;
        for (FluidFlowWatch watch : FLUID_WATCH_LIST) {
            watch.ticksLeft--;

            // A watch ends when its time is up, its frontier is empty or its confirmed cap is hit.
            if (watch.ticksLeft <= 0 || watch.frontier.isEmpty()
                    || watch.confirmed.size() >= FLUID_WATCH_MAX_CONFIRMED) {
                finished.add(watch);
                continue;
            }

            // Budget exhausted: the watch skips this tick but its ticksLeft still counts down.
            if (globalProcessed >= FLUID_GLOBAL_BLOCK_BUDGET
                    || System.nanoTime() - start >= MAX_NANO_TIME_FLUID) {
                continue;
            }

            int processed = 0;
            // Only positions already in the frontier when the tick starts are handled, so
            // neighbours added now wait for the next tick.
            int frontierSizeAtStart = watch.frontier.size();
            while (processed < FLUID_WATCH_BUDGET_PER_TICK
                    && globalProcessed < FLUID_GLOBAL_BLOCK_BUDGET
                    && processed < frontierSizeAtStart
                    && !watch.frontier.isEmpty()) {
                class_2338 pos = watch.frontier.poll();
                processed++;
                globalProcessed++;
                if (pos == null) break;
                watch.queued.remove(pos);

                // Out-of-radius positions are dropped without adding neighbours, which bounds the
                // walk.
                if (Math.abs(pos.method_10263() - watch.origin.method_10263()) > FLUID_WATCH_MAX_RADIUS
                        || Math.abs(pos.method_10264() - watch.origin.method_10264()) > FLUID_WATCH_MAX_RADIUS
                        || Math.abs(pos.method_10260() - watch.origin.method_10260()) > FLUID_WATCH_MAX_RADIUS) {
                    continue;
                }
                if (watch.world.method_31601(pos.method_10264())
                        || !watch.world.method_14178().method_12123(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
                    continue;
                }

                class_2680 actualState = watch.world.method_8320(pos);
                boolean isFluidBlock = actualState.method_26204() == class_2246.field_10382
                        || actualState.method_26204() == class_2246.field_10164;
                if (!isFluidBlock) continue;
                // add fails for a position already confirmed, so each one is mirrored and expanded
                // once.
                if (!watch.confirmed.add(pos)) continue;

                int localX = Math.floorMod(pos.method_10263(), 16);
                int localZ = Math.floorMod(pos.method_10260(), 16);
                LocalPos local = new LocalPos(watch.dimension, localX, pos.method_10264(), localZ);
                class_2680 knownState = CHUNK_TEMPLATE.get(local);
                // processBlockChange runs only when the template does not already hold this exact
                // state.
                if (knownState == null || !knownState.equals(actualState)) {
                    processBlockChange(watch.world, pos, actualState);
                }

                if (watch.confirmed.size() >= FLUID_WATCH_MAX_CONFIRMED) break;

                // Neighbours not yet confirmed or queued join the frontier; queued keeps
                // duplicates out.
                for (class_2350 direction : class_2350.values()) {
                    class_2338 neighbor = pos.method_10093(direction);
                    if (watch.confirmed.contains(neighbor)) continue;
                    if (watch.queued.add(neighbor)) {
                        watch.frontier.add(neighbor);
                    }
                }
            }
        }
        if (!finished.isEmpty()) {
            FLUID_WATCH_LIST.removeAll(finished);
        }
    }

    /**
     * Loads or creates the state in the overworld's storage under MOD_ID and calls method_80 on
     * it. On any failure the state is left null, so nothing is saved this session.
     */
    private static void loadPersistentState(MinecraftServer server) {
        try {
            class_3218 overworld = server.method_30002();
            if (overworld == null) return;
            MIRROR_STATE = overworld.method_17983()
                    .method_17924(MirrorMod::readStateNbt, MirrorState::new, MOD_ID);
            MIRROR_STATE.method_80();
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Не удалось загрузить сохранённое состояние", e);
            MIRROR_STATE = null;
        }
    }

    /**
     * Writes the enabled flag and one record per template position with its state, optional sign
     * NBT, source chunk for redstone and non-empty record, followed by one record per void world
     * slot with its owner.
     */
    private static class_2487 writeStateNbt(class_2487 nbt) {
        nbt.method_10569("SchemaVersion", TEMPLATE_SCHEMA_VERSION);
        nbt.method_10556("Enabled", MIRRORING_ENABLED);
        class_2499 blocks = new class_2499();
        for (Map.Entry<LocalPos, class_2680> entry : CHUNK_TEMPLATE.entrySet()) {
            LocalPos local = entry.getKey();
            class_2487 record = new class_2487();
            record.method_10582("Dim", local.dimension());
            record.method_10569("X", local.x());
            record.method_10569("Y", local.y());
            record.method_10569("Z", local.z());
            record.method_10566("State", class_2512.method_10686(entry.getValue()));
            class_2487 beNbt = CHUNK_TEMPLATE_NBT.get(local);
            if (beNbt != null) {
                record.method_10566("BlockEntity", beNbt.method_10553());
            }
            DimChunkPos redstoneSource = REDSTONE_SOURCES.get(local);
            if (redstoneSource != null) {
                record.method_10569("RsCx", redstoneSource.cx());
                record.method_10569("RsCz", redstoneSource.cz());
            }
            class_1799 disc = CHUNK_TEMPLATE_JUKEBOX.get(local);
            if (disc != null && !disc.method_7960()) {
                record.method_10566("Record", disc.method_7953(new class_2487()));
            }
            blocks.add(record);
        }
        nbt.method_10566("Template", blocks);

        class_2499 voids = new class_2499();
        for (Map.Entry<String, Integer> entry : VOID_WORLD_SLOTS.entrySet()) {
            class_2487 record = new class_2487();
            record.method_10582("Name", entry.getKey());
            record.method_10569("Slot", entry.getValue());
            UUID owner = VOID_WORLD_OWNERS.get(entry.getKey());
            if (owner != null) {
                record.method_25927("Owner", owner);
            }
            voids.add(record);
        }
        nbt.method_10566("VoidWorlds", voids);
        return nbt;
    }

    /**
     * Repopulates the static maps as a side effect and returns an empty holder. A missing
     * "Enabled" means enabled; a missing "SchemaVersion" counts as 0, which discards the template.
     * Any exception stops reading, keeping what was read so far.
     */
    private static MirrorState readStateNbt(class_2487 nbt) {
        MirrorState state = new MirrorState();
        try {
            MIRRORING_ENABLED = !nbt.method_10545("Enabled") || nbt.method_10577("Enabled");
            int schemaVersion = nbt.method_10573("SchemaVersion", 3)
                    ? nbt.method_10550("SchemaVersion") : 0;
            // Templates from older schema versions are discarded.
            class_2499 blocks = schemaVersion >= TEMPLATE_SCHEMA_VERSION
                    ? nbt.method_10554("Template", 10) : new class_2499();

            for (int i = 0; i < blocks.size(); i++) {
                class_2487 record = blocks.method_10602(i);
                LocalPos local = new LocalPos(record.method_10558("Dim"),
                        record.method_10550("X"),
                        record.method_10550("Y"),
                        record.method_10550("Z"));
                class_2487 stateNbt = record.method_10562("State");
                class_2680 blockState = class_2512.method_10681(class_7923.field_41175.method_46771(), stateNbt);
                // An unknown block decodes to air; only keep air when it was stored as air.
                if (blockState != null
                        && (!blockState.method_26215() || "minecraft:air".equals(stateNbt.method_10558("Name")))) {
                    CHUNK_TEMPLATE.put(local, blockState);
                    if (record.method_10573("BlockEntity", 10)) {
                        CHUNK_TEMPLATE_NBT.put(local, record.method_10562("BlockEntity"));
                    }
                    if (record.method_10573("Record", 10)) {
                        class_1799 disc = class_1799.method_7915(record.method_10562("Record"));
                        if (!disc.method_7960()) {
                            CHUNK_TEMPLATE_JUKEBOX.put(local, disc);
                        }
                    }
                    // A redstone position is watched again only when both source coordinates were
                    // saved.
                    if (isWatchedRedstoneBlock(blockState.method_26204())
                            && record.method_10573("RsCx", 3)
                            && record.method_10573("RsCz", 3)) {
                        REDSTONE_TEMPLATE.add(local);
                        REDSTONE_SOURCES.put(local, new DimChunkPos(local.dimension(),
                                record.method_10550("RsCx"), record.method_10550("RsCz")));
                    }
                }
            }

            class_2499 voids = nbt.method_10554("VoidWorlds", 10);
            for (int i = 0; i < voids.size(); i++) {
                class_2487 record = voids.method_10602(i);
                String name = record.method_10558("Name");
                int slot = record.method_10550("Slot");
                // Records with an empty name or a negative slot are skipped.
                if (name.isEmpty() || slot < 0) continue;
                // When two saved names claim one slot, the first keeps it; the other may still get
                // a slot below if it has an owner.
                if (VOID_SLOT_OWNERS.putIfAbsent(slot, name) == null) {
                    VOID_WORLD_SLOTS.put(name, slot);
                }
                if (record.method_25928("Owner")) {
                    VOID_WORLD_OWNERS.put(name, record.method_25926("Owner"));
                }
            }
            // Owned names that ended up without a slot are given a new one by probing.
            for (String name : new ArrayList<>(VOID_WORLD_OWNERS.keySet())) {
                if (!VOID_WORLD_SLOTS.containsKey(name)) {
                    allocateVoidSlot(name);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Повреждённые сохранённые данные, часть шаблона пропущена", e);
        }
        return state;
    }

    /**
     * Every non-null world counts while mirroring is enabled.
     */
    private static boolean isMirroredDimension(class_3218 world) {
        if (!MIRRORING_ENABLED) return false;
        if (world == null) return false;
        return true;
    }

    // The stone floor placed under a void world's spawn point is never mirrored.
    private static boolean isSyntheticVoidPlatform(class_3218 world, class_2338 pos) {
        if (world == null) return false;
        if (!world.method_27983().method_29177().equals(new class_2960(MOD_ID, "void"))) return false;
        if (pos.method_10264() != VOID_FLOOR_Y - 1) return false;
        int spacing = VOID_SLOT_SPACING;
        int gridX = Math.floorDiv(pos.method_10263() + spacing / 2, spacing);
        int gridZ = Math.floorDiv(pos.method_10260() + spacing / 2, spacing);
        if (gridX < 0 || gridX >= VOID_GRID_SIZE || gridZ < 0 || gridZ >= VOID_GRID_SIZE) return false;
        int centerX = gridX * spacing;
        int centerZ = gridZ * spacing;
        return Math.abs(pos.method_10263() - centerX) <= VOID_PLATFORM_RADIUS
                && Math.abs(pos.method_10260() - centerZ) <= VOID_PLATFORM_RADIUS;
    }

    /**
     * True only when the block stays the same and is one of these classes, so only state toggles
     * are excluded.
     */
    private static boolean isTogglingExcludedInteractable(class_2680 oldState, class_2680 newState) {
        class_2248 oldBlock = oldState.method_26204();
        if (oldBlock != newState.method_26204()) return false;
        return oldBlock instanceof class_2323
                || oldBlock instanceof class_2533
                || oldBlock instanceof class_2349
                || oldBlock instanceof class_2269
                || oldBlock instanceof class_2401;
    }

    /**
     * field_10316 states are never recorded.
     */
    private static boolean isPortalIgnition(class_2680 newState) {
        return newState.method_26204() == class_2246.field_10316;
    }

    /**
     * Same dimension@packed-position form as sign watch keys.
     */
    private static String spawnerKey(class_3218 world, class_2338 pos) {
        return world.method_27983().method_29177() + "@" + pos.method_10063();
    }

    /**
     * Box reaches 0.3 blocks past the block on every side, so class_1541 entities slightly offset
     * still count.
     */
    private static boolean hasPrimedTntAt(class_3218 world, class_2338 pos) {
        class_238 box = new class_238(pos.method_10263() - 0.3, pos.method_10264() - 0.3, pos.method_10260() - 0.3,
                pos.method_10263() + 1.3, pos.method_10264() + 1.3, pos.method_10260() + 1.3);
        return !world.method_18023(class_1299.field_6063, box, tnt -> true).isEmpty();
    }

    /**
     * Works on a copy with x, y, z and id removed, so NBT from one position can be compared with
     * and loaded at another.
     */
    private static class_2487 sanitizeBlockEntityNbt(class_2487 nbt) {
        class_2487 copy = nbt.method_10553();
        copy.method_10551("x");
        copy.method_10551("y");
        copy.method_10551("z");
        copy.method_10551("id");
        return copy;
    }

    /**
     * At most one log line per key every 30,000 ms; other messages under the same key are dropped
     * in that time.
     */
    private static void warnThrottled(String key, String message) {
        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(key);
        if (last != null && now - last < 30_000) return;
        LAST_WARN.put(key, now);
        LOGGER.warn(message);
    }

    /**
     * Resets every static map, counter and queue, releasing held tickets first. Loaded-chunk
     * tracking is kept unless asked for, and errors from a ticket release are ignored so the rest
     * still runs.
     */
    private static void clearData(boolean dropLoadedChunkTracking) {
        for (Map.Entry<DimChunkPos, class_3218> entry : TICKETED_CHUNKS.entrySet()) {
            try {
                class_1923 pos = new class_1923(entry.getKey().cx(), entry.getKey().cz());
                entry.getValue().method_14178().method_17300(MIRROR_TICKET, pos, TICKET_RADIUS, pos);
            } catch (Exception ignored) {
            }
        }
        TICKETED_CHUNKS.clear();
        CHUNK_TEMPLATE.clear();
        CHUNK_TEMPLATE_NBT.clear();
        CHUNK_TEMPLATE_JUKEBOX.clear();
        REDSTONE_TEMPLATE.clear();
        PENDING_BLOCKS_BY_CHUNK.clear();
        PENDING_BLOCK_ORDER.clear();
        CHUNK_ORDER.clear();
        QUEUED_CHUNK_KEYS.clear();
        PENDING_BLOCK_TASKS.set(0);
        ENTITY_TASK_QUEUE.clear();
        PENDING_EXPLOSIONS.clear();
        QUEUED_ENTITY_MIRRORS.clear();
        SPAWNED_ENTITY_MIRRORS.clear();
        ENTITY_TASK_COUNT.set(0);
        IGNITED_TNT_LOCALS.clear();
        SELF_EXPLODED_CHUNKS.clear();
        tntExplosionsThisTick = 0;
        JUKEBOX_TASK_QUEUE.clear();
        SIGN_WATCHES.clear();
        if (dropLoadedChunkTracking) {
            LOADED_CHUNK_WORLDS.clear();
            CHUNK_LOAD_TICKS.clear();
        }
        REDSTONE_LAST_STATE.clear();
        REDSTONE_SOURCES.clear();
        redstoneKeyCursor = 0;
        MIRRORED_SPAWNER_POSITIONS.clear();
        VOID_WORLD_SLOTS.clear();
        VOID_SLOT_OWNERS.clear();
        VOID_WORLD_OWNERS.clear();
        FLUID_WATCH_LIST.clear();
        FLUID_PLACEMENT_QUEUE.clear();
        LAST_WARN.clear();
        // Only the calling thread's guard is reset.
        IS_MIRRORING.set(false);
    }

    /**
     * x and z are chunk-local (0 to 15), y is absolute; the same key matches that spot in every
     * chunk of the dimension.
     */
    public record LocalPos(String dimension, int x, int y, int z) {}

    /**
     * One redstone position as seen from one source chunk.
     */
    private record RedstoneWatchKey(LocalPos local, int cx, int cz) {}

    public record DimChunkPos(String dimension, int cx, int cz) {}

    /**
     * dropStacks is true only for crater fill tasks; the four-argument form sets it false.
     */
    public record BlockTask(class_3218 world, class_2338 pos, class_2680 state, class_2487 blockEntityNbt,
                            boolean dropStacks) {
        BlockTask(class_3218 world, class_2338 pos, class_2680 state, class_2487 blockEntityNbt) {
            this(world, pos, state, blockEntityNbt, false);
        }
    }

    /**
     * One entity copy destined for chunk (cx, cz); localX and localZ are offsets within the chunk,
     * and queuedTick drives the age limit.
     */
    public record EntityTask(class_3218 world,
                             int cx,
                             int cz,
                             double localX,
                             double y,
                             double localZ,
                             float yaw,
                             float pitch,
                             class_1299<?> type,
                             class_2487 nbt,
                             UUID sourceUuid,
                             long queuedTick) {}

    /**
     * One record to apply at a local position in chunk (cx, cz).
     */
    public record JukeboxTask(class_3218 world, int cx, int cz, int localX, int y, int localZ, class_1799 record) {}
}
