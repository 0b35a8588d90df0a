package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpsepower.Power;
import com.pelnovex.binding.disguise.WornCorpses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Sleepless Skin: a worn corpse whose power throws a fan of needles after a short windup,
 * and which gives its wearer a little extra step height.
 * <p>
 * The throw gesture is sent to the wearer and to everyone tracking them so clients can animate
 * it; the needles themselves are spawned on the server once the windup has passed.
 */
public final class SleeplessSkin {

    private SleeplessSkin() {
    }

    /** Ticks between the call and the throw. */
    public static final int WINDUP = 5;

    /** How many needles, how far apart they fan (degrees), and how fast they fly. */
    private static final int FAN = 3;
    private static final float SPREAD = 7.0f;
    private static final float SPEED = 2.2f;
    public static final float HARM = 4.0f;

    public static final int PINS = 20;

    /** Id of the step-height modifier given while worn. */
    private static final ResourceLocation STEP =
            ResourceLocation.fromNamespaceAndPath("binding", "sleepless_skin_step");

    /** A gesture mid-gather: who, and when the fan flies. */
    private record Pending(UUID player, long due) {
    }

    /**
     * One entry per call; calling again before a throw queues a second fan. Only tick and clear
     * remove entries.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    public static boolean worn(Player player) {
        // False when the worn item carries no corpse data, or carries a corpse of another type.
        CorpseData data = CorpseItems.data(WornCorpses.worn(player));
        return data != null && data.type() == SleeplessEntities.SLEEPLESS.get();
    }

    /**
     * The wearer gathers it. Plays the call for everyone near, tells the clients to animate the
     * throw, and queues the fan to fly after the windup.
     */
    public static Power.Result needleFan(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY() + 1.6, player.getZ(),
                SleeplessSounds.THROW_TELL.get(), SoundSource.PLAYERS, 1.0f, 1.15f);
        // The 12 is how long clients animate the throw and is not tied to WINDUP; changing one
        // leaves the other as it was.
        SleeplessSkinPayload call = new SleeplessSkinPayload(player.getId(), 12);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, call);
        // The due tick comes from the player's level, but tick compares it against the overworld
        // clock, so this assumes both keep the same game time.
        PENDING.add(new Pending(player.getUUID(), level.getGameTime() + WINDUP));
        return Power.Result.lasting(WINDUP);
    }

    static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.due() > now) {
                continue;
            }
            // Removed before the checks below, so a throw that cannot happen is dropped and never
            // retried.
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(p.player());
            // A wearer who logged out, died, turned spectator or took the skin off during the
            // windup gets no fan.
            if (player == null || !player.isAlive() || player.isSpectator() || !worn(player)) {
                continue;
            }
            fan(player);
        }
        // Drop anything due implausibly far ahead of now, which no windup would ever produce.
        PENDING.removeIf(entry -> entry.due() > now + 40);
    }

    private static void fan(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        for (int i = 0; i < FAN; i++) {
            // Centres the fan on the look: with FAN 3 and SPREAD 7 the turns are -7, 0 and +7
            // degrees. yRot turns only about the vertical axis, so every needle keeps the look's
            // pitch.
            float turn = ((float) i - (FAN - 1) / 2.0f) * SPREAD;
            Vec3 dir = look.yRot(turn * Mth.DEG_TO_RAD);
            // Each needle starts 0.4 blocks out along its own direction and 0.15 below the eyes.
            SleeplessNeedle needle = new SleeplessNeedle(level, player,
                    eye.add(dir.scale(0.4)).add(0, -0.15, 0));
            needle.shoot(dir.x, dir.y, dir.z, SPEED, 0.5f);
            level.addFreshEntity(needle);
        }
        level.playSound(null, player.getX(), player.getY() + 1.6, player.getZ(),
                SleeplessSounds.THROW.get(), SoundSource.PLAYERS, 1.2f, 1.1f);
        level.sendParticles(ParticleTypes.CRIT, eye.x + look.x, eye.y + look.y - 0.2, eye.z + look.z,
                6, 0.2, 0.2, 0.2, 0.05);
    }

    static void clear() {
        PENDING.clear();
    }

    /**
     * Adds the step-height modifier while worn and takes it back off when it isn't; other
     * modifiers on the attribute are left alone.
     */
    static void step(ServerPlayer player, boolean worn) {
        var step = player.getAttribute(Attributes.STEP_HEIGHT);
        if (step == null) {
            return;
        }
        // Checked first because the same id cannot be added twice. The modifier is transient and
        // is not saved, so this has to run again after a reload.
        var has = step.getModifier(STEP);
        if (worn && has == null) {
            step.addTransientModifier(new AttributeModifier(STEP, 0.5, AttributeModifier.Operation.ADD_VALUE));
        } else if (!worn && has != null) {
            step.removeModifier(STEP);
        }
    }
}
