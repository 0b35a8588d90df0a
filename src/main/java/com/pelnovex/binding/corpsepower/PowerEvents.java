/*
 * Routes NeoForge game events into the corpse powers: per-player lasting powers in PowerState, the
 * passives of the worn corpse in Passives, hushing and hearing in DeepPowers and DeepKinPowers,
 * and effects carried by tagged projectiles. A projectile's kind is a string in its persistent
 * data, written by tag and read back by tagOf, and the damage, explosion and impact handlers
 * branch on it. Lifecycle events end or forget per-player state when the skin comes off, on death,
 * dimension change and logout, and clear all of it when the server stops.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.disguise.CorpseEvent;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Routes game events to the corpse powers: lasting powers, the passives of the
 * worn body, tagged projectiles and per-player cleanup.
 */
public final class PowerEvents {

    /**
     * Key in the entity's persistent data; an entity that was never tagged reads back as an empty
     * kind, which every handler here treats as an ordinary entity.
     */
    private static final String TAG = "binding_power";

    /** What kind of projectile this is, so the right effect follows it. */
    static final String WEB = "web", VENOM_WEB = "venom_web", FIREBALL = "fireball",
            SPIT = "spit", SQUALL = "squall", FANGS = "fangs";

    /**
     * Overwrites any kind stored earlier, so a projectile carries at most one kind.
     */
    static void tag(Entity projectile, String kind) {
        projectile.getPersistentData().putString(TAG, kind);
    }

    private static String tagOf(Entity entity) {
        return entity.getPersistentData().getString(TAG);
    }

    /**
     * Passives tick for every player the event fires for, while lasting powers tick only for
     * server players; a null disguise means no skin is worn, and that is passed on as the wearing
     * flag.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        var player = event.getEntity();
        CorpseData worn = WornCorpses.disguise(player);
        Passives.tick(player, worn);
        if (player instanceof ServerPlayer sp)
            PowerState.tick(sp, worn != null);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        PowerState.tickWorld();
    }

    /**
     * The checks run in a fixed order: the victim's passive defence, then the victim's lasting
     * powers, then the tagged-projectile filter, then the held-attacker block, and last the
     * attacker's powers. Each cancel returns at once, so a hit stopped early is never seen by the
     * later steps.
     */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        var victim = event.getEntity();
        if (victim.level().isClientSide)
            return;

        if (victim instanceof ServerPlayer player) {
            // The worn skin's passive defence first.
            if (Passives.shrugsOff(player, WornCorpses.disguise(player), event.getSource())) {
                event.setCanceled(true);
                return;
            }
            // PowerState.of returns a copy, so a power that ends itself or starts another inside
            // hurt does not disturb this loop.
            for (var power : PowerState.of(player))
                power.hurt(player, event);
        }

        var attacker = event.getSource().getEntity();
        var direct = event.getSource().getDirectEntity();
        // A tagged projectile only hurts what its thrower is allowed to hit.
        if (direct != null && direct != attacker && attacker instanceof ServerPlayer caster
                && victim != caster && !tagOf(direct).isEmpty()
                && !Aim.hittable(caster, victim)) {
            event.setCanceled(true);
            return;
        }

        // An entity held by a lasting power deals no damage.
        if (attacker != null && attacker != victim && PowerState.holder(attacker) != null) {
            event.setCanceled(true);
            return;
        }

