package com.pelnovex.binding.cult.great.vigil;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved record of grudges. A player who clears a Watchful camp in the overworld owes a visit
 * from a Vigil on a later night. A grudge lapses some nights after it falls due.
 *
 * <p>Nights are counted as {@code floorDiv(dayTime + 11000, 24000)}.</p>
 */
public class VigilGrudges extends SavedData {
    private static final String NAME = "binding_vigil_grudges";

    /** Nights a grudge lasts past its due night. */
    private static final long LASTS = 7;
    /** Ticks between looks for each player. */
    private static final int LOOK_EVERY = 600;
    /** One look in this many sends a Vigil. */
    private static final int CHANCE = 3;

    public record Grudge(BlockPos camp, long due) {}

    /** Who owes: player uuid -> grudges. */
    private final Map<UUID, List<Grudge>> owed = new HashMap<>();
    /** Camps that have already given a grudge. */
    private final Set<Long> camps = new HashSet<>();
    /** The last night each player was visited. */
    private final Map<UUID, Long> visited = new HashMap<>();
    /** Game time of each player's next look. */
    private static final Map<UUID, Long> NEXT_LOOK = new java.util.HashMap<>();

    public static VigilGrudges get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(VigilGrudges::new, VigilGrudges::load), NAME);
    }

    /** The night a day time falls in: 0 for the first day, rising by one at each dusk. */
    public static long night(long dayTime) {
        return Math.floorDiv(dayTime + 11000L, 24000L);
    }

    /** Records a grudge against {@code by} for clearing a Watchful camp; each camp counts once. */
    static void cleared(ServerLevel level, Cult cult, BlockPos camp, ServerPlayer by) {
        if (cult != Cult.WATCHFUL || level.dimension() != Level.OVERWORLD) return;
        VigilGrudges grudges = get(level.getServer());
        if (!grudges.camps.add(camp.asLong())) return;  // that camp already gave a grudge
        long due = night(level.getDayTime()) + 1;       // never the night it happened
        grudges.owed.computeIfAbsent(by.getUUID(), u -> new ArrayList<>())
                .add(new Grudge(camp.immutable(), due));
        grudges.setDirty();
        BindingMod.LOGGER.info("[vigil] a grudge: {} killed the priest of the camp at {} - owed on night {}",
                by.getGameProfile().getName(), camp.toShortString(), due);
    }

    /** Lays a grudge on {@code player} and forgets their last visit and their next look time. */
    void owe(ServerPlayer player, BlockPos camp, long due) {
        camps.add(camp.asLong());
        owed.computeIfAbsent(player.getUUID(), u -> new ArrayList<>())
                .add(new Grudge(camp.immutable(), due));
        visited.remove(player.getUUID());
        NEXT_LOOK.remove(player.getUUID());
        setDirty();
    }

    /** Everything {@code player} owes. */
    List<Grudge> owedTo(UUID player) {
        return owed.getOrDefault(player, List.of());
    }

    /** Once a second: drops old grudges, and at night looks for players with a grudge due who
     *  were not yet visited this night, sending a Vigil now and then. */
    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (now % 20 != 0) return;                       // once a second
        VigilGrudges grudges = get(server);
        if (grudges.owed.isEmpty()) return;
        long night = night(level.getDayTime());
        if (now % 1200 == 0) grudges.forgetOld(night);

        if (!VigilSpawner.night(level) || !server.isSpawningMonsters()) return;
        for (ServerPlayer player : level.players()) {
            Grudge grudge = grudges.due(player.getUUID(), night);
            if (grudge == null) continue;
            if (grudges.visited.getOrDefault(player.getUUID(), -1L) >= night) continue; // visited already
            // The first look comes after a random delay.
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
                    k -> now + 200 + level.random.nextInt(600));
            if (now < next) continue;
            NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);
            if (level.random.nextInt(CHANCE) != 0) continue;

            String why = grudges.visit(level, player, grudge, false);
            BindingMod.LOGGER.info("[vigil] {} (a grudge, for {})", why, player.getGameProfile().getName());
        }
    }

    /** The earliest grudge {@code player} has due by {@code night}. */
    @Nullable
    Grudge due(UUID player, long night) {
        List<Grudge> list = owed.get(player);
        if (list == null) return null;
        Grudge best = null;
        for (Grudge g : list) {
            if (g.due() <= night && (best == null || g.due() < best.due())) best = g;
        }
        return best;
    }

    /**
     * Sends a Vigil for the grudge. When one comes, the grudge is paid and the night is recorded
     * as visited. Returns the spawner's reason either way; {@code forced} is passed on to it.
     */
    String visit(ServerLevel level, ServerPlayer player, Grudge grudge, boolean forced) {
        String why = VigilSpawner.comeFor(level, player, grudge.camp(), forced);
        if (why.startsWith("a Vigil")) {
            List<Grudge> list = owed.get(player.getUUID());
            if (list != null) {
                list.remove(grudge);
                if (list.isEmpty()) owed.remove(player.getUUID());
            }
            visited.put(player.getUUID(), night(level.getDayTime()));
            setDirty();
        }
        return why;
    }

    private void forgetOld(long night) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, List<Grudge>>> it = owed.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            changed |= e.getValue().removeIf(g -> g.due() + LASTS < night);
            if (e.getValue().isEmpty()) it.remove();
        }
        if (changed) setDirty();
    }

    static void clear() {
        NEXT_LOOK.clear();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var e : owed.entrySet()) {
            for (Grudge g : e.getValue()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Player", e.getKey());
                t.putLong("Camp", g.camp().asLong());
                t.putLong("Due", g.due());
                list.add(t);
            }
        }
        tag.put("Owed", list);
        tag.put("Camps", new LongArrayTag(new java.util.ArrayList<>(camps)));
        ListTag seen = new ListTag();
        for (var e : visited.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", e.getKey());
            t.putLong("Night", e.getValue());
            seen.add(t);
        }
        tag.put("Visited", seen);
        return tag;
    }

    private static VigilGrudges load(CompoundTag tag, HolderLookup.Provider registries) {
        VigilGrudges data = new VigilGrudges();
        for (Tag t : tag.getList("Owed", 10)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.hasUUID("Player")) continue;
            data.owed.computeIfAbsent(c.getUUID("Player"), u -> new ArrayList<>())
                    .add(new Grudge(BlockPos.of(c.getLong("Camp")), c.getLong("Due")));
        }
        for (long camp : tag.getLongArray("Camps")) data.camps.add(camp);
        for (Tag t : tag.getList("Visited", 10)) {
            CompoundTag c = (CompoundTag) t;
            if (c.hasUUID("Player")) data.visited.put(c.getUUID("Player"), c.getLong("Night"));
        }
        return data;
    }
}
