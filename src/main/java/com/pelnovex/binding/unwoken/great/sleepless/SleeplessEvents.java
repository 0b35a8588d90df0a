package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.relic.RelicWear;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Event hooks: spawner and Skin ticks, the dawn cleanup, the eye's and Skin's effect bans,
 *  pulling pins, and hit logging. */
public final class SleeplessEvents {
    private SleeplessEvents() {}

    /** Logs every hit a player takes; /sleepless log toggles it. */
    public static boolean logHits = false;

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every server tick, spawner first, then the Skin.
        SleeplessSpawner.tick(server);
        SleeplessSkin.tick(server);

        // Dawn is judged by overworld time alone, and only overworld sleepers are cleared.
        ServerLevel overworld = server.overworld();
        // every 200 ticks during the day
        if (overworld.getGameTime() % 200L == 0L && overworld.isDay()) {
            // 200 ticks is every 10 seconds.
            sleepersAtDawn(overworld);
        }
    }

    /** Whether the player is in the realm within 48 blocks horizontally of the centre of the Whorl
     *  copy they stand in, and no higher than Y 126. */
    static boolean inTheRound(Player player) {
        if (!BackOfSky.isRealm(player.level())) {
            return false;
        }
        // A negative copy index means the player stands in no Whorl copy.
        int copy = WhorlLayout.copyAt(player.blockPosition());
        if (copy < 0) {
            return false;
        }
        BlockPos centre = WhorlLayout.centre(copy);
        double dx = player.getX() - (centre.getX() + 0.5);
        double dz = player.getZ() - (centre.getZ() + 0.5);
        // Compares squared distances: 48 * 48 = 2304. The centre is taken at the middle of its
        // block.
        return dx * dx + dz * dz <= 48.0 * 48.0 && player.getY() <= 126.0;
    }

    public static void onApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // This blocks effects being newly applied. Ones already active are stripped in
        // onPlayerTick. The Skin alone bans only drowsiness, and regeneration is banned only by
        // the eye.
        boolean eye = wearsEye(player);
        if (!eye && !SleeplessSkin.worn(player)) {
            return;
        }
        // Eye or Skin refuse drowsiness outside the round; the eye also refuses regeneration.
        if ((event.getEffectInstance().is(Drowsy.EFFECT)
                && !inTheRound(player))
                || (eye && event.getEffectInstance().is(MobEffects.REGENERATION))) {
            // The effect is not applied at all. Drowsiness is still allowed inside the round.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Staggered by entity id, so each player is handled once a second, not all on the same
        // tick.
        if ((player.tickCount + player.getId()) % 20 != 0) {
            return;
        }
        boolean eye = wearsEye(player);
        boolean skin = SleeplessSkin.worn(player);
        // Called before the early return with the worn flag, so it also runs for players not
        // wearing the Skin.
        SleeplessSkin.step(player, skin);
        if (!eye && !skin) {
            return;
        }
        // strip effects that were already on before the eye or Skin was put on
        if (player.hasEffect(Drowsy.EFFECT) && !inTheRound(player)) {
            player.removeEffect(Drowsy.EFFECT);
        }
        if (eye && player.hasEffect(MobEffects.REGENERATION)) {
            player.removeEffect(MobEffects.REGENERATION);
        }
    }

    public static boolean wearsEye(Player player) {
        return RelicWear.wears(player, SleeplessItems.PINNED_EYE.get());
    }

    /** Right-clicking a pinned entity pulls out the pin holding it. */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        if (!(event.getTarget() instanceof LivingEntity pinned)
                || pinned == player || !pinned.hasEffect(SleeplessEffects.PINNED)) {
            return;
        }
        // A pinned player who is drowsy-asleep can't be freed by right-clicking.
        if (pinned instanceof Player sleeper && Drowsy.asleep(sleeper)) {
            return;
        }
        // On the client the pin is not looked up. The interaction is still cancelled as a success.
        if (player.level() instanceof ServerLevel level) {
            var pin = SleeplessPin.through(level, pinned);
            if (pin == null) {
                // The event is not cancelled here, so the normal interaction goes ahead.
                return; // no pin entity holds it
            }
            pin.pull(level, player);
            player.swing(event.getHand(), true);
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /** By day, sleeping Unwoken marked as a Sleepless' sleepers vanish in smoke, unless a Sleepless
     *  is within 64 blocks of them. */
    private static void sleepersAtDawn(ServerLevel level) {
        // Scans every loaded Unwoken in the level on each run.
        List<? extends UnwokenEntity> atBloom = level.getEntities(EntityTypeTest.forClass(UnwokenEntity.class),
                u -> u.isAlive() && u.isAsleep() && u.getPersistentData().getBoolean("binding_sleepless_sleeper"));
        for (UnwokenEntity u : atBloom) {
            // The check box is a cube of half-side 64 around the sleeper.
            if (!level.getEntitiesOfClass(SleeplessEntity.class, u.getBoundingBox().inflate(64)).isEmpty()) {
                continue;
            }
            level.sendParticles(ParticleTypes.WHITE_SMOKE,
                    u.getX(), u.getY(0.5), u.getZ(), 12, 0.25, 0.6, 0.25, 0.01);
            u.discard();
        }
    }

    public static void onDamaged(LivingDamageEvent.Post event) {
        // only logged while /sleepless log is on
        if (logHits && event.getEntity() instanceof Player player) {
            Entity by = event.getSource().getEntity();
            BindingMod.LOGGER.info(
                    "[sleepless] {} took {} ({} before armour) from {} by {} - health {}",
                    player.getGameProfile().getName(),
                    String.format("%.2f", event.getNewDamage()),
                    String.format("%.2f", event.getOriginalDamage()),
                    event.getSource().getMsgId(),
                    by == null ? "-" : by.getType().toShortString(),
                    String.format("%.2f", player.getHealth()));
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops whatever the spawner and Skin hold between ticks.
        SleeplessSpawner.clear();
        SleeplessSkin.clear();
    }
}
