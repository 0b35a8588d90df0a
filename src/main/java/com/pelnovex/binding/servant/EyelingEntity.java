package com.pelnovex.binding.servant;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.servant.client.ServantClient;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A small floating eye familiar bound to one player: it follows at his shoulder or waits at a kept spot, makes nearby
 * hostiles glow, and darts at mobs that are targeting him. Only one may serve a player at a time.
 */
public class EyelingEntity extends PathfinderMob implements OwnableEntity {
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData
            .defineId(EyelingEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> DATA_STAYING = SynchedEntityData.defineId(EyelingEntity.class,
            EntityDataSerializers.BOOLEAN);
    /** True while it's diving on something that is targeting its master. */
    private static final EntityDataAccessor<Boolean> DATA_ALARM = SynchedEntityData.defineId(EyelingEntity.class,
            EntityDataSerializers.BOOLEAN);
    /** 0..{@link #OPEN_TICKS}: how far open the eye is (it opens when called). */
    private static final EntityDataAccessor<Byte> DATA_OPEN = SynchedEntityData.defineId(EyelingEntity.class,
            EntityDataSerializers.BYTE);
    /** Counts up to {@link #FADE_TICKS} once banishing starts; 0 means it isn't fading. */
    private static final EntityDataAccessor<Byte> DATA_FADE = SynchedEntityData.defineId(EyelingEntity.class,
            EntityDataSerializers.BYTE);

    /** Summon-open animation length, in ticks. */
    public static final int OPEN_TICKS = 16;
    /** Banishing animation length, in ticks. */
    public static final int FADE_TICKS = 12;
    /** Entity event: the eye blinks. */
    public static final byte BLINK_EVENT = 60;

    // --- Perception / orders ---
    /** Hostiles checked this far from the center it guards. */
    private static final double WATCH = 16.0;
    /** How often it rescans for hostiles (ticks). */
    private static final int WATCH_EVERY = 60;
    /** How long it leaves a hostile glowing once spotted (ticks). */
    private static final int GLOW_TICKS = 80;
    /** Beyond this from its master (same dimension) it teleports to his side. */
    private static final double TOO_FAR = 24.0;
    /** Past this, if it has also lost sight of him, it teleports too. */
    private static final double LOST = 8.0;
    /** Ticks without line of sight before it counts as lost. */
    private static final int UNSEEN = 60;

    // --- Movement (per tick, blocks) ---
    private static final double FOLLOW_SPEED = 0.62;
    private static final double DART_SPEED = 0.8;

    // --- The dart ---
    /** Pecks per dart before it gives up on a target. */
    private static final int MAX_PECKS = 6;
    /** Ticks it spends wheeling back to the master's shoulder between pecks. */
    private static final int WHEEL_TICKS = 18;
    /** Ticks before it gives up a dart it hasn't finished. */
    private static final int DART_LIMIT = 240;
    /** Minimum ticks between shrieks. */
    private static final int SHRIEK_REST = 40;
    /** Ticks to rest between auto-heals. */
    private static final int REGEN_EVERY = 100;

    // --- Kept (stay) spot ---
    @Nullable
    private Vec3 post;

    // --- Dart state ---
    /** What it's diving at, or null. */
    @Nullable
    private Mob threat;
    /** The pass is spent — flying back to the shoulder before the next dive. */
    private boolean wheeling;
    private int dartTicks;
    private int wheelTicks;
    private int pecks;
    private int shriekRest;
    private int unseen;
    /** Drift off the left or right shoulder; switched now and then. */
    private int sideTicks;
    private double side = 1.0;
    /** Hostiles hunting the master that it has already noticed. */
    private final Set<UUID> noticed = new HashSet<>();
    /** Hostiles it has finished a dart on — not darted again while they keep hunting in range. */
    private final Set<UUID> spent = new HashSet<>();

    // --- Cosmetic glances ---
    @Nullable
    private Mob watched;
    private int glanceTicks;
    private int glanceMode;
    private Vec3 glance = Vec3.ZERO;

    // --- Client animation ---
    private float flap;
    private float flapO;
    /** Client only — ticks until the next blink. */
    private int blinkIn = 60;
    /** Tick of the last blink. */
    private int blinkTick = -100;

    public EyelingEntity(EntityType<? extends EyelingEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_STAYING, false);
        builder.define(DATA_ALARM, false);
        // Defaults to fully open. Only call() starts it at 0, and DATA_OPEN isn't saved, so a
        // reloaded or otherwise spawned eye appears fully open.
        builder.define(DATA_OPEN, (byte) OPEN_TICKS);
        builder.define(DATA_FADE, (byte) 0);
    }

