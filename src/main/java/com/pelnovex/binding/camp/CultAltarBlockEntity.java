package com.pelnovex.binding.camp;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.cult.PriestEntity;
import com.pelnovex.binding.disguise.DisguiseAi;
import com.pelnovex.binding.entity.GraspingTentacleEntity;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Containers;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The altar at the heart of a cult camp. Its priest keeps an offering on it and
 * begins the rite when an unmasked player comes near; once the rite has run its
 * course, the cult's effect strikes nearby players and a rift opens.
 */
public class CultAltarBlockEntity extends BlockEntity {

    /**
     * Rite length in ticks (40 s at 20 ticks per second). The client effects, the boss bar and the
     * offering height all scale against it.
     */
    public static final int RITE = 800;
    public static final int IGNITE_START = 60;
    public static final int IGNITE_STEP = 90;
    /**
     * Rest after a rite ends, collapses or the altar is robbed: 12 000 ticks, ten minutes at 20
     * ticks per second.
     */
    public static final long REST = 12_000L;

    private static final double NOTICE = 24;
    private static final double FOUND = 20;
    /**
     * Players join the boss bar inside BAR_IN but leave it only beyond BAR_OUT. Someone on the
     * edge therefore does not flicker in and out.
     */
    private static final double BAR_IN = 32;
    private static final double BAR_OUT = 48;
    private static final double GAZE_REACH = 32;
    /** Players within this range are struck by the Drowned tide. */
    private static final double TIDE_REACH = 24;

    /** The offering lying on the altar; {@code EMPTY} when there is none. */
    private ItemStack offering = ItemStack.EMPTY;

    /** The camp's priest, by UUID, so that a reloaded world still knows him;
     *  {@code null} if this altar belongs to no camp. */
    @Nullable private UUID priest;
    /**
     * Id of the Binding whose sigils form the ring; empty if there is none, in which case layFresh
     * lays no sigils.
     */
    private String ring = "";
    /**
     * Ring slot (taken mod 8) that holds the binding's first sigil. Later sigils follow clockwise
     * from it in RitualRing slot order.
     */
    private int ringStart;
    /** Radius of the camp, used to find its members and captives. */
    private int radius = 16;
    /** Offset from the altar to the rite's focus; {@code null} to use the
     *  space above the altar. */
    @Nullable private BlockPos focus;

    /** Game time before which no new rite may begin. */
    private long restUntil;
    /**
     * Once set, no further rite begins here. Set by priestDied or copied from CampData on the
     * first check after load.
     */
    private boolean cleared;

    /** Ticks into the running rite; {@code -1} while the altar rests. */
    private int riteTicks = -1;

    /**
     * Lives only in memory. It is never saved, and setRemoved and putOut take all players off it.
     */
    @Nullable private ServerBossEvent bar;
    /**
     * Not saved, so the camp is announced to CampData once after every load.
     */
    private boolean known;
    private int nextDrum;
    private long lastKnock = -100;

    /** Client-side tick counter for the rite effects. */
    public int clientTicks;

    public CultAltarBlockEntity(BlockPos pos, BlockState state) {
        super(CampBlocks.ALTAR_ENTITY.get(), pos, state);
    }

    public Cult cult() {
        // Falls back to WATCHFUL while the block state is not a CultAltarBlock, so callers always
        // get a cult.
        return getBlockState().getBlock() instanceof CultAltarBlock block ? block.cult() : Cult.WATCHFUL;
    }

    /** The organ this cult's rite demands as offering. */
    public static ItemStack offeringOf(Cult cult) {
        return new ItemStack(switch (cult) {
            case WATCHFUL -> ModItems.EYE.get();
            case DROWNED -> ModItems.LUNG.get();
            case FLESH_WED -> ModItems.HEART.get();
        });
    }

    /** Binds this altar to its camp and lays the first offering. */
    void setUp(UUID priest, Binding ring, int ringStart, int radius, @Nullable BlockPos focus) {
        this.priest = priest;
        this.ring = ring.id();
        this.ringStart = ringStart;
        this.radius = radius;
        this.focus = focus;
        this.offering = offeringOf(cult());
        setChanged();
    }

    public boolean hasOffering() { return !offering.isEmpty(); }

    public ItemStack getOffering() { return offering; }

    public int riteTicks() { return riteTicks; }

