package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.drifters.Phagocytes;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.taker.Taken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Core of a Great Heart. Holds its health, hit tally and throes on the server,
 * bursts it when the throes run out, and drives the beat, bleeding and hurt
 * flash on the client.
 */
public class GreatHeartBlockEntity extends BlockEntity {

    public static final float MAX_HEALTH = 600f;

    /** Ticks from the killing blow to the burst. */
    public static final int THROES_TICKS = 36;

    /** Client ticks the hurt flash lasts. */
    public static final int HURT_TICKS = 12;

    private static final float SLOW_BEAT = 26f;
    private static final float FAST_BEAT = 9f;
    /** Beat length while dying. */
    private static final float THROES_BEAT = 5f;

    /** Client ticks the beat stays quickened after a hit. */
    private static final int AGITATION = 120;

    private static final int HITS_PER_ALARM = 10;

    /** No cocoon has grown around this heart. */
    private static final int NO_COCOON = 0;
    /**
     * Stored as plain ints under "Cocoon", so these values must stay as they are for saved hearts
     * to load.
     */
    private static final int SEALED = 1;
    private static final int OPEN = 2;

    /** Open attempt cadence and the retry pause after a failed open. */
    private static final int OPEN_EVERY = 40;
    private static final int OPEN_RETRY = 1200;

    /**
     * Clients decode param as face = param % 6 and part = param / 6 % 27. Part 22 struck on UP
     * (data value 1) travels as 22 * 6 + 1 = 133.
     */
    private static final int EVENT_HIT = 1;  // param = partIndex*6 + faceDataValue
    private static final int EVENT_THROES = 2;

