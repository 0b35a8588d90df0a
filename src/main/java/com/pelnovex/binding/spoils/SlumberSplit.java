package com.pelnovex.binding.spoils;

import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Slumber, split - the blade wielded as two swords.
 * <p>
 * Splitting adds {@link #SPLIT_SPEED} attack speed and subtracts {@link #SPLIT_LIGHTER} attack
 * damage. Both arms must be intact, and Slumber must stay in the main hand and in the same hotbar
 * slot, or the blades join again. Only a strike charged to at least {@link #FULL} lands.
 */
public class SlumberSplit {
    /** Added attack speed while split. */
    public static final double SPLIT_SPEED = 0.6;
    /** Subtracted attack damage while split, per strike. */
    public static final double SPLIT_LIGHTER = 3.0;

    public static final int TOGGLE_REST = 8;

    /** Fraction of the attack cooldown a split strike must be charged to for it to land. */
    public static final float FULL = 0.9f;

    static final ResourceLocation SPEED_ID = ResourceLocation
            .fromNamespaceAndPath("binding", "slumber_split_speed");
    static final ResourceLocation DAMAGE_ID = ResourceLocation
            .fromNamespaceAndPath("binding", "slumber_split_damage");

    /** Deep indigo dust. */
    private static final DustParticleOptions DUSK = new DustParticleOptions(new Vector3f(0.42f, 0.30f, 0.66f),
            1.3f);
    /** Pale lavender motes. */
    private static final DustParticleOptions MOTES = new DustParticleOptions(new Vector3f(0.78f, 0.76f, 0.96f),
            0.8f);

    /**
     * Per-player split record on the server. It exists only while the player is split.
     */
    private static final class State {
        /** The hotbar slot Slumber must stay in for the split to hold. */
        final int slot;
        /** Game time the charge is measured from; reset on every split swing. */
        long lastSwing;

        State(int slot, long lastSwing) {
            this.slot = slot;
            this.lastSwing = lastSwing;
        }
    }

    /**
     * Server split state, keyed by UUID. It is static, so it outlives any one player entity and is
     * cleared only by join or on server stop.
     */
    private static final Map<UUID, State> SPLIT = new HashMap<>();
    /** Client mirror - the entity ids the server has told us are split. */
    private static final IntSet CLIENT = new IntOpenHashSet();

    public static boolean isSplit(Player player) {
        // The client only knows entity ids from SlumberSplitPayload, so each side checks its own
        // set.
        return player.level().isClientSide ? CLIENT.contains(player.getId()) : SPLIT.containsKey(player.getUUID());
    }

    static void clientSet(int entityId, boolean split) {
        if (split) {
            CLIENT.add(entityId);
        } else {
            CLIENT.remove(entityId);
        }
    }

    /** Forgets every split id the client knows of. */
    public static void clientClear() {
        CLIENT.clear();
    }

    static void toggle(ServerPlayer player) {
        if (SPLIT.containsKey(player.getUUID())) {
            join(player, false);
        } else {
            split(player);
        }
    }

    static void split(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) {
            return;
        }
        if (!bothArms(player)) {
            player.displayClientMessage(
                    Component.translatable("message.binding.no_hand").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return;
        }

        long now = player.level().getGameTime();
        // Back-date the last swing so the charge carries over from the current attack cooldown.
        long last = now - Math.round(player.getAttackStrengthScale(0) * player.getCurrentItemAttackStrengthDelay());
        // The slot selected now is stored, and the tick handler rejoins the blades as soon as
        // another slot is selected.
        SPLIT.put(player.getUUID(), new State(player.getInventory().selected, last));
        // This runs after the back-dated swing is computed, so the carried ticks come from the
        // unsplit cooldown. For example, a scale of 0.5 with a delay of 10 gives 5 ticks back.
        // Charge against the faster split delay is then a larger fraction.
        modifiers(player, true);
        send(player, true);

        ServerLevel level = player.serverLevel();
        Vec3 hands = hands(player);
        Vec3 side = side(player);
        // k takes only -1 and 1, one burst per blade, each 0.32 blocks to either side of the
        // hands.
        for (int k = -1; k <= 1; k += 2) {
            Vec3 at = hands.add(side.scale(0.32 * k));
            level.sendParticles(DUSK, at.x, at.y, at.z, 8, 0.12, 0.12, 0.12, 0);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 4, 0.08, 0.10, 0.08, 0.03);
        }
        level.sendParticles(MOTES, hands.x, hands.y, hands.z, 10, 0.30, 0.15, 0.30, 0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                FirstdarkArmsSounds.SLUMBER_SPLIT.get(), SoundSource.PLAYERS, 1.0f, 0.95f + level.random.nextFloat() * 0.1f);
    }

    static void join(ServerPlayer player, boolean quiet) {
        // A null from remove means the player was not split. This makes join a no-op when called
        // twice, so death, respawn, logout and dimension change can all call it.
        if (SPLIT.remove(player.getUUID()) == null) {
            return;
        }
        modifiers(player, false);
        send(player, false);
        // Modifiers and the packet are handled even for a dead or removed player. Only the
        // particles and sound are skipped.
        if (!player.isAlive() || player.isRemoved()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Vec3 hands = hands(player);
        level.sendParticles(MOTES, hands.x, hands.y, hands.z, quiet ? 4 : 10, 0.20, 0.10, 0.20, 0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                FirstdarkArmsSounds.SLUMBER_JOIN.get(), SoundSource.PLAYERS, quiet ? 0.5f : 0.9f,
                0.95f + level.random.nextFloat() * 0.1f);
    }

    /**
     * The modifiers are transient and use fixed ids, so applying them again replaces rather than
     * stacks, and removal finds them by id. A missing attribute is skipped.
     */
    private static void modifiers(ServerPlayer player, boolean on) {
        AttributeInstance speed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance damage = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (on) {
            if (speed != null) {
                speed.addOrUpdateTransientModifier(
                        new AttributeModifier(SPEED_ID, SPLIT_SPEED, AttributeModifier.Operation.ADD_VALUE));
            }
            if (damage != null) {
                damage.addOrUpdateTransientModifier(
                        new AttributeModifier(DAMAGE_ID, -SPLIT_LIGHTER, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            if (speed != null) {
                speed.removeModifier(SPEED_ID);
            }
            if (damage != null) {
                damage.removeModifier(DAMAGE_ID);
            }
        }
    }

    private static void send(ServerPlayer player, boolean split) {
        // Sent to the player and current trackers. Watchers that start tracking later get the
        // state from onStartTracking.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SlumberSplitPayload(player.getId(), split));
    }

    /**
     * One sword of a split swing. The charge is reset either way; only a strike charged to
     * {@link #FULL} flings a slash, aimed at the struck entity if it is within ten blocks.
     * Returns whether the strike landed.
     */
    public static boolean swing(ServerPlayer player, boolean left, int target) {
        State state = SPLIT.get(player.getUUID());
        if (state == null || !player.isAlive() || player.isSpectator()
                || !player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) {
            return false;
        }
        long now = player.level().getGameTime();
        // The half tick is added before dividing. With a delay of 10, a swing 9 ticks after the
        // last gives 0.95 and lands. At 8 ticks it gives 0.85 and fails.
        float charge = Mth.clamp((now - state.lastSwing + 0.5f) / player.getCurrentItemAttackStrengthDelay(), 0, 1);
        // The reset happens before the FULL check, so a premature swing also spends the charge.
        // Repeated early swings never land.
        state.lastSwing = now;
        if (charge < FULL) {
            // Premature: the charge is spent, nothing is flung.
            return false;
        }

        ServerLevel level = player.serverLevel();
        // Ignore targets farther than ten blocks.
        Entity struck = target >= 0 ? level.getEntity(target) : null;
        // 100 is ten blocks squared.
        if (struck != null && struck.distanceToSqr(player) > 100) {
            struck = null;
        }
        SlumberSlashEntity.fling(level, player, left, struck);
        return true;
    }

    /** A point in front of the player, below the eyes, where the blades are held. */
    static Vec3 hands(Player player) {
        Vec3 look = player.getLookAngle();
        return player.getEyePosition().add(look.x * 0.45, -0.45 + look.y * 0.2, look.z * 0.45);
    }

    /** Horizontal direction perpendicular to the player's facing. */
    static Vec3 side(Player player) {
        // Degrees to radians. At yaw 0 the side vector is (-1, 0, 0).
        float yaw = player.getYRot() * (float) (Math.PI / 180);
        return new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
    }

    /** A split player's charge from 0 to 1, measured as in {@link #swing}; -1 when they aren't split. */
    static float charge(ServerPlayer player) {
        State state = SPLIT.get(player.getUUID());
        if (state == null) {
            // -1 is outside the 0 to 1 charge range, so it marks a player who is not split.
            return -1;
        }
        return Mth.clamp((player.level().getGameTime() - state.lastSwing + 0.5f)
                / player.getCurrentItemAttackStrengthDelay(), 0, 1);
    }

    static boolean bothArms(Player player) {
        return Limbs.has(player, Limb.LEFT_ARM) && Limbs.has(player, Limb.RIGHT_ARM);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State state = SPLIT.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Any broken condition rejoins the blades quietly, with fewer motes and a softer sound.
        if (!player.isAlive() || player.isSpectator() || player.getInventory().selected != state.slot
                || !player.getMainHandItem().is(SpoilsItems.SLUMBER.get()) || !bothArms(player)) {
            join(player, true);
            return;
        }
        // Faint motes between the blades every twelve ticks.
        if (player.tickCount % 12 == 0) {
            Vec3 hands = hands(player);
            player.serverLevel().sendParticles(MOTES, hands.x, hands.y, hands.z, 1, 0.3, 0.1, 0.3, 0);
        }
    }

    /**
     * While split the off hand holds the second sword, so every off-hand use is cancelled.
     */
    @SubscribeEvent
    public void onUseOffHand(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() == InteractionHand.OFF_HAND && heldSplit(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onUseOffHandOn(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() == InteractionHand.OFF_HAND && heldSplit(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onUseOffHandAt(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() == InteractionHand.OFF_HAND && heldSplit(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onUseOffHandAtPart(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getHand() == InteractionHand.OFF_HAND && heldSplit(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** No sweep attacks while split. */
    @SubscribeEvent
    public void onSweep(SweepAttackEvent event) {
        // Only the server map is consulted, so sweeping is switched off on the server side only.
        if (!event.getEntity().level().isClientSide && SPLIT.containsKey(event.getEntity().getUUID())) {
            event.setSweeping(false);
        }
    }

    private static boolean heldSplit(Player player) {
        // On the client this reads the mirrored id set.
        return isSplit(player) && player.getMainHandItem().is(SpoilsItems.SLUMBER.get());
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        // The current state is sent even when false, so a stale mirror entry on the watcher is
        // cleared.
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer watcher) {
            PacketDistributor.sendToPlayer(watcher,
                    new SlumberSplitPayload(target.getId(), SPLIT.containsKey(target.getUUID())));
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            join(player, true);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            join(player, true);
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so without this, entries would carry over into the next server
        // started in the same process.
        SPLIT.clear();
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            join(player, true);
        }
    }

    @SubscribeEvent
    public void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            join(player, true);
        }
    }

    @Nullable
    static State state(Player player) {
        return SPLIT.get(player.getUUID());
    }
}
