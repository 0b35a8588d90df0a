package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.cult.CultistEntity;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The Grafter's server-side hooks: ticking, pieces dropped by deaths near a Grafter, freeing shield-bearers,
 *  sending attendants off at day, logging blows on players, and holding on to its grudge target. */
public final class GrafterEvents {

    private GrafterEvents() {}

    /** how close a living Grafter must be for a death to drop a piece (half of it upward) */
    private static final double DIES_NEAR = 16.0;

    /** no new piece drops while this many already lie nearby */
    private static final int MOST_PIECES = 6;

    /** /grafter log: log every blow a player takes */
    public static boolean logHits = false;

    /**
     * Runs after the server's tick each tick.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        GrafterSpawner.tick(server);
        GrafterGrudges.tick(server);
        GrafterSkin.tick(server);
        ServerLevel level = server.overworld();
        // Attendants are only checked in the overworld, once every 200 ticks (ten seconds), and
        // only while it is day.
        if (level.getGameTime() % 200L == 0L && level.isDay())
            attendantsAtDawn(level);
    }

    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (dead instanceof GrafterEntity) return;
        // A Grafter's own death and boss deaths never drop a piece.
        if (dead.getType().is(Tags.EntityTypes.BOSSES)) return;
        //a shield-bearer that dies on the Grafter is taken off and let go
        if (dead.getVehicle() instanceof GrafterEntity
                && dead.getPersistentData().getBoolean("binding_grafter_shield")) {
            dead.stopRiding();
            GrafterEntity.freeShield(dead);
        }
        //small creatures and babies leave nothing
        if (dead.getBbWidth() * dead.getBbHeight() < 0.3f || dead.isBaby()) return;
        List<GrafterEntity> near = level.getEntitiesOfClass(GrafterEntity.class,
                dead.getBoundingBox().inflate(DIES_NEAR, DIES_NEAR / 2, DIES_NEAR),
                g -> g.isAlive() && g.deathTime == 0);  //only a living Grafter counts
        if (near.isEmpty()) return;
        //keep the pieces lying around from piling up
        if (level.getEntitiesOfClass(GraftPiece.class, dead.getBoundingBox().inflate(24)).size() >= MOST_PIECES) return;
        // Half the creature's height, at most one block up.
        Vec3 at = dead.position().add(0, Math.min(1, dead.getBbHeight() * 0.5), 0);
        GraftPiece piece = GraftPiece.drop(level, GrafterTints.kindOf(dead), GrafterTints.of(dead), at,
                new Vec3((level.random.nextDouble() - 0.5) * 0.2, 0.2, (level.random.nextDouble() - 0.5) * 0.2));
        level.addFreshEntity(piece);
    }

    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side cultists are looked at.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof CultistEntity c)) return;
        //a shield-bearer that isn't riding a Grafter is freed; checked again once the server runs the task
        if (c.getPersistentData().getBoolean("binding_grafter_shield") && !(c.getVehicle() instanceof GrafterEntity))
            c.getServer().execute(() -> {
                if (c.isAlive() && !(c.getVehicle() instanceof GrafterEntity))
                    GrafterEntity.freeShield(c);
            });
    }

    /** at day, an attendant with nothing alive to fight and no Grafter within 64 blocks goes up in smoke */
    private static void attendantsAtDawn(ServerLevel level) {
        for (CultistEntity c : level.getEntities(EntityTypeTest.forClass(CultistEntity.class),
                c -> c.isAlive() && c.getPersistentData().getBoolean("binding_grafter_attendant"))) {
            // An attendant still fighting something alive stays, even in daylight.
            if (c.getTarget() != null && c.getTarget().isAlive()) continue;
            if (!level.getEntitiesOfClass(GrafterEntity.class, c.getBoundingBox().inflate(64)).isEmpty())
                continue;
            level.sendParticles(ParticleTypes.SMOKE, c.getX(), c.getY(0.5), c.getZ(), 12, 0.25, 0.6, 0.25, 0.01);
            c.discard();
        }
    }

    /** /grafter log: every blow a player takes, from anything */
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Nothing is logged unless /grafter log has turned the flag on, and only blows on players.
        if (!logHits || !(event.getEntity() instanceof Player p)) return;
        net.minecraft.world.entity.Entity by = event.getSource().getEntity();
        BindingMod.LOGGER.info("[grafter] {} took {} ({} before armour) from {} by {} - health {}",
                p.getGameProfile().getName(), String.format("%.2f", event.getNewDamage()),
                String.format("%.2f", event.getOriginalDamage()),
                event.getSource().getMsgId(), by == null ? "-" : by.getType().toShortString(),
                String.format("%.2f", p.getHealth()));
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears what the spawner and skin hold, so none of it carries into the next server
        // started.
        GrafterSpawner.clear();
        GrafterSkin.clear();
    }

    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Only Grafters holding a grudge are touched; all other target changes go through
        // unchanged.
        if (!(event.getEntity() instanceof GrafterEntity grafter) || grafter.grudge() == null) return;
        // A null here means the current target is being dropped.
        var about = event.getOriginalAboutToBeSetTarget();
        if (about instanceof Player p) {
            //the player it holds a grudge against is always let through while it counts as prey
            if (p.getUUID().equals(grafter.grudge()) && grafter.prey(p)) {
                // Lifts a cancel set by an earlier listener, so the grudge target always gets
                // through while it counts as prey.
                event.setCanceled(false);
                event.setNewAboutToBeSetTarget(p);
            }
        } else if (about == null && grafter.getTarget() instanceof Player held
                && held.getUUID().equals(grafter.grudge()) && grafter.keeps(held)) {
            //it doesn't drop its grudge target while it keeps it
            event.setCanceled(true);
        }
    }
}
