/*
 * Keeps, in saved data on the overworld, a per-player list of grudges (a camp position and the
 * night key from which it is due) plus the night each player last had one collected. listen hooks
 * camp clears so that a Flesh-Wed camp cleared by a known player becomes a grudge through add. On
 * nights outside peaceful, tick takes each eligible player's first due grudge, waits a random
 * delay and asks GrafterSpawner to send a Grafter; on success it drops that grudge and stamps the
 * night. save and load write the grudges and last nights, while per-player wait times are kept
 * only in memory.
 */
package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.camp.CampGrudges;
import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Remembers who drove the Flesh-Wed from a camp. From the night after, the Grafter comes for that player, once per grudge and at most
 * once per night.
 *
 * <p>Three grudges per player at most; further camps are not recorded.
 */
public class GrafterGrudges extends SavedData {
    /**
     * night is a day index as produced by nightAfter; the grudge becomes due once tonight's key
     * reaches it (night <= tonight).
     */
    public record Grudge(BlockPos camp, long night) {
    }

    /**
     * Name under which the overworld data storage files this data.
     */
    private static final String NAME = "binding_grafter_grudges";
    /**
     * Cap on grudges held at once per player; add ignores further camps until earlier grudges are
     * collected and the list shrinks.
     */
    private static final int MOST = 3;

    /**
     * Grudges per player in the order they were added; add, tick and load keep every stored list
     * non-empty, removing the key when the last grudge goes.
     */
    private final Map<UUID, List<Grudge>> grudges = new HashMap<>();
    /**
     * Night key of each player's last collected grudge, so tick sends at most one Grafter per
     * player per night; it can outlive the player's grudges and is saved even then.
     */
    private final Map<UUID, Long> lastNight = new HashMap<>();
    /**
     * Game time before which tick will not try to spawn for a player; save does not write it, so
     * after a restart the delay is rolled again.
     */
    private final Map<UUID, Long> waitUntil = new HashMap<>();

