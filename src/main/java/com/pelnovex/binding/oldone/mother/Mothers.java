/*
 * Runs the life of the Womb's chambers. openWomb checks a rite and calls open, which allots an
 * arena in WombArenas, starts WombBuilder, forces the way-in chunk if it is not already forced and
 * spawns the wound; furnish hangs the Mother and opens the exit once building is done. Players
 * cross through takeIn and takeOut, which record a Passage in the static PASSING map and send a
 * fade, and tickPassages completes each one DARK_AT ticks later by calling enter or leave, while
 * openFor parks a player in WAITING until the arena turns READY or FIGHT. end, abandon and watch
 * close chambers, watch doing so once the Mother has been absent for WATCH_LIMIT ticks. The three
 * static maps are shared by all chambers, live only in memory and are emptied by clear.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Takes players into the Womb and brings them back, and opens, ends and abandons its chambers.
 */
public final class Mothers {

    private Mothers() {}

    /**
     * Ticks between takeIn or takeOut and the move that tickPassages performs.
     */
    private static final int DARK_AT = 20;
    /**
     * Second field of the WombFadePayload sent by takeIn and takeOut; players taken from WAITING
     * get 22 instead.
     */
    private static final int FADE = 44;

    /**
     * A rite opens the Womb. Refused on Peaceful, and when the space above the altar, across
     * the celebrant's facing, is blocked.
     */
    public static boolean openWomb(ServerLevel level, BlockPos altar, ServerPlayer celebrant) {
        // Checked first, so a Peaceful refusal always shows its message; the dimension checks
        // after it fail silently.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            celebrant.displayClientMessage(Component.translatable("message.binding.mother.peaceful")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            return false;
        }
        MinecraftServer server = level.getServer();
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        // No Womb level on this server, or the rite is done inside the Womb itself: refused with
        // no message.
        if (womb == null || WombRealm.isWomb(level)) {
            return false;
        }
        // Snaps the direction from the altar's bottom centre to the player onto one of four yaws
        // by its larger horizontal axis: a player 3 blocks toward +x and 1 toward +z gives |x| >
        // |z| with x > 0, so PI/2; when |x| equals |z| the z branch decides.
        Vec3 to = celebrant.position().subtract(Vec3.atBottomCenterOf(altar));
        float facing = Math.abs(to.x) > Math.abs(to.z) ? (to.x > 0 ? (float) (Math.PI / 2) : (float) -(Math.PI / 2))
                : (to.z > 0 ? 0F : (float) Math.PI);
        if (!room(level, altar, facing)) {
            celebrant.displayClientMessage(Component.translatable("message.binding.mother.no_room")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            return false;
        }
        // The wound stands one block above the altar's bottom centre, the lowest layer that room
        // checked.
        open(level, Vec3.atBottomCenterOf(altar).add(0, 1, 0), facing, celebrant, true);
        return true;
    }

