/*
 * Client-side relic state, updated from two tick listeners. The client tick refreshes which sight
 * relics are worn and counts the Eye's gaze charge; the player tick runs the Soles'
 * sneak-triggered hover. Package fields stareTarget, stareTicks, flash and FLASH_TICKS are read by
 * GazeLayer, and gazed and the two sees methods are the entry points other code calls.
 */
package com.pelnovex.binding.relic.client;

import com.pelnovex.binding.relic.EndRelics;
import com.pelnovex.binding.relic.Relic;
import com.pelnovex.binding.relic.RelicHoverPayload;
import com.pelnovex.binding.relic.RelicWear;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side relic logic: Crown and Mask sight, the Eye's gaze charge and the Gatewalker Soles' hover. */
public final class RelicClient {
    private RelicClient() {}

    private static final double HOVER_SINK = -0.04;
    /**
     * Also GazeLayer's divisor, so the flash fades over exactly this many ticks.
     */
    static final int FLASH_TICKS = 14;

    private static boolean crown;
    private static boolean watchful;
    /**
     * Ticks of hover left; zero means not hovering.
     */
    private static int hovering;
    private static boolean wasSneaking;
    /**
     * Game times before which the Soles or the Eye may not trigger again; see rested.
     */
    private static long solesAgain;
    private static long eyeAgain;

    /**
     * Entity id being stared at, or -1 for none.
     */
    static int stareTarget = -1;
    static int stareTicks;
    static int flash;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RelicClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(RelicClient::onPlayerTick);
    }

    private static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // flash counts down before the null check, so the flash still ends with no player or level
        // loaded.
        if (flash > 0) flash--;
        if (player == null || mc.level == null) {
            crown = false;
            watchful = false;
            stareTarget = -1;
            stareTicks = 0;
            return;
        }
        Map<Relic, ItemStack> worn = RelicWear.worn(player);
        crown = worn.containsKey(Relic.EYELESS_CROWN);
        watchful = worn.containsKey(Relic.WATCHFUL_MASK);

        /* Gaze charge: counts ticks spent looking at the same target, and stops while the game is
           paused. Looking at a different target starts over. */
        ItemStack eye = worn.get(Relic.EYE_OF_THE_COLOSSUS);
        long now      = mc.level.getGameTime();
        // With no Eye, an Eye still resting, a paused game or no gaze target, target is null and
        // the charge drops back to zero.
        LivingEntity target = eye != null && RelicClient.rested(eyeAgain, now, 200)
                && EndRelics.ready(eye, now) && !mc.isPaused()
                ? EndRelics.gazeTarget(player) : null;
        if (target == null)               { stareTarget = -1; stareTicks = 0; }
        else if (target.getId() != stareTarget) { stareTarget = target.getId(); stareTicks = 1; }
        else stareTicks = Math.min(stareTicks + 1, 30);
    }

    private static void onPlayerTick(PlayerTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own tick drives the hover.
        if (e.getEntity() != mc.player || mc.level == null) return;
        LocalPlayer player  = mc.player;
        boolean sneaking    = player.isShiftKeyDown();
        ItemStack soles  = RelicWear.stack(player, Relic.GATEWALKER_SOLES);
        boolean aloft       = !player.onGround() && !player.isInWater() && !player.isInLava()
                && !player.onClimbable() && !player.isPassenger() && !player.getAbilities().flying
                && !player.isFallFlying() && !player.isSpectator();

        long now = mc.level.getGameTime();
        // An active hover keeps going only while the Soles stay worn, sneak is held and the player
        // stays airborne; losing any of these ends it at once.
        if (hovering > 0) {
            if (soles != null && sneaking && aloft) {
                hovering--;
                stand(player);
            } else {
                hovering = 0;
            }
        } else if (soles != null && sneaking && !wasSneaking && aloft
                && rested(solesAgain, now, 160) && EndRelics.ready(soles, now)) {
            hovering   = 40;
            // The 40 hover ticks plus 120 of rest, so a hover can start again 160 ticks after the
            // last one began.
            solesAgain = now + 40 + 120;
            PacketDistributor.sendToServer(new RelicHoverPayload());
            stand(player);
        }
        // Updated every local tick, hovering or not, so the press edge is seen correctly.
        wasSneaking = sneaking;
    }

    /**
     * Marks the player on the ground and clears the fall distance, then holds the vertical motion at a
     * slow sink. Jumping ends the hover.
     */
    private static void stand(LocalPlayer p) {
        p.setOnGround(true);
        p.resetFallDistance();
        // Clearing hovering here ends the hover; a new one needs a fresh sneak press and the rest
        // time to pass.
        if (p.input.jumping) {
            hovering = 0;
        } else {
            Vec3 m = p.getDeltaMovement();
            p.setDeltaMovement(m.x, HOVER_SINK, m.z);
        }
    }

    private static boolean rested(long again, long now, int rest) {
        // A deadline further ahead than the rest length counts as passed; e.g. again 1000 with
        // rest 160 blocks at now 900 but not at now 500, so a deadline left from a later game time
        // can't block.
        return now >= again || again - now > rest;
    }

    /** Rearms the eye's rest and plays the flash after the gaze fires. */
    public static void gazed() {
        Minecraft mc = Minecraft.getInstance();
        flash = FLASH_TICKS;
        stareTarget = -1;
        stareTicks  = 0;
        // Rearms the 200-tick rest that onClientTick checks with rested(eyeAgain, now, 200).
        if (mc.level != null) eyeAgain = mc.level.getGameTime() + 200;
    }

    /** Whether the Crown reveals this entity. */
    public static boolean crownSees(Entity e) {
        if (!crown || !(e instanceof LivingEntity) || !e.isAlive() || e instanceof ArmorStand) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        // Compares squared distance, so the Crown reaches 32 blocks without a square root.
        return player != null && e != player && player.distanceToSqr(e) < 32 * 32;
    }

    /** Whether the Watchful Mask reveals this invisible entity. */
    public static boolean watchfulSees(Entity e) {
        if (!watchful || !e.isInvisible() || !e.isAlive()) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        // The Mask's reach is 16 blocks, half the Crown's.
        return player != null && e != player && player.distanceToSqr(e) < 16 * 16;
    }
}
