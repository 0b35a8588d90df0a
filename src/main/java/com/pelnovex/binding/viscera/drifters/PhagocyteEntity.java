package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.advancement.ModTriggers;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A drifter that hunts intruders and swallows them on contact: it mounts them
 * inside itself, digests them for up to 4 seconds, then spits them back out.
 * It lets go early once it has taken enough damage while holding someone.
 *
 * Changing dimension or logging out while held releases the occupant, and a
 * released occupant can't be swallowed again for a short grace period.
 */
public class PhagocyteEntity extends DrifterEntity {

    /** Ticks it digests before spitting them out (80 ticks = 4s). */
    public static final int HOLD_TICKS = 80;
    /** Damage it may take while holding someone before it lets go. */
    public static final float BREAK_FREE_DAMAGE = 6f;

    /**
     * Bites land at hold ticks 10, 30, 50 and 70, so a full 80-tick hold bites four times, 8
     * damage at the base 2 attack before armour.
     */
    private static final int DIGEST_EVERY = 20;
    /**
     * 60 ticks = 3s during which tick() won't try to engulf and canHunt refuses, counting from the
     * last release.
     */
    private static final int COOLDOWN = 60; // just spat it out — won't eat straight away
    /**
     * Ticks after a release during which that entity can't be swallowed again by
     * any phagocyte.
     */
    private static final int SPAT_GRACE = 40;
    /**
     * Persistent-data key on the released entity, holding the game time of its release; canEngulf
     * reads it to enforce SPAT_GRACE.
     */
    private static final String SPAT_AT = "binding:phagocyte_spat_at";

    //: Ticks spent holding the current occupant.
    private int holdTicks;
    //: Health this phagocyte lost while holding someone. Resets with every engulf.
    private float hurtWhileHolding;
    private int cooldown;

    //: Who it just spat up, and the push to give them. Applied on the next tick,
    //  once the riding link is gone.
    private @Nullable Entity spat;
    private Vec3 spitPush = Vec3.ZERO;

    //: The surface flow, sampled from the phagocyte's own travel and eased between
    //  ticks.
    private Vec3 flow = Vec3.ZERO, flowO = Vec3.ZERO;
    //: How "held" it reads, 0..1: eases toward 1 while it holds someone and back
    //  to 0 when it lets go.
    private float engulf, engulfO;

