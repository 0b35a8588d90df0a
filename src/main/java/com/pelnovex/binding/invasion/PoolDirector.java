package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.registry.ModBlocks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The mire pool: four arms rise on a ring around the middle, and the pool
 * answers noise.
 *
 * Sound is its lever. It never aims at a position it sees — it listens for
 * the loudest eligible player in earshot and strikes under them, spending
 * part of their noise as it does.
 */
public final class PoolDirector extends Director {
    /**
     * Invasion age at which rise() puts up the arms. Before it, rise() returns at once.
     */
    private static final int ARMS_AT = 40;

    /** Distance from the middle at which the arms rise. */
    private static final double RIM = 3.25;

    /**
     * Listening radius. Noise keeps ticking out to 40 blocks, but only players within 28 can be
     * picked.
     */
    private static final double HEARING = 28;

    /** Ticks between listens, by how many arms are still up. */
    private static final int[] LISTEN = { 35, 35, 45, 55, 60 };

    /**
     * This is saved, so the arms are raised once per invasion, even across a restart.
     */
    private boolean risen;
    /**
     * Game time of the next listen. It is saved with the rest.
     */
    private long nextListen;

    /** Players who have already been shown the message — it is shown once each. */
    private final Set<UUID> told = new HashSet<>();

    @Override public SoundEvent momentSound() { return InvasionSounds.MOMENT_MIRE.get(); }
    @Override public float firstRadius() { return 12; }

    @Override
    public void rise(ServerLevel level, Invasion inv, long age) {
        if (risen || age < ARMS_AT) return;
        risen = true;
        float scale = inv.rescale(level);
        // Four arms on the rim, a quarter turn apart. The stagger is
        // seed-given, so a restart draws the circle where it was.
        Vec3 c = inv.middle();
        // The low byte of the seed is spread over a quarter turn: 0 gives 0, 255 gives π/2, and
        // 128 gives about 0.79 rad. A quarter turn is enough because four arms a quarter turn
        // apart repeat every quarter turn.
        double turn = (inv.seed() & 0xFF) / 255.0 * Math.PI * 0.5;
        for (int k = 0; k < 4; k++) {
            double a = turn + k * Math.PI * 0.5 + Math.PI / 4;
            Vec3 at = new Vec3(c.x + Math.cos(a) * RIM, c.y - 1.2,
                    c.z + Math.sin(a) * RIM);
            // atan2 folds a back into (-180°, 180°] before the 90° shift, so the facing stays in a
            // bounded range whatever the stagger.
            float facing =
                    (float) (Mth.atan2(Math.sin(a), Math.cos(a)) * Mth.RAD_TO_DEG) - 90;
            inv.addPart(PoolArmEntity.emerge(level, inv, at, facing, 70 * scale));
        }
    }

    @Override
    public void open(ServerLevel level, Invasion inv, long age) {
        inv.middle();

        // Keep noise ticking for every eligible player near the pool.
        for (ServerPlayer p : inv.within(level, 40))
            if (Participants.eligible(p)) Noise.tick(p);

        long now = level.getGameTime();
        if (now < nextListen) return;

        // Only loaded arms that are still up count toward the interval.
        int left = 0;
        // Arms in unloaded chunks are not counted, so they shorten the interval as if they were
        // down.
        for (ObjectiveEntity part : inv.loadedParts(level))
            if (!part.down()) left++;
        // More arms up means slower listening: four up waits 60 ticks, none up waits 35. The clamp
        // keeps the index inside the five entries however many parts are loaded. The interval is
        // set before the search, so a listen that hears no one still waits it out.
        nextListen = now + LISTEN[Mth.clamp(left, 0, 4)];

        ServerPlayer loudest = null;
        // A player must reach a noise of 25 to be heard, and the small margin lets exactly 25
        // through. The comparison is strictly greater, so on a tie the first player found keeps
        // the strike.
        float most = 25f - 0.001f;
        for (ServerPlayer p : inv.within(level, HEARING)) {
            if (!Participants.eligible(p)) continue;
            float loud = Noise.of(p);
            if (loud > most) {
                most = loud;
                loudest = p;
            }
        }
        if (loudest == null) return;

        // Strike under the loudest player and spend part of their noise.
        PoolLashEntity.under(level, inv, loudest);
        // Spending 15 noise, floored at 0, takes 32 down to 17, below the 25 needed to be heard.
        Noise.set(loudest, Math.max(0, Noise.of(loudest) - 15));

        // Set.add is true only the first time, and the set is saved, so each player sees the
        // message once per invasion.
        if (told.add(loudest.getUUID()))
            loudest.displayClientMessage(InvasionKind.MIRE.say("heard"), true);
    }

