package com.pelnovex.binding.openeye;

import com.pelnovex.binding.camp.RiteTearEntity;
import com.pelnovex.binding.camp.TearKin;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.viscera.heart.HeartSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * The Open Eye's tear: a {@link RiteTearEntity} that, while the Eye is open, lets a small host
 * of its kin through, one at a time, until its allotted host ({@code EyeToCome}) has come. Once
 * the Eye is no longer open, the rest of the host is dropped.
 */
public class EyeTearEntity extends RiteTearEntity {

    /** The first kin comes 45 ticks in. */
    private static final int FIRST = 45;

    /** Each next kin follows 90 ticks after the last. */
    private static final int BETWEEN = 90;

    /** A kin that comes through targets the nearest player within this range. */
    private static final double PREY = 32.0;

    /** How many of its kin this tear still has to let through; spent as they come. */
    private int toCome;

    /** How many have come through so far. */
    private int came;

    /**
     * Registry constructor; a fresh tear has no host until its save data is read, as open() does.
     */
    public EyeTearEntity(EntityType<? extends EyeTearEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Opens a tear at {@code foot}, facing along {@code out}, and adds it to the world.
     *
     * @param toCome how many kin the tear lets through
     */
    static EyeTearEntity open(ServerLevel level, Vec3 foot, Vec3 out, Cult cult, int toCome) {
        EyeTearEntity tear = new EyeTearEntity(OpenEyeEntities.EYE_TEAR.get(), level);
        // Yaw in degrees from the facing: out (0,0,1) gives atan2(0,1) = 0, so yaw 0; out (1,0,0)
        // gives atan2(-1,0) = -π/2, so yaw -90.
        tear.moveTo(foot.x, foot.y, foot.z, (float) (Mth.atan2(-out.x, out.z) * 57.295776F), 0.0F);

        CompoundTag data = new CompoundTag();
        // The tear's state is set up through its own save-data reader.
        data.putInt("Age", 0);
        data.putInt("Life", 800);
        data.putInt("Seed", level.random.nextInt());
        // The cult goes in by its ordinal.
        data.putByte("Cult", (byte) cult.ordinal());
        data.putInt("EyeToCome", toCome);
        data.putInt("EyeCame", 0);
        // This must come before addFreshEntity, so the tear enters the world with its host already
        // set.
        tear.readAdditionalSaveData(data);

        level.addFreshEntity(tear);
        Vec3 c = tear.center();
        level.playSound(null, c.x, c.y, c.z, HeartSounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 5.0F,
                pitch(cult));
        level.sendParticles(new DustParticleOptions(cult.colour(), 2.2F), c.x, c.y, c.z, 80,
                1.6, 1.2, 1.6, 0.12);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 50, 1.4, 1.0, 1.4, 0.3);
        return tear;
    }

    @Override
    public void tick() {
        super.tick();
        // Kin only come from a tear that isn't sealing, still has host left, and whose next turn is due.
        if (level().isClientSide || isRemoved() || !(level() instanceof ServerLevel sl)) {
            return;
        }
        // With came kin through, the next is due at age 45 + came × 90: ticks 45, 135, 225 and so
        // on.
        if (isSealing(0.0F) || toCome <= 0 || age(0.0F) < FIRST + came * BETWEEN) {
            return;
        }
        // Only while the Open Eye is open: once it isn't, the rest of the host is dropped.
        if (!OpenEye.isOpen(sl)) {
            // Zeroing the host means later ticks stop at the toCome check, so a tear never resumes
            // if the Eye opens again.
            toCome = 0;
            return;
        }
        // Both counts move before letThrough runs, so a kin that fails to spawn still uses up its
        // place and its turn.
        toCome--;
        came++;
        letThrough(sl, came - 1);
    }

