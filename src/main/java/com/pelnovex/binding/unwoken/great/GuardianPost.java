/*
 * Keeps the per-guardian state of a gauntlet arena in the BackOfSky realm, saved in entity NBT
 * under TAG and rebuilt by read. setDown places and tags a new guardian and reports it to
 * Gauntlet. keep is a leash with three states: it fights while anyone is on the arena, walks home
 * once it has been alone long enough, then settles. mend, keepIn and displaced each act on only
 * one tick in 20, keyed on tickCount plus entity id with phases 5, 0 and 10, so that they fall on
 * different ticks. shields turns away blows from players outside the arena, and holdLow caps how
 * high a hit entity can be thrown; TOLD is shared by every post and is emptied by clear.
 */
package com.pelnovex.binding.unwoken.great;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.Gauntlet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class GuardianPost {

    public static final String TAG = "WhorlGuardian";
    /**
     * Counts keep calls made with nobody present; at one call per tick this is 30 seconds.
     */
    public static final int ALONE = 600;
    public static final int HOMEWARD = 300;
    /**
     * About one thirtieth of max health per mend, so 30 mends take a guardian from nothing to
     * full.
     */
    public static final float MEND_SHARE = 0.033333335F;
    public static final double STRAY = 8.0;
    /**
     * Height above home Y that holdLow lets a struck entity reach.
     */
    private static final double THROW_TOP = 1.3;

    public final int copy;
    public final int guardian;

    public final BlockPos home;

    public final float facing;

    private int alone;

    private int homeward;

    private boolean settled;

    /**
     * Empties the shared TOLD map, whose entries are otherwise never removed.
     */
    public static void clear() {
        TOLD.clear();
    }

    public GuardianPost(int copy, int guardian, BlockPos home, float facing) {
        this.copy = copy;
        // Out-of-range indices, including ones read back from NBT, are forced into 0..2.
        this.guardian = Mth.clamp(guardian, 0, 2);
        this.home = home.immutable();
        this.facing = facing;
    }

    public void write(CompoundTag entityTag) {
        CompoundTag t = new CompoundTag();
        t.putInt("Copy", copy);
        t.putInt("Guardian", guardian);
        t.put("Home", NbtUtils.writeBlockPos(home));
        t.putFloat("Facing", facing);
        entityTag.put(TAG, t);
    }

    @Nullable
    public static GuardianPost read(CompoundTag entityTag) {
        if (!entityTag.contains(TAG, Tag.TAG_COMPOUND)) return null;
        CompoundTag t = entityTag.getCompound(TAG);
        // Without a readable Home the whole post is dropped and read returns null.
        BlockPos home = NbtUtils.readBlockPos(t, "Home").orElse(null);
        return home == null
                ? null
                : new GuardianPost(t.getInt("Copy"), t.getInt("Guardian"), home, t.getFloat("Facing"));
    }

    public boolean holds(Entity e) {
        return BackOfSky.isRealm(e.level())
                && Gauntlet.inArena(copy, guardian, e.getX(), e.getY(), e.getZ());
    }

    /**
     * Counts only players who are alive, not spectating, inside this arena and accepted by the
     * predicate.
     */
    public boolean anyoneOn(ServerLevel level, Predicate<Player> hunts) {
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && !p.isSpectator() && holds(p) && hunts.test(p)) return true;
        }
        return false;
    }

    public Vec3 homeVec() {
        return Vec3.atBottomCenterOf(home);
    }

    public enum Keep {

        FIGHT,

        HOMEWARD,

        SETTLE
    }

    /**
     * Call once per tick; any presence resets all three counters and settled.
     */
    public Keep keep(Mob mob, boolean anyone) {
        if (anyone) {
            alone = 0;
            homeward = 0;
            settled = false;
            return Keep.FIGHT;
        }
        // The pre-increment makes the 600th consecutive call alone the first that does more than
        // fight.
        if (++alone < ALONE) return Keep.FIGHT;

        // Homeward lasts while the mob is more than 2.25 blocks from home and for at most 300
        // calls, after which it settles where it stands even if it never arrived.
        if (mob.position().distanceToSqr(homeVec()) > 2.25 * 2.25
                && ++homeward < HOMEWARD) {
            // The path is reissued when navigation finishes and on homeward calls 1, 21, 41 and so
            // on, so a lost path is retried.
            if (mob.getNavigation().isDone() || homeward % 20 == 1) {
                mob.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.0);
            }
            return Keep.HOMEWARD;
        }

        // Zeroing the counters means a later quiet spell must again last ALONE calls; settled
        // stays true until someone returns or reset runs.
        alone = 0;
        homeward = 0;
        settled = true;
        mob.getNavigation().stop();
        return Keep.SETTLE;
    }

    public boolean settled() {
        return settled;
    }

    public void mend(LivingEntity self, ServerLevel level, Predicate<Player> hunts) {
        if ((self.tickCount + self.getId()) % 20 != 5 || !self.isAlive()) return;
        float max = self.getMaxHealth();
        float now = self.getHealth();
        // Nothing heals while a hunted player is on the arena.
        if (now >= max || anyoneOn(level, hunts)) return;

        // With max 300 each mend adds 10, and the result is capped at max.
        self.setHealth(Math.min(max, now + max * MEND_SHARE));
        if (self.getHealth() >= max) {
            BindingMod.LOGGER.info("[gauntlet] guardian {} of copy {} has mended whole ({})",
                    guardian, copy, (int) max);
        }
    }

    /**
     * Maps a player UUID to the game time of the last out-of-reach message; the map is static and
     * shared across all guardians.
     */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    public boolean shields(LivingEntity self, DamageSource source) {
        // Damage that ignores invulnerability always gets through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Only players standing outside the arena are shielded against; mobs and other sources are
        // not.
        if (!(source.getEntity() instanceof Player player) || holds(player)) return false;

        if (player instanceof ServerPlayer sp && !player.isCreative()) {
            long now = self.level().getGameTime();
            Long was = TOLD.get(sp.getUUID());
            // The message repeats at most once per 100 ticks; a stored time later than now also
            // lets it through again.
            if (was == null || now - was > 100 || now < was) {
                TOLD.put(sp.getUUID(), now);
                sp.displayClientMessage(Component
                        .translatable("message.binding.backofsky.guardian_out_of_reach")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }
        // Creative players get neither the message nor the shield.
        return !player.isCreative();
    }

    public void reset() {
        alone = 0;
        homeward = 0;
        settled = false;
    }

    public boolean keepIn(Mob mob) {
        if ((mob.tickCount + mob.getId()) % 20 != 0 || !(mob.level() instanceof ServerLevel)) return false;
        // Inside the arena plus the STRAY margin nothing is done.
        if (Gauntlet.nearArena(copy, guardian, mob.getX(), mob.getY(), mob.getZ(), STRAY)) return false;

        BindingMod.LOGGER.info(
                "[gauntlet] guardian {} of copy {} was carried off its ground (to {}) - set back home",
                guardian, copy, mob.blockPosition().toShortString());
        // Motion, path and fall distance are cleared before the teleport so the guardian brings no
        // momentum or fall damage with it.
        mob.getNavigation().stop();
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0;
        mob.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        mob.setYRot(facing);
        mob.setYBodyRot(facing);
        mob.setYHeadRot(facing);
        return true;
    }

    public void died(LivingEntity e, DamageSource source) {
        if (!(e.level() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
        Gauntlet.fallen(level, copy, guardian, source.getEntity());
    }

    public boolean displaced(Mob mob) {
        // Only reports that Gauntlet no longer keeps this mob; the caller decides what to do with
        // it.
        if ((mob.tickCount + mob.getId()) % 20 != 10 || !mob.isAlive()
                || !(mob.level() instanceof ServerLevel level)) return false;
        if (Gauntlet.keeps(level, copy, guardian, mob)) return false;

        BindingMod.LOGGER.info(
                "[gauntlet] guardian {} of copy {} at {} isn't its copy's guardian any more - it goes",
                guardian, copy, mob.blockPosition().toShortString());
        return true;
    }

    /**
     * Unlike anyoneOn this counts dead and spectating players too, if the predicate accepts them.
     */
    public int party(ServerLevel level, Predicate<Player> counts) {
        int n = 0;
        for (ServerPlayer p : level.players()) {
            if (holds(p) && counts.test(p)) n++;
        }
        return n;
    }

    public void holdLow(LivingEntity hit) {
        if (hit.level().isClientSide || !BackOfSky.isRealm(hit.level())) return;
        if (!Gauntlet.nearArena(copy, guardian, hit.getX(), hit.getY(), hit.getZ(), 4.0)) return;

        Vec3 v = hit.getDeltaMovement();
        // Only upward motion is capped.
        if (v.y <= 0) return;

        // A target standing at home Y has 1.3 blocks of room; at or above THROW_TOP it has none
        // and its upward speed becomes zero.
        double room = home.getY() + THROW_TOP - hit.getY();
        double most = room <= 0 ? 0.0 : rising(room);
        if (v.y <= most) return;

        hit.setDeltaMovement(v.x, most, v.z);
        // Flags the entity so the changed velocity is sent to its client.
        hit.hurtMarked = true;
    }

    /** Largest upward speed whose climb stays within the given room (bisection). */
    static double rising(double room) {
        // Over 24 halvings of [0, 2] lo always meets climb(lo) <= room, which gives a precision of
        // about 1.2e-7.
        double lo = 0.0;
        double hi = 2.0;
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) * 0.5;
            if (climb(mid) <= room) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    /** Height gained from an upward speed under entity gravity and drag. */
    static double climb(double vy) {
        // For example 0.42 gains 0.42, 0.333, 0.248, 0.165, 0.083 and 0.003, about 1.25 in total,
        // so a room of 1.3 allows slightly more than 0.42; the 200-step cap bounds the loop.
        double y = 0.0;
        int t = 0;
        while (t < 200 && vy > 0) {
            y += vy;
            vy = (vy - 0.08) * 0.98;
            t++;
        }
        return y;
    }

    /**
     * Checks the scoreboard tag added by setDown, not the NBT compound named TAG.
     */
    public static boolean isGuardian(Entity e) {
        return e.getTags().contains(ENTITY_TAG);
    }

    public static final String ENTITY_TAG = "binding_whorl_guardian";

    /**
     * Kind "x" names the table binding:entities/x_guardian.
     */
    public static ResourceKey<LootTable> loot(String kind) {
        return ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath("binding", "entities/" + kind + "_guardian"));
    }

    /**
     * Passes a null mob straight through; the guard callback runs before finalizeMobSpawn, and
     * Gauntlet.placed is called only if the level accepts the entity.
     */
    @Nullable
    public static <T extends Mob> T setDown(ServerLevel realm, int k, int g, BlockPos at,
            float facing, @Nullable T mob, Consumer<T> guard) {
        if (mob == null) return null;
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, facing, 0);
        mob.setYHeadRot(facing);
        mob.setYBodyRot(facing);
        guard.accept(mob);
        EventHooks.finalizeMobSpawn(mob, realm,
                realm.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        mob.setPersistenceRequired();
        mob.addTag(ENTITY_TAG);
        if (!realm.addFreshEntity(mob)) {
            BindingMod.LOGGER.warn("[gauntlet] guardian {} of copy {} couldn't be set down at {}",
                    g, k, at.toShortString());
            return null;
        }
        Gauntlet.placed(realm, k, g, mob);
        return mob;
    }
}
