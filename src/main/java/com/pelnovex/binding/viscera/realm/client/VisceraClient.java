package com.pelnovex.binding.viscera.realm.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.viscera.realm.RealmParticles;
import com.pelnovex.binding.viscera.realm.atmosphere.AtmosphereSounds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of the Viscera: the breathing spherical fog bubble and its colour, the fog pass
 * rendered through {@link VisceraFog}, the heartbeat and groan sounds, the hand, and drifting motes.
 */
public final class VisceraClient {
    private VisceraClient() {}

    private static final RandomSource RANDOM = RandomSource.create();

    /** One full inhale-exhale, in seconds. The fog swell and the fog colour share it. */
    private static final float BREATH = 9.0F;

    /**
     * True once a tick has run in the Viscera. Lets the reset on leaving happen once, on the first
     * tick outside, not every tick.
     */
    private static boolean wasHere;

    private static boolean inViscera() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension() == ModDimensions.VISCERA;
    }

    /** Ours unless the camera is in a fluid or the viewer is blinded or in darkness. */
    private static boolean ours(Camera camera) {
        if (camera.getFluidInCamera() != FogType.NONE || !camera.getBlockAtCamera().getFluidState().isEmpty()) {
            return false;
        }
        return !(camera.getEntity() instanceof LivingEntity living)
                || (!living.hasEffect(MobEffects.BLINDNESS) && !living.hasEffect(MobEffects.DARKNESS));
    }

    /** Level time in seconds (whole ticks plus partial). */
    static double seconds(ClientLevel level, double partialTick) {
        return (level.getGameTime() + partialTick) / 20.0;
    }

    // --- The bubble -------------------------------------------------------

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!inViscera() || !ours(event.getCamera())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Wrapping before the float cast keeps fractional seconds precise as game time grows. 7200
        // s is exactly 800 breaths of 9 s, so the breathing sine has no jump at the wrap.
        float t = (float) (seconds(mc.level, event.getPartialTick()) % 7200.0);

        // Clamp the far plane to what the client can actually render.
        float far = Math.min(event.getFarPlaneDistance(), mc.gameRenderer.getRenderDistance() * 0.92F);

        // Breathing on the BREATH period; `beat()` pulls the bubble in a little on each heartbeat.
        far *= 1.0F + 0.03F * Mth.sin(t * Mth.TWO_PI / BREATH) - 0.03F * VisceraPulse.beat();

        // SPHERE measures from the camera. The near plane is a fixed fraction of `far`, so it
        // always sits inside it.
        event.setNearPlaneDistance(event.getMode() == FogRenderer.FogMode.FOG_SKY ? 0.0F : far * 0.35F);
        event.setFarPlaneDistance(far);
        event.setFogShape(FogShape.SPHERE);
        // NeoForge applies the changed planes and shape only when the event is cancelled.
        event.setCanceled(true);
    }

    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!inViscera() || !ours(event.getCamera())) {
            return;
        }
        float t = (float) (seconds(Minecraft.getInstance().level, event.getPartialTick()) % 7200.0);
        // With beat() at 0 the colour scales between 0.88 and 1.0 over a breath. Each heartbeat
        // brightens it by up to a quarter of its value at beat() 1.
        float flicker = (0.94F + 0.06F * Mth.sin(t * Mth.TWO_PI / BREATH)) * (1.0F + 0.25F * VisceraPulse.beat());
        event.setRed((float) VisceraEffects.HAZE.x * flicker);
        event.setGreen((float) VisceraEffects.HAZE.y * flicker);
        event.setBlue((float) VisceraEffects.HAZE.z * flicker);
    }

    // --- The fog pass, after weather --------------------------------------

    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER
                && inViscera() && ours(event.getCamera())) {
            VisceraFog.render(event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    // --- Command ----------------------------------------------------------

    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("viscerasky")
                .then(Commands.literal("hand").executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (!inViscera() || mc.player == null) {
                        ctx.getSource().sendFailure(Component.literal("Only in the Viscera."));
                        return 0;
                    }
                    float t = (float) (seconds(mc.level, 0.0) % 7200.0);
                    VisceraSky.callHand(t, mc.player.getYRot() + 90.0F);
                    play(mc, AtmosphereSounds.VAULT_GROAN.get(), 0.9F, 0.95F);
                    return 1;
                })));
    }

    // --- Per-tick: the pulse, the hand, the fog, the motes ----------------

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (!inViscera()) {
            if (wasHere) {
                wasHere = false;
                // Clears the pulse and the fog so a later visit starts fresh rather than resuming
                // old state.
                VisceraPulse.reset();
                VisceraFog.clear();
                soundedBeat = -1L;
            }
            return;
        }
        // Skipping paused ticks keeps the pulse, the hand timing and the fog state from advancing
        // while the game is paused.
        if (player == null || mc.level == null || mc.isPaused()) {
            return;
        }
        wasHere = true;
        double now = seconds(mc.level, 0.0);
        VisceraPulse.advance(now);
        heartbeat(mc, player);
        float t = (float) (now % 7200.0);
        hand(mc, t);
        VisceraFog.tick(mc.level, player.getEyePosition());
        motes(mc, player);
    }

    // --- The heart: soft at rest, louder as it races ----------------------

    private static long soundedBeat = -1L;

    private static void heartbeat(Minecraft mc, Player player) {
        // Each beat sounds once, when the next one is close enough.
        long due = VisceraPulse.beats() + 1;
        if (soundedBeat == due || VisceraPulse.untilNext() > 0.1F) {
            return;
        }
        soundedBeat = due;
        if (player.isCrouching()) {
            return;
        }
        // build 0 gives volume 0.55 and pitch 0.94–0.98. build 1 gives volume 0.8 and pitch
        // 1.06–1.10.
        float build = Mth.clamp(VisceraPulse.racing(), 0.0F, 1.0F);
        // Quiet at rest, louder and higher when racing, with a little pitch jitter.
        play(mc, AtmosphereSounds.HEARTBEAT.get(),
                0.55F + 0.25F * build, 0.94F + 0.12F * build + RANDOM.nextFloat() * 0.04F);
    }

    // --- The hand ---------------------------------------------------------

    private static long groanedHand = Long.MIN_VALUE;

    private static void hand(Minecraft mc, float t) {
        // Time is cut into 190 s windows, and each window has at most one hand start. A NaN start
        // means no hand in that window.
        long win = (long) Math.floor(t / VisceraSky.HAND_EVERY);
        float start = VisceraSky.handStart(win);
        // The 1 s span covers about 20 ticks, so a tick always lands in it. groanedHand keeps the
        // groan to once per window.
        if (!Float.isNaN(start) && t >= start && t < start + 1.0F && groanedHand != win) {
            groanedHand = win;
            play(mc, AtmosphereSounds.VAULT_GROAN.get(), 0.9F, 0.9F + RANDOM.nextFloat() * 0.15F);
        }
        // While the hand is well in view, the heart is excited.
        if (VisceraSky.handNow(t) > 0.3F) {
            VisceraPulse.excite(0.6F);
        }
    }

    private static void play(Minecraft mc, SoundEvent sound, float volume, float pitch) {
        // Attenuation NONE with relative coordinates at the origin plays the sound at the
        // listener, wherever the player stands.
        mc.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), SoundSource.AMBIENT,
                volume, pitch, RANDOM, false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }

    // --- The motes --------------------------------------------------------

    /** Drifting motes around the player, and rising ones below; each is added only into open air. */
    private static void motes(Minecraft mc, Player player) {
        // About 11 tries a second. Motes spread ±14 blocks horizontally and from 6.6 below to 5.4
        // above eye height.
        if (RANDOM.nextFloat() < 0.55F) {
            double x = player.getX() + (RANDOM.nextDouble() - 0.5) * 28.0;
            double y = player.getEyeY() + (RANDOM.nextDouble() - 0.55) * 12.0;
            double z = player.getZ() + (RANDOM.nextDouble() - 0.5) * 28.0;
            if (mc.level.getBlockState(BlockPos.containing(x, y, z)).isAir()) {
                mc.level.addParticle(RealmParticles.VISCERA_MOTE.get(), x, y, z, 0.0, 0.0, 0.0);
            }
        }
        // Motes below the player drift upward.
        if (RANDOM.nextFloat() < 0.35F) {
            double x = player.getX() + (RANDOM.nextDouble() - 0.5) * 40.0;
            // 8 to 32 blocks below the eyes, ±20 horizontally.
            double y = player.getEyeY() - 8.0 - RANDOM.nextDouble() * 24.0;
            double z = player.getZ() + (RANDOM.nextDouble() - 0.5) * 40.0;
            BlockPos at = BlockPos.containing(x, y, z);
            // Needs air four blocks up as well, so a mote has room to rise before it meets a
            // block.
            if (mc.level.getBlockState(at).isAir() && mc.level.getBlockState(at.above(4)).isAir()) {
                mc.level.addParticle(RealmParticles.VISCERA_MOTE.get(), x, y, z,
                        0.0, 0.012 + RANDOM.nextDouble() * 0.01, 0.0);
            }
        }
    }
}
