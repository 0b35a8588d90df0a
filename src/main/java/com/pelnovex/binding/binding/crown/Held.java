package com.pelnovex.binding.binding.crown;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Holds mobs in stillness. Damage against a held mob is cancelled and gathered; when the hold
 * runs out, the gathered damage is dealt at once, scaled by the hold's factor, as an attack by the
 * player who held it (if online). A blow that bypasses invulnerability releases the mob at once.
 */
public final class Held {
    /**
     * Persistent-data key holding the release tick; it is saved with the mob, so onJoin can find a
     * mob still frozen from an earlier session.
     */
    static final String TAG = "binding_held";
    /** Ticks within which a new blow counts as the same blow. */
    static final int FLINCH = 10;

    // Stillness colours: gold core + cool grey flecks.
    private static final Vector3f STILL_GOLD = new Vector3f(0.94f, 0.86f, 0.55f);
    private static final Vector3f STILL_GREY = new Vector3f(0.72f, 0.72f, 0.80f);

    /**
     * One entry per held mob: until is game time in the mob's level, harder scales the landed
     * damage, by is the holding player, and lastAt/lastBlow track the flinch window.
     */
    private static final class Hold {
        final ResourceKey<Level> level;
        final long until;
        final float harder;
        final UUID by;
        float gathered;
        @Nullable DamageSource last;
        long lastAt;
        float lastBlow;
        Hold(ResourceKey<Level> level, long until, float harder, UUID by, long lastAt, float lastBlow) {
            this.level = level; this.until = until; this.harder = harder; this.by = by;
            this.lastAt = lastAt; this.lastBlow = lastBlow;
        }
    }

    /**
     * Keyed by entity UUID and kept only in memory; holds do not survive a restart, and onJoin
     * frees such mobs.
     */
    private static final Map<UUID, Hold> HELD = new HashMap<>();

    /** Mobs whose classes live under this package are never held. */
    private static final String OLD_ONES = "com.pelnovex.binding.oldone.";

    /**
     * Mobs already without AI are refused, which includes any mob held right now.
     */
    public static boolean canHold(Entity e) {
        return e instanceof Mob m && m.isAlive() && !m.isNoAi() && !boss(m)
                && !m.getClass().getName().startsWith(OLD_ONES);
    }