        // Let the attacker's lasting powers react to the hit.
        if (attacker instanceof ServerPlayer player && attacker != victim) {
            for (var power : PowerState.of(player))
                power.hit(player, victim, event);
        }
    }

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        // The multiplier is zeroed rather than the event cancelled, so the fall still happens but
        // deals no damage.
        if (event.getEntity() instanceof Player player
                && Passives.noFall(WornCorpses.disguise(player)))
            event.setDamageMultiplier(0.0f);
    }

    @SubscribeEvent
    public void onKnockBack(LivingKnockBackEvent event) {
        // A steadied player takes no knockback.
        if (event.getEntity() instanceof ServerPlayer player && PowerState.steadied(player))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        if (event.getEntity() instanceof Player player)
            Passives.breathe(event, WornCorpses.disguise(player));
    }

    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        // Effects are filtered only on the server, where they are actually applied.
        if (event.getEntity() instanceof Player player && !player.level().isClientSide)
            Passives.immune(event, WornCorpses.disguise(player));
    }

    @SubscribeEvent
    public void onTarget(LivingChangeTargetEvent event) {
        // Cancelling keeps the mob's current target, so a hidden or repelling player is never
        // picked as a new one.
        if (event.getEntity() instanceof Mob mob
                && event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
                && (PowerState.hidden(player, mob)
                        || Passives.repels(WornCorpses.disguise(player), mob)))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onGameEvent(VanillaGameEvent event) {
        if (DeepPowers.hushed(event.getCause()))
            event.setCanceled(true);
    }

    /**
     * Runs after the other listeners, so a cancelled game event is never heard.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onGameEventHeard(VanillaGameEvent event) {
        if (event.getLevel() instanceof ServerLevel level)
            DeepKinPowers.heard(level, event.getVanillaEvent(),
                    event.getEventPosition(), event.getCause());
    }

    @SubscribeEvent
    public void onSoundAt(PlayLevelSoundEvent.AtPosition event) {
        // anyHushed lets every sound skip the player scan while nobody is hushed.
        if (event.getLevel().isClientSide || !DeepPowers.anyHushed())
            return;
        Vec3 at = event.getPosition();
        // A squared distance under 1.0e-6 means within 0.001 blocks, so only a sound played at
        // exactly a hushed player's position is silenced; a sound 0.01 blocks away gives 1.0e-4
        // and plays.
        for (var near : event.getLevel().players())
            if (DeepPowers.hushed(near) && near.position().distanceToSqr(at) < 1.0e-6) {
                event.setCanceled(true);
                return;
            }
    }

    @SubscribeEvent
    public void onSoundFrom(PlayLevelSoundEvent.AtEntity event) {
        if (!event.getLevel().isClientSide && DeepPowers.hushed(event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onDetonate(ExplosionEvent.Detonate event) {
        var source = event.getExplosion().getDirectSourceEntity();
        // Only explosions whose direct source carries the fireball tag are changed; every other
        // explosion is left untouched.
        if (source != null && FIREBALL.equals(tagOf(source))) {
            // The fireball hurts what it touches and leaves the blocks be.
            event.getAffectedBlocks().clear();
            if (source instanceof Projectile proj && proj.getOwner() != null) {
                var owner = proj.getOwner();
                // The owner is always spared; for a server-player owner any living entity the
                // owner may not hit is dropped too, while non-living entities stay affected.
                event.getAffectedEntities().removeIf(entity -> entity == owner
                        || owner instanceof ServerPlayer caster && entity instanceof LivingEntity
                                && !Aim.hittable(caster, entity));
            }
        }
    }

    @SubscribeEvent
    public void onImpact(ProjectileImpactEvent event) {
        var projectile = event.getProjectile();
        // Impacts are handled only on the server, and untagged projectiles keep their normal
        // behaviour.
        if (!(projectile.level() instanceof ServerLevel level)) return;
        String kind = tagOf(projectile);
        if (kind.isEmpty()) return;

        var hit = event.getRayTraceResult();
        var owner = projectile.getOwner();
        // strike is the living entity struck, or null for a block hit, a miss, the owner itself or
        // a target the owner may not hit; the effects below apply only to a non-null strike.
        var strike = hit instanceof EntityHitResult ehr
                && ehr.getEntity() instanceof LivingEntity living && living != owner
                // Only a target the thrower is allowed to hit counts as struck.
                && !(owner instanceof ServerPlayer caster && !Aim.hittable(caster, living))
                ? living : null;

        switch (kind) {
            case WEB, VENOM_WEB -> {
                // The web replaces the normal impact.
                event.setCanceled(true);
                // A struck entity is entangled; if nothing was struck and a block was hit, a web
                // patch is placed there instead, and any other result gets only the sound and
                // removal.
                boolean venom = VENOM_WEB.equals(kind);
                if (strike != null)
                    MonsterPowers.entangle(level, strike, 70, venom, owner);
                else if (hit.getType() == HitResult.Type.BLOCK)
                    MonsterPowers.webPatch(level, hit.getLocation(), venom, owner);
                level.broadcastEntityEvent(projectile, (byte) 3);
                Fx.play(level, hit.getLocation(), PowerSounds.WEB_HIT.get(), 1.0f, Fx.pitch(level.random, 1.0f));
                // The projectile is discarded by hand because the cancelled impact no longer
                // removes it.
                projectile.discard();
            }
            case SQUALL -> {
                if (strike != null && strike.canFreeze()) {
                    // Adds 50 frozen ticks capped at 300: a target at 100 goes to 150, one at 280
                    // stops at 300.
                    strike.setTicksFrozen(Math.min(strike.getTicksFrozen() + 50, 300));
                    strike.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0), owner);
                }
            }
            case SPIT -> {
                if (strike != null) {
                    // Weakness for 100 ticks on any struck target; only players also get 80 ticks
                    // of nausea.
                    strike.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), owner);
                    if (strike instanceof Player)
                        strike.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0), owner);
                }
            }
            // Other kinds, fireball among them, keep the normal impact; the fireball's changes
            // happen in onDetonate.
            default -> {
            }
        }
    }

    @SubscribeEvent
    public void onWorn(CorpseEvent.Worn event) {
        // Passives are rebuilt from the newly worn corpse's data, then the client is sent the
        // current cooldown state.
        Passives.refresh(event.getPlayer(), CorpseItems.data(event.getStack()));
        Cooldowns.sync(event.getPlayer());
    }

    @SubscribeEvent
    public void onTakenOff(CorpseEvent.TakenOff event) {
        skinGone(event.getPlayer());
    }

    @SubscribeEvent
    public void onRottedAway(CorpseEvent.RottedAway event) {
        skinGone(event.getPlayer());
    }

    /**
     * Shared by taking the skin off and the skin rotting away: endAll with skinOnly true leaves
     * powers that outlive the skin running, and refreshing with null removes the worn passives.
     */
    private static void skinGone(ServerPlayer player) {
        PowerState.endAll(player, true);
        Cooldowns.stopActive(player);
        Passives.refresh(player, null);
    }

    /**
     * Running last means a death that another listener cancels never gets here, so state is
     * dropped only on a real death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Unlike skinGone, this ends every power, including the ones that outlive the skin.
            PowerState.endAll(player, false);
            Cooldowns.forget(player);
            SkinMoment.forget(player);
        }
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        // A viewer who starts tracking another player is brought up to date on that player's skin
        // moment.
        if (event.getTarget() instanceof ServerPlayer about
                && event.getEntity() instanceof ServerPlayer viewer)
            SkinMoment.catchUp(about, viewer);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            Cooldowns.sync(player);
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            Cooldowns.sync(player);
    }

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Cooldowns are kept and only re-sent here, whereas logout and death forget them.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Lasting powers do not follow the player into another dimension.
            PowerState.endAll(player, false);
            Cooldowns.sync(player);
            SkinMoment.forget(player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PowerState.endAll(player, false);
            Cooldowns.forget(player);
            // DeepPowers keeps its state by UUID, so it is forgotten by id.
            DeepPowers.forget(player.getUUID());
            SkinMoment.forget(player);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        PowerCommand.register(event);
    }

    /**
     * The power state is held in static fields, so it is cleared here to keep one server's state
     * out of the next one started in the same process.
     */
    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        PowerState.clear();
        DeepPowers.forgetAll();
        DeepKinPowers.forgetAll();
        SkinMoment.clear();
    }

    @SubscribeEvent
    public void onTagsUpdated(TagsUpdatedEvent event) {
        // A tag reload makes any tag lookups Passives has kept out of date, so they are dropped.
        Passives.forgetTags();
    }
}
