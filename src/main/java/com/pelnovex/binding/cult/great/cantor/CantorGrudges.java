package com.pelnovex.binding.cult.great.cantor;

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

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Choir's grudges: which player owes a visit from a Cantor for which cleared drowned
 * shrine, and the shrines already counted so they never raise a grudge again.
 */
public class CantorGrudges extends SavedData {
    private static final String NAME = "binding_cantor_grudges";

    /**
     * night is the night the shrine was cleared in; the grudge falls due on any later night.
     */
    record Grudge(UUID player, BlockPos camp, long night) {
    }

    /** How often, in ticks, a night checks for grudges to settle. */
    private static final int LOOK_EVERY = 100;

    private final List<Grudge> grudges = new ArrayList<>();
    /** player -> the night the Cantor last came for them: one reckoning per night. */
    private final Map<UUID, Long> lastCame = new HashMap<>();
    /**
     * Cleared camps as packed BlockPos longs. Nothing in this class ever removes one, so a camp
     * raises at most one grudge.
     */
    private final Set<Long> held = new HashSet<>();

    public static CantorGrudges get(ServerLevel overworld) {
        // Stored in the overworld's data storage under NAME. Callers pass the overworld, so every
        // dimension shares one record.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CantorGrudges::new, CantorGrudges::load), NAME);
    }

    /** Which night a day time belongs to; a night starts at day time 13000. */
    public static long nightOf(long dayTime) {
        // floorDiv keeps early times on the previous night: 13000 -> 0, 12999 -> -1, 30000 (next
        // morning) -> 0, 37000 -> 1.
        return Math.floorDiv(dayTime - 13000L, 24000L);
    }

    /**
     * A player cleared a shrine: if it was a drowned one not counted before, the Choir holds
     * a grudge against them, due from the next night.
     */
    static void cleared(ServerLevel level, Cult cult, BlockPos camp, ServerPlayer by) {
        // Only drowned shrines raise a grudge, and only when a player did the clearing.
        if (cult != Cult.DROWNED || by == null) return;
        ServerLevel overworld = level.getServer().overworld();
        CantorGrudges data = get(overworld);
        // The camp is marked held before the grudge is added, so a second clear of the same camp,
        // by anyone, adds nothing.
        if (!data.held.add(camp.asLong())) return; // already counted (double event)
        data.grudges.add(new Grudge(by.getUUID(), camp.immutable(), nightOf(overworld.getDayTime())));
        data.setDirty();
        BindingMod.LOGGER.info("[cantor] {} cleared the shrine at {}: the Choir holds a grudge",
                by.getGameProfile().getName(), camp.toShortString());
    }

    /** At night, sends a Cantor for each player whose grudge is due. */
    static void tick(MinecraftServer server, boolean now) {
        ServerLevel level = server.overworld();
        // now skips the LOOK_EVERY throttle, which otherwise checks once every 100 ticks.
        if (!now && server.getTickCount() % LOOK_EVERY != 0) return;
        if (level.isDay() || level.getDifficulty() == Difficulty.PEACEFUL) return;
        CantorGrudges data = get(level);
        if (data.grudges.isEmpty()) return;
        long tonight = nightOf(level.getDayTime());
        Iterator<Grudge> it = data.grudges.iterator();
        while (it.hasNext()) {
            Grudge g = it.next();
            // A grudge from night N is first due on night N + 1.
            if (g.night() >= tonight) continue; // not due yet
            // At most one Cantor per player per night. A player never visited defaults to
            // Long.MIN_VALUE and always passes.
            if (data.lastCame.getOrDefault(g.player(), Long.MIN_VALUE) >= tonight) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(g.player());
            // Players who are offline, in another dimension, spectating, creative or dead keep
            // their grudge for a later check.
            if (player == null || player.level() != level || player.isSpectator()
                    || player.isCreative() || !player.isAlive()) continue;
            String what = CantorSpawner.comeFor(level, player, g.camp(), false);
            // Success is read from the text comeFor returns; any other text leaves the grudge in
            // place.
            if (!what.startsWith("a Cantor")) continue; // no Cantor came; the grudge stays
            // Removal goes through the iterator so the loop over grudges stays valid.
            it.remove();
            // A second grudge for the same player now waits for a later night.
            data.lastCame.put(g.player(), tonight);
            data.setDirty();
            player.displayClientMessage(Component.translatable("message.binding.cantor.grudge")
                    .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
        }
    }

    boolean held(BlockPos camp) {
        return held.contains(camp.asLong());
    }

    /** Who is owed what. */
    String describe(ServerLevel level) {
        if (grudges.isEmpty()) return "no grudges";
        long tonight = nightOf(level.getDayTime());
        StringBuilder sb = new StringBuilder();
        for (Grudge g : grudges) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(g.player());
            if (sb.length() > 0) sb.append("; ");
            // Offline players show as the first 8 characters of their UUID.
            sb.append(p == null ? g.player().toString().substring(0, 8)
                            : p.getGameProfile().getName())
                    .append(" for the shrine at ").append(g.camp().toShortString())
                    .append(g.night() < tonight ? " (owed tonight)" : " (owed from the next night)");
        }
        return sb.toString();
    }

    /** Makes every grudge due tonight and forgets who was already visited. */
    void dueNow(ServerLevel level) {
        long tonight = nightOf(level.getDayTime());
        // Math.min keeps grudges that are already due; tonight - 1 makes every other one due on
        // the current night.
        grudges.replaceAll(g -> new Grudge(g.player(), g.camp(), Math.min(g.night(), tonight - 1)));
        // Clearing the visits lets players already visited tonight get another Cantor.
        lastCame.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Grudge g : grudges) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", g.player());
            t.putLong("Camp", g.camp().asLong());
            t.putLong("Night", g.night());
            list.add(t);
        }
        tag.put("Grudges", list);
        ListTag came = new ListTag();
        for (var e : lastCame.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", e.getKey());
            t.putLong("Night", e.getValue());
            came.add(t);
        }
        tag.put("Came", came);
        tag.putLongArray("Held", held.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    private static CantorGrudges load(CompoundTag tag, HolderLookup.Provider registries) {
        CantorGrudges data = new CantorGrudges();
        // 10 is the NBT compound tag type; list entries of any other type are not read.
        ListTag list = tag.getList("Grudges", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Entries without a player UUID are dropped.
            if (!t.hasUUID("Player")) continue;
            data.grudges.add(new Grudge(t.getUUID("Player"), BlockPos.of(t.getLong("Camp")),
                    t.getLong("Night")));
        }
        ListTag came = tag.getList("Came", 10);
        for (int i = 0; i < came.size(); i++) {
            CompoundTag t = came.getCompound(i);
            if (!t.hasUUID("Player")) continue;
            data.lastCame.put(t.getUUID("Player"), t.getLong("Night"));
        }
        for (long camp : tag.getLongArray("Held")) data.held.add(camp);
        // This rebuilds held from the grudges even when the Held array is missing or short.
        for (Grudge g : data.grudges) data.held.add(g.camp().asLong()); // invariant: owed camps are held
        return data;
    }
}
