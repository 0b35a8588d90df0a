package com.pelnovex.binding.summon.heart;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.oldone.mother.WombRealm;
import com.pelnovex.binding.oldone.mother.WombWoundEntity;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.summon.ForbiddenPageItem;
import com.pelnovex.binding.summon.Rite;
import com.pelnovex.binding.summon.Rites;
import com.pelnovex.binding.viscera.flesh.FleshSounds;
import com.pelnovex.binding.viscera.heart.HeartSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The heart altar: holds the offerings, runs a rite for a celebrant standing inside the
 * rib cage, and keeps track of the tear a completed rite leaves behind.
 */
public class HeartAltarBlockEntity extends BlockEntity {

    /** Most offerings the altar holds at once. */
    public static final int MAX_OFFERINGS = 5;

    /** States of the tear a completed rite leaves. */
    public static final byte WHOLE = 0;
    public static final byte TORN = 1;
    public static final byte HEALING = 2;

    /** Once-a-second checks the rift may be missing before the tear starts healing. */
    private static final int RIFT_PATIENCE = 4;

    /** Range of the rite's rising sound, and of the cage announcements. */
    private static final double HEARD = 48.0;
    private static final double TOLD = 16.0;

    /**
     * At most MAX_OFFERINGS stacks, one item each, no two of the same item.
     */
    private final List<ItemStack> offerings = new ArrayList<>();

    /** The ritual's clock, in ticks from the opening beat. Negative: the heart is still. */
    private int ritualTicks = -1;

    private @Nullable UUID celebrant;

    /** The running rite, by id. */
    private @Nullable String riteId;

    /** The bearing the altar turns toward, facing the celebrant. NaN: the resting facing. */
    private float turned = Float.NaN;

    /** The rib nearest the celebrant when the rite began; the creaks run on from it. */
    private int firstRib;

    private byte tear = WHOLE;
    /**
     * Game time when the current tear state began. It is reset on entering HEALING.
     */
    private long tearAt;

    /** The wound the burst opened, tracked by UUID. */
    private @Nullable UUID rift;
    private int riftMissed;

    /**
     * Whether the cage was complete at the last reading. It is sent to clients for the idle beat.
     */
    private boolean whole;

    /** Whether this altar has looked at the cage at all, so a world load does not cheer. */
    private boolean looked;

    // Client-side animation state.

    /** The local clock, so that an offering can age since the moment it arrived. */
    public int clientTicks;

    private float yaw = Float.NaN;
    private float prevYaw;

    /**
     * Per rib: slot 0 is the bend drawn by ribBend. Both slots are the state HeartRite.spring
     * advances.
     */
    private final float[][] ribs = new float[8][2];
    private final float[] prevRibs = new float[8];

    /** When each seat was filled, by the local clock. Watched, because the stack arrives as data. */
    private final int[] fedAt = new int[MAX_OFFERINGS];
    /**
     * How many seats have been stamped in fedAt.
     */
    private int seen;

    public HeartAltarBlockEntity(BlockPos pos, BlockState state) {
        super(StageBlocks.HEART_ALTAR_ENTITY.get(), pos, state);
    }

    // ===== offerings ===============================================================

    /** The offerings on the altar, one item each. */
    public List<ItemStack> getOfferings() {
        return offerings;
    }

    public boolean isRunning() {
        return ritualTicks >= 0;
    }

    public int getRitualTicks() {
        return ritualTicks;
    }

    /** The tear state: WHOLE, TORN or HEALING. */
    public byte tear() {
        return tear;
    }

    public float tearAge(float partialTick) {
        // Adds the frame's partial tick so the age moves smoothly between ticks. Without a level,
        // the age is 0.
        return level == null ? 0f : (level.getGameTime() - tearAt) + partialTick;
    }

    public boolean cageWhole() {
        return whole;
    }

    // ===== the verbs ===============================================================

