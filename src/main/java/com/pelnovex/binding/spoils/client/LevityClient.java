package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.spoils.LevityLeap;
import com.pelnovex.binding.spoils.SpoilsItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/** Client side of the Levity item: propels the player by code while they hold the
 *  rise, turns the release into a dive, cushions the landing, and poses the held item. */
public final class LevityClient {

    private LevityClient() {}

    /** Climbing: code-owned until the player lets go, lands, or the hang runs out. */
    private static boolean rising;

    /** Diving; ends on landing. */
    private static boolean diving;

    /** A flight (clean or cut short) whose landing should be cushioned. */
    private static boolean soft;

    /** Rise: player height where the use began / highest seen. The gap is what
     *  the soft landing gives back. */
    private static double startY, peakY;

    /** Rise: ticks the player has been held at the apex. */
    private static int hung;

    /** Rise: tick count when the use began, for the raise curve. */
    private static float raisedFrom;

    /** The use has started. */
    public static void begin(Player player) {
        rising = true;
        diving = false;
        soft = false;
        // Both heights start at the current Y, so the gain begins at 0.
        peakY = startY = player.getY();
        hung = 0;
        raisedFrom = player.tickCount;
    }

    /** Each held tick: climb while under the clearance and within the rise time, then
     *  hang briefly near the top. */
    public static void rise(Player player, int release) {
        if (!rising) return;

        Vec3 m = player.getDeltaMovement();
        double gained = player.getY() - startY;
        peakY = Math.max(peakY, player.getY());

        // The climb runs only before any hang has begun, below 13 blocks gained, and up to 30
        // ticks of use. Once hung > 0 it never climbs again.
        if (hung == 0 && gained < 13.0 && release <= 30) {
            // The climb is the current upward speed plus 0.22, capped at 0.6, and near the top at
            // half the remaining gap (minimum 0.08). For example, gained 12 caps it at 0.5, and
            // gained 12.9 at 0.08.
            double climb = Math.min(0.6, Math.max(m.y, 0) + 0.22);
            climb = Math.min(climb, Math.max(0.08, (13.0 - gained) * 0.5));
            player.setDeltaMovement(m.x * 0.82, climb, m.z * 0.82);
        } else if (hung < 40) {
            hung++;
            player.setDeltaMovement(m.x * 0.86, -0.04, m.z * 0.86);
        }
        // Clearing fall distance every held tick means only the drop after the rise ends counts.
        player.resetFallDistance();

        // The first four ticks are exempt, so starting on the ground does not end the rise at
        // once.
        if (player.onGround() && release > 4) rising = false; // capped under low ceilings
    }

    /** The use ends. With enough height gained and still airborne, dive along the
     *  look direction; otherwise just cushion the drop. */
    public static void release(Player player) {
        if (!rising) return;
        rising = false;
        peakY = Math.max(peakY, player.getY());

        // Under 2 blocks gained, or already grounded, there is no dive.
        if (peakY - startY < 2.0 || player.onGround()) {
            soft = true; // not high enough: a normal drop, cushioned
            return;
        }

        Vec3 way = LevityLeap.diveWay(player.getLookAngle());
        // The dive moves at 1.9 blocks per tick along the adjusted look direction.
        player.setDeltaMovement(way.scale(1.9));
        diving = true;
    }

    /** The use was interrupted: the fall is real, so the landing is soft. */
    public static void stopped(Player player) {
        // Only an active rise becomes a cushioned fall.
        if (rising) soft = true;
        rising = false;
    }

    /** Clears the dive, rise and cushion states once they no longer apply. */
    static void onTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        // A dive ends on ground, in water, or once the main hand no longer holds Levity.
        if (diving && (player.onGround() || player.isInWater()
                || !player.getMainHandItem().is(SpoilsItems.LEVITY.get()))) diving = false;

        if (rising && (!player.isUsingItem() || !player.getUseItem().is(SpoilsItems.LEVITY.get()))) {
            rising = false;
            soft = true; // the use broke: the descent is real, cushion it
        }

        // The cushion is kept until the player actually touches ground or water, and never cleared
        // mid-rise.
        if (soft && !rising && (player.onGround() || player.isInWater())) soft = false;
    }

    /** A cushioned landing gives back the height the rise gained. A dive takes no fall
     *  damage at all. */
    static void onFall(LivingFallEvent event) {
        // Only the local player's client-side falls are touched.
        if (!event.getEntity().level().isClientSide || event.getEntity() != Minecraft.getInstance().player) return;
        if (diving) {
            event.setCanceled(true);
            return;
        }
        if (!rising && !soft) return;
        // The fall is reduced by the height the rise gained, never below 0. For example, rising 10
        // and falling 14 counts as 4.
        event.setDistance(Math.max(0, event.getDistance() - (float) Math.max(0, peakY - startY)));
    }

    /** Leaving the world clears all flight state. */
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        rising = soft = diving = false;
    }

    /* ── cosmetics ───────────────────────────────────────────────────────────── */

    /** Whether the player is currently using this stack. */
    static boolean raised(Player player, ItemStack stack) {
        return player.isUsingItem() && player.getUseItem() == stack;
    }

    /** The client item extensions: the use pose and the dive pose. */
    static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Spear-throw pose while the item is in use.
            return entity.isUsingItem() && entity.getUseItem() == stack ? HumanoidModel.ArmPose.THROW_SPEAR : null;
        }

        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm side, ItemStack stack,
                float partialTick, float equip, float swing) {
            // The pose applies only to the main-hand stack, matched by equality or identity.
            if (!player.getMainHandItem().equals(stack) && player.getMainHandItem() != stack) return false;
            // The sign mirrors the offsets and roll for the left arm.
            float s = side == HumanoidArm.RIGHT ? 1f : -1f;

            if (raised(player, stack)) {
                // t runs from 0 to 1 over the 4 ticks after the use began.
                float t = Mth.clamp((player.tickCount + partialTick - raisedFrom) / 4f, 0f, 1f);
                t = t * t * (3f - 2f * t); // ease into the pose

                pose.translate(s * Mth.lerp(t, 0.56f, 0.46f), Mth.lerp(t, -0.52f, -0.10f), Mth.lerp(t, -0.72f, -0.85f));
                pose.mulPose(Axis.ZP.rotationDegrees(s * 22f * t));
                pose.mulPose(Axis.XP.rotationDegrees(-10f * t));
                return true;
            }

            if (diving) {
                // Swept back and tucked for the dive.
                pose.translate(s * 0.2f, 0.06f, -0.90f);
                pose.mulPose(Axis.ZP.rotationDegrees(s * 160f));
                pose.mulPose(Axis.XP.rotationDegrees(-40f));
                return true;
            }

            return false;
        }
    };
}
