/*
 * Runs the Great Bell at the foot of a Well. A player's rings pass a chain of checks and are
 * counted within a 200-tick window. The first ring prepares a copy and wakes the Unwoken, the
 * second begins the Eye's opening, and the third starts a 900-tick hold led by the ringing player.
 * When the hold ends and the copy is ready, the Eye is focused on the floor, everyone on it is
 * lifted and a column opens that lifts anyone standing in it for 40 ticks, until the way closes. A
 * queue of timed answers rings the eight rim bells, a boss bar shows the hold nearby, and block
 * events drive the bell's swing on the client.
 */
package com.pelnovex.binding.unwoken.well;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneTokens;
import com.pelnovex.binding.openeye.OpenEye;
import com.pelnovex.binding.unwoken.UnwokenData;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.UnwokenEye;
import com.pelnovex.binding.unwoken.UnwokenSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class GreatBellBlockEntity extends BlockEntity {

    /** Three rings inside this window take the Eye's notice. */
    public static final int RING_WINDOW = 200;

    /** The hold-the-rite, in ticks (45 seconds). */
    public static final int RITE_TICKS = 900;

    /** How long the bell rests after a lift, in ticks — five minutes. */
    public static final long REST = 6_000L;

    /**
     * Sixty seconds, passed to OpenEye.focus as the time the Eye looks down on the floor.
     */
    private static final int FOCUS_TICKS = 1_200;
    /**
     * Consecutive ticks a player must stay inside the open column before being lifted (two
     * seconds).
     */
    private static final int STAND_TO_LIFT = 40;
    /**
     * Minimum ticks between counted strokes; a ring sooner than this after lastRing is ignored
     * without any sound.
     */
    private static final int RING_GAP = 16;
    /**
     * Horizontal radius, in blocks, around the floor centre that the celebrant must stay within
     * during the hold.
     */
    private static final double CELEBRANT_REACH = 10.0;
    /**
     * Horizontal radius of the open column around the floor centre.
     */
    private static final double COLUMN_R = 1.9;
    /**
     * Players closer than this to the bar anchor are added to the boss bar and get tellNear lines;
     * BAR_OUT is larger, so a player between 64 and 80 blocks away keeps the bar rather than
     * flickering on and off.
     */
    private static final double BAR_IN = 64.0;
    private static final double BAR_OUT = 80.0;

    /** blockEvent id: ring. The param is the stroke's strength. */
    public static final int EVENT_RING = 1;

    /**
     * Strokes counted in the current sequence; reset to 0 by a refusal, a break, the lift or an
     * expired window.
     */
    private int rings;
    /**
     * Starts well in the past so the first ring passes both the RING_GAP check and the RING_WINDOW
     * reset.
     */
    private long lastRing = -1000;

    /** -1 when not celebrating; otherwise ticks of the hold, up to RITE_TICKS. */
    private int riteTicks = -1;
    /**
     * The player whose presence holds the rite; null outside a hold.
     */
    @Nullable private UUID celebrant;
    /**
     * Index of the Back of Sky copy prepared on the first ring; -1 until one is prepared.
     */
    private int copy = -1;
    /**
     * Game time before which rings only hum; 0 means no rest.
     */
    private long restUntil;

    /**
     * True while the column stands after a successful rite; openStep clears it once the way above
     * closes.
     */
    private boolean open;
    private long openedAt;
    /**
     * Last Eye state seen by everySecond, saved so a reload while the Eye is already open does not
     * count as a fresh opening.
     */
    private boolean eyeWasOpen;
    /** Version the Well has been brought up to; below 2 its curb still has
     *  to be raised. */
    private int built;

    /**
     * Boss bar showing the hold's progress; exists only from the third ring until the rite breaks
     * or the Eye looks down.
     */
    @Nullable private ServerBossEvent bar;
    /**
     * Consecutive ticks each player has stood in the open column, keyed by UUID.
     */
    private final Map<UUID, Integer> standing = new HashMap<>();

    /** Scheduled answers from the rim: [at game-time, bell index]. */
    private final List<long[]> rimQueue = new ArrayList<>();

    /**
     * Set on the first server tick after load, so the Well is reported to UnwokenData once per
     * load.
     */
    private boolean known;
    /**
     * Makes the hold's "not ready" bar change happen once, and stops updateBar from overwriting
     * the full bar.
     */
    private boolean notReadySaid;

    /**
     * Counts client ticks only; used as the clock for the swing animations.
     */
    public int clientTicks;
    /**
     * Starts far in the past so the swing functions return 0 until the first stroke arrives.
     */
    private int swingStart = -1000;
    private float swingStrength;

    public GreatBellBlockEntity(BlockPos pos, BlockState state) {
        super(WellBlocks.GREAT_BELL_ENTITY.get(), pos, state);
    }

    // ---------------------------------------------------------------------
    // Queries — given a block position, not handles.
    // ---------------------------------------------------------------------

    public BlockPos mouth() {
        // The bell's own position maps to its Well's mouth through WellLayout; the queries and
        // steps below all work from that mouth.
        return WellLayout.mouthOfBell(worldPosition);
    }

    public BlockPos floorCentre() {
        return WellLayout.floor(mouth());
    }

    /**
     * True while a count of strokes or a hold is under way; false when the bell's chunk is not
     * loaded or no bell entity sits there.
     */
    public static boolean riteOn(ServerLevel level, BlockPos mouth) {
        BlockPos bell = WellLayout.bell(mouth);
        return level.isLoaded(bell)
                && level.getBlockEntity(bell) instanceof GreatBellBlockEntity e
                && (e.riteTicks >= 0 || e.rings > 0);
    }

    /** Whether the bell has been rung, a rite is held, or its column stands open. */
    public static boolean busy(ServerLevel level, BlockPos mouth) {
        // Unlike riteOn, this also counts an open column as busy.
        BlockPos bell = WellLayout.bell(mouth);
        return level.isLoaded(bell)
                && level.getBlockEntity(bell) instanceof GreatBellBlockEntity e
                && (e.riteTicks >= 0 || e.rings > 0 || e.open);
    }

    // ---------------------------------------------------------------------
    // The ringing.
    // ---------------------------------------------------------------------

    /** A player's hand on the rope; {@code face} is the side struck. */
    public void ring(ServerPlayer player, Direction face) {
        // All rite logic runs on the server; a client-side call does nothing.
        if (!(this.level instanceof ServerLevel level)) return;
        long now = level.getGameTime();

        // Throttles a mashed rope: the stroke is dropped silently and lastRing is not moved, so
        // the next ring is judged from the earlier stroke.
        if (now - lastRing < RING_GAP) return; // mashed — the rope swings once

        // The way above is already open: the bell only sounds.
        if (open && BackOfSky.wayOpen(level, worldPosition)) {
            sound(level, 1, 0.8f);
            tell(player, "message.binding.unwoken.rite.way_open");
            lastRing = now;
            return;
        }

        // A rite is already being held in this bell: the ring only sounds.
        if (riteTicks >= 0) {
            sound(level, 1, 0.9f);
            lastRing = now;
            return;
        }

        // The checks run in a fixed order, and each refusal resets the count, so a refused stroke
        // means starting over from one ring.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            refuse(level, player, "peaceful");
            return;
        }

        // The fallen scale is not registered: not yet.
        if (!BuiltInRegistries.ITEM.containsKey(
                ResourceLocation.fromNamespaceAndPath("binding", "fallen_scale"))) {
            refuse(level, player, "not_yet");
            return;
        }

        // Still resting after the last lift.
        if (now < restUntil) {
            lastRing = now;
            hum(level);
            tell(player, "message.binding.unwoken.rite.resting");
            return;
        }

        // Only the ringing player's record is checked here, while the token check below covers
        // everyone on the floor.
        if (!OldOneRecord.get(level.getServer()).hasWonAll(player.getUUID())) {
            refuse(level, player, "unknown");
            return;
        }
        // Everyone on the rite floor must carry all the tokens.
        if (!OldOneTokens.carryAll(onFloor(level))) {
            refuse(level, player, "empty");
            return;
        }

        // Rings further apart than RING_WINDOW start the count again.
        if (now - lastRing > RING_WINDOW) rings = 0;
        lastRing = now;
        rings++;

        // A fourth stroke cannot reach the default branch, because thirdRing sets riteTicks and
        // later rings stop at the held-rite check; the default covers the third ring and anything
        // counted past it.
        switch (rings) {
            case 1 -> firstRing(level, player);
            case 2 -> secondRing(level, player);
            default -> thirdRing(level, player);
        }
        // Pushes the new ring count to the client through the update tag.
        sync();
    }

    private void refuse(ServerLevel level, ServerPlayer player, String why) {
        // Moving lastRing makes RING_GAP throttle repeated refused strokes as well.
        lastRing = level.getGameTime();
        rings = 0;
        sound(level, 1, 0.75f);
        tell(player, "message.binding.unwoken.rite.refused." + why);
    }

    /**
     * Prepares the copy first; if none is available the sequence stops before waking anything.
     */
    private void firstRing(ServerLevel level, ServerPlayer player) {
        // Back of Sky: a copy is prepared for this rite.
        int copy = BackOfSky.prepare(level, worldPosition, player.getUUID());
        if (copy < 0) {
            // No copy could be prepared: too crowded. Say so and say no.
            rings = 0;
            sound(level, 1, 0.75f);
            tell(player, "message.binding.unwoken.rite.refused.crowded");
            return;
        }
        this.copy = copy;

        // Strength 3 gives the loudest volume and the widest swing; pitches drop from 1.0 to 0.94
        // to 0.88 over the three strokes.
        sound(level, 3, 1f);
        dust(level, 90);
        answerFromTheRim(level, 30);
        // Each player on the rite floor gets a hum and a puff of pale dust at their position.
        for (ServerPlayer p : onFloor(level)) {
            level.playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                    UnwokenSounds.HUM.get(), SoundSource.PLAYERS, 1f, 1f);
            level.sendParticles(new DustParticleOptions(
                            new Vector3f(0.95f, 0.93f, 0.86f), 1f),
                    p.getX(), p.getY(0.6), p.getZ(), 12, 0.3, 0.3, 0.3, 0);
        }
        wakeTheWell(level);
        tellNear(level, Component.translatable("message.binding.unwoken.rite.first")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        BindingMod.LOGGER.info("[unwoken] the Great Bell at {} is rung once by {} (copy {} prepared)",
                worldPosition, player.getGameProfile().getName(), copy);
    }

    /**
     * Relies on the copy prepared by the first ring; OpenEye.begin's result is only logged and
     * does not block the count.
     */
    private void secondRing(ServerLevel level, ServerPlayer player) {
        sound(level, 3, 0.94f);
        dust(level, 50);
        answerFromTheRim(level, 20);

        // The Eye begins to open for the rite.
        boolean opened = OpenEye.begin(level.getServer().overworld(), OpenEye.Cause.RITE);

        tellNear(level, Component.translatable("message.binding.unwoken.rite.second")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        BindingMod.LOGGER.info("[unwoken] the Great Bell at {} is rung twice: OpenEye.begin(RITE) -> {}",
                worldPosition, opened);
    }

    /**
     * Also entered directly by forceRite, which is why rings is set to 3 outright instead of
     * relying on the count.
     */
    private void thirdRing(ServerLevel level, ServerPlayer player) {
        sound(level, 3, 0.88f);
        dust(level, 50);
        answerFromTheRim(level, 14);
        rings = 3;
        riteTicks = 0;
        celebrant = player.getUUID();
        // A fresh hold must be able to show the "not ready" state again.
        notReadySaid = false;
        // NOTCHED_10 divides the bar into ten notches of 90 ticks each over the hold.
        bar = new ServerBossEvent(Component.translatable("rite.binding.open_eye.bar"),
                BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.setProgress(0f);
        bar.setDarkenScreen(true);
        updateBar(level);
        tellNear(level, Component.translatable("message.binding.unwoken.rite.third")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        BindingMod.LOGGER.info("[unwoken] the Great Bell at {} is rung three times by {}: the rite begins",
                worldPosition, player.getGameProfile().getName());
    }

    /** Wakes the Unwoken of this Well, in its shaft and around its mouth,
     *  each after a delay that grows with its distance from the bell. */
    private void wakeTheWell(ServerLevel level) {
        BlockPos mouth = mouth();
        // Box around the mouth: 20 blocks out on each horizontal side, reaching 43 blocks down
        // through the shaft and 10 blocks up.
        AABB near = new AABB(mouth).inflate(20, 0, 20).expandTowards(0, -43, 0).expandTowards(0, 10, 0);
        int n = 0;
        for (UnwokenEntity u : level.getEntitiesOfClass(UnwokenEntity.class, near, LivingEntity::isAlive)) {
            // Skips Unwoken tied to another Well unless they stand inside this Well's shaft;
            // unclaimed ones are claimed for this Well.
            if (u.well() != null && !u.well().equals(mouth)
                    && !WellLayout.inShaft(mouth, u.position())) continue;
            if (u.well() == null) u.setWell(mouth);
            // Delay in ticks is 8 + 1.2 × distance + 0–11 random; e.g. 10 blocks from the bell
            // gives 20 to 31 ticks, so nearer ones wake first.
            u.startAwakeIn(8 + (int) (u.position().distanceTo(Vec3.atCenterOf(worldPosition)) * 1.2)
                    + level.random.nextInt(12), true);
            n++;
        }
        BindingMod.LOGGER.info("[unwoken] the rite wakes {} of the Unwoken in the Well at {}", n, mouth);
    }

    /**
     * Living, non-spectator players of this level whose position WellLayout counts as this Well's
     * rite floor; used for the token check, hums and the lift.
     */
    public List<ServerPlayer> onFloor(ServerLevel level) {
        BlockPos mouth = mouth();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && !p.isSpectator() && WellLayout.onRiteFloor(mouth, p.position())) out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Ticking.
    // ---------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, GreatBellBlockEntity bell) {
        // Staying below assumes a server level; a client call returns at once.
        if (!(level instanceof ServerLevel sl)) return;

        // Registers the Well once per load, recording whether it lies in the overworld.
        if (!bell.known) {
            bell.known = true;
            UnwokenData.get(sl.getServer()).knowWell(bell.mouth(),
                    sl.dimension() == Level.OVERWORLD);
        }

        // Wells built before the curb get it raised, once the chunks around
        // the mouth are loaded.
        if (bell.built < 2) bell.bringUpToDate(sl);

        bell.rimStep(sl);

        // The hold advances only while the column is closed; otherwise a count left unfinished
        // past the window is cleared and synced.
        if (bell.riteTicks >= 0 && !bell.open) {
            bell.holdStep(sl);
        } else if (bell.rings > 0 && bell.riteTicks < 0
                && sl.getGameTime() - bell.lastRing > RING_WINDOW) {
            bell.rings = 0;
            bell.sync();
        }

        if (bell.open) bell.openStep(sl);

        // Offsets by the packed position so bells fire their once-a-second work on different
        // ticks; floorMod keeps negative sums in 0 to 19.
        if (Math.floorMod(sl.getGameTime() + pos.asLong(), 20) == 0) {
            bell.everySecond(sl);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, GreatBellBlockEntity bell) {
        bell.clientTicks++;
        // Advances the hold locally between the server's syncs, which come only every 100 ticks,
        // so client effects see a smooth count capped at RITE_TICKS.
        if (bell.riteTicks >= 0 && !bell.open && bell.riteTicks < RITE_TICKS) bell.riteTicks++;
        GreatBellEffects.tick(level, bell);
    }

    // ---------------------------------------------------------------------
    // The hold (45 s).
    // ---------------------------------------------------------------------

    /** Brings a built Well up to version 2 by raising its curb. Waits for
     *  the chunks around its mouth rather than marking the Well done early. */
    private void bringUpToDate(ServerLevel level) {
        BlockPos mouth = mouth();
        // Requires chunks loaded across a 13 by 13 block square centred on the mouth before
        // touching anything.
        int r = 6;
        if (!level.hasChunksAt(mouth.getX() - r, mouth.getZ() - r,
                mouth.getX() + r, mouth.getZ() + r)) return;
        // Only the number of curb blocks raised is reported; the version is recorded afterwards
        // and saved through setChanged.
        int curb = WellBuilder.raiseCurb(level, mouth);
        built = 2;
        setChanged();
        BindingMod.LOGGER.info("[unwoken] the Well at {} brought up to version {}: "
                + "its curb raised ({} blocks)", mouth, built, curb);
    }

    private void holdStep(ServerLevel level) {
        ServerPlayer player = celebrant == null ? null
                : level.getServer().getPlayerList().getPlayer(celebrant);
        // The rite breaks if the celebrant is offline, dead, in another level or out of reach of
        // the floor.
        if (player == null || !player.isAlive() || player.level() != level || !holds(player)) {
            breakRite(level);
            return;
        }
        if (riteTicks < RITE_TICKS) {
            riteTicks++;
            // The bar updates every second and the client resyncs every five seconds; hums fall
            // halfway between syncs.
            if (riteTicks % 20 == 0) updateBar(level);
            if (riteTicks % 100 == 0) sync();
            if (riteTicks % 100 == 50) hum(level);
            // The rim bells answer now and then.
            if (riteTicks % 160 == 80) answerFromTheRim(level, 6);
            return;
        }
        // The hold is done but the copy is not ready: wait with the bar full.
        if (!BackOfSky.ready(level.getServer(), copy)) {
            if (!notReadySaid && bar != null) {
                notReadySaid = true;
                bar.setName(Component.translatable("rite.binding.open_eye.not_ready"));
                bar.setProgress(1f);
            }
            // While waiting, only the bar's audience is refreshed; its progress stays at full
            // because notReadySaid blocks the update.
            if (level.getGameTime() % 20 == 0) updateBar(level);
            return;
        }
        eyeLooksDown(level);
    }

    private boolean holds(ServerPlayer player) {
        // Reach is a cylinder: within 10 blocks horizontally of the floor's bottom centre, and
        // from 1 block below to 6 blocks above it.
        Vec3 floor = Vec3.atBottomCenterOf(floorCentre());
        double dx = player.getX() - floor.x;
        double dz = player.getZ() - floor.z;
        double dy = player.getY() - floor.y;
        return dx * dx + dz * dz <= CELEBRANT_REACH * CELEBRANT_REACH && dy > -1 && dy < 6;
    }

    /**
     * Clears the whole sequence, so the next ring starts from the first stroke.
     */
    private void breakRite(ServerLevel level) {
        riteTicks = -1;
        rings = 0;
        celebrant = null;
        removeBar();
        hum(level);
        tellNear(level, Component.translatable("message.binding.unwoken.rite.broken")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        BindingMod.LOGGER.info("[unwoken] the rite at {} breaks", worldPosition);
        sync();
    }

    /**
     * Ends the hold and opens the column in one step: focuses the Eye on the floor and lifts
     * everyone on the rite floor into the prepared copy.
     */
    private void eyeLooksDown(ServerLevel level) {
        Vec3 floor = Vec3.atBottomCenterOf(floorCentre());
        OpenEye.focus(level.getServer().overworld(), floor, FOCUS_TICKS);
        open = true;
        openedAt = level.getGameTime();
        riteTicks = -1;
        rings = 0;
        celebrant = null;
        removeBar();
        sound(level, 3, 0.8f);
        answerFromTheRim(level, 8);
        tellNear(level, Component.translatable("message.binding.unwoken.rite.looks_down")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));

        int lifted = 0;
        for (ServerPlayer p : onFloor(level)) {
            lift(level, p);
            lifted++;
        }
        // Rest starts only when at least one player was lifted; a lift of nobody leaves the bell
        // ready to ring again.
        if (lifted > 0) restUntil = level.getGameTime() + REST;
        BindingMod.LOGGER.info("[unwoken] the Eye looks down on the Well at {}: OpenEye.focus({}, {}), "
                + "{} lifted to copy {}", mouth(), floor, FOCUS_TICKS, lifted, copy);
        sync();
    }

    private void lift(ServerLevel level, ServerPlayer player) {
        // Lifts the player into the prepared copy, passing the bell, the mouth and the floor's
        // height.
        Lift.start(player, worldPosition, mouth(), floorCentre().getY(), copy);
    }

    // ---------------------------------------------------------------------
    // The column (while it is open).
    // ---------------------------------------------------------------------

    private void openStep(ServerLevel level) {
        // Checked once a second: when the way is no longer open, the column
        // goes out.
        if (level.getGameTime() % 20 == 0 && !BackOfSky.wayOpen(level, worldPosition)) {
            open = false;
            standing.clear();
            sync();
            BindingMod.LOGGER.info("[unwoken] the way from the Well at {} closes: the column goes out", mouth());
            return;
        }

        BlockPos mouth = mouth();
        Vec3 floor = Vec3.atBottomCenterOf(floorCentre());
        // Drops entries for players who have gone offline or stepped out, so a step out resets
        // their count to zero.
        Iterator<Map.Entry<UUID, Integer>> it = standing.entrySet().iterator();
        while (it.hasNext()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(it.next().getKey());
            if (p == null || !inColumn(mouth, floor, p)) it.remove();
        }

        for (ServerPlayer p : level.players()) {
            // Players already being lifted are skipped, so they are not counted or lifted twice.
            if (!p.isAlive() || p.isSpectator() || Lift.lifting(p)) continue;
            if (!inColumn(mouth, floor, p)) continue;

            // Counts up by one each tick the player stands in the column; a sparkle shows every 10
            // ticks.
            int t = standing.merge(p.getUUID(), 1, Integer::sum);
            if (t % 10 == 0) {
                level.sendParticles(p, ParticleTypes.END_ROD, true,
                        p.getX(), p.getY() + 0.1, p.getZ(), 6, 0.3, 0.1, 0.3, 0.05);
            }
            // At 40 ticks the entry is removed before lifting, so a player who comes back starts
            // counting again from one.
            if (t >= STAND_TO_LIFT) {
                standing.remove(p.getUUID());
                tell(p, "message.binding.unwoken.rite.let_lift");
                lift(level, p);
            }
        }
    }

    private boolean inColumn(BlockPos mouth, Vec3 floor, ServerPlayer p) {
        double dx = p.getX() - floor.x;
        double dz = p.getZ() - floor.z;
        double dy = p.getY() - floor.y;
        // A narrow column: within 1.9 blocks horizontally of the floor centre, from half a block
        // below to 2 blocks above, and on the rite floor.
        return dx * dx + dz * dz <= COLUMN_R * COLUMN_R && dy > -0.5 && dy < 2.0
                && WellLayout.onRiteFloor(mouth, p.position());
    }

    // ---------------------------------------------------------------------
    // The Eye above, heard from the bottom of the pit.
    // ---------------------------------------------------------------------

    private void everySecond(ServerLevel level) {
        // Runs once per second per bell, at the staggered tick chosen in serverTick.
        boolean eye = UnwokenEye.open(level);

        // Edge detection: the bell and rim sound only on the second when the Eye turns open, not
        // while it stays open.
        if (eye && !eyeWasOpen) {
            // The Eye has just opened: the bell and the rim answer.
            sound(level, 2, 0.85f);
            answerFromTheRim(level, 25);
        }
        if (eye != eyeWasOpen) {
            eyeWasOpen = eye;
            setChanged();
        }

        // While the Eye is open, the rim answers now and then.
        if (eye && rimQueue.isEmpty() && level.random.nextInt(24) == 0) {
            answerFromTheRim(level, 12);
        }

        // Keeps the bar's audience current on the seconds when holdStep itself does not refresh
        // it.
        if (bar != null && riteTicks >= 0) updateBar(level);
    }

    /**
     * Schedules one stroke for each of the eight rim bells, replacing any answer still pending,
     * starting from a random bell and going round in order.
     */
    private void answerFromTheRim(ServerLevel level, int spacing) {
        long at = level.getGameTime();
        int start = level.random.nextInt(8);
        rimQueue.clear();
        for (int i = 0; i < 8; i++) {
            // Stroke i falls at now + 10 + i × spacing plus jitter below spacing / 3 (at least 1,
            // so nextInt never gets 0); e.g. spacing 30 puts the first bell 10 to 19 ticks out and
            // the last 220 to 229 ticks out.
            rimQueue.add(new long[]{at + 10 + (long) i * spacing + level.random.nextInt(Math.max(1, spacing / 3)),
                    (long) ((start + i) % 8)});
        }
        // The deep hears it as a far, hollow note before the rim replies.
        BlockPos mouth = mouth();
        level.playSound(null, mouth.getX() + 0.5, mouth.getY() + 4, mouth.getZ() + 0.5,
                UnwokenSounds.RIM_BELLS.get(), SoundSource.BLOCKS, 4f, 1f);
    }

    /**
     * Rings every scheduled stroke whose time has come, and removes it from the queue.
     */
    private void rimStep(ServerLevel level) {
        if (rimQueue.isEmpty()) return;
        long now = level.getGameTime();
        BlockPos[] bells = WellLayout.rimBells(mouth());
        Iterator<long[]> it = rimQueue.iterator();
        while (it.hasNext()) {
            long[] rung = it.next();
            if (rung[0] > now) continue;
            it.remove();
            BlockPos pos = bells[(int) rung[1]];
            // A due stroke is dropped even when its bell is unloaded or no longer a bell, so it is
            // never retried.
            if (!level.isLoaded(pos) || !level.getBlockState(pos).is(Blocks.BELL)) continue;
            if (level.getBlockState(pos).getBlock() instanceof BellBlock bell) {
                bell.attemptToRing(level, pos, null);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Sound and sight.
    // ---------------------------------------------------------------------

    private void sound(ServerLevel level, int strength, float pitch) {
        Vec3 at = Vec3.atCenterOf(worldPosition).add(0, 1.0, 0);
        // Volume follows the strength of the stroke.
        float volume = strength >= 3 ? 8f : strength == 2 ? 5f : 3f;
        level.playSound(null, at.x, at.y, at.z, UnwokenSounds.GREAT_BELL.get(),
                SoundSource.BLOCKS, volume, pitch);
        // The block event carries the strength to the client's triggerEvent, which sets the
        // swing's size.
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_RING, strength);
    }

    private void hum(ServerLevel level) {
        Vec3 at = Vec3.atCenterOf(worldPosition).add(0, 1.0, 0);
        level.playSound(null, at.x, at.y, at.z, UnwokenSounds.GREAT_BELL.get(),
                SoundSource.BLOCKS, 1.2f, 0.5f);
        // Param 0 gives the smallest swing, 0.35, against 1.4 for a full stroke.
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_RING, 0);
    }

    private void dust(ServerLevel level, int count) {
        BlockPos mouth = mouth();
        RandomSource r = level.random;
        BlockParticleOption plaster = new BlockParticleOption(ParticleTypes.FALLING_DUST,
                Blocks.POLISHED_DIORITE.defaultBlockState());
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Dust falls in a ring 6.1 to 7.6 blocks from the mouth's centre, anywhere from the
            // mouth down to 40 blocks below it.
            double rad = 7.6 - r.nextDouble() * 1.5;
            double y = mouth.getY() - r.nextDouble() * 40.0;
            level.sendParticles(plaster, mouth.getX() + 0.5 + Math.sin(a) * rad, y,
                    mouth.getZ() + 0.5 - Math.cos(a) * rad, 1, 0.1, 0.1, 0.1, 0);
        }
    }

    private void updateBar(ServerLevel level) {
        if (bar == null) return;
        // Progress is riteTicks / 900, e.g. 450 ticks shows half; it is skipped once the "not
        // ready" state has pinned the bar full.
        if (riteTicks >= 0 && riteTicks <= RITE_TICKS && !notReadySaid) {
            bar.setProgress(Mth.clamp(riteTicks / (float) RITE_TICKS, 0f, 1f));
        }
        // Both audience distances are measured from a point 20 blocks above the floor centre.
        Vec3 anchor = Vec3.atCenterOf(floorCentre().above(20));
        // Iterates over a copy because removePlayer changes the bar's own player list.
        for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
            if (p.hasDisconnected() || p.level() != level || p.distanceToSqr(anchor) > BAR_OUT * BAR_OUT) {
                bar.removePlayer(p);
            }
        }
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            if (p.distanceToSqr(anchor) < BAR_IN * BAR_IN) bar.addPlayer(p);
        }
    }

    private void removeBar() {
        if (bar != null) {
            bar.removeAllPlayers();
            bar = null;
        }
    }

    /**
     * Shown on the action bar, in grey italics.
     */
    private static void tell(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /**
     * Reaches players within BAR_IN of the same anchor the boss bar uses, on the action bar.
     */
    private void tellNear(ServerLevel level, Component line) {
        Vec3 anchor = Vec3.atCenterOf(floorCentre().above(20));
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(anchor) < BAR_IN * BAR_IN) p.displayClientMessage(line, true);
        }
    }

    // ---------------------------------------------------------------------
    // Direct handles.
    // ---------------------------------------------------------------------

    /** Prepares a copy, wakes the Well and starts the hold as if the bell
     *  had been rung three times. */
    public void forceRite(ServerPlayer player) {
        if (!(this.level instanceof ServerLevel level)) return;
        open = false;
        // A failed preparation is clamped to copy 0 rather than left at -1.
        copy = Math.max(0, BackOfSky.prepare(level, worldPosition, player.getUUID()));
        wakeTheWell(level);
        lastRing = level.getGameTime();
        // Removes any earlier bar before thirdRing creates a new one, so no earlier bar is left
        // with viewers.
        removeBar();
        thirdRing(level, player);
        sync();
    }

    /** Skips the rest of the 45 seconds; the copy is still waited for. */
    public void skipHold() {
        // The next holdStep then goes straight to waiting for the copy to be ready.
        if (riteTicks >= 0) riteTicks = RITE_TICKS;
    }

    /** Ends the rest at once. */
    public void rested() {
        restUntil = 0;
        setChanged();
    }

    public String describe(long now) {
        // Example: riteTicks 450 reads "the rite holds: 22.5 of 45 s"; the open column takes
        // precedence over a hold, and a hold over a ring count.
        String what = open ? "the column stands (open " + (now - openedAt) / 20 + " s)"
                : riteTicks >= 0 ? "the rite holds: " + String.format("%.1f", riteTicks / 20.0)
                        + " of " + (RITE_TICKS / 20) + " s"
                : rings > 0 ? "rung " + rings + " time(s)" : "silent";
        return what + ", copy " + copy
                + (now < restUntil ? ", resting " + ((restUntil - now) / 20) + " s" : "")
                + (celebrant != null ? ", celebrant " + celebrant : "");
    }

    public int rings() { return rings; }
    public int riteTicks() { return riteTicks; }
    public boolean isOpen() { return open; }
    public long openedAt() { return openedAt; }
    public int copy() { return copy; }

    // ---------------------------------------------------------------------
    // Client.
    // ---------------------------------------------------------------------

    /** The last stroke, decaying. Client-side. */
    public float bellSwing(float pt) {
        // Measured in ticks since the last stroke, plus the partial tick for smooth rendering;
        // zero outside 0 to 100 ticks.
        float t = clientTicks - swingStart + pt;
        // Damped sine: about 0.33 radians per tick, decaying with a 26-tick time constant, scaled
        // by the stroke's strength.
        return t < 0 || t > 100 ? 0 : Mth.sin(t * 0.33f) * (float) Math.exp(-t / 26f) * 0.055f * swingStrength;
    }

    /** The clapper's swing after the last stroke, larger and dying away
     *  faster than the bell's. Client-side. */
    public float clapperSwing(float pt) {
        float t = clientTicks - swingStart + pt;
        // Offset by 1.3 radians from the bell, with a larger amplitude (0.30 against 0.055) and a
        // shorter decay (20 ticks).
        return t < 0 || t > 100 ? 0 : Mth.sin(t * 0.33f + 1.3f) * (float) Math.exp(-t / 20f) * 0.30f * swingStrength;
    }

    public float sinceStruck(float pt) {
        return clientTicks - swingStart + pt;
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        // Restarts the swing clock; strength maps param p to 0.35 + 0.35 × p, so a stroke of 3
        // gives 1.4.
        if (id == EVENT_RING) {
            swingStart = clientTicks;
            swingStrength = 0.35f + 0.35f * param;
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Called when the bell is placed by hand. */
    public void placedByHand() {
        setChanged();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Clears the boss bar so players do not keep it after the bell is removed.
        removeBar();
    }

    // ---------------------------------------------------------------------
    // Persistence / sync.
    // ---------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Rings, hold ticks and celebrant are not written here, so after a reload loadAdditional
        // falls back to no count and no hold.
        tag.putInt("Copy", copy);
        tag.putLong("RestUntil", restUntil);
        tag.putBoolean("Open", open);
        tag.putLong("OpenedAt", openedAt);
        tag.putBoolean("EyeWasOpen", eyeWasOpen);
        tag.putInt("Built", built);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Also reads the update tag on the client, which is the only tag that carries Rings and
        // Rite.
        rings = tag.getInt("Rings");
        riteTicks = tag.contains("Rite") ? tag.getInt("Rite") : -1;
        copy = tag.contains("Copy") ? tag.getInt("Copy") : -1;
        restUntil = tag.getLong("RestUntil");
        open = tag.getBoolean("Open");
        openedAt = tag.getLong("OpenedAt");
        eyeWasOpen = tag.getBoolean("EyeWasOpen");
        // Wells put down before this field existed were built / versioned 1
        built = tag.contains("Built") ? tag.getInt("Built") : 1;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends only what the client's effects and swing need; the copy, rest and celebrant stay
        // on the server.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Rings", rings);
        tag.putInt("Rite", riteTicks);
        tag.putBoolean("Open", open);
        tag.putLong("OpenedAt", openedAt);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 3 notifies neighbours and sends the block to clients, which gets the update
            // packet built from getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