    /**
     * Summons a new Eyeling for {@code owner} in a clear pocket of air over the altar; any eyeling he already had is sent
     * away. Returns false if the entity couldn't be created or there's no clearance anywhere.
     */
    public static boolean call(ServerLevel level, BlockPos altar, ServerPlayer owner) {
        EyelingEntity eye = ServantEntities.EYELING.get().create(level);
        if (eye == null) {
            return false;
        }
        Vec3 at = null;
        // Heights are tried in this order and the first clear one wins, so 1.4 above the block
        // base is preferred.
        for (double up : new double[]{1.4, 2.0, 1.0, 2.6, 0.6}) {
            Vec3 spot = Vec3.atBottomCenterOf(altar).add(0, up, 0);
            if (level.noCollision(eye, eye.getType().getSpawnAABB(spot.x, spot.y, spot.z))) {
                at = spot;
                break;
            }
        }
        if (at == null) {
            return false;
        }
        // atan2 gives the angle from +X, while yaw 0 faces +Z, hence the -90. With the owner
        // straight along +Z, atan2 is 90 degrees and the yaw is 0.
        float yaw = (float) (Mth.atan2(owner.getZ() - at.z, owner.getX() - at.x) * Mth.RAD_TO_DEG) - 90.0F;
        eye.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        eye.setYHeadRot(yaw);
        eye.setOwner(owner.getUUID());
        eye.setPersistenceRequired();
        // This is set before addFreshEntity so the first sync to clients already carries 0.
        eye.entityData.set(DATA_OPEN, (byte) 0); // the summon animation watches it open
        level.addFreshEntity(eye);
        // This runs after the entity is added. The record then names this eye before its first
        // once-a-second check, and a previous eye that is loaded starts fading now.
        eye.takeMaster(owner);
        level.playSound(null, at.x, at.y, at.z, ServantSounds.EYELING_BLINK.get(), SoundSource.NEUTRAL, 1.0F, 0.9F);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.25, at.z, 12, 0.05, 0.05, 0.05, 0.06);
        level.sendParticles(ModParticles.RITUAL_MOTE.get(), at.x, at.y + 0.25, at.z, 8, 0.3, 0.3, 0.3, 0.02);
        owner.displayClientMessage(Component.translatable("message.binding.servant.eyeling_comes")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        return true;
    }

    /**
     * Records this Eyeling as {@code owner}'s current familiar, sending any eyeling he already had (loaded) away, and
     * fires the advancement trigger.
     */
    private void takeMaster(ServerPlayer owner) {
        Familiars familiars = Familiars.get(owner.server);
        UUID old = familiars.eyelingOf(owner.getUUID());
        // The record is rewritten before the old eye is looked up. An old eye that isn't loaded
        // banishes itself on its first check once it loads, because the record no longer names it.
        familiars.setEyeling(owner.getUUID(), getUUID());
        // Guards the case where the same eye is claimed again, so it doesn't send itself away.
        if (old != null && !old.equals(getUUID())) {
            EyelingEntity previous = find(owner.server, old);
            if (previous != null) {
                previous.goBack();
                owner.displayClientMessage(Component.translatable("message.binding.servant.eyeling_replaced")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
            }
        }
        ModTriggers.fire(owner, "servant_eyeling");
    }

    /** Finds a loaded eyeling by UUID across the whole server, or null. */
    @Nullable
    public static EyelingEntity find(MinecraftServer server, @Nullable UUID id) {
        if (id == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof EyelingEntity eye) {
                return eye;
            }
        }
        return null;
    }

    /** The eyeling bound to {@code owner}, or null if he has none (or it's unloaded). */
    @Nullable
    public static EyelingEntity of(ServerPlayer owner) {
        return find(owner.server, Familiars.get(owner.server).eyelingOf(owner.getUUID()));
    }

