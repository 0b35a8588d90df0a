package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.spoils.SpoilsHarm;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The carillon's great blow: a ring of force that walks steadily outward, touching everything it passes once.
 *
 * <p>{@link #DATA_CLAPPER} picks the effect: a <em>toll</em> strikes, deepens drowsiness and flings; a
 * <em>clapper</em> hurts and flings. {@link #blow} and {@link #through} are set when the wave is rolled.</p>
 *
 * <p>Victims are remembered so the ring cannot strike twice as it widens; unwoken are spared by the toll
 * but not by the clapper; and a tolled victim is held low by the carillon's post, if it has one.</p>
 */
public class TollWave extends Entity {

    /** Birth radius of a toll ring, and the ring's vertical reach. */
    public static final float START      = 1.4F;
    public static final float HIGH       = 2.2F;

    /** Rearward leeway, so the ring catches the people still in it, not only the ones at the rim. */
    private static final double BEHIND = 0.35;

    /** Leeway past the rim. */
    private static final double AHEAD = 0.5;

    /**
     * Reach and speed are synced because the client works out the radius itself for dust and
     * culling. Both are set before the wave is added and not changed after that.
     */
    private static final EntityDataAccessor<Float>   DATA_REACH   = SynchedEntityData.defineId(TollWave.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float>   DATA_SPEED   = SynchedEntityData.defineId(TollWave.class, EntityDataSerializers.FLOAT);
    /** A great wave raises more dust. */
    private static final EntityDataAccessor<Boolean> DATA_GREAT   = SynchedEntityData.defineId(TollWave.class, EntityDataSerializers.BOOLEAN);
    /** An iron clapper's wave instead of a toll. */
    private static final EntityDataAccessor<Boolean> DATA_CLAPPER = SynchedEntityData.defineId(TollWave.class, EntityDataSerializers.BOOLEAN);

    /** Who rolled it - the wave ends without one. */
    @Nullable
    private Entity owner;

    /** The one a wielder struck: the wave rises from it and passes it by. */
    @Nullable
    private Entity struck;

    /** Blow and stagger, set when the wave is rolled. */
    private float blow;
    /**
     * This is read only on the toll path. rollFrom leaves it at 0.
     */
    private float through;

    /** Already struck this roll - the ring passes once, not once per spin of its own widening. */
    private final Set<UUID> passed = new HashSet<>();

    public TollWave(EntityType<? extends TollWave> type, Level level) {
        super(type, level);
        this.noPhysics = true; // the ring moves by radius - no collision step
        this.setNoGravity(true);
    }

    /** A carillon rolls its wave from its own position. */
    public static void roll(ServerLevel level, CarillonEntity owner, float reach, float speed, float blow, float through, boolean great) {
        // create can return null, and then the blow is dropped with no wave.
        TollWave wave = CarillonEntities.TOLL_WAVE.get().create(level);
        if (wave == null) {
            return;
        }
        // The ring has no facing, so yaw and pitch stay 0.
        wave.moveTo(owner.getX(), owner.getY(), owner.getZ(), 0, 0);
        wave.owner = owner;
        wave.blow = blow;
        wave.through = through;
        wave.entityData.set(DATA_REACH, reach);
        wave.entityData.set(DATA_SPEED, speed);
        wave.entityData.set(DATA_GREAT, great);
        level.addFreshEntity(wave);
    }

    /**
     * A clapper wave rolled by a wielder with no bell, from the struck's own position. The struck itself
     * is passed by.
     */
    public static void rollFrom(ServerLevel level, Player wielder, LivingEntity struck, float reach, float speed, float blow) {
        TollWave wave = CarillonEntities.TOLL_WAVE.get().create(level);
        if (wave == null) {
            return;
        }
        // The wave is centred on the struck one, which the candidate filter then leaves out by
        // identity.
        wave.moveTo(struck.getX(), struck.getY(), struck.getZ(), 0, 0);
        wave.owner = wielder;
        wave.struck = struck;
        wave.blow = blow;
        wave.entityData.set(DATA_REACH, reach);
        wave.entityData.set(DATA_SPEED, speed);
        wave.entityData.set(DATA_CLAPPER, true);
        level.addFreshEntity(wave);
    }

    // =========================================================================
    //  Data
    // =========================================================================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults hold only until roll or rollFrom sets them. With them a toll ring starts
        // at 1.4 and widens by 0.55 a tick. It is discarded once its radius passes 14 + 0.5, which
        // happens at tickCount 24.
        builder.define(DATA_REACH, 14.0F);
        builder.define(DATA_SPEED, 0.55F);
        builder.define(DATA_GREAT, false);
        builder.define(DATA_CLAPPER, false);
    }

    /** Whether this wave strikes with an iron clapper instead of a toll. */
    public boolean clapper() {
        return entityData.get(DATA_CLAPPER);
    }

    /** The ring's birth radius; the clapper walks from closer in. */
    public float start() {
        return clapper() ? 0.9F : START;
    }

    public float reach() {
        return entityData.get(DATA_REACH);
    }

    public boolean great() {
        return entityData.get(DATA_GREAT);
    }

    /** Current radius, interpolated for the render. */
    public float radius(float partialTick) {
        // The radius grows linearly from birth. A toll ring at speed 0.55 and tickCount 10 has
        // radius 1.4 + 5.5 = 6.9.
        return start() + entityData.get(DATA_SPEED) * (tickCount + partialTick);
    }

    // =========================================================================
    //  Tick
    // =========================================================================

    @Override
    public void tick() {
        super.tick();
        final float r = radius(0);

        if (level() instanceof ServerLevel level) {
            // The owner lives only in this server-side field and is never saved. A wave without
            // one, such as one not made by roll or rollFrom, ends at once.
            if (owner == null || r > reach() + (float) AHEAD) {
                // No owner, or the ring has walked past its reach.
                discard();
                return;
            }
            pass(level, r);
        } else {
            // Clients only draw; all hits are decided on the server.
            dust(r);
        }
    }

    private void pass(ServerLevel level, float r) {
        // Hits land in the band from inner - BEHIND to r + AHEAD, measured to the victim's near
        // and far sides. At r = 6.9 and speed 0.55 that is 6.0 to 7.4, so the band covers
        // everything the rim swept since the last tick.
        final float inner = r - entityData.get(DATA_SPEED); // the ring's previous radius

        // The box just hands over the neighborhood; a radius test inside decides who is in the ring.
        AABB box = new AABB(
                getX() - r - 1,              getY() - HIGH,         getZ() - r - 1,
                getX() + r + 1,   getY()     + HIGH + 2,   getZ() + r + 1
        );

        final boolean clapper = clapper();
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e.isAlive() && e != owner && e != struck
                // Unwoken are spared by the toll, not by the clapper.
                && (clapper || !(e instanceof UnwokenEntity))
        );
        for (LivingEntity e : candidates) {
            if (passed.contains(e.getUUID())) {
                continue;
            }
            double dx            = e.getX() - getX();
            double dz            = e.getZ() - getZ();
            double d       = Math.sqrt(dx * dx + dz * dz);
            double half = e.getBbWidth() * 0.5;
            // Skip if the victim's near side, half its width in from its centre, is still beyond
            // the rim plus leeway.
            if ( (d - half) > r + AHEAD) {
                continue;
            }
            // Already left behind by the ring's previous radius.
            if ( (d + half) < inner - BEHIND) {
                continue;
            }
            // Creative and spectator players are not marked as passed, so they are tested again
            // every tick.
            if (e instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            // The clapper only strikes whom its owner may fairly harm.
            if (clapper && !SpoilsHarm.fair(owner instanceof LivingEntity by ? by : null, e, null)) {
                continue;
            }
            // Victims are marked before the rider and ground checks. Someone airborne, too far
            // above or below, or riding a fallen bell when the ring reaches them is never struck
            // by this wave, even if they land while it is still near.
            passed.add(e.getUUID());
            if (e.getVehicle() instanceof FallenBell) {
                continue; // riders of a fallen bell are passed over
            }
            // Jumping over the ring dodges it.
            if (Math.abs(e.getY() - getY()) > HIGH || !e.onGround()) {
                continue;
            }

            // A victim at the exact centre gets no horizontal push, which avoids dividing by zero.
            Vec3 away = d > 0.001 ? new Vec3(dx / d, 0, dz / d) : Vec3.ZERO;
            if (clapper) {
                // A blunt blow and a shove outward - no drowsing, no holding under.
                e.hurt(CarillonDamage.source(level, CarillonDamage.CLAPPER, owner), blow);
                CarillonEntity.fling(e, away.scale(0.4), 0.45);
                // The clapper skips the drowsing and the post's hold.
                continue;
            }
            CarillonDamage.strike(level, e, owner, CarillonDamage.TOLL, blow, through);
            Drowsy.deepen(e, 120, 0);
            // Thrown outward.
            CarillonEntity.fling(e, away.scale(0.55), 0.62);
            // With a post, the carillon holds the struck low.
            if (owner instanceof CarillonEntity carillon && (carillon.post() != null)) {
                carillon.post().holdLow(e);
            }
        }
    }

    // =========================================================================
    //  Client
    // =========================================================================

    private void dust(float r) {
        final int n = great() ? 6 : 4;
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double x         = getX() + Math.cos(a) * r;
            double z         = getZ() + Math.sin(a) * r;
            BlockPos  below  = BlockPos.containing(x, getY() - 0.2, z);
            BlockState state = level().getBlockState(below);
            if (!state.isAir()) {
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), x, getY() + 0.1, z, Math.cos(a) * 0.2, 0.15, Math.sin(a) * 0.2);
            }
            if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.END_ROD, x, getY() + 0.2 + random.nextDouble() * 0.5, z, Math.cos(a) * 0.03, 0.03, Math.sin(a) * 0.03);
            }
        }
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The box covers the full reach, so the ring stays drawn while its centre is off screen.
        float r = reach() + 1.0F;
        return new AABB(getX() - r, getY() - 1.0, getZ() - r, getX() + r, getY() + 2.5, getZ() + r);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 96.0 * 96.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        // With no saved data, a wave never outlives an unload. This also means an ownerless wave
        // is never restored.
        return false;
    }

    /** How many it has struck this roll. */
    public int passedCount() {
        return passed.size();
    }
}
