/*
 * Runs a boss mob that stays rooted at a home block and never walks. On the server, tick() hands
 * off to serverTick, which first plays a RISE_TICKS-long rise out of the mud. After the rise, each
 * tick it refreshes the boss bar, re-picks the nearest huntable player, raises the stored phase as
 * health falls, glides towards the target, advances the running attack and, when idle, chooses the
 * next one. The attack mode and its remaining ticks live in synced entity data, so clients can
 * animate them and show the swallow particles. A Maw left without prey for over 400 ticks sinks
 * and is discarded; on death it sinks over DEATH_TICKS, and its loot and experience are placed by
 * dropSpot. Both endings update the keeper's Maw state when that player is online.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.deep.Maw;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The Maw: a boss rooted in the marsh. It rises out of the mud, leans towards
 * the nearest player and attacks with spit, grasping tentacles, bites, roars
 * and, in its last phase, a swallowing pull.
 */
public class MawEntity extends Monster {
    /**
     * Length of the rise in ticks and the divisor in risen(); hurt() also rejects most damage
     * until RISE reaches this value.
     */
    public static final int RISE_TICKS = 60;
    /**
     * tickDeath removes the body after this many ticks, having lowered it 0.1 per tick, so it
     * sinks 6 blocks in all.
     */
    public static final int DEATH_TICKS = 60;

    // Attack modes, synced for animation.
    public static final int NONE = 0, SPIT = 1, ROAR = 2, BITE = 3, SWALLOW = 4;

    /**
     * Counts from 0 to RISE_TICKS on the server and is synced so that risen() can interpolate on
     * the client; readAdditionalSaveData sets it to full, so a reloaded Maw does not rise again.
     */
    private static final EntityDataAccessor<Integer> RISE = SynchedEntityData.defineId(MawEntity.class, EntityDataSerializers.INT);
    /**
     * Holds one of the attack-mode constants; NONE is what lets chooseAttack start another attack.
     */
    private static final EntityDataAccessor<Integer> ATTACK =
            SynchedEntityData.defineId(MawEntity.class, EntityDataSerializers.INT);
    /**
     * Remaining ticks of the current attack, counted down by tickAttack, which fires each effect
     * at one particular remaining value.
     */
    private static final EntityDataAccessor<Integer> ATTACK_TICKS =
            SynchedEntityData.defineId(MawEntity.class, EntityDataSerializers.INT);

    /** Farthest the Maw leans from its root, horizontally. */
    private static final double REACH = 4.2;

    /**
     * RGB colour of every dust particle the Maw sends.
     */
    private static final Vector3f ICHOR = new Vector3f(0.25f, 0.65f, 0.25f);

    /**
     * Players are added and removed by updateBossBar and the seen-by hooks; serverTick sets its
     * progress from health on every tick after the rise.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("entity.binding.maw").withStyle(ChatFormatting.DARK_GREEN),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Where it is rooted. */
    private BlockPos home = BlockPos.ZERO;
    /**
     * Stays false only for a Maw not made by wake and not loaded with a Home tag; serverTick then
     * works out home from the Maw's own position.
     */
    private boolean homeSet;
    /**
     * Player whose Maw state is updated on sink and on death; saved as "Keeper".
     */
    @Nullable private UUID keeper;

    /**
     * Highest phase reached so far. It only ever increases, so healing does not lower it, and
     * saving it keeps a reload from replaying the phase roar.
     */
    private int phase = 1;
    /**
     * Tick countdowns used by chooseAttack; a branch that returns early keeps the counters after
     * it from being decremented on that tick.
     */
    private int spitIn = 60, graspIn = 120, roarIn = 300, swallowIn = 200, biteIn = 20;
    /**
     * Consecutive post-rise ticks without a target; reset whenever a target is found.
     */
    private int alone;

    @Nullable private Player target;

