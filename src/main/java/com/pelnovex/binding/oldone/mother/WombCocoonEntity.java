/*
 * a non-physical cocoon entity that seizes one player as its passenger and holds them until they
 * struggle free, another player breaks it, or the hold is ended from outside. take() finds a spot
 * with pocket(), spawns the cocoon, mounts the player and records the pair in the static HELD map,
 * which event handlers reach through holding(), refusesToLet() and clear(). while holding, tick()
 * hurts the rider once a second, and struggle() and hurt() update synced values that clients read
 * through struggles(), struggleAge(), struckAge(), closed() and health(). holding only turns false
 * inside letOut(), which drops the map entry, dismounts, moves a freed player to a ledge and
 * discards the entity.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.FleshSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WombCocoonEntity extends Entity {

    /**
     * starting value of the synced health; hurt() subtracts each accepted hit from it.
     */
    public static final float HEALTH = 20f;
    /**
     * struggles needed to break out; struggle pitch climbs from 0.8 + 0.4 * 1 / 12 ≈ 0.83 on the
     * first to 1.2 on the twelfth.
     */
    public static final int STRUGGLES = 12;

    /**
     * server-wide map from a player's UUID to the cocoon holding them, shared by every level;
     * entries can outlive their cocoon, so holding() prunes stale ones when they are looked up.
     */
    private static final Map<UUID, WombCocoonEntity> HELD = new HashMap<>();
    /**
     * struggle count, synced so clients can render progress.
     */
    private static final EntityDataAccessor<Integer> DATA_STRUGGLES =
            SynchedEntityData.defineId(WombCocoonEntity.class, EntityDataSerializers.INT);
    /**
     * game time of the latest struggle, read by struggleAge() and the rider shake.
     */
    private static final EntityDataAccessor<Long> DATA_STRUGGLE_AT =
            SynchedEntityData.defineId(WombCocoonEntity.class, EntityDataSerializers.LONG);
    /**
     * game time the cocoon was made, read by closed(); stays 0 until take() sets it.
     */
    private static final EntityDataAccessor<Long> DATA_BORN =
            SynchedEntityData.defineId(WombCocoonEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.defineId(WombCocoonEntity.class, EntityDataSerializers.FLOAT);
    /**
     * game time of the latest accepted hit, read by struckAge().
     */
    private static final EntityDataAccessor<Long> DATA_STRUCK_AT =
            SynchedEntityData.defineId(WombCocoonEntity.class, EntityDataSerializers.LONG);

    /**
     * UUID of the held player; letOut() leaves it set, so hurt() still turns that player's own
     * hits away afterwards.
     */
    @Nullable
    private UUID held;
    private boolean holding;
    /**
     * set only by take(); ledge() and letOut() both check it for null before using it.
     */
    @Nullable
    private MotherEntity mother;
    /**
     * server-side throttle for struggle(), not synced; starts at 0.
     */
    private long lastStruggle;
    /**
     * ticks counted while not holding, so an idle cocoon is discarded soon after.
     */
    private int empty;

    public WombCocoonEntity(EntityType<? extends WombCocoonEntity> type, Level level) {
        super(type, level);
        // no physics or gravity, so it stays exactly where take() placed it against the lining.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STRUGGLES, 0);
        // a time of -100 makes struggleAge() and struckAge() at least 99 ticks on a fresh cocoon,
        // far past the 6-tick shake in positionRider(), so nothing animates before the first
        // event.
        builder.define(DATA_STRUGGLE_AT, -100L);
        builder.define(DATA_BORN, 0L);
        builder.define(DATA_HEALTH, HEALTH);
        builder.define(DATA_STRUCK_AT, -100L);
    }

    @Nullable
    public static WombCocoonEntity holding(Player player) {
        WombCocoonEntity cocoon = HELD.get(player.getUUID());
        // a removed or released cocoon is dropped from HELD here, so callers only ever get a live,
        // holding cocoon or null.
        if (cocoon != null && (cocoon.isRemoved() || !cocoon.holding)) {
            HELD.remove(player.getUUID());
            return null;
        }
        return cocoon;
    }

    public static void clear() {
        // iterates a copy because letOut() removes entries from HELD while the loop runs.
        for (WombCocoonEntity cocoon : List.copyOf(HELD.values())) {
            if (!cocoon.isRemoved() && cocoon.holding) {
                cocoon.letOut(false);
            }
        }
        HELD.clear();
    }

    /** true while this cocoon still holds the living player, so dismounting it is refused. */
    public static boolean refusesToLet(Player player, Entity vehicle) {
        return vehicle instanceof WombCocoonEntity cocoon
                && cocoon.holding && !cocoon.isRemoved() && player.isAlive()
                && player.getUUID().equals(cocoon.held);
    }

    /** seals the player into a new cocoon against her lining near where they stand. */
    static void take(ServerLevel level, MotherEntity mother, ServerPlayer player) {
        // one cocoon per player; a player already held is left as is.
        if (holding(player) != null) {
            return;
        }
        Vec3 at = pocket(level, mother, player);
        WombCocoonEntity cocoon = new WombCocoonEntity(MotherEntities.WOMB_COCOON.get(), level);
        cocoon.mother = mother;
        cocoon.held = player.getUUID();
        cocoon.holding = true;
        cocoon.entityData.set(DATA_BORN, level.getGameTime());
        // out points from the cocoon toward her centre; atan2(-x, z) turns it into a yaw, e.g. a
        // centre straight along +z gives yaw 0, facing that way.
        Vec3 out = Vec3.atCenterOf(mother.centreBlock()).subtract(at);
        cocoon.moveTo(at.x, at.y, at.z, (float) (Mth.atan2(-out.x, out.z) * Mth.RAD_TO_DEG), 0f);
        // the cocoon must exist in the level before the player can ride it; any earlier vehicle is
        // left and sneaking cleared first, then riding is forced.
        level.addFreshEntity(cocoon);
        if (player.isPassenger()) {
            player.stopRiding();
        }
        player.setShiftKeyDown(false);
        player.startRiding(cocoon, true);
        // registered only once the player is mounted.
        HELD.put(player.getUUID(), cocoon);

        level.playSound(null, at.x, at.y, at.z, MotherSounds.WED.get(), SoundSource.HOSTILE, 2f, 1f);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y + 1.0, at.z,
                30, 0.5, 0.9, 0.5, 0.2);
        player.displayClientMessage(Component.translatable("message.binding.mother.wed")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /** the nearest open two-block spot on solid ground right beside her lining, nudged toward it.
     * falls back to where the player stands. */
    private static Vec3 pocket(ServerLevel level, MotherEntity mother, ServerPlayer player) {
        // searches an 11 by 11 by 5 box around the player's feet. a cell qualifies when it and the
        // block above are air, the block below has a collision shape, the template (if one is
        // ready) allows standing at the offset from her centre, no wound mouth is within 1 block,
        // and some horizontal neighbour and the block above it both belong to her; the nearest
        // qualifying cell by squared distance wins.
        WombArenas.Arena arena = mother.arena();
        WombTemplate template = WombTemplate.ready();
        BlockPos c = mother.centreBlock();
        BlockPos feet = player.blockPosition();
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    p.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);
                    if (!level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()) {
                        continue;
                    }
                    if (level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                        continue;
                    }
                    // template offsets are measured from her centre block; with no ready template
                    // this check is skipped.
                    if (template != null && !template.standing(p.getX() - c.getX(),
                            p.getY() - c.getY(), p.getZ() - c.getZ())) {
                        continue;
                    }
                    if (WombWoundEntity.nearMouth(level,
                            new AABB(p).expandTowards(0, 1, 0), 1.0)) {
                        continue;
                    }
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        if (!Absorption.hersAt(level, arena, p.relative(d))
                                || !Absorption.hersAt(level, arena, p.relative(d).above())) {
                            continue;
                        }
                        // every direction of one cell gives the same distance, so with the strict
                        // comparison only the first qualifying direction is kept, shifted 0.25
                        // toward that wall.
                        double dist = Vec3.atBottomCenterOf(p).distanceToSqr(player.position());
                        if (dist < bestD) {
                            bestD = dist;
                            best = Vec3.atBottomCenterOf(p)
                                    .add(d.getStepX() * 0.25, 0.0, d.getStepZ() * 0.25);
                        }
                    }
                }
            }
        }
        return best != null ? best : player.position();
    }

    @Nullable
    private ServerPlayer heldPlayer() {
        // resolves the UUID only on the server and only among this level's players, so a held
        // player in another dimension gives null.
        return held != null && level() instanceof ServerLevel level
                && level.getPlayerByUUID(held) instanceof ServerPlayer p ? p : null;
    }

    public int struggles() {
        return entityData.get(DATA_STRUGGLES);
    }

    /**
     * ticks since the latest struggle, interpolated by partialTick; a struggle at time 100 read at
     * 101 with partialTick 0.5 gives 0.5.
     */
    public float struggleAge(float partialTick) {
        return level().getGameTime() - entityData.get(DATA_STRUGGLE_AT) - 1 + partialTick;
    }

    public float struckAge(float partialTick) {
        return level().getGameTime() - entityData.get(DATA_STRUCK_AT) - 1 + partialTick;
    }

    /**
     * the argument goes from 0 one tick after birth to 1 fourteen ticks later, and keeps growing
     * past 1 after that.
     */
    public float closed(float partialTick) {
        return MotherEntity.ease((level().getGameTime() - entityData.get(DATA_BORN) - 1 + partialTick) / 14f);
    }

    public float health() {
        return entityData.get(DATA_HEALTH);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = heldPlayer();
        // a cocoon that is not holding is discarded on its sixth such tick.
        if (!holding) {
            if (++empty > 5) {
                discard();
            }
            return;
        }
        // anything that breaks the hold (player gone, dead, in another level or off this cocoon)
        // releases them without the freed effects.
        if (player == null || !player.isAlive() || player.level() != level
                || player.getVehicle() != this) {
            letOut(false);
            return;
        }
        // fires at tickCount 10, 30, 50 and so on, so once per 20 ticks, for 2 damage times the
        // level's scale.
        if (tickCount % 20 == 10) {
            player.hurt(OldOneDamage.source(level, MotherDamage.WED, mother),
                    2f * OldOneDamage.scale(level));
        }
        // a drip every 4 ticks, within half a block horizontally and 0.3 to 1.9 blocks above the
        // base.
        if (tickCount % 4 == 0) {
            level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                    getX() + (random.nextDouble() - 0.5),
                    getY() + 0.3 + random.nextDouble() * 1.6,
                    getZ() + (random.nextDouble() - 0.5), 1, 0, 0, 0, 0);
        }
    }

    /**
     * one struggle per call, from the held player; callers need not check whether the player is
     * held.
     */
    public static void struggle(ServerPlayer player) {
        WombCocoonEntity cocoon = holding(player);
        if (cocoon == null || !(cocoon.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        // struggles closer than 3 ticks apart are ignored, e.g. calls at 100, 101 and 103 count
        // only 100 and 103.
        if (now - cocoon.lastStruggle < 3) {
            return;
        }
        cocoon.lastStruggle = now;
        int n = cocoon.struggles() + 1;
        cocoon.entityData.set(DATA_STRUGGLES, n);
        cocoon.entityData.set(DATA_STRUGGLE_AT, now);
        level.playSound(null, cocoon.getX(), cocoon.getY() + 1.0, cocoon.getZ(),
                MotherSounds.STRUGGLE.get(), SoundSource.PLAYERS, 1f, 0.8f + 0.4f * n / STRUGGLES);
        level.sendParticles(ModParticles.BLOOD.get(), cocoon.getX(), cocoon.getY() + 1.2, cocoon.getZ(),
                4, 0.35, 0.5, 0.35, 0.1);
        // reaching STRUGGLES frees the player; the count is never reset, but letOut() discards the
        // cocoon anyway.
        if (n >= STRUGGLES) {
            cocoon.letOut(true);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // only hits on the server while holding count; non-player sources and the held player's
        // own hits return false and change nothing.
        if (level().isClientSide || !holding || isInvulnerableTo(source)) {
            return false;
        }
        Entity by = source.getEntity();
        if (!(by instanceof Player player) || player.getUUID().equals(held)) {
            return false;
        }
        // the stored health is clamped at 0 but the unclamped value decides release; from 20,
        // three hits of 7 leave 13, 6, then -1, which is stored as 0 and frees the player.
        float left = health() - amount;
        entityData.set(DATA_HEALTH, Math.max(0f, left));
        entityData.set(DATA_STRUCK_AT, level().getGameTime());
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.1, getZ(),
                    8, 0.3, 0.5, 0.3, 0.15);
            level.playSound(null, getX(), getY() + 1.0, getZ(), FleshSounds.FLESH_HIT.get(),
                    SoundSource.HOSTILE, 1.2f, 0.7f + random.nextFloat() * 0.2f);
        }
        if (left <= 0f) {
            letOut(true);
        }
        return true;
    }

    /** releases the held player. when freed, they are moved to a nearby ledge and weakened. */
    public void letOut(boolean freed) {
        ServerPlayer player = heldPlayer();
        // must be cleared before stopRiding(), since refusesToLet() checks it and the dismount
        // handler would otherwise cancel the dismount.
        holding = false;
        if (held != null) {
            HELD.remove(held);
        }
        // only dismounts if the player is still riding this cocoon.
        if (player != null && player.getVehicle() == this) {
            player.stopRiding();
        }
        if (level() instanceof ServerLevel level) {
            level.playSound(null, getX(), getY() + 1.0, getZ(), MotherSounds.FREE.get(),
                    SoundSource.HOSTILE, 1.8f, 1f);
            level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.0, getZ(),
                    40, 0.5, 0.9, 0.5, 0.3);
            // freed players are moved to a ledge with fall distance reset, get 60 ticks of
            // Weakness at level 0, see a message and fire the mother_wed trigger; a release that
            // is not a freeing skips all of this.
            if (player != null && freed) {
                Vec3 ledge = ledge(level, player);
                player.connection.teleport(ledge.x, ledge.y, ledge.z, player.getYRot(), player.getXRot());
                player.resetFallDistance();
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true, true));
                player.displayClientMessage(Component.translatable("message.binding.mother.freed")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
                ModTriggers.fire(player, "mother_wed");
            }
            // her absorption for this player is reset on every release where both are known, freed
            // or not.
            if (player != null && mother != null) {
                mother.absorption().reset(player.getUUID());
            }
        }
        // discards in every case, so a released cocoon never lingers.
        discard();
    }

    /** a free, dry standing spot at least 1.5 blocks from the cocoon, as close to it as possible
     * and leaning toward her centre. */
    private Vec3 ledge(ServerLevel level, ServerPlayer player) {
        // scans 13 by 13 by 7 cells around the cocoon. a cell needs a collidable floor and no
        // fluid, a collision-free, liquid-free standing box for the player, no wound mouth within
        // 1.5, and at least 1.5 blocks from the cocoon; the lowest score wins. with no mother,
        // middle equals from and the score becomes 1.15 times the distance, so the nearest spot
        // wins.
        Vec3 from = position();
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 middle = mother != null ? Vec3.atCenterOf(mother.centreBlock()) : from;
        BlockPos base = blockPosition();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    p.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                    if (level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                            || !level.getFluidState(p).isEmpty()) {
                        continue;
                    }
                    Vec3 feet = Vec3.atBottomCenterOf(p);
                    AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(feet);
                    if (!level.noCollision(player, box) || level.containsAnyLiquid(box)
                            || WombWoundEntity.nearMouth(level, box, 1.5)) {
                        continue;
                    }
                    double d = feet.distanceTo(from);
                    if (d < 1.5) {
                        continue;
                    }
                    // spots nearer her centre than the cocoon score lower; two spots 2 blocks out,
                    // one 2 blocks closer to the centre and one 2 farther, score 1.7 and 2.3.
                    double score = d - 0.15 * (from.distanceTo(middle) - feet.distanceTo(middle));
                    if (score < bestD) {
                        bestD = score;
                        best = feet;
                    }
                }
            }
        }
        // with no valid spot the player is lifted 0.1 above the cocoon's position.
        return best != null ? best : from.add(0.0, 0.1, 0.0);
    }

    /** shakes the rider briefly after each struggle. */
    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // the shake fades linearly from 0.06 at a struggle to 0 six ticks later; at age 3 it is
        // 0.03, so offsets stay within ±0.015.
        float shake = struggleAge(1f) < 6f ? (1f - struggleAge(1f) / 6f) * 0.06f : 0f;
        callback.accept(passenger,
                getX() + (random.nextFloat() - 0.5f) * shake,
                getY() + 0.05,
                getZ() + (random.nextFloat() - 0.5f) * shake);
    }

    @Override
    public boolean shouldRiderSit() {
        // the rider is held standing, not sitting.
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // at most one passenger, and only a player.
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // no controlling passenger, so rider input never moves the cocoon.
        return null;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // a dismount leaves the player where they are; only a freed player is moved, by letOut().
        return passenger.position();
    }

    @Override
    public boolean isPickable() {
        // can be targeted only while holding, which lets other players hit it through hurt().
        return holding && !isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // the cocoon never follows anything across dimensions.
        return false;
    }

    /**
     * nothing is read or written, and shouldBeSaved() returns false, so cocoons are not stored
     * with the world.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
