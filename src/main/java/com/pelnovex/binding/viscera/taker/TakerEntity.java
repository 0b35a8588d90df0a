package com.pelnovex.binding.viscera.taker;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.compat.CuriosCompat;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Taker: an arm that reaches out of a wound in a block, snatches the victim's lantern
 * of hope and withdraws with it. The arm's pose is a function of the entity's age and the
 * synced waypoints, computed in {@link ArmMotion}; the server drives the sounds, messages
 * and the snatch itself. Once the arm has withdrawn and the wound shut, the entity
 * discards itself.
 */
public class TakerEntity extends Entity {
    /** Where the victim carries the lit lantern. */
    public static final byte AT_BELT = 0;
    /**
     * Synced as a byte through WHERE.
     */
    public static final byte IN_MAIN_HAND = 1;
    public static final byte IN_OFF_HAND = 2;

    /** Number of taunt messages; one is chosen per hunt. */
    private static final int TAUNTS = 6;
    /** Number of parting messages; one is chosen per hunt. */
    private static final int KEEPS = 6;

    /** Minimum distance the victim may get from the Taker before the hunt is given up. */
    private static final double LEASH = 40.0;
    /** Extra slack beyond the victim's distance from the wound at summon. */
    private static final double LEASH_SLACK = 24.0;

    /** Ticks at which the arm creaks, and the same after the withdrawal begins. */
    private static final int[] CREAKS = {9, 15, 22, 28, 34, 44, 57, 76, 83, 91, 110, 133};
    /**
     * These are offsets after the withdrawal begins, all inside the 26 ticks before the wound
     * closes.
     */
    private static final int[] RETREAT_CREAKS = {3, 11, 19};

    /** The ember colour burning at the lantern of hope. */
    private static final Vector3f EMBER = new Vector3f(1.0F, 0.72F, 0.32F);