    /**
     * Brings one more of the Eye's kin through. Usually it rolls the cult's own host; for any but
     * the first, one of the kin registered with {@link OpenEye#addKin} may step through instead.
     */
    private void letThrough(ServerLevel level, int index) {
        Cult cult = cult();
        // This is rolled for every kin, but for the first (index 0) its pick is ignored.
        OpenEye.Kin own = eyeKin(level.random);
        String chosen;
        boolean float_;
        if (own != null && index > 0) {
            chosen = own.id();
            float_ = own.flies();
        } else {
            TearKin.Kin kin = TearKin.pick(cult, index, level.random);
            chosen = kin.id();
            float_ = kin.flies();
        }
        // An id with no entity type spawns nothing.
        EntityType<?> type = EntityType.byString(chosen).orElse(null);
        if (type == null) {
            return;
        }
        Entity made = type.create(level);
        if (!(made instanceof Mob mob)) {
            // Only Mobs are let through; anything else is discarded before it reaches the world.
            if (made != null) {
                made.discard();
            }
            return;
        }
        // In front of where the tear stands: a walker at the foot, slightly raised; a flier out of
        // the middle of the slit.
        Vec3 facing = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 origin = center();
        // A walker 1.2 out from the foot, 0.05 up; a flier 0.8 out from the middle of the slit.
        Vec3 spot = float_ ? origin.add(facing.scale(0.8)) : position().add(facing.scale(1.2)).add(0.0, 0.05, 0.0);
        spot = room(level, mob, spot, facing);
        mob.moveTo(spot.x, spot.y, spot.z, getYRot(), 0.0F);
        // Finalized, targeted and placed before it is added, so it enters the world already aimed
        // at its prey.
        EventHooks.finalizeMobSpawn(mob, level,
                level.getCurrentDifficultyAt(BlockPos.containing(spot)), MobSpawnType.EVENT, null);
        ServerPlayer prey = prey(level, spot);
        if (prey != null) {
            mob.setTarget(prey);
        }
        level.addFreshEntityWithPassengers(mob);

        Vector3f cultColour = cult.colour();
        level.sendParticles(new DustParticleOptions(cultColour, 1.6F), spot.x, spot.y + mob.getBbHeight() * 0.5,
                spot.z, 30, 0.4, 0.6, 0.4, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, spot.x, spot.y + mob.getBbHeight() * 0.5, spot.z, 18,
                0.4, 0.5, 0.4, 0.2);
        level.playSound(null, spot.x, spot.y, spot.z, HeartSounds.RIFT_PULL.get(), SoundSource.HOSTILE, 1.6F,
                pitch(cult) * 0.85F);
    }

    /** One time in three, rolls one of the registered Open Eye kin by weight — or {@code null} to
     *  keep the cult roll. */
    @Nullable
    private static OpenEye.Kin eyeKin(RandomSource random) {
        List<OpenEye.Kin> kin = OpenEye.kin();
        if (kin.isEmpty() || random.nextInt(3) != 0) {
            return null;
        }
        int total = 0;
        for (OpenEye.Kin k : kin) total += k.weight();
        // Weighted pick: with weights 3 and 1, total is 4; rolls 0 to 2 give the first, 3 gives
        // the second. nextInt needs total above 0, which addKin's weight check ensures.
        int roll = random.nextInt(total);
        for (OpenEye.Kin k : kin) {
            roll -= k.weight();
            if (roll < 0) return k;
        }
        return kin.get(0);
    }

    /** The spot that actually fits the mob: as given, else stepped further out along the facing,
     *  then raised. Falls back to the given spot. */
    private static Vec3 room(ServerLevel level, Mob mob, Vec3 spot, Vec3 facing) {
        for (int back = 0; back <= 3; back++) {
            for (int up = 0; up <= 2; up++) {
                // Twelve tries, nearest first: at each step out (0, 0.8, 1.6, 2.4), it tries
                // raising by 0, 1 and 2 before stepping further.
                Vec3 at = spot.add(facing.scale(back * 0.8)).add(0.0, up, 0.0);
                AABB box = mob.getType().getDimensions().makeBoundingBox(at);
                if (level.noCollision(mob, box)) {
                    return at;
                }
            }
        }
        // The fallback is not checked, so the mob may stand in blocks.
        return spot;
    }

    /** The nearest player within {@link #PREY} who is neither spectator nor in creative. */
    @Nullable
    private static ServerPlayer prey(ServerLevel level, Vec3 from) {
        ServerPlayer best = null;
        // Starting at PREY² means only players strictly closer than 32 count; on a tie the first
        // found is kept.
        double bestSq = PREY * PREY;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative()) {
                continue;
            }
            double d = p.distanceToSqr(from);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    private static float pitch(Cult cult) {
        // This switch covers every Cult, so adding a cult will not compile until it has a pitch
        // here.
        return switch (cult) {
            case WATCHFUL -> 0.7F;
            case DROWNED -> 0.55F;
            case FLESH_WED -> 0.9F;
        };
    }

    int toCome() {
        return toCome;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        // A missing key reads as 0, so a tear saved without these lets nothing through.
        this.toCome = nbt.getInt("EyeToCome");
        this.came = nbt.getInt("EyeCame");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putInt("EyeToCome", toCome);
        nbt.putInt("EyeCame", came);
    }

}