    /** Bosses, vanilla and some of this mod's own, cannot be held. */
    public static boolean boss(Entity e) {
        net.minecraft.world.entity.EntityType<?> type = e.getType();
        return type.is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES)
                || e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
                || e instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || type == com.pelnovex.binding.endoftimes.kin.VoidkinEntities.PENDULUM.get()
                || type == com.pelnovex.binding.outer.OuterEntities.HOUND.get()
                || type == com.pelnovex.binding.viscera.horrors.HorrorEntities.AMALGAM.get();
    }

    /**
     * Checks the UUID only, not the level.
     */
    public static boolean held(Entity e) { return HELD.containsKey(e.getUUID()); }

    /** Hold a creature in stillness for {@code ticks}; false when it cannot be caught or is already held. */
    public static boolean hold(ServerLevel level, Mob m, ServerPlayer by, int ticks, float harder, float blow) {
        if (!canHold(m) || held(m)) return false;
        // Example: game time 1000 and ticks 100 give until 1100; release comes on the first server
        // tick at or after 1100.
        long until = level.getGameTime() + ticks;
        // Seeding lastAt and lastBlow with the blow that caused the hold means a follow-up within
        // FLINCH ticks adds only what exceeds it.
        HELD.put(m.getUUID(), new Hold(level.dimension(), until, harder, by.getUUID(), level.getGameTime(), blow));
        m.getPersistentData().putLong(TAG, until);
        // With AI off the mob would keep any target, path, item use and velocity already started,
        // so each is cleared here; hurtMarked pushes the zeroed velocity to clients.
        m.setNoAi(true);
        m.setTarget(null);
        m.getNavigation().stop();
        m.stopUsingItem();
        m.setDeltaMovement(Vec3.ZERO);
        m.hurtMarked = true;
        // A creeper already swelling would keep its fuse with AI off; set it to deflate.
        if (m instanceof net.minecraft.world.entity.monster.Creeper c) c.setSwellDir(-1);

        // The moment of the hold: a ring of stillness.
        double cx = m.getX(), cy = m.getY() + m.getBbHeight() * 0.5, cz = m.getZ();
        // Radius is at least 0.7: a mob 0.6 wide gives 0.54, raised to 0.7.
        double r = Math.max(0.7, m.getBbWidth() * 0.9);
        // 24 points at 15° steps.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI * 2 / 24;
            level.sendParticles(new DustParticleOptions(STILL_GOLD, 0.9f),
                    cx + Math.cos(a) * r, cy, cz + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        level.playSound(null, cx, cy, cz, CrownSounds.STILL.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    /** Damage to a held creature is cancelled and gathered for the release. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        Hold hold = HELD.get(event.getEntity().getUUID());
        // The map is static, so on an integrated server the client side would see it as well; only
        // the server gathers.
        if (hold == null || event.getEntity().level().isClientSide()) return;
        DamageSource source = event.getSource();
        // A blow that bypasses invulnerability releases the creature and goes through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) { let(event.getEntity() instanceof Mob mm ? mm : null, hold, false); return; }
        // Negative amounts count as zero.
        float blow = Math.max(0, event.getAmount());
        long now = event.getEntity().level().getGameTime();
        // Within the flinch window only the amount above the last blow is added, like vanilla
        // i-frames; a blow after the window (or one that bypasses cooldown) is added in full.
        if (now - hold.lastAt < Held.FLINCH && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (blow > hold.lastBlow) { hold.gathered += blow - hold.lastBlow; hold.lastBlow = blow; }
        } else {
            hold.gathered += blow;
            hold.lastAt = now;
            hold.lastBlow = blow;
        }
        // Kept as the fallback source when the holder is offline at release.
        hold.last = source;
        event.setCanceled(true);
        if (event.getEntity().level() instanceof ServerLevel l) {
            l.sendParticles(new DustParticleOptions(STILL_GREY, 0.7f),
                    event.getEntity().getX(), event.getEntity().getY() + event.getEntity().getBbHeight() * 0.6,
                    event.getEntity().getZ(), 6, 0.25, 0.25, 0.25, 0);
            l.sendParticles(ParticleTypes.CRIT, event.getEntity().getX(),
                    event.getEntity().getY() + event.getEntity().getBbHeight() * 0.6, event.getEntity().getZ(),
                    3, 0.2, 0.2, 0.2, 0);
        }
    }

    /** Release on expiry; keep every other held creature still. */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (HELD.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterate over a copy, since let and the removals below change HELD mid-loop.
        for (UUID id : List.copyOf(HELD.keySet())) {
            Hold hold = HELD.get(id);
            if (hold == null) continue;
            ServerLevel level = server.getLevel(hold.level);
            Entity entity = level == null ? null : level.getEntity(id);
            // An unloaded level or an entity not loaded there drops the hold but leaves its tag
            // and no-AI; onJoin clears those when it loads again.
            if (!(entity instanceof Mob m) || !m.isAlive()) { HELD.remove(id); continue; }
            if (level.getGameTime() >= hold.until) { let(m, hold, true); continue; }
            m.setTarget(null);
            m.setDeltaMovement(Vec3.ZERO);
            if (m instanceof net.minecraft.world.entity.monster.Creeper c) c.setSwellDir(-1); // no hiss, no fuse under stillness
            // Offsetting by entity id staggers the once-every-5-ticks motes so held mobs do not
            // all puff on the same tick.
            if ((level.getGameTime() + m.getId()) % 5 == 0)
                level.sendParticles(new DustParticleOptions(STILL_GOLD, 0.55f), m.getX(),
                        m.getY() + m.getBbHeight() * 0.5, m.getZ(), 2, m.getBbWidth() * 0.6, m.getBbHeight() * 0.4, m.getBbWidth() * 0.6, 0);
        }
    }

    /** Release a creature; when {@code land}, deal the gathered damage scaled by the hold's factor. Does nothing for a null mob. */
    private static void let(@Nullable Mob m, Hold hold, boolean land) {
        if (m == null) return;
        // Removed before hurt below, so onIncomingDamage no longer cancels the landed blow or
        // gathers it again.
        HELD.remove(m.getUUID());
        m.getPersistentData().remove(TAG);
        m.setNoAi(false);
        if (m.level() instanceof ServerLevel l) {
            l.playSound(null, m.getX(), m.getY(), m.getZ(), CrownSounds.STILL_RELEASE.get(),
                    SoundSource.PLAYERS, 1.0f, hold.gathered > 0 ? 0.9f : 1.2f);
            l.sendParticles(ParticleTypes.END_ROD, m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(),
                    10, 0.3, 0.3, 0.3, 0.08);
            if (land && hold.gathered > 0) {
                ServerPlayer by = l.getServer().getPlayerList().getPlayer(hold.by);
                // Holder online: a player attack; otherwise the last gathered source, then magic.
                DamageSource source = by != null ? l.damageSources().playerAttack(by)
                        : (hold.last != null ? hold.last : l.damageSources().magic());
                // Clear i-frames so a recent hit does not cut the landed blow. Example: gathered
                // 12 with harder 1.5 lands 18.
                m.invulnerableTime = 0;
                m.hurt(source, hold.gathered * hold.harder);
                l.sendParticles(ParticleTypes.CRIT, m.getX(), m.getY() + m.getBbHeight() * 0.6, m.getZ(),
                        30, 0.35, 0.4, 0.35, 0.4);
                l.sendParticles(new DustParticleOptions(STILL_GOLD, 1.2f), m.getX(),
                        m.getY() + m.getBbHeight() * 0.6, m.getZ(), 16, 0.4, 0.4, 0.4, 0);
            }
        }
    }

    /** A mob that joins with the held tag but without a matching hold in this level is released. */
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob m)) return;
        if (!m.getPersistentData().contains(TAG)) return;
        Hold hold = HELD.get(m.getUUID());
        // The same UUID held in this dimension keeps its hold; a mob that changed level or
        // outlived a restart is freed.
        if (hold != null && hold.level == event.getLevel().dimension()) return; // still held in this level
        HELD.remove(m.getUUID());
        m.getPersistentData().remove(TAG);
        m.setNoAi(false);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) { HELD.clear(); }

    public static int count() { return HELD.size(); }
}