    /** Game time at which the Taker was summoned. */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.INT);
    /**
     * Network id of the victim, -1 when none.
     */
    private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.INT);
    /** Face of the block the wound opens on. */
    private static final EntityDataAccessor<Direction> FACE = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.DIRECTION);

    /** Arm waypoints relative to the wound, fixed at summon. */
    private static final EntityDataAccessor<Vector3f> OUT = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> LOOM = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> LIFT = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.VECTOR3);
    /** Offset from the wound where the lantern was taken; zero until then. */
    private static final EntityDataAccessor<Vector3f> GRAB = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.VECTOR3);
    /** Age at which the arm withdraws; moved earlier when the hunt is given up. */
    private static final EntityDataAccessor<Integer> WITHDRAW = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.INT);
    /**
     * The stolen stack, synced so the arm can render it.
     */
    private static final EntityDataAccessor<ItemStack> HELD = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.ITEM_STACK);
    /** Where the lantern is, sampled on the server every five ticks until the grab. */
    private static final EntityDataAccessor<Byte> WHERE = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.BYTE);
    /**
     * Synced so every client poses the same arm.
     */
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(TakerEntity.class,
            EntityDataSerializers.FLOAT);

    /** Victims currently hunted - one Taker per victim at a time. Lifted when the Taker is removed. */
    private static final Set<UUID> HUNTED = new HashSet<>();

    /**
     * Server-side only; it is neither synced nor saved.
     */
    @Nullable
    private UUID victimId;
    /** Distance beyond which the hunt is given up; set at summon. */
    private double leash = LEASH;

    private int age;
    /**
     * -1 so that moment 0 is crossed on the first tick.
     */
    private int lastAge = -1;
    private int taunt;
    private int keep;
    private boolean took;
    /**
     * Reused every frame by clientTick.
     */
    private final ArmMotion pose = new ArmMotion();

    /** Client-side cache of the last known lantern point and victim eyes. */
    @Nullable
    private Vec3 lastTarget;
    @Nullable
    private Vec3 lastEye;
    /** Target frozen once the grab begins, so the reach does not follow later changes. */
    @Nullable
    private Vec3 latched;

    public TakerEntity(EntityType<? extends TakerEntity> type, Level level) {
        super(type, level);
        // No collision. Culling is off because the arm reaches far outside the entity's box.
        noPhysics = true;
        noCulling = true;
    }

    /**
     * Summon the Taker after the victim at the given wound. Returns false when one is
     * already hunting this victim, or when the world refused the entity.
     */
    static boolean comeFor(ServerPlayer victim, TakerAnchor.Spot spot) {
        // One Taker per victim at a time.
        if (HUNTED.contains(victim.getUUID())) {
            return false;
        }
        ServerLevel level = victim.serverLevel();
        TakerEntity taker = new TakerEntity(TakerEntities.TAKER.get(), level);
        Vec3 wound = spot.wound();
        taker.moveTo(wound.x, wound.y, wound.z, 0.0F, 0.0F);
        taker.victimId = victim.getUUID();

        byte where = where(victim);
        Vec3 target = lanternPoint(victim, where, 1.0F);
        Vec3 face = Vec3.atLowerCornerOf(spot.face().getNormal());
        // This is mostly the face normal, tilted 0.35 toward the target. With face UP and a target
        // due east it becomes (0.35, 1, 0) normalized, about (0.33, 0.94, 0).
        Vec3 out = face.add(target.subtract(wound).normalize().scale(0.35)).normalize();
        Vec3 eyes = victim.getEyePosition();

        SynchedEntityData data = taker.entityData;
        // Masked to 30 bits and read back the same way in age(), so the stored start and the
        // current clock always agree and the cast stays non-negative.
        data.set(BORN, (int) (level.getGameTime() & 0x3FFFFFFF));
        data.set(VICTIM, victim.getId());
        data.set(FACE, spot.face());
        data.set(OUT, out.toVector3f());
        // false stages the loom waypoint and true the lift waypoint.
        data.set(LOOM, TakerAnchor.stage(level, spot, out, target, eyes, false, victim).toVector3f());
        data.set(LIFT, TakerAnchor.stage(level, spot, out, target, eyes, true, victim).toVector3f());
        data.set(WHERE, where);
        data.set(SEED, level.random.nextInt());
        data.set(SIZE, spot.size());

        // The leash is at least 40, or 24 beyond the victim's eye distance. A victim 30 blocks
        // from the wound gives a leash of 54.
        taker.leash = Math.max(LEASH, eyes.distanceTo(wound) + LEASH_SLACK);
        // Indexes 0 to 5 into the message keys.
        taker.taunt = level.random.nextInt(TAUNTS);
        taker.keep = level.random.nextInt(KEEPS);

        // The victim is marked as hunted only once the world has accepted the entity, so a refused
        // spawn leaves no entry.
        if (!level.addFreshEntity(taker)) {
            return false;
        }
        HUNTED.add(victim.getUUID());
        return true;
    }

    static boolean isAfter(Player player) {
        return HUNTED.contains(player.getUUID());
    }

    /** Forgets all hunted victims. */
    static void clear() {
        HUNTED.clear();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN, 0);
        builder.define(VICTIM, -1);
        builder.define(FACE, Direction.UP);
        builder.define(OUT, new Vector3f(0, 1, 0));
        builder.define(LOOM, new Vector3f(0, 3.4F, 2));
        builder.define(LIFT, new Vector3f(0, 4.4F, 2));
        builder.define(GRAB, new Vector3f());
        // The default withdrawal age, used unless the hunt is given up.
        builder.define(WITHDRAW, 151);
        builder.define(HELD, ItemStack.EMPTY);
        builder.define(WHERE, AT_BELT);
        builder.define(SEED, 0);
        builder.define(SIZE, 1.0F);
    }

    /** Ticks since summon, on the game clock. */
    public float age(float partialTick) {
        // Age comes from the shared game clock rather than tickCount, so the server and every
        // client see the same age for the same tick.
        return (int) (level().getGameTime() & 0x3FFFFFFF) - entityData.get(BORN) + partialTick;
    }

    /** The stack taken by the snatch; empty until then. */
    public ItemStack held() {
        return entityData.get(HELD);
    }

    public BlockPos anchor() {
        Direction face = entityData.get(FACE);
        // The anchor is half a block back along the face normal, inside the block the wound opens
        // on.
        return BlockPos.containing(getX() - face.getStepX() * 0.5,
                getY() - face.getStepY() * 0.5, getZ() - face.getStepZ() * 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientTick();
            return;
        }
        ServerLevel level = (ServerLevel) level();
        age = (int) age(0.0F);
        int withdraw = entityData.get(WITHDRAW);

        // Discard 12 ticks after the wound closes at withdraw + 26; with the default withdraw of
        // 151 that is age 189. The client stops its particles at the same age.
        if (age >= withdraw + 26 + 12) {
            discard();
            return;
        }

        ServerPlayer victim = victim(level);
        // Give up when the victim is gone or beyond the leash.
        if (!took && age < withdraw && (victim == null
                || victim.distanceToSqr(this) > leash * leash)) {
            // giveUp sets withdraw to at most the current age, so crossed(withdraw) below fires in
            // this same tick.
            withdraw = giveUp(Math.min(age, lastAge + 1));
        }

        // Track where the lantern is carried until the grab.
        if (!took && victim != null && age < 66 && age % 5 == 0) {
            entityData.set(WHERE, where(victim));
        }

        // The wound opens.
        if (crossed(0)) {
            tear(level, 1.0F);
        }
        if (crossed(7)) {
            level.sendParticles(ModParticles.BLOOD.get(), getX(), getY(), getZ(),
                    20, 0.4, 0.4, 0.4, 0.3);
        }
        for (int at : CREAKS) {
            if (at < withdraw && crossed(at)) {
                sound(level, handNear(at), TakerSounds.CREAK.get(), 1.3F, 0.8F + random.nextFloat() * 0.35F);
            }
        }
        // The reach sound plays only if the withdrawal is still more than two ticks away.
        if (withdraw > 52 && crossed(50)) {
            // Rising reach, just before the grab.
            sound(level, handNear(39), TakerSounds.REACH.get(), 1.8F,
                    0.9F + random.nextFloat() * 0.2F);
        }
        // The snatch happens only if the hunt was not given up first, since withdraw stays 151
        // unless moved earlier.
        if (withdraw > 66 && crossed(66)) {
            snatch(level, victim);
        }
        if (took) {
            if (crossed(99)) {
                sound(level, handNear(97), TakerSounds.LAUGH.get(), 2.6F,
                        0.92F + random.nextFloat() * 0.12F);
                // The taunt plays only after a successful snatch.
                say(victim, "message.binding.taker.taunt." + taunt);
            }
            if (crossed(127) && victim != null) {
                victim.playNotifySound(TakerSounds.WHISPER.get(), SoundSource.HOSTILE,
                        0.9F, 0.95F + random.nextFloat() * 0.1F);
            }
        }
        // Read again because snatch may have moved the withdrawal earlier this same tick.
        withdraw = entityData.get(WITHDRAW);
        if (crossed(withdraw)) {
            sound(level, position(), TakerSounds.WITHDRAW.get(), 2.0F, 0.9F + random.nextFloat() * 0.2F);
            if (took) {
                say(victim, "message.binding.taker.keep." + keep);
            }
        }
        for (int at : RETREAT_CREAKS) {
            if (crossed(withdraw + at)) {
                sound(level, position(), TakerSounds.CREAK.get(), 1.1F, 0.7F + random.nextFloat() * 0.3F);
            }
        }
        if (crossed(withdraw + 26)) {
            tear(level, 0.5F);
        }
        // Updated last, so every crossed check in this tick compares against the previous tick's
        // age.
        lastAge = age;
    }

    /** Whether this tick crossed the given moment - tolerant of skipped ticks. */
    private boolean crossed(int moment) {
        // Every moment fires exactly once, even when several ticks are skipped at once. Because
        // lastAge starts at -1, moment 0 fires on the first server tick.
        return lastAge < moment && age >= moment;
    }

    private void tear(ServerLevel level, float how) {
        // Chunks come from the wounded block. An air block gives blood only.
        BlockState flesh = level.getBlockState(anchor());
        Direction face = entityData.get(FACE);
        double x = getX() + face.getStepX() * 0.2;
        double y = getY() + face.getStepY() * 0.2;
        double z = getZ() + face.getStepZ() * 0.2;
        if (how >= 1.0F) {
            sound(level, position(), TakerSounds.BURST.get(), 2.4F, 0.9F + random.nextFloat() * 0.2F);
        } else {
            // The closing burst is quieter and higher pitched than the opening one.
            level.playSound(null, x, y, z, TakerSounds.BURST.get(), SoundSource.HOSTILE, 0.7F, 1.35F);
        }
        if (!flesh.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, flesh),
                    x, y, z, (int) (40 * how), 0.45, 0.45, 0.45, 0.15);
        }
        level.sendParticles(ModParticles.BLOOD.get(), x, y, z, (int) (30 * how), 0.35, 0.35, 0.35, 0.25);
    }

    private Vec3 handNear(int moment) {
        Vector3f loom = entityData.get(LOOM);
        Vector3f lift = entityData.get(LIFT);
        Vector3f out = entityData.get(OUT);
        // The phases are chosen by the moment passed in, not the current age: out before 21, loom
        // before 73, lift after.
        if (moment < 21) {
            return position().add(out.x(), out.y(), out.z());
        }
        if (moment < 73) {
            return position().add(loom.x(), loom.y(), loom.z());
        }
        return position().add(lift.x(), lift.y(), lift.z());
    }

    private void sound(ServerLevel level, Vec3 at, SoundEvent sound,
                       float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * false sends to chat; the snatch notice uses the action bar instead.
     */
    private static void say(@Nullable ServerPlayer victim, String key) {
        if (victim != null && !victim.isRemoved()) {
            victim.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        }
    }

    /** Moves the withdrawal to no later than the given age and lets the victim rest. */
    private int giveUp(int from) {
        int withdraw = Math.min(entityData.get(WITHDRAW), from);
        entityData.set(WITHDRAW, withdraw);
        // The player is looked up on the server player list rather than in this level, so a victim
        // who changed dimension still gets the 200-tick rest.
        ServerPlayer absentee = victimId != null && getServer() != null
                ? getServer().getPlayerList().getPlayer(victimId) : null;
        if (absentee != null) {
            TakerEvents.rest(absentee, 200);
        }
        return withdraw;
    }

    @Nullable
    private ServerPlayer victim(ServerLevel level) {
        if (victimId == null) {
            return null;
        }
        Player player = level.getPlayerByUUID(victimId);
        // A victim who is dead, spectating or in another level counts as gone, and the hunt is
        // given up.
        return player instanceof ServerPlayer p && p.isAlive() && !p.isSpectator() ? p : null;
    }

    private void snatch(ServerLevel level, @Nullable ServerPlayer victim) {
        Vec3 at = victim != null
                ? lanternPoint(victim, entityData.get(WHERE), 1.0F) : handNear(64);
        // Impact.
        sound(level, at, TakerSounds.GRAB.get(), 1.6F, 0.9F + random.nextFloat() * 0.2F);

        ItemStack stack = victim != null ? takeFrom(victim) : ItemStack.EMPTY;
        // Fall back to a lantern lying nearby.
        boolean fromGround = stack.isEmpty();
        if (fromGround && victim != null) {
            stack = pickUp(level, at);
        }
        if (!stack.isEmpty() && victim != null) {
            took = true;
            // A rest of 1200 ticks after a theft, against 200 for a hunt that is given up.
            TakerEvents.rest(victim, 1200);
            // Only a copy is synced, so the rendered stack is separate from the one kept by Taken.
            entityData.set(HELD, stack.copy());
            // A non-zero GRAB marks the grab. The client falls back to it when it never saw the
            // victim's lantern.
            entityData.set(GRAB, at.subtract(position()).toVector3f());
            Taken.keep(victim, stack);
            level.sendParticles(new DustParticleOptions(EMBER, 1.0F), at.x, at.y, at.z,
                    14, 0.3, 0.3, 0.3, 0.02);
            victim.displayClientMessage(Component.translatable("message.binding.taker.snatched")
                    .withStyle(ChatFormatting.DARK_RED), true);
            // The achievement for the theft arrives with the theft.
            ModTriggers.fire(victim, "hope_taken");
            return;
        }
        // Nothing to take: withdraw shortly.
        giveUp(age + 4);
    }

    /** Takes one lantern from the victim, preferring a lit one. */
    private static ItemStack takeFrom(ServerPlayer victim) {
        // A lit lantern is preferred. Otherwise the first lantern in slot order is taken, and
        // curios are checked only after the inventory.
        ItemStack found = LanternOfHopeItem.findLitLantern(victim);
        if (found == null) {
            found = anyLantern(victim);
        }
        if (found == null) {
            return ItemStack.EMPTY;
        }
        // split(1) removes one item from the victim's own stack. The inventory is then marked
        // changed and broadcast so the client sees the loss at once.
        ItemStack taken = found.split(1);
        victim.getInventory().setChanged();
        victim.inventoryMenu.broadcastChanges();
        return taken;
    }

    /** Any lantern of hope, lit or not, in the inventory or worn as a curio. */
    @Nullable
    private static ItemStack anyLantern(Player player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.LANTERN_OF_HOPE.get())) {
                return stack;
            }
        }
        return CuriosCompat.findEquipped(player, ModItems.LANTERN_OF_HOPE.get());
    }

    private static ItemStack pickUp(ServerLevel level, Vec3 at) {
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(at, at).inflate(4.0),
                item -> item.isAlive() && item.getItem().is(ModItems.LANTERN_OF_HOPE.get()));
        if (items.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The first match is taken, not necessarily the nearest one.
        ItemEntity item = items.get(0);
        ItemStack taken = item.getItem().split(1);
        // An entity whose stack has been emptied is removed rather than left lying as an empty
        // item.
        if (item.getItem().isEmpty()) {
            item.discard();
        }
        return taken;
    }

    /**
     * Where the victim carries the lit lantern - or {@link #AT_BELT} when it is not
     * held in either hand.
     */
    static byte where(Player player) {
        ItemStack lit = LanternOfHopeItem.findLitLantern(player);
        if (lit == null) {
            return AT_BELT;
        }
        // This compares references, so only the exact stack returned by findLitLantern counts as
        // held.
        if (player.getMainHandItem() == lit) {
            return IN_MAIN_HAND;
        }
        if (player.getOffhandItem() == lit) {
            return IN_OFF_HAND;
        }
        return AT_BELT;
    }

    /** World-space point of the lantern: at the holding hand, otherwise at the hip. */
    static Vec3 lanternPoint(Player player, byte where, float partialTick) {
        Vec3 feet = player.getPosition(partialTick);
        float yaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // These are body-yaw axes. At yaw 0 the body faces +Z, ahead is (0, 0, 1) and right is
        // (-1, 0, 0).
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 ahead = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        if (where == IN_MAIN_HAND || where == IN_OFF_HAND) {
            // The lantern is on the right for a main hand on a right-handed player, or for the off
            // hand on a left-handed one.
            boolean onRight = (where == IN_MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
            return feet.add(0, 0.72, 0).add(right.scale(onRight ? 0.36 : -0.36)).add(ahead.scale(0.12));
        }
        return feet.add(0, 0.85, 0).add(right.scale(0.28));
    }

    /** Poses the arm for this frame. */
    public ArmMotion motion(ArmMotion m, float partialTick) {
        float age = age(partialTick);
        Direction face = entityData.get(FACE);
        set(m.face, face.getStepX(), face.getStepY(), face.getStepZ());
        set(m.out, entityData.get(OUT));
        set(m.loomPoint, entityData.get(LOOM));
        set(m.liftPoint, entityData.get(LIFT));

        Vec3 base = position();
        // VICTIM is the network id, synced so that clients can find the player. victimId stays on
        // the server.
        if (level().getEntity(entityData.get(VICTIM)) instanceof Player victim && victim.isAlive()) {
            // Follow the victim's lantern until the grab.
            lastEye = victim.getEyePosition(partialTick);
            // The target stops following at 64, two ticks before the server snatches at 66.
            if (age < 64.0F) {
                lastTarget = lanternPoint(victim, entityData.get(WHERE), partialTick);
            }
        }
        Vector3f grab = entityData.get(GRAB);
        if (age >= 64.0F && latched == null) {
            // The latch prefers the last seen lantern point, then the synced grab point. If
            // neither exists it stays unlatched and is tried again next frame.
            latched = lastTarget != null ? lastTarget
                    : grab.lengthSquared() > 0 ? base.add(grab.x(), grab.y(), grab.z()) : null;
        }
        Vec3 target = latched != null ? latched
                : lastTarget != null ? lastTarget
                : base.add(m.loomPoint[0], 0, m.loomPoint[2] + 1.0);
        Vec3 eyes = lastEye != null ? lastEye : target.add(0, 0.8, 0);
        set(m.target, (float) (target.x - base.x), (float) (target.y - base.y), (float) (target.z - base.z));
        set(m.eye, (float) (eyes.x - base.x), (float) (eyes.y - base.y), (float) (eyes.z - base.z));

        m.seed = entityData.get(SEED);
        m.withdrawAt = entityData.get(WITHDRAW);
        m.holding = !held().isEmpty();
        m.woundSize = entityData.get(SIZE);
        m.pose(age);
        return m;
    }

    private static void set(float[] v, float x, float y, float z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    private static void set(float[] v, Vector3f from) {
        set(v, from.x(), from.y(), from.z());
    }

    /** Client-side particles for the wound and the arm. */
    private void clientTick() {
        float age = age(0.0F);
        int withdraw = entityData.get(WITHDRAW);
        if (age > withdraw + 26 + 12) {
            return;
        }

        RandomSource random = level().random;
        Direction face = entityData.get(FACE);

        // Wound bleed: single droplets around the hole.
        if (random.nextInt(3) == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 0.2 + random.nextDouble() * 0.5;
            // Any axis not parallel to the face serves as u, and w = normal × u completes the
            // plane. Drops land on a ring of radius 0.2 to 0.7, 0.1 out from the face.
            Vec3 u = face.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 w = Vec3.atLowerCornerOf(face.getNormal()).cross(u);
            Vec3 p = position().add(u.scale(Math.cos(a) * r)).add(w.scale(Math.sin(a) * r))
                    .add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.1));
            level().addParticle(ModParticles.BLOOD_DRIP.get(), p.x, p.y, p.z, 0, 0, 0);
        }

        // Arm particles appear only while the arm is out, from 21 to withdraw + 26, and only on
        // every other tick.
        if (age < 21 || age > withdraw + 26 || tickCount % 2 != 0) {
            return;
        }

        ArmMotion m = motion(pose, 0.0F);
        // Nothing to spawn while the arm is hidden.
        if (!m.visible) {
            return;
        }
        // Blood dripping from a random joint.
        if (m.bones > 1 && random.nextInt(3) == 0) {
            // Joint 0 is never picked; the index runs from 1 to bones.
            float[] j = m.joint[1 + random.nextInt(m.bones)];
            level().addParticle(ModParticles.BLOOD_DRIP.get(), getX() + j[0], getY() + j[1] - 0.15,
                    getZ() + j[2], 0, 0, 0);
        }
        // Embers rising around the lantern.
        if (m.lamp > 0.3F && random.nextBoolean()) {
            level().addParticle(new DustParticleOptions(EMBER, 0.5F),
                    getX() + m.lantern[0] + (random.nextDouble() - 0.5) * 0.5,
                    getY() + m.lantern[1] + (random.nextDouble() - 0.5) * 0.5,
                    getZ() + m.lantern[2] + (random.nextDouble() - 0.5) * 0.5,
                    0, 0.02, 0);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!level().isClientSide && victimId != null) {
            // HUNTED is touched only on the server, and the entry is lifted on every removal,
            // whether discard or unload.
            HUNTED.remove(victimId);
        }
    }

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

    /**
     * Client position updates are ignored, so the wound stays where it spawned.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The arm is rendered up to 128 blocks away.
        return distance < 128.0 * 128.0;
    }

    /**
     * Nothing is saved. After a reload BORN is 0 and victimId is null, so the age reads as the
     * whole game time and a world older than 189 ticks discards it on the first tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
