package com.pelnovex.binding.binding.crown;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.binding.TierKnowledge;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Vector3f;

/**
 * <h2>The curses of the Crown</h2>
 *
 * <p>Out of Time sends the player back along their recent trail, Mirelung drains
 * air out of water while moving, and Raw Nerves passes on a share of damage taken by
 * nearby entities. All crowned curses are lifted at once when the player has
 * defeated more Old Ones than when they were cursed.
 */
public class CrownCurses {

    /** Base ticks between slips, per amplifier. */
    public static final int[] SLIP_EVERY = { 3000, 2200, 1500 };
    /** How many ticks back a slip sends the player, per amplifier. */
    public static final int[] SLIP_BACK = { 120, 180, 240 };
    /** Ticks of warning before a slip. */
    static final int SLIP_WARN = 40;
    /** Ticks between trail samples. */
    static final int SAMPLE_EVERY = 10;
    /** Trail samples kept. */
    static final int SAMPLES = 30;
    /** While moving out of water, one air is lost every this many ticks, per amplifier. */
    public static final int[] LUNG_EVERY = { 4, 3, 2 };
    /** Raw Nerves reach, per amplifier. */
    public static final double[] NERVE_REACH = { 8D, 10D, 12D };
    /** Share of nearby damage passed on, per amplifier. */
    public static final float[] NERVE_SHARE = { 0.10F, 0.15F, 0.20F };
    /** Most Raw Nerves damage per second, per amplifier. */
    public static final float[] NERVE_MOST = { 1F, 1.5F, 2F };
    /** Ticks between crown-break checks. */
    static final int CHECK_EVERY = 100;

    /**
     * Both keys must exist in the damage type registry, or damage() throws when the curse first
     * hurts.
     */
    public static final ResourceKey<DamageType> RAW_NERVES = ResourceKey.create(
            Registries.DAMAGE_TYPE, id("raw_nerves"));
    public static final ResourceKey<DamageType> DRY_DROWNING = ResourceKey.create(
            Registries.DAMAGE_TYPE, id("dry_drowning"));

    /**
     * Game tick of the next slip, kept in persistent data so the schedule carries across logins.
     */
    private static final String SLIP_NEXT = "binding_out_of_time_next";

    /** Number of Old One defeats recorded when the crowned curses were taken. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> FALLS_WHEN_CURSED =
            TierKnowledge.ATTACHMENTS.register("crown_falls",
                    () -> AttachmentType.builder(() -> Integer.MIN_VALUE)
                            .serialize(Codec.INT).copyOnDeath().build());

    /** No defeat count recorded. */
    public static final int NONE = Integer.MIN_VALUE;

    private static final Vector3f TIME_GREY = new Vector3f(0.70F, 0.66F, 0.86F);
    private static final Vector3f NERVE_RED = new Vector3f(0.80F, 0.10F, 0.18F);
    private static final Vector3f MIRE_MURK = new Vector3f(0.22F, 0.40F, 0.36F);
    private static final Vector3f CROWN_GOLD = new Vector3f(1.0F, 0.84F, 0.30F);

    /** One point of a player's trail. */
    private record Sample(ResourceKey<Level> level, Vec3 pos, float yRot, float xRot, long time) {
    }

