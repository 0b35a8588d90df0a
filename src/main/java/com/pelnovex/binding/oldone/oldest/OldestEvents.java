package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.kin.ThrownStarEmber;
import com.pelnovex.binding.oldone.dreamer.DreamerItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Event-bus handlers for the boss. The methods are instance methods, so an instance of this class
 * must be registered on the bus, not the class itself.
 */
public final class OldestEvents {

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        OldestFights.onServerTick(event);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Tuning is reset and leftover fight state is cleared before the template is prepared and
        // building resumes, so resumed rounds start from fresh state.
        OldestTuning.reset();
        OldestFights.clear();
        RoundTemplate.prepare();
        RoundBuilder.resume(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The static fight state would otherwise outlive this server in the same process.
        OldestFights.clear();
    }

    /** Players taking part in a fight cannot land ordinary melee attacks. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (OldestEntity o : OldestEntity.all()) {
            // Only bosses in the player's own level count. The first match cancels the attack.
            if (o.level() == player.level() && o.playing(player)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /** Falls of up to 20 blocks inside the realm deal no damage to a player
     *  who is in the round of that copy. */
    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!BackOfSky.isRealm(player.level())) return;
        // A fall of exactly 20 is still cushioned; anything longer takes normal damage.
        if (event.getDistance() > 20f) return;
        int copy = WhorlLayout.copyAt(player.blockPosition());
        // A negative copy means the position is in no copy.
        OldestEntity o = copy < 0 ? null : OldestEntity.in(copy);
        if (o != null && o.inRound(player)) event.setDamageMultiplier(0f);
    }

    /** Finishing a Lullaby Shell is passed on to every nearby boss. */
    @SubscribeEvent
    public void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getItem().is(DreamerItems.LULLABY_SHELL.get())) {
            OldestFights.lullaby(player);
        }
    }

    /** Star-embers hitting a segment of the boss are handed to the boss; if it
     *  takes them, the impact is cancelled and the ember removed. */
    @SubscribeEvent
    public void onImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof ThrownStarEmber ember)) return;
        // Only the server hands embers to the boss.
        if (ember.level().isClientSide) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof OldestPart part)) return;
        // Where the ember's path this tick enters the (slightly grown) segment
        // box; its current position if it does not.
        Vec3 from = ember.position();
        Vec3 to = from.add(ember.getDeltaMovement());
        Vec3 at = part.getBoundingBox().inflate(0.3).clip(from, to).orElse(from);
        // If the boss refuses the ember, the impact goes ahead as usual.
        if (part.getParent().ember(ember.getOwner(), at)) {
            event.setCanceled(true);
            ember.discard();
        }
    }
}