    /** Places one offering, unless the altar is busy, torn, full, or already holds that item. */
    public void feed(Player player, ItemStack stack) {
        if (isRunning()) {
            tell(player, Component.translatable("message.binding.heart_altar.busy"));
            return;
        }
        if (tear != WHOLE) {
            tell(player, Component.translatable("message.binding.heart_altar.torn"));
            return;
        }
        if (offerings.size() >= MAX_OFFERINGS) {
            tell(player, Component.translatable("message.binding.heart_altar.full"));
            return;
        }
        for (ItemStack held : offerings) {
            // At most one of each item is held.
            if (held.is(stack.getItem())) {
                tell(player, Component.translatable("message.binding.heart_altar.has", held.getHoverName()));
                return;
            }
        }

        // A one-item copy is stored before the held stack is consumed, so the altar's stack does
        // not share the player's count.
        offerings.add(stack.copyWithCount(1));
        stack.consume(1, player);

        level.playSound(null, worldPosition, StageSounds.FEED.get(), SoundSource.BLOCKS,
                0.9f, 0.9f + offerings.size() * 0.05f);
        sync();
    }

    /** Hands the last offering back, dropping it if the inventory is full. */
    public boolean takeOffering(ServerPlayer player) {
        if (isRunning()) {
            tell(player, Component.translatable("message.binding.heart_altar.busy"));
            return false;
        }
        if (offerings.isEmpty()) return false;

        // The last offering placed is the first given back.
        ItemStack given = offerings.remove(offerings.size() - 1);
        if (!player.getInventory().add(given)) player.drop(given, false);

        level.playSound(null, worldPosition, FleshSounds.FLESH_BREAK.get(), SoundSource.BLOCKS, 0.6f, 1.2f);
        sync();
        return true;
    }

    /** Tells the player the state of the cage around the altar. */
    public void inspect(ServerPlayer player) {
        if (tear != WHOLE) {
            tell(player, Component.translatable("message.binding.heart_altar.torn"));
            return;
        }
        HeartStage.Census census = HeartStage.census(level, worldPosition);
        if (census == null) return;

        player.displayClientMessage(describe(census).withStyle(census.complete()
                ? ChatFormatting.GRAY : ChatFormatting.DARK_RED), true);
    }

    /**
     * One sentence: the cage is whole, every part is there but something else is in the
     * way, or the count of each part.
     */
    private static MutableComponent describe(HeartStage.Census census) {
        if (census.complete()) return Component.translatable("message.binding.heart_altar.cage_whole");
        if (census.ribs()   == HeartStage.RIBS.size()
         && census.flesh()  == HeartStage.FLESH.size()
         && census.arteries() == HeartStage.ARTERIES.size()) {
            return Component.translatable("message.binding.heart_altar.cage_air");
        }
        return Component.translatable("message.binding.heart_altar.cage",
                census.ribs(), HeartStage.RIBS.size(),
                census.flesh(), HeartStage.FLESH.size(),
                census.arteries(), HeartStage.ARTERIES.size());
    }

    /** Opens the scene, if the cage is built, the altar is willing, and the rite is readable. */
    public void tryBegin(ServerPlayer player) {
        if (isRunning()) {
            tell(player, Component.translatable("message.binding.heart_altar.busy"));
            return;
        }
        if (tear != WHOLE) {
            tell(player, Component.translatable("message.binding.heart_altar.torn"));
            return;
        }

        HeartStage.Census census = HeartStage.census(level, worldPosition);
        // A null census does not stop the rite from beginning.
        if (census != null && !census.complete()) {
            level.playSound(null, worldPosition, StageSounds.FALTER.get(), SoundSource.BLOCKS, 0.5f, 1.2f);
            tell(player, describe(census));
            return;
        }

        // The celebrant must stand inside the cage.
        if (!HeartStage.inside(player, worldPosition, 0.0)) {
            tell(player, Component.translatable("message.binding.heart_altar.stand_inside"));
            return;
        }
        Rite rite = meant(player);
        if (rite == null) return;

        if (offerings.isEmpty()) {
            tell(player, Component.translatable("message.binding.heart_altar.hungry",
                    rite.name(), rite.describeOfferings()));
            return;
        }
        if (!rite.accepts(offerings)) {
            tell(player, Component.translatable("message.binding.heart_altar.wants", missing(rite)));
            return;
        }
        if (!ForbiddenPageItem.carriesRead(player, rite)) {
            level.playSound(null, worldPosition, StageSounds.FALTER.get(), SoundSource.BLOCKS, 0.5f, 1.1f);
            tell(player, Component.translatable("message.binding.heart_altar.unknown", rite.name()));
            return;
        }

        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            player.displayClientMessage(
                    Component.translatable("message.binding.mother.peaceful")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                    true);
            return;
        }
        // The rite fails inside the womb, or when its own readiness check refuses.
        if (WombRealm.isWomb(level) || !rite.ready().test(player)) {
            tell(player, Component.translatable("rite.binding." + rite.id() + ".fails"));
            return;
        }

