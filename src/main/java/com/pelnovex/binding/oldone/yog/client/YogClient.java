package com.pelnovex.binding.oldone.yog.client;

import com.pelnovex.binding.oldone.OldOneSounds;
import com.pelnovex.binding.oldone.yog.YogSothothEntity;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of the Yog fight in the end of times: which Yog is nearest,
 * whether a fight is on (with hysteresis between 88 and 104 blocks), and the
 * local pull during its pulling attack.
 */
public final class YogClient {

    private YogClient() {}

    /**
     * A fight switches on only inside 88 blocks.
     */
    private static final double IN = 88.0;
    /** Hysteresis past the switch-on radius. */
    private static final double OUT = 104.0;

    /** The nearest Yog, refreshed every ten ticks or when it is removed. */
    @Nullable
    private static YogSothothEntity near;

    /** Whether a fight is on with the local player close enough. */
    private static boolean inFight;

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.level.dimension() != ModDimensions.END_OF_TIMES) {
            near = null;
            inFight = false;
            return;
        }
        // The nearest Yog is rescanned every ten player ticks, or at once when the cached one has
        // been removed. The search covers a box 160 blocks out from the player.
        if (player.tickCount % 10 == 0 || near != null && near.isRemoved()) {
            List<YogSothothEntity> found = mc.level.getEntitiesOfClass(YogSothothEntity.class,
                player.getBoundingBox().inflate(160.0), e -> !e.isRemoved());
            near = null;
            double best = Double.MAX_VALUE;
            for (YogSothothEntity yog : found) {
                // Squared distance is enough for picking the nearest.
                double d = yog.distanceToSqr(player);
                if (d < best) {
                    best = d;
                    near = yog;
                }
            }
        }
        YogSothothEntity yog = near;
        if (yog == null || yog.isRemoved()) {
            inFight = false;
            return;
        }
        double d = yog.distanceTo(player);
        // Mode 0 counts only after it has been in that mode for 130 ticks; mode 1 counts at once.
        boolean open = yog.mode() == 0 && yog.modeAge(1f) >= 130f
            || yog.mode() == 1;
        // A fight that is already on stays on until 104 blocks. One that is off needs to come
        // inside 88. Between those distances the previous state holds.
        inFight = open && !player.isSpectator()
            && (inFight ? d < OUT : d < IN);
        // The pull is applied whether or not the fight is counted as on.
        pull(player, yog);
    }

    /**
     * Applies the pull of action 5 to the local player between ticks 20 and 120 of
     * the action, within 48 blocks of the core, using the same
     * {@link YogSothothEntity#pull} math as the entity.
     */
    private static void pull(LocalPlayer player, YogSothothEntity yog) {
        if (yog.action() != 5 || player.isSpectator() || player.isCreative()
                || player.getAbilities().flying) return;
        float age = yog.actionAge(1f);
        if (age < 20f || age >= 120f) return;
        Vec3 core = yog.centre(1f);
        // 2304 is 48 squared.
        if (player.distanceToSqr(core) > 2304.0 || YogSothothEntity.ridingCurrent(player))
            return;
        // The local player moves itself, so the pull has to be applied here on the client.
        player.setDeltaMovement(YogSothothEntity.pull(player.getDeltaMovement(),
            yog.pullTo(1f).subtract(player.getBoundingBox().getCenter())));
    }

    /** The nearest live Yog, or null. */
    @Nullable
    public static YogSothothEntity near() {
        // The cache can go stale between ticks, so removal is checked again here.
        return near == null || near.isRemoved() ? null : near;
    }

    /** The fight's theme, or null when no fight is on. */
    @Nullable
    public static SoundEvent music() {
        return inFight ? OldOneSounds.YOG_MUSIC.get() : null;
    }
}