    /**
     * Whatever level is passed, the data lives in the overworld's storage, so every dimension
     * shares one instance; computeIfAbsent loads it with load or creates an empty one on first
     * use.
     */
    public static GrafterGrudges get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GrafterGrudges::new, GrafterGrudges::load), NAME);
    }

    /**
     * Registers with CampGrudges; clears by other cults, or with no player as the cause, leave no
     * grudge.
     */
    static void listen() {
        CampGrudges.listen((level, cult, camp, by) -> {
            if (cult == Cult.FLESH_WED && by != null) {
                get(level).add(level, camp, by);
            }
        });
    }

    /** The key of the next night to begin: today's if it is before dusk, otherwise tomorrow's. */
    static long nightAfter(long dayTime) {
        // Worked example: dayTime 30000 gives day 1 and t 6000, before dusk, so key 1; dayTime
        // 37000 gives day 1 and t 13000, already dusk, so key 2, the following night.
        long day = dayTime / 24000L;
        long t = dayTime % 24000L;
        return t < 13000L ? day : day + 1L;
    }

    /** Tonight's night key, or -1 during the day (the Grafter walks at night, and only at night). */
    static long tonight(ServerLevel level) {
        // Night runs from 13000 to 22999 within each 24000-tick day and never crosses into the
        // next day index, so the key matches nightAfter: dayTime 40000 (t 16000) gives 1, while
        // 47500 (t 23500) gives -1.
        long t = level.getDayTime() % 24000L;
        return t >= 13000L && t < 23000L ? level.getDayTime() / 24000L : -1L;
    }

    public void add(ServerLevel level, BlockPos camp, ServerPlayer by) {
        // The list is created on first use; every path below either finds it non-empty or adds to
        // it, so no empty list is left behind.
        List<Grudge> list = grudges.computeIfAbsent(by.getUUID(), id -> new ArrayList<>());
        for (Grudge g : list) {
            // Camps are compared by position, so clearing the same camp again adds nothing.
            if (g.camp().equals(camp)) {
                return; // already owed for this camp
            }
        }
        if (list.size() >= MOST) {
            return; // three is enough
        }
        // The position is copied with immutable so that a mutable BlockPos passed in cannot later
        // move the stored grudge.
        list.add(new Grudge(camp.immutable(), nightAfter(level.getDayTime())));
        setDirty();
        BindingMod.LOGGER.info("[grafter] {} cleared the grove at {}: the Grafter comes for them the night after",
                by.getGameProfile().getName(), camp.toShortString());
    }

    /**
     * Returns the stored list itself when the player has grudges, so changes to it change the
     * saved data without marking it dirty; otherwise it returns an unmodifiable empty list.
     */
    public List<Grudge> of(UUID player) {
        return grudges.getOrDefault(player, List.of());
    }

    /**
     * Drops the player's grudges and last-collected night, marking the data dirty only if either
     * was present.
     */
    public void forget(UUID player) {
        if (grudges.remove(player) != null) {
            setDirty();
        }
        if (lastNight.remove(player) != null) {
            setDirty();
        }
    }

    /**
     * Returns before touching any player in daytime, in peaceful, or when no one holds a grudge.
     */
    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Works only on every tenth game tick, so the waits below are checked at 10-tick
        // granularity.
        if (level.getGameTime() % 10L != 0L || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        long tonight = tonight(level);
        if (tonight < 0L) {
            return;
        }
        GrafterGrudges data = get(level);
        if (data.grudges.isEmpty()) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Spectators, dead players and creative players are skipped but keep their grudges for
            // a later check.
            if (player.isSpectator() || !player.isAlive() || player.isCreative()) {
                continue;
            }
            List<Grudge> list = data.grudges.get(player.getUUID());
            if (list == null || list.isEmpty()) {
                continue;
            }
            Long last = data.lastNight.get(player.getUUID());
            // tonight is a primitive long, so last is unboxed and compared by value.
            if (last != null && last == tonight) {
                continue; // already collected tonight
            }
            Grudge due = null;
            // The first due grudge in list order is taken; a grudge added during tonight's night
            // carries tomorrow's key and is passed over.
            for (Grudge g : list) {
                if (g.night() <= tonight) {
                    due = g;
                    break;
                }
            }
            if (due == null) {
                continue;
            }
            // Not at the dusk instant: once a grudge is due, wait a while, then walk.
            long now = level.getGameTime();
            Long wait = data.waitUntil.get(player.getUUID());
            if (wait == null) {
                // The first time a grudge is seen due, a start time is set 400 plus 0 to 1599
                // ticks ahead: at 20 ticks a second, between 20 and just under 100 seconds.
                data.waitUntil.put(player.getUUID(), now + 400L + level.random.nextInt(1600));
                continue;
            }
            // A wait left from an earlier night that ended without a spawn is already past, so on
            // the next due night the attempt comes at the first check.
            if (now < wait) {
                continue;
            }
            String what = GrafterSpawner.comeFor(level, player, due.camp());
            // Success is read from the description that comeFor returns: only one beginning with
            // "a Grafter" counts as a spawn.
            if (!what.startsWith("a Grafter")) {
                // No spawn this time: the same grudge tries again shortly.
                data.waitUntil.put(player.getUUID(), now + 200L);
                continue;
            }
            BindingMod.LOGGER.info("[grafter] {} (the grove at {})", what, due.camp().toShortString());
            // Record equality removes this grudge, and an emptied list is dropped so that grudges
            // holds no empty lists.
            list.remove(due);
            if (list.isEmpty()) {
                data.grudges.remove(player.getUUID());
            }
            // Stamping tonight blocks further collections until the next night key, and clearing
            // the wait makes the next due grudge roll a fresh delay.
            data.lastNight.put(player.getUUID(), tonight);
            data.waitUntil.remove(player.getUUID());
            data.setDirty();
            // The true flag shows the message above the hotbar rather than in chat.
            player.displayClientMessage(Component.translatable("message.binding.grafter.comes")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Writes one Players entry per player with grudges, with LastNight when known, then an entry
     * with an empty Grudges list for each player who has only a last night, so both maps survive a
     * reload.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, List<Grudge>> e : grudges.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.putUUID("Player", e.getKey());
            ListTag list = new ListTag();
            for (Grudge g : e.getValue()) {
                CompoundTag c = new CompoundTag();
                // The camp is packed into one long with BlockPos.asLong and rebuilt with
                // BlockPos.of in load.
                c.putLong("Camp", g.camp().asLong());
                c.putLong("Night", g.night());
                list.add(c);
            }
            p.put("Grudges", list);
            Long last = lastNight.get(e.getKey());
            if (last != null) {
                p.putLong("LastNight", last);
            }
            players.add(p);
        }
        for (Map.Entry<UUID, Long> e : lastNight.entrySet()) {
            if (grudges.containsKey(e.getKey())) {
                continue;
            }
            CompoundTag p = new CompoundTag();
            p.putUUID("Player", e.getKey());
            p.put("Grudges", new ListTag());
            p.putLong("LastNight", e.getValue());
            players.add(p);
        }
        tag.put("Players", players);
        return tag;
    }

    /**
     * Reads the Players list as compound tags (type 10); entries without a Player UUID are
     * skipped, and an empty Grudges list puts nothing in grudges, keeping the no-empty-list rule.
     */
    private static GrafterGrudges load(CompoundTag tag, HolderLookup.Provider registries) {
        GrafterGrudges data = new GrafterGrudges();
        for (Tag t : tag.getList("Players", 10)) {
            CompoundTag p = (CompoundTag) t;
            if (!p.hasUUID("Player")) {
                continue;
            }
            UUID id = p.getUUID("Player");
            List<Grudge> list = new ArrayList<>();
            for (Tag gt : p.getList("Grudges", 10)) {
                CompoundTag c = (CompoundTag) gt;
                list.add(new Grudge(BlockPos.of(c.getLong("Camp")), c.getLong("Night")));
            }
            if (!list.isEmpty()) {
                data.grudges.put(id, list);
            }
            if (p.contains("LastNight")) {
                data.lastNight.put(id, p.getLong("LastNight"));
            }
        }
        return data;
    }
}
