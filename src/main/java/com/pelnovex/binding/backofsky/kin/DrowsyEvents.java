/*
 * Listens on the game bus for drowsiness and sleep, and once a sleep starts or ends it reacts on
 * the server. The Applicable gate keeps the drowsy effect off entities that cannot drowse or are
 * kept awake. The Added handler spots the step into sleep depth and announces it. Damage and
 * shaking wake a sleeper, and a row of handlers cancel a sleeper's actions. When a sleep instance
 * is removed or expires, sleepEnded records the player in the static WOKE map, and onWokeTick
 * reads that map on a later tick to deal the headache.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.oldone.OldOneDamage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Event handling for drowsiness and sleep.
 *
 * <p>A sleeper cannot act: interactions, attacks, item use, block breaking
 * and placing, blows and freshly fired projectiles are cancelled. Damage
 * wakes a sleeper, and another player can shake a sleeping player awake.</p>
 *
 * <p>When a player's sleep ends, the player takes headache damage on a
 * following tick.</p>
 */
public class DrowsyEvents {

    /** Radius within which nearby players are told someone fell asleep. */
    private static final double TELL_FRIENDS = 12.0;

    // -------------------------------------------------------------------------
    //  who can be drowsy
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public void onApplicable(MobEffectEvent.Applicable event) {
        // Applicable fires for every effect, so anything other than the drowsy effect is let
        // through untouched.
        if (!event.getEffectInstance().is(Drowsy.EFFECT)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // This gate applies at every depth, not only sleep, so a boss or a wakeful entity cannot
        // even begin to drowse.
        if (!Drowsy.canDrowse(entity) || Drowsy.keptAwake(entity)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // -------------------------------------------------------------------------
    //  going under
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public void onAdded(MobEffectEvent.Added event) {
        MobEffectInstance now = event.getEffectInstance();
        // Only an instance at amplifier ASLEEP or above is a sleep; the shallower steps added by
        // Drowsy.deepen pass through silently.
        if (now == null || !now.is(Drowsy.EFFECT) || now.getAmplifier() < Drowsy.ASLEEP) {
            return;
        }
        MobEffectInstance before = event.getOldEffectInstance();
        // An old instance already at sleep depth means a sleep was renewed, not begun, so the nod
        // and the messages are not repeated.
        if (before != null && before.getAmplifier() >= Drowsy.ASLEEP) {
            return; // was already asleep
        }
        LivingEntity sleeper = event.getEntity();
        // Everything below needs the server level, which is also used for the nearby-player
        // search.
        if (!(sleeper.level() instanceof ServerLevel level)) {
            return;
        }

        // Ends an item use already under way, such as eating or drawing a bow, because
        // onStartUsing only blocks new uses.
        sleeper.stopUsingItem();
        if (sleeper instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setAggressive(false);
        }

        if (sleeper instanceof ServerPlayer player) {
            player.playNotifySound(SkyKinSounds.DROWSY_NOD.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
            player.displayClientMessage(Component.translatable("message.binding.skykin.drowsy.asleep")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);

            // Tell nearby awake, non-spectating players.
            for (ServerPlayer friend : level.getEntitiesOfClass(ServerPlayer.class,
                    player.getBoundingBox().inflate(TELL_FRIENDS))) {
                // The search box is the sleeper's box grown by 12 blocks on every side, a cube
                // rather than a sphere; the sleeper, spectators and other sleepers get no message.
                if (friend != player && !friend.isSpectator() && !Drowsy.asleep(friend)) {
                    friend.displayClientMessage(Component.translatable("message.binding.skykin.drowsy.friend_asleep",
                                    player.getDisplayName())
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //  waking up
    // -------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onHurt(LivingDamageEvent.Post event) {
        LivingEntity entity = event.getEntity();
        // LOW priority lets normal-priority Post listeners run while the entity is still asleep; a
        // hit whose final damage is 0 does not wake it.
        if (entity.level().isClientSide || event.getNewDamage() <= 0) {
            return;
        }
        if (!Drowsy.asleep(entity)) {
            return;
        }
        // Removing the effect fires the Remove event, so a woken player is also queued for the
        // headache through sleepEnded.
        Drowsy.wake(entity);
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("message.binding.skykin.drowsy.hurt_awake")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    // -------------------------------------------------------------------------
    //  a sleeper cannot act
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        // A sleeping player's own interactions with entities are refused before any shaking is
        // considered.
        if (Drowsy.asleep(player)) {
            refuse(event);
            return;
        }
        // Only a sleeping Player can be shaken here; sleeping mobs get normal interaction.
        if (!(event.getTarget() instanceof Player sleeper) || !Drowsy.asleep(sleeper)) {
            return;
        }
        // Shaking runs only on the server, and the arm swings only when shake actually woke the
        // sleeper.
        if (!player.level().isClientSide) {
            if (Drowsy.shake(player, sleeper)) {
                player.swing(event.getHand(), true);
            }
        }
        // Interacting with a sleeping player is consumed either way.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!Drowsy.asleep(event.getEntity())) {
            return;
        }
        // A sleeper's interaction at a specific point on an entity is refused outright, with no
        // shaking path.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!Drowsy.asleep(event.getEntity())) {
            return;
        }
        // Blocks using the held item in the air, for example throwing or drinking.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!Drowsy.asleep(event.getEntity())) {
            return;
        }
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Stops a sleeper from starting to mine; onBreak covers the break itself.
        if (Drowsy.asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (Drowsy.asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onStartUsing(LivingEntityUseItemEvent.Start event) {
        if (Drowsy.asleep(event.getEntity())) {
            // Stops a sleeper from beginning a timed use such as eating or drawing a bow.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (Drowsy.asleep(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        // The placing entity may be absent or not living; the pattern match skips both cases.
        if (event.getEntity() instanceof LivingEntity living && Drowsy.asleep(living)) {
            event.setCanceled(true);
        }
    }

    /** Cancels damage dealt directly by a sleeping entity to anyone but itself. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlow(LivingIncomingDamageEvent event) {
        // Only the immediate source is checked, so an arrow already in flight still hits because
        // its direct entity is the projectile; HIGH priority cancels before normal listeners run,
        // and self-damage is not blocked.
        if (event.getSource().getDirectEntity() instanceof LivingEntity striker
                && striker != event.getEntity() && Drowsy.asleep(striker)) {
            event.setCanceled(true);
        }
    }

    /** Stops a sleeper's freshly spawned projectiles from joining the level. */
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof Projectile projectile)) {
            return;
        }
        Entity owner = projectile.getOwner();
        // tickCount 0 picks projectiles that have not ticked yet, so ones already flying when the
        // owner fell asleep are left alone.
        if (owner instanceof LivingEntity living && Drowsy.asleep(living) && projectile.tickCount == 0) {
            event.setCanceled(true);
        }
    }

    /**
     * Shared by onInteract for the case where the sleeper is the one interacting.
     */
    private static void refuse(PlayerInteractEvent.EntityInteract event) {
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    // -------------------------------------------------------------------------
    //  every awakening costs something
    // -------------------------------------------------------------------------

    /** Damage dealt by the headache after waking. */
    public static final float HEADACHE = 4.0F;

    /**
     * Damage type key that OldOneDamage.source turns into the headache's damage source.
     */
    private static final ResourceKey<DamageType> HEADACHE_TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("binding", "headache"));

    /** Players whose sleep ended, and the game time it ended at. */
    private static final Map<UUID, Long> WOKE = new HashMap<>();

    // -------------------------------------------------------------------------
    //  sleep ending
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public void onSleepRemoved(MobEffectEvent.Remove event) {
        // Removal covers wake, keepAwake and the removeEffect calls in Drowsy.deepen and
        // Drowsy.sleep.
        sleepEnded(event.getEntity(), event.getEffectInstance());
    }

    @SubscribeEvent
    public void onSleepExpired(MobEffectEvent.Expired event) {
        // Expiry covers a sleep that simply runs out its duration; both paths share one check.
        sleepEnded(event.getEntity(), event.getEffectInstance());
    }

    private static void sleepEnded(LivingEntity entity, @Nullable MobEffectInstance instance) {
        // The end of shallow drowsiness costs nothing; only an instance at sleep depth counts.
        if (instance == null || !instance.is(Drowsy.EFFECT) || instance.getAmplifier() < Drowsy.ASLEEP) {
            return; // not a sleep ending
        }
        // Dead, creative and spectating players are not queued; a second end in the same tick just
        // overwrites the stored time.
        if (entity instanceof ServerPlayer player && player.isAlive()
                && !player.isCreative() && !player.isSpectator()) {
            // The headache is applied on a later tick, not inside the effect removal.
            WOKE.put(player.getUUID(), player.level().getGameTime());
        }
    }

    @SubscribeEvent
    public void onWokeTick(PlayerTickEvent.Post event) {
        // Quick exit for the common case of nobody pending.
        if (WOKE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Long at = WOKE.get(player.getUUID());
        // Strictly later: a sleep ended at game time 1000 is skipped on the tick at 1000 and
        // handled at 1001 or after.
        if (at == null || player.level().getGameTime() <= at) {
            return;
        }
        // The entry is dropped before the checks, so a player who no longer qualifies loses the
        // pending headache instead of keeping it.
        WOKE.remove(player.getUUID());
        // Drowsy.sleep on an existing sleeper removes and re-adds the effect, which queues an
        // entry; the player is still asleep here, so no headache is dealt.
        if (!player.isAlive() || Drowsy.asleep(player) || player.isCreative() || player.isSpectator()) {
            return;
        }

        ServerLevel level = player.serverLevel();
        // HEADACHE is 4 health points, two hearts.
        player.hurt(OldOneDamage.source(level, HEADACHE_TYPE, null), HEADACHE);
        // Same wake sound as a shake, but at a fixed, lower pitch of 0.6 instead of about 0.95 to
        // 1.05.
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SkyKinSounds.DROWSY_WAKE.get(), SoundSource.PLAYERS, 1.0F, 0.6F);
        player.displayClientMessage(Component.translatable("message.binding.skykin.drowsy.headache")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }
}
