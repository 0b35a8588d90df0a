package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.endoftimes.EndOfTimesHandler;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.heart.client.HeartClient;
import com.pelnovex.binding.viscera.realm.VisceraHandler;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A standing wall of membrane. A player who stays inside it long enough is carried out of the
 * Viscera Realm, or, for a void rift, out of the End of Times.
 *
 * It opens, stands for its lifetime, warns nearby players shortly before it seals, then
 * closes and is discarded. Save data holds only its age, lifetime, seed and kind.
 */
public class FleshRiftEntity extends Entity {

    /** Cells per row, bottom to top. */
    public static final int[] ROWS = {3, 6, 3, 1};
    public static final float CELL = 0.9F;
    /** How far off the floor the bottom row sits. */
    public static final float LIFT = 0.25F;
    public static final int LIFE = 20 * 60 * 3;
    public static final int OPENING = 30;
    public static final int CLOSING = 50;
    /** When the closing warning is given, in ticks remaining. */
    private static final int WARN = 20 * 30;
    /** Ticks standing in the rift before you go through. */
    private static final int PULL_TICKS = 20;
    private static final String PULL = "binding_flesh_rift_pull";
    private static final String PULL_AT = "binding_flesh_rift_pull_at";
    private static final String THROUGH = "binding_flesh_rift_through";

