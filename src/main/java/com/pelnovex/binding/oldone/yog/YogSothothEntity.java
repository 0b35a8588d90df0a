/*
 * Runs a boss fight at one eyeball's gate as a server-side mode machine: serverTick records player
 * trails, advances the Threshold's wave, then dispatches to waking, fight, closing, withdrawing or
 * fading by mode. open builds the entity, raises the Threshold and starts waking; waking arms the
 * attack countdowns at 200 ticks; fight counts them down and nextAttack starts at most one attack
 * per call, by priority. die moves it to closing and withdraw moves it to withdrawing, and both
 * end in fading, where it waits for the Threshold to crumble and then discards itself. The
 * participants list feeds targeting, the damage split, globe and snare counts, and the rewards,
 * while the trail and ground maps serve rewinds and fall catches. Only the eyeball cell, home,
 * mode, phase, turner and participants are saved, so loading rebuilds the Threshold and resets
 * every timer.
 */
package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.oldone.OldOneEntities;
import com.pelnovex.binding.oldone.OldOneItems;
import com.pelnovex.binding.oldone.OldOneMomentPayload;
import com.pelnovex.binding.oldone.OldOneRewards;
import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.oldone.OldOneTitle;
import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.oldone.RewindPayload;
import com.pelnovex.binding.oldone.TimeTrail;
import com.pelnovex.binding.spoils.SpoilsDamage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Old One at an eyeball's gate. It wakes over the gate, fights in three phases,
 * and then either closes (beaten) or withdraws (left alone), and finally fades while
 * the Threshold crumbles.
 *
 * Modes: 0 waking, 1 fighting, 2 closing, 3 withdrawing, 4 fading.
 */
public class YogSothothEntity extends YogBody {
    /** How far from home a player counts as taking part. */
    public static final double REACH = 80.0;
    /** How far from it the boss bar is shown. */
    public static final double BAR = 96.0;
    /** How many ticks a rewind puts players back. */
    public static final int REWIND_BACK = 100;
    /** Ticks spent fading before the Threshold starts to crumble. */
    public static final int FADE_WAIT = 200;
    /** Ticks after the Threshold is gone before it is discarded. */
    public static final int LAST_CATCH = 200;

    /**
     * Idle limit in ticks with no participant near. fight adds 20 at each 20-tick check, so 60
     * empty checks in a row end the fight through withdraw; any check with someone near resets the
     * count to zero.
     */
    private static final int ALONE_LIMIT = 1200;
    /**
     * Cap on one non-forced blow, applied after the part multiplier and the split by the number
     * fighting. Damage that bypasses invulnerability skips this cap.
     */
    private static final float MOST_A_BLOW = 60F;

    /** Which pool all of it drops from. */
    private static final ResourceLocation RELICS =
        ResourceLocation.fromNamespaceAndPath("binding", "relics/end_of_times");

    /**
     * The bar's name starts on phase one; enterPhase, forcePhase and loading rename it. updateBar
     * adds and drops players by distance, and it is emptied on removal, at the end of closing and
     * on withdraw.
     */
    private final ServerBossEvent boss = new ServerBossEvent(barName(1),
        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_20);
    /** Everyone taking part; drives the rewards. */
    private final Participants participants = new Participants(REACH, 600);
    /** Recent positions, for the rewind. */
    private final TimeTrail trail = new TimeTrail();
    /** The last solid footing of each player, for catching falls. */
    private final Map<UUID, Vec3> ground = new HashMap<>();
    /** Recent blows per attacker: game time and the damage dealt. */
    private final Map<UUID, long[]> struck = new HashMap<>();

    /**
     * Cell coordinates of the eyeball; these two ints are what gets saved, and eyeball() rebuilds
     * the cached eyeball from them after a load.
     */
    private int eyeRi;
    private int eyeRj;
    /**
     * Cache filled by open and letGo, and cleared on load; eyeball() resolves it again lazily on
     * the server.
     */
    @Nullable private VoidTerrain.Eyeball eyeball;

    /**
     * Fixed anchor of the fight. It stays zero until open, letGo or loading sets it, and it is the
     * centre for drifting, participant counts, trail recording (160 blocks), within() and fall
     * catches.
     */
    private Vec3 home = Vec3.ZERO;
    /**
     * Built by open, letGo or loading; most uses check it for null, and fading finishes at once
     * when it is missing.
     */
    @Nullable private Threshold threshold;
    /** Its three anchor points and which one it is holding, once it splits. Null until then. */
    @Nullable private Vec3[] slots;
    /**
     * Index 0..2 into slots for the anchor this body holds; the echoes take the other two through
     * (slot + 1 + k) % 3.
     */
    private int slot;

    /**
     * Echoes alive in phase three. fight prunes removed ones every tick and respawns a missing
     * index every 20 ticks; removal, die, withdraw and split discard or vanish them.
     */
    private final List<YogEchoEntity> echoes = new ArrayList<>();
    /** Who turned the key. */
    @Nullable private UUID turner;

    // Countdowns to the next of each move.
    private int eyesIn;
    /**
     * These countdowns do not all run together: gaze, globes, snare and rewind drop every fight
     * tick, pull and core only from phase two, swap only in phase three, while eyes, target and
     * swoop drop inside their own checks. Each may sit at or below zero until its move can start.
     */
    private int gazeIn;
    private int looseIn;
    private int snareIn;
    private int rewindIn;
    private int swoopIn;
    private int pullIn;
    private int swapIn;
    private int targetIn;
    private int coreIn;

    /**
     * Set by begin and counted down in tickAction; when it reaches zero, endAction clears the
     * action and sets a rest.
     */
    private int actionLeft;   // ticks of the current action remaining
    /**
     * endAction sets this to 20..39 ticks, and a successful gaze sets it to 20. It only counts
     * down on ticks with no action running.
     */
    private int rest;         // ticks before the next attack may start
    private int alone;        // ticks with nobody near it, for the idle timer

    /**
     * Refreshed every 20 fight ticks from participants.fighting(5). It divides damage taken and
     * raises the globe and snare counts; the value 1 leaves damage unsplit.
     */
    private int fighting = 1;

    // ── the swoop ─────────────────────────────────────────────────────────────
    @Nullable private Vec3 swoopTo;
    /**
     * Side-swoop target for the first echo. It is set only in phase three and cleared when the
     * swoop ends.
     */
    @Nullable private Vec3 echoSwoopTo;
    private int swoopAge = -1;            // -1 between swoops
    private int goneFor = -1;             // ticks since the Threshold crumbled away, -1 before

    /**
     * Swoop timeline: 40 ticks easing down, 140 held low, 40 easing back, so one swoop lasts 220
     * ticks of swoopAge.
     */
    private static final int SWOOP_IN = 40;
    private static final int SWOOP_LOW = 140;
    private static final int SWOOP_OUT = 40;

    public YogSothothEntity(EntityType<? extends YogSothothEntity> type, Level level) {
        super(type, level);
    }

    // ── birth ─────────────────────────────────────────────────────────────────

    /**
     * Opens the gate at {@code eyeball} and brings the Old One out over it.
     *
     * @param turner who turned the key, if anyone.
     */
    public static YogSothothEntity open(ServerLevel level, VoidTerrain.Eyeball eyeball, @Nullable ServerPlayer turner) {
        // Every field is set before addFreshEntity, so the YogGates registration in onAddedToLevel
        // sees a complete entity with its eyeball, home and Threshold.
        YogSothothEntity yog = new YogSothothEntity(OldOneEntities.YOG_SOTHOTH.get(), level);

        yog.eyeRi = eyeball.ri();
        yog.eyeRj = eyeball.rj();
        yog.eyeball = eyeball;
        yog.home = YogArena.home(level, eyeball);
        yog.turner = turner == null ? null : turner.getUUID();
        yog.threshold = new Threshold(eyeball, YogArena.seed(level));
        // The Threshold starts rising at the current game time; waking keeps calling tickRaise on
        // it each tick until the fight begins.
        yog.threshold.raise(level.getGameTime());
        yog.setHeart(ThresholdLayout.heartOf(eyeball, YogArena.seed(level)));

        // Starts half a block below home, facing the gate direction, in mode 0 at full health.
        yog.moveTo(yog.home.x, yog.home.y - 0.5, yog.home.z, 0f, 0f);
        yog.setGate(YogArena.gate(eyeball), YogArena.dir(eyeball));
        yog.setFront(YogArena.dir(eyeball));
        yog.setBorn(level.getGameTime());

        yog.setMode((byte) 0);
        yog.setHealth(yog.getMaxHealth());

        // Once it is in the level, the record marks this eyeball's Threshold as raised and the
        // keyhole there is hidden.
        level.addFreshEntity(yog);
        ThresholdRecord.get(level).raised(eyeball.key());

        KeyholeEntity.hide(level, eyeball, true);

        Vec3 gate = YogArena.gate(eyeball);

        level.playSound(null, gate.x, gate.y, gate.z, OldOneSounds.YOG_GATE_OPEN.get(), SoundSource.HOSTILE, 10F, 1F);
        level.playSound(null, gate.x, gate.y, gate.z, GateSounds.DILATE.get(), SoundSource.HOSTILE, 8F, 1F);
        Vec3 heart = yog.heart();
        if (heart != null) {
            level.playSound(null, heart.x, heart.y, heart.z, GateSounds.QUAKE.get(), SoundSource.HOSTILE, 10F, 1f);
        }

        // Every player within 128 blocks of home gets the key message in chat, not the action bar.
        for (ServerPlayer sp : yog.within(128.0)) {
            sp.displayClientMessage(say("message.binding.gatekeeper.key_turns"), false);
        }

        return yog;
    }