    /** Plays the dismissal animation and sends it away. */
    public void goBack() {
        // Repeated calls, for example from the once-a-second check, neither restart the fade nor
        // replay the sound.
        if (fading()) {
            return;
        }
        // The fade starts at 1 and the AI step adds 1 per tick, so the eye is discarded when it
        // reaches FADE_TICKS, 11 ticks later.
        this.entityData.set(DATA_FADE, (byte) 1);
        this.entityData.set(DATA_ALARM, false);
        this.playSound(ServantSounds.EYELING_BLINK.get(), 0.8F, 1.3F);
    }

    /**
     * Brings a following eye to {@code owner}'s side — teleporting it within his level, or moving it across from another
     * dimension.
     */
    public static void comeAfter(ServerPlayer owner) {
        EyelingEntity eye = of(owner);
        if (eye == null || !eye.isAlive() || eye.staying() || eye.fading() || !eye.isOwnedBy(owner)) {
            return;
        }
        // If no clear spot is found, teleportNear returns false and the eye stays where it is.
        if (eye.level() == owner.level()) {
            eye.teleportNear(owner);
            return;
        }
        Vec3 at = eye.spotNear(owner, owner.level());
        if (at == null) {
            // This fallback is used without a clearance check.
            at = owner.getEyePosition().subtract(0, 0.25, 0); // fallback: just below his eyes
        }
        // The eye arrives with zero velocity and the owner's yaw.
        eye.changeDimension(new DimensionTransition(owner.serverLevel(), at, Vec3.ZERO, owner.getYRot(), 0.0F, DimensionTransition.DO_NOTHING));
    }