    public PhagocyteEntity(EntityType<? extends PhagocyteEntity> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24)
                .add(Attributes.ARMOR, 4)
                .add(Attributes.ATTACK_DAMAGE, 2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5)
                .add(Attributes.FOLLOW_RANGE, 24)
                .add(Attributes.MOVEMENT_SPEED, 0.19)
                .add(Attributes.FLYING_SPEED, 0.19);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new DrifterEntity.DriftToTargetGoal(this, 1.0, 7.0));
        this.goalSelector.addGoal(6, new DrifterEntity.DriftAroundGoal(this, 0.5, 10, 40));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        //: Hunts players, and any other mob that counts as an intruder.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                DrifterEntity::isIntruder));
    }

    @Override
    protected boolean canHunt(LivingEntity target) {
        // Only ever hunts between holds: a full maw doesn't stalk, and a cooling-down one won't.
        return !isVehicle() && cooldown == 0 && DrifterEntity.isIntruder(target);
    }

    @Override
    protected Vec3 huntPoint(LivingEntity target) {
        // Aim so its middle lines up with the target's middle.
        return target.position().add(0, (target.getBbHeight() - getBbHeight()) * 0.5, 0);
    }

    /** The surface flow, eased — see {@link #flow}. Only the client animates. */
    public Vec3 getFlow(float pt) {
        return flowO.lerp(flow, pt);
    }

    /** How "held" it reads, eased: 0 resting, 1 with prey in the gut — see {@link #engulf}. */
    public float getEngulf(float pt) {
        return Mth.lerp(pt, engulfO, engulf);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            flowO = flow;
            // Moving average keeping 85% of the old flow plus 15% of this tick's travel: steady
            // travel of 0.2 blocks a tick settles at a flow of 0.2.
            flow = flow.scale(0.85).add(new Vec3(getX() - xo, getY() - yo, getZ() - zo).scale(0.15));
            engulfO = engulf;
            // At 0.12 per tick the value goes from 0 to 1 in about 9 ticks.
            engulf = Mth.approach(engulf, isVehicle() ? 1f : 0f, 0.12f);
            //: A dribble of mucus off the hull — more of it while it's got someone
            //  in the gut.
            if (isAlive() && random.nextInt(isVehicle() ? 5 : 45) == 0) level().addParticle(
                    DrifterParticles.PHAGOCYTE_MUCUS.get(),
                    getX() + (random.nextDouble() - 0.5) * 1.2, getY() + 0.1, getZ() + (random.nextDouble() - 0.5) * 1.2,
                    0, -0.02, 0);
            // Everything below runs on the server only, which is why the later (ServerLevel) casts
            // hold.
            return;
        }
        // Runs first, so a push queued by last tick's spit lands now that the riding link is gone.
        shoveSpat();
        if (cooldown > 0) cooldown--;

        // Only the first passenger is handled; canAddPassenger refuses every unforced mount.
        Entity pass = getFirstPassenger();
        if (pass != null) {
            // Keep digesting until it must let go, then spit the occupant out.
            if (pass instanceof LivingEntity victim && !mustLetGo(victim)) {
                digest(victim);
            } else {
                spitOut(pass);
            }
        } else {
            // Keeps a stale count from carrying into the next hold.
            holdTicks = 0;
            if (isAlive() && cooldown == 0) tryEngulf();
        }
    }

    /**
     * Swallows one valid living thing touching it: its current target if that is
     * touching, otherwise the first player touching it, otherwise the first thing.
     */
    private void tryEngulf() {
        LivingEntity pick = null;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.1), this::canEngulf)) {
            // Its current target wins outright; otherwise a player replaces a non-player pick, and
            // the first hit is kept.
            if (e == getTarget()) {
                pick = e;
                break;
            }
            if (pick == null || (e instanceof Player && !(pick instanceof Player))) {
                pick = e;
            }
        }
        if (pick != null) engulf(pick);
    }

    //: Only intruders it may attack that fit inside: never something carrying riders,
    //  asleep, already inside a phagocyte, or only just released.
    private boolean canEngulf(LivingEntity e) {
        // Width up to 1.2 and height up to 2.2 fit inside. getLong gives 0 for a never-released
        // entity, so the grace check passes once game time reaches 40.
        return e != this && DrifterEntity.isIntruder(e) && canAttack(e) && !e.isVehicle() && !e.isSleeping()
                && !(e.getVehicle() instanceof PhagocyteEntity) && e.getBbWidth() <= 1.2f && e.getBbHeight() <= 2.2f
                && level().getGameTime() - e.getPersistentData().getLong(SPAT_AT) >= SPAT_GRACE;
    }

    private void engulf(LivingEntity e) {
        // Cleared before mounting, because a sneaking rider would dismount at once.
        if (e instanceof ServerPlayer p) p.setShiftKeyDown(false); // a crouching player won't ride
        if (!e.startRiding(this, true)) return; // force: it's a mob, not a consenting mount
        // Fresh counters for this occupant; hurtWhileHolding only measures damage from this hold.
        holdTicks = 0;
        hurtWhileHolding = 0f;
        getNavigation().stop();
        // Targeting the occupant keeps the target goals from switching to someone else mid-hold.
        setTarget(e);
        playSound(DrifterSounds.PHAGOCYTE_ENGULF.get(), 1.2f, 0.9f + random.nextFloat() * 0.2f);
        ((ServerLevel) level()).sendParticles(DrifterParticles.PHAGOCYTE_MUCUS.get(),
                e.getX(), e.getY(0.5), e.getZ(), 24, 0.5, 0.6, 0.5, 0.08);
    }

    /**
     * Lets go when either side is dead or elsewhere, the hold has run out, it has been
     * hurt enough, or the occupant is a creative or spectator player.
     */
    private boolean mustLetGo(LivingEntity victim) {
        // A changed level means the occupant changed dimension while held.
        return !isAlive() || !victim.isAlive() || victim.level() != level()
                || holdTicks >= HOLD_TICKS || hurtWhileHolding >= BREAK_FREE_DAMAGE
                || victim instanceof Player p && (p.isCreative() || p.isSpectator());
    }

    /** Each tick inside: kept slowed, and bitten once a second. */
    private void digest(LivingEntity e) {
        holdTicks++;
        if (e instanceof ServerPlayer p) {
            //: Clear sneaking so the player can't dismount.
            p.setShiftKeyDown(false);
            // The notice is shown once, on the first tick of the hold.
            if (holdTicks == 1) p.displayClientMessage(Component.translatable("message.binding.phagocyte_engulfed"), true);
        }
        if (holdTicks % 10 == 1) {
            // A 15-tick effect renewed every 10 ticks (at 1, 11, 21 …) overlaps by 5 so it never
            // lapses; amplifier 3 is Slowness IV, hidden particles.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 3, false, false, true), this);
        }
        if (holdTicks % DIGEST_EVERY == DIGEST_EVERY / 2) {
            e.hurt(damageSources().source(DrifterEntities.ENGULFED, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
            playSound(DrifterSounds.PHAGOCYTE_DIGEST.get(), 1.0f, 0.9f + random.nextFloat() * 0.2f);
            ((ServerLevel) level()).sendParticles(DrifterParticles.PHAGOCYTE_MUCUS.get(),
                    e.getX(), e.getY(0.5), e.getZ(), 6, 0.4, 0.5, 0.4, 0.02);
        }
    }

    /** Lets the occupant go and flings it out the way it is facing. */
    private void spitOut(Entity pass) {
        // Dismount and stamping come first, so the sound and trigger fire even when the occupant
        // is dead or elsewhere.
        letGo(pass);
        playSound(DrifterSounds.PHAGOCYTE_SPIT.get(), 1.2f, 0.9f + random.nextFloat() * 0.2f);
        if (!pass.isAlive() || pass.level() != level()) return; // nothing to launch
        ((ServerLevel) level()).sendParticles(DrifterParticles.PHAGOCYTE_MUCUS.get(),
                pass.getX(), pass.getY(0.5), pass.getZ(), 30, 0.4, 0.6, 0.4, 0.15);

        // Pushed horizontally the way the occupant faces, with some lift.
        Vec3 look = pass.getLookAngle();
        Vec3 up = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no horizontal part, so the push falls back to
        // +X instead of normalizing a near-zero vector.
        up = up.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : up.normalize();
        // Deferred: shoveSpat applies the push on the next tick, after the riding link is gone.
        spat = pass;
        // Facing +Z gives a push of (0, 0.32, 0.55).
        spitPush = up.scale(0.55).add(0, 0.32, 0);
        if (pass instanceof ServerPlayer p && DrifterEntity.isIntruder(p))
            ModTriggers.fire(p, "phagocyte_spat");
    }

    /**
     * Lets an occupant go — by spit, by dying, or by leaving this world. Starts the
     * occupant's grace and this phagocyte's cooldown.
     */
    void letGo(Entity pass) {
        // Only dismounts from this phagocyte, never from another vehicle the entity has since
        // taken.
        if (pass.getVehicle() == this) pass.stopRiding();
        pass.getPersistentData().putLong(SPAT_AT, level().getGameTime());
        holdTicks = 0;
        hurtWhileHolding = 0f;
        cooldown = COOLDOWN;
    }

    /** Delivers a spit's push once the spat entity is no longer riding. */
    private void shoveSpat() {
        // The push is tried once only; spat is cleared either way.
        if (spat == null) return;
        if (spat.isAlive() && !spat.isPassenger() && spat.level() == level()) {
            spat.setDeltaMovement(spitPush);
            spat.hurtMarked = true; // send the new motion to the client
        }
        spat = null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Health is read first so what counts is health actually lost after armour, not the raw
        // amount.
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        // Count the health actually lost while holding someone.
        if (hurt && !level().isClientSide && isVehicle()) {
            // Clamped at zero so no hit can lower the running total.
            hurtWhileHolding += Math.max(0f, before - getHealth());
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        // Read before super.die runs.
        Entity held = getFirstPassenger();
        super.die(source);
        // On death it spits out whoever it still held.
        if (!level().isClientSide && dead && held != null && held.getVehicle() == this) {
            // Fires when the occupant itself dealt the killing blow.
            if (held instanceof ServerPlayer p && source.getEntity() == p) {
                ModTriggers.fire(p, "phagocyte_inside_job");
            }
            spitOut(held);
        }
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Centres the rider vertically: a 1.8-tall rider in a 2.0-tall body sits 0.1 above its
        // feet.
        callback.accept(passenger, getX(), getY() + (getBbHeight() - passenger.getBbHeight()) * 0.5, getZ());
    }

    @Override public boolean shouldRiderSit() { return false; }
    /**
     * Refuses ordinary mounting; engulf gets in only through a forced startRiding.
     */
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // An occupant already in another level stays where it is.
        if (passenger.level() != level()) return passenger.position();
        // If the occupant would be stuck, look for a clear spot in rings around its middle.
        if (!level().noCollision(passenger, passenger.getBoundingBox())) {
            Vec3 c = position().add(0, (getBbHeight() - passenger.getBbHeight()) * 0.5, 0);
            // Ring 0 tries the centre once, rings 1 and 2 try 8 points at 45° steps at radius 0.6
            // and 1.2; 17 spots in all.
            for (int r = 0; r <= 2; r++) {
                for (int i = 0; i < (r == 0 ? 1 : 8); i++) {
                    double a = i * Mth.TWO_PI / 8;
                    Vec3 p = c.add(Math.cos(a) * r * 0.6, 0, Math.sin(a) * r * 0.6);
                    if (level().noCollision(passenger, passenger.getDimensions(passenger.getPose()).makeBoundingBox(p))) {
                        return p;
                    }
                }
            }
            // No clear spot in any ring: fall back to the default search.
            return super.getDismountLocationForPassenger(passenger);
        }
        return passenger.position();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Grown a little and stretched over its occupants so neither is culled early.
        AABB box = super.getBoundingBoxForCulling().inflate(0.6);
        for (Entity passenger : getPassengers()) {
            box = box.minmax(passenger.getBoundingBoxForCulling());
        }
        return box;
    }

    @Override protected SoundEvent getAmbientSound() { return DrifterSounds.PHAGOCYTE_HUM.get(); }
    /**
     * Ambient hum at most every 100 ticks (5s).
     */
    @Override public int getAmbientSoundInterval() { return 100; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return DrifterSounds.PHAGOCYTE_HURT.get(); }
    @Override protected SoundEvent getDeathSound() { return DrifterSounds.PHAGOCYTE_DEATH.get(); }

    static void onTravel(EntityTravelToDimensionEvent event) {
        Entity e = event.getEntity();
        if (!e.level().isClientSide && e.getVehicle() instanceof PhagocyteEntity p) p.letGo(e);
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player p = event.getEntity();
        // Releases on logout so the player is not linked to the phagocyte next time.
        if (p.getVehicle() instanceof PhagocyteEntity w) w.letGo(p);
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        // Drop a player still linked to a phagocyte that is gone, elsewhere, or no longer carries them.
        if (!p.level().isClientSide && p.getVehicle() instanceof PhagocyteEntity w
                && (w.isRemoved() || w.level() != p.level() || !w.hasPassenger(p))) {
            // Repairs a riding link left stale after the phagocyte died, moved, or dropped the
            // passenger.
            p.stopRiding();
        }
    }
}
