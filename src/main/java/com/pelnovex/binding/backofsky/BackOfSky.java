package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.openeye.OpenEye;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Holds the Whorl and passes people in and out of it. */
public final class BackOfSky {
    private BackOfSky() {}

    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("binding", "back_of_the_sky"));

    private static final String WAY = "binding_backofsky_way";

    /** Distance in blocks from the well to the rim ring around it. */
    private static final double RIM = 11D;

    /**
     * ResourceKey instances are interned, so the identity compare matches any key built for the
     * same dimension.
     */
    public static boolean isRealm(Level level) {
        return level.dimension() == LEVEL;
    }

    /** Open a copy over this well, or return the copy already open there; -1 if none can be opened. */
    public static int prepare(ServerLevel overworld, BlockPos well, UUID celebrant) {
        MinecraftServer server = overworld.getServer();
        ServerLevel realm = server.getLevel(LEVEL);
        // Peaceful worlds never open a copy.
        if (realm == null || overworld.getDifficulty() == Difficulty.PEACEFUL) return -1;

        WhorlCopies data = WhorlCopies.get(server);
        WhorlCopies.Copy open = data.openAt(overworld.dimension(), well);
        // One copy per well: a second rite at the same well joins the copy already open.
        if (open != null) return open.k;

        // At most four copies are open at once across all wells.
        if (data.openCount() >= 4) return -1;

        // The copy remembers a spot on the rim ring, where the way back comes down.
        int k = data.open(overworld.dimension(), well, rimSpot(overworld, well, 0), celebrant).k;
        WhorlBuilder.start(realm, k);
        BindingMod.LOGGER.info("A rite at {} opened copy {} of the Whorl", well, k);
        return k;
    }

    /** Has the copy been built. Copies still building or already closed are not ready. */
    public static boolean ready(MinecraftServer server, int copy) {
        WhorlCopies.Copy c = WhorlCopies.get(server).get(copy);
        if (c == null || c.state() == WhorlCopies.State.BUILDING || c.state() == WhorlCopies.State.CLOSED) {
            return false;
        }
        // A copy can be past BUILDING in its saved state while the builder is still placing
        // blocks, so both are checked.
        return !WhorlBuilder.building(copy);
    }

    /** Send the player to their copy. Coming from outside the realm, the way back is saved
     *  first: a spot on the rim ring around the well, facing the well. */
    public static void arrive(ServerPlayer player, int copy, BlockPos well) {
        ServerLevel realm = player.server.getLevel(LEVEL);
        if (realm == null) return;

        // A player moving within the realm keeps the way saved on first entry; it is not
        // overwritten.
        if (player.level() instanceof ServerLevel from && !isRealm(from)) {
            // The angle around the rim is seeded on the player, so each one returns to
            // their own spot on it.
            double a = (player.getUUID().getLeastSignificantBits() & 0xFFFFL) / 65536D * Mth.TWO_PI;
            BlockPos rim = rimSpot(from, well, a);

            // Face the well from the rim.
            float yaw = (float) Math.toDegrees(Math.atan2(-(well.getX() - rim.getX()), well.getZ() - rim.getZ()));
            saveWay(player, from.dimension(), Vec3.atBottomCenterOf(rim), yaw, well);
        }
        setDown(player, realm, copy, true);
    }

    /** Place a player in the copy: at the furthest lit waylight if there is one, otherwise
     *  on the brim. When lifted, they also get slow falling, the arrival sound, the sky and
     *  the arrival message. */
    static void setDown(ServerPlayer player, ServerLevel realm, int copy, boolean lifted) {
        WhorlCopies data = WhorlCopies.get(player.server);
        WhorlCopies.Copy c = data.get(copy);
        // furthestLit indexes WhorlShape.WAYLIGHTS; -1 means none is lit, and the player lands on
        // the brim.
        int at = c == null ? -1 : c.furthestLit();

        Vec3 spot;
        float yaw;
        if (at >= 0) {
            WhorlShape.Waylight w = WhorlShape.WAYLIGHTS.get(at);
            BlockPos o = WhorlLayout.centre(copy);
            // Waylight x and z are offsets from the copy's centre, while y is absolute.
            spot = new Vec3(o.getX() + w.sx(), w.sy(), o.getZ() + w.sz());
            yaw = w.yaw();
        } else {
            // The spread is drawn from [-1, 1).
            spot = brim(copy, player.getRandom().nextDouble() * 2 - 1);
            yaw = 0F;
        }
        player.teleportTo(realm, spot.x, spot.y, spot.z, yaw, 10F);
        player.fallDistance = 0;

        if (lifted) {
            // 60 ticks is three seconds of slow falling, hidden from the effect display.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
            realm.playSound(null, spot.x, spot.y, spot.z, WhorlSounds.ARRIVE.get(), SoundSource.AMBIENT, 1f, 1f);
            WhorlSkyPayload.to(player, 5, BlockPos.containing(spot));
            player.displayClientMessage(Component.translatable("message.binding.backofsky.arrive")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            ModTriggers.fire(player, "whorl_taken_up");
        }
        if (c != null) {
            data.seen(c, player.getUUID(), realm.getGameTime());
        }
        WhorlSkyPayload.state(player);
    }

    /** A point on the brim of the copy; spread runs from -1 to 1 along it. */
    static Vec3 brim(int copy, double spread) {
        BlockPos o = WhorlLayout.centre(copy);
        // The spread is an arc length of up to 1.5 blocks on the 107-block brim circle. At spread
        // 1 that is 1.5/107 rad, about 0.80°, so arrivals land within 3 blocks of one another at
        // height 212.
        double t = 0D + Math.toDegrees(spread * 1.5D / 107D);
        return new Vec3(o.getX() + WhorlShape.x(t, 107D) + 0.5, 212D, o.getZ() + WhorlShape.z(t, 107D) + 0.5);
    }

    /** Is there an open copy over this well, checked without opening one. */
    public static boolean wayOpen(ServerLevel overworld, BlockPos well) {
        return WhorlCopies.get(overworld.getServer()).openAt(overworld.dimension(), well) != null;
    }

    /** Send the player back along their saved way, or to the world spawn if there is none. */
    public static void sendHome(ServerPlayer player) {
        MinecraftServer server = player.server;
        // getCompound hands back a detached empty tag when the key is absent, so the tag is always
        // put back after a change.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        CompoundTag way = persisted.getCompound(WAY);

        ServerLevel to = null;
        if (way.contains("dim")) {
            ResourceLocation dim = ResourceLocation.tryParse(way.getString("dim"));
            if (dim != null) to = server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        }
        // The way is used once: it is removed even when its dimension can't be read.
        persisted.remove(WAY);
        player.getPersistentData().put("PlayerPersisted", persisted);

        // The rider is dismounted before the teleport.
        if (player.isPassenger()) player.stopRiding();

        // A missing way, an unknown dimension or one pointing into the realm all send the player
        // to the overworld spawn.
        if (to == null || isRealm(to)) {
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), 0F);
        } else {
            player.teleportTo(to, way.getDouble("x"), way.getDouble("y"), way.getDouble("z"), way.getFloat("yaw"), 0F);
        }
        player.fallDistance = 0;
        // 200 ticks is ten seconds of slow falling.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), WhorlSounds.LEAVE.get(),
                SoundSource.AMBIENT, 0.9f, 1f);
    }

    /** Remember how to get back. The well is kept too, when there is one. */
    static void saveWay(ServerPlayer player, ResourceKey<Level> dim, Vec3 at, float yaw, @Nullable BlockPos well) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        CompoundTag way = new CompoundTag();
        way.putString("dim", dim.location().toString());
        way.putDouble("x", at.x);
        way.putDouble("y", at.y);
        way.putDouble("z", at.z);
        way.putFloat("yaw", yaw);
        if (well != null) way.putLong("well", well.asLong());
        persisted.put(WAY, way);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    static boolean hasWay(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted").contains(WAY);
    }

    /** The spot on the rim ring at angle a around the well, on the surface and at least
     *  one block above the well. */
    static BlockPos rimSpot(ServerLevel level, BlockPos well, double a) {
        int x = well.getX() + (int) Math.round(Math.cos(a) * RIM);
        int z = well.getZ() + (int) Math.round(Math.sin(a) * RIM);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap gives the first free y above the surface; the floor keeps the spot above
        // the well even where the ground is lower.
        return new BlockPos(x, Math.max(y, well.getY() + 1), z);
    }

    /** Mark the copy won and schedule its cast after the given delay in ticks. */
    public static void castOut(ServerLevel realm, int copy, int delay) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(copy);
        if (c == null || c.state() == WhorlCopies.State.CLOSED) return;

        data.setState(c, WhorlCopies.State.WON);
        // A negative delay is clamped to 0, which casts at the next ten-tick check.
        data.castAt(c, realm.getGameTime() + Math.max(0, delay));

        // Sky and sound for this copy only.
        WhorlSkyPayload.toCopy(realm, copy, 4, WhorlLayout.centre(copy));
        // A volume of 16 lets the sound carry about 256 blocks around the copy's centre.
        realm.playSound(null, WhorlLayout.centre(copy).above(60), WhorlSounds.WHIRL_TURNS.get(),
                SoundSource.AMBIENT, 16f, 1f);
        for (ServerPlayer p : realm.players()) WhorlSkyPayload.state(p);
    }

    // Players due to be sent home, when, and the line to show them.
    private record Lift(UUID player, long at, String line) {}

    /**
     * Pending lifts are kept in memory only, so they are lost on restart and emptied by clear().
     */
    private static final List<Lift> LIFTS = new ArrayList<>();

    /** Lift a player out of the realm: they rise for a moment and are sent home a second
     *  later. A player already waiting is not added again. */
    static void liftHome(ServerPlayer player, String line) {
        // A second lift for a waiting player is dropped, along with its line.
        for (Lift l : LIFTS) if (l.player().equals(player.getUUID())) return;
        LIFTS.add(new Lift(player.getUUID(),
                player.level().getGameTime() + 20L, line));
        if (player.level() instanceof ServerLevel realm && isRealm(realm)) {
            int copy = WhorlLayout.copyAt(player.blockPosition());
            if (copy >= 0) WhorlSkyPayload.toCopy(realm, copy, 6, player.blockPosition());
            player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 24, 1, false, false));
            realm.playSound(null, player.getX(), player.getY(), player.getZ(),
                    WhorlSounds.LEAVE.get(), SoundSource.AMBIENT, 1f, 1f);
        }
    }

    static void tick(MinecraftServer server) {
        ServerLevel realm = server.getLevel(LEVEL);
        if (realm == null) return;
        long now = realm.getGameTime();

        // Due lift-homes, whoever raised them.
        Iterator<Lift> it = LIFTS.iterator();
        while (it.hasNext()) {
            Lift l = it.next();
            // Lifts that are not yet due stay queued; a due lift is removed whether or not it is
            // carried out.
            if (now < l.at()) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(l.player());
            // A player who has gone offline or already left the realm is skipped without a
            // message.
            if (p == null || !isRealm(p.level())) continue;
            sendHome(p);
            if (!l.line().isEmpty()) {
                p.displayClientMessage(Component.translatable(l.line())
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }

        // Due casts are checked every ten ticks.
        if (now % 10 != 0) return;
        WhorlCopies data = WhorlCopies.get(server);
        for (WhorlCopies.Copy c : data.openCopies()) {
            // A negative castAt means no cast is scheduled.
            if (c.state() == WhorlCopies.State.WON && c.castAt() >= 0L && now >= c.castAt()) {
                castNow(realm, data, c);
            }
        }
    }

    /** Lift everyone in this copy home, carry the items lying in it to the rim at home,
     *  and close the copy. */
    private static void castNow(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy c) {
        MinecraftServer server = realm.getServer();

        for (ServerPlayer p : List.copyOf(realm.players())) {
            // This only queues the lift; the players are sent home about 20 ticks later, after the
            // copy is already closed.
            if (WhorlLayout.copyAt(p.blockPosition()) == c.k) liftHome(p, "message.binding.backofsky.let_go");
        }

        ServerLevel home = c.wellLevel() == null ? null : server.getLevel(c.wellLevel());
        BlockPos rim = c.rim();
        if (home != null && rim != null) {
            BlockPos o = WhorlLayout.centre(c.k);
            // The box covers 118 blocks each way from the centre and y 48 to 228, reaching past
            // the 107-block brim.
            int r = 118;
            AABB box = new AABB(o.getX() - r, 48D, o.getZ() - r,
                    o.getX() + r + 1, 228D, o.getZ() + r + 1);
            for (ItemEntity item : realm.getEntitiesOfClass(ItemEntity.class, box)) {
                // Each stack is copied to the rim at home and the original is discarded; the copy
                // never despawns.
                ItemEntity moved = new ItemEntity(home,
                        rim.getX() + 0.5, rim.getY() + 0.5, rim.getZ() + 0.5, item.getItem().copy());
                moved.setUnlimitedLifetime();
                moved.setDefaultPickUpDelay();
                home.addFreshEntity(moved);
                item.discard();
            }
            // An open eye at home turns to the well, or to the rim when there is no well.
            if (OpenEye.isOpen(home)) {
                OpenEye.focus(home, Vec3.atBottomCenterOf(c.well() == null ? rim : c.well()), 200);
            }
        }

        close(realm, data, c);
    }

    /** Close a copy for good: the door gives back what it holds, the copy is marked closed
     *  and its build is no longer forced. */
    static void close(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy c) {
        // The door gives back what it holds before the copy is marked closed.
        ThreefoldDoor.giveBackAll(realm, c.k, "message.binding.backofsky.door_gives_back");
        data.setState(c, WhorlCopies.State.CLOSED);
        WhorlBuilder.force(realm, c.k, false);
        BindingMod.LOGGER.info("Copy {} of the Whorl is closed", c.k);
    }

    /** Forget pending lifts. */
    static void clear() {
        LIFTS.clear();
    }
}