    /** Recent trail of each cursed player, oldest first. */
    private final Map<Player, Deque<Sample>> trails = new WeakHashMap<>();
    /** Last seen air and position ({@code [air, x, z, y]}). */
    private final Map<Player, double[]> lungs = new WeakHashMap<>();
    /** Raw Nerves budget ({@code [second, damage felt in that second]}). */
    private final Map<Player, float[]> felt = new WeakHashMap<>();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Only living server players; client ticks and dead players never touch the trail, lungs
        // or crown.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        outOfTime(player);
        mirelung(player);
        // Spread the checks across players.
        if ((player.tickCount + player.getId()) % CHECK_EVERY == 0) {
            breakIfFallen(player);
        }
    }

    private void outOfTime(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        int amp = CrownBindings.curseAmplifier(player, CrownEffects.OUT_OF_TIME, Bindings.OUT_OF_TIME);
        CompoundTag data = player.getPersistentData();
        if (amp < 0) {
            // Dropping the schedule means a later curse starts with a fresh delay instead of an
            // old overdue tick.
            trails.remove(player);
            data.remove(SLIP_NEXT);
            return;
        }

        // A jump in dimension or distance starts a new trail.
        Deque<Sample> trail = trails.computeIfAbsent(player, p -> new ArrayDeque<>());
        // Samples fall on game-time multiples of 10, so all players sample on the same ticks.
        if (now % SAMPLE_EVERY == 0) {
            Sample last = trail.peekLast();
            if (last != null && (last.level() != level.dimension()
                    || last.pos().distanceToSqr(player.position()) > 24D * 24D)) {
                trail.clear();
            }
            trail.addLast(new Sample(level.dimension(), player.position(), player.getYRot(), player.getXRot(), now));
            // The trail spans (30 - 1) * 10 = 290 ticks, so every SLIP_BACK value must stay below
            // that or pointBack never answers.
            while (trail.size() > SAMPLES) {
                trail.removeFirst();
            }
        }

        if (!data.contains(SLIP_NEXT)) {
            data.putLong(SLIP_NEXT, now + nextSlip(player, amp));
        }
        long at = data.getLong(SLIP_NEXT);

        // Exact match: if the slip is set fewer than 40 ticks ahead (as hurrySlip does), no
        // warning plays. nextSlip never gives less than 1125.
        if (now == at - SLIP_WARN) {
            player.playNotifySound(OldOneSounds.YOG_REWIND_TICK.get(), SoundSource.PLAYERS, 0.9F, 0.8F);
            player.displayClientMessage(Component.translatable("message.binding.out_of_time.warn")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }

        // now - at is negative here, and Java's % keeps the sign, so this still hits every fifth
        // tick: at-35, at-30 ... at-5, seven bursts.
        if (now > at - SLIP_WARN && now < at && (now - at) % 5 == 0) {
            level.sendParticles(new DustParticleOptions(TIME_GREY, 0.8F),
                    player.getX(), player.getY() + 1.0, player.getZ(), 4, 0.35D, 0.5D, 0.35D, 0.0D);
        }

        if (now < at) {
            return;
        }
        // Rescheduled before the checks below, so a skipped slip waits a full interval instead of
        // retrying every tick.
        data.putLong(SLIP_NEXT, now + nextSlip(player, amp));
        if (player.isCreative() || player.isSpectator() || player.isSleeping() || player.isPassenger()) {
            return;
        }
        Sample back = pointBack(player, trail, now - SLIP_BACK[amp]);
        if (back == null) {
            return;
        }

        Vec3 from = player.position();
        player.teleportTo(level, back.pos().x, back.pos().y, back.pos().z, back.yRot(), back.xRot());
        // Fall distance gathered before the jump must not land on the player at the target.
        player.resetFallDistance();
        // After a slip the trail must rebuild to SLIP_BACK ticks before another slip can happen.
        trail.clear();

        level.playSound(null, from.x, from.y, from.z, OldOneSounds.YOG_REWIND.get(), SoundSource.PLAYERS, 0.9F, 1.1F);
        level.playSound(null, back.pos().x, back.pos().y, back.pos().z, OldOneSounds.YOG_REWIND.get(), SoundSource.PLAYERS, 0.9F, 0.8F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1.0, from.z, 30, 0.3D, 0.6D, 0.3D, 0.05D);
        level.sendParticles(new DustParticleOptions(TIME_GREY, 1.2F),
                back.pos().x, back.pos().y + 1.0, back.pos().z, 24, 0.3D, 0.6D, 0.3D, 0.0D);

        player.displayClientMessage(Component.translatable("message.binding.out_of_time")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
    }

    /** Ticks until the next slip: between three quarters and one and a quarter of the base. */
    private static long nextSlip(ServerPlayer player, int amp) {
        int every = SLIP_EVERY[amp];
        // For amp 0: 3000 * 3 / 4 = 2250 plus 0..1500 (nextInt excludes 1501), so 2250 to 3750
        // ticks.
        return every * 3L / 4L + player.getRandom().nextInt(every / 2 + 1);
    }

    /**
     * The oldest sample no earlier than {@code time} in the player's dimension that is
     * not where the player stands and has room for them, or null. Only answers once the
     * trail reaches back that far.
     */
    private static Sample pointBack(ServerPlayer player, Deque<Sample> trail, long time) {
        List<Sample> candidates = new ArrayList<>();
        for (Sample sample : trail) {
            if (sample.time() >= time && sample.level() == player.level().dimension()) {
                candidates.add(sample);
            }
        }
        // A trail whose oldest sample is newer than the target time does not reach back far
        // enough, so the slip is skipped.
        if (candidates.isEmpty() || trail.isEmpty() || trail.peekFirst().time() > time) {
            return null;
        }
        // Candidates keep trail order, oldest first, so the first that fits is the furthest back.
        for (Sample sample : candidates) {
            if (sample.pos().distanceToSqr(player.position()) < 1.0D) {
                continue;
            }
            Vec3 offset = sample.pos().subtract(player.position());
            // The player's own box, shifted by the offset, must be free of collisions at the
            // target.
            if (player.level().noCollision(player, player.getBoundingBox().move(offset))) {
                return sample;
            }
        }
        return null;
    }

    /**
     * Out of water the player loses air while moving and keeps it while still; in
     * water, rain or bubbles it refills. At -20 air they take dry drowning damage.
     */
    private void mirelung(ServerPlayer player) {
        int amp = CrownBindings.curseAmplifier(player, CrownEffects.MIRELUNG, Bindings.MIRELUNG);
        if (amp < 0 || player.isCreative() || player.isSpectator()) {
            lungs.remove(player);
            return;
        }
        double[] was = lungs.get(player);

        int max = player.getMaxAirSupply();
        int air = player.getAirSupply();
        // On the first tick (no record yet) the player counts as still.
        boolean moving = was != null
                && (Math.abs(player.getX() - was[1]) > 0.003D
                        || Math.abs(player.getZ() - was[2]) > 0.003D
                        || Math.abs(player.getY() - was[3]) > 0.05D);
        if (player.isInWaterRainOrBubble()) {
            // Added on top of the game's own refill, capped at the maximum.
            air = Math.min(max, air + 5);
        } else if (!player.hasEffect(MobEffects.WATER_BREATHING)
                && !player.hasEffect(MobEffects.CONDUIT_POWER)) {
            if (moving && was != null) {
                // Air is taken from the value stored last tick, not from the current supply, so
                // the game's own refill out of water is discarded. At amp 0 one air is lost every
                // 4 ticks, so a full 300 lasts about 1200 ticks of movement.
                air = (int) was[0] - (player.tickCount % LUNG_EVERY[amp] == 0 ? 1 : 0);
                if (air < max / 5 && player.tickCount % 40 == 0) {
                    player.serverLevel().playSound(null, player.getX(), player.getY(),
                            player.getZ(), CrownSounds.GASP.get(), SoundSource.PLAYERS, 0.7F,
                            0.9F + player.getRandom().nextFloat() * 0.2F);
                }
            } else if (was != null && air > was[0] && was[0] < max / 2 && player.tickCount % 30 == 0) {
                // Catching breath while standing still.
                player.serverLevel().playSound(null, player.getX(), player.getY(),
                        player.getZ(), CrownSounds.GASP.get(), SoundSource.PLAYERS, 0.45F,
                        1.2F);
            }
        }
        if (air <= -20) {
            // Reset to 0 so the next hit needs another 20 air lost: 80 moving ticks at amp 0.
            air = 0;
            player.hurt(damage(player.serverLevel(), DRY_DROWNING), 2.0F);
            player.serverLevel().sendParticles(new DustParticleOptions(MIRE_MURK, 1.0F),
                    player.getX(), player.getEyeY() - 0.1D, player.getZ(),
                    8, 0.15D, 0.1D, 0.15D, 0.0D);
            player.serverLevel().sendParticles(ParticleTypes.BUBBLE_POP,
                    player.getX(), player.getEyeY() - 0.1D, player.getZ(),
                    6, 0.15D, 0.1D, 0.15D, 0.02D);
        }
        player.setAirSupply(air);
        // Stores the air just set, so next tick's was[0] is this value.
        lungs.put(player, new double[] { air, player.getX(), player.getZ(), player.getY() });
    }

    /**
     * Cursed players nearby feel a share of damage dealt to another entity, capped per
     * second. Raw Nerves damage itself is not passed on.
     */
    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity hurt = event.getEntity();
        float amount = event.getNewDamage();
        if (!(hurt.level() instanceof ServerLevel level) || amount <= 0F
                || hurt instanceof ArmorStand
                || event.getSource().is(RAW_NERVES)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // A player never feels their own damage.
            if (player == hurt || !player.isAlive()
                    || player.isCreative() || player.isSpectator()) {
                continue;
            }
            int amp = CrownBindings.curseAmplifier(player, CrownEffects.RAW_NERVES, Bindings.RAW_NERVES);
            if (amp < 0 || player.distanceToSqr(hurt) > NERVE_REACH[amp] * NERVE_REACH[amp]) {
                continue;
            }
            long second = level.getGameTime() / 20L;
            // A second of -1 never matches, so the first use always starts a fresh budget.
            float[] budget = felt.computeIfAbsent(player, p -> new float[] { -1F, 0F });
            if (budget[0] != second) {
                budget[0] = second;
                budget[1] = 0F;
            }
            // Example at amp 0: a hit of 8 passes 0.8, leaving 0.2 of the 1.0 budget; a second hit
            // of 8 that second gives min(0.8, 0.2) = 0.2.
            float share = Math.min(amount * NERVE_SHARE[amp], NERVE_MOST[amp] - budget[1]);
            // Shares under 0.25 are dropped and use no budget, so the last 0.2 above is never
            // felt.
            if (share < 0.25F) {
                continue;
            }
            budget[1] += share;
            player.hurt(damage(level, RAW_NERVES), share);
            level.sendParticles(new DustParticleOptions(NERVE_RED, 0.7F),
                    player.getX(), player.getY() + 1.0D, player.getZ(), 5, 0.25D, 0.4D, 0.25D, 0.0D);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    CrownSounds.NERVE.get(), SoundSource.PLAYERS, 0.5F, 0.9F + level.random.nextFloat() * 0.25F);
        }
    }

    private static DamageSource damage(ServerLevel level, ResourceKey<DamageType> type) {
        // Throws if the damage type is not in the registry.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type));
    }

    /** Records the player's defeat count when they take their first crowned curse. */
    public static void cursing(Player player) {
        // Writes only while no crowned curse is carried, so it must be called before the curse is
        // added.
        if (player instanceof ServerPlayer serverPlayer && crowned(player).isEmpty()) {
            player.setData(FALLS_WHEN_CURSED, falls(serverPlayer));
        }
    }

    /** Total Old One defeats recorded for the player. */
    public static int falls(ServerPlayer player) {
        OldOneRecord record = OldOneRecord.get(player.server);
        int total = 0;
        for (OldOne one : OldOne.values()) {
            total += record.wins(player.getUUID(), one);
        }
        return total;
    }

    /** The crowned curses the player carries; unknown ids are skipped. */
    public static List<Binding> crowned(Player player) {
        List<Binding> list = new ArrayList<>();
        for (String id : Curses.get(player)) {
            Binding curse = Bindings.byId(id);
            if (curse != null && curse.crowned()) {
                list.add(curse);
            }
        }
        return list;
    }

    /** Breaks the crowned curses once the player has more defeats than when cursed. */
    private static void breakIfFallen(ServerPlayer player) {
        List<Binding> on = crowned(player);
        int then = fallsWhenCursed(player);
        if (on.isEmpty()) {
            if (then != NONE) {
                // Clears a leftover record once no crowned curse remains.
                player.setData(FALLS_WHEN_CURSED, NONE);
            }
            return;
        }
        if (then == NONE) {
            // Crowned curses without a record get one now, so only later defeats break them.
            player.setData(FALLS_WHEN_CURSED, falls(player));
            return;
        }
        // Strictly more, so the count at cursing time never breaks them by itself.
        if (falls(player) > then) {
            breakAll(player);
        }
    }

    /**
     * Lifts every crowned curse the player carries and announces it.
     *
     * @return the number of curses lifted
     */
    public static int breakAll(ServerPlayer player) {
        List<Binding> on = crowned(player);
        // Checked first so that a player without the attachment does not get one.
        if (player.hasData(FALLS_WHEN_CURSED)) {
            player.setData(FALLS_WHEN_CURSED, NONE);
        }
        if (on.isEmpty()) {
            return 0;
        }
        MutableComponent names = Component.empty();
        for (int i = 0; i < on.size(); i++) {
            Binding curse = on.get(i);
            if (i > 0) {
                names.append(", ");
            }
            // The level is read before lift in the same pass, so each name shows the level the
            // curse had.
            names.append(curse.name(Curses.level(player, curse))
                    .withStyle(ChatFormatting.GOLD));
            Curses.lift(player, curse);
        }
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                CrownSounds.BREAK.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0F, 0.7F);
        level.sendParticles(new DustParticleOptions(CROWN_GOLD, 1.3F),
                player.getX(), player.getY() + 1.9D, player.getZ(), 40, 0.4D, 0.2D, 0.4D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD,
                player.getX(), player.getY() + 1.2D, player.getZ(), 30, 0.4D, 0.6D, 0.4D, 0.08D);
        // Fade in 10, stay 60, fade out 30 ticks; sent before the texts so they use this timing.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 30));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("message.binding.crown_broken.subtitle", names)
                        .withStyle(ChatFormatting.GRAY)));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("message.binding.crown_broken.title")
                        .withStyle(ChatFormatting.GOLD)));
        player.displayClientMessage(Component.translatable("message.binding.crown_broken", names)
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC), false);
        ModTriggers.fire(player, "crown_broken");
        return on.size();
    }

    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            breakIfFallen(player);
        }
    }

    /** The recorded defeat count, or {@link #NONE}. */
    public static int fallsWhenCursed(ServerPlayer player) {
        // A player without the attachment reads as NONE as well.
        return player.hasData(FALLS_WHEN_CURSED) ? player.getData(FALLS_WHEN_CURSED) : NONE;
    }

    /**
     * Lowers the recorded defeat count by one so the next check breaks the curses.
     *
     * @return false if the player carries no crowned curse
     */
    public static boolean pretendFallen(ServerPlayer player) {
        if (crowned(player).isEmpty()) {
            return false;
        }
        // One below the current total, so falls > then at the next check, within 100 ticks or at
        // login.
        player.setData(FALLS_WHEN_CURSED, falls(player) - 1);
        return true;
    }

    /**
     * Moves the next Out of Time slip to the next tick.
     *
     * @return false if no slip is scheduled
     */
    public static boolean hurrySlip(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(SLIP_NEXT)) {
            return false;
        }
        // Because the slip lands 1 tick ahead, its warning tick is already past and no warning
        // plays.
        data.putLong(SLIP_NEXT, player.level().getGameTime() + 1L);
        return true;
    }
}
