package com.pelnovex.binding.spoils;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.GameEventTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Fathom powers.
 *
 * <ul>
 *   <li><b>Hush</b> (full set) — your own game events are cancelled, and {@link #loudness} is
 *       lowered.</li>
 *   <li><b>Counter</b> (chest) — a melee attacker is slowed for {@link #SLOW_TICKS}.</li>
 *   <li><b>Ink</b> (full set, 30s cooldown) — below half health you turn invisible for
 *       {@link #INK_TICKS} and nearby mobs lose you.</li>
 *   <li><b>Gift</b> (helmet) — you hear vibrations made by others within {@link #HEAR_RANGE}.</li>
 *   <li>A full set also lets you breathe anywhere.</li>
 * </ul>
 */
public class FathomPowers {

  /**
   * Radius of the Gift around the event's position.
   */
  public static final double HEAR_RANGE = 32.0;

  /** Ticks of Slowness given to a melee attacker of a chestplate wearer. */
  public static final int SLOW_TICKS = 60;
  public static final int SLOW_LEVEL = 2; // 0-based amplifier: Slowness III

  public static final float INK_BELOW = 0.5F; // health fraction below which ink triggers
  public static final int INK_TICKS = 8 * 20; // 8 seconds
  public static final int INK_REST = 30 * 20; // 30 second cooldown

  /**
   * Half-width of the box, not a sphere, used to find mobs that lose their target.
   */
  public static final double LOSE_RANGE = 24.0;
  /** Range within which the attacker that triggered ink is blinded for 2 seconds. */
  public static final double BLIND_RANGE = 10.0;
  /**
   * 40 ticks is 2 seconds.
   */
  public static final int BLIND_TICKS = 40;

  /** Loudness multiplier for a full-set wearer. */
  public static final float HUSH = 0.25F;

  private static final DustParticleOptions INK =
      new DustParticleOptions(
          new Vector3f(0.02F, 0.05F, 0.05F), 2.0F);

  /** Game-time until which an entity is inked. Not persistent. */
  private static final Map<LivingEntity, Long> INKED = new WeakHashMap<>();

  /** A factor on how loudly a player's noise reaches the world (1.0 = unchanged). */
  public static float loudness(Player player) {
    // Only a full set applies the hush; any missing piece gives the full 1.0.
    return SpoilArmorItem.fullSet(player, Spoil.FATHOM) ? HUSH : 1.0F;
  }

  // ---------- Hush ---------------------------------------------------------------------------

  /** A full-set wearer's own game events are cancelled. */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public void onOwnSound(VanillaGameEvent event) {
    // Runs at HIGH priority. Listeners that do not receive cancelled events, such as onGameEvent,
    // never see a wearer's own events, so others cannot hear them either.
    if (event.getCause() instanceof LivingEntity living && SpoilArmorItem.fullSet(living, Spoil.FATHOM)) {
      event.setCanceled(true);
    }
  }

  /**
   * The Gift. Vibrations caused by a living entity are reported to every other helmet wearer within
   * {@link #HEAR_RANGE} of the event.
   */
  @SubscribeEvent(priority = EventPriority.LOW)
  public void onGameEvent(VanillaGameEvent event) {
    // Ignores client levels, events without a living cause, and spectators.
    if (!(event.getLevel() instanceof ServerLevel level) || !(event.getCause() instanceof LivingEntity cause)
        || cause.isSpectator()) {
      return;
    }
    // Only vibrations count, and careful steps that sculk ignores are ignored here too.
    Holder<GameEvent> sound = event.getVanillaEvent();
    if (sound.is(GameEventTags.VIBRATIONS)) {
      // Sneaking past events that sculk ignores while sneaking are skipped, to match sculk.
      if (cause.isSteppingCarefully() && sound.is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING)) {
        return;
      }
    } else {
      return;
    }
    // The square of the 32-block range, compared with distanceToSqr. It must stay equal to
    // HEAR_RANGE squared.
    double reach = 32.0 * 32.0;
    for (ServerPlayer listener : level.players()) {
      // The distance is measured from the event's position, not from the cause, and a cause never
      // hears itself.
      if (listener == cause || listener.distanceToSqr(event.getEventPosition()) > reach) {
        continue;
      }
      if (SpoilArmorItem.wearing(listener, Spoil.FATHOM, ArmorItem.Type.HELMET)) {
        Senses.heard(listener, cause.getId());
      }
    }
  }

  // ---------- Counter + Ink ------------------------------------------------------------------

  /** Counter slows a melee attacker; Ink triggers when a full-set wearer drops below half health. */
  @SubscribeEvent
  public void onDamage(LivingDamageEvent.Post event) {
    LivingEntity victim = event.getEntity();
    // Blows that do no damage trigger neither Counter nor Ink.
    if (!(victim.level() instanceof ServerLevel level) || event.getNewDamage() <= 0.0F) {
      return;
    }

    DamageSource source = event.getSource();
    Entity by = source.getEntity();
    // The direct entity must be the attacker itself, so arrows and other projectiles do not count
    // as melee.
    boolean melee = by instanceof LivingEntity
        && source.getDirectEntity() == by
        && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
            || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
    // by != victim excludes self-inflicted attack damage.
    if (melee && by != victim && SpoilArmorItem.wearing(victim, Spoil.FATHOM, ArmorItem.Type.CHESTPLATE)) {
      LivingEntity attacker = (LivingEntity) by;
      attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, SLOW_LEVEL), victim);
      level.sendParticles(ParticleTypes.BUBBLE_POP, attacker.getX(), attacker.getY(0.5), attacker.getZ(),
          8, attacker.getBbWidth() * 0.4, attacker.getBbHeight() * 0.3, attacker.getBbWidth() * 0.4, 0.02);
    }

    // Ink triggers once the blow leaves a full-set wearer below half health.
    if (victim instanceof ServerPlayer player && player.isAlive()
        && player.getHealth() < player.getMaxHealth() * INK_BELOW
        && SpoilArmorItem.fullSet(player, Spoil.FATHOM)
        && Readiness.ready(player, "binding_spoils_ink")) {
      // Uses the same cooldown key that ink() spends.
      ink(level, player, by);
    }
  }

  public static void ink(ServerLevel level, ServerPlayer player, @Nullable Entity by) {
    long until = level.getGameTime() + INK_TICKS;
    INKED.put(player, until);
    // The 30-second cooldown starts when the ink starts, so it includes the 8 seconds of
    // invisibility.
    Readiness.spend(player, "binding_spoils_ink", INK_REST);

    // No particles, but the effect icon shows.
    player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, INK_TICKS, 0, false, false, true));
    // Tell tracking clients and the player about the ink.
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(
        player, new InkPayload(player.getId(), INK_TICKS), new CustomPacketPayload[0]);

    // Nearby mobs targeting the player lose them.
    for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(LOSE_RANGE),
        m -> m.getTarget() == player)) {
      // setTarget(null) does not clear a brain-driven mob's ATTACK_TARGET memory, so that memory
      // is erased too, but only when it points at this player.
      mob.setTarget(null);
      if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
          && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == player) {
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
      }
    }

    // The attacker is blinded if close enough.
    if (by instanceof LivingEntity attacker && attacker != player
        && attacker.distanceToSqr(player) < BLIND_RANGE * BLIND_RANGE) {
      // by is null for damage with no causing entity, which skips the blinding.
      attacker.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLIND_TICKS, 0), player);
      if (attacker instanceof ServerPlayer blinded) {
        blinded.displayClientMessage(Component.translatable("message.binding.spoils.ink.blinded")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
      }
    }

    double w = player.getBbWidth();
    level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY(0.5), player.getZ(),
        70, w, 0.8, w, 0.12);
    level.sendParticles(INK, player.getX(), player.getY(0.5), player.getZ(), 40, w * 1.5, 0.9, w * 1.5, 0.0);
    level.playSound(null, player.getX(), player.getY(), player.getZ(),
        SpoilsSounds.INK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    player.displayClientMessage(Component.translatable("message.binding.spoils.ink")
        .withStyle(Spoil.FATHOM.colour(), ChatFormatting.ITALIC), true);
    // Fires the advancement trigger each time ink triggers.
    ModTriggers.fire(player, "spoils_inked");
  }

  /** Whether an entity is currently inked. */
  public static boolean inked(LivingEntity entity) {
    Long until = INKED.get(entity);
    // An entry that is still present but expired counts as not inked.
    return until != null && entity.level().getGameTime() < until;
  }

  /** Nothing may take an inked entity as a new target. */
  @SubscribeEvent
  public void onChangeTarget(LivingChangeTargetEvent event) {
    LivingEntity next = event.getNewAboutToBeSetTarget();
    // INKED is filled only on the server, so client-side target changes are not checked.
    if (next != null && !next.level().isClientSide && inked(next)) {
      event.setCanceled(true);
    }
  }

  /** Drops expired ink entries once a second. */
  @SubscribeEvent
  public void onPlayerTick(PlayerTickEvent.Post event) {
    Player player = event.getEntity();
    // Runs once a second, so an expired entry can linger up to 20 ticks. This does no harm because
    // inked() checks the time.
    if (player.level().isClientSide || player.tickCount % 20 != 0) {
      return;
    }
    if (INKED.containsKey(player) && !inked(player)) {
      INKED.remove(player);
    }
  }

  @SubscribeEvent
  public void onBreathe(LivingBreatheEvent event) {
    // A full set lets the wearer breathe anywhere.
    if (!event.canBreathe() && SpoilArmorItem.fullSet(event.getEntity(), Spoil.FATHOM)) {
      // Only turns breathing on, never off.
      event.setCanBreathe(true);
    }
  }
}
