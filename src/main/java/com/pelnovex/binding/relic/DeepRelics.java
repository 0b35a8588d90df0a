package com.pelnovex.binding.relic;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Event handlers for the deep relics:
 * <ul>
 *   <li><b>THE DROWNED'S CHOKER:</b> breathing anywhere, Dolphin's Grace while in water, and
 *       no mining penalty under water.</li>
 *   <li><b>THE COIL OF THE DEEP:</b> a {@value #LASH_CHANCE} chance on each landed hit to lash
 *       the victim toward the player and slow them; in return the coil tightens on its wearer
 *       every {@value DeepRelics#TIGHTEN_EVERY} to twice that many ticks.</li>
 *   <li><b>RING OF THE MIRE:</b> the wearer causes no game events, but fire hurts them
 *       half again as much.</li>
 * </ul>
 */
public class DeepRelics {

    /** Damage type dealt when the coil tightens. */
    public static final ResourceKey<DamageType> COIL =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "relic_coil"));

    // === THE COIL OF THE DEEP ===
    private static final float LASH_CHANCE = 0.25f;

    /** Shortest gap between tightenings; up to as much again is added at random. */
    private static final int TIGHTEN_EVERY = 1200;

    /**
     * Deep green dust, size 0.9, for the coil's rope and tightening.
     */
    private static final DustParticleOptions DEEP_GREEN =
            new DustParticleOptions(new Vector3f(0.12f, 0.42f, 0.36f), 0.9f);

    /**
     * Periodic checks:
     * <ul>
     *   <li><b>Dolphin's Grace in the water:</b> refreshed every second while the choker's
     * wearer is in water.</li>
     *   <li><b>The coil's clock:</b> while the coil is worn outside creative mode, it tightens
     * at random intervals; taking it off resets the clock.</li>
     * </ul>
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
        // Read once per tick and used by both the choker and the coil checks.
        Map<Relic, ItemStack> worn = RelicWear.worn(player); // one pass shared by both checks

        // A 220-tick effect refreshed every 20 ticks never lapses in water. It lingers up to 11
        // seconds after leaving the water.
        if (player.tickCount % 20 == 0
                && worn.containsKey(Relic.DROWNED_CHOKER)
                && player.isInWater()) {
            // Ambient, no particles, icon shown.
            player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE,
                    220, 0, true, false, true));
        }

        // === THE COIL OF THE DEEP: the long grip ===
        RelicState state = RelicState.of(player);
        long now = player.level().getGameTime();
        // Creative players, and anyone not wearing the coil, fall to the reset below.
        if (worn.containsKey(Relic.COIL_OF_THE_DEEP) && !player.isCreative()) {
            // 0 means the clock is not running. Putting the coil on starts a countdown rather than
            // tightening at once. now + 1200 is never 0, so the marker stays unambiguous.
            if (state.coilAt == 0) {
                // Next tightening lands 60 to 120 seconds out.
                state.coilAt = now + TIGHTEN_EVERY + player.getRandom().nextInt(TIGHTEN_EVERY + 1);
            } else if (now >= state.coilAt) {
                // Drawn afresh each time: 1200 plus 0..1200 ticks, since nextInt's bound is
                // exclusive.
                state.coilAt = now + TIGHTEN_EVERY + player.getRandom().nextInt(TIGHTEN_EVERY + 1);
                tighten(player);
            }
        } else {
            // Re-equipping after this waits a full new interval.
            state.coilAt = 0;
        }
    }

    /**
     * The choker lets its wearer breathe where they otherwise couldn't.
     */
    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        // Only turns "can't breathe" into "can". It never takes breath away.
        if (!event.canBreathe() && event.getEntity() instanceof Player player
                && RelicWear.wears(player, Relic.DROWNED_CHOKER)) {
            event.setCanBreathe(true);
        }
    }

    /**
     * With the eyes under water, the choker undoes the submerged mining speed attribute and the
     * penalty for not standing on the ground.
     */
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (!player.isEyeInFluid(FluidTags.WATER)
                || !RelicWear.wears(player, Relic.DROWNED_CHOKER)) return;
        float speed = event.getNewSpeed();
        double attr = player.getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        // Cancels the submerged multiplier, for example 0.2 gives ×5. The range check avoids
        // dividing by zero and never boosts when the value is 1 or more.
        if (attr > 0 && attr < 1) speed /= (float) attr;
        // Undoes the fivefold slowdown for mining while not on the ground.
        if (!player.onGround()) speed *= 5.0F;
        event.setNewSpeed(speed);
    }

    // === THE COIL OF THE DEEP: the rope ===

    /**
     * A direct hit by the wearer that did damage and left the victim alive may lash the victim.
     */
    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Direct hits only. A projectile is its own direct entity, so arrows never lash.
        // Self-damage is excluded.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player || victim == player) return;
        // Skips dead victims and hits that did no damage.
        if (!victim.isAlive() || event.getNewDamage() <= 0
                || !RelicWear.wears(player, Relic.COIL_OF_THE_DEEP)) return;
        if (player.getRandom().nextFloat() < LASH_CHANCE) lash(player, victim);
    }

    /**
     * The lash: a yank toward the player that grows with the distance, weakened by knockback
     * resistance, plus Slowness and a rope of particles.
     */
    private static void lash(ServerPlayer player, LivingEntity victim) {
        ServerLevel level = player.serverLevel();
        Vec3 pull = player.position().subtract(victim.position());
        double distance = pull.horizontalDistance();
        // Skips the yank when the victim is straight above or below, which would otherwise divide
        // by zero.
        if (distance > 0.001) {
            // For example, 3 blocks gives 0.89, and 5 blocks or more caps at 1.1. Full knockback
            // resistance halves it.
            double strength = Math.min(1.1, 0.35 + distance * 0.18)
                    * (1.0 - 0.5 * victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            // Horizontal unit vector times strength, with a fixed 0.28 upward hop.
            victim.setDeltaMovement(pull.x / distance * strength, 0.28, pull.z / distance * strength);
            // Makes the server send the new velocity to clients.
            victim.hurtMarked = true;
        }
        RelicEvents.spareKnockback(victim);
        // Slowness II for 3 seconds, credited to the player.
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), player);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), RelicSounds.LASH.get(), SoundSource.PLAYERS,
                1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        // The rope itself: a sagging string of dust from the player to the victim.
        Vec3 from = player.position().add(0, player.getBbHeight() * 0.55, 0);
        Vec3 to = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        // Ten points at t = 1/11 to 10/11. The ends are left out so no dust sits inside either
        // body. The sag is deepest, 0.35, at the middle.
        for (int i = 1; i <= 10; i++) {
            double t = i / 11.0;
            Vec3 p = from.lerp(to, t).add(0, -Math.sin(t * Math.PI) * 0.35, 0); // the sag
            level.sendParticles(DEEP_GREEN, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        level.sendParticles(ParticleTypes.SPLASH, to.x, to.y, to.z, 10, 0.3, 0.3, 0.3, 0.1);
    }

    /** The coil tightens: one heart of damage, Mining Fatigue and a warning. */
    private static void tighten(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Needs the binding:relic_coil damage type in the registry, since the lookup throws
        // without it.
        player.hurt(level.damageSources().source(COIL), 2.0F);
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 0));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), RelicSounds.TIGHTEN.get(), SoundSource.PLAYERS,
                1.0F, 1.0F);
        level.sendParticles(DEEP_GREEN, player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                14, 0.3, 0.25, 0.3, 0.0);
        player.displayClientMessage(Component.translatable("message.binding.relic.tighten")
                .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
    }

    // === RING OF THE MIRE ===

    /**
     * Every game event the wearer causes is cancelled.
     */
    @SubscribeEvent
    public void onGameEvent(VanillaGameEvent event) {
        // Only events whose cause is the player itself. Cancelling keeps them from reaching
        // listeners such as sculk sensors.
        if (event.getCause() instanceof Player player && RelicWear.wears(player, Relic.RING_OF_THE_MIRE)) {
            event.setCanceled(true);
        }
    }

    /**
     * Fire hurts the wearer half again as much.
     */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player
                && event.getSource().is(DamageTypeTags.IS_FIRE)
                && RelicWear.wears(player, Relic.RING_OF_THE_MIRE)) {
            // Applied before armour and other reductions: 4 becomes 6.
            event.setAmount(event.getAmount() * 1.5F);
        }
    }
}