    // --- Owner plumbing ---

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(DATA_OWNER).orElse(null);
    }

    public void setOwner(@Nullable UUID owner) {
        this.entityData.set(DATA_OWNER, Optional.ofNullable(owner));
    }

    public boolean isOwnedBy(@Nullable Entity entity) {
        UUID owner = getOwnerUUID();
        return entity != null && owner != null && owner.equals(entity.getUUID());
    }

    /** The master, if loaded, alive and not spectating. */
    @Nullable
    public Player master() {
        return getOwner() instanceof Player player && player.isAlive() && !player.isSpectator() ? player : null;
    }

    /** True while it waits at its kept spot instead of following. */
    public boolean staying() {
        return this.entityData.get(DATA_STAYING);
    }

    /** True while it's on a dart. */
    public boolean alarmed() {
        return this.entityData.get(DATA_ALARM);
    }

    @Override
    public boolean isPickable() {
        // On the client an owned eyeling can only be picked while the local player is sneaking.
        if (level().isClientSide && getOwnerUUID() != null && !ServantClient.localSneaking()) {
            return false;
        }
        return super.isPickable();
    }

    public boolean fading() {
        return this.entityData.get(DATA_FADE) > 0;
    }

    /** Opacity from the opening and fading animations, 0..1. */
    public float presence(float partialTick) {
        float open = this.entityData.get(DATA_OPEN);
        if (open < OPEN_TICKS) {
            open = Math.min((float) OPEN_TICKS, open + partialTick);
        }
        float fade = this.entityData.get(DATA_FADE);
        if (fade > 0) {
            fade = Math.min((float) FADE_TICKS, fade + partialTick);
        }
        // At open 15 with partialTick 0.5, the opening factor is 15.5/16, about 0.97. At fade 6
        // with the same partialTick, the fading factor is 1 - 6.5/12, about 0.46.
        return Mth.clamp(open / OPEN_TICKS, 0f, 1f) * (1f - fade / FADE_TICKS);
    }

    // --- AI ---

    @Override
    protected void registerGoals() {
        // None: all behaviour runs in customServerAiStep.
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        byte fade = this.entityData.get(DATA_FADE);
        if (fade > 0) {
            // While fading, velocity halves each tick and every other behaviour is skipped.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
            if (fade >= FADE_TICKS) {
                ((ServerLevel) level()).sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.25, getZ(), 6, 0.02, 0.02, 0.02, 0.04);
                this.discard();
            } else {
                this.entityData.set(DATA_FADE, (byte) (fade + 1));
            }
            return;
        }
        byte open = this.entityData.get(DATA_OPEN);
        if (open < OPEN_TICKS) {
            this.entityData.set(DATA_OPEN, (byte) (open + 1));
        }
        if (shriekRest > 0) {
            shriekRest--;
        }
        // Single-servant enforcement, once a second: if the owner's record names another eyeling, this one banishes itself.
        if (tickCount % 20 == 0 && !stillWanted()) {
            goBack();
            return;
        }
        // Slow regeneration.
        if (tickCount % REGEN_EVERY == 0 && this.getHealth() < this.getMaxHealth()) {
            this.heal(1.0F);
        }

        Player master = master();
        if (!staying() && master != null) {
            post = null; // the next stay plants wherever the eye is then
        }
        // Guards around the master when following, around the kept spot otherwise.
        Vec3 center = !staying() && master != null ? master.position() : keptSpot();
        // Scans come every 60 ticks and the glow lasts 80, so a hostile that stays in range is
        // re-glowed 20 ticks before its glow runs out and never flickers.
        if (tickCount % WATCH_EVERY == 0) {
            watch(center, master);
        }
        // Hunters are checked every 5 ticks, and only when a master is present.
        if (master != null && tickCount % 5 == 0) {
            noticeThreats(master, center);
        }

        // Still opening: hold where it is and look at the master.
        if (open < 8) {
            steer(position(), FOLLOW_SPEED);
            if (master != null) {
                getLookControl().setLookAt(master, 30.0F, 30.0F);
            }
            return;
        }
        // A threat interrupts whatever it's doing, including a stay.
        if (threat != null && master != null) {
            dart(master, center);
            return;
        }
        if (!staying() && master != null) {
            follow(master);
            look(master);
            return;
        }
        // Staying (or masterless): bob on the kept spot.
        Vec3 spot = keptSpot();
        // The bob is 0.1 blocks high with a period of about 63 ticks.
        steer(spot.add(0, 0.1 * Mth.sin(tickCount * 0.1F), 0), FOLLOW_SPEED);
        look(master);
    }

    /** There is only ever one familiar: true iff this eyeling is the one the owner's Familiars record names. */
    private boolean stillWanted() {
        UUID owner = getOwnerUUID();
        if (owner == null) {
            // An unowned eye never banishes itself.
            return true; // not claimed yet
        }
        Familiars familiars = Familiars.get(((ServerLevel) level()).getServer());
        UUID current = familiars.eyelingOf(owner);
        if (current == null) {
            // With no record at all, the first eye to check claims it, and later eyes of that
            // owner then banish themselves.
            familiars.setEyeling(owner, getUUID()); // no record: adopt this one
            return true;
        }
        return current.equals(getUUID());
    }

    /** Where it waits and circles. Captured from its position on first use. */
    private Vec3 keptSpot() {
        if (post == null) {
            post = position();
        }
        return post;
    }

    // --- Perception ---

    /** Scans for hostiles, makes each one glow and remembers the nearest to look at. */
    private void watch(Vec3 center, @Nullable Player master) {
        // The box is a cube; the distance check trims it to a sphere of radius WATCH.
        AABB box = new AABB(center, center).inflate(WATCH);
        List<Mob> seen = level().getEntitiesOfClass(Mob.class, box, mob -> mob != this && mob.isAlive()
                && (mob instanceof Enemy || master != null && mob.getTarget() == master)
                && mob.distanceToSqr(center) <= WATCH * WATCH);
        watched = null;
        double nearest = Double.MAX_VALUE;
        for (Mob mob : seen) {
            // Non-ambient and without visible particles; the glow itself is the only sign.
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, GLOW_TICKS, 0, false, false), this);
            // Nearest to the eye, not to the guarded center.
            double d = mob.distanceToSqr(this);
            if (d < nearest) {
                nearest = d;
                watched = mob;
            }
        }
    }

    /** Shrieks at new hostiles targeting the master inside its watch radius, and starts a dart at the nearest new one. */
    private void noticeThreats(Player master, Vec3 center) {
        AABB box = new AABB(center, center).inflate(WATCH);
        List<Mob> hunting = level().getEntitiesOfClass(Mob.class, box,
                mob -> mob != this && mob.isAlive() && mob.getTarget() == master
                        && mob.distanceToSqr(center) <= WATCH * WATCH);
        java.util.Set<UUID> now = new java.util.HashSet<>();
        @Nullable
        Mob fresh = null;
        for (Mob mob : hunting) {
            now.add(mob.getUUID());
            if (!noticed.contains(mob.getUUID())
                    && (fresh == null || mob.distanceToSqr(master) < fresh.distanceToSqr(master))) {
                fresh = mob;
            }
        }
        // Forget anything that's no longer hunting the master in range.
        noticed.retainAll(now);
        // A UUID dropped from spent here becomes eligible again once that mob hunts the master in
        // range again.
        spent.retainAll(now); // a forgotten hostile can be darted again
        // Only one new hunter is noticed per scan, the one nearest the master. Others stay
        // unnoticed and get picked on later scans, 5 ticks apart, with shrieks spaced by
        // SHRIEK_REST.
        if (fresh != null) {
            noticed.add(fresh.getUUID());
            if (shriekRest <= 0) {
                this.playSound(ServantSounds.EYELING_SHRIEK.get(), 1.0F, 0.95F + this.random.nextFloat() * 0.15F);
                shriekRest = SHRIEK_REST;
            }
            // A new hunter never pulls it off a dart already under way, though it is still marked
            // as noticed.
            if (threat == null) {
                startDart(fresh);
            }
            return;
        }
        // Otherwise go after any hunter it hasn't already finished with.
        if (threat == null) {
            // This fallback takes the first unspent hunter in list order, not the nearest.
            for (Mob mob : hunting) {
                if (!spent.contains(mob.getUUID())) {
                    startDart(mob);
                    break;
                }
            }
        }
    }

    private void startDart(Mob target) {
        threat = target;
        wheeling = false;
        dartTicks = 0;
        pecks = 0;
        this.entityData.set(DATA_ALARM, true);
    }

    private void stopDart() {
        threat = null;
        wheeling = false;
        this.entityData.set(DATA_ALARM, false);
    }

    /**
     * Dives at the threat; after each peck it wheels back to the master's shoulder before diving again. Gives up after
     * six pecks, on timeout, or when the target stops hunting the master nearby.
     */
    private void dart(Player master, Vec3 center) {
        Mob target = threat;
        if (target == null) {
            return;
        }
        dartTicks++;
        // The dart keeps a target out to WATCH + 4 (20 blocks), while noticing only reaches 16. A
        // hunter near the edge therefore isn't dropped and re-picked as it shuffles back and
        // forth.
        boolean still = target.isAlive() && !target.isRemoved() && target.level() == level()
                && target.getTarget() == master && target.distanceToSqr(center) <= (WATCH + 4) * (WATCH + 4);
        // The sixth peck still gets its wheel back to the shoulder. The limit only ends the dart
        // here once wheeling is over; the wheeling branch below also ends it when the last wheel
        // finishes.
        if (!still || dartTicks > DART_LIMIT || pecks >= MAX_PECKS && !wheeling) {
            if (still) {
                // Only a target that is still hunting goes in spent; one that stopped is dropped
                // from both sets on the next scan anyway.
                spent.add(target.getUUID()); // still a threat, but this one is done with
            }
            stopDart(); // back to following (or staying) next tick
            return;
        }
        getLookControl().setLookAt(target, 60.0F, 60.0F);
        if (wheeling) {
            steer(shoulder(master), DART_SPEED); // back to the master's shoulder
            if (--wheelTicks <= 0) {
                wheeling = false;
                if (pecks >= MAX_PECKS) {
                    spent.add(target.getUUID());
                    stopDart();
                }
            }
            return;
        }
        AABB body = target.getBoundingBox();
        // Aims at three quarters of the target's height and steers 0.25 below that point.
        Vec3 aim = new Vec3(body.getCenter().x, body.minY + body.getYsize() * 0.75, body.getCenter().z);
        steer(aim.subtract(0, 0.25, 0), DART_SPEED);
        if (getBoundingBox().inflate(0.35).intersects(body)) {
            target.hurt(damageSources().source(DamageTypes.MOB_ATTACK, this, master), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE));
            this.playSound(ServantSounds.EYELING_PECK.get(), 1.0F, 0.9F + this.random.nextFloat() * 0.3F);
            pecks++;
            wheeling = true;
            wheelTicks = WHEEL_TICKS;
            // The fling points away from the aim point at 0.45 blocks per tick, plus 0.2 upward,
            // so the inflated box stops touching the target. Together with the wheeling flag, this
            // lets one contact count as exactly one peck.
            setDeltaMovement(position().subtract(aim).normalize().scale(0.45).add(0, 0.2, 0)); // fling it back out of the hitbox
        }
    }

    // --- Movement ---

    /** Keeps close: drifts to the shoulder, teleports (with puffs both ends) when it's far behind or has lost sight of him. */
    private void follow(Player master) {
        if (level() != master.level()) {
            return; // in another dimension — it waits in this one
        }
        double dist = distanceTo(master);
        if (tickCount % 10 == 0) {
            // Sight is checked every 10 ticks and adds 10 per failed check, so UNSEEN is reached
            // after six failed checks in a row.
            unseen = hasLineOfSight(master) ? 0 : unseen + 10;
        }
        // If no clear spot exists near him, teleporting fails and it falls through to drifting
        // toward the shoulder.
        if ((dist > TOO_FAR || unseen >= UNSEEN && dist > LOST) && teleportNear(master)) {
            return;
        }
        // It drifts off the master's left or right shoulder, switching now and then.
        if (--sideTicks <= 0) {
            // The side is reconsidered every 200 to 499 ticks and flips with a one-in-three
            // chance.
            sideTicks = 200 + this.random.nextInt(300);
            if (this.random.nextInt(3) == 0) {
                side = -side;
            }
        }
        steer(shoulder(master), FOLLOW_SPEED);
    }

    /** Behind the shoulder on the current side, with a gentle bob. Flips sides if the current shoulder is walled off. */
    private Vec3 shoulder(Player master) {
        Vec3 spot = shoulderSpot(master, side, level());
        if (spot != null) {
            return spot;
        }
        spot = shoulderSpot(master, -side, level());
        if (spot != null) {
            side = -side;
            return spot;
        }
        return master.getEyePosition().add(0, 0.55, 0); // both sides blocked — up above the head
    }

    @Nullable
    private Vec3 shoulderSpot(Player master, double onSide, Level level) {
        // Yaw 0 faces +Z, so ahead is (0, 0, 1) and right is (-1, 0, 0). A positive onSide is the
        // master's right.
        float yaw = master.getYRot() * Mth.DEG_TO_RAD;
        Vec3 ahead = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-ahead.z, 0, ahead.x);
        // The spot sits 0.95 to the side and 0.55 behind his eyes, bobbing between 0.19 below and
        // 0.05 above eye level.
        Vec3 spot = master.getEyePosition()
                .add(right.scale(0.95 * onSide))
                .add(ahead.scale(-0.55))
                .add(0, -0.07 + 0.12 * Mth.sin(tickCount * 0.1F), 0);
        return level.noCollision(this, getType().getSpawnAABB(spot.x, spot.y, spot.z)) ? spot : null;
    }

    /**
     * Where it would perch beside {@code master} — either shoulder, then above his head, then just below his eyes — in
     * {@code level}'s geometry. Null only if all of them are blocked.
     */
    @Nullable
    private Vec3 spotNear(Player master, Level level) {
        // The level is passed in so comeAfter can test clearance in the master's dimension while
        // the eye is still in another.
        Vec3 spot = shoulderSpot(master, side, level);
        if (spot == null) {
            spot = shoulderSpot(master, -side, level);
        }
        if (spot == null) {
            Vec3 over = master.getEyePosition().add(0, 0.55, 0);
            if (level.noCollision(this, getType().getSpawnAABB(over.x, over.y, over.z))) {
                spot = over;
            }
        }
        if (spot == null) {
            Vec3 head = master.getEyePosition().subtract(0, 0.25, 0);
            if (level.noCollision(this, getType().getSpawnAABB(head.x, head.y, head.z))) {
                spot = head;
            }
        }
        return spot;
    }

    public boolean teleportNear(Player master) {
        Vec3 spot = spotNear(master, master.level());
        if (spot == null) {
            return false; // no clear spot near him
        }
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.25, getZ(), 4, 0.05, 0.05, 0.05, 0.02);
            server.sendParticles(ParticleTypes.END_ROD, spot.x, spot.y + 0.25, spot.z, 4, 0.05, 0.05, 0.05, 0.02);
        }
        moveTo(spot.x, spot.y, spot.z, getYRot(), getXRot());
        setDeltaMovement(Vec3.ZERO);
        // Resetting this keeps it from teleporting again at the next sight check.
        unseen = 0;
        return true;
    }

    /** Eases toward a hover point at up to {@code speed}, blending 30% toward the wanted velocity each tick. */
    private void steer(Vec3 to, double speed) {
        Vec3 d = to.subtract(position());
        double dist = d.length();
        // The wanted speed is 30% of the remaining distance, capped at speed. At 1 block it is
        // 0.3; at 5 blocks with FOLLOW_SPEED it is capped at 0.62. The tiny-distance case avoids
        // dividing by zero.
        Vec3 want = dist < 1.0e-4 ? Vec3.ZERO : d.scale(Math.min(speed, dist * 0.3) / dist);
        Vec3 v = getDeltaMovement();
        // The velocity closes 30% of the gap to the wanted velocity each tick, so it eases in
        // rather than snapping.
        setDeltaMovement(v.add(want.subtract(v).scale(0.3)));
    }

    /** Where the eye points: a watched hostile while one's near, otherwise random glances — where the master looks, at him, or around. */
    private void look(@Nullable Player master) {
        // 1024 is 32 squared, so a watched hostile more than 32 blocks away is let go.
        if (watched != null && (!watched.isAlive() || watched.distanceToSqr(this) > 1024.0)) {
            watched = null;
        }
        if (watched != null) {
            getLookControl().setLookAt(watched, 20.0F, 20.0F);
            return;
        }
        if (--glanceTicks <= 0) {
            glanceTicks = 30 + this.random.nextInt(60);
            int roll = this.random.nextInt(10);
            // Rolls 0 to 5 give mode 0 (60%), 6 and 7 give mode 1 (20%), and 8 and 9 give mode 2
            // (20%).
            glanceMode = roll < 6 ? 0 : roll < 8 ? 1 : 2;
            double a = this.random.nextDouble() * Math.PI * 2;
            // A random point 6 blocks out at roughly eye height.
            glance = new Vec3(getX() + Math.cos(a) * 6, getEyeY() + this.random.nextGaussian(), getZ() + Math.sin(a) * 6);
        }
        // Mode 0 only applies while following; a staying eye falls through to the random glance.
        if (master != null && glanceMode == 0 && !staying()) {
            Vec3 gaze = master.getEyePosition().add(master.getViewVector(1.0F).scale(8.0));
            getLookControl().setLookAt(gaze.x, gaze.y, gaze.z, 15.0F, 15.0F);
        } else if (master != null && glanceMode == 1) {
            getLookControl().setLookAt(master, 15.0F, 15.0F);
        } else {
            getLookControl().setLookAt(glance.x, glance.y, glance.z, 10.0F, 10.0F);
        }
    }

    @Override
    public void travel(Vec3 input) {
        // Motion is exactly the delta movement set by steer, with no input, gravity or ground
        // friction; liquids only damp it by 0.8 per tick.
        if (isControlledByLocalInstance()) {
            this.move(net.minecraft.world.entity.MoverType.SELF, this.getDeltaMovement());
            if (isInWater() || isInLava()) {
                this.setDeltaMovement(this.getDeltaMovement().scale(0.8));
            }
        }
        this.calculateEntityAnimation(false);
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // The body always faces where the head faces.
        this.yBodyRot = this.yHeadRot;
        return animStep;
    }

    // --- Client animation ---

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            flapO = flap;
            flap += alarmed() ? 1.9F : 1.3F; // faster while darting
            // The blink timer runs only on the client; the server triggers blinks through
            // BLINK_EVENT.
            if (--blinkIn <= 0) {
                blink();
            }
        }
    }

    private void blink() {
        blinkTick = tickCount;
        // The next blink comes 50 to 159 ticks later; a BLINK_EVENT resets this timer as well.
        blinkIn = 50 + this.random.nextInt(110);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BLINK_EVENT) {
            blink();
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Interpolated wing phase for the renderer. */
    public float flap(float partialTick) {
        return Mth.lerp(partialTick, flapO, flap);
    }

    /** Blink amount: 0 outside a blink, rising to 1 mid-blink and back over 5 ticks. */
    public float blinkAmount(float partialTick) {
        // t runs 0 to 5 over a blink; sin peaks at t = 2.5 with a value of 1.
        float t = tickCount - blinkTick + partialTick;
        if (t < 0.0F || t > 5.0F) {
            return 0.0F;
        }
        return Mth.sin(t / 5.0F * Mth.PI);
    }

    // --- Interaction, safety, physics ---

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (fading()) {
            return InteractionResult.PASS;
        }
        // An unclaimed eye is claimed by any click, without sneaking.
        if (getOwnerUUID() == null) {
            if (player instanceof ServerPlayer serverPlayer) {
                setOwner(player.getUUID()); // an unclaimed eyeling, now spoken for
                setPersistenceRequired();
                takeMaster(serverPlayer); // same path as a summon: sends away any previous eye and fires the trigger
                level().broadcastEntityEvent(this, BLINK_EVENT);
                player.displayClientMessage(Component.translatable("message.binding.servant.eyeling_claimed")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        if (!isOwnedBy(player)) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component.translatable("message.binding.servant.eyeling_not_yours")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!level().isClientSide) {
            boolean stay = !staying();
            this.entityData.set(DATA_STAYING, stay);
            // The kept spot is wherever the eye is at the moment of toggling, and any dart in
            // progress is dropped.
            post = stay ? position() : null;
            stopDart();
            level().broadcastEntityEvent(this, BLINK_EVENT);
            player.displayClientMessage(Component.translatable(stay
                    ? "message.binding.servant.eyeling_stay" : "message.binding.servant.eyeling_follow")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // getEntity is the causing entity, so the master's projectiles and other indirect damage
        // are refused too.
        if (isOwnedBy(source.getEntity())) {
            return false; // its master can't hurt it
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return isOwnedBy(entity) || super.isAlliedTo(entity);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !isOwnedBy(target) && super.canAttack(target);
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide && getOwnerUUID() != null) {
            Familiars familiars = Familiars.get(((ServerLevel) level()).getServer());
            // The record is cleared only if it names this eye, so a replaced eye dying leaves the
            // newer one's record intact.
            if (getUUID().equals(familiars.eyelingOf(getOwnerUUID()))) {
                familiars.setEyeling(getOwnerUUID(), null); // clear the record; the next summon is a new eye
            }
            if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_SHOWDEATHMESSAGES)
                    && getOwner() instanceof ServerPlayer owner) {
                owner.sendSystemMessage(this.getCombatTracker().getDeathMessage());
            }
        }
        super.die(source);
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // It changes dimension only through comeAfter.
        return false; // portals never take it along
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    @Override
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return ServantSounds.EYELING_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ServantSounds.EYELING_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ServantSounds.EYELING_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    // --- Persistence ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = getOwnerUUID();
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putBoolean("Staying", staying());
        if (post != null) {
            tag.putDouble("PostX", post.x);
            tag.putDouble("PostY", post.y);
            tag.putDouble("PostZ", post.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Owner key loads as an unclaimed eye.
        setOwner(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null);
        this.entityData.set(DATA_STAYING, tag.getBoolean("Staying"));
        // Without saved coordinates, keptSpot captures the eye's position on first use.
        post = tag.contains("PostX")
                ? new Vec3(tag.getDouble("PostX"), tag.getDouble("PostY"), tag.getDouble("PostZ")) : null;
        // The entity's loading may set NoGravity from the tag; this forces it back on regardless.
        this.setNoGravity(true); // eyes don't fall
    }
}
