package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Mother, the Old One of the Womb. She hangs in the middle of her chamber by six cords, a
 * sac of flesh six blocks in radius with one eye and, deep in her, a heart. She sleeps until a
 * player comes in ({@link #greet}), then wakes and fights:
 * <ul>
 * <li>phase 1: her membrane is soft and can be cut;</li>
 * <li>phase 2: the membrane hardens; only her eye, which opens when she sags to one side, can be
 * hurt;</li>
 * <li>phase 3: she is hauled up tight on her cords, and the cords give: cut all six and she
 * falls;</li>
 * <li>phase 4: fallen into the bile she splits open, and her heart can be struck until it
 * stops.</li>
 * </ul>
 * Between blows she contracts (rings through her flesh), spits afterbirth, reaches out with cilia
 * to embrace and absorb, swells birth sacs, raises the bile, and when one of her young is killed
 * she grieves and brings her weight down on the killer like a hammer. A player held still on her
 * flesh too long is wed to her, sealed in a cocoon ({@link Absorption}). When her heart stops she
 * stills the chamber ({@link WombStill}) and the wound out opens wide; if she lets go, the chamber
 * simply ends. Her own box is small: her hitboxes are four {@link MotherPart}s.
 */
public class MotherEntity extends Monster {
    // ---- modes, phases and actions (synced) ------------------------------------------------

    /** Asleep, waiting for someone to come in. */
    public static final byte ASLEEP = 0;
    /** Waking: the fight is on but she does not yet act. */
    public static final byte WAKING = 1;
    /** Fighting. */
    public static final byte FIGHTING = 2;
    /** Won: her heart has stopped and the chamber is being stilled. */
    public static final byte STILL = 3;
    /** She has let go: the chamber is ending. */
    public static final byte LET_GO = 4;

    public static final byte NONE = 0, CONTRACTION = 1, SPIT = 2, EMBRACE = 3, SAG = 4, SACS = 5,
            FALLING = 6, BILE = 7, HAMMER = 8, GRIEF = 9;

    /** Ticks into a contraction at which its beats fall; each beat after the first sends a ring. */
    public static final int[] CONTRACT_BEATS = {0, 14, 28, 42};

    /** How long each action lasts, by action code. */
    private static final int[] ACTION_TICKS = {0, 82, 26, 66, 120, 30, 40, 40, 50, 30};

    private static final String[] ATTACKS = {"", "contraction", "spit", "embrace", "sag", "sacs", "", "bile", "hammer"};

    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_MODE_AT = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE_AT = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_AT = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    /** Game time her membrane split open, or -1. */
    private static final EntityDataAccessor<Integer> DATA_SPLIT_AT = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    /** Bit i set: cord i is cut. */
    private static final EntityDataAccessor<Integer> DATA_CUT = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BILE = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ARENA = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.INT);
    /** Which way she sags during a sag: 1 toward +z, -1 toward -z. */
    private static final EntityDataAccessor<Byte> DATA_SIDE = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Vector3f> DATA_AIM = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DATA_FACING = SynchedEntityData.defineId(MotherEntity.class, EntityDataSerializers.FLOAT);

    private static final ResourceLocation RELICS = ResourceLocation.fromNamespaceAndPath("binding", "relics/viscera");

    /** Health at which each phase gives way to the next, as a share of her maximum. */
    private static final float TO_PHASE_2 = 0.7F, TO_PHASE_3 = 0.4F;
    /** How far the fight reaches, and how long one must stay in it to take part. */
    private static final double REACH = 48.0;
    private static final int STILL_TICKS = 120, STILL_HOLD = 400, LET_GO_TICKS = 40;

    // ---- state ------------------------------------------------------------------------------

    private final MotherPart[] parts;
    private final Absorption absorption = new Absorption();
    private final Participants participants = new Participants(REACH, 400);
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.translatable("entity.binding.mother").withStyle(ChatFormatting.DARK_RED),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
    /** Ticks until she acts again. */
    private int rest = 60;
    /** The one she grieves against, for the blow that follows. */
    @Nullable private UUID griefAt;
    /** Whether the rewards for her stilling have been paid. */
    private boolean rewarded;
    /** Bile still to be raised to, one level a tick. */
    private int bileTarget = WombShape.BILE_TOP;
    private int bileFilled = WombShape.BILE_TOP;

    /** Eye lid openness and gaze, kept on the client for the renderer. */
    public float lid, lidO;
    public Vec3 look = Vec3.ZERO, lookO = Vec3.ZERO;

    public MotherEntity(EntityType<? extends MotherEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.xpReward = 500;
        this.parts = new MotherPart[] {
                new MotherPart(this, MotherPart.BODY_TALL), new MotherPart(this, MotherPart.BODY_WIDE),
                new MotherPart(this, MotherPart.EYE), new MotherPart(this, MotherPart.HEART)};
        this.setId(ENTITY_COUNTER.getAndAdd(this.parts.length + 1) + 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, REACH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MODE, ASLEEP);
        builder.define(DATA_PHASE, (byte) 1);
        builder.define(DATA_ACTION, NONE);
        builder.define(DATA_MODE_AT, 0);
        builder.define(DATA_PHASE_AT, 0);
        builder.define(DATA_ACTION_AT, 0);
        builder.define(DATA_SPLIT_AT, -1);
        builder.define(DATA_CUT, 0);
        builder.define(DATA_BILE, (int) WombShape.BILE_TOP);
        builder.define(DATA_ARENA, -1);
        builder.define(DATA_SIDE, (byte) 1);
        builder.define(DATA_AIM, new Vector3f());
        builder.define(DATA_FACING, 0F);
    }

    // ---- shared curves ------------------------------------------------------------------------

    /** Smoothstep of {@code x}, clamped to 0..1. */
    public static float ease(float x) {
        float t = Mth.clamp(x, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** A beat's swell over 0..1: a quick rise to the peak at 0.15, a slower fall, nothing outside. */
    public static float envelope(float x) {
        if (x <= 0F || x >= 1F) return 0F;
        return x < 0.15F ? ease(x / 0.15F) : 1F - ease((x - 0.15F) / 0.85F);
    }

    /** The height of her middle, relative to the chamber centre, when she floats fallen on bile at {@code bileTop}. */
    public static double floatingAt(int bileTop) {
        // The bile's surface is the top of its highest block; she floats with her middle 1.5 above it.
        return bileTop + 1.0 + 1.5;
    }

    // ---- placing her ----------------------------------------------------------------------------

    /** Hangs a new Mother at home in a freshly built chamber, tied by her six cords. */
    static void hang(ServerLevel womb, WombArenas.Arena arena) {
        MotherEntity mother = MotherEntities.MOTHER.get().create(womb);
        if (mother == null) return;
        mother.entityData.set(DATA_ARENA, arena.k);
        Vec3 home = mother.home();
        mother.moveTo(home.x, home.y - 0.5, home.z, 0F, 0F);
        mother.setPersistenceRequired();
        womb.addFreshEntity(mother);
        Vec3[] anchors = mother.anchors();
        for (int i = 0; i < anchors.length; i++) {
            MotherCordEntity.tie(womb, mother, i, anchors[i]);
        }
    }

    // ---- reading her (both sides) ---------------------------------------------------------------

    public byte mode() {
        return entityData.get(DATA_MODE);
    }

    public byte phase() {
        return entityData.get(DATA_PHASE);
    }

    public byte action() {
        return entityData.get(DATA_ACTION);
    }

    public int arenaIndex() {
        return entityData.get(DATA_ARENA);
    }

    /** Her chamber, on the server; null on the client or when it is gone. */
    @Nullable
    public WombArenas.Arena arena() {
        if (!(level() instanceof ServerLevel level) || arenaIndex() < 0) return null;
        return WombArenas.get(level.getServer()).get(arenaIndex());
    }

    /** The centre block of her chamber; every chamber offset is measured from it. */
    public BlockPos centreBlock() {
        return arenaIndex() >= 0 ? WombRealm.centre(arenaIndex()) : blockPosition();
    }

    /** The box of her chamber. */
    public AABB chamberBox() {
        WombArenas.Arena arena = arena();
        return arena != null ? arena.box() : new AABB(centreBlock()).inflate(40);
    }

    public int bileTop() {
        return entityData.get(DATA_BILE);
    }

    public Absorption absorption() {
        return absorption;
    }

    /** Her middle at the partial tick. */
    public Vec3 centre(float partialTick) {
        return getPosition(partialTick).add(0, 0.5, 0);
    }

    public Vec3 centre() {
        return centre(1F);
    }

    /** Which way she faces, in radians. */
    public double facing() {
        return entityData.get(DATA_FACING);
    }

    /** What she last aimed at. */
    public Vec3 aim() {
        return new Vec3(entityData.get(DATA_AIM));
    }

    private float now(float partialTick) {
        return (float) level().getGameTime() + partialTick;
    }

    public float modeAge(float partialTick) {
        return now(partialTick) - entityData.get(DATA_MODE_AT);
    }

    public float phaseAge(float partialTick) {
        return now(partialTick) - entityData.get(DATA_PHASE_AT);
    }

    public float actionAge(float partialTick) {
        return now(partialTick) - entityData.get(DATA_ACTION_AT);
    }

    public boolean split() {
        return entityData.get(DATA_SPLIT_AT) >= 0;
    }

    /** Ticks since she split open, or -1 if she has not. */
    public float splitAge(float partialTick) {
        int at = entityData.get(DATA_SPLIT_AT);
        return at < 0 ? -1F : now(partialTick) - at;
    }

    /** Her membrane is hard in phases 2 and 3 (until she splits). */
    public boolean hardened() {
        return (phase() == 2 || phase() == 3) && !split();
    }

    /** Whether she is down: falling, or split open on the bile. */
    public boolean fallen() {
        return action() == FALLING || split();
    }

    /** Her eye is open only in the middle of a sag. */
    public boolean eyeIsOpen() {
        if (action() != SAG || split()) return false;
        float age = actionAge(0F);
        return age >= 30F && age < 100F;
    }

    /** Ticks between her heartbeats: quicker as the fight goes on. */
    private int period() {
        if (mode() == ASLEEP) return 40;
        if (split()) return 12;
        return switch (phase()) {
            case 1 -> 24;
            case 2 -> 20;
            default -> 16;
        };
    }

    /** Whether a heartbeat falls on this tick. */
    public boolean beatNow() {
        return Math.floorMod(level().getGameTime(), (long) period()) == 0;
    }

    /** How strongly her heart is beating now, 0..1. */
    public float beat(float partialTick) {
        int period = period();
        float t = (Math.floorMod(level().getGameTime(), (long) period) + partialTick) / (period * 0.6F);
        return envelope(t);
    }

    public int cutMask() {
        return entityData.get(DATA_CUT);
    }

    public boolean cordCut(int i) {
        return (cutMask() & (1 << i)) != 0;
    }

    public int cordsLeft() {
        return 6 - Integer.bitCount(cutMask() & 0x3F);
    }

    /** The cords give only while she is hauled up tight, in her third phase. */
    public boolean cordsGive() {
        return mode() == FIGHTING && phase() == 3 && !fallen();
    }

    /** Where her six cords are tied, in the world. */
    public Vec3[] anchors() {
        Vec3 c = Vec3.atLowerCornerOf(centreBlock());
        Vec3[] local = WombShape.anchors();
        Vec3[] out = new Vec3[local.length];
        for (int i = 0; i < local.length; i++) out[i] = c.add(local[i]);
        return out;
    }

    /** Where cord {@code i}, tied at {@code anchor}, leaves her body. */
    public Vec3 cordRoot(int i, Vec3 anchor, float partialTick) {
        Vec3 c = centre(partialTick);
        Vec3 to = anchor.subtract(c);
        return to.lengthSqr() < 1.0E-6 ? c : c.add(to.normalize().scale(WombShape.RADIUS * 0.9));
    }

    /** How far her cords hang slack, 0 (tight) to 1. */
    public float slack(float partialTick) {
        if (fallen()) return 1F;
        if (action() == SAG) {
            float age = actionAge(partialTick);
            return 0.25F + 0.55F * (age < 100F ? ease(age / 30F) : 1F - ease((age - 100F) / 20F));
        }
        // Hauled up tight in her third phase.
        return phase() == 3 ? 0F : 0.25F;
    }

    /** How far she has drawn herself up for a hammer blow, 0..1. */
    public float hammerDraw(float partialTick) {
        if (action() != HAMMER) return 0F;
        float age = actionAge(partialTick);
        if (age < 30F) return ease(age / 30F);
        if (age < 36F) return 1F - ease((age - 30F) / 6F);
        return 0F;
    }

    /** Whether {@code entity} stands on her while she lies fallen. */
    public boolean bears(LivingEntity entity) {
        if (!fallen()) return false;
        AABB a = parts[0].getBoundingBox(), b = parts[1].getBoundingBox();
        AABB top = new AABB(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.min(a.minZ, b.minZ),
                Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.max(a.maxZ, b.maxZ)).inflate(0.5, 1.5, 0.5);
        return top.intersects(entity.getBoundingBox()) && entity.getY() >= Math.max(a.maxY, b.maxY) - 1.0;
    }

    /** Her state in one line, for the debug command. */
    public String info() {
        return String.format("The Old One: mode %d, phase %d, action %d (%.0f t), health %.1f/%.1f, cords %d left (mask %s),"
                        + " bile top %d, split %s, eye %s, participants %d near",
                mode(), phase(), action(), actionAge(0F), getHealth(), getMaxHealth(), cordsLeft(),
                Integer.toBinaryString(cutMask()), bileTop(), split(), eyeIsOpen() ? "open" : "shut",
                participants.near().size());
    }

    // ---- where she hangs ------------------------------------------------------------------------

    private Vec3 home() {
        return Vec3.atLowerCornerOf(centreBlock()).add(WombShape.HOME);
    }

    /** Where her middle should be now. */
    private Vec3 wantedMiddle() {
        Vec3 c = Vec3.atLowerCornerOf(centreBlock());
        Vec3 home = home();
        if (fallen()) {
            return new Vec3(home.x, c.y + floatingAt(bileTop()), home.z);
        }
        if (action() == SAG) {
            float age = actionAge(0F);
            Vec3 sag = c.add(WombShape.sagTo(entityData.get(DATA_SIDE), bileTop()));
            float k = age < 100F ? ease(age / 30F) : 1F - ease((age - 100F) / 20F);
            return home.lerp(sag, k);
        }
        // Hauled up tight in her third phase; drawn up further for a hammer blow.
        double lift = (phase() == 3 ? 2.2 : 0.0) + 1.5 * hammerDraw(0F);
        return home.add(0, lift, 0);
    }

    // ---- ticking --------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide) {
            clientTick();
        } else if (level() instanceof ServerLevel level) {
            serverTick(level);
        }
        placeParts();
    }

    @Override
    public void aiStep() {
        // She neither walks nor falls: her position is set each tick.
        this.updateSwingTime();
    }

    private void clientTick() {
        lidO = lid;
        lookO = look;
        float want = eyeIsOpen() ? 1F : (mode() == ASLEEP || mode() == STILL ? 0F : 0.08F);
        lid = Mth.approach(lid, want, 0.08F);
        // The eye follows the nearest player.
        Entity near = level().getNearestPlayer(this, REACH);
        Vec3 to = near == null ? Vec3.ZERO : near.getEyePosition().subtract(centre(1F));
        look = to.lengthSqr() < 1.0E-4 ? look : look.lerp(to.normalize(), 0.15);
        MotherEffects.tick(this);
    }

    private void serverTick(ServerLevel level) {
        // Move toward where she should be, no more than 0.35 a tick.
        Vec3 want = wantedMiddle().subtract(0, 0.5, 0);
        Vec3 step = want.subtract(position());
        double len = step.length();
        if (len > 1.0E-3) {
            setPos(position().add(len > 0.35 ? step.scale(0.35 / len) : step));
        }
        participants.count(level, centre(), 1);
        List<ServerPlayer> near = participants.near();
        face(near);
        raiseBile(level);

        switch (mode()) {
            case ASLEEP -> {
            }
            case WAKING -> {
                if (modeAge(0F) >= 60F) setMode(FIGHTING);
            }
            case FIGHTING -> fight(level, near);
            case STILL -> stilling(level);
            default -> {
                if (modeAge(0F) >= LET_GO_TICKS) {
                    Mothers.end(level, arenaIndex(), true);
                    discard();
                }
            }
        }
        updateBar(level);
    }

    /** Turns her toward the nearest player in the fight, a little each tick. */
    private void face(List<ServerPlayer> near) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : near) {
            double d = p.distanceToSqr(this);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null || action() == SAG) return;
        Vec3 to = nearest.position().subtract(centre());
        float want = (float) Math.atan2(to.x, to.z);
        float now = entityData.get(DATA_FACING);
        float turn = Mth.wrapDegrees((want - now) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        entityData.set(DATA_FACING, now + Mth.clamp(turn, -0.05F, 0.05F));
    }

    private void fight(ServerLevel level, List<ServerPlayer> near) {
        if (near.isEmpty() && participants.all().isEmpty()) return;
        absorption.forgetGone(level);
        absorption.tick(level, this, near, p -> clottedOn(level, p));
        if (tickCount % 5 == 0) absorption.send(level.players(), near);

        // The phase follows her health.
        float share = getHealth() / getMaxHealth();
        if (phase() == 1 && share <= TO_PHASE_2) setPhase((byte) 2);
        else if (phase() == 2 && share <= TO_PHASE_3) setPhase((byte) 3);

        byte action = action();
        float age = actionAge(0F);
        if (action != NONE) {
            act(level, action, (int) age, near);
            if (action() == action && age >= ACTION_TICKS[action]) endAction(level, action);
            return;
        }
        if (--rest > 0 || near.isEmpty()) return;
        choose(level, near);
    }

    /** Whether the player stands in one of her clotted afterbirths. */
    private static boolean clottedOn(ServerLevel level, ServerPlayer player) {
        for (AfterbirthEntity glob : level.getEntitiesOfClass(AfterbirthEntity.class, player.getBoundingBox().inflate(3))) {
            if (glob.isClot() && glob.covers(player)) return true;
        }
        return false;
    }

    /** Picks her next move, by phase. */
    private void choose(ServerLevel level, List<ServerPlayer> near) {
        ServerPlayer target = near.get(random.nextInt(near.size()));
        List<Byte> can = new ArrayList<>(List.of(CONTRACTION, SPIT, EMBRACE, SACS));
        if (split()) {
            can = new ArrayList<>(List.of(CONTRACTION, SPIT, EMBRACE));
        } else if (phase() == 2) {
            // The sag is what opens her eye, so it comes up most.
            can.add(SAG);
            can.add(SAG);
            if (bileTop() < WombShape.BILE_MAX) can.add(BILE);
        } else if (phase() == 3) {
            can.add(HAMMER);
            if (bileTop() < WombShape.BILE_MAX) can.add(BILE);
        }
        start(level, can.get(random.nextInt(can.size())), target);
    }

    /** Starts an action against {@code target}. */
    private void start(ServerLevel level, byte action, @Nullable ServerPlayer target) {
        entityData.set(DATA_ACTION, action);
        entityData.set(DATA_ACTION_AT, (int) level.getGameTime());
        if (target != null) {
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
            entityData.set(DATA_AIM, new Vector3f((float) at.x, (float) at.y, (float) at.z));
        }
        switch (action) {
            case CONTRACTION -> sound(level, MotherSounds.CONTRACT.get(), 4F, 1F);
            case SPIT -> sound(level, MotherSounds.AFTERBIRTH.get(), 3F, 0.9F);
            case EMBRACE -> sound(level, MotherSounds.EMBRACE.get(), 3F, 1F);
            case SAG -> {
                Vec3 to = target != null ? target.position() : centre();
                entityData.set(DATA_SIDE, (byte) (to.z >= centre().z ? 1 : -1));
                sound(level, MotherSounds.SAG.get(), 4F, 1F);
            }
            case SACS -> sound(level, MotherSounds.SAC_SWELL.get(), 3F, 1F);
            case BILE -> sound(level, MotherSounds.BILE_RISE.get(), 4F, 1F);
            case HAMMER -> sound(level, MotherSounds.HAMMER_TELL.get(), 5F, 1F);
            case GRIEF -> sound(level, MotherSounds.GRIEVE.get(), 5F, 1F);
            case FALLING -> sound(level, MotherSounds.FALL.get(), 6F, 1F);
            default -> {
            }
        }
    }

    /** One tick of the action under way. */
    private void act(ServerLevel level, byte action, int age, List<ServerPlayer> near) {
        switch (action) {
            case CONTRACTION -> {
                for (int i = 1; i < CONTRACT_BEATS.length; i++) {
                    if (age == CONTRACT_BEATS[i]) squeeze(level, near, 3F + i);
                }
                if (age == 60) squeeze(level, near, 8F);
            }
            case SPIT -> {
                if (age == 20) {
                    Vec3 from = centre().add(0, WombShape.RADIUS * 0.7, 0);
                    AfterbirthEntity.fling(level, this, from, aim());
                }
            }
            case EMBRACE -> {
                if (age >= 40 && age < 45) embrace(level, near);
            }
            case SAG -> {
                if (age == 30) sound(level, MotherSounds.EYE_OPEN.get(), 3F, 1F);
            }
            case SACS -> {
                if (age == 10) {
                    int n = 0;
                    for (ServerPlayer p : near) {
                        if (n++ >= 3) break;
                        BirthSacEntity.swell(level, this, p, 100 + random.nextInt(60));
                    }
                }
            }
            case FALLING -> {
                // She splits open once she lies on the bile.
                if (!split() && position().add(0, 0.5, 0).distanceTo(wantedMiddle()) < 0.5) {
                    entityData.set(DATA_SPLIT_AT, (int) level.getGameTime());
                    setPhase((byte) 4);
                    sound(level, MotherSounds.SPLIT.get(), 6F, 1F);
                    OldOneTitle.show(participants.near(),
                            Component.translatable("entity.binding.mother").withStyle(ChatFormatting.DARK_RED),
                            Component.translatable("message.binding.mother.split").withStyle(ChatFormatting.RED));
                }
            }
            case BILE -> {
                if (age == 20) bileTarget = Math.min(WombShape.BILE_MAX, bileTop() + 3);
            }
            case HAMMER -> {
                if (age == 30) hammer(level, near);
            }
            case GRIEF -> {
                if (age == 28) {
                    ServerPlayer at = griefAt == null ? null : level.getServer().getPlayerList().getPlayer(griefAt);
                    griefAt = null;
                    start(level, HAMMER, at);
                }
            }
            default -> {
            }
        }
    }

    private void endAction(ServerLevel level, byte action) {
        if (action == FALLING && !split()) return;
        entityData.set(DATA_ACTION, NONE);
        entityData.set(DATA_ACTION_AT, (int) level.getGameTime());
        // Quicker to act again the further the fight has gone.
        rest = (split() ? 30 : 70 - 10 * phase()) + random.nextInt(30);
    }

    /** A contraction's ring: everyone pressed to her flesh is crushed and thrown up. */
    private void squeeze(ServerLevel level, List<ServerPlayer> near, float damage) {
        sound(level, MotherSounds.CONVULSE.get(), 3F, 0.9F + random.nextFloat() * 0.2F);
        WombArenas.Arena arena = arena();
        for (ServerPlayer p : near) {
            if (!Absorption.onFlesh(p, arena)) continue;
            p.hurt(OldOneDamage.source(level, MotherDamage.CRUSH, this), damage * OldOneDamage.scale(level));
            p.setDeltaMovement(p.getDeltaMovement().add(0, 0.55, 0));
            p.hurtMarked = true;
        }
    }

    /** The cilia reach: everyone within reach is drawn toward her and half absorbed. */
    private void embrace(ServerLevel level, List<ServerPlayer> near) {
        Vec3 c = centre();
        for (ServerPlayer p : near) {
            double d = p.position().distanceTo(c);
            if (d > WombShape.RADIUS + 10.0) continue;
            absorption.add(p, 8F);
            Vec3 pull = c.subtract(p.position()).normalize().scale(0.25);
            p.setDeltaMovement(p.getDeltaMovement().add(pull.x, 0.05, pull.z));
            p.hurtMarked = true;
        }
    }

    /** The hammer: her weight comes down where she aimed. */
    private void hammer(ServerLevel level, List<ServerPlayer> near) {
        sound(level, MotherSounds.HAMMER.get(), 6F, 1F);
        Vec3 at = aim();
        for (ServerPlayer p : near) {
            double d = p.position().distanceTo(at);
            if (d > 5.0) continue;
            float k = (float) (1.0 - d / 5.0);
            p.hurt(OldOneDamage.source(level, MotherDamage.CRUSH, this), (6F + 10F * k) * OldOneDamage.scale(level));
            Vec3 away = p.position().subtract(at).multiply(1, 0, 1);
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
            p.setDeltaMovement(away.x * 0.9 * k, 0.5 * k, away.z * 0.9 * k);
            p.hurtMarked = true;
        }
    }

    /** Fills the chamber with bile, one level a tick, up to the wanted top. */
    private void raiseBile(ServerLevel level) {
        if (bileFilled >= bileTarget) return;
        int dy = ++bileFilled;
        BlockPos c = centreBlock();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -34; dx <= 34; dx++) {
            for (int dz = -26; dz <= 26; dz++) {
                if (!WombShape.inChamber(dx, dy, dz)) continue;
                pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                if (level.getBlockState(pos).isAir()) {
                    level.setBlock(pos, VisceraFluids.BILE_BLOCK.get().defaultBlockState(), 2);
                }
            }
        }
        entityData.set(DATA_BILE, bileFilled);
    }

    private void setMode(byte mode) {
        entityData.set(DATA_MODE, mode);
        entityData.set(DATA_MODE_AT, (int) level().getGameTime());
    }

    private void setPhase(byte phase) {
        if (phase() == phase) return;
        entityData.set(DATA_PHASE, phase);
        entityData.set(DATA_PHASE_AT, (int) level().getGameTime());
        if (level() instanceof ServerLevel level) {
            sound(level, MotherSounds.HURT.get(), 5F, 0.7F);
            if (phase == 3) sound(level, MotherSounds.HAUL.get(), 5F, 1F);
        }
    }

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        Vec3 c = centre();
        level.playSound(null, c.x, c.y, c.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private void updateBar(ServerLevel level) {
        boss.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0F, 1F));
        boolean shown = mode() == WAKING || mode() == FIGHTING;
        for (ServerPlayer p : level.players()) {
            boolean in = shown && p.distanceToSqr(centre()) < REACH * REACH;
            if (in) boss.addPlayer(p);
            else boss.removePlayer(p);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        boss.removePlayer(player);
    }

    // ---- the parts --------------------------------------------------------------------------------

    /** Puts her four hitboxes where her body, eye and heart are. */
    private void placeParts() {
        Vec3 c = centre(1F);
        double r = WombShape.RADIUS;
        // The membrane, as a tall box and a wide box about her middle; flattened once fallen.
        double tall = fallen() ? r * 1.0 : r * 2.0;
        double wide = fallen() ? r * 1.0 : r * 1.42;
        parts[0].place(c.x, c.y, c.z, (float) (r * 1.42), (float) tall, true, true);
        parts[1].place(c.x, c.y, c.z, (float) (r * 2.0), (float) wide, true, true);
        // The eye, out along her facing (or the side she sags to).
        double f = action() == SAG ? (entityData.get(DATA_SIDE) > 0 ? 0.0 : Math.PI) : facing();
        parts[2].place(c.x + Math.sin(f) * (r + 0.5), c.y + 0.6, c.z + Math.cos(f) * (r + 0.5), 2.4F, 2.4F,
                eyeIsOpen(), false);
        // The heart, above her middle; reachable only once she has split.
        parts[3].place(c.x, c.y + 3.5, c.z, 5.0F, 4.2F, split(), false);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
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
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // She belongs to her chamber, whatever the difficulty becomes.
        return false;
    }

    // ---- being hurt -------------------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Her own small box takes nothing but what bypasses invulnerability (the kill command).
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        return false;
    }

    /** A blow on one of her parts: what it does depends on the part and her state. */
    boolean hurtPart(MotherPart part, DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel level) || mode() != FIGHTING) return false;
        float dealt;
        if (part.isHeart()) {
            if (!split()) return false;
            dealt = amount * 1.5F;
        } else if (part.isEye()) {
            if (!eyeIsOpen()) return false;
            dealt = amount * 2F;
        } else {
            if (hardened() || split()) {
                // A hard membrane turns blows aside.
                sound(level, MotherSounds.HURT.get(), 1F, 1.6F);
                return false;
            }
            dealt = amount;
        }
        if (source.getEntity() instanceof ServerPlayer player) participants.hurtBy(player);
        // Her health never falls past the floor of her phase: the next phase takes it from there.
        float floor = switch (phase()) {
            case 1 -> getMaxHealth() * TO_PHASE_2 - 1F;
            case 2 -> getMaxHealth() * TO_PHASE_3 - 1F;
            case 3 -> getMaxHealth() * 0.25F;
            default -> 0F;
        };
        float health = Math.max(floor, getHealth() - dealt);
        setHealth(Math.max(1F, health));
        this.hurtTime = 10;
        this.hurtDuration = 10;
        sound(level, MotherSounds.HURT.get(), 2F, 0.9F + random.nextFloat() * 0.2F);
        if (split() && health <= 1F) win();
        return true;
    }

    // ---- the cords --------------------------------------------------------------------------------

    /** Cord {@code index} has been cut through. */
    void snapCord(int index, @Nullable ServerPlayer by) {
        if (cordCut(index) || !(level() instanceof ServerLevel level)) return;
        entityData.set(DATA_CUT, cutMask() | (1 << index));
        sound(level, MotherSounds.CORD_SNAP.get(), 5F, 0.9F + random.nextFloat() * 0.2F);
        if (by != null) participants.hurtBy(by);
        // Each cord takes a share of what health is left in her third phase.
        setHealth(Math.max(1F, getHealth() - getMaxHealth() * 0.025F));
        if (cordsLeft() == 0 && !fallen()) {
            start(level, FALLING, null);
        }
    }

    /**
     * Cuts up to {@code n} of her uncut cords and returns how many were cut; none while her cords
     * do not give (before her third phase, or once she is down).
     */
    public int cutCords(int n) {
        if (!(level() instanceof ServerLevel level) || !cordsGive()) return 0;
        int cut = 0;
        for (MotherCordEntity cord : level.getEntitiesOfClass(MotherCordEntity.class, chamberBox())) {
            if (cut >= n || !cordsGive()) break;
            if (cord.isCut() || cord.mother() != this || cordCut(cord.index())) continue;
            cord.sever(null);
            cut++;
        }
        // Cords whose knots are gone are cut on her side alone.
        for (int i = 0; i < 6 && cut < n && cordsGive(); i++) {
            if (!cordCut(i)) {
                snapCord(i, null);
                cut++;
            }
        }
        return cut;
    }

    // ---- what others do to her ------------------------------------------------------------------

    /** A player has come into her chamber: asleep, she wakes. */
    void greet(ServerPlayer player) {
        if (!(level() instanceof ServerLevel level)) return;
        if (mode() == ASLEEP) {
            setMode(WAKING);
            entityData.set(DATA_PHASE_AT, (int) level.getGameTime());
            WombArenas.Arena arena = arena();
            if (arena != null) WombArenas.get(level.getServer()).setState(arena, WombArenas.State.FIGHT);
            sound(level, MotherSounds.HEARTBEAT.get(), 6F, 0.8F);
            OldOneTitle.show(List.of(player),
                    Component.translatable("entity.binding.mother").withStyle(ChatFormatting.DARK_RED),
                    Component.translatable("message.binding.mother.woken").withStyle(ChatFormatting.RED));
        } else if (mode() == WAKING || mode() == FIGHTING) {
            OldOneTitle.show(List.of(player),
                    Component.translatable("entity.binding.mother").withStyle(ChatFormatting.DARK_RED),
                    Component.translatable("message.binding.mother.fighting").withStyle(ChatFormatting.RED));
        }
    }

    /** The player has been absorbed all the way: she seals them into her lining. */
    void wed(ServerPlayer player) {
        if (level() instanceof ServerLevel level) {
            WombCocoonEntity.take(level, this, player);
        }
    }

    /** One of her young has been killed by {@code killer}: she grieves, then strikes at them. */
    void grieve(ServerPlayer killer) {
        if (!(level() instanceof ServerLevel level) || mode() != FIGHTING || fallen()) return;
        griefAt = killer.getUUID();
        byte now = action();
        // She breaks off anything but a blow already falling.
        if (now != HAMMER && now != GRIEF) start(level, GRIEF, killer);
    }

    /** The grief, forced from the command; false when she cannot grieve now. */
    public boolean forceGrief(ServerPlayer killer) {
        if (mode() != FIGHTING || fallen() || !(level() instanceof ServerLevel level) || level.players().isEmpty()) {
            return false;
        }
        griefAt = killer.getUUID();
        start(level, GRIEF, killer);
        return true;
    }

    /** Starts the named attack now; false when she is not fighting, is down, or there is no such attack. */
    public boolean forceAttack(String name) {
        if (mode() != FIGHTING || fallen() || !(level() instanceof ServerLevel level)) return false;
        for (byte a = 1; a < ATTACKS.length; a++) {
            if (!ATTACKS[a].isEmpty() && ATTACKS[a].equals(name)) {
                List<ServerPlayer> near = participants.near();
                start(level, a, near.isEmpty() ? null : near.get(0));
                return true;
            }
        }
        return false;
    }

    /** Puts her straight into phase {@code p} (1 to 4), fighting; phase 4 cuts her cords and she falls. */
    public void forcePhase(int p) {
        if (!(level() instanceof ServerLevel level)) return;
        if (mode() != FIGHTING) setMode(FIGHTING);
        int clamped = Mth.clamp(p, 1, 4);
        float share = switch (clamped) {
            case 1 -> 1F;
            case 2 -> TO_PHASE_2;
            case 3 -> TO_PHASE_3;
            default -> 0.25F;
        };
        setHealth(Math.max(1F, getMaxHealth() * share - 1F));
        if (clamped < 4) {
            entityData.set(DATA_ACTION, NONE);
            setPhase((byte) clamped);
            return;
        }
        setPhase((byte) 3);
        cutCords(6);
        if (!fallen()) start(level, FALLING, null);
    }

    /** Her heart stops: she stills the chamber, pays the ones who fought her, and the way out opens wide. */
    public void win() {
        if (!(level() instanceof ServerLevel level) || mode() == STILL || mode() == LET_GO) return;
        setMode(STILL);
        entityData.set(DATA_ACTION, NONE);
        setHealth(1F);
        sound(level, MotherSounds.STILL.get(), 8F, 1F);
        WombStill.begin(level, this);
        for (ServerPlayer p : participants.near()) {
            PacketDistributor.sendToPlayer(p, new StillPayload(STILL_TICKS + STILL_HOLD));
            PacketDistributor.sendToPlayer(p, new WombFadePayload(2, 40));
        }
        pay(level);
        WombWoundEntity.openWide(level, arenaIndex());
    }

    /** She lets go: the chamber ends and everyone in it is sent back. */
    public void letGo(ServerLevel level) {
        if (mode() == LET_GO || mode() == STILL) return;
        setMode(LET_GO);
        entityData.set(DATA_ACTION, NONE);
        sound(level, MotherSounds.WITHDRAW.get(), 6F, 1F);
    }

    private void stilling(ServerLevel level) {
        int age = (int) modeAge(0F);
        if (age < STILL_TICKS) {
            // The stillness spreads through her flesh in shares over the first ticks.
            int from = age * WombStill.SPREAD / STILL_TICKS;
            int to = (age + 1) * WombStill.SPREAD / STILL_TICKS;
            WombStill.spread(level, this, from, to);
        } else if (age >= STILL_TICKS + STILL_HOLD) {
            Mothers.end(level, arenaIndex(), false);
            discard();
        }
    }

    /** The still heart for everyone who took part, present or not. */
    private void pay(ServerLevel level) {
        if (rewarded) return;
        rewarded = true;
        for (UUID id : participants.all()) {
            List<ItemStack> things = new ArrayList<>();
            things.add(new ItemStack(MotherItems.STILL_HEART.get()));
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null) {
                OldOneRewards.rewardAbsent(level.getServer(), id, OldOne.MOTHER, things, RELICS, 250, "mother_still");
            } else {
                OldOneRewards.reward(p, OldOne.MOTHER, things, RELICS, 250, "mother_still");
            }
        }
    }

    // ---- saving -----------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Mode", mode());
        tag.putByte("Phase", phase());
        tag.putInt("Arena", arenaIndex());
        tag.putInt("Cut", cutMask());
        tag.putInt("Bile", bileTop());
        tag.putInt("BileTarget", bileTarget);
        tag.putBoolean("Split", split());
        tag.putBoolean("Rewarded", rewarded);
        tag.putFloat("Facing", entityData.get(DATA_FACING));
        tag.put("Absorption", absorption.save());
        tag.put("Participants", participants.save());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        long now = level().getGameTime();
        entityData.set(DATA_MODE, tag.getByte("Mode"));
        entityData.set(DATA_MODE_AT, (int) now);
        entityData.set(DATA_PHASE, (byte) Math.max(1, tag.getByte("Phase")));
        entityData.set(DATA_PHASE_AT, (int) now);
        entityData.set(DATA_ARENA, tag.contains("Arena") ? tag.getInt("Arena") : -1);
        entityData.set(DATA_CUT, tag.getInt("Cut"));
        int bile = tag.contains("Bile") ? tag.getInt("Bile") : WombShape.BILE_TOP;
        entityData.set(DATA_BILE, bile);
        bileFilled = bile;
        bileTarget = Math.max(bile, tag.getInt("BileTarget"));
        entityData.set(DATA_SPLIT_AT, tag.getBoolean("Split") ? (int) now - 100 : -1);
        rewarded = tag.getBoolean("Rewarded");
        entityData.set(DATA_FACING, tag.getFloat("Facing"));
        absorption.load(tag.getCompound("Absorption"));
        participants.load(tag.getCompound("Participants"));
        // A fight interrupted by saving resumes between moves.
        entityData.set(DATA_ACTION, NONE);
        if (split()) entityData.set(DATA_PHASE, (byte) 4);
        else if (cordsLeft() == 0 && mode() == FIGHTING) {
            // With every cord cut she is still falling.
            entityData.set(DATA_ACTION, FALLING);
            entityData.set(DATA_ACTION_AT, (int) now);
        }
    }

    @Override
    public void die(DamageSource source) {
        // Killed outright (by the kill command): the chamber ends as if she let go.
        super.die(source);
        if (level() instanceof ServerLevel level && arenaIndex() >= 0 && mode() != STILL) {
            Mothers.end(level, arenaIndex(), true);
        }
    }
}