    @Override
    @Nullable
    public Vec3 comeFrom(ServerLevel level, Invasion inv, InvasionKin.Kin kin,
                         RandomSource random) {
        Vec3 c = inv.middle();
        switch (kin.way()) {
            case POOL -> {
                // Up out of the pool's own floor, where the ichor is.
                for (int i = 0; i < 8; i++) {
                    // Offsets of -2..2 on each axis cover a 5×5 patch one block below the middle.
                    // After eight misses the result is null.
                    BlockPos p = BlockPos.containing(
                            c.x + random.nextInt(5) - 2, c.y - 1, c.z + random.nextInt(5) - 2);
                    // The load check comes first, so probing never reads an unloaded chunk.
                    if (level.isLoaded(p)
                            && level.getBlockState(p).is(ModBlocks.ICHOR.get()))
                        return Vec3.atBottomCenterOf(p);
                }
                return null;
            }
            case MIRE -> {
                // Only on ground standing over mire.
                for (int i = 0; i < 16; i++) {
                    // A null from onGround only spends one of the sixteen tries.
                    Vec3 at = onGround(level, inv, 6, inv.radius() - 1, random);
                    if (at == null) continue;
                    if (level.getBlockState(BlockPos.containing(at).below())
                            .is(ModBlocks.MIRE.get())) return at;
                }
                return null;
            }
            default -> {
                // Everyone else is pulled in close around the middle.
                return onGround(level, inv, 5.5, 11, random);
            }
        }
    }

    @Override
    public void cameThrough(ServerLevel level, Invasion inv, Mob mob, InvasionKin.Kin kin) {
        Vec3 p = mob.position();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        ModBlocks.MIRE.get().defaultBlockState()),
                p.x, p.y + 0.3, p.z, 30, 0.5, 0.3, 0.5, 0.15);
        level.sendParticles(ParticleTypes.BUBBLE_POP, p.x, p.y + 0.5, p.z,
                16, 0.5, 0.4, 0.5, 0.05);
        InvasionSounds.play(level, p, "mire.lesser_rise", 1.2f,
                1f + level.random.nextFloat() * 0.2f);
    }

    @Override
    public void newPhase(ServerLevel level, Invasion inv, int phase) {
        InvasionSounds.play(level, inv.middle(), "dreamer.groan", 5f,
                phase == 2 ? 0.8f : 0.6f);
    }

    @Override public ParticleOptions fadeParticle() { return ParticleTypes.BUBBLE_POP; }

    @Override
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("Risen", risen);
        t.putLong("NextListen", nextListen);
        // This local list shadows the field; this.told is the set being written.
        ListTag told = new ListTag();
        for (UUID u : this.told) told.add(NbtUtils.createUUID(u));
        t.put("Told", told);
        return t;
    }

    @Override
    public void load(CompoundTag tag) {
        risen = tag.getBoolean("Risen");
        nextListen = tag.getLong("NextListen");
        // NbtUtils.createUUID writes int array tags, so the list is read with that type. Entries
        // are added to the current set without clearing it.
        for (Tag u : tag.getList("Told", Tag.TAG_INT_ARRAY))
            told.add(NbtUtils.loadUUID(u));
    }
}