    public MawEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 250;
        // With no physics and no gravity, position comes only from setPos in glide, holdStill and
        // tickDeath.
        this.noPhysics = true;
        this.setNoGravity(true);
        // Keeps the boss from despawning, alongside removeWhenFarAway returning false.
        this.setPersistenceRequired();
        boss.setDarkenScreen(true);
    }

    /**
     * Movement speed is zero because movement is done by setPos, and full knockback resistance
     * keeps hits from moving it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 320.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Spawns the Maw below its root; it rises out of the mud. */
    public static MawEntity wake(ServerLevel level, BlockPos home, @Nullable UUID keeper) {
        MawEntity maw = new MawEntity(ModEntities.MAW.get(), level);
        maw.home = home.immutable();
        maw.homeSet = true;
        maw.keeper = keeper;
        // Places the Maw 3.5 below its root, the same base height used by glide and holdStill.
        maw.moveTo(home.getX() + 0.5, home.getY() - 3.5, home.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
        // Runs spawn finalisation with the EVENT spawn type before the entity is added to the
        // world.
        EventHooks.finalizeMobSpawn(
                maw, level, level.getCurrentDifficultyAt(home), MobSpawnType.EVENT, null);
        level.addFreshEntity(maw);
        level.playSound(null, home, ModSounds.MAW_WAKE.get(), SoundSource.HOSTILE, 6f, 1f);
        // Every server player in a 48-block box around the root is told the Maw wakes.
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(home).inflate(48))) {
            nearby.displayClientMessage(Component.translatable("message.binding.maw_wakes")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD), false);
        }
        return maw;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RISE, 0);
        builder.define(ATTACK, NONE);
        builder.define(ATTACK_TICKS, 0);
    }

    /** 0 while hidden in the mud, 1 when fully risen. */
    public float risen(float partialTick) {
        // Adds the partial tick for smooth client rendering and clamps to 0..1; for example RISE
        // 30 with partial 0.5 gives 30.5/60, about 0.51.
        return Mth.clamp((entityData.get(RISE) + partialTick) / RISE_TICKS, 0f, 1f);
    }

    public int attack() {
        return entityData.get(ATTACK);
    }

    public int attackTicks() {
        return entityData.get(ATTACK_TICKS);
    }

    /**
     * Works from current health, unlike the phase field: above 60 % gives 1, above 25 % gives 2,
     * else 3. At 150 of 320 health the ratio is about 0.47, so phase 2.
     */
    public int phase() {
        float health = getHealth() / getMaxHealth();
        return health > 0.60f ? 1 : health > 0.25f ? 2 : 3;
    }

    public BlockPos home() {
        return home;
    }

    // ------------------------------------------------------------------
    // Logic.
    // ------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Clients only spawn cosmetic particles; all behaviour runs on the server.
        if (level().isClientSide) {
            clientEffects();
            return;
        }
        // A dying Maw skips its AI, since tickDeath handles the sinking.
        if (!isAlive()) return;
        serverTick((ServerLevel) level());
    }

    private void serverTick(ServerLevel level) {
        if (!homeSet) {
            // Adding 3.5 undoes the offset at which the Maw sits below its root.
            home = BlockPos.containing(getX(), getY() + 3.5, getZ());
            homeSet = true;
        }

        int rise = entityData.get(RISE);
        if (rise < RISE_TICKS) {
            // RISE goes up before holdStill reads risen(0), so the first tick already uses 1/60
            // and the last uses exactly 1.
            entityData.set(RISE, rise + 1);
            // Hauls itself up out of the marsh.
            if (rise % 5 == 0) {
                level.sendParticles(new DustParticleOptions(ICHOR, 2.2f),
                        getX(), home.getY() - 1.5, getZ(), 40, 2.0, 0.3, 2.0, 0.1);
                level.sendParticles(ParticleTypes.BUBBLE_POP,
                        getX(), home.getY() - 0.95, getZ(), 30, 2.5, 0.0, 2.5, 0.0);
            }
            if (rise == RISE_TICKS - 1) {
                level.playSound(null, home, ModSounds.MAW_ROAR.get(), SoundSource.HOSTILE, 6f, 0.8f);
            }
            // Returning here means no targeting, boss bar or attacks take place while it rises.
            holdStill(level.getGameTime());
            return;
        }

        // Boss bar upkeep.
        if (tickCount % 10 == 0) updateBossBar(level);
        boss.setProgress(getHealth() / getMaxHealth());

        // Target - the nearest huntable player.
        if (tickCount % 20 == 0 || target == null || !target.isAlive() || !huntable(target)) {
            target = pickTarget(level);
        }
        if (target == null) {
            // More than 400 empty ticks in a row, about 20 seconds, makes it give up and sink.
            if (++alone > 400) {
                sink(level);
                return;
            }
        } else {
            alone = 0;
        }

        int newPhase = phase();
        // A phase change interrupts any running attack with a roar and pushes the next scheduled
        // roar back; a jump from phase 1 straight to 3 gives a single roar.
        if (newPhase > phase) {
            phase = newPhase;
            begin(ROAR, 24);
            roarIn = 260;
        }

        // Glide runs before tickAttack, so it uses the attack mode that is still active at the
        // start of this tick.
        glide(level);
        tickAttack(level);

        // tickAttack may have just reset the mode to NONE, so a new attack can begin on the same
        // tick the old one ends.
        if (attack() == NONE && target != null) chooseAttack(level);
    }

    /**
     * Measures from the centre of the root block rather than from the Maw: within 40 blocks, in
     * the same level, alive, and not in creative or spectator mode.
     */
    private boolean huntable(Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && player.level() == level()
                && player.distanceToSqr(Vec3.atCenterOf(home)) < 40 * 40;
    }

    @Nullable
    private Player pickTarget(ServerLevel level) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : level.players()) {
            if (!huntable(player)) continue;
            double d = player.distanceToSqr(this);
            if (d < bestDist) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    /** Holds the Maw over its root, leaning towards prey. */
    private void glide(ServerLevel level) {
        // Works only in the horizontal plane; the offset is clamped to REACH. A target 10 blocks
        // east gives a goal 4.2 east of the root, and a target 3 east gives 3 east. While
        // swallowing it pulls back over the root.
        Vec3 anchor = new Vec3(home.getX() + 0.5, 0, home.getZ() + 0.5);
        Vec3 want = anchor;
        if (target != null && attack() != SWALLOW) {
            Vec3 toward = new Vec3(target.getX() - anchor.x, 0, target.getZ() - anchor.z);
            want = toward.length() > REACH ? anchor.add(toward.normalize().scale(REACH)) : anchor.add(toward);
        }
        // Per-tick speed by stored phase; a bite multiplies it by 1.8, so phase 3 bites move at
        // 0.18.
        double speed = phase == 1 ? 0.06 : phase == 2 ? 0.08 : 0.10;
        if (attack() == BITE) speed *= 1.8;

        Vec3 here = new Vec3(getX(), 0, getZ());
        Vec3 step = want.subtract(here);
        // Caps the step so the Maw never covers more than speed blocks in one tick.
        if (step.length() > speed) step = step.normalize().scale(speed);

        // Bobs by ±0.3 around 3.5 below the root, one cycle every 2π/0.05, about 126 ticks.
        double y = home.getY() - 3.5 + Mth.sin(tickCount * 0.05f) * 0.3;
        setPos(getX() + step.x, y, getZ() + step.z);
        setDeltaMovement(Vec3.ZERO);
        if (target != null) face(target.position());
    }

    private void holdStill(long time) {
        // At risen 0 it would sit a further 7 blocks down; at 1 it reaches the normal base height.
        // Bobbing here uses game time, not tickCount.
        setPos(home.getX() + 0.5, home.getY() - 3.5 - (1 - risen(0)) * 7 + Mth.sin(time * 0.05f) * 0.3,
                home.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    private void face(Vec3 at) {
        // atan2 measures from +X, and subtracting 90 turns that into Minecraft yaw;
        // approachDegrees limits turning to 6 degrees per tick, and body and head follow it.
        float yaw = (float) (Mth.atan2(at.z - getZ(), at.x - getX()) * (180f / (float) Math.PI)) - 90f;
        setYRot(Mth.approachDegrees(getYRot(), yaw, 6f));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    /** Where attacks come out of. */
    public Vec3 mouth() {
        // Sits 0.8 below the top of the bounding box and is used by spit, swallow and the client
        // swallow particles.
        return new Vec3(getX(), getY() + getBbHeight() - 0.8, getZ());
    }

    /**
     * Tries the attacks in order bite, swallow, roar, grasp, spit and starts at most one. Counters
     * may drop below zero and stay ready until their condition holds; for example a bite waits
     * until the target is adjacent.
     */
    private void chooseAttack(ServerLevel level) {
        double reach = getBbWidth() / 2 + 3.4;
        double flat = Math.sqrt(Mth.square(target.getX() - getX()) + Mth.square(target.getZ() - getZ()));
        // Adjacent means within half-width plus 3.4 blocks horizontally, and with the target's Y
        // strictly between 3 below and 5 above the root.
        boolean adjacent = flat < reach && target.getY() > home.getY() - 3 && target.getY() < home.getY() + 5;

        if (--biteIn <= 0 && adjacent) {
            begin(BITE, 12);
            biteIn = 30;
            return;
        }
        if (phase >= 3 && --swallowIn <= 0) {
            begin(SWALLOW, 70);
            swallowIn = 240 + random.nextInt(80);
            level.playSound(null, home, ModSounds.MAW_ROAR.get(), SoundSource.HOSTILE, 5f, 0.6f);
            return;
        }
        if (phase >= 2 && --roarIn <= 0) {
            begin(ROAR, 24);
            roarIn = 300 + random.nextInt(120);
            return;
        }
        if (--graspIn <= 0 && target.onGround() && !adjacent) {
            grasp(level, target);
            // Grasp cooldown is 160..239 ticks minus 20 per phase, so 100..179 in phase 3.
            graspIn = 160 + random.nextInt(80) - phase * 20;
            return;
        }
        if (--spitIn <= 0 && !adjacent) {
            begin(SPIT, 14);
            // Spit comes faster each phase: 70..99, 50..69, then 40..54 ticks.
            spitIn = switch (phase) {
                case 1 -> 70 + random.nextInt(30);
                case 2 -> 50 + random.nextInt(20);
                default -> 40 + random.nextInt(15);
            };
        }
    }

    /**
     * Overwrites any attack already running; there is no queue.
     */
    private void begin(int attack, int ticks) {
        entityData.set(ATTACK, attack);
        entityData.set(ATTACK_TICKS, ticks);
    }

    /**
     * Decrements first and then acts on the new value. SPIT starts at 14 and fires at 6, on its
     * 8th tick. ROAR sounds at 18 and hits at 8. BITE lands at 3, on its 9th tick.
     */
    private void tickAttack(ServerLevel level) {
        int attack = attack();
        int t = attackTicks();
        if (attack == NONE) return;
        t--;
        entityData.set(ATTACK_TICKS, t);

        switch (attack) {
            case SPIT -> {
                if (t == 6 && target != null) spit(level, target);
            }
            case ROAR -> {
                if (t == 18) level.playSound(null, home, ModSounds.MAW_ROAR.get(), SoundSource.HOSTILE, 6f, 1f);
                if (t == 8) roar(level);
            }
            case BITE -> {
                if (t == 3) bite(level);
            }
            case SWALLOW -> swallow(level, t);
        }
        // When the count reaches zero the mode returns to NONE; swallow can also end itself early.
        if (t <= 0) begin(NONE, 0);
    }

    /** One snap of its slit. */
    private void bite(ServerLevel level) {
        // Strikes every huntable player in the inflated box, not only the target, and deals 9, 11
        // or 13 damage by phase.
        level.playSound(null, getX(), getY() + 5, getZ(), ModSounds.MAW_BITE.get(),
                SoundSource.HOSTILE, 3f, 0.9f + random.nextFloat() * 0.2f);
        double reach = getBbWidth() / 2 + 3.6;
        for (Player player : level.getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(reach, 2, reach))) {
            if (!huntable(player)) continue;
            float damage = phase == 1 ? 9f : phase == 2 ? 11f : 13f;
            // Knockback and bleeding apply only when the hit lands; hurtMarked makes the new
            // velocity reach the client, and bleeding's amplifier is phase minus one.
            if (player.hurt(damageSources().mobAttack(this), damage)) {
                // Flung away from it.
                Vec3 away = new Vec3(player.getX() - getX(), 0, player.getZ() - getZ()).normalize();
                player.push(away.x * 1.2, 0.45, away.z * 1.2);
                player.hurtMarked = true;
                player.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, phase - 1), this);
            }
        }
    }

    private void spit(ServerLevel level, Player at) {
        Vec3 mouth = mouth();
        // Phase 1 spits one glob; later phases spit three.
        int globs = phase == 1 ? 1 : 3;
        for (int i = 0; i < globs; i++) {
            IchorGlobEntity glob = new IchorGlobEntity(level, this);
            glob.setPos(mouth.x, mouth.y, mouth.z);
            double dx = at.getX() - mouth.x;
            double dz = at.getZ() - mouth.z;
            double dy = at.getY(0.3) - mouth.y;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // Raises the aim by 0.22 per horizontal block to arc against gravity, so a target 10
            // blocks off gets +2.2. The first glob is accurate, and the rest spread with
            // inaccuracy 9.
            glob.shoot(dx, dy + flat * 0.22, dz, 1.05f, i == 0 ? 2f : 9f);
            level.addFreshEntity(glob);
        }
        level.playSound(null, mouth.x, mouth.y, mouth.z, ModSounds.MAW_SPIT.get(),
                SoundSource.HOSTILE, 3f, 0.9f + random.nextFloat() * 0.2f);
    }

    /** Tentacles rising from the ground around one player. */
    private void grasp(ServerLevel level, Player at) {
        // Four tentacles at quarter turns, each jittered by up to 0.5 radians, 0.8 blocks from the
        // player, each given 60.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2 + random.nextDouble() * 0.5;
            double r = 0.8;
            level.addFreshEntity(GraspingTentacleEntity.rising(level,
                    at.getX() + Math.cos(a) * r, at.getY(), at.getZ() + Math.sin(a) * r, at, 60));
        }
        // Slowness level 6 for 50 ticks holds the player among the tentacles, plus 3 direct
        // damage.
        at.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 5, false, false, true), this);
        at.hurt(damageSources().mobAttack(this), 3f);
        level.playSound(null, at.getX(), at.getY(), at.getZ(),
                ModSounds.TENTACLE_EMERGE.get(), SoundSource.HOSTILE, 1.6f, 0.8f);
        if (at instanceof ServerPlayer player) {
            // true sends the message to the action bar instead of chat.
            player.displayClientMessage(Component.translatable("message.binding.maw_grasp")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Every huntable player in a 32-block box around the root gets 120 ticks of Darkness; those
     * within 13 blocks of the root centre are also thrown outwards 1.6 blocks and up 0.6.
     */
    private void roar(ServerLevel level) {
        Vec3 anchor = Vec3.atCenterOf(home);
        for (Player player : level.getEntitiesOfClass(Player.class,
                new AABB(home).inflate(32))) {
            if (!huntable(player)) continue;
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false, true), this);
            double d = player.distanceToSqr(anchor);
            if (d < 13 * 13) {
                Vec3 away = new Vec3(player.getX() - anchor.x, 0, player.getZ() - anchor.z);
                // A player exactly over the centre has no direction, so +X is used before
                // normalising.
                if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
                away = away.normalize().scale(1.6);
                player.push(away.x, 0.6, away.z);
                player.hurtMarked = true;
            }
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, getX(), getY() + 5.5, getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(new DustParticleOptions(ICHOR, 2.5f),
                getX(), getY() + 5.5, getZ(), 60, 3.0, 1.0, 3.0, 0.2);

        // Calls up mire stalkers in later phases, at most three around it.
        int stalkers = phase >= 3 ? 2 : phase == 2 ? 1 : 0;
        int already = level.getEntitiesOfClass(MireStalkerEntity.class,
                new AABB(home).inflate(24)).size();
        for (int i = 0; i < stalkers && already + i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // New stalkers appear 10 to 12 blocks from the root, inside the counting box, so the
            // next roar sees them.
            double r = 10 + random.nextDouble() * 2;
            BlockPos at = BlockPos.containing(home.getX() + 0.5 + Math.cos(a) * r, home.getY(),
                    home.getZ() + 0.5 + Math.sin(a) * r);
            MireStalkerEntity stalker = ModEntities.MIRE_STALKER.get().create(level);
            // Entity creation can yield null; that spawn is skipped.
            if (stalker == null) continue;
            stalker.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360f, 0f);
            EventHooks.finalizeMobSpawn(
                    stalker, level, level.getCurrentDifficultyAt(at), MobSpawnType.REINFORCEMENT, null);
            if (target != null) stalker.setTarget(target);
            level.addFreshEntity(stalker);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 20, 0.4, 0.6, 0.4, 0.02);
        }
    }

    /** Pulls nearby players towards the mouth; one that reaches it is bitten and thrown clear. */
    private void swallow(ServerLevel level, int t) {
        Vec3 mouth = mouth();
        if (t % 4 == 0) {
            level.sendParticles(new DustParticleOptions(ICHOR, 1.6f),
                    mouth.x, mouth.y, mouth.z, 20, 6.0, 1.5, 6.0, 0.0);
        }
        if (t < 8) return;

        for (Player player : level.getEntitiesOfClass(Player.class,
                new AABB(home).inflate(18))) {
            if (!huntable(player)) continue;
            Vec3 pull = mouth.subtract(player.position());
            double d = pull.length();
            // The first player within 3.2 blocks of the mouth, measured in 3D, takes 12 damage and
            // is thrown out; the swallow ends at once, and players later in the list are not
            // pulled that tick.
            if (d < 3.2) {
                player.hurt(damageSources().mobAttack(this), 12f);
                level.playSound(null, mouth.x, mouth.y, mouth.z,
                        ModSounds.MAW_BITE.get(), SoundSource.HOSTILE, 3f, 0.7f);
                Vec3 away = new Vec3(-pull.x, 0, -pull.z).normalize();
                player.push(away.x * 1.4, 0.7, away.z * 1.4);
                player.hurtMarked = true;
                begin(NONE, 0);
                return;
            }
            pull = new Vec3(pull.x, 0, pull.z).normalize().scale(0.075);
            player.push(pull.x, 0.0, pull.z);
            player.hurtMarked = true;
        }
    }

    /** Sinks back under after a long spell with no one to hunt. */
    private void sink(ServerLevel level) {
        // Runs when no target has been found for over 400 ticks.
        level.sendParticles(new DustParticleOptions(ICHOR, 2.2f),
                getX(), home.getY() - 1, getZ(), 80, 2.2, 0.4, 2.2, 0.1);
        level.playSound(null, home, ModSounds.TENTACLE_EMERGE.get(), SoundSource.HOSTILE, 4f, 0.4f);
        ServerPlayer keeper = this.keeper == null ? null
                : level.getServer().getPlayerList().getPlayer(this.keeper);
        if (keeper != null) {
            // Raises the keeper's tentaclesCut to at least 6 and keeps a higher existing count,
            // then settles their state.
            Maw.setTentaclesCut(keeper, Math.max(Maw.tentaclesCut(keeper), 6));
            Maw.settle(keeper, level);
        }
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(home).inflate(48))) {
            player.displayClientMessage(Component.translatable("message.binding.maw_sleeps")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
        }
        // Clears the boss bar before discard so no player keeps a stale bar.
        boss.removeAllPlayers();
        discard();
    }

    // ------------------------------------------------------------------
    // Boss bar.
    // ------------------------------------------------------------------

    private void updateBossBar(ServerLevel level) {
        // Iterates over a copy because players are removed during the loop. Removal happens only
        // beyond 64 blocks while adding needs 56, so players near the edge do not flicker on and
        // off.
        for (ServerPlayer player : List.copyOf(boss.getPlayers())) {
            if (player.level() != level || player.distanceToSqr(this) > 64 * 64) boss.removePlayer(player);
        }
        // The box is a cube; the squared-distance check trims it to a 56-block sphere.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(56))) {
            if (player.distanceToSqr(this) < 56 * 56) boss.addPlayer(player);
        }
    }

    // ------------------------------------------------------------------
    // Client.
    // ------------------------------------------------------------------

    private void clientEffects() {
        // Ichor dripping down its sides.
        if (random.nextInt(2) == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            level().addParticle(new DustParticleOptions(ICHOR, 1.2f),
                    getX() + Math.cos(a) * 2.1, getY() + random.nextDouble() * 6.0, getZ() + Math.sin(a) * 2.1,
                    0.0, -0.06, 0.0);
        }
        if (attack() == SWALLOW) {
            Vec3 mouth = mouth();
            // Three soul particles per tick start 6 to 14 blocks out and move 8 % of their offset
            // each tick towards the mouth, showing the pull.
            for (int i = 0; i < 3; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = 6 + random.nextDouble() * 8;
                double x = mouth.x + Math.cos(a) * r;
                double z = mouth.z + Math.sin(a) * r;
                double y = getY() + 3.5 + random.nextDouble() * 3.0;
                level().addParticle(ParticleTypes.SCULK_SOUL, x, y, z,
                        (mouth.x - x) * 0.08, (mouth.y - y) * 0.08, (mouth.z - z) * 0.08);
            }
        }
    }

    // ------------------------------------------------------------------
    // Taking damage.
    // ------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Not while it is still rising.
        if (entityData.get(RISE) < RISE_TICKS && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Its own spit does nothing.
        if (source.getDirectEntity() instanceof IchorGlobEntity) return false;
        // Globs from spit never hurt it, whoever fired them.
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Continues only if super.die actually marked the Maw dead.
        if (!dead) return;
        if (!(level() instanceof ServerLevel level)) return;
        boss.removeAllPlayers();
        ServerPlayer keeper = this.keeper == null ? null
                : level.getServer().getPlayerList().getPlayer(this.keeper);
        if (keeper != null) {
            // Death resets the keeper's tentaclesCut to zero before settling, where sinking raises
            // it instead.
            Maw.setTentaclesCut(keeper, 0);
            Maw.settle(keeper, level);
        }
        level.playSound(null, home, ModSounds.MAW_DEATH.get(), SoundSource.HOSTILE, 6f, 1f);
        // Every server player within a 48-block box of the root is told of the death and has the
        // "kill_maw" trigger fired.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(home).inflate(48))) {
            player.displayClientMessage(Component.translatable("message.binding.maw_dies")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD), false);
            ModTriggers.fire(player, "kill_maw");
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death animation; deathTime counts on both sides, but only the
        // server moves the body and sends particles.
        deathTime++;
        if (!(level() instanceof ServerLevel level)) return;
        // It sinks back into the marsh rather than collapsing.
        setPos(getX(), getY() - 0.1, getZ());
        if (deathTime % 4 == 0) {
            level.sendParticles(new DustParticleOptions(ICHOR, 2.4f),
                    getX(), home.getY() - 1, getZ(), 30, 2.2, 0.3, 2.2, 0.1);
            level.sendParticles(ParticleTypes.BUBBLE_POP,
                    getX(), home.getY() - 0.95, getZ(), 20, 2.2, 0.0, 2.2, 0.0);
        }
        // The isRemoved check keeps removal and the broadcast from happening more than once.
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    /**
     * Where the Maw's loot and experience come to rest: at the killer if they
     * are alive and nearby, otherwise a few blocks out from its root rather
     * than down in the mud it sinks into.
     */
    private Vec3 dropSpot() {
        // Uses the last player to hurt it, if still alive, in the same level and within 40 blocks
        // of the Maw.
        Player killer = lastHurtByPlayer;
        if (killer != null && killer.isAlive() && killer.level() == level()
                && killer.distanceToSqr(this) < 40 * 40) {
            return killer.position().add(0, 0.5, 0);
        }
        // Else eight blocks out from the root, on the side the Maw was leaning to.
        Vec3 out = new Vec3(getX() - home.getX() - 0.5, 0, getZ() - home.getZ() - 0.5);
        if (out.lengthSqr() < 1.0E-4) out = new Vec3(1, 0, 0);
        return Vec3.atBottomCenterOf(home).add(out.normalize().scale(8.0)).add(0, 0.5, 0);
    }

    @Override
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        // Every item drop, loot table or otherwise, goes through here and lands at dropSpot rather
        // than at the Maw.
        if (stack.isEmpty() || level().isClientSide) return null;
        Vec3 at = dropSpot();
        ItemEntity item =
                new ItemEntity(level(), at.x, at.y + offsetY, at.z, stack);
        item.setDefaultPickUpDelay();
        // While drops are being captured the item joins that list, so drop events can still see
        // it; otherwise it enters the world directly.
        if (captureDrops() != null) captureDrops().add(item); else level().addFreshEntity(item);
        return item;
    }

    @Override
    protected void dropExperience(@Nullable Entity attacker) {
        if (!(level() instanceof ServerLevel level)) return;
        // Gives nothing if experience was already consumed, no player hurt it recently, or the
        // doMobLoot rule is off.
        if (wasExperienceConsumed() || lastHurtByPlayerTime <= 0
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        // The event hook may change the reward before it is split into orbs at dropSpot.
        int reward = EventHooks.getExperienceDrop(
                this, lastHurtByPlayer, getExperienceReward(level, attacker));
        ExperienceOrb.award(level, dropSpot(), reward);
    }

    // ------------------------------------------------------------------
    // Nothing pushes, rides or collides with it.
    // ------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // No AI goals. It does what it does in tick().
    }

    /**
     * With pushing, fluid push, collision and riding all switched off, its position stays under
     * the tick logic alone.
     */
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override protected void doPush(Entity entity) {}
    public boolean canBeCollidedWith() { return false; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    /**
     * Only beneficial effects can apply, so Darkness, Slowness and similar harmful effects never
     * take hold.
     */
    @Override public boolean canBeAffected(MobEffectInstance effect) { return effect.getEffect().value().isBeneficial(); }
    public boolean canChangeDimensions(Level fromLevel, Level toLevel) { return false; }
    protected boolean canRide(Entity vehicle) { return false; }

    /** Wide culling box so it still renders when only part of it is in view. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Extends the culling box 7 blocks sideways and 3 up and down beyond the hitbox.
        return getBoundingBox().inflate(7, 3, 7);
    }

    @Override protected SoundEvent getAmbientSound() { return ModSounds.MAW_AMBIENT.get(); }
    /**
     * Ambient sound interval in ticks.
     */
    @Override public int getAmbientSoundInterval() { return 160; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return ModSounds.MAW_HURT.get(); }
    /**
     * Death reuses the hurt sound.
     */
    @Override protected SoundEvent getDeathSound() { return ModSounds.MAW_HURT.get(); }
    @Override protected float getSoundVolume() { return 4f; }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // A player who comes into view gets the bar only within 56 blocks; stopSeenByPlayer
        // removes it unconditionally.
        if (player.distanceToSqr(this) < 56 * 56) boss.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        boss.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Home is stored as a packed long. Target, countdowns and alone are not saved, so they
        // start over after a load.
        tag.putLong("Home", home.asLong());
        tag.putInt("Phase", phase);
        if (keeper != null) tag.putUUID("Keeper", keeper);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Home")) {
            home = BlockPos.of(tag.getLong("Home"));
            homeSet = true;
        }
        // A missing tag reads as 0, which max turns into phase 1.
        phase = Math.max(1, tag.getInt("Phase"));
        keeper = tag.hasUUID("Keeper") ? tag.getUUID("Keeper") : null;
        // Any loaded Maw counts as fully risen, so it is damageable and does not replay the rise.
        entityData.set(RISE, RISE_TICKS);
        // Restores a custom name on the bar, since the bar's name is not saved.
        if (hasCustomName()) boss.setName(getDisplayName());
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the boss bar title in step with the entity's display name.
        boss.setName(getDisplayName());
    }
}