    /** Height of the offering above the altar base, rising from 1.1 to 2.0 over the rite. */
    public static double offeringHeight(float riteTicks) {
        if (riteTicks < 0) return 1.1;
        // riteTicks / RITE is float division, and t is clamped so the height holds at 2.0 past the
        // end. Example: 400 ticks gives t = 0.5, smoothstep 0.5, height 1.55.
        float t = Math.min(1f, riteTicks / RITE);
        t = t * t * (3f - 2f * t); // smoothstep
        return 1.1 + 0.9 * t;
    }

    // Interaction ----------------------------------------------------------------

    /** A player lays an offering on the altar. */
    void lay(Player player, ItemStack stack) {
        if (stack.isEmpty() || level == null) return;
        // The copy must be taken before consume shrinks the stack. Only one item ever sits on the
        // altar.
        offering = stack.copyWithCount(1);
        stack.consume(1, player);
        level.playSound(null, worldPosition, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS, 0.7f, 0.9f);
        sync();
    }

    /** A player takes the offering back into the inventory. */
    void take(ServerPlayer player) {
        ItemStack stack = removeOffering();
        if (stack.isEmpty()) return;
        // A full inventory drops the offering at the player's feet instead of losing it.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Knocks the offering off the altar, away from the player (at most every 10 ticks). */
    public void knock(ServerPlayer player) {
        // Limits knocks to one per 10 ticks; lastKnock starts at -100, so the first knock is never
        // held back.
        if (level == null || level.getGameTime() - lastKnock < 10) return;
        lastKnock = level.getGameTime();
        ItemStack dropped = removeOffering();
        if (dropped.isEmpty()) return;

        Vec3 top = Vec3.upFromBottomCenterOf(worldPosition, 1.1);
        ItemEntity itemEntity = new ItemEntity(level, top.x, top.y, top.z, dropped);
        // The push is horizontal only, pointing from the player through the altar top. The upward
        // speed is set separately below.
        Vec3 away = top.subtract(player.position()).multiply(1, 0, 1).normalize().scale(0.18);
        itemEntity.setDeltaMovement(away.x, 0.22, away.z);
        itemEntity.setDefaultPickUpDelay();
        level.addFreshEntity(itemEntity);
    }

    /** Removes and returns the offering, or {@code EMPTY} if there is none. */
    private ItemStack removeOffering() {
        if (offering.isEmpty() || level == null) return ItemStack.EMPTY;
        ItemStack stack = offering;
        offering = ItemStack.EMPTY;
        level.playSound(null, worldPosition, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS, 0.6f, 1.2f);
        // Robbing a camp's altar outside a rite delays its next rite.
        if (priest != null && riteTicks < 0) restUntil = Math.max(restUntil, level.getGameTime() + REST);
        setChanged();
        sync();
        return stack;
    }

    /** The block is broken: drops the offering and stops a running rite. */
    void broken() {
        if (level == null) return;
        if (!offering.isEmpty()) {
            // The offering drops just above the block's centre. The rite is stopped with the full
            // REST, as after any other ending.
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.8,
                    worldPosition.getZ() + 0.5, offering);
            offering = ItemStack.EMPTY;
        }
        if (riteTicks >= 0 && level instanceof ServerLevel sl) {
            riteTicks = -1;
            putOut(sl);
            restUntil = sl.getGameTime() + REST;
        }
    }

    // Ticking --------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, CultAltarBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;

        if (be.riteTicks >= 0) be.tickRite(sl);
        else if (state.getValue(CultAltarBlock.ACTIVE)) {
            be.putOut(sl);
            be.restUntil = sl.getGameTime() + REST / 10;
            be.setActive(false);
        }

