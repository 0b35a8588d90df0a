package com.pelnovex.binding.relic;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Event handlers for the cult relics:
 * <ul>
 *   <li><b>THE HANGMAN'S RING:</b> once ready, it cancels a death, leaves the player at one
 *       heart under Resistance and the noose's Wither, and adds a notch of debt (up to
 *       {@value #MAX_DEBT}). The ring is ready again after {@value #SAVE_REST} ticks; a full
 *       night's sleep clears the debt.</li>
 *   <li><b>THE MASKS (Watchful, Drowned, Flesh-Wed):</b> villagers that see a masked player
 *       walk away from them and refuse to trade, and wild iron golems turn on them.</li>
 *   <li><b>THE DROWNED'S MASK:</b> air runs out more slowly under water.</li>
 *   <li><b>THE FLESH-WED'S MASK:</b> eating raw flesh heals.</li>
 * </ul>
 */
public class CultRelics {

    // === THE HANGMAN'S RING ===
    /** Health the player is left with after a ring save. */
    public static final int HEARTS_PER_SAVE = 2;

    /** Most debt notches the ring can pile up. */
    private static final int MAX_DEBT = 4;

    /** Ticks before the ring can save again. */
    private static final int SAVE_REST = 12_000;

    /** Length of the noose's Wither. */
    private static final int WITHER_TICKS = 200;

    /**
     * Kept under the "PlayerPersisted" sub-compound. An absent key means no debt.
     */
    private static final String DEBT = "binding_hangman_debt";

    // === MASK OF THE WATCHFUL ===
    /** Horizontal reach at which wild iron golems turn on a masked player. */
    public static final double WATCHFUL_SIGHT = 16.0;

    private static final DustParticleOptions ROPE =
            new DustParticleOptions(new Vector3f(0.42f, 0.30f, 0.18f), 1.0f);

    /**
     * Periodic checks:
     *
     * <ul>
     *   <li><b>Villagers shun the masked.</b> Every half second, villagers that can see a masked
     * player pick a spot away from them and walk there.</li>
     *   <li><b>Golems turn on the masked:</b> wild iron golems without a target grow angry at them.</li>
     *   <li><b>Sleep clears the Hangman's debt.</b></li>
     * </ul>
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Server side only. Spectators neither scare villagers nor clear debt.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;

        // Every 10 ticks, at offset 7, so not on the ticks divisible by 20 where DeepRelics
        // refreshes its grace. The cheap modulo runs before the wear lookup.
        if (player.tickCount % 10 == 7 && wearsAnyMask(player)) {
            ServerLevel level = player.serverLevel();
            // 12 blocks sideways and 5 up or down beyond the player's own box.
            AABB reach = player.getBoundingBox().inflate(12, 5, 12);
            // Villagers that can see the wearer walk off to a spot away from them.
            for (AbstractVillager villager : level.getEntitiesOfClass(AbstractVillager.class, reach,
                    v -> v.isAlive() && v.hasLineOfSight(player))) {
                // Aims up to 16 blocks out and 7 up or down, away from the wearer. The result is
                // null when no spot is found, and then that villager stays put.
                Vec3 away = DefaultRandomPos.getPosAway(villager, 16, 7, player.position());
                if (away == null) continue;
                // Villagers walk where their brain's walk target points. Other traders are steered
                // through navigation directly, at the same speed.
                if (villager instanceof Villager v) {
                    v.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                            new WalkTarget(away, 0.65f, 0));
                } else {
                    villager.getNavigation().moveTo(away.x, away.y, away.z, 0.65);
                }
            }
            // Natural golems only: golems a player built are loyal.
            for (IronGolem golem : level.getEntitiesOfClass(IronGolem.class,
                    player.getBoundingBox().inflate(WATCHFUL_SIGHT, 8, WATCHFUL_SIGHT),
                    g -> g.isAlive() && !g.isPlayerCreated() && g.getTarget() == null)) {
                // Golems that already have a target are filtered out above, so their current fight
                // stands. A calmed golem is angered again on the next half-second pass while the
                // wearer is near.
                golem.setPersistentAngerTarget(player.getUUID());
                golem.startPersistentAngerTimer();
            }
        }

        // === THE HANGMAN'S RING: rest clears the debt ===
        if (player.isSleepingLongEnough() && debt(player) > 0) {
            // Guarded by debt > 0, so attributes and message run once per clearing, not every tick
            // spent in bed.
            setDebt(player, 0);
            // Attributes depend on the debt, so they are recomputed now that it is zero.
            RelicAttributes.apply(player, RelicState.of(player).lastSet);
            player.displayClientMessage(Component.translatable("message.binding.relic.hangman_rested")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Any one of the three masks counts.
     */
    static boolean wearsAnyMask(Player player) {
        Map<Relic, ItemStack> worn = RelicWear.worn(player);
        return worn.containsKey(Relic.WATCHFUL_MASK)
                || worn.containsKey(Relic.DROWNED_MASK)
                || worn.containsKey(Relic.FLESH_WED_MASK);
    }

    /** Right-click a villager while masked: the villager refuses. */
    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof AbstractVillager villager)
                || !wearsAnyMask(event.getEntity())) return;
        // Cancelled on both sides so no trade screen opens. sidedSuccess gives SUCCESS on the
        // client (arm swing) and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        // Everything below is server-side, so it plays once.
        if (event.getLevel().isClientSide) return;
        // Vanilla's head shake and "no" sound.
        villager.setUnhappyCounter(40);
        villager.playSound(villager instanceof WanderingTrader
                ? SoundEvents.WANDERING_TRADER_NO : SoundEvents.VILLAGER_NO,
                1.0F, villager.getVoicePitch());
        event.getEntity().displayClientMessage(
                Component.translatable("message.binding.relic.villager_refuses")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    // === THE DROWNED'S MASK ===

    /**
     * While the wearer can't breathe, two of every three ticks cost no air.
     */
    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        if (event.canBreathe() || !(event.getEntity() instanceof Player player)) return;
        // Air is spent only when tickCount % 3 == 0, a third of the usual rate. At 1 air per tick,
        // 300 air lasts about 900 ticks instead of 300.
        if (player.tickCount % 3 != 0 && RelicWear.wears(player, Relic.DROWNED_MASK)) {
            event.setConsumeAirAmount(0);
        }
    }

    // === THE FLESH-WED'S MASK ===

    /**
     * Each bite of raw flesh heals the wearer by one heart.
     */
    @SubscribeEvent
    public void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        // Server only, so the heal and particles happen once.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getItem().is(VisceraRelics.RAW_FLESH)) return;
        if (!RelicWear.wears(player, Relic.FLESH_WED_MASK)) return;
        // Shares the ring's constant: 2 health is one heart. Changing HEARTS_PER_SAVE changes this
        // heal too.
        player.heal(HEARTS_PER_SAVE);
        player.serverLevel().sendParticles(ParticleTypes.HEART,
                player.getX(), player.getEyeY() + 0.3, player.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
    }

    // === THE HANGMAN'S RING: the resurrection ===

    /**
     * Low priority, so other handlers see the death first. Damage that bypasses
     * invulnerability can't be cheated.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Kills that bypass invulnerability always go through, even with a ready ring.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        ItemStack ring = RelicWear.stack(player, Relic.HANGMANS_RING);
        long now = player.level().getGameTime();
        // READY holds the game tick from which the ring may save again.
        if (ring == null || !EndRelics.ready(ring, now)) return;

        // Cancelling leaves health at zero or below. The setHealth below is what keeps the player
        // standing.
        event.setCanceled(true);
        // 12,000 ticks is ten minutes at 20 ticks per second.
        ring.set(RelicComponents.READY.get(), now + SAVE_REST); // cooldown
        player.setHealth(HEARTS_PER_SAVE);
        // Resistance III (amplifier 2) for 3 seconds, 60% less damage.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 2));
        // The noose: an ambient Wither II, recognised by noosesWither.
        player.addEffect(new MobEffectInstance(MobEffects.WITHER, WITHER_TICKS, 1,
                true, true, true));
        // One more notch of debt, then the relic attributes are re-applied with it.
        setDebt(player, Math.min(MAX_DEBT, debt(player) + 1));
        // Runs after the new debt is stored, so it sees the new value.
        RelicAttributes.apply(player, RelicState.of(player).lastSet);

        ServerLevel level = player.serverLevel();
        // A null player means everyone nearby hears it, the saved player included.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                RelicSounds.SAVE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ROPE, player.getX(), player.getEyeY() - 0.3, player.getZ(),
                20, 0.25, 0.1, 0.25, 0.0);
        level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getY() + 1.0, player.getZ(),
                10, 0.3, 0.5, 0.3, 0.01);
        player.sendSystemMessage(Component.translatable("message.binding.relic.hangman_saved")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        ModTriggers.fire(player, "relic_saved");
    }

    /**
     * The noose's Wither never kills: a lethal tick is cut to leave the player at one point.
     */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only noose Wither is capped. Other Wither and other damage can still kill.
        if (!event.getSource().is(DamageTypes.WITHER) || !inNoose(player)) return;
        if (event.getAmount() < player.getHealth()) return; // not lethal
        // Leaves exactly 1 health. At 1.5 health a 2-point tick becomes 0.5. At 1.0 health it
        // becomes 0. This is the amount before armour and other reductions.
        event.setAmount(Math.max(0, player.getHealth() - 1.0F));
    }

    // === THE HANGMAN'S RING: the noose ===

    /** The noose is an ambient Wither II, as granted by the ring. */
    public static boolean noosesWither(MobEffectInstance effect) {
        // Both ambient and amplifier 1 are required. An ambient Wither II from elsewhere would
        // match too.
        return effect.is(MobEffects.WITHER) && effect.isAmbient() && effect.getAmplifier() == 1;
    }

    /** Whether the player's current Wither is the noose rather than any other wither. */
    public static boolean inNoose(Player player) {
        MobEffectInstance wither = player.getEffect(MobEffects.WITHER);
        return wither != null && noosesWither(wither);
    }

    // --- Hangman debt, kept in the player's persisted NBT ---

    public static int debt(Player player) {
        // A missing compound or key reads as 0.
        return player.getPersistentData()
                .getCompound("PlayerPersisted")
                .getInt(DEBT);
    }

    static void setDebt(Player player, int debt) {
        // getCompound may hand back a new empty tag that is not attached, which is why it is put
        // back below.
        CompoundTag persisted = player.getPersistentData()
                .getCompound("PlayerPersisted");
        // Zero or less removes the key, so players without debt carry no entry.
        if (debt <= 0) persisted.remove(DEBT);
        else persisted.putInt(DEBT, debt);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
