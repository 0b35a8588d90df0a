package com.pelnovex.binding.corpsepower.client;

import com.pelnovex.binding.corpsepower.PowerSounds;
import com.pelnovex.binding.corpsepower.PowerSyncPayload;
import com.pelnovex.binding.disguise.WornCorpses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/** Client-side power state: the rest and active timers from each server sync,
 *  counted down locally, plus the fanfare timer for the moment a power comes back.
 *  Ticked from the client tick event. */
public final class PowersClient {

    /**
     * Counts only unpaused client ticks while a level is loaded. It is only ever compared with end
     * ticks built from itself, never with server time.
     */
    private static int ticks;
    /** Local tick at which the rest finishes. */
    private static int restEnd;
    private static int restTotal;
    private static boolean resting;

    /** Local tick at which the active window closes. */
    private static int activeEnd;
    private static int activeTotal;
    private static String active = "";

    /** Local tick the rest last finished, for the ready fanfare. */
    private static int readyAt = -1000;
    /** Local tick an Echo ring last spread. */
    private static int echoAt = -1000;
    private static final int ECHO_RING_TICKS = 14;
    private static final double ECHO_RANGE = 32.0;

    /** The power key's display name. */
    private static final Component KEY_NAME = Component.keybind("key.binding.corpse_power");
    private static final String POWER_KEY = "key.binding.corpse_power";

    private PowersClient() {}

    public static void sync(PowerSyncPayload packet) {
        // The server sends time remaining; this turns it into a local end tick. With ticks 500 and
        // cooldown 100, restEnd is 600.
        restEnd = ticks + packet.cooldown();
        // Kept at least 1 because rest() divides by it.
        restTotal = Math.max(1, packet.cooldownTotal());
        resting = packet.cooldown() > 0;
        // Worked out before active is overwritten, so active("echo") still shows the old state;
        // the ring spreads only when Echo newly opens, not on each resync.
        boolean echoOpened = "echo".equals(packet.power()) && packet.active() > 0 && !active("echo");
        activeEnd = ticks + packet.active();
        activeTotal = Math.max(1, packet.activeTotal());
        active = packet.power();
        if (echoOpened) {
            echoAt = ticks;
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Ticks do not advance while paused or with no level, so every timer freezes rather than
        // running out.
        if (mc.isPaused() || mc.level == null) {
            return;
        }
        ticks++;
        var p = mc.player;
        if (resting && ticks >= restEnd) {
            resting = false;
            readyAt = ticks;
            // readyAt is set either way; the sound plays only while a corpse is worn.
            if (p != null && WornCorpses.isWearing(p)) {
                mc.getSoundManager().play(SimpleSoundInstance
                        .forUI(PowerSounds.READY.get(), 1f, 0.9f));
            }
        }
        if (p != null && ticks - echoAt < ECHO_RING_TICKS) {
            echoRing(mc, p, ticks - echoAt);
        }
    }

    /** The Echo's ring, widening each tick: client-side particles only, so the ring
     *  is seen by the caster alone. */
    private static void echoRing(Minecraft mc, LocalPlayer p, int age) {
        // The radius grows 2.2 blocks a tick, reaching 30.1 at age 13, just inside ECHO_RANGE;
        // points grow from 16 to 29.
        double r = 1.5 + age * 2.2;
        int points = 16 + age;
        double y = p.getEyeY() - 0.3 + Mth.sin(age * 0.7f) * 0.2;
        for (int i = 0; i < points; i++) {
            // Odd ages shift every point by half a step, so rings on alternate ticks interleave.
            double a = Math.PI * 2 * (i + (age % 2) * 0.5) / points;
            mc.level.addParticle(ParticleTypes.WAX_OFF,
                    p.getX() + Math.cos(a) * r, y, p.getZ() + Math.sin(a) * r, 0, 0, 0);
        }
    }

    /** A stale timer from the old world must not tick down on a new one. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PowersHud.reset();
        // ticks itself is not reset. activeEnd and restEnd at 0 are already behind it, and the
        // -1000 markers keep the fanfare and ring from firing.
        resting = false;
        activeEnd = 0;
        restEnd = 0;
        active = "";
        readyAt = -1000;
        echoAt = -1000;
    }

    /** While Hush is active, sounds made by the local player play at a quarter volume. */
    public static void onSound(PlayLevelSoundEvent.AtEntity event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getLevel().isClientSide && event.getEntity() == mc.player && active("hush")) {
            // Scales the volume already set, so it stacks with other handlers' changes.
            event.setNewVolume(event.getNewVolume() * 0.25f);
        }
    }

    /** While Echo is active, whether a living entity within range is revealed. */
    public static boolean echoReveals(Entity entity) {
        if (!active("echo")) {
            return false;
        }
        var me = Minecraft.getInstance().player;
        return me != null && entity != me
                && entity instanceof LivingEntity living
                && living.isAlive()
                && !(entity instanceof ArmorStand)
                && me.distanceToSqr(entity) < ECHO_RANGE * ECHO_RANGE;
    }

    public static boolean active(String power) {
        // A stale power name never counts once its window has closed.
        return ticks < activeEnd && power.equals(active);
    }

    /** Share of the rest still to run, 1 fresh to 0 ready, smooth across frames. */
    public static float rest(float partial) {
        if (!resting) {
            return 0f;
        }
        // With restTotal 200, 50 ticks left and partial 0.5, this gives 0.2475.
        return Mth.clamp((restEnd - ticks - partial) / restTotal, 0f, 1f);
    }

    /** Whole seconds left on the rest, rounded up; 0 when not resting. */
    public static int restSeconds() {
        // Adding 19 rounds up, so 21 ticks left shows 2. The max keeps 1 showing until the next
        // tick clears resting.
        return resting ? Math.max(1, (restEnd - ticks + 19) / 20) : 0;
    }

    /** Share of the active window still open, drained the same way as the rest. */
    public static float activeLeft(float partial) {
        if (ticks >= activeEnd || active.isEmpty()) {
            return 0f;
        }
        return Mth.clamp((activeEnd - ticks - partial) / activeTotal, 0f, 1f);
    }

    public static int sinceReady() {
        return ticks - readyAt;
    }

    public static int ticks() {
        return ticks;
    }

    public static Component keyName() {
        return KEY_NAME;
    }
}