        // Slower checks run once a second, staggered by position.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 20) == 0) {
            be.everySecond(sl);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, CultAltarBlockEntity be) {
        be.clientTicks++;
        if (be.riteTicks >= 0) {
            if (be.riteTicks < RITE) be.riteTicks++;
            CampRiteEffects.tick(level, be);
        }
    }

    /** Every second: registers the camp, rewards players who find it, restores
     *  a missing offering and begins the rite when an unmasked player is near. */
    private void everySecond(ServerLevel sl) {
        if (priest == null) return; // not a camp altar
        // Done once per load; a camp cleared earlier in CampData is then marked cleared here too.
        if (!known) {
            known = true;
            CampData data = CampData.get(sl);
            data.know(worldPosition, cult());
            if (data.isCleared(worldPosition) && !cleared) {
                cleared = true;
                setChanged();
            }
        }

        // Fires every second for every non-spectator within FOUND, not only the first time.
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(worldPosition)) < FOUND * FOUND) {
                ModTriggers.fire(p, "camp_found");
            }
        }

        if (cleared || riteTicks >= 0 || sl.getGameTime() < restUntil) return;

        PriestEntity keeper = priest(sl);
        if (keeper == null) return; // no living priest keeps the altar

        if (offering.isEmpty()) {
            layFresh(sl);
            return;
        }

        // Not on peaceful, and only while the priest is near the altar:
        if (sl.getDifficulty() == Difficulty.PEACEFUL) return;
        // The priest must be within 16 blocks of the altar's centre for a rite to start.
        if (keeper.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 16 * 16) return;

        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || p.isCreative()) continue;
            // Any single unmasked survival or adventure player within NOTICE blocks starts the
            // rite. Creative players are skipped.
            if (p.distanceToSqr(Vec3.atCenterOf(worldPosition)) >= NOTICE * NOTICE || passes(p, keeper)) continue;
            begin(sl, keeper);
            return;
        }
    }

    @Nullable
    private PriestEntity priest(ServerLevel sl) {
        if (priest == null) return null;
        // Only a living PriestEntity counts. An entity that is unloaded, dead or of another type
        // means there is no keeper.
        return sl.getEntity(priest) instanceof PriestEntity p && p.isAlive() ? p : null;
    }

    /** Lays a new offering and puts back any missing sigils of the ring. */
    private void layFresh(ServerLevel sl) {
        offering = offeringOf(cult());

        Binding binding = Bindings.byId(ring);
        if (binding != null) {
            Sigil[] sigils = RitualRecipes.sigilsFor(sl.getSeed(), binding);
            // Sigil i goes to slot (ringStart + i) % 8. Only empty slots are filled, and only
            // where the block can be replaced and the sigil can stand; flag 3 notifies neighbours
            // and clients.
            for (int i = 0; i < 8; i++) {
                int slot = (ringStart + i) % 8;
                if (RitualRing.sigilAt(sl, worldPosition, slot) != null) continue;
                BlockPos pos = worldPosition.offset(RitualRing.OFFSETS[slot]);
                var state = SigilBlock.of(sigils[i]);
                if (sl.getBlockState(pos).canBeReplaced() && state.canSurvive(sl, pos)) {
                    sl.setBlock(pos, state, 3);
                }
            }
        }
        sl.playSound(null, worldPosition, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS, 0.7f, 0.8f);
        sync();
    }

    private void begin(ServerLevel sl, PriestEntity keeper) {
        riteTicks = 0;
        nextDrum = 30;
        setActive(true);

        Cult cult = cult();
        bar = new ServerBossEvent(
                Component.translatable("camp.binding.rite." + cult.id()).withStyle(textColour(cult)),
                switch (cult) {
                    case WATCHFUL -> BossEvent.BossBarColor.PURPLE;
                    case DROWNED -> BossEvent.BossBarColor.BLUE;
                    case FLESH_WED -> BossEvent.BossBarColor.RED;
                },
                BossEvent.BossBarOverlay.NOTCHED_10);
        bar.setProgress(0f);

        steer(sl, keeper);
        sl.playSound(null, worldPosition, CampSounds.RITE_BEGIN.get(), SoundSource.HOSTILE, 4f, 1f);

        // Flesh-Wed without a caged captive will sacrifice one of its own.
        String key = cult == Cult.FLESH_WED && caged(sl) == null ? "flesh_wed_own" : cult.id();
        tellNear(sl, Component.translatable("message.binding.camp.begin." + key)
                .withStyle(textColour(cult), ChatFormatting.ITALIC));
        updateBar(sl);
        sync();
    }

    private void tickRite(ServerLevel sl) {
        // The counter rises before the checks, so the first rite tick seen here is 1. A lost
        // offering or priest breaks the rite on the very next tick.
        riteTicks++;

        // Without its offering or its priest the rite breaks.
        if (offering.isEmpty()) { collapse(sl); return; }

        PriestEntity keeper = priest(sl);
        if (keeper == null) { collapse(sl); return; }

        if (riteTicks % 10 == 0) steer(sl, keeper);
        // Light one sigil of the ring every IGNITE_STEP ticks.
        if (riteTicks >= IGNITE_START && (riteTicks - IGNITE_START) % IGNITE_STEP == 0) {
            ignite(sl, (riteTicks - IGNITE_START) / IGNITE_STEP);
        }

        if (riteTicks >= nextDrum) {
            float t = riteTicks / (float) RITE;
            sl.playSound(null, worldPosition, CampSounds.RITE_DRUM.get(), SoundSource.HOSTILE,
                    1.6f + t, 0.9f + t * 0.2f);
            // The gap between drums shrinks with the square of progress: 40 ticks at the start, 32
            // at half way (40 - 7.75, rounded), and never below 9.
            nextDrum = riteTicks + Math.max(9, Math.round(40 - 31 * t * t));
        }
        if (riteTicks % 10 == 0) updateBar(sl);
        // Clients advance riteTicks themselves in clientTick, capped at RITE. This sync every 20
        // ticks only corrects drift.
        if (riteTicks % 20 == 0) sync(); // clients count the rite on their own between syncs

        if (riteTicks >= RITE) complete(sl);
    }

    /**
     * Keeps the priest chanting in front of the altar and the members chanting in a
     * circle around it; members with a living target stop chanting and fight.
     */
    private void steer(ServerLevel sl, PriestEntity keeper) {
        Vec3 offering = Vec3.upFromBottomCenterOf(worldPosition, 1.3);
        // Chanting lasts 40 ticks beyond the rite's end, so the chant does not lapse before
        // complete runs. At tick 0 that is 840.
        int remaining = RITE - riteTicks + 40; // chant a little past the rite's end

        // The priest stands in front of the altar's face.
        Direction face = getBlockState().getValue(CultAltarBlock.FACING);
        // The priest's spot is 1.6 blocks out from the altar's face.
        Vec3 stand = Vec3.atBottomCenterOf(worldPosition).add(face.getStepX() * 1.6, 0, face.getStepZ() * 1.6);
        if (!keeper.isChanting()) keeper.chant(remaining, offering);
        if (keeper.distanceToSqr(stand) > 1 && keeper.getNavigation().isDone()) {
            keeper.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.8);
        }

        List<CultistEntity> faithful = members(sl, keeper);
        for (int i = 0; i < faithful.size(); i++) {
            CultistEntity member = faithful.get(i);
            LivingEntity chasing = member.getTarget();
            if (chasing != null && chasing.isAlive()) {
                if (member.isChanting()) member.stopChanting();
                continue; // fighting comes before prayer
            }
            // Members stand evenly spaced on a circle around the altar.
            double angle = (face.toYRot() + 180 + 360.0 * (i + 1) / (faithful.size() + 1)) * Mth.DEG_TO_RAD;
            Vec3 spot = Vec3.atBottomCenterOf(worldPosition)
                    .add(-Math.sin(angle) * 4.8, 0, Math.cos(angle) * 4.8);
            if (!member.isChanting()) member.chant(remaining, offering);
            if (member.distanceToSqr(spot) > 2 && member.getNavigation().isDone()) {
                member.getNavigation().moveTo(spot.x, spot.y, spot.z, 0.7);
            }
        }
    }

    /** Living cultists of this altar's cult around the camp, except {@code except},
     *  sorted by entity id. */
    private List<CultistEntity> members(ServerLevel sl, @Nullable Entity except) {
        Cult cult = cult();
        List<CultistEntity> out = new ArrayList<>(sl.getEntitiesOfClass(CultistEntity.class,
                new AABB(worldPosition).inflate(radius + 8, 8, radius + 8),
                c -> c != except && c.cult() == cult && c.isAlive()));
        // Sorting by entity id keeps each member on the same slot from one steer call to the next.
        out.sort((a, b) -> Integer.compare(a.getId(), b.getId())); // stable order
        return out;
    }

    /** Lights the sigil for the given step of the ring. */
    private void ignite(ServerLevel sl, int step) {
        if (step < 0 || step >= 8) return;
        BlockPos stone = RitualRing.sigilAt(sl, worldPosition, (ringStart + step) % 8);
        if (stone == null) return;
        BlockState state = sl.getBlockState(stone);
        sl.setBlock(stone, state.setValue(SigilBlock.LIT, true), 3);
        sl.playSound(null, stone, ModSounds.SIGIL_IGNITE.get(), SoundSource.BLOCKS, 1.2f, 0.8f + step * 0.05f);
        sl.sendParticles(new DustParticleOptions(cult().colour(), 1.2f),
                stone.getX() + 0.5, stone.getY() + 0.2, stone.getZ() + 0.5, 12, 0.25, 0.1, 0.25, 0.02);
    }

    private void updateBar(ServerLevel sl) {
        if (bar == null) return;
        // Clamped because riteTicks can pass RITE on the tick complete runs.
        bar.setProgress(Mth.clamp(riteTicks / (float) RITE, 0f, 1f));
        Vec3 center = Vec3.atCenterOf(worldPosition);
        // Iterates a copy because removePlayer changes the bar's player set.
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            if (p.level() != sl || p.distanceToSqr(center) > BAR_OUT * BAR_OUT) bar.removePlayer(p);
        }
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.distanceToSqr(center) < BAR_IN * BAR_IN) bar.addPlayer(p);
        }
    }

    private void complete(ServerLevel sl) {
        // Count the caught players before the cult's effect runs.
        int souls = caught(sl);

        switch (cult()) {
            case WATCHFUL -> openGate(sl);
            case DROWNED -> callTide(sl);
            case FLESH_WED -> sacrifice(sl);
        }
        openTear(sl, souls);

        Vec3 top = Vec3.upFromBottomCenterOf(worldPosition, 1.4);
        sl.sendParticles(ParticleTypes.FLASH, top.x, top.y, top.z, 1, 0, 0, 0, 0);
        sl.sendParticles(new DustParticleOptions(cult().colour(), 1.6f),
                top.x, top.y, top.z, 30, 0.3, 0.3, 0.3, 0.05);

        // Cleared before end, so the next everySecond after the rest lays a fresh offering.
        offering = ItemStack.EMPTY; // the rite consumes the offering
        end(sl);
    }

    /** Opens the rift at the focus point for the given number of caught players. */
    void openTear(ServerLevel sl, int souls) {
        RiteTearEntity.open(sl, worldPosition, cult(), focusPoint(), souls);
    }

    /** Number of players near the altar who do not pass as members of the cult. */
    int caught(ServerLevel sl) {
        PriestEntity keeper = priest(sl);
        int count = 0;
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= BAR_IN * BAR_IN
                    && !passes(p, keeper)) {
                count++;
            }
        }
        return count;
    }

    /** Breaks off the running rite. */
    private void collapse(ServerLevel sl) {
        sl.playSound(null, worldPosition, CampSounds.RITE_BROKEN.get(), SoundSource.HOSTILE, 2.5f, 1f);
        sl.playSound(null, worldPosition, ModSounds.RITUAL_FAIL.get(), SoundSource.BLOCKS, 1.5f, 0.8f);
        tellNear(sl, Component.translatable("message.binding.camp.broken")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        end(sl);
    }

    private void end(ServerLevel sl) {
        riteTicks = -1;
        restUntil = sl.getGameTime() + REST;
        putOut(sl);
        setActive(false);
        sync();
    }

    private void putOut(ServerLevel sl) {
        for (int i = 0; i < 8; i++) {
            // Goes over all eight slots, not only those lit in this rite, so every lit sigil goes
            // dark.
            BlockPos pos = RitualRing.sigilAt(sl, worldPosition, i);
            if (pos == null) continue;
            BlockState state = sl.getBlockState(pos);
            if (state.getValue(SigilBlock.LIT)) sl.setBlock(pos, state.setValue(SigilBlock.LIT, false), 3);
        }
        if (bar != null) {
            bar.removeAllPlayers();
            bar = null;
        }
        for (CultistEntity member : members(sl, null)) member.stopChanting();
    }

    /** The camp's priest was slain: the camp is cleared and a running rite breaks. */
    void priestDied(ServerLevel sl, @Nullable ServerPlayer enemy) {
        // Clearing is permanent and is recorded in CampData as well as here. collapse saves
        // through sync; the resting case calls setChanged itself.
        cleared = true;
        CampData.get(sl).clear(worldPosition, cult());
        // Seal the rift this camp opened.
        RiteTearEntity.sealFor(sl, worldPosition);
        if (riteTicks >= 0) {
            if (enemy != null) ModTriggers.fire(enemy, "camp_interrupted");
            collapse(sl);
        } else {
            setChanged();
        }
    }

    /** Starts the rite at once, laying a fresh offering if needed.
     *
     *  @return translation key of the reason the rite could not start, or {@code null}
     *          if it began.
     */
    @Nullable
    String forceRite(ServerLevel sl) {
        // Skips the rest timer, difficulty and priest-distance checks that everySecond applies.
        // Only camp membership, clearing, a running rite and a living priest are checked.
        if (priest == null) return "message.binding.camp.force.not_camp";
        if (cleared) return "message.binding.camp.force.cleared";
        if (riteTicks >= 0) return "message.binding.camp.force.running";
        PriestEntity keeper = priest(sl);
        if (keeper == null) return "message.binding.camp.force.no_priest";
        if (offering.isEmpty()) layFresh(sl);
        begin(sl, keeper);
        return null;
    }

    // Effects --------------------------------------------------------------------

    /** Watchful: opens the gate; unmasked players nearby are darkened, weakened and watched. */
    private void openGate(ServerLevel sl) {
        Vec3 eye = focusPoint();
        sl.playSound(null, BlockPos.containing(eye), CampSounds.GATE.get(), SoundSource.HOSTILE, 6f, 1f);
        sl.sendParticles(ParticleTypes.REVERSE_PORTAL, eye.x, eye.y, eye.z, 160, 0.7, 1.4, 0.7, 0.25);
        sl.sendParticles(ParticleTypes.PORTAL, eye.x, eye.y, eye.z, 120, 0.6, 1.2, 0.6, 1.0);
        sl.sendParticles(ParticleTypes.END_ROD, eye.x, eye.y, eye.z, 30, 0.5, 1.2, 0.5, 0.15);

        for (ServerPlayer p : struck(sl, BAR_IN)) {
            // All three effects last 1200 ticks (60 s); weakness is level II (amplifier 1). The
            // watch ends at the same game time.
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 1200, 0));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200, 1));
            p.addEffect(new MobEffectInstance(MobEffects.GLOWING, 1200, 0));
            CampEvents.watch(p, sl.getGameTime() + 1200);
            sl.sendParticles(ModParticles.EYE_APPARITION.get(), p.getX(), p.getEyeY(), p.getZ(), 3 + sl.random.nextInt(3), 1.6, 0.9, 1.6, 0.0);
            p.displayClientMessage(Component.translatable("message.binding.camp.gate")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        }
    }

    /** Drowned: tentacles rise around every unmasked player nearby and hold them fast. */
    private void callTide(ServerLevel sl) {
        sl.playSound(null, worldPosition, CampSounds.TIDE.get(), SoundSource.HOSTILE, 5f, 1f);
        Vec3 center = Vec3.upFromBottomCenterOf(worldPosition, 1.0);
        sl.sendParticles(ParticleTypes.SPLASH, center.x, center.y, center.z, 120, 4, 0.3, 4, 0.5);

        for (ServerPlayer p : struck(sl, TIDE_REACH)) {
            // Four to six tentacles per player, spread evenly round a random start angle with up
            // to 0.4 rad of jitter, 0.9 to 1.4 blocks away.
            int arms = 4 + sl.random.nextInt(3);
            double offset = sl.random.nextDouble() * Mth.TWO_PI;
            for (int i = 0; i < arms; i++) {
                double angle = offset + i * Mth.TWO_PI / arms + sl.random.nextDouble() * 0.4;
                double distance = 0.9 + sl.random.nextDouble() * 0.5;
                sl.addFreshEntity(GraspingTentacleEntity.rising(sl,
                        p.getX() + Math.cos(angle) * distance, p.getY(),
                        p.getZ() + Math.sin(angle) * distance, p, 90));
            }
            // Level VI slowness for 70 ticks holds the player while the tentacles rise. Level II
            // then lingers for 600 ticks (30 s).
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 5, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 1));

            sl.sendParticles(ParticleTypes.SPLASH, p.getX(), p.getY() + 0.2, p.getZ(), 40, 0.9, 0.2, 0.9, 0.3);
            sl.sendParticles(ParticleTypes.BUBBLE_POP, p.getX(), p.getY() + 0.6, p.getZ(), 20, 0.6, 0.5, 0.6, 0.05);
            sl.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.TENTACLE_EMERGE.get(), SoundSource.HOSTILE, 1.3f, 0.8f);
            p.displayClientMessage(Component.translatable("message.binding.camp.tide")
                    .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), false);
        }
    }

    /** Flesh-Wed: the victim is sacrificed and skinless horrors rise in its place. */
    private void sacrifice(ServerLevel sl) {
        LivingEntity victim = victim(sl);
        boolean self = victim instanceof CultistEntity;
        Vec3 at = victim != null ? victim.position() : Vec3.upFromBottomCenterOf(worldPosition, 1.0);

        sl.playSound(null, at.x, at.y, at.z, CampSounds.SACRIFICE.get(), SoundSource.HOSTILE, 3f, 1f);
        sl.sendParticles(ModParticles.BLOOD.get(), at.x, at.y + 1.0, at.z, 70, 0.4, 0.6, 0.4, 0.35);
        sl.sendParticles(ModParticles.BLOOD_DRIP.get(), at.x, at.y + 1.6, at.z, 30, 0.8, 0.3, 0.8, 0.0);

        if (victim != null) {
            // Only a captive stands in a cage. A member sacrificed from the circle has no bars to
            // break.
            if (!self) breakCage(sl, victim.blockPosition());
            victim.discard();
        }

        // One skinless horror, two on hard.
        EntityType.byString("binding:skinless").ifPresent(type -> {
            int count = sl.getDifficulty() == Difficulty.HARD ? 2 : 1;
            for (int i = 0; i < count; i++) {
                Entity entity = type.create(sl);
                if (!(entity instanceof Mob mob)) continue;
                // Horrors are spread 0.9 apart along x around the victim. With two: -0.45 and
                // +0.45; with one: centred.
                mob.moveTo(at.x + (i - 0.5 * (count - 1)) * 0.9, at.y, at.z, sl.random.nextFloat() * 360f, 0f);
                EventHooks.finalizeMobSpawn(mob, sl, sl.getCurrentDifficultyAt(BlockPos.containing(at)),
                        MobSpawnType.EVENT, null);
                mob.setPersistenceRequired();
                Player near = sl.getNearestPlayer(mob, 32);
                if (near != null && !near.isCreative() && !near.isSpectator()) mob.setTarget(near);
                sl.addFreshEntityWithPassengers(mob);
            }
        });

        // No victim at all means the offered heart alone paid for the rite.
        String line = victim == null ? "sacrifice_heart" : self ? "sacrifice_own" : "sacrifice";
        Component msg = Component.translatable("message.binding.camp." + line)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        tellNear(sl, msg);
    }

    /** The Flesh-Wed victim: a caged captive of this camp, otherwise the member
     *  (not a priest) nearest the altar. {@code null} if there is none. */
    @Nullable
    private LivingEntity victim(ServerLevel sl) {
        LivingEntity prisoner = caged(sl);
        if (prisoner != null) return prisoner;

        LivingEntity eager = null;
        // The keeper is excluded by entity, and any other PriestEntity is skipped below, so only
        // ordinary members can be chosen.
        for (CultistEntity member : members(sl, priest(sl))) {
            if (member instanceof PriestEntity) continue;
            if (eager == null || member.distanceToSqr(Vec3.atCenterOf(worldPosition))
                    < eager.distanceToSqr(Vec3.atCenterOf(worldPosition))) {
                eager = member;
            }
        }
        return eager;
    }

    /** A living captive of this camp within its bounds, or {@code null}. */
    @Nullable
    private LivingEntity caged(ServerLevel sl) {
        AABB around = new AABB(worldPosition).inflate(radius + 4, 6, radius + 4);
        for (LivingEntity mob : sl.getEntitiesOfClass(LivingEntity.class, around,
                e -> e.isAlive() && CampEvents.isCaptiveOf(e, worldPosition))) {
            return mob;
        }
        return null;
    }

    /** Breaks the iron bars around the victim's position. */
    private static void breakCage(ServerLevel sl, BlockPos around) {
        // A 3×3 column of blocks from the victim's feet to two blocks above; only iron bars break,
        // and they drop nothing.
        for (BlockPos pos : BlockPos.betweenClosed(around.offset(-1, 0, -1), around.offset(1, 2, 1))) {
            if (sl.getBlockState(pos).is(Blocks.IRON_BARS)) sl.destroyBlock(pos, false);
        }
    }

    /** Whether the player passes as one of the cult: wearing its mask without having
     *  betrayed it, or disguised as kin to the priest ({@code keeper} may be {@code null}). */
    private boolean passes(Player player, @Nullable LivingEntity keeper) {
        Cult cult = cult();
        // The mask counts only while the player has not betrayed this cult. Without a keeper, the
        // disguise cannot pass.
        if (RelicWear.wearsMaskOf(player, cult.id()) && !CultistEntity.betrayed(player, cult)) return true;
        return keeper != null && DisguiseAi.passesAsKin(player, keeper);
    }

    private List<ServerPlayer> struck(ServerLevel sl, double within) {
        List<ServerPlayer> out = new ArrayList<>();
        PriestEntity keeper = priest(sl);
        for (ServerPlayer p : sl.players()) {
            // Players who pass are spared and told so on the action bar rather than in chat.
            if (p.isSpectator() || p.distanceToSqr(Vec3.atCenterOf(worldPosition)) > within * within) continue;
            if (passes(p, keeper)) {
                p.displayClientMessage(Component.translatable("message.binding.camp.passed")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                continue;
            }
            out.add(p);
        }
        return out;
    }

    private void tellNear(ServerLevel sl, Component message) {
        for (ServerPlayer p : sl.players()) {
            if (p.distanceToSqr(Vec3.atCenterOf(worldPosition)) < BAR_IN * BAR_IN) {
                p.displayClientMessage(message, false);
            }
        }
    }

    private static ChatFormatting textColour(Cult cult) {
        return switch (cult) {
            case WATCHFUL -> ChatFormatting.DARK_PURPLE;
            case DROWNED -> ChatFormatting.DARK_AQUA;
            case FLESH_WED -> ChatFormatting.DARK_RED;
        };
    }

    /** Where the rite's effect is centred: the focus block, or just above the altar. */
    public Vec3 focusPoint() {
        // focus is an offset from the altar, not a world position.
        return focus == null ? Vec3.upFromBottomCenterOf(worldPosition, 1.3) : Vec3.atCenterOf(worldPosition.offset(focus));
    }

    private void setActive(boolean active) {
        // Changes the block only when the state differs, sparing needless block updates.
        if (level != null && getBlockState().getValue(CultAltarBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, getBlockState().setValue(CultAltarBlock.ACTIVE, active), 3);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (bar != null) {
            bar.removeAllPlayers();
            bar = null;
        }
    }

    // Persistence ---------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!offering.isEmpty()) tag.put("Offering", offering.save(registries));
        if (priest != null) tag.putUUID("Priest", priest);
        if (!ring.isEmpty()) {
            tag.putString("Ring", ring);
            tag.putInt("RingStart", ringStart);
        }
        tag.putInt("Radius", radius);
        if (focus != null) tag.put("Focus", NbtUtils.writeBlockPos(focus));
        tag.putLong("RestUntil", restUntil);
        tag.putBoolean("Cleared", cleared);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        offering = tag.contains("Offering") ? ItemStack.parseOptional(registries, tag.getCompound("Offering")) : ItemStack.EMPTY;
        priest = tag.hasUUID("Priest") ? tag.getUUID("Priest") : null;
        ring = tag.getString("Ring");
        ringStart = tag.getInt("RingStart");
        // Defaults to 16, as in the field, when the tag lacks Radius.
        radius = tag.contains("Radius") ? tag.getInt("Radius") : 16;
        focus = NbtUtils.readBlockPos(tag, "Focus").orElse(null);
        restUntil = tag.getLong("RestUntil");
        cleared = tag.getBoolean("Cleared");
        // Rite is written only by getUpdateTag, never by saveAdditional. A world load therefore
        // resets the server to -1 (resting), while clients pick up the live count from update
        // packets.
        riteTicks = tag.contains("Rite") ? tag.getInt("Rite") : -1;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only what the rite effects and rendering use. Priest, ring and rest are
        // not sent, so the client-side load leaves them at their defaults.
        CompoundTag tag = new CompoundTag();
        if (!offering.isEmpty()) tag.put("Offering", offering.save(registries));
        if (focus != null) tag.put("Focus", NbtUtils.writeBlockPos(focus));
        tag.putBoolean("Cleared", cleared);
        tag.putInt("Rite", riteTicks);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void sync() {
        setChanged();
        // Only the server sends the update; clients only mark the block entity changed.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