    /** True when a space three wide across the facing and four high above the altar has no collision. */
    private static boolean room(ServerLevel level, BlockPos altar, float facing) {
        // Picks the axis the three columns spread along: facing 0 or PI has |cos| = 1, so ax = 1
        // and the columns run along x; facing ±PI/2 has cos near 0, so az = 1 and they run along
        // z.
        boolean ax0 = Math.abs(net.minecraft.util.Mth.cos(facing)) > 0.5F;
        int ax = ax0 ? 1 : 0;
        int az = 1 - ax;
        // Twelve positions in all, three columns from -1 to 1 by heights 1 to 4; any non-empty
        // collision shape refuses, so air and other non-colliding blocks pass.
        for (int s = -1; s <= 1; s++) {
            for (int y = 1; y <= 4; y++) {
                BlockPos pos = altar.offset(ax * s, y, az * s);
                if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Allots a chamber, digs it, and opens the way in. */
    public static WombArenas.Arena open(ServerLevel level, Vec3 bottom, float facing, @Nullable ServerPlayer celebrant, boolean byRite) {
        MinecraftServer server = level.getServer();
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        WombArenas data = WombArenas.get(server);
        // A null celebrant records no owner; byRite is kept with the arena and later decides
        // whether end gives back the rite's items.
        WombArenas.Arena arena = data.open(level.dimension(), bottom, byRite, celebrant == null ? null : celebrant.getUUID());
        WombBuilder.start(womb, arena);
        // Chunk coordinates of the way in: floor, then shift by 4, so x = -0.5 floors to -1 and
        // lands in chunk -1, not 0.
        int cx = net.minecraft.util.Mth.floor(bottom.x) >> 4;
        int cz = net.minecraft.util.Mth.floor(bottom.z) >> 4;
        // Forces the chunk only when it was not already forced, and records that on the wound and
        // in the arena data, so closing later releases only a chunk this code forced.
        boolean hold = !level.getForcedChunks().contains(ChunkPos.asLong(cx, cz));
        if (hold) {
            level.setChunkForced(cx, cz, true);
        }
        // Passes false as the last argument here, where furnish passes true for the exit wound
        // inside the Womb.
        WombWoundEntity wound = WombWoundEntity.open(level, arena.k, bottom, facing, false);
        wound.holdChunk(hold);
        data.setWound(arena, wound.getUUID(), hold);
        return arena;
    }

    /**
     * Opens a chamber for the player with no wound, and queues them to be taken in once the
     * chamber is ready.
     */
    public static WombArenas.Arena openFor(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // No wound and byRite false; the arena's way in is where the player stands.
        WombArenas.Arena arena = WombArenas.get(server).open(
                player.level().dimension(), player.position(), false, player.getUUID());
        WombBuilder.start(server.getLevel(WombRealm.WOMB), arena);
        // A later call for the same player replaces the queued index; tickPassages takes them in
        // once the arena is READY or FIGHT.
        WAITING.put(player.getUUID(), arena.k);
        return arena;
    }

    /**
     * Once the chamber is built: the Mother hangs in it, and the wound leading back out is opened.
     */
    static void furnish(ServerLevel womb, WombArenas.Arena arena) {
        // The Mother is hung before the exit opens; enter later looks her up by arena index.
        MotherEntity.hang(womb, arena);
        // The exit is the chamber centre's lower corner plus the fixed offset from WombShape,
        // facing PI/2.
        Vec3 exit = Vec3.atLowerCornerOf(arena.centre()).add(WombShape.exit());
        WombWoundEntity.open(womb, arena.k, exit, (float) (Math.PI / 2), true);
    }

    /**
     * at is the game time when the move happens, k the arena index, in the direction (true means
     * into the Womb).
     */
    private record Passage(long at, int k, boolean in) {}
    /**
     * Keyed by player id, so each player has at most one pending passage; held only in memory, so
     * passages do not survive a restart.
     */
    private static final java.util.Map<java.util.UUID, Passage> PASSING = new java.util.HashMap<>();
    /**
     * Players queued by openFor, mapped to the arena index they wait for.
     */
    private static final java.util.Map<java.util.UUID, Integer> WAITING = new java.util.HashMap<>();

    static boolean passing(ServerPlayer player) {
        return PASSING.containsKey(player.getUUID());
    }

    /**
     * Touched the way in: the fade to dark, and then her room. False if the player is already
     * passing.
     */
    static boolean takeIn(ServerPlayer player, WombArenas.Arena arena) {
        // A second touch while a passage is pending is ignored, so the move and its sound happen
        // once.
        if (PASSING.containsKey(player.getUUID())) {
            return false;
        }
        // The deadline uses the game time of the player's current level, which tickPassages reads
        // again from the player's level.
        PASSING.put(player.getUUID(), new Passage(
                player.serverLevel().getGameTime() + DARK_AT, arena.k, true));
        // First field 0 going in; takeOut sends 1 going out.
        PacketDistributor.sendToPlayer(player, new WombFadePayload(0, FADE));
        player.serverLevel().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                MotherSounds.WOUND_ENTER.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        return true;
    }

    /**
     * Sent back: the fade to dark, and then out, unless the player is already passing.
     */
    static void takeOut(ServerPlayer player, WombArenas.Arena arena) {
        if (PASSING.containsKey(player.getUUID())) {
            return;
        }
        PASSING.put(player.getUUID(), new Passage(
                player.serverLevel().getGameTime() + DARK_AT, arena.k, false));
        PacketDistributor.sendToPlayer(player, new WombFadePayload(1, FADE));
        player.serverLevel().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                MotherSounds.WOUND_ENTER.get(), SoundSource.PLAYERS, 1.2F, 0.8F);
    }

    /** Takes waiting players in once their chamber is ready, and finishes passages whose dark has fallen. */
    static void tickPassages(MinecraftServer server) {
        // Waiting entries are dropped when the player is offline or the arena is gone or OVER;
        // they stay while the arena is in any other state, such as still being built.
        if (!WAITING.isEmpty()) {
            java.util.Iterator<java.util.Map.Entry<java.util.UUID, Integer>> wait = WAITING.entrySet().iterator();
            while (wait.hasNext()) {
                java.util.Map.Entry<java.util.UUID, Integer> e = wait.next();
                ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
                WombArenas.Arena arena = WombArenas.get(server).get(e.getValue());
                if (player == null || arena == null || arena.state() == WombArenas.State.OVER) {
                    wait.remove();
                } else if (arena.state() == WombArenas.State.READY
                        || arena.state() == WombArenas.State.FIGHT) {
                    wait.remove();
                    // Waiting players move at once with a fade of 22, skipping the DARK_AT delay
                    // that takeIn uses.
                    PacketDistributor.sendToPlayer(player, new WombFadePayload(0, 22));
                    enter(player, arena);
                }
            }
        }
        if (PASSING.isEmpty()) {
            return;
        }
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Passage>> it = PASSING.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, Passage> e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A player who logged off loses the passage rather than finishing it on return.
            if (player == null) {
                it.remove();
                continue;
            }
            if (player.serverLevel().getGameTime() < e.getValue().at()) {
                continue;
            }
            // Removed before acting, so a dead player's passage is dropped and not retried.
            it.remove();
            if (!player.isAlive()) {
                continue;
            }
            WombArenas.Arena arena = WombArenas.get(server).get(e.getValue().k());
            if (e.getValue().in()) {
                // A passage into an arena that is gone or no longer READY or FIGHT ends with the
                // player left where they stand.
                if (arena != null && (arena.state() == WombArenas.State.READY
                        || arena.state() == WombArenas.State.FIGHT)) {
                    enter(player, arena);
                }
                continue;
            }
            // Leaving mid-fight with the Mother in one of the two modes fightOn accepts gives the
            // tear-out message; otherwise the come-out one.
            leave(player, fightOn(server, arena)
                    ? "message.binding.mother.tear_out" : "message.binding.mother.come_out");
        }
    }

    /** Whether the fight is on and the Mother is in mode 1 or 2: leaving then tears the player out. */
    private static boolean fightOn(MinecraftServer server, @Nullable WombArenas.Arena arena) {
        if (arena == null || arena.state() != WombArenas.State.FIGHT) {
            return false;
        }
        // No Womb level and no Mother found both count as no fight.
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        MotherEntity mother = womb == null ? null : find(womb, arena.k);
        return mother != null && (mother.mode() == 1
                || mother.mode() == 2);
    }

    /** Teleports the player into the chamber, onto dry ground when the bile is high. */
    public static void enter(ServerPlayer player, WombArenas.Arena arena) {
        ServerLevel womb = player.server.getLevel(WombRealm.WOMB);
        if (womb == null) {
            return;
        }
        // Stores the return point before the teleport, so WayBack.sendBack in leave can send the
        // player to it.
        WayBack.remember(player);
        Vec3 c = Vec3.atLowerCornerOf(arena.centre());
        Vec3 at = c.add(WombShape.arrival());
        MotherEntity mother = find(womb, arena.k);
        // When the Mother's bileTop is -10 or higher, the plain arrival point is swapped for a
        // random one of the dry arrival offsets.
        if (mother != null && mother.bileTop() >= -10) {
            Vec3[] dry = WombShape.dryArrivals();
            at = c.add(dry[player.getRandom().nextInt(dry.length)]);
        }
        // Dismounts first so the teleport moves the player alone; fall distance is reset
        // afterwards so the drop is not counted.
        player.stopRiding();
        // Lifted 0.05 above the point, facing yaw -90 and pitch 5.
        player.teleportTo(womb, at.x, at.y + 0.05, at.z, -90F, 5F);
        player.resetFallDistance();
        womb.playSound(null, at.x, at.y, at.z, MotherSounds.ARRIVE.get(),
                SoundSource.PLAYERS, 1.5F, 1.0F);
        player.displayClientMessage(Component.translatable("message.binding.mother.inside")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        if (mother != null) {
            mother.greet(player);
        }
        // Fires on every entry, whether from WAITING or from a passage.
        ModTriggers.fire(player, "mother_into");
    }

    /**
     * Frees the player from any cocoon and sends them back where they came from.
     */
    public static void leave(ServerPlayer player, String say) {
        // The cocoon lets the player go before WayBack moves them.
        WombCocoonEntity cocoon = WombCocoonEntity.holding(player);
        if (cocoon != null) {
            cocoon.letOut(false);
        }
        WayBack.sendBack(player);
        player.displayClientMessage(Component.translatable(say)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    @Nullable
    public static MotherEntity find(ServerLevel womb, int k) {
        // Searches 48 blocks around the chamber centre and keeps only live Mothers of this index;
        // if several match, the first listed is returned.
        List<MotherEntity> list = womb.getEntitiesOfClass(MotherEntity.class,
                new AABB(WombRealm.centre(k)).inflate(48), m -> m.arenaIndex() == k && !m.isRemoved());
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Ends a chamber: the players inside are sent out, loose items, orbs and voidwings are set
     * at the way in, the wounds close and the chamber is marked over.
     */
    static void end(ServerLevel womb, int k, boolean withdrew) {
        MinecraftServer server = womb.getServer();
        WombArenas data = WombArenas.get(server);
        WombArenas.Arena arena = data.get(k);
        if (arena == null) {
            return;
        }
        AABB box = arena.box();
        // Iterates a copy because leave teleports players out of the Womb during the loop; only
        // living players inside the box are sent out.
        for (ServerPlayer player : java.util.List.copyOf(womb.players())) {
            if (box.contains(player.position()) && player.isAlive()) {
                leave(player, withdrew ? "message.binding.mother.let_go" : "message.binding.mother.come_out");
            }
        }
        // If the way-in level is not loaded, nothing is brought back and the outside wound and
        // chunk are left as they are.
        ServerLevel wayIn = server.getLevel(arena.wayInLevel());
        if (wayIn != null) {
            bringBack(womb, box, wayIn, arena.wayIn());
            WombWoundEntity wound = WombWoundEntity.find(wayIn, arena.wound());
            if (wound != null) {
                // Items are given back only when the chamber was withdrawn from and had been
                // opened by a rite.
                wound.close(wayIn, withdrew && arena.byRite());
            } else {
                // no wound entity found: give back and release the chunk directly
                if (withdrew && arena.byRite()) {
                    giveBack(wayIn, arena.wayIn().add(0, 0.3, 0));
                }
                // Releases the way-in chunk only if this chamber forced it.
                if (arena.holdsWayIn()) {
                    wayIn.setChunkForced(net.minecraft.util.Mth.floor(arena.wayIn().x) >> 4,
                            net.minecraft.util.Mth.floor(arena.wayIn().z) >> 4, false);
                }
            }
        }
        // wounds of this chamber inside the Womb close where they stand
        for (WombWoundEntity wound : womb.getEntitiesOfClass(WombWoundEntity.class,
                box, w -> w.arenaIndex() == k)) {
            // Wounds inside the chamber close without giving anything back.
            wound.close(womb, false);
        }
        for (MotherCordEntity cord : womb.getEntitiesOfClass(MotherCordEntity.class, box)) {
            cord.discard();
        }
        // Once marked OVER, watch stops counting it, WAITING drops it and passages into it no
        // longer enter.
        data.setState(arena, WombArenas.State.OVER);
        WombArenas.force(womb, arena, false);
    }

    // A ready or fighting chamber whose Old One has been missing for 600 ticks is ended.
    private static final java.util.Map<Integer, Integer> MISSING = new java.util.HashMap<>();
    private static final int WATCH_EVERY = 100;
    private static final int WATCH_LIMIT = 600;

    static void watch(MinecraftServer server) {
        // Acts only when the server tick count is a multiple of 100, so each check adds 100 to the
        // missing count.
        if (server.getTickCount() % WATCH_EVERY != 0) {
            return;
        }
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        if (womb == null) {
            return;
        }
        // Copies the arena list, since end changes arena state during the loop.
        for (WombArenas.Arena arena : java.util.List.copyOf(WombArenas.get(server).all())) {
            int k = arena.k;
            boolean on = (arena.state() == WombArenas.State.READY || arena.state() == WombArenas.State.FIGHT)
                    && !WombBuilder.building(k);
            // The count resets when the chamber is not READY or FIGHT, is still building, has
            // chunks without loaded entities or has its Mother, so only consecutive misses add up.
            if (!on || !entitiesLoaded(womb, arena) || find(womb, k) != null) {
                MISSING.remove(k);
                continue;
            }
            // Six consecutive misses reach the limit: checks give 100, 200 up to 500 and continue,
            // and the sixth gives 600, which is not below 600, so the chamber ends as withdrawn.
            if (MISSING.merge(k, WATCH_EVERY, Integer::sum) < WATCH_LIMIT) {
                continue;
            }
            MISSING.remove(k);
            com.pelnovex.binding.BindingMod.LOGGER.warn(
                    "Chamber {} of the Womb has lost its Old One: its fight is ended", k);
            end(womb, k, true);
        }
    }

    /** Whether every chunk of the chamber has its entities loaded, so an absent Old One is really missing. */
    private static boolean entitiesLoaded(ServerLevel womb, WombArenas.Arena arena) {
        // Each entry holds chunk x and z; a single chunk without loaded entities returns false.
        for (int[] c : arena.chunks()) {
            if (!womb.areEntitiesLoaded(ChunkPos.asLong(c[0], c[1]))) {
                return false;
            }
        }
        return true;
    }

    /** Forgets all pending passages, waiting players and missing counts. */
    static void clear() {
        // Only the in-memory maps are emptied; arena data and forced chunks are untouched.
        PASSING.clear();
        WAITING.clear();
        MISSING.clear();
    }

    /** Drops a chamber: its entities are discarded, the players inside sent out, and it is marked over. */
    static void abandon(MinecraftServer server, int k) {
        ServerLevel womb = server.getLevel(WombRealm.WOMB);
        WombArenas data = WombArenas.get(server);
        WombArenas.Arena arena = data.get(k);
        // No Womb level, an unknown index or a chamber already OVER: nothing is done.
        if (womb == null || arena == null || arena.state() == WombArenas.State.OVER) {
            return;
        }
        AABB box = arena.box();
        // Unlike end, entities are discarded outright: no wound closes, nothing is brought back
        // and nothing is given back.
        MotherEntity mother = find(womb, k);
        if (mother != null) {
            mother.discard();
        }
        for (MotherCordEntity cord : womb.getEntitiesOfClass(MotherCordEntity.class, box)) {
            cord.discard();
        }
        for (WombWoundEntity wound : womb.getEntitiesOfClass(WombWoundEntity.class, box)) {
            wound.discard();
        }
        for (ServerPlayer player : java.util.List.copyOf(womb.players())) {
            if (box.contains(player.position()) && player.isAlive()) {
                leave(player, "message.binding.mother.let_go");
            }
        }
        ServerLevel wayIn = server.getLevel(arena.wayInLevel());
        // Releases the way-in chunk only when this chamber forced it and no wound entity with the
        // recorded id is found in that level.
        if (wayIn != null && arena.holdsWayIn()
                && WombWoundEntity.find(wayIn, arena.wound()) == null) {
            wayIn.setChunkForced(net.minecraft.util.Mth.floor(arena.wayIn().x) >> 4,
                    net.minecraft.util.Mth.floor(arena.wayIn().z) >> 4, false);
        }
        data.setState(arena, WombArenas.State.OVER);
        WombArenas.force(womb, arena, false);
    }

    /** Moves items, experience and voidwings from the chamber to the way in. */
    private static void bringBack(ServerLevel womb, AABB box, ServerLevel to, Vec3 at) {
        // Loads the destination chunk first so the copies are added to a loaded chunk.
        to.getChunkAt(BlockPos.containing(at));
        for (net.minecraft.world.entity.item.ItemEntity item : womb.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, box)) {
            // Each item is recreated at the way in with a copied stack, a small random sideways
            // push, 0.15 upward, unlimited lifetime and the same target, and then the original is
            // discarded.
            net.minecraft.world.entity.item.ItemEntity copy = new net.minecraft.world.entity.item.ItemEntity(
                    to, at.x, at.y + 0.3, at.z, item.getItem().copy());
            copy.setDeltaMovement((to.random.nextDouble() - 0.5) * 0.1, 0.15,
                    (to.random.nextDouble() - 0.5) * 0.1);
            copy.setUnlimitedLifetime();
            copy.setTarget(item.getTarget());
            to.addFreshEntity(copy);
            item.discard();
        }
        for (net.minecraft.world.entity.ExperienceOrb orb : womb.getEntitiesOfClass(
                net.minecraft.world.entity.ExperienceOrb.class, box)) {
            // Orbs are recreated with the same value; voidwings are not copied but move themselves
            // through comeHome.
            to.addFreshEntity(new net.minecraft.world.entity.ExperienceOrb(
                    to, at.x, at.y + 0.3, at.z, orb.getValue()));
            orb.discard();
        }
        for (com.pelnovex.binding.servant.VoidwingEntity wing
                : womb.getEntitiesOfClass(com.pelnovex.binding.servant.VoidwingEntity.class, box)) {
            wing.comeHome(to, at);
        }
    }

    /** Drops the black goat horn and the beating heart at the given spot. */
    static void giveBack(ServerLevel level, Vec3 at) {
        // One horn and one heart, each a single-item stack, dropped at rest with unlimited
        // lifetime once the chunk is loaded.
        level.getChunkAt(BlockPos.containing(at));
        for (net.minecraft.world.item.ItemStack stack : new net.minecraft.world.item.ItemStack[] {
                new net.minecraft.world.item.ItemStack(
                        com.pelnovex.binding.outer.OuterItems.BLACK_GOAT_HORN.get()),
                new net.minecraft.world.item.ItemStack(
                        com.pelnovex.binding.viscera.gear.GearItems.BEATING_HEART.get())
        }) {
            net.minecraft.world.entity.item.ItemEntity item =
                    new net.minecraft.world.entity.item.ItemEntity(level, at.x, at.y, at.z, stack);
            item.setDeltaMovement(Vec3.ZERO);
            item.setUnlimitedLifetime();
            level.addFreshEntity(item);
        }
    }
}