        begin(player, rite);
    }

    /**
     * The rite the altar was *meant* for: the first that wants every offering on it. When
     * no rite claims them all, the first rite at the heart is returned, so that what it is
     * missing can still be named.
     */
    private @Nullable Rite meant(ServerPlayer player) {
        Rite first = null;
        for (Rite rite : Rites.atHeart()) {
            boolean wantsAll = true;
            // With no offerings this stays true, so the first rite at the heart is returned.
            // tryBegin needs it to name what that rite wants.
            for (ItemStack stack : offerings) wantsAll &= rite.wants(stack);
            if (wantsAll) return rite;
            if (first == null) first = rite;
        }
        return first;
    }

    /** The rite's offerings not yet on the altar, separated by commas. */
    private MutableComponent missing(Rite rite) {
        MutableComponent text = Component.empty();
        boolean any = false;
        for (Supplier<? extends Item> offering : rite.offerings()) {
            Item item = offering.get();
            boolean fed = false;
            for (ItemStack stack : offerings) fed |= stack.is(item);
            if (fed) continue;

            if (any) text.append(", ");
            text.append(item.getDescription());
            any = true;
        }
        return text;
    }

    private void begin(ServerPlayer player, Rite rite) {
        celebrant = player.getUUID();
        riteId = rite.id();
        ritualTicks = 0;
        turned = facingToward(player.position());

        // The rib nearest the celebrant opens the creaks.
        Vec3 heart = Vec3.atBottomCenterOf(worldPosition);
        // Passes the offset from the celebrant to the heart.
        firstRib = HeartStage.ribToward(heart.x - player.getX(), heart.z - player.getZ());

        setLit(true);
        level.playSound(null, worldPosition, StageSounds.WAKE.get(), SoundSource.BLOCKS, 2.2f, 1.0f);
        level.playSound(null, worldPosition, StageSounds.RISE.get(), SoundSource.BLOCKS, 2.6f, 1.0f);

        player.displayClientMessage(
                Component.translatable("rite.binding." + rite.id() + ".begin")
                        .withStyle(rite.colour(), ChatFormatting.ITALIC),
                false);
        sync();
    }

    /** The cardinal bearing toward the given point, along its dominant axis. */
    private float facingToward(Vec3 at) {
        Vec3 to = at.subtract(Vec3.atBottomCenterOf(worldPosition));
        // When |x| equals |z| the z axis wins. +z gives 0, -z gives π, +x gives π/2 and -x gives
        // -π/2, the same convention as atan2(stepX, stepZ) in restingYaw.
        return Math.abs(to.x) > Math.abs(to.z)
                ? (to.x > 0 ? (float) (Math.PI / 2) : (float) (-Math.PI / 2))
                : (to.z > 0 ? 0f : (float) Math.PI);
    }

    // ===== lifecycle ===============================================================

    /** A broken altar spills what it held and ends any running rite. */
    public void onBroken() {
        for (ItemStack stack : offerings) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.9,
                    worldPosition.getZ() + 0.5, stack);
        }
        offerings.clear();

        if (isRunning() && level instanceof ServerLevel server) {
            // Stop the rising sound along with the rite.
            hush(server);
            server.playSound(null, worldPosition, StageSounds.FALTER.get(), SoundSource.BLOCKS, 1.6f, 0.9f);
            ServerPlayer player = celebrant == null ? null
                    : server.getServer().getPlayerList().getPlayer(celebrant);
            if (player != null) {
                player.displayClientMessage(Component.translatable("message.binding.heart_altar.collapse.altar")
                        .withStyle(ChatFormatting.DARK_RED), false);
            }
        }
        ritualTicks = -1;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HeartAltarBlockEntity heart) {
        ServerLevel server = (ServerLevel) level;

        if (heart.ritualTicks >= 0) {
            heart.tickRite(server);
        } else if (heart.tear == WHOLE && state.getValue(HeartAltarBlock.LIT)) {
            // A lit altar with no rite and no tear goes dark.
            heart.turned = Float.NaN;
            heart.setLit(false);
            heart.sync();
        }

        if (heart.tear != WHOLE) heart.tickTear(server);

        // The cage is read once a second.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 20L) == 0L) heart.lookOver(server);
    }

    // ===== the rite ================================================================

    private void tickRite(ServerLevel level) {
        ServerPlayer player = celebrant == null ? null
                : level.getServer().getPlayerList().getPlayer(celebrant);

        // A celebrant who is offline, dead or in another level ends the rite.
        if (player == null || !player.isAlive() || player.level() != level) {
            collapse(level, player, "message.binding.heart_altar.collapse.gone");
            return;
        }
        // A margin of 0.6 is passed here against 0.0 when beginning.
        if (!HeartStage.inside(player, worldPosition, 0.6)) {
            collapse(level, player, "message.binding.heart_altar.collapse.left");
            return;
        }

        int t = ritualTicks;

        // Every five ticks the cage must still be whole.
        if (t % 5 == 0) {
            HeartStage.Census census = HeartStage.census(level, worldPosition);
            if (census != null && !census.complete()) {
                collapse(level, player, "message.binding.heart_altar.collapse.cage");
                return;
            }
        }
        // The rite needs its offerings to the end.
        if (offerings.isEmpty()) {
            collapse(level, player, "message.binding.heart_altar.collapse.gone");
            return;
        }
        // The facing is re-read every 10 ticks and sent only when it changes. The values come from
        // a fixed set of four, so the exact comparison holds.
        if (t % 10 == 0) {
            float face = facingToward(player.position());
            if (face != turned) {
                turned = face;
                sync();
            }
        }

        float p = HeartRite.progress(t);

        // The heartbeat, louder and higher as the rite progresses.
        if (HeartRite.beatsAt(t)) {
            level.playSound(null, worldPosition, StageSounds.BEAT.get(), SoundSource.BLOCKS,
                    1.2f + 1.4f * p, 0.9f + 0.25f * p);
        }

        // Each rib creaks once, in order from the first.
        for (int order = 0; order < 8; order++) {
            if (t == HeartRite.creakAt(order)) {
                // Walks round the eight ribs starting from firstRib, so HeartStage.RIBS must hold
                // eight entries.
                BlockPos rib = worldPosition.offset(HeartStage.RIBS.get((firstRib + order) % 8)).above();
                level.playSound(null, rib, StageSounds.CREAK.get(), SoundSource.BLOCKS,
                        1.4f, 0.85f + level.random.nextFloat() * 0.2f);
            }
        }

        if (t == 240) {
            level.playSound(null, worldPosition, StageSounds.CLOSE.get(), SoundSource.BLOCKS, 2.4f, 1.0f);
        }

        // The counter is raised only after these checks, so completion happens on the 301st server
        // tick of the rite.
        if (t >= 300) {
            complete(level, player);
            return;
        }

        ritualTicks++;
        // The server sends its clock every 20 ticks. Between sends, clientTick advances the
        // client's copy itself.
        if (ritualTicks % 20 == 0) sync();   // keep the clients' clocks in step
    }

    private void complete(ServerLevel level, ServerPlayer player) {
        Rite rite = Rites.byId(riteId);
        if (rite == null) {
            // The rite is no longer registered.
            collapse(level, player, "message.binding.heart_altar.collapse.gone");
            return;
        }

        // The rite must still be ready, and its work must succeed.
        if (!rite.ready().test(player) || !rite.work(level, worldPosition, player)) {
            collapse(level, player, "rite.binding." + rite.id() + ".fails");
            return;
        }
        burst(level);
    }

    /** Ends a successful rite: blood, the tear, and the wound it opened. */
    private void burst(ServerLevel level) {
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 1.05;
        double z = worldPosition.getZ() + 0.5;

        level.playSound(null, worldPosition, StageSounds.TEAR.get(), SoundSource.BLOCKS, 3.0f, 1.0f);
        level.playSound(null, worldPosition, HeartSounds.BURST.get(), SoundSource.BLOCKS, 2.0f, 1.15f);
        level.sendParticles(ModParticles.BLOOD.get(), x, y, z, 160, 0.3, 0.25, 0.3, 0.45);
        level.sendParticles(ModParticles.BLOOD_DRIP.get(), x, y + 0.2, z, 40, 0.6, 0.4, 0.6, 0.0);

        offerings.clear();
        ritualTicks = -1;
        celebrant = null;
        riteId = null;

        tear = TORN;
        tearAt = level.getGameTime();

        // The newest outer wound near the altar is taken as the rift.
        rift = null;
        riftMissed = 0;
        WombWoundEntity newest = null;
        for (WombWoundEntity wound : level.getEntitiesOfClass(WombWoundEntity.class,
                new AABB(worldPosition).inflate(1.0, 2.5, 1.0))) {
            if (wound.inner()) continue;
            if (newest == null || wound.tickCount < newest.tickCount) newest = wound;
        }
        if (newest != null) rift = newest.getUUID();
        sync();
    }

    private void tickTear(ServerLevel level) {
        long age = level.getGameTime() - tearAt;

        if (tear == HEALING) {
            // HEALING lasts 90 ticks from its own tearAt, then the altar is whole and its facing
            // returns to rest.
            if (age >= 90L) {
                tear = WHOLE;
                turned = Float.NaN;
                if (!isRunning()) setLit(false);
                sync();
            }
            return;
        }

        // Look for the rift once a second.
        if (age % 20L != 0L || age < 20L) return;

        if (riftStands(level)) {
            riftMissed = 0;
            return;
        }
        // Heal once the rift has been missing long enough, or is sealing.
        if (++riftMissed >= RIFT_PATIENCE || riftSealing(level) != null) {
            tear = HEALING;
            tearAt = level.getGameTime();
            level.playSound(null, worldPosition, StageSounds.HEAL.get(), SoundSource.BLOCKS, 1.4f, 1.0f);
            sync();
        }
    }

    /** Whether the rift is alive and not sealing. */
    private boolean riftStands(ServerLevel level) {
        Entity entity = rift == null ? null : level.getEntity(rift);
        return entity instanceof WombWoundEntity wound
                && wound.isAlive() && wound.state() != 3;
    }

    /** The rift, if it is sealing. */
    private @Nullable WombWoundEntity riftSealing(ServerLevel level) {
        Entity entity = rift == null ? null : level.getEntity(rift);
        return entity instanceof WombWoundEntity wound
                && wound.state() == 3 ? wound : null;
    }

    /** Ends the rite in failure, telling the celebrant why. */
    private void collapse(ServerLevel level, @Nullable ServerPlayer player, String reasonKey) {
        hush(level);
        level.playSound(null, worldPosition, StageSounds.FALTER.get(), SoundSource.BLOCKS, 1.8f, 1.0f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, worldPosition.getX() + 0.5, worldPosition.getY() + 1.1,
                worldPosition.getZ() + 0.5, 10, 0.3, 0.2, 0.3, 0.02);

        if (player != null) {
            player.displayClientMessage(Component.translatable(reasonKey).withStyle(ChatFormatting.DARK_RED), false);
        }

        ritualTicks = -1;
        celebrant = null;
        riteId = null;
        turned = Float.NaN;
        setLit(false);
        sync();
    }

    /** Stops the rising sound for players within range. */
    private void hush(ServerLevel level) {
        ClientboundStopSoundPacket stop = new ClientboundStopSoundPacket(
                StageSounds.RISE.getId(), SoundSource.BLOCKS);
        for (ServerPlayer player : level.players()) {
            // 2304 is HEARD squared (48 × 48), so this compares squared distances without a square
            // root.
            if (player.distanceToSqr(Vec3.atCenterOf(worldPosition)) < 2304.0) {
                player.connection.send(stop);
            }
        }
    }

    // ===== reading the cage ========================================================

    /** Marks a freshly placed altar, so that the next cage reading is announced. */
    void placed() {
        // Makes the next cage reading count as a change, so a cage already standing is announced.
        looked = true;
        whole = false;
    }

    /** Reads the cage and, when its state has changed, announces it to nearby players. */
    private void lookOver(ServerLevel level) {
        HeartStage.Census census = HeartStage.census(level, worldPosition);
        if (census == null) return;

        boolean now = census.complete();
        // The first reading after a load has looked false and is never announced. After placed(),
        // looked is true and whole is false, so only a cage found complete right away is
        // announced.
        if (now == whole && looked) return;

        // Captured before looked is set, so the reading that only initialises the state is told
        // apart from a real change.
        boolean news = looked;
        looked = true;
        whole = now;
        sync();

        if (!news) return;   // the first reading stays silent

        if (now) {
            level.playSound(null, worldPosition, StageSounds.CLOSE.get(), SoundSource.BLOCKS, 0.7f, 1.35f);
            level.playSound(null, worldPosition, StageSounds.BEAT.get(), SoundSource.BLOCKS, 1.4f, 0.85f);
        } else {
            level.playSound(null, worldPosition, StageSounds.FALTER.get(), SoundSource.BLOCKS, 0.7f, 1.1f);
        }

        String key = now ? "message.binding.heart_altar.woke"
                : census.built() ? "message.binding.heart_altar.slept_air"
                : "message.binding.heart_altar.slept";
        Component message = Component.translatable(key).withStyle(ChatFormatting.GRAY);

        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(worldPosition).inflate(TOLD))) {
            player.displayClientMessage(message, true);
            if (now) ModTriggers.fire(player, "heart_cage");
        }
    }

    private void setLit(boolean on) {
        BlockState state = getBlockState();
        // Nothing happens with no level or on a block without LIT.
        if (level == null || !state.hasProperty(HeartAltarBlock.LIT)) return;
        if (state.getValue(HeartAltarBlock.LIT) != on) {
            // Flag 3 updates neighbours and sends the change to clients. The write is skipped when
            // LIT already matches.
            level.setBlock(worldPosition, state.setValue(HeartAltarBlock.LIT, on), 3);
        }
    }

    private static void tell(Player player, Component message) {
        player.displayClientMessage(message.copy().withStyle(ChatFormatting.DARK_RED), true);
    }

    // ===== the client's guesses ====================================================

    /** The resting yaw, from the block's facing. */
    private static float restingYaw(BlockState state) {
        Direction facing = state.hasProperty(HeartAltarBlock.FACING)
                ? state.getValue(HeartAltarBlock.FACING) : Direction.SOUTH;
        return (float) Mth.atan2(facing.getStepX(), facing.getStepZ());
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, HeartAltarBlockEntity heart) {
        heart.clientTicks++;
        if (heart.ritualTicks >= 0) heart.ritualTicks++;

        heart.turn(state);
        heart.bendRibs(level);
        heart.watchOfferings();
        heart.bleed(level, pos);
        // The idle beat sounds only while no rite runs and the heart is whole.
        if (!heart.isRunning() && heart.tear == WHOLE) heart.idleBeat(level, pos);
    }

    private void turn(BlockState state) {
        float target = Float.isNaN(turned) ? restingYaw(state) : turned;
        // The first tick snaps to the target, so a newly loaded altar does not swing in from zero.
        if (Float.isNaN(yaw)) yaw = target;

        prevYaw = yaw;
        // wrapDegrees turns the gap the short way round. Each tick closes 12% of it, capped at
        // 0.07 rad. A 90° gap (1.571 rad) would give 0.188, which is clamped to 0.07.
        float step = Mth.wrapDegrees((target - yaw) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        yaw += Mth.clamp(step * 0.12f, -0.07f, 0.07f);
    }

    /** The interpolated yaw for this frame, or the resting facing before the first turn. */
    public float yaw(float partialTick) {
        if (Float.isNaN(yaw)) return restingYaw(getBlockState());
        // Wrapped the same way, so a frame across the ±π seam does not spin the long way.
        float step = Mth.wrapDegrees((yaw - prevYaw) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        return prevYaw + step * partialTick;
    }

    private void bendRibs(Level level) {
        for (int i = 0; i < ribs.length; i++) {
            prevRibs[i] = ribs[i][0];
            HeartRite.spring(ribs[i], ribTarget(i, level));
        }
    }

    /** Where a rib is *going*, until the spring has had its say. */
    private float ribTarget(int rib, Level level) {
        // The ribs hold fully bent at -0.85 while torn and ease back as the healing advances.
        if (tear == TORN) return -0.85f;
        if (tear == HEALING) {
            float heal = HeartRite.healing(level.getGameTime() - tearAt);
            return -0.85f * heal;
        }
        if (!isRunning()) return 0f;
        // Gives the same order index used for the creaks: the rib's distance round from firstRib,
        // in 0..7.
        return HeartRite.ribTarget(Math.floorMod(rib - firstRib, 8), ritualTicks);
    }

    public float ribBend(int rib, float partialTick) {
        return Mth.lerp(partialTick, prevRibs[rib], ribs[rib][0]);
    }

    /** Stamps the arrival time of newly filled seats. */
    private void watchOfferings() {
        // seen follows the list down when offerings are taken. A seat that is filled again is
        // therefore stamped afresh, and the index never passes fedAt.
        int n = Math.min(offerings.size(), MAX_OFFERINGS);
        for (int i = seen; i < n; i++) fedAt[i] = clientTicks;
        seen = n;
    }

    public float fedAge(int i, float partialTick) {
        // The seat index is pinned to 0..MAX_OFFERINGS-1.
        return (clientTicks - fedAt[Math.max(0, Math.min(MAX_OFFERINGS - 1, i))]) + partialTick;
    }

    /** A slow heartbeat while idle, quicker and louder when the cage is whole. */
    private void idleBeat(Level level, BlockPos pos) {
        // Beats every 34 ticks when the cage is whole and every 46 when it is not.
        int period = Math.round(whole ? 34.0f : 46.0f);
        if (clientTicks % period == 0) {
            level.playLocalSound(pos, FleshSounds.HEART_BLOCK_BEAT.get(), SoundSource.BLOCKS,
                    whole ? 0.35f : 0.22f, whole ? 1.0f : 0.9f, false);
        }
    }

    private void bleed(Level level, BlockPos pos) {
        RandomSource random = level.random;
        double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5, floor = pos.getY() + 0.02;

        if (isRunning()) {
            float t = ritualTicks;

            // Drips along the floor lines, where the pulse is bright.
            for (int k = 0; k < 16; k++) {
                // Sixteen rings from 0.55 out to 4.55 (k = 15 gives 0.55 + 4).
                float r = 0.55f + k * 4f / 15f;
                float light = HeartRite.pulse(t, r);
                // Rings dimmer than 0.6 never drip. A bright ring drips with chance 0.18 × light,
                // so at most 18% per tick.
                if (light < 0.6f || random.nextFloat() > 0.18f * light) continue;

                var way = HeartStage.LINES.get(random.nextInt(HeartStage.LINES.size()));
                level.addParticle(ModParticles.BLOOD_DRIP.get(),
                        cx + way.getStepX() * r + (random.nextDouble() - 0.5) * 0.3, floor + 0.05,
                        cz + way.getStepZ() * r + (random.nextDouble() - 0.5) * 0.3, 0, 0, 0);
            }

            // Blood rising from the flesh, more of it as the rite nears its end.
            if (t >= 200f && random.nextFloat() < 0.15f + 0.5f * HeartRite.smoothstep(200f, 300f, t)) {
                BlockPos at = HeartStage.FLESH.get(random.nextInt(HeartStage.FLESH.size()));
                level.addParticle(ModParticles.BLOOD.get(), pos.getX() + at.getX() + 0.2 + random.nextDouble() * 0.6,
                        floor + 0.02, pos.getZ() + at.getZ() + 0.2 + random.nextDouble() * 0.6,
                        (random.nextDouble() - 0.5) * 0.06, 0.12 + random.nextDouble() * 0.1, (random.nextDouble() - 0.5) * 0.06);
            }

            // A fountain at the heart in the last moments.
            if (t >= 285f && random.nextInt(2) == 0) {
                level.addParticle(ModParticles.BLOOD.get(), cx, pos.getY() + 1.1, cz,
                        (random.nextDouble() - 0.5) * 0.12, 0.10, (random.nextDouble() - 0.5) * 0.12);
            }
        } else if (tear == TORN && random.nextInt(3) == 0) {
            level.addParticle(ModParticles.BLOOD.get(), cx + (random.nextDouble() - 0.5) * 0.3,
                    pos.getY() + 1.0, cz + (random.nextDouble() - 0.5) * 0.3,
                    (random.nextDouble() - 0.5) * 0.05, 0.08 + random.nextDouble() * 0.06, (random.nextDouble() - 0.5) * 0.05);
        }
    }

    // ===== persistence and sync ====================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // An empty list is left out, so loading finds no "Offerings" and starts empty.
        if (!offerings.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack stack : offerings) list.add(stack.save(registries));
            tag.put("Offerings", list);
        }

        if (tear != WHOLE) {
            tag.putByte("Tear", tear);
            tag.putLong("TearAt", tearAt);
            // Facing is kept on disk only while torn. A whole altar rests at its block facing
            // after a load.
            if (!Float.isNaN(turned)) tag.putFloat("Turned", turned);
            if (rift != null) tag.putUUID("Rift", rift);
        }
        // A running ritual is not saved: it does not survive unloading.
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        offerings.clear();
        if (tag.contains("Offerings")) {
            ListTag list = tag.getList("Offerings", Tag.TAG_COMPOUND);
            // At most MAX_OFFERINGS stacks are read, and empty or unreadable stacks are skipped,
            // so the list keeps its cap whatever the tag holds.
            for (int i = 0; i < list.size() && offerings.size() < MAX_OFFERINGS; i++) {
                ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
                if (!stack.isEmpty()) offerings.add(stack);
            }
        }

        // A missing "Tear" reads as 0, which is WHOLE. Out-of-range bytes are pinned to
        // WHOLE..HEALING.
        tear = (byte) Mth.clamp(tag.getByte("Tear"), WHOLE, HEALING);
        tearAt = tag.getLong("TearAt");
        turned = tag.contains("Turned") ? tag.getFloat("Turned") : Float.NaN;
        rift = tag.hasUUID("Rift") ? tag.getUUID("Rift") : null;

        // "Ritual", "FirstRib" and "Whole" are written only by getUpdateTag. A tag read from disk
        // lacks them, so a loaded altar is still, starts from rib 0 and takes the cage as not
        // whole until lookOver reads it.
        ritualTicks = tag.contains("Ritual") ? tag.getInt("Ritual") : -1;
        firstRib = tag.getInt("FirstRib");
        whole = tag.getBoolean("Whole");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Built on the saved form, then topped up with the fields the client animates from. Tear,
        // TearAt and Turned are written even while whole, where the saved form leaves them out.
        saveAdditional(tag, registries);
        tag.putInt("Ritual", ritualTicks);
        tag.putInt("FirstRib", firstRib);
        tag.putBoolean("Whole", whole);
        tag.putByte("Tear", tear);
        tag.putLong("TearAt", tearAt);
        if (!Float.isNaN(turned)) tag.putFloat("Turned", turned);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Marks the altar changed and, on the server, sends its state to clients. */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 2 only sends the change to clients, and getUpdatePacket carries getUpdateTag
            // with it.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }
}