    /** Puts an already fading Old One at {@code e}, unless one is there already. */
    static void letGo(ServerLevel level, VoidTerrain.Eyeball e) {
        // Does nothing when YogGates already holds an entity for this eyeball key. Otherwise it
        // builds one straight into mode 4 with the Threshold assumed raised and set to phase 4. No
        // turner, participants or health are set, so fading just waits FADE_WAIT ticks and then
        // crumbles the Threshold.
        if (YogGates.at(level, e.key()) != null) return;

        YogSothothEntity yog = new YogSothothEntity(OldOneEntities.YOG_SOTHOTH.get(), level);
        int seed = YogArena.seed(level);
        yog.eyeRi = e.ri();
        yog.eyeRj = e.rj();
        yog.eyeball = e;
        yog.home = YogArena.home(level, e);
        yog.threshold = new Threshold(e, seed);
        yog.threshold.assumeRaised(1);
        yog.threshold.setPhase(4);
        yog.setHeart(ThresholdLayout.heartOf(e, seed));
        yog.moveTo(yog.home.x, yog.home.y - 0.5, yog.home.z, 0f, 0f);
        yog.setGate(YogArena.gate(e), YogArena.dir(e));
        yog.setFront(YogArena.dir(e));
        yog.setBorn(level.getGameTime());
        yog.setMode((byte) 4);
        level.addFreshEntity(yog);
    }

    @Override public boolean isEcho() { return false; }

    /** Both eyeball coordinates packed into one long. */
    public long eyeballKey() { return ((long) eyeRi << 32) | (eyeRj & 0xffffffffL); }

    /** Resolved from the {@link VoidTerrain} cell and cached; cleared on load. */
    @Nullable
    public VoidTerrain.Eyeball eyeball() {
        // Resolves only on the server; on the client the cache stays whatever it was, normally
        // null.
        if (eyeball == null && level() instanceof ServerLevel level) {
            eyeball = VoidTerrain.eyeball(eyeRi, eyeRj, YogArena.seed(level));
        }
        return eyeball;
    }

    public Vec3 home() { return home; }
    /**
     * Open means waking or fighting. holdsTheSummit adds closing and fading but leaves out
     * withdrawing (mode 3).
     */
    public boolean isOpen() { return mode() == 0 || mode() == 1; }
    public boolean holdsTheSummit() { return isOpen() || mode() == 2 || mode() == 4; }
    public boolean isFading() { return mode() == 4; }

    public Participants participants() { return participants; }
    public TimeTrail trail() { return trail; }
    @Nullable public UUID turner() { return turner; }
    /**
     * Both helpers fall back to empty or null while there is no Threshold, so callers like castOut
     * and reachDown simply find no spots.
     */
    List<Vec3> stands(ServerLevel level) { return threshold == null ? List.of() : threshold.stands(level); }
    @Nullable ThresholdLayout layout() { return threshold == null ? null : threshold.layout(); }

    // ── lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onAddedToLevel() {
        // Registers with YogGates on the server only, which is what letGo checks to avoid a second
        // entity at the same gate.
        super.onAddedToLevel();
        if (!level().isClientSide) YogGates.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        // Server-side cleanup on any removal: it leaves YogGates, empties the boss bar, and
        // discards and forgets every echo.
        super.onRemovedFromLevel();
        if (!level().isClientSide) {
            YogGates.remove(this);
            boss.removeAllPlayers();
            for (YogEchoEntity echo : echoes) echo.discard();
            echoes.clear();
        }
    }

    // ── tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // The client only runs the base tick; all the fight logic runs in serverTick, and never
        // after removal.
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (isRemoved()) return;
        serverTick(level);
    }

    private void serverTick(ServerLevel level) {
        // Without a resolvable eyeball the whole tick is skipped, including the mode timers and
        // trail recording.
        if (eyeball() == null) return;
        long now = level.getGameTime();

        // Records every player within 160 blocks of home on every tick, in all modes, so a rewind
        // at fight time has 100 ticks of history to go back to.
        for (ServerPlayer sp : level.players()) if (sp.distanceToSqr(home) < 160.0 * 160.0) {
            trail.record(sp, now);
        }

        if (threshold != null) {
            threshold.tickWave(level, now);
        }

        // One handler per mode; any other mode value does nothing.
        switch (mode()) {
            case 0 -> waking(level);
            case 1 -> fight(level);
            case 2 -> closing(level);
            case 3 -> withdrawing(level);
            case 4 -> fading(level);
            default -> {}
        }
    }

    // ── the wake ──────────────────────────────────────────────────────────────

    private void waking(ServerLevel level) {
        // t is the age of the current mode. The integer checks fire on the tick where it truncates
        // to 60, 150 or a multiple of 8, and the body eases 20% of the way toward home each tick.
        float t = modeAge(1f);
        long now = level.getGameTime();
        drift(home, 0.2);

        if (threshold != null) threshold.tickRaise(level, now);

        // At 60 ticks everyone inside the eyeball is thrown out, and a moment payload goes to
        // players within 128 blocks.
        if ((int) t == 60) {
            flare();
            castOut(level);
            for (ServerPlayer sp : within(128.0)) sp.displayClientMessage(say("message.binding.gatekeeper.opens"), false);
            OldOneMomentPayload.send(within(128.0), 0, 60);
        }

        if ((int) t == 150) {
            title(level, 1, 20, 70, 30);
            Vec3 g = gateCentre();
            level.playSound(null, g.x, g.y, g.z, GateSounds.ARRIVE.get(), SoundSource.HOSTILE, 10F, 1f);
        }

        if ((int) t % 8 == 0) {
            Vec3 g = gateCentre();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, g.x, g.y, g.z, 30, 6, 6, 6, 0.4);
        }

        // At 200 ticks the fight starts and the countdowns are armed. The pull and core values
        // only matter if phase two is reached through another path, because enterPhase(2) resets
        // them to 120 and 260.
        if (t >= 200F) {
            setMode((byte) 1);
            flare();
            eyesIn = 0;
            gazeIn = 100;
            looseIn = 220;
            snareIn = 330;
            rewindIn = 560;
            swoopIn = 300;
            pullIn = 200;
            swapIn = 240;
            coreIn = 200;

            level.playSound(null, home.x, home.y, home.z, OldOneSounds.YOG_PHASE.get(), SoundSource.HOSTILE, 8F, 0.8f);
            // Counts participants at once, so the first fight ticks and the bar see the current
            // crowd instead of waiting for the first 20-tick check.
            participants.count(level, home, 0);
            updateBar(level);
        }
    }

    /**
     * Throws everyone inside the eyeball out onto the stands in front of the gate, or onto
     * the summit stand once those run out.
     */
    private void castOut(ServerLevel level) {
        // Candidate spots are stands between 21.5 and 26.5 blocks along the layout from the gate
        // and within 7 blocks across, shuffled. Each player inside the eyeball who is alive and
        // not a spectator takes the next one, and once they run out everyone else goes to the
        // summit stand.
        VoidTerrain.Eyeball e = eyeball();
        ThresholdLayout l = layout();
        if (e == null) return;

        List<Vec3> spots = new ArrayList<>();
        if (l != null) for (Vec3 s : stands(level)) {
            double along = l.along(s.x, s.z);
            if (along > 21.5 && along < 26.5 && Math.abs(l.across(s.x, s.z)) < 7.0) spots.add(s);
        }
        Util.shuffle(spots, random);

        int k = 0;
        for (ServerPlayer sp : level.players()) {
            if (!e.holds(sp.position()) || sp.isSpectator() || !sp.isAlive()) continue;

            Vec3 to = k < spots.size() ? spots.get(k++) : Vec3.atBottomCenterOf(YogArena.summitStand(level, e));
            // Facing the gate.
            Vec3 g = gateCentre();
            // Yaw that looks from the landing spot at the gate, in degrees. With the gate straight
            // along +z, dx is 0 and atan2(0, dz) gives 0; with the gate along +x it gives -90,
            // matching Minecraft's yaw convention.
            float yaw = (float) Math.toDegrees(Math.atan2(-(g.x - to.x), g.z - to.z));

            // Chest-height points before and after the throw; the streak between them goes to
            // every player within 128 blocks of the landing spot.
            Vector3f a = new Vector3f((float) sp.getX(), (float) sp.getY() + 0.9f, (float) sp.getZ());
            Vector3f b = new Vector3f((float) to.x, (float) to.y + 0.9f, (float) to.z);

            sp.stopRiding();
            // Lands 0.1 above the spot with pitch -12 and no momentum, with fall distance reset
            // and 40 ticks of hidden-particle slow falling to soften the landing.
            sp.connection.teleport(to.x, to.y + 0.1, to.z, yaw, -12f);
            sp.setDeltaMovement(Vec3.ZERO);
            sp.resetFallDistance();
            sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, true));

            level.playSound(null, to.x, to.y, to.z, GateSounds.CAST_OUT.get(), SoundSource.HOSTILE, 1.8F, 1f);
            sp.displayClientMessage(say("message.binding.gate.cast_out"), true);
            for (ServerPlayer near : level.players()) if (near.distanceToSqr(to) < 128.0 * 128.0)
                PacketDistributor.sendToPlayer(near, RewindPayload.streak(a, b));
        }
    }

    /**
     * phase is clamped to 1..3 before indexing PHASE_NAMES, so any value shows one of the three
     * names; the title goes to players within 128 blocks of home.
     */
    private void title(ServerLevel level, int phase, int in, int stay, int out) {
        Component name = Component.translatable("entity.binding.gatekeeper")
            .withStyle(ChatFormatting.LIGHT_PURPLE);
        Component line = Component.translatable(PHASE_NAMES[Mth.clamp(phase, 1, 3) - 1])
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC);
        OldOneTitle.show(within(128.0), name, line, in, stay, out);
    }

    // ── the fight ─────────────────────────────────────────────────────────────

    private void fight(ServerLevel level) {
        long now = level.getGameTime();

        // Once a second it recounts participants, refreshes fighting and the bar, and runs the
        // idle timer. Peaceful difficulty or 1200 idle ticks withdraws at once, and the return
        // skips the rest of this tick's fight logic.
        if (tickCount % 20 == 0) {
            participants.count(level, home, 20);
            fighting = participants.fighting(5);
            updateBar(level);

            if (participants.near().isEmpty()) alone += 20; else alone = 0;
            if (alone >= ALONE_LIMIT || level.getDifficulty() == Difficulty.PEACEFUL) {
                withdraw(level);
                return;
            }
        }

        // Bar progress follows health every tick, clamped to 0..1.
        boss.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0F, 1F));

        // Records solid footing for each nearby participant, which catchFall uses as the place to
        // put them back.
        for (ServerPlayer sp : participants.near()) noteGround(sp);

        // targetIn is decremented on every tick because it is evaluated first. A new target is
        // picked when it runs out, when the target is not a player, or when that player has left
        // the near list.
        if (--targetIn <= 0 || !(target() instanceof ServerPlayer hunted) || !participants.near().contains(hunted)) {
            chooseTarget();
        }

        // Raises the Threshold if it is not yet raised, then mends, grows and ticks the rim.
        // landing supplies the summit stand or home for anyone who needs solid ground.
        if (threshold != null) {
            if (!threshold.raised()) threshold.tickRaise(level, now);
            threshold.mend(level, landing(level));
            threshold.tickGrow(level, now);
            threshold.tickRim(level, now, landing(level));
        }

        // Phase thresholds are health fractions: at or below 0.60 moves phase one to two, and at
        // or below 0.25 moves phase two to three.
        float health = getHealth() / getMaxHealth();
        if (phase() == 1 && health <= 0.60f) enterPhase(level, 2);
        if (phase() == 2 && health <= 0.25f) enterPhase(level, 3);

        move(level);
        steerFront();

        // Reaching zero reshuffles the eyes, and shuffleEyes sets the next countdown itself.
        if (--eyesIn <= 0) shuffleEyes(level);

        // Loosed globes are forgotten after a while.
        if (loosed() != 0 && now() - loosedAt() > 210L) {
            // Loosed globes are dropped from the mask 210 ticks after they were let go. Until then
            // loose() keeps retrying every 40 ticks and shuffleEyes will not reopen those eyes.
            clearLoosed();
        }

        // Plain countdowns drop every tick whether or not an attack is possible; nextAttack then
        // fires the highest-priority one at or below zero.
        gazeIn--;
        looseIn--;
        snareIn--;
        rewindIn--;
        if (phase() >= 2) {
            pullIn--;
            if (--coreIn <= 0) sinkCore(level);
        }
        if (phase() >= 3) swapIn--;

        tickGaze(level);

        // In phase three, once the slots exist, any missing echo index (0 or 1) is respawned on
        // each 20-tick beat, so a destroyed echo returns within a second.
        echoes.removeIf(Entity::isRemoved);
        if (phase() >= 3 && slots != null && echoes.size() < 2 && tickCount % 20 == 0) {
            for (int k = 0; k < 2; k++) {
                int which = k;
                if (echoes.stream().noneMatch(e -> e.which() == which)) echoes.add(YogEchoEntity.echo(level, this, k));
            }
        }
        // Echoes follow every tick, even outside phase three, as long as any are in the list.
        for (YogEchoEntity echo : echoes) echo.follow(this);

        // A running action blocks new attacks. rest only counts down between actions, and nothing
        // new starts while nobody is near.
        if (action() != 0) tickAction(level);
        else if (--rest <= 0 && !participants.near().isEmpty()) {
            nextAttack(level);
        }
    }

    /** Picks someone to hunt, preferring someone other than the current target. */
    private void chooseTarget() {
        // The next retarget comes in 140..199 ticks. If the random pick is the current target and
        // there is a choice, the next player in the list is taken instead, so with near [A, B] and
        // target A a pick of A becomes B.
        targetIn = 140 + random.nextInt(60);
        List<ServerPlayer> near = participants.near();
        if (near.isEmpty()) { setTargetId(-1); return; }
        Entity was = target();
        ServerPlayer pick = near.get(random.nextInt(near.size()));
        if (near.size() > 1 && pick == was) pick = near.get((near.indexOf(pick) + 1) % near.size());
        setTargetId(pick.getId());
    }

    /** Who it is hunting, if they are still near. */
    @Nullable
    private ServerPlayer hunted() {
        // Null unless the target is a player still in the near list.
        return target() instanceof ServerPlayer p && participants.near().contains(p) ? p : null;
    }

    /** From phase two on, slowly turns its front toward whoever it hunts. */
    private void steerFront() {
        // No steering in phase one. From phase two it aims at the hunted player's eyes, or at the
        // gate direction when nobody is hunted, and passes a 1.2-degree step in radians to
        // YogBody.turn each tick; a near-zero direction is skipped.
        if (phase() < 2) return;
        ServerPlayer hunted = hunted();
        Vec3 want = hunted == null ? gateDir() : hunted.getEyePosition().subtract(centre());
        if (want.lengthSqr() < 1e-4) return;
        setFront(YogBody.turn(front(), want.normalize(), Math.toRadians(1.2)));
    }

    // ── the eyes ──────────────────────────────────────────────────────────────

    /** Opens a new set of eyes, keeping the gazing ones open, and sends some of them reaching down. */
    private void shuffleEyes(ServerLevel level) {
        // Next shuffle in 110..139 ticks. The target open count is 3..5 in phase one and 4..6 from
        // phase two.
        eyesIn = 110 + random.nextInt(30);
        int count = phase() == 1 ? 3 + random.nextInt(3) : 4 + random.nextInt(3);

        // Gazing eyes stay open: 255 marks an empty gazer slot. Random eyes that are neither
        // loosed nor gazing are added until the mask holds the target count, and the gazers count
        // toward it.
        int mask = 0;
        for (int s = 0; s < 2; s++) if (gazer(s) != 255) mask |= 1 << gazer(s);

        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < 12; i++) if ((loosed() >> i & 1) == 0 && (mask >> i & 1) == 0) free.add(i);
        Util.shuffle(free, random);

        for (int k = 0; k < free.size() && Integer.bitCount(mask) < count; k++) mask |= 1 << free.get(k);
        // The same mask goes to the main body and to each echo, and each body then sends its own
        // reaching eyes down.
        setEyes(mask);
        reachDown(level, this, mask);
        for (YogEchoEntity echo : echoes) {
            echo.mirrorEyes(mask);
            reachDown(level, echo, mask);
        }
    }

    /** Drops two or three of the open eyes down next to players, one spot each. */
    private void reachDown(ServerLevel level, YogBody body, int mask) {
        // With no layout or nobody near, this body's reach is cleared instead.
        ThresholdLayout l = layout();
        List<ServerPlayer> near = participants.near();
        if (l == null || near.isEmpty()) { body.clearReach(); return; }

        // Reaches with 2 eyes in phase one and 3 after. Candidates are open eyes that are not
        // gazing and not loosed, shuffled, and players are taken in a shuffled order.
        int want = phase() == 1 ? 2 : 3;

        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            if ((mask >> i & 1) != 0 && gazer(0) != i && gazer(1) != i && (loosed() >> i & 1) == 0) open.add(i);
        Util.shuffle(open, random);

        List<ServerPlayer> order = new ArrayList<>(near);
        Util.shuffle(order, random);

        // At most min(want, candidates) eyes reach, and players are assigned round robin, so one
        // player can get two reaching eyes. A failed spot is skipped, so n can be smaller and only
        // the first n entries of spots are filled.
        int[] globes = new int[Math.min(want, open.size())];
        Vec3[] spots = new Vec3[globes.length];
        List<Vec3> taken = new ArrayList<>();
        int n = 0;
        for (int k = 0; k < globes.length; k++) {
            ServerPlayer mark = order.get(k % order.size());
            Vec3 spot = reachSpot(l, mark.position(), taken);
            if (spot == null) continue;
            globes[n] = open.get(k);
            spots[n] = spot;
            taken.add(spot);
            n++;
        }
        body.setReach(Arrays.copyOf(globes, n), spots);

        // Only the main body plays the reach sound, 4 blocks above its first spot, so echoes do
        // not repeat it.
        if (n > 0 && body == this) {
            Vec3 s = spots[0];
            level.playSound(null, s.x, s.y + 4, s.z, GateSounds.REACH.get(), SoundSource.HOSTILE,
                3f, 0.9f + random.nextFloat() * 0.2f);
        }
    }

    /**
     * A standing spot 2.5 to 5 blocks from {@code near}, inside the layout, clear of the
     * pillars and at least four blocks from the spots already taken.
     */
    @Nullable
    private Vec3 reachSpot(ThresholdLayout l, Vec3 near, List<Vec3> taken) {
        // Up to 12 random tries at 2.5 to 5 blocks from the player; null when all fail. A try is
        // rejected if it is still outside the layout after pulling, within 2 blocks of a pillar,
        // within 4 blocks of a taken spot, or has no stand height.
        for (int attempt = 0; attempt < 12; attempt++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 2.5 + random.nextDouble() * 2.5;
            double x = near.x + Math.cos(a) * d;
            double z = near.z + Math.sin(a) * d;

            // Pull it in toward the heart rather than throwing the spot away.
            for (int k = 0; k < 10 && !l.inner(x, z); k++) { x += (l.heart.x - x) * 0.2; z += (l.heart.z - z) * 0.2; }
            if (!l.inner(x, z) || l.nearPillar(x, z, 2.0)) continue;
            double fx = x;
            double fz = z;
            if (taken.stream().anyMatch(t -> Math.hypot(t.x - fx, t.z - fz) < 4.0)) continue;

            // Stand height comes from the floored block column; Integer.MIN_VALUE means there is
            // nowhere to stand there.
            int y = l.standY(Mth.floor(x), Mth.floor(z));
            if (y != Integer.MIN_VALUE) return new Vec3(x, y, z);
        }
        return null;
    }

    // ── movement / phases ─────────────────────────────────────────────────────

    private void move(ServerLevel level) {
        // Hangs over home until the split, then over the slot it holds.
        Vec3 anchor = phase() >= 3 && slots != null ? slots[slot] : home;

        // A swoop starts when its countdown is due, none is running, neither the rewind (4) nor
        // the pull (5) action is active, and the core is not sunk. swoopIn keeps falling while
        // blocked, so the swoop starts on the first clear tick.
        if (--swoopIn <= 0 && swoopAge < 0 && action() != 4 && action() != 5 && coreSink(1f) <= 0) {
            startSwoop(level);
        }
        // After the 220-tick swoop the next one is due in a jittered 260, 220 or 180 ticks by
        // phase.
        if (swoopAge >= 0) {
            swoopAge++;
            if (swoopTo != null) anchor = swooping(anchor, swoopTo);
            if (swoopAge >= SWOOP_IN + SWOOP_LOW + SWOOP_OUT) {
                swoopAge = -1; swoopTo = null; echoSwoopTo = null;
                swoopIn = jitter(phase() == 1 ? 260 : phase() == 2 ? 220 : 180);
            }
        }

        // Easing 0.08 closes 8% of the remaining gap each tick: 10 blocks away becomes 9.2 on the
        // next tick.
        drift(anchor, 0.08);
    }

    /** Eases toward {@code anchor} plus a slow sine drift around it; {@code ease} 1.0 is a snap. */
    private void drift(Vec3 anchor, double ease) {
        // The target is the anchor plus slow sine offsets of up to 2.2 blocks horizontally and 1.2
        // vertically, cut to 40% while held low in a swoop. The result is a centre point, so the
        // position is set half the bounding-box height below it.
        double t = time(1f);
        double wander = swoopAge >= SWOOP_IN && swoopAge < SWOOP_IN + SWOOP_LOW ? 0.4 : 1.0;
        Vec3 want = anchor.add(
            Math.sin(t * 0.011) * 2.2 * wander,
            Math.sin(t * 0.017 + 1.0) * 1.2 * wander,
            Math.cos(t * 0.013) * 2.2 * wander);
        Vec3 c = centre();
        Vec3 to = c.add(want.subtract(c).scale(ease));
        setPos(to.x, to.y - getBbHeight() * 0.5, to.z);
    }

    private void startSwoop(ServerLevel level) {
        // Without a heart it returns with swoopIn still due, so it tries again next tick. The body
        // aims 10.01 blocks above the chosen ground point, and the echo target exists only in
        // phase three.
        Vec3 heart = heart();
        ThresholdLayout l = layout();
        if (heart == null) return;

        Vec3 ground = swoopGround(l, heart, 0);
        swoopTo = ground.add(0, 10.01, 0);
        setSwoop(ground);

        echoSwoopTo = phase() >= 3 ? swoopGround(l, heart, 1).add(0, 10.01, 0) : null;
        swoopAge = 0;

        level.playSound(null, swoopTo.x, swoopTo.y, swoopTo.z, GateSounds.SWOOP.get(), SoundSource.HOSTILE, 8F, 1f);
    }

    /**
     * Where a swoop goes down: toward the players' average position, at most 3.5 blocks
     * from the heart. A nonzero {@code side} puts it nine blocks to one side of the heart instead.
     */
    private Vec3 swoopGround(@Nullable ThresholdLayout l, Vec3 heart, double side) {
        // Aims at the near players' average x and z, pulled in to at most 3.5 blocks from the
        // heart: an average 7 blocks east of the heart ends 3.5 blocks east. A nonzero side with a
        // layout replaces this with a point 9 blocks either way along the layout's (qx, qz) axis;
        // height is always the heart's.
        double x = heart.x, z = heart.z;
        List<ServerPlayer> near = participants.near();
        if (!near.isEmpty()) {
            double sx = 0, sz = 0;
            for (ServerPlayer p : near) { sx += p.getX(); sz += p.getZ(); }
            x = sx / near.size();
            z = sz / near.size();
        }
        double d = Math.hypot(x - heart.x, z - heart.z);
        double most = 3.5;
        if (d > most) { x = heart.x + (x - heart.x) / d * most; z = heart.z + (z - heart.z) / d * most; }

        if (side != 0 && l != null) {
            double across = random.nextBoolean() ? 9 : -9;
            x = heart.x + l.qx * across;
            z = heart.z + l.qz * across;
        }
        return new Vec3(x, heart.y, z);
    }

    /** The swoop over time: ease in, hold, ease out, arching up on the way. */
    private Vec3 swooping(Vec3 from, Vec3 to) {
        // k rises from 0 to 1 over the first 40 ticks, stays 1 for 140, then falls back over 40.
        // The added lift 2·sin(πk) is 0 at both ends and peaks at 2 blocks when k is 0.5.
        double k = swoopAge < SWOOP_IN ? YogShape.ease(swoopAge / (double) SWOOP_IN)
            : swoopAge < SWOOP_IN + SWOOP_LOW ? 1.0
            : 1.0 - YogShape.ease((swoopAge - SWOOP_IN - SWOOP_LOW) / (double) SWOOP_OUT);
        return from.lerp(to, k).add(0, 2 * Math.sin(Math.PI * k), 0);
    }

    /** Where echo {@code k} hangs; the first echo follows the side swoop. */
    Vec3 echoAnchor(int k) {
        // Home until the split. Echo k holds slot (slot + 1 + k) % 3, so with slot 2 echo 0 holds
        // 0 and echo 1 holds 1; only echo 0 follows the side swoop.
        if (slots == null) return home;
        Vec3 at = slots[(slot + 1 + k) % 3];
        if (k == 0 && echoSwoopTo != null && swoopAge >= 0) return swooping(at, echoSwoopTo);
        return at;
    }

    /** Sinks the core if it is free to; otherwise tries again in a second. */
    private void sinkCore(ServerLevel level) {
        // Blocked during a swoop, while the core is already sunk, or without a heart, and then
        // retries in 20 ticks. Otherwise the next sink is a jittered 420 ticks in phase two or 380
        // after.
        if (swoopAge >= 0 || coreSink(1f) > 0 || heart() == null) {
            coreIn = 20;
            return;
        }
        coreIn = jitter(phase() == 2 ? 420 : 380);
        sinkCore();
        Vec3 c = centre();
        level.playSound(null, c.x, c.y, c.z, GateSounds.CORE_SINK.get(), SoundSource.HOSTILE, 7F, 1f);
    }

    /**
     * Indexed by phase minus one after clamping to 1..3, both for the bar name and for the title.
     */
    private static final String[] PHASE_NAMES = {
        "boss.binding.gatekeeper.phase1",
        "boss.binding.gatekeeper.phase2",
        "boss.binding.gatekeeper.phase3",
    };

    /**
     * Sets the new phase, then runs the announcements: bar rename, sound, action-bar message,
     * moment payload and title. The Threshold gets a wave, growth in phase two and a broken rim in
     * phase three. Phase two brings pull and core forward to 120 and 260 ticks, and phase three
     * splits.
     */
    private void enterPhase(ServerLevel level, int phase) {
        setPhase(phase, false);
        flare();
        boss.setName(barName(phase));

        level.playSound(null, home.x, home.y, home.z, OldOneSounds.YOG_PHASE.get(),
            SoundSource.HOSTILE, 10F, phase == 2 ? 0.9f : 0.75f);
        for (ServerPlayer sp : within(128.0)) sp.displayClientMessage(say(phase == 2 ?
            "message.binding.gatekeeper.phase2" : "message.binding.gatekeeper.phase3"), true);
        OldOneMomentPayload.send(within(128.0), phase == 2 ? 1 : 2, 50);
        title(level, phase, 10, 50, 25);

        Vec3 heart = heart();
        if (threshold != null && heart != null) {
            threshold.wave(phase == 2 ? 2 : 3, level.getGameTime());
            if (phase == 2) threshold.grow(level.getGameTime());
            if (phase == 3) threshold.breakRim();
            level.playSound(null, heart.x, heart.y, heart.z, GateSounds.INLAY.get(), SoundSource.HOSTILE, 6F, phase == 2 ? 1f : 1.25f);
        }

        if (phase == 2) { pullIn = 120; coreIn = 260; }
        if (phase == 3) split(level);
    }

    /** Splits into three: itself and two echoes, each holding one of three anchor points. */
    private void split(ServerLevel level) {
        // It takes slot 0 and the two fresh echoes take 1 and 2; any leftover echoes are discarded
        // first, so there are exactly two.
        slots = YogArena.slots(level, home, gateDir());
        slot = 0;
        swapIn = 240;
        for (YogEchoEntity echo : echoes) echo.discard();
        echoes.clear();
        for (int k = 0; k < 2; k++) {
            YogEchoEntity echo = YogEchoEntity.echo(level, this, k);
            echoes.add(echo);
        }
        Vec3 c = centre();
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, OldOneSounds.YOG_SWAP.get(), SoundSource.HOSTILE, 8F, 0.7f);
    }

    /** Testing: sets health to the given phase's threshold and moves into that phase. */
    public void forcePhase(int phase) {
        // Only acts on the server while fighting. Health goes to the phase's fraction of max,
        // minus 1 for phases two and three: with 1000 max health, phase two sets 599.
        if (!(level() instanceof ServerLevel level) || mode() != 1) return;

        float at = phase == 1 ? 1f : phase == 2 ? 0.60f : 0.25f;
        // Just under the threshold, so the phase check does not move it on again.
        setHealth(getMaxHealth() * at - (phase == 1 ? 0f : 1f));
        // Going back undoes the split and resets the Threshold to the lower phase. Going forward
        // from one to three passes through enterPhase(2) first, so phase two's growth and timers
        // happen before the split.
        if (phase < phase()) {
            for (YogEchoEntity echo : echoes) echo.discard();
            echoes.clear();
            slots = null;
            setPhase(phase, true);
            boss.setName(barName(phase));
            if (threshold != null) {
                threshold.assumeRaised(phase);
                threshold.wave(phase == 1 ? 1 : 2, level.getGameTime());
            }
        } else if (phase > phase()) {
            if (phase == 3 && phase() == 1) enterPhase(level, 2);
            enterPhase(level, phase);
        }
    }

    /** Starts whichever attack is due, in strict priority order. */
    private void nextAttack(ServerLevel level) {
        // Starts at most one attack per call, checked in this order; a due rewind holds back every
        // other attack. When nothing is due, rest stays at or below zero and this runs again on
        // the next idle tick.
        List<ServerPlayer> near = participants.near();

        if (rewindIn <= 0) startRewind(level);
        else if (phase() >= 2 && pullIn <= 0) startPull(level);
        else if (phase() >= 3 && swapIn <= 0 && !echoes.isEmpty()) swap(level);
        else if (snareIn <= 0) snare(level, near);
        else if (looseIn <= 0) loose(level, near);
        else if (gazeIn <= 0 && !gazing()) startGazes(level, near);
    }

    /** Runs a move regardless of its timer, for testing. */
    public boolean forceAttack(String name) {
        // Counts participants first so the move has a fresh target list. A running action is ended
        // unless the move is reach, so the swap, swoop and core cases can return false after
        // already ending an action.
        if (!(level() instanceof ServerLevel level) || mode() != 1) return false;
        participants.count(level, home, 0);
        List<ServerPlayer> near = participants.near();

        if (action() != 0 && !name.equals("reach")) endAction();

        switch (name) {
            case "gaze" -> startGazes(level, near);
            case "globes" -> { clearLoosed(); loose(level, near); }
            case "snare" -> snare(level, near);
            case "rewind" -> startRewind(level);
            case "pull" -> startPull(level);
            case "swap" -> { if (echoes.isEmpty()) return false; swap(level); }
            case "swoop" -> { if (swoopAge >= 0) return false; startSwoop(level); }
            case "core" -> { if (phase() < 2) return false; coreIn = 0; sinkCore(level); }
            case "reach" -> shuffleEyes(level);
            default -> { return false; }
        }
        return true;
    }

    /**
     * The rewind (4) snaps players back at age 60 of its 65 ticks, and the pull (5) works every
     * tick. When the pull ends in phase two or later, the core sink is brought to within 25 ticks.
     */
    private void tickAction(ServerLevel level) {
        float t = actionAge(1f);

        switch (action()) {
            case 4 -> { if ((int) t == 60) snapBack(level); }
            case 5 -> pulling(level, t);
            default -> {}
        }

        if (--actionLeft <= 0) {
            if (action() == 5 && phase() >= 2) coreIn = Math.min(coreIn, 25);
            endAction();
        }
    }

    /**
     * Sets the action and how many ticks it runs; tickAction counts those ticks down.
     */
    private void begin(byte action, int ticks) {
        setAction(action);
        actionLeft = ticks;
    }

    /**
     * Clears the action and waits 20..39 ticks before nextAttack may run again.
     */
    private void endAction() {
        setAction((byte) 0);
        actionLeft = 0;
        rest = 20 + random.nextInt(20);
    }

    private float scale() {
        return OldOneDamage.scale(level());
    }

    /** {@code ticks} give or take a seventh. */
    private int jitter(int ticks) {
        // Integer spread of ticks/7 either side: 280 gives 240 plus nextInt(81), so 240..320.
        // Below 7 ticks the spread is zero and ticks comes back unchanged.
        return ticks - ticks / 7 + random.nextInt(ticks / 7 * 2 + 1);
    }

    // ── gaze / globes / snare ─────────────────────────────────────────────────

    private void startGazes(ServerLevel level, List<ServerPlayer> near) {
        // The countdown is reset even when nobody is near. The hunted player goes first in the
        // order; it gazes with 1 eye in phase one and 2 after, and each echo adds one gaze at a
        // shuffled player with 0.5F instead of 1F.
        gazeIn = jitter(phase() == 1 ? 180 : phase() == 2 ? 165 : 150);
        if (near.isEmpty()) return;

        ServerPlayer hunted = hunted();
        List<ServerPlayer> order = new ArrayList<>(near);
        Util.shuffle(order, random);
        // Whoever it hunts comes first.
        if (hunted != null) {
            order.remove(hunted);
            order.add(0, hunted);
        }
        int count = phase() == 1 ? 1 : 2;
        if (beginGaze(level, order, count, 1F)) {
            rest = 20;
            for (YogEchoEntity echo : echoes) {
                List<ServerPlayer> shuffled = new ArrayList<>(near);
                Util.shuffle(shuffled, random);
                echo.beginGaze(level, shuffled, 1, 0.5F);
            }
        }
    }

    /** Lets some globes loose at players, up to ten of its globes in the world at once. */
    private void loose(ServerLevel level, List<ServerPlayer> near) {
        // While earlier globes are still loosed it retries in 40 ticks. The count is 1 + fighting,
        // capped so it owns at most ten globes within 120 blocks: fighting 3 with 8 alive gives
        // min(4, 2) = 2.
        looseIn = jitter(phase() == 1 ? 280 : phase() == 2 ? 260 : 240);
        if (near.isEmpty()) return;
        if (loosed() != 0) { looseIn = 40; return; }

        int alive = level.getEntitiesOfClass(YogGlobeEntity.class, getBoundingBox().inflate(120.0),
            g -> g.owner() == this).size();
        int count = Math.min(2 + (fighting - 1), 10 - alive);
        if (count <= 0) return;

        List<Integer> free = new ArrayList<>();
        // Only eyes that are neither gazing nor reaching are let go. Players are taken round
        // robin, and each globe starts moving 0.25 outward from the centre; the loosed eyes are
        // then shut.
        for (int i = 0; i < 12; i++) if (gazer(0) != i && gazer(1) != i && !reaching(i)) free.add(i);
        Util.shuffle(free, random);

        int mask = 0;
        for (int k = 0; k < Math.min(count, free.size()); k++) {
            int i = free.get(k);
            mask |= 1 << i;
            Vec3 at = globe(i, 1f);
            ServerPlayer mark = near.get(k % near.size());
            YogGlobeEntity.loose(level, this, at, at.subtract(centre()).normalize().scale(0.25), mark);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 12, 1.2, 1.2, 1.2, 0.05);
        }
        setLoosed(mask);
        setEyes(eyes() & ~mask);
        begin((byte) 2, 20);
        level.playSound(null, home.x, home.y, home.z, OldOneSounds.YOG_GLOBE_LOOSE.get(), SoundSource.HOSTILE, 6F, 1f);
    }

    private void snare(ServerLevel level, List<ServerPlayer> near) {
        // Snares 1 + (fighting - 1) / 2 shuffled players, no more than are near: fighting 4 gives
        // 2, fighting 5 gives 3.
        snareIn = jitter(phase() == 1 ? 400 : phase() == 2 ? 370 : 340);
        if (near.isEmpty()) return;

        int count = Math.min(near.size(), 1 + (fighting - 1) / 2);
        List<ServerPlayer> order = new ArrayList<>(near);
        Util.shuffle(order, random);
        for (int k = 0; k < count; k++) YogSnareEntity.snare(level, this, order.get(k));

        begin((byte) 3, 15);
    }

    // ── rewind ────────────────────────────────────────────────────────────────

    private void startRewind(ServerLevel level) {
        // Recounts and warns nearby players 60 ticks ahead; the 65-tick action snaps back at age
        // 60, right as the warning ends.
        rewindIn = jitter(phase() == 1 ? 640 : phase() == 2 ? 440 : 360);
        participants.count(level, home, 0);
        TimeTrail.warn(participants.near(), 60);
        begin((byte) 4, 65);
    }

    /** Puts everyone near back {@link #REWIND_BACK} ticks along their trail. */
    private void snapBack(ServerLevel level) {
        // Iterates a snapshot of the near list. Each player put back loses their recorded footing,
        // so a fall caught before new footing is noted goes to the summit.
        participants.count(level, home, 0);
        flare();
        level.playSound(null, home.x, home.y, home.z, OldOneSounds.YOG_REWIND.get(), SoundSource.HOSTILE, 8F, 0.8f);
        for (ServerPlayer sp : List.copyOf(participants.near()))
            if (trail.rewind(sp, REWIND_BACK, 128.0)) {
                ground.remove(sp.getUUID());
                reel(sp);
            }
    }

    /** A short slowness after being put back. */
    private static void reel(ServerPlayer sp) {
        // Adds 30 ticks of level-one slowness unless a slowness with at least 30 ticks is already
        // running.
        MobEffectInstance slow = sp.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        if (slow == null || slow.getDuration() < 30) {
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, false, false));
        }
    }

    /** Rewinds one player, without giving back health they lost since. */
    void rewindAlone(ServerPlayer sp) {
        // Health after the rewind is capped at the health before it, so the rewind never heals.
        // When no rewind happens the player gets 40 ticks of slowness instead.
        float before = sp.getHealth();
        boolean back = trail.rewind(sp, REWIND_BACK, 128.0);
        if (back && sp.getHealth() > before) sp.setHealth(before);
        sp.displayClientMessage(say("message.binding.gatekeeper.never_there"), true);
        if (back) reel(sp);
        else sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, true));
    }

    // ── pull ──────────────────────────────────────────────────────────────────

    private void startPull(ServerLevel level) {
        // 400 jittered gives 343..457 ticks to the next pull; the pull itself runs for 120 ticks.
        pullIn = jitter(400);
        begin((byte) 5, 120);
        Vec3 c = centre();
        level.playSound(null, c.x, c.y, c.z, OldOneSounds.YOG_PULL.get(), SoundSource.HOSTILE, 8F, 1f);
    }

    /** Where the pull draws players to. */
    public Vec3 pullTo(float partialTick) {
        // The point is derived from the centre and the heart through overFloor, or is the centre
        // itself when there is no heart.
        Vec3 core = centre(partialTick);
        Vec3 heart = heart();
        return heart == null ? core : overFloor(core, heart);
    }

    private void pulling(ServerLevel level, float age) {
        Vec3 core = centre();
        Vec3 to = pullTo(1f);
        // Motes spawn 16 blocks out in a random direction. With a count of 0 the vanilla particle
        // call treats the offsets as a direction, so each mote flies toward the core: 2 per tick
        // during the warning, then one every third tick.
        int motes = age < 20F ? 2 : (int) age % 3 == 0 ? 1 : 0;
        for (int k = 0; k < motes; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            double b = random.nextDouble() * Math.PI - Math.PI / 2;
            Vec3 d = new Vec3(Math.cos(a) * Math.cos(b), Math.sin(b), Math.sin(a) * Math.cos(b));
            Vec3 from = core.add(d.scale(16.0));
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y, from.z, 0, -d.x, -d.y, -d.z, 0.5);
        }
        // The first second is only the warning.
        if (age < 20F) return;

        // Players are pulled when eligible, within 48 blocks of the core and not in a void
        // current. Every 20 ticks after the warning, starting at age 20, anyone within 4 blocks of
        // a globe surface takes 4 times the difficulty scale.
        for (ServerPlayer sp : level.players()) {
            if (!Participants.eligible(sp) || sp.distanceToSqr(core) > 48.0 * 48.0 || ridingCurrent(sp)) continue;
            if (sp.isPassenger()) sp.stopRiding();
            sp.setDeltaMovement(pull(sp.getDeltaMovement(), to.subtract(sp.getBoundingBox().getCenter())));
            if (((int) age - 20) % 20 == 0 && nearGlobe(sp, 4.0)) {
                sp.hurt(OldOneDamage.source(level, OldOneDamage.YOG_CRUSH, this), 4F * scale());
                sp.displayClientMessage(say("message.binding.gatekeeper.grind"), true);
            }
        }
    }

    /** Accelerates {@code v} toward {@code to}, capped at 0.6 blocks a tick. */
    public static Vec3 pull(Vec3 v, Vec3 to) {
        // Adds 0.05 toward the target each tick and caps speed at 0.6: at rest the result is 0.05,
        // and 0.58 toward the target grows to 0.63 and is scaled back to 0.6.
        if (to.lengthSqr() < 1e-4) return v;
        Vec3 next = v.add(to.normalize().scale(0.05));
        double speed = next.length();
        return speed > 0.6 ? next.scale(0.6 / speed) : next;
    }

    /** Whether the entity is being carried by a void current. */
    public static boolean ridingCurrent(Entity entity) {
        // Checks every block the entity's box touches; it needs both a current block and carries()
        // to agree.
        AABB box = entity.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (entity.level().getBlockState(pos).getBlock() instanceof VoidCurrentBlock
                && VoidCurrentBlock.carries(entity.level(), entity)) return true;
        }
        return false;
    }

    /** Whether the player is within {@code gap} of the surface of a globe that is not reaching. */
    private boolean nearGlobe(ServerPlayer sp, double gap) {
        // Counts only globes with radius over 0.3 that are not reaching; the gap is measured from
        // the player's box centre to the globe's surface.
        Vec3 at = sp.getBoundingBox().getCenter();
        for (int i = 0; i < 12; i++) {
            double r = globeRadius(i, 1f);
            if (r > 0.3 && reach[i] <= 0F && at.distanceTo(globe(i, 1f)) - r < gap) return true;
        }
        return false;
    }

    // ── swap ──────────────────────────────────────────────────────────────────

    /** Moves itself to another anchor point and the echoes to the rest. */
    private void swap(ServerLevel level) {
        // The new slot is one of the two others, (slot + 1 or + 2) % 3: slot 0 becomes 1 or 2. The
        // echoes then move to the remaining slots through echoAnchor, with flashes before and
        // after the jump.
        swapIn = jitter(240);
        if (slots == null) return;
        slot = (slot + 1 + random.nextInt(2)) % 3;

        List<YogBody> all = new ArrayList<>(echoes);
        all.add(this);
        for (YogBody body : all) {
            Vec3 c = body.centre();
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 4, 4, 4, 0.15);
            level.playSound(null, c.x, c.y, c.z, OldOneSounds.YOG_SWAP.get(), SoundSource.HOSTILE, 6F, 1f);
        }
        blink(this, slots[slot]);
        for (YogEchoEntity echo : echoes) blink(echo, echoAnchor(echo.which()));
        for (YogBody body : all) {
            Vec3 c = body.centre();
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        }
        begin((byte) 6, 10);
    }

    private static void blink(YogBody body, Vec3 to) {
        // to is a centre point, so the body is placed half its height lower, as in drift.
        body.teleportTo(to.x, to.y - body.getBbHeight() * 0.5, to.z);
    }

    // ── damage ────────────────────────────────────────────────────────────────

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Direct hits count as the body, with no part.
        return hurtPart(null, source, amount);
    }

    /**
     * Damage through one of its parts. The core takes more, shut eyes and the body less;
     * damage is split by the number fighting and capped per blow, and a repeated blow from
     * the same hand within half a second only counts for what it adds.
     */
    @Override
    boolean hurtPart(@Nullable YogPart part, DamageSource source, float amount) {
        // Outside the fight only damage that bypasses invulnerability lands, and in fading nothing
        // lands. Environmental damage types are ignored unless forced, as are hits from its own
        // bodies and globes.
        if (level().isClientSide || !isAlive()) return false;
        boolean forced = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (mode() != 1 && !forced || mode() == 4) return false;
        if (!forced && (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
            || source.is(DamageTypes.IN_WALL) || source.is(DamageTypeTags.IS_FIRE)
            || source.is(DamageTypes.LAVA) || source.is(DamageTypes.CRAMMING)
            || source.is(DamageTypes.FLY_INTO_WALL))) return false;

        Entity by = source.getEntity();
        if (by instanceof YogBody || by instanceof YogGlobeEntity) return false;

        // Multipliers: body 0.3, core 1.5, an open or gazing eye 1, a shut eye 0.3; forced damage
        // always 1.
        float worth;
        if (forced) worth = 1F;
        else if (part == null) worth = 0.3F;
        else if (part.isCore()) worth = 1.5F;
        else worth = !eyeOpen(part.index) && gazer(0) != part.index && gazer(1) != part.index ? 0.3F : 1F;

        // Damage tagged as echo skips the multiplier, the split and the cap and arrives as is.
        boolean echo = !forced && source.is(SpoilsDamage.ECHO);
        float dealt;
        if (echo) {
            dealt = amount;
        } else {
            if (source.is(DamageTypeTags.IS_EXPLOSION)) worth *= 0.5F;
            // Explosions halve the multiplier. For example, 20 on an open eye with three fighting
            // gives 20 / 2.2 ≈ 9.09, then capped at 60.
            dealt = amount * worth / (1F + 0.6F * (fighting - 1));
            if (!forced) dealt = Math.min(dealt, MOST_A_BLOW);
        }

        // Keys the repeat window by the direct entity for echo damage, otherwise by the causing
        // entity, then by the direct one; sourceless damage shares the all-zero key.
        UUID hand = echo && source.getDirectEntity() != null ? source.getDirectEntity().getUUID()
            : by != null ? by.getUUID()
            : source.getDirectEntity() != null ? source.getDirectEntity().getUUID() : new UUID(0L, 0L);
        long[] last = struck.get(hand);
        long gt = now();
        // Within 10 ticks only the excess over the last stored blow counts: 8 then 12 lands as 4.
        // The stored value is the reduced amount, kept as float bits in a long.
        if (last != null && gt - last[0] < 10L && !forced) {
            float before = Float.intBitsToFloat((int) last[1]);
            if (dealt <= before) return false;
            dealt -= before;
        }
        struck.put(hand, new long[]{gt, Float.floatToIntBits(dealt)});
        // Once more than 64 attackers are stored, entries older than 40 ticks are dropped.
        if (struck.size() > 64) struck.entrySet().removeIf(e -> gt - e.getValue()[0] > 40L);

        // Zeroing invulnerableTime before and after lets separate part hits land on consecutive
        // ticks instead of being blocked by the vanilla invulnerability window.
        invulnerableTime = 0;
        boolean hurt = super.hurt(source, dealt);
        invulnerableTime = 0;
        // Only players who land a hit are recorded, through participants.hurtBy.
        if (hurt && by instanceof ServerPlayer sp) participants.hurtBy(sp);

        if (hurt && level() instanceof ServerLevel level) {
            Vec3 at = part == null ? centre() : part.getBoundingBox().getCenter();
            // Full-value hits get crits and the hurt sound; weakened ones get a dull amethyst
            // sound instead.
            if (worth >= 1F) {
                level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 18, 0.6, 0.6, 0.6, 0.4);
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 6, 0.4, 0.4, 0.4, 0.08);
                level.playSound(null, at.x, at.y, at.z, OldOneSounds.YOG_HURT.get(), SoundSource.HOSTILE,
                    3F, 0.9f + random.nextFloat() * 0.2f);
            } else {
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z, 8, 0.5, 0.5, 0.5, 0.1);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE,
                    2.5F, 0.55f + random.nextFloat() * 0.1f);
            }
        }
        return hurt;
    }

    /** Testing: hits a part of the given kind, or the nearest reachable one, and reports the damage taken. */
    @Nullable
    public String testHit(ServerPlayer sp, String kind, float amount) {
        // A named kind takes the first pickable part of that kind. "near" takes the nearest
        // pickable part, but only if the player could interact with it. Named hits clear the
        // player's repeat entry first, and the result is the part kind and the health lost.
        YogPart pick = null;
        if (!kind.equals("near")) {
            for (YogPart part : parts) {
                if (part.isPickable() && kind.equals(kindOf(part))) { pick = part; break; }
            }
        } else {
            pick = nearestPart(sp);
            if (pick != null && !sp.canInteractWithEntity(pick.getBoundingBox(), 0.0)) pick = null;
        }
        if (pick == null) return null;

        String what = kindOf(pick);
        float before = getHealth();
        if (!kind.equals("near")) struck.remove(sp.getUUID());
        hurtPart(pick, damageSources().playerAttack(sp), amount);
        return String.format("%s %.2f", what, before - getHealth());
    }

    /**
     * Classifies a part as core, shut (neither open nor gazing), reach or eye.
     */
    private String kindOf(YogPart part) {
        if (part.isCore()) return "core";
        boolean open = eyeOpen(part.index) || gazer(0) == part.index || gazer(1) == part.index;
        return !open ? "shut" : reaching(part.index) ? "reach" : "eye";
    }

    @Nullable
    private YogPart nearestPart(ServerPlayer sp) {
        YogPart best = null;
        double bestD = Double.MAX_VALUE;
        for (YogPart part : parts) {
            if (!part.isPickable()) continue;
            double d = part.getBoundingBox().distanceToSqr(sp.getEyePosition());
            if (d < bestD) { bestD = d; best = part; }
        }
        return best;
    }

    // ── the end ───────────────────────────────────────────────────────────────

    @Override
    public void die(DamageSource source) {
        // Runs once, from waking or fighting. It never calls the vanilla death path: it sets mode
        // 2 and clears actions, gazes, eyes, reach and echoes, and closing takes over from there.
        if (level().isClientSide || mode() == 2 || mode() == 3 || mode() == 4) return;
        setHealth(0F);
        setMode((byte) 2);
        endAction();
        setGazers(255, 255);
        setEyes(0);
        clearReach();
        boss.setProgress(0F);
        for (YogEchoEntity echo : echoes) echo.vanish();
        echoes.clear();
    }

    /** Ends the fight as a win. */
    public void win() {
        // Only from waking or fighting. Waking is moved to fighting first, then die starts the
        // closing.
        if (mode() != 1 && mode() != 0) return;
        if (mode() == 0) setMode((byte) 1);
        die(damageSources().genericKill());
    }

    @Override
    protected void tickDeath() {
        // Keeps the death timer at zero, so zero health never runs the vanilla death sequence.
        deathTime = 0;
    }

    @Override
    public boolean isAlive() {
        // Counts as alive while closing or fading even at zero health, so ticking and modeAge keep
        // running through those modes.
        return !isRemoved() && (getHealth() > 0F || mode() == 2 || mode() == 4);
    }

    private void closing(ServerLevel level) {
        // Closing timeline by mode age: at 1 globes and snares are dispelled, gate particles fall
        // every 6 ticks until 110, a sound plays at 126, the flash and the Threshold's dimming
        // come at 130, and at 140 it is closed and starts fading.
        float t = modeAge(1f);
        Vec3 g = gateCentre();
        if ((int) t == 1) {
            level.playSound(null, g.x, g.y, g.z, OldOneSounds.YOG_WITHDRAW.get(), SoundSource.HOSTILE, 8F, 1.2f);
            dispel(level);
        }
        if ((int) t % 6 == 0 && t < 110F) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, g.x, g.y, g.z, 40, 5, 5, 5, 0.6);
        }
        if ((int) t == 126) {
            level.playSound(null, g.x, g.y, g.z, OldOneSounds.YOG_CLOSE.get(), SoundSource.HOSTILE, 12F, 1f);
        }
        if ((int) t == 130) {
            level.sendParticles(ParticleTypes.FLASH, g.x, g.y, g.z, 3, 1, 1, 1, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, g.x, g.y, g.z, 1, 0, 0, 0, 0);
            OldOneMomentPayload.send(within(128.0), 3, 60);
            lightDies(level);
        }
        if (t >= 140F) {
            closed(level);
            boss.removeAllPlayers();
            setMode((byte) 4);
        }
    }

    /**
     * Does nothing without a Threshold or a heart.
     */
    private void lightDies(ServerLevel level) {
        Vec3 heart = heart();
        if (threshold == null || heart == null) return;
        threshold.dim(level.getGameTime());
        level.playSound(null, heart.x, heart.y, heart.z, GateSounds.LIGHT_DIES.get(), SoundSource.HOSTILE, 8F, 1f);
    }

    /** Pops its globes and removes its snares. */
    private void dispel(ServerLevel level) {
        // Affects only its own globes and snares within 120 blocks of its box.
        AABB reach = getBoundingBox().inflate(120.0);
        for (YogGlobeEntity globe : level.getEntitiesOfClass(YogGlobeEntity.class, reach, g -> g.owner() == this)) {
            globe.popNow();
        }
        for (YogSnareEntity ring : level.getEntitiesOfClass(YogSnareEntity.class, reach, r -> r.ownedBy(this))) {
            ring.discard();
        }
    }

    /** The gate is closed: the arena regrows and everyone who took part is rewarded. */
    private void closed(ServerLevel level) {
        // Regrows the arena, then rewards everyone in participants.all(): an iridescent globe
        // each, plus the gate key for the turner. Offline players go through rewardAbsent.
        VoidTerrain.Eyeball e = eyeball();
        if (e != null) YogArena.regrow(level, e);
        for (ServerPlayer sp : within(128.0)) sp.displayClientMessage(say("message.binding.gatekeeper.whole"), false);

        for (UUID id : participants.all()) {
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(id);
            List<ItemStack> things = new ArrayList<>();
            things.add(new ItemStack(OldOneItems.IRIDESCENT_GLOBE.get()));
            if (id.equals(turner)) things.add(new ItemStack(OldOneItems.KEY_OF_THE_GATE.get()));
            if (sp == null) {
                OldOneRewards.rewardAbsent(level.getServer(), id, OldOne.YOG_SOTHOTH, things, RELICS, 250, "gatekeeper_closed");
                continue;
            }
            OldOneRewards.reward(sp, OldOne.YOG_SOTHOTH, things, RELICS, 250, "gatekeeper_closed");
            sp.displayClientMessage(say("message.binding.gatekeeper.closed"), true);
        }
        release(level);
    }

    /** Leaves without being beaten. */
    public void withdraw(ServerLevel level) {
        // Ignored once it is closing, withdrawing or fading, so a second call has no effect.
        if (mode() == 2 || mode() == 3 || mode() == 4) return;
        setMode((byte) 3);
        endAction();
        setGazers(255, 255);
        setEyes(0);
        clearReach();
        for (YogEchoEntity echo : echoes) echo.vanish();
        echoes.clear();
        boss.removeAllPlayers();
        dispel(level);
        Vec3 g = gateCentre();
        level.playSound(null, g.x, g.y, g.z, OldOneSounds.YOG_WITHDRAW.get(), SoundSource.HOSTILE, 10F, 0.8f);
        for (ServerPlayer sp : within(128.0)) sp.displayClientMessage(say("message.binding.gatekeeper.withdraws"), false);
    }

    private void withdrawing(ServerLevel level) {
        // Dims at 60 ticks. At 120 a silver key is dropped at the rift with no motion and
        // unlimited lifetime, after loading its chunk, and then it starts fading.
        float t = modeAge(1f);
        if ((int) t == 60) lightDies(level);
        if (t >= 120F) {
            VoidTerrain.Eyeball e = eyeball();
            if (e != null) {
                // Gives back a silver key at the rift.
                level.getChunkAt(BlockPos.containing(e.riftSpot()));
                ItemEntity key = new ItemEntity(level, e.riftSpot().x, e.riftSpot().y + 0.2, e.riftSpot().z,
                    new ItemStack(OldOneItems.SILVER_KEY.get()));
                key.setDeltaMovement(Vec3.ZERO);
                key.setUnlimitedLifetime();
                level.addFreshEntity(key);
                level.sendParticles(ParticleTypes.END_ROD, key.getX(), key.getY() + 0.3, key.getZ(), 20, 0.3, 0.3, 0.3, 0.02);
            }
            release(level);
            setMode((byte) 4);
        }
    }

    private void fading(ServerLevel level) {
        // Waits FADE_WAIT ticks, then crumbles the Threshold each tick. Once tickCrumble returns
        // true, goneFor counts LAST_CATCH more ticks before it finishes, so fading lasts at least
        // 400 ticks.
        if (tickCount % 20 == 0) participants.count(level, home, 0);
        float t = modeAge(1f);
        if (threshold == null) { finish(level); return; }
        if (t < FADE_WAIT) return;
        threshold.crumble(level.getGameTime());
        if (goneFor < 0 && threshold.tickCrumble(level, level.getGameTime(), landing(level))) goneFor = 0;
        if (goneFor >= 0 && ++goneFor >= LAST_CATCH) finish(level);
    }

    /** Where to put someone who needs solid ground: the summit stand, or home. */
    private Supplier<Vec3> landing(ServerLevel level) {
        // Evaluated on each call, so it follows the eyeball's summit stand as it stands then, and
        // falls back to home.
        return () -> {
            VoidTerrain.Eyeball e = eyeball();
            return e == null ? home : Vec3.atBottomCenterOf(YogArena.summitStand(level, e));
        };
    }

    /**
     * Marks the Threshold gone and shows the keyhole again only if the eyeball has no eyes left;
     * discarding then runs the onRemovedFromLevel cleanup.
     */
    private void finish(ServerLevel level) {
        VoidTerrain.Eyeball e = eyeball();
        if (e != null) {
            ThresholdRecord.get(level).gone(e.key());
            if (!EyeballData.get(level).hasEyes(e.key())) KeyholeEntity.show(level, e);
        }
        discard();
    }

    /**
     * Clears TwiceLived for every online player in participants.everyone(); offline ones are
     * skipped.
     */
    private void release(ServerLevel level) {
        for (UUID id : participants.everyone()) {
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(id);
            if (sp != null) TwiceLived.clear(sp);
        }
    }

    // ── falls ─────────────────────────────────────────────────────────────────

    private void noteGround(ServerPlayer sp) {
        // Footing is recorded only when standing on a block with a collision shape 0.2 below the
        // feet and not riding a current.
        if (!sp.onGround()) return;
        BlockPos below = BlockPos.containing(sp.getX(), sp.getY() - 0.2, sp.getZ());
        if (!level().getBlockState(below).getCollisionShape(level(), below).isEmpty() && !ridingCurrent(sp)) {
            ground.put(sp.getUUID(), sp.position());
        }
    }

    /**
     * The footing still holds if its chunk is loaded, the block below is solid, and a standing
     * player box 0.05 above it collides with nothing.
     */
    private static boolean stillStands(ServerLevel level, ServerPlayer sp, Vec3 at) {
        BlockPos below = BlockPos.containing(at.x, at.y - 0.2, at.z);
        return level.isLoaded(below) && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
            && level.noCollision(sp, sp.getDimensions(Pose.STANDING).makeBoundingBox(at.add(0.0, 0.05, 0.0)));
    }

    /** Catches a falling player and puts them back on their last footing, or on the summit. */
    public void catchFall(ServerPlayer sp) {
        // Falls back to the summit stand, or home, while fading, when no footing is recorded, when
        // the footing is over 160 blocks from home, or when it no longer holds. Fall distance is
        // reset both before and after the teleport.
        ServerLevel level = sp.serverLevel();
        Vec3 to = ground.get(sp.getUUID());
        boolean free = mode() == 4;
        if (free || to == null || to.distanceToSqr(home) > 160.0 * 160.0 || !stillStands(level, sp, to)) {
            VoidTerrain.Eyeball e = eyeball();
            to = e == null ? home : Vec3.atBottomCenterOf(YogArena.summitStand(level, e));
        }
        sp.stopRiding();
        sp.resetFallDistance();
        sp.connection.teleport(to.x, to.y + 0.05, to.z, sp.getYRot(), sp.getXRot());
        sp.setDeltaMovement(Vec3.ZERO);
        sp.resetFallDistance();
        sp.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
        level.playSound(null, to.x, to.y, to.z, OldOneSounds.YOG_CATCH.get(), SoundSource.PLAYERS, 2F, 1f);
        level.sendParticles(ParticleTypes.END_ROD, to.x, to.y + 1.0, to.z, 30, 0.4, 0.8, 0.4, 0.06);
        // Forgets the trail, so a rewind cannot carry the player back into the fall. Catches while
        // fading only show a message; otherwise the player is marked in TwiceLived.
        trail.forget(sp.getUUID());
        if (free) {
            sp.displayClientMessage(say("message.binding.gate.caught_free"), true);
            return;
        }
        sp.displayClientMessage(say("message.binding.gatekeeper.twice"), true);
        TwiceLived.add(sp);
    }

    // ── boss bar / messages ───────────────────────────────────────────────────

    private static MutableComponent barName(int phase) {
        // The entity name and a grey dot, then the clamped phase name in italics.
        return Component.translatable("entity.binding.gatekeeper").withStyle(ChatFormatting.LIGHT_PURPLE)
            .append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.translatable(PHASE_NAMES[Mth.clamp(phase, 1, 3) - 1])
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /** Shows the bar within {@link #BAR} blocks and hides it a little further out. */
    private void updateBar(ServerLevel level) {
        // Drops players in another level or beyond 96 times √1.2, about 105 blocks, and adds
        // players within 96; the gap keeps the bar from flickering at the edge.
        for (ServerPlayer sp : List.copyOf(boss.getPlayers())) {
            if (sp.level() != level || sp.distanceToSqr(this) > BAR * BAR * 1.2) boss.removePlayer(sp);
        }
        for (ServerPlayer sp : level.players()) {
            if (sp.distanceToSqr(this) < BAR * BAR) boss.addPlayer(sp);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer sp) {
        super.stopSeenByPlayer(sp);
        // The bar is dropped for any player the entity stops being tracked for.
        boss.removePlayer(sp);
    }

    /**
     * Measured from home, not from the current position.
     */
    List<ServerPlayer> within(double reach) {
        List<ServerPlayer> list = new ArrayList<>();
        if (level() instanceof ServerLevel level) {
            for (ServerPlayer sp : level.players()) if (sp.distanceToSqr(home) < reach * reach) list.add(sp);
        }
        return list;
    }

    /**
     * Dark purple italic text for all its chat and action-bar lines.
     */
    static Component say(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC);
    }

    /** A debugging summary of its state. */
    public String info() {
        // Lists position and health, timers, eye masks, gaze beams and reaching globes, then the
        // Threshold state and each participant's time in reach, trail length and nearest part.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("The Old One at %.1f %.1f %.1f (home %.1f %.1f %.1f): health %.0f/%.0f, phase %d, mode %d, action %d, fighting %d",
            getX(), getY(), getZ(), home.x, home.y, home.z, getHealth(), getMaxHealth(),
            phase(), mode(), action(), fighting));
        sb.append(String.format("\n  timers: gaze %d, globes %d, snare %d, rewind %d, swoop %d (at %d), pull %d, swap %d, core %d, alone %d",
            gazeIn, looseIn, snareIn, rewindIn, swoopIn, swoopAge, pullIn, swapIn, coreIn, alone));
        sb.append(String.format("\n  eyes open %s, loosed %s, reaching %d/%d/%d, echoes %d, turner %s",
            Integer.toBinaryString(eyes()), Integer.toBinaryString(loosed()), reacher(0), reacher(1), reacher(2),
            echoes.size(), turner));
        if (gazing()) {
            sb.append(String.format("\n  gazing: globes %d/%d, %.0f ticks in", gazer(0), gazer(1), gazeAge(1f)));
            for (int s = 0; s < 2; s++) {
                if (gazer(s) == 255) continue;
                Vector3f end = beamEnd(s);
                sb.append(String.format(", beam %d ends at %.1f %.1f %.1f", s, end.x, end.y, end.z));
            }
        }
        for (int k = 0; k < 3; k++) {
            int i = reacher(k);
            if (i == 255) continue;
            Vec3 g = globe(i, 1f);
            double r = globeRadius(i, 1f);
            ServerPlayer near = null;
            double best = Double.MAX_VALUE;
            if (level() instanceof ServerLevel level) {
                for (ServerPlayer p : level.players()) {
                    double d = parts[i].getBoundingBox().distanceToSqr(p.getEyePosition());
                    if (d < best) { best = d; near = p; }
                }
            }
            sb.append(String.format("\n  reaching globe %d (r %.1f, %.0f%% down) at %.1f %.1f %.1f, %.1f over the floor; nearest %s, %.1f from their eyes to it",
                i, r, reach[i] * 100.0, g.x, g.y, g.z,
                heart() == null ? 0.0 : g.y - heart().y,
                near == null ? "nobody" : near.getGameProfile().getName(), Math.sqrt(best)));
        }
        if (threshold != null) sb.append("\n  ").append(threshold.info());
        Vec3 heart = heart();
        if (heart != null) {
            double low = Double.MAX_VALUE;
            for (YogPart part : parts) if (part.isPickable()) low = Math.min(low, part.getBoundingBox().minY - heart.y);
            if (low < Double.MAX_VALUE) sb.append(String.format("\n  its lowest part hangs %.1f over the floor", low));
        }
        if (level() instanceof ServerLevel level) {
            for (UUID id : participants.everyone()) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                // "5s+" means the trail covers REWIND_BACK ticks, 100 ticks being five seconds at
                // 20 ticks a second.
                sb.append(String.format("\n  %s: %d ticks in reach%s%s, trail %s",
                    p == null ? id : p.getGameProfile().getName(), participants.timeIn(id),
                    participants.tookPart(id) ? ", took part" : "",
                    p != null && participants.near().contains(p) ? ", here" : "",
                    trail.reaches(id, REWIND_BACK) ? "5s+" : "short"));
                if (p != null && p.level() == level) {
                    BlockPos under = BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ());
                    YogPart part = nearestPart(p);
                    sb.append(String.format(" | at %.1f %.1f %.1f on %s", p.getX(), p.getY(), p.getZ(),
                        level.getBlockState(under).getBlockHolder().getRegisteredName()));
                    if (part != null) {
                        Vec3 c = part.getBoundingBox().getCenter();
                        sb.append(String.format(" | nearest part %s %.1f from their eyes, at %.1f %.1f %.1f",
                            kindOf(part), Math.sqrt(part.getBoundingBox().distanceToSqr(p.getEyePosition())),
                            c.x, c.y, c.z));
                    }
                }
            }
        }
        return sb.toString();
    }

    // ── sounds ────────────────────────────────────────────────────────────────

    @Nullable
    protected SoundEvent getAmbientSound() {
        // Ambient sound plays only while fighting.
        return mode() == 1 ? OldOneSounds.YOG_AMBIENT.get() : null;
    }

    public int getAmbientSoundInterval() {
        return 180;
    }

    protected float getSoundVolume() {
        return 7F;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    // ── save / load ───────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the eyeball cell, home, mode, phase, turner and participants are saved. Timers,
        // echoes, slots and the Threshold's own state are rebuilt on load.
        super.addAdditionalSaveData(tag);
        tag.putInt("EyeRi", eyeRi);
        tag.putInt("EyeRj", eyeRj);
        tag.putDouble("HomeX", home.x);
        tag.putDouble("HomeY", home.y);
        tag.putDouble("HomeZ", home.z);
        tag.putByte("Mode", mode());
        tag.putInt("Phase", phase());
        if (turner != null) tag.putUUID("Turner", turner);
        tag.put("Participants", participants.save());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        eyeRi = tag.getInt("EyeRi");
        eyeRj = tag.getInt("EyeRj");
        // Clears the cache so eyeball() resolves it again from the loaded coordinates.
        eyeball = null;
        home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        turner = tag.hasUUID("Turner") ? tag.getUUID("Turner") : null;
        participants.load(tag.getCompound("Participants"));

        VoidTerrain.Eyeball e = eyeball();
        if (e != null) setGate(YogArena.gate(e), YogArena.dir(e));
        // The front turns back to the gate direction and the birth time resets to the current game
        // time.
        setFront(gateDir());
        setBorn(now());

        // A save taken while waking resumes as a fight that has just begun.
        byte mode = tag.getByte("Mode");
        // A save from waking resumes as mode 1, passing a time 200 ticks earlier; every other mode
        // is restored as saved.
        restoreMode(mode == 0 ? (byte) 1 : mode, now() - (mode == 0 ? 200 : 0));
        int phase = Mth.clamp(tag.getInt("Phase"), 1, 3);
        setPhase(phase, true);
        boss.setName(barName(phase));

        // Countdowns restart at fixed values rather than the saved ones: eyes reshuffle at once
        // and gaze comes at 100 ticks.
        eyesIn = 0;
        gazeIn = 100;
        looseIn = 200;
        snareIn = 300;
        rewindIn = 500;
        swoopIn = 400;
        pullIn = 200;
        swapIn = 240;
        coreIn = 200;

        if (e != null && level() instanceof ServerLevel level) {
            setHeart(ThresholdLayout.heartOf(e, YogArena.seed(level)));
            threshold = new Threshold(e, YogArena.seed(level));
            threshold.assumeRaised(phase);
            byte current = mode();
            // Fighting modes map the Threshold to phase 1, 2 or 3; closing, withdrawing and fading
            // all map it to 4.
            threshold.setPhase(current != 4 && current != 2 && current != 3 ? phase == 1 ? 1 : phase == 2 ? 2 : 3 : 4);
        }

        // In phase three the slots are rebuilt with this body on slot 0. The echoes are spawned in
        // a later server task, and only if it is still alive, fighting and without echoes by then.
        if (phase == 3 && level() instanceof ServerLevel level && mode() == 1) {
            slots = YogArena.slots(level, home, gateDir());
            slot = 0;
            // The echoes come back once the level is running again.
            level.getServer().execute(() -> {
                if (isAlive() && echoes.isEmpty() && mode() == 1) {
                    for (int k = 0; k < 2; k++) echoes.add(YogEchoEntity.echo(level, this, k));
                }
            });
        }
    }
}