    private static final ResourceKey<LootTable> LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("binding", "viscera/great_heart"));

    private static final Vector3f BLOOD = new Vector3f(0.42f, 0.02f, 0.05f);
    private static final Vector3f BRIGHT_BLOOD = new Vector3f(0.7f, 0.06f, 0.08f);

    // ---- Authoritative (server) ----
    private float health = MAX_HEALTH;
    private int hits;
    private boolean called;          // the alarm has fired at least once
    private boolean calledAtHalf;
    private boolean calledAtQuarter;
    /** Cocoon facing. NaN until a cocoon grows; {@link #yaw()} then falls
     * back to the position hash. */
    private float yaw = Float.NaN;
    /** {@link #NO_COCOON}, {@link #SEALED} or {@link #OPEN}. */
    private int cocoon = NO_COCOON;
    /** Game time before which no new open attempt is made. */
    private long openAfter;
    private int throes;
    @Nullable
    private UUID killer;

    // ---- Client presentation ----
    public float sinceBeat;
    public float period = SLOW_BEAT;
    public int clientTicks;
    public int hurt;
    /**
     * Core part and top face until the first hit event arrives.
     */
    public int hurtPart = 13;
    public int hurtFace = Direction.UP.get3DDataValue();
    private int agitated;
    /** 0 alive; counts up while dying. */
    public int dying;

    public GreatHeartBlockEntity(BlockPos pos, BlockState state) {
        super(HeartBlocks.GREAT_HEART_ENTITY.get(), pos, state);
    }

    public float healthFraction() {
        return health / MAX_HEALTH;
    }

    /** The cocoon's facing, or the position-hash yaw if none was recorded. */
    public float yaw() {
        return Float.isNaN(yaw)
                ? HeartVessels.yawOf(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ())
                : yaw;
    }

    /** A cocoon has grown around the heart: record its facing and whether it is open. */
    void cocoonGrown(float yaw, boolean open) {
        this.yaw = yaw;
        this.cocoon = open ? OPEN : SEALED;
        setChanged();
    }

    /** Registers with the heart ledger on the server; clients start at a
     * random point in the beat. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            HeartLedger.get(server).add(worldPosition);
        } else if (level != null) {
            // A random phase keeps hearts that load together from beating in step.
            sinceBeat = level.random.nextFloat() * SLOW_BEAT;
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GreatHeartBlockEntity heart) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        long now = server.getGameTime();
        // While dying, the heart neither mends nor tries to open; each tick only advances the
        // throes.
        if (heart.throes > 0) {
            heart.tickThroes(server);
            return;
        }
        // Periodically refill missing shell parts.
        if (Math.floorMod(now + pos.hashCode(), 100L) == 0) {
            // floorMod keeps the result in 0..99 even for a negative position hash, and adding the
            // hash staggers hearts so they don't all mend on the same tick. This slot never meets
            // the open slot below: a multiple of 100 is 0 or 20 mod 40, never 7.
            heart.mend(server);
        }
        // A sealed cocoon tries to open on its own, paced by openAfter.
        else if (heart.cocoon == SEALED && now >= heart.openAfter
                && Math.floorMod(now + pos.hashCode(), (long) OPEN_EVERY) == 7L) {
            // Checked every 40 ticks, and only once openAfter has passed.
            heart.openCocoon(server);
        }
    }

    /**
     * Opens a sealed cocoon once the surrounding chunks are loaded, then syncs
     * the new facing and plays the burst at the opening.
     */
    private void openCocoon(ServerLevel server) {
        // If the 48-block square around the heart is not loaded, nothing changes and openAfter is
        // untouched, so the next 40-tick slot tries again.
        if (!server.hasChunksAt(worldPosition.getX() - 48, worldPosition.getZ() - 48,
                worldPosition.getX() + 48, worldPosition.getZ() + 48)) {
            return;
        }
        var opened = CocoonLevel.openLive(server, worldPosition);
        if (opened == null) {
            // A failed open waits 1200 ticks, a minute at 20 ticks per second.
            openAfter = server.getGameTime() + OPEN_RETRY;
            return;
        }
        yaw = opened.yaw();
        cocoon = OPEN;
        setChanged();
        // Sends the new yaw to clients through getUpdateTag; the cocoon state itself is not in
        // that tag.
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        double ox = worldPosition.getX() + 0.5 + opened.doorX();
        // Comes to worldPosition.getY() - 1.0, as 0.5 - 3.0 + 1.5 = -1.0.
        double oy = worldPosition.getY() + 0.5 + -3.0 + 1.5;
        double oz = worldPosition.getZ() + 0.5 + opened.doorZ();
        server.playSound(null, ox, oy, oz, HeartSounds.BURST.get(), SoundSource.BLOCKS, 2.5f, 0.6f);
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        VisceraBlocks.FLESH.get().defaultBlockState()), ox, oy, oz, 90, 1.4, 1.6, 1.4, 0.2);
        server.sendParticles(ModParticles.BLOOD.get(), ox, oy, oz, 50, 1.2, 1.4, 1.2, 0.3);
    }

    /** Puts back any missing shell part, leaving bedrock alone. */
    private void mend(ServerLevel level) {
        // Part 13 is the core itself and is never replaced here.
        for (int part = 0; part < 27; part++) {
            if (part == 13) {
                continue;
            }
            BlockPos p = GreatHearts.partPos(worldPosition, part);
            BlockState there = level.getBlockState(p);
            // Any other non-part block in a part slot is overwritten, whatever it is.
            if (!GreatHearts.isPart(there) && !there.is(Blocks.BEDROCK)) {
                level.setBlock(p, GreatHearts.partState(part), Block.UPDATE_ALL);
            }
        }
    }

    // ---- Damage from the shell ----

    /** A player's hit on the part at {@code at}, struck on {@code face}. */
    public void hurtBy(ServerPlayer attacker, float amount, BlockPos at, Direction face) {
        // Ignores hits once dying, zero or negative amounts, and calls on the client.
        if (throes > 0 || amount <= 0f || !(level instanceof ServerLevel server)) {
            return;
        }
        health = Math.max(0f, health - amount);
        hits++;
        setChanged();
        // partIndex gives 13 for a position outside the body, so such a hit flashes the core.
        server.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_HIT, partIndex(at) * 6 + face.get3DDataValue());
        // Pushes the new health to clients, whose beat and bleeding follow healthFraction.
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);

        // Blood spray and hurt sound at the struck face.
        RandomSource random = server.random;
        double x = at.getX() + 0.5 + face.getStepX() * 0.6;
        double y = at.getY() + 0.5 + face.getStepY() * 0.6;
        double z = at.getZ() + 0.5 + face.getStepZ() * 0.6;
        // The cast binds before the multiply: amount 3.7 gives 8 + 3 * 2 = 14 particles, and any
        // amount of 8 or more reaches the cap of 24.
        int spray = 8 + Math.min(16, (int) amount * 2);
        server.sendParticles(ModParticles.BLOOD.get(), x, y, z, spray, 0.25, 0.25, 0.25, 0.25);
        server.sendParticles(new DustParticleOptions(BRIGHT_BLOOD, 1.4f),
                x, y, z, 6, 0.3, 0.3, 0.3, 0.05);
        server.playSound(null, x, y, z, HeartSounds.HURT.get(), SoundSource.BLOCKS,
                1.6f, 0.8f + random.nextFloat() * 0.3f);

        // Every tenth hit raises the phagocyte alarm; the attacker is warned
        // on the first alarm and when health drops to half and to a quarter.
        float left = healthFraction();
        // hits resets on each alarm, so an alarm fires on every tenth accepted hit. Level 1 while
        // above half health, 2 from half down.
        if (hits >= HITS_PER_ALARM) {
            hits = 0;
            Phagocytes.alarm(server, worldPosition, attacker, left > 0.5f ? 1 : 2);
            if (!called) {
                warn(attacker, "message.binding.heart_alarm");
            }
            called = true;
        }
        // Each threshold warns once per heart; the flags are saved, so reloads don't repeat them.
        // One heavy hit can pass both and warn twice.
        if (!calledAtHalf && left <= 0.5f) {
            calledAtHalf = true;
            warn(attacker, "message.binding.heart_alarm_half");
        }
        if (!calledAtQuarter && left <= 0.25f) {
            calledAtQuarter = true;
            warn(attacker, "message.binding.heart_alarm_quarter");
        }

        if (health <= 0f) {
            // Starts the count at 1; tickThroes raises it once per server tick and bursts when it
            // reaches 36, which is 35 ticks after this blow. Further hits are ignored from here.
            throes = 1;
            // Kept as a UUID so it survives saving; looked up again at the burst.
            killer = attacker.getUUID();
            server.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_THROES, 0);
            server.playSound(null, worldPosition, HeartSounds.THROES.get(), SoundSource.BLOCKS, 3f, 1f);
        }
    }

    /** Warning shown above the hotbar in dark red italics. */
    private static void warn(ServerPlayer player, String key) {
        player.displayClientMessage(
                Component.translatable(key).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /** Index of the part at {@code at}, or 13 (the core) if it lies outside the 3×3×3 body. */
    private int partIndex(BlockPos at) {
        // Shifting by one maps offsets -1..1 to 0..2; the core at offset (0,0,0) gives 1 + 3 + 9 =
        // 13.
        int dx = at.getX() - worldPosition.getX() + 1;
        int dy = at.getY() - worldPosition.getY() + 1;
        int dz = at.getZ() - worldPosition.getZ() + 1;
        return dx < 0 || dx > 2 || dy < 0 || dy > 2 || dz < 0 || dz > 2
                ? 13 : dx + 3 * dy + 9 * dz;
    }

    // ---- The death ----

    /** Counts the throes up, dripping blood, and bursts after {@link #THROES_TICKS}. */
    private void tickThroes(ServerLevel level) {
        throes++;
        setChanged();
        Vec3 c = Vec3.atCenterOf(worldPosition);
        // Blood drips every third throes tick.
        if (throes % 3 == 0) {
            level.sendParticles(ModParticles.BLOOD.get(), c.x, c.y - 0.6, c.z, 10, 1.0, 0.8, 1.0, 0.3);
        }
        if (throes >= THROES_TICKS) {
            burst(level);
        }
    }

    /**
     * Removes shell and core, sprays gore, spills the loot, shoves nearby
     * entities, fires the advancement for players within 24 blocks and opens
     * a flesh rift where the heart was.
     */
    private void burst(ServerLevel level) {
        BlockPos core = worldPosition;
        Vec3 c = Vec3.atCenterOf(core);
        // Null if the killer is not a player in this level; the loot then rolls with no luck and
        // nothing is given back.
        ServerPlayer killedBy = killer != null && level.getPlayerByUUID(killer) instanceof ServerPlayer p ? p : null;

        // A box, not a sphere: players up to 24 blocks out on each axis count, so the corners
        // reach farther. Gathered before any block is removed.
        List<ServerPlayer> witnesses = level.getEntitiesOfClass(ServerPlayer.class, new AABB(core).inflate(24));

        for (int part = 0; part < 27; part++) {
            if (part != 13) {
                level.setBlock(GreatHearts.partPos(core, part), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Setting the core to air removes this block entity; the steps below use only c and
        // killedBy, taken above.
        level.setBlock(core, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        gore(level, c);
        level.playSound(null, c.x, c.y, c.z, HeartSounds.BURST.get(), SoundSource.BLOCKS,
                4f, 0.9f + level.random.nextFloat() * 0.15f);

        spill(level, c, killedBy);
        shove(level, c);

        for (ServerPlayer player : witnesses) {
            ModTriggers.fire(player, "break_heart");
        }

        FleshRiftEntity.openWhereHeartWas(level, c, killedBy);
    }

    private static void gore(ServerLevel level, Vec3 c) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        VisceraBlocks.HEART_BLOCK.get().defaultBlockState()),
                c.x, c.y, c.z, 160, 1.1, 1.1, 1.1, 0.35);
        level.sendParticles(ModParticles.BLOOD.get(), c.x, c.y, c.z, 140, 1.2, 1.0, 1.2, 0.45);
        level.sendParticles(new DustParticleOptions(BLOOD, 3f), c.x, c.y, c.z, 90, 1.8, 1.4, 1.8, 0.08);
        level.sendParticles(new DustParticleOptions(BRIGHT_BLOOD, 2f), c.x, c.y, c.z, 50, 2.6, 0.6, 2.6, 0.02);
    }

    /** Rolls the heart's loot table with the killer's luck and scatters the drops. */
    private static void spill(ServerLevel level, Vec3 c, @Nullable ServerPlayer killedBy) {
        // With no killer there is no THIS_ENTITY and luck is 0.
        LootTable table = level.getServer().reloadableRegistries().getLootTable(LOOT);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, c)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, killedBy)
                .withLuck(killedBy != null ? killedBy.getLuck() : 0f)
                .create(LootContextParamSets.CHEST);
        RandomSource random = level.random;
        for (ItemStack stack : table.getRandomItems(params)) {
            if (stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, c.x, c.y, c.z, stack);
            // Random horizontal heading at 0.12 to 0.30 blocks per tick, lifted by 0.25 to 0.5.
            double angle = random.nextDouble() * Math.PI * 2;
            double out = 0.12 + random.nextDouble() * 0.18;
            item.setDeltaMovement(Math.cos(angle) * out, 0.25 + random.nextDouble() * 0.25, Math.sin(angle) * out);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
            HeartSpoils.shine(level, item);
        }

        // The killer gets back what the flesh took from them.
        if (killedBy == null) return;
        // Items that appear near the burst during giveBack are the returned
        // ones; make them shine too.
        AABB around = new AABB(c, c).inflate(3);
        // The loot spilled just above sits inside this box, so it is in before and is not made to
        // shine twice. Any other item that appears in the box during giveBack is treated as
        // returned.
        Set<ItemEntity> before = new HashSet<>(level.getEntitiesOfClass(ItemEntity.class, around));
        Taken.giveBack(killedBy, level, c);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, around)) {
            if (!before.contains(item)) {
                HeartSpoils.shine(level, item);
            }
        }
    }

    /** Pushes entities within 6 blocks away from the burst, harder the closer they are. */
    private static void shove(ServerLevel level, Vec3 c) {
        for (Entity entity : level.getEntities((Entity) null, new AABB(c, c).inflate(6),
                e -> !e.isSpectator() && e.isPushable())) {
            Vec3 away = entity.position().subtract(c);
            double d = away.length();
            // Skips entities at the centre, where the direction would divide by nearly zero, and
            // those in the box's corners beyond 6 blocks.
            if (d < 1e-3 || d >= 6) continue;
            // At d = 3 strength is 0.45, giving an upward push of 0.25 + 0.09 = 0.34.
            double strength = (6 - d) / 6 * 0.9;   // nearer = harder, 0.9 at point blank
            entity.push(away.x / d * strength, 0.25 + strength * 0.2, away.z / d * strength);
            // Flags the velocity change to be sent to the client, so pushed players move too.
            entity.hurtMarked = true;
        }
    }

    // ---- Client ----

    public static void clientTick(Level level, BlockPos pos, BlockState state, GreatHeartBlockEntity heart) {
        heart.clientTicks++;
        if (heart.hurt > 0) heart.hurt--;
        if (heart.agitated > 0) heart.agitated--;
        if (heart.dying > 0) heart.dying++;

        // The beat quickens as health falls and after a hit; a dying heart flutters.
        heart.period = heart.dying > 0 ? THROES_BEAT
                : beatLength(heart.healthFraction(), heart.agitated > 0);
        heart.sinceBeat += 1f;
        if (heart.sinceBeat >= heart.period) {
            // The modulo keeps the overshoot. If the period shrinks below sinceBeat, say 20
            // against 9, the next phase is 2; only one beat plays per tick.
            heart.sinceBeat %= heart.period;
            heart.beat(level, pos);
        }

        // Blood drips more often as health falls, and heavily while dying.
        RandomSource random = level.random;
        // Chance per tick: 0.02 at full health, 0.27 at none, 0.87 while dying at zero health.
        float bleed = 0.02f + 0.25f * (1f - heart.healthFraction()) + (heart.dying > 0 ? 0.6f : 0f);
        if (random.nextFloat() < bleed) {
            level.addParticle((ParticleOptions) ModParticles.BLOOD_DRIP.get(),
                    pos.getX() + 0.5 + (random.nextFloat() - 0.5) * 2.0,
                    pos.getY() - 0.9,
                    pos.getZ() + 0.5 + (random.nextFloat() - 0.5) * 2.0,
                    0.0, 0.0, 0.0);
        }
    }

    /** Linear between the fast beat (no health) and the slow beat (full health); shorter while agitated. */
    private static float beatLength(float life, boolean agitated) {
        // Full health gives 26 ticks, half 17.5, none 9; agitation scales these to 20.28, 13.65
        // and 7.02.
        return Mth.lerp(life, FAST_BEAT, SLOW_BEAT) * (agitated ? 0.78f : 1f);
    }

    private void beat(Level level, BlockPos pos) {
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        // Silent while dying or with no player within 56 blocks.
        if (dying > 0 || level.getNearestPlayer(x, y, z, 56, false) == null) {
            return;
        }
        // Pitch rises from 1.0 at full health to 1.15 at none, with up to 0.02 of jitter either
        // way.
        float pitch = 1.0f + 0.15f * (1f - healthFraction()) + (level.random.nextFloat() - 0.5f) * 0.04f;
        level.playLocalSound(x, y, z, HeartSounds.BEAT.get(), SoundSource.BLOCKS, 3f, pitch, false);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == EVENT_HIT) {
            // The server runs this too; returning true there is what passes the event on to
            // clients, so both ids return true on either side.
            if (level != null && level.isClientSide) {
                hurtFace = param % 6;
                // The % 27 keeps the part index within the body.
                hurtPart = (param / 6) % 27;
                hurt = HURT_TICKS;
                agitated = AGITATION;
            }
            return true;
        }
        if (id == EVENT_THROES) {
            if (level != null && level.isClientSide) {
                // Zero health makes the client bleed at the highest rate; while dying the period
                // comes from THROES_BEAT.
                health = 0f;
                dying = 1;
            }
            return true;
        }
        return super.triggerEvent(id, param);
    }

    // ---- Persistence & sync ----

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Absent keys read as 0 or false, so an empty tag gives a full-health, unstruck heart.
        health = tag.contains("Health") ? tag.getFloat("Health") : MAX_HEALTH;
        hits = tag.getInt("Hits");
        called = tag.getBoolean("Called");
        calledAtHalf = tag.getBoolean("CalledAtHalf");
        calledAtQuarter = tag.getBoolean("CalledAtQuarter");
        throes = tag.getInt("Throes");
        killer = tag.hasUUID("Killer") ? tag.getUUID("Killer") : null;
        // Absent keys leave yaw as NaN and cocoon as it was; the update tag never carries Cocoon.
        if (tag.contains("Yaw")) this.yaw = tag.getFloat("Yaw");
        if (tag.contains("Cocoon")) this.cocoon = tag.getInt("Cocoon");
        // A client that receives a heart already in its throes starts its
        // dying clock where the server is.
        if (level != null && level.isClientSide && throes > 0 && dying == 0) {
            // Only when not already dying, so a repeated update tag doesn't rewind the client's
            // clock.
            dying = throes;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("Health", health);
        tag.putInt("Hits", hits);
        tag.putBoolean("Called", called);
        tag.putBoolean("CalledAtHalf", calledAtHalf);
        tag.putBoolean("CalledAtQuarter", calledAtQuarter);
        tag.putInt("Throes", throes);
        if (killer != null) {
            tag.putUUID("Killer", killer);
        }
        if (!Float.isNaN(yaw)) tag.putFloat("Yaw", yaw);
        tag.putInt("Cocoon", cocoon);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only health, throes and yaw. Loading this tag on the client resets hits,
        // alarm flags and killer to their defaults, which the client code here does not read.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Health", health);
        tag.putInt("Throes", throes);
        if (!Float.isNaN(yaw)) tag.putFloat("Yaw", yaw);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