    private static final Vector3f CRIMSON = new Vector3f(0.75F, 0.08F, 0.10F);
    private static final Vector3f EMBER = new Vector3f(1.0F, 0.45F, 0.2F);
    private static final Vector3f VIOLET = new Vector3f(0.45F, 0.12F, 0.75F);
    private static final Vector3f PALE = new Vector3f(0.8F, 0.6F, 1.0F);

    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData
            .defineId(FleshRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFETIME = SynchedEntityData
            .defineId(FleshRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData
            .defineId(FleshRiftEntity.class, EntityDataSerializers.INT);
    /** A void rift leads out of the End of Times rather than out of the Viscera Realm. */
    private static final EntityDataAccessor<Boolean> VOID = SynchedEntityData
            .defineId(FleshRiftEntity.class, EntityDataSerializers.BOOLEAN);

    private boolean warned;
    private boolean sealing;

    public FleshRiftEntity(EntityType<? extends FleshRiftEntity> type, Level level) {
        super(type, level);
        // It never moves and has no collision response; ticking only ages it and scans for
        // players.
        this.noPhysics = true;
    }

    // --- opening --------------------------------------------------------------

    /** Open one where the Heart died. */
    public static void openWhereHeartWas(ServerLevel level, Vec3 pos, @Nullable ServerPlayer killer) {
        // Settle it on a floor if there is one within reach.
        BlockPos.MutableBlockPos cursor = BlockPos.containing(pos).mutable();
        // Without a sturdy floor in the 9 blocks below, the rift sits 2 blocks under the Heart's
        // position.
        double y = pos.y - 2.0;
        for (int i = 0; i < 9; i++) {
            cursor.move(Direction.DOWN);
            if (level.getBlockState(cursor).isFaceSturdy(level, cursor, Direction.UP)) {
                // The base goes on top of the first sturdy block found, scanning from one block
                // below the death point.
                y = cursor.getY() + 1.0;
                break;
            }
        }

        // Face the killer, or else the nearest player, or else a random way.
        Player facing = killer != null ? killer
                : level.getNearestPlayer(pos.x, pos.y, pos.z, 32.0, false);
        float yaw = facing != null ? yawToward(pos, facing.position()) : level.random.nextFloat() * 360.0F;

        open(level, new Vec3(pos.x, y, pos.z), yaw, false);
    }

    /**
     * Open a void rift facing the player who tore it, unless a void rift nearby has not yet
     * reached its closing warning.
     */
    public static void openVoid(ServerLevel level, Vec3 pos, ServerPlayer tearer) {
        for (FleshRiftEntity other : level.getEntitiesOfClass(
                FleshRiftEntity.class, new AABB(pos, pos).inflate(8.0))) {
            // Another void rift within 8 blocks blocks a new one until it reaches its warning,
            // i.e. its last 600 ticks. With LIFE = 3600 that is age 3000.
            if (other.isVoid() && other.age(0.0F) < other.lifetime() - WARN) return;
        }
        open(level, pos, yawToward(pos, tearer.position()), true);
    }

    /**
     * Open one 4.5 blocks ahead of a player, turned to face them. It is a void rift unless the
     * player is in the Viscera Realm.
     */
    public static void openInFront(ServerPlayer player) {
        // Pitch 0 keeps the offset horizontal, so the rift opens at the player's height whatever
        // they look at.
        Vec3 ahead = Vec3.directionFromRotation(0.0F, player.getYRot());
        Vec3 pos = player.position().add(ahead.scale(4.5));
        open(player.serverLevel(), pos, yawToward(pos, player.position()),
                !VisceraHandler.isIn(player));
    }

    /** Yaw that rotates +Z toward the point — Minecraft's convention, as everywhere else. */
    private static float yawToward(Vec3 origin, Vec3 target) {
        // A target straight along +X gives atan2(-1, 0) = -90 degrees, Minecraft's yaw for facing
        // +X.
        return (float) (Mth.atan2(-(target.x - origin.x), target.z - origin.z) * Mth.RAD_TO_DEG);
    }

    private static void open(ServerLevel level, Vec3 pos, float yaw, boolean isVoid) {
        FleshRiftEntity rift = new FleshRiftEntity(HeartEntities.FLESH_RIFT.get(), level);
        rift.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);
        // The 30-bit mask must match the one in age() and readAdditionalSaveData, or ages come out
        // wrong.
        rift.entityData.set(BORN, (int) (level.getGameTime() & 0x3FFFFFFF));
        rift.entityData.set(LIFETIME, LIFE);
        rift.entityData.set(SEED, level.random.nextInt());
        rift.entityData.set(VOID, isVoid);
        level.addFreshEntity(rift);

        Vec3 c = rift.center();
        level.playSound(null, c.x, c.y, c.z, HeartSounds.RIFT_OPEN.get(), SoundSource.BLOCKS,
                4.0F, isVoid ? 0.7F : 1.0F);
        // A burst of dust and blood (or portal particles for a void rift) as it opens.
        level.sendParticles(new DustParticleOptions(isVoid ? VIOLET : CRIMSON, 2.2F),
                c.x, c.y, c.z, 70, 1.6, 1.2, 1.6, 0.12);
        if (isVoid) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 80, 1.4, 1.0, 1.4, 0.4);
        } else {
            level.sendParticles(ModParticles.BLOOD.get(),
                    c.x, c.y, c.z, 50, 1.4, 1.0, 1.4, 0.3);
        }
    }

    // --- data -----------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        builder.define(LIFETIME, LIFE);
        builder.define(SEED, 0);
        builder.define(VOID, false);
    }

    public float age(float partialTick) {
        int born = entityData.get(BORN);
        // Both sides use the same mask, so whole-tick ages are exact while game time stays under
        // 2^30.
        return ((int) (level().getGameTime() & 0x3FFFFFFF)) - born + partialTick;
    }

    public int seed() {
        return entityData.get(SEED);
    }

    public boolean isVoid() {
        return entityData.get(VOID);
    }

    /** Whether standing in this rift takes a player anywhere from where it stands. */
    private boolean leads() {
        // Void rifts lead only from the End of Times, flesh rifts only from inside the Viscera
        // Realm.
        return isVoid() ? level().dimension() == ModDimensions.END_OF_TIMES
                : VisceraHandler.isIn(this);
    }

    public int lifetime() {
        return entityData.get(LIFETIME);
    }

    /** 0..1 — how open the membrane is. Ramps up while opening and down while closing. */
    public float openness(float partialTick) {
        float age = age(partialTick);
        // With OPENING = 30, age 15 gives 0.5. It stays 1 until lifetime and reaches 0 at lifetime
        // + 50, e.g. 0.5 at lifetime + 25.
        if (age < OPENING) return Mth.clamp(age / OPENING, 0.0F, 1.0F);
        float tail = age - lifetime();
        return Mth.clamp(1.0F - tail / CLOSING, 0.0F, 1.0F);
    }

    public boolean isSealing(float partialTick) {
        return age(partialTick) > lifetime();
    }

    // --- geometry -------------------------------------------------------------

    public Vec3 center() {
        // With 4 rows of 0.9 the center is 0.25 + 1.8 = 2.05 above the base position.
        return position().add(0.0, LIFT + ROWS.length * CELL * 0.5, 0.0);
    }

    /** Horizontal direction the rift faces. */
    private Vec3 facing() {
        return Vec3.directionFromRotation(0.0F, getYRot());
    }

    private Vec3 right() {
        Vec3 f = facing();
        // The facing turned 90 degrees about the vertical. For facing +Z this is -X. Across
        // offsets are measured along it.
        return new Vec3(-f.z, 0.0, f.x);
    }

    // --- ticking --------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        float age = age(0.0F);
        int life = lifetime();

        if (level().isClientSide) {
            drip(age, life);
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // At lifetime + CLOSING, openness is 0. A last burst plays and the entity is removed.
        if (age >= life + CLOSING) {
            Vec3 c = center();
            level.sendParticles(new DustParticleOptions(isVoid() ? VIOLET : CRIMSON, 2.0F),
                    c.x, c.y, c.z, 40, 0.8, 0.8, 0.8, 0.05);
            if (isVoid()) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        c.x, c.y, c.z, 40, 0.6, 0.6, 0.6, 0.3);
            } else {
                level.sendParticles(ModParticles.BLOOD.get(),
                        c.x, c.y, c.z, 30, 0.6, 0.6, 0.6, 0.25);
            }
            discard();
            return;
        }

        // Warn nearby players once, on the action bar, that the rift is about to close.
        if (!warned && age >= life - WARN) {
            warned = true;
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    getBoundingBox().inflate(48.0))) {
                p.displayClientMessage(Component.translatable(isVoid()
                        ? "message.binding.void_rift_closing"
                        : "message.binding.flesh_rift_closing")
                        .withStyle(isVoid() ? ChatFormatting.DARK_PURPLE : ChatFormatting.DARK_RED,
                                ChatFormatting.ITALIC), true);
            }
        }

        if (!sealing && age >= life) {
            sealing = true;
            Vec3 c = center();
            level.playSound(null, c.x, c.y, c.z, HeartSounds.RIFT_CLOSE.get(),
                    SoundSource.BLOCKS, 3.0F, 1.0F);
        }

        // Pull only once fully open, before sealing, and only where the rift leads somewhere.
        if (age < OPENING || age >= life || !leads()) return;
        // The 0.5 inflation is only a coarse prefilter; holds() does the exact shape test.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(0.5))) {
            if (holds(player)) {
                pull(player, level);
            }
        }
    }

    /** True if a non-spectator player stands within the rift's shape. */
    private boolean holds(Player player) {
        // Projects the offset onto the rift's own axes: across runs along the membrane, depth runs
        // through it.
        Vec3 offset = player.position().subtract(position());
        Vec3 right = right();
        Vec3 facing = facing();
        double across = offset.x * right.x + offset.z * right.z;
        double depth = offset.x * facing.x + offset.z * facing.z;
        // The membrane counts as 0.9 blocks thick, 0.45 either side of its plane.
        if (Math.abs(depth) > 0.45 || player.isSpectator()) return false;
        // Feet and head are pulled in by 0.1, so merely grazing a row does not count.
        double feet = offset.y + 0.1;
        double head = offset.y + player.getBbHeight() - 0.1;
        for (int row = 0; row < ROWS.length; row++) {
            double bottom = LIFT + row * CELL;
            double top = bottom + CELL;
            // The half-width of row 0 is 3 * 0.9 * 0.5 + 0.1 = 1.45. For the 6-cell row 1 it is
            // 2.8.
            if (head > bottom && feet < top && Math.abs(across) < ROWS[row] * CELL * 0.5 + 0.1) {
                return true;
            }
        }
        return false;
    }

    private void pull(ServerPlayer player, ServerLevel level) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long last = data.getLong(PULL_AT);
        if (last == now) return;
        // Counts consecutive ticks inside any rift. The same-tick check means overlapping rifts
        // add only one per tick; a missed tick restarts the count at 1.
        int next = last == now - 1 ? data.getInt(PULL) + 1 : 1;
        data.putLong(PULL_AT, now);
        data.putInt(PULL, next);

        if (next == 1) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    HeartSounds.RIFT_PULL.get(), SoundSource.PLAYERS, 1.4F,
                    isVoid() ? 0.75F : 1.0F);
            // Nausea is given once, on the first tick of a pull, and lasts 4 seconds.
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 4, 0, false, false, false));
        }
        // Particles on every third counted tick, not every tick.
        if (next % 3 == 0) {
            if (isVoid()) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        player.getX(), player.getY() + 1.0, player.getZ(), 10, 0.4, 0.8, 0.4, 0.2);
            } else {
                level.sendParticles(ModParticles.BLOOD.get(),
                        player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.4, 0.8, 0.4, 0.2);
            }
            level.sendParticles(new DustParticleOptions(isVoid() ? PALE : EMBER, 1.2F),
                    player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.5, 0.9, 0.5, 0.02);
        }

        // Standing in from tick 100 gives next == 20 at tick 119, so a player goes through on
        // their 20th unbroken tick. This only sets the flag; takeThrough does the moving.
        if (next >= PULL_TICKS) {
            data.remove(PULL);
            data.remove(PULL_AT);
            data.putBoolean(THROUGH, true);
        }
    }

    /**
     * Carry a player who has been pulled through a rift: out of the End of Times, or out of
     * the Viscera Realm.
     * @return true if the player was moved.
     */
    public static boolean takeThrough(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The flag is removed before the dimension checks, so a player who is in neither realm
        // loses it and nothing happens.
        if (!data.getBoolean(THROUGH)) return false;
        data.remove(THROUGH);
        ServerLevel from = player.serverLevel();

        if (from.dimension() == ModDimensions.END_OF_TIMES) {
            from.playSound(null, player.getX(), player.getY(), player.getZ(),
                    HeartSounds.RIFT_CLOSE.get(), SoundSource.PLAYERS, 1.2F, 1.1F);
            EndOfTimesHandler.leave(player);
            ModTriggers.fire(player, "escape_end_of_times");
            return true;
        }

        if (!VisceraHandler.isIn(player)) return false;
        from.playSound(null, player.getX(), player.getY(), player.getZ(),
                HeartSounds.RIFT_CLOSE.get(), SoundSource.PLAYERS, 1.2F, 1.5F);
        // The second sound is played at the player's new position in the level they arrive in.
        VisceraHandler.leave(player, "message.binding.viscera_escape");
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                HeartSounds.RIFT_PULL.get(), SoundSource.PLAYERS, 1.0F, 0.6F);
        ModTriggers.fire(player, "escape_viscera");
        return true;
    }

    /** Clear any pull progress stored on the player. */
    public static void forget(ServerPlayer player) {
        // Removing the flag too means a pending trip through is cancelled, not just the progress.
        CompoundTag data = player.getPersistentData();
        data.remove(PULL);
        data.remove(PULL_AT);
        data.remove(THROUGH);
    }

    // --- client ---------------------------------------------------------------

    /** Slow drips out of the open mouth, and the occasional ember coming up out of it. */
    private void drip(float age, int life) {
        // Drips start halfway through opening (age 15) and stop once sealing begins.
        if (age < OPENING / 2.0F || age > life) return;
        RandomSource random = level().random;
        Vec3 right = right();
        if (random.nextInt(3) == 0) {
            // A quarter of drips fall from row 1, and only from its overhang beyond row 0's width.
            // That is between 1.35 and 2.7 blocks from the middle.
            int row = random.nextInt(4) == 0 ? 1 : 0;
            float half = ROWS[row] * CELL * 0.5F;
            float across = row == 0
                    ? (random.nextFloat() * 2.0F - 1.0F) * half
                    : (random.nextBoolean() ? 1.0F : -1.0F) * Mth.lerp(random.nextFloat(), ROWS[0] * CELL * 0.5F, half);
            // Spawned just under the bottom edge of the chosen row.
            double y = getY() + LIFT + row * CELL - 0.05;
            level().addParticle(isVoid()
                            ? ParticleTypes.DRIPPING_OBSIDIAN_TEAR
                            : ModParticles.BLOOD_DRIP.get(),
                    getX() + right.x * across, y, getZ() + right.z * across, 0.0, 0.0, 0.0);
        }
        if (random.nextInt(10) == 0) {
            Vec3 c = center();
            level().addParticle(new DustParticleOptions(isVoid() ? PALE : EMBER, 0.8F),
                    c.x + right.x * (random.nextFloat() - 0.5F) * 4.0,
                    c.y + (random.nextFloat() - 0.5F) * 3.0,
                    c.z + right.z * (random.nextFloat() - 0.5F) * 4.0,
                    0.0, 0.02, 0.0);
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide) {
            // Client-side hook only; the server side does nothing extra here.
            HeartClient.riftAppeared(this);
        }
    }

    // --- entity plumbing ------------------------------------------------------

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Never moves; nothing to interpolate towards.
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 96.0 * 96.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The widest row spans 6 * 0.9 = 5.4 blocks, so culling uses a widened box to keep it
        // drawn.
        return getBoundingBox().inflate(2.5, 1.5, 2.5);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Re-express age as a born-tick so reloading does not change how old it is.
        long now = level().getGameTime();
        int age = tag.getInt("Age");
        // Born is rebuilt from the saved age and the current time. Life falls back to LIFE when
        // the tag lacks it.
        entityData.set(BORN, (int) ((now - age) & 0x3FFFFFFF));
        entityData.set(LIFETIME, tag.contains("Life") ? tag.getInt("Life") : LIFE);
        entityData.set(SEED, tag.getInt("Seed"));
        entityData.set(VOID, tag.getBoolean("Void"));
        warned = tag.getBoolean("Warned");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Age is saved rather than the born tick, which only makes sense against a game time.
        tag.putInt("Age", (int) age(0.0F));
        tag.putInt("Life", lifetime());
        tag.putInt("Seed", seed());
        tag.putBoolean("Void", isVoid());
        tag.putBoolean("Warned", warned);
    }
}
