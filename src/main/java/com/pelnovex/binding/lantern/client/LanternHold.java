package com.pelnovex.binding.lantern.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * How the Lantern of Hope is held: the arm pose in third person, where the
 * lantern sits in the hand, and the first-person placement of lantern and arm.
 */
public final class LanternHold {
    private LanternHold() {
    }

    /** Base arm pitch and inward yaw, for both hands and for one. */
    public static final float BOTH_FORWARD = -0.6F;
    public static final float BOTH_IN = 0.34F;
    public static final float ONE_FORWARD = -1.05F;
    public static final float ONE_IN = 0.12F;

    /** Share of the head angle carried into the arms, so they follow where you look. */
    public static final float FOLLOW_PITCH = 0.35F;
    public static final float FOLLOW_YAW = 0.3F;
    /** How far a swing lifts the lantern arm, in radians. */
    public static final float SWING_LIFT = 0.22F;

    public static final float REST = 1.5F;

    /** Third-person scale of the lantern in the hand. */
    public static final float THIRD_SCALE = 0.58F;

    /** First person, both hands: lantern seat, scale, hand position. */
    public static final float FP_X = 0.0F;
    public static final float FP_Y = -0.42F;
    public static final float FP_Z = -0.78F;
    public static final float FP_SCALE = 0.47F;
    public static final float FP_HAND_X = 0.15F;
    public static final float FP_HAND_Y = -0.42F;
    public static final float FP_HAND_Z = -0.77F;
    /** Where the arm reaches from toward the hand. */
    public static final float FP_FROM_X = 0.6F;
    public static final float FP_FROM_Y = -0.95F;
    public static final float FP_FROM_Z = -0.45F;
    /** Roll of the arm about its length. */
    public static final float FP_ROLL = -1.3F;

    /** First person, one hand: the same set of values. */
    public static final float FP1_X = 0.4F;
    public static final float FP1_Y = -0.12F;
    public static final float FP1_Z = -0.85F;
    public static final float FP1_SCALE = 0.42F;
    public static final float FP1_HAND_X = 0.41F;
    public static final float FP1_HAND_Y = -0.09F;
    public static final float FP1_FROM_X = 0.95F;
    public static final float FP1_FROM_Y = -0.75F;
    public static final float FP1_FROM_Z = -0.45F;
    public static final float FP1_ROLL = 0F;

    /**
     * RIGHT and LEFT name the physical arm, not the hand. BOTH means the lantern is in the main
     * hand with an empty off hand.
     */
    public enum Hold {
        NONE, BOTH, RIGHT, LEFT;

        public boolean held() {
            return this != NONE;
        }
    }

    /** How a living entity holds the lantern, and in which arm. */
    public static Hold hold(LivingEntity entity) {
        boolean main = isLantern(entity.getMainHandItem());
        boolean off = isLantern(entity.getOffhandItem());
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        // The main hand wins. A lantern there with anything in the off hand, even a second
        // lantern, is held in one hand.
        if (main && entity.getOffhandItem().isEmpty()) {
            return Hold.BOTH;
        }
        if (main) {
            return right ? Hold.RIGHT : Hold.LEFT;
        }
        // An off-hand lantern sits in the arm opposite the main arm.
        if (off) {
            return right ? Hold.LEFT : Hold.RIGHT;
        }
        return Hold.NONE;
    }

    public static boolean isLantern(ItemStack stack) {
        return stack.is(ModItems.LANTERN_OF_HOPE.get());
    }

    /** True when the carry pose applies: a player, upright, not gliding or
     *  sleeping, and neither arm busy with a two-handed pose. */
    public static boolean posing(HumanoidModel<?> model, LivingEntity entity) {
        // Only players take this pose; other humanoids keep their own.
        return entity instanceof Player
                && model.swimAmount <= 0F
                && !entity.isFallFlying()
                && !entity.isSleeping()
                && !model.leftArmPose.isTwoHanded()
                && !model.rightArmPose.isTwoHanded();
    }

    /**
     * Apply the carry pose to a humanoid model's arms. The arms are set to the
     * carry angles; a swing lifts the swinging arm, or both arms when the
     * lantern is held in both hands.
     */
    public static void poseArms(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!posing(model, entity)) {
            return;
        }
        Hold hold = hold(entity);
        if (!hold.held()) {
            return;
        }
        float[] angles = armAngles(hold, model.head.xRot, model.head.yRot, model.crouching, ageInTicks);

        HumanoidArm swinging = null;
        float lift = 0F;
        // attackTime is above zero only while a swing plays.
        if (model.attackTime > 0F) {
            // The arm the swing belongs to.
            swinging = entity.swingingArm == InteractionHand.OFF_HAND
                    ? entity.getMainArm().getOpposite() : entity.getMainArm();
            // Rises fast and falls slowly. At attackTime 0.25, sqrt gives 0.5 and sin(π/2) gives
            // the full 0.22. It is back to 0 at 1.
            lift = Mth.sin(Mth.sqrt(model.attackTime) * Mth.PI) * SWING_LIFT;
            if (hold == Hold.BOTH) {
                // Keep body and shoulders square while both hands swing.
                model.body.yRot = 0F;
                // Shoulder pivots at x ±5, z 0, the offsets handPoint adds when it centres the
                // lantern between the hands.
                model.rightArm.x = -5F;
                model.rightArm.z = 0F;
                model.leftArm.x = 5F;
                model.leftArm.z = 0F;
            }
        }

        // Subtracting lifts the arm, since a more negative xRot raises it forward. Held in both
        // hands, both arms lift on any swing.
        if (hold == Hold.BOTH || hold == Hold.RIGHT) {
            set(model.rightArm, angles[0] - (hold == Hold.BOTH || swinging == HumanoidArm.RIGHT ? lift : 0F), angles[1], angles[2]);
        }
        if (hold == Hold.BOTH || hold == Hold.LEFT) {
            set(model.leftArm, angles[3] - (hold == Hold.BOTH || swinging == HumanoidArm.LEFT ? lift : 0F), angles[4], angles[5]);
        }
    }

    /** The arm angles -- right arm x, y, z, then left arm x, y, z -- driven by
     *  the head so the arms follow where you look. */
    public static float[] armAngles(Hold hold, float headPitch, float headYaw, boolean crouching, float ageInTicks) {
        // Head pitch adds at most ±0.315, crouching adds 0.4, and a ±0.02 bob has a period of
        // about 94 ticks (2π / 0.067).
        float lift = Mth.clamp(headPitch, -0.9F, 0.9F) * FOLLOW_PITCH
                + (crouching ? 0.4F : 0F) + Mth.cos(ageInTicks * 0.067F) * 0.02F;
        // At most ±0.18. Both arms take the same turn, so they turn together with the head.
        float turn = Mth.clamp(headYaw, -0.6F, 0.6F) * FOLLOW_YAW;
        if (hold == Hold.BOTH) {
            // Opposite yaw signs turn the two arms toward each other.
            return new float[]{
                    BOTH_FORWARD + lift, -BOTH_IN + turn, 0F,
                    BOTH_FORWARD + lift, BOTH_IN + turn, 0F};
        }
        // Both arms' angles are returned even for one hand; poseArms applies only the holding
        // arm's three.
        return new float[]{
                ONE_FORWARD + lift, -ONE_IN + turn, 0F,
                ONE_FORWARD + lift, ONE_IN + turn, 0F};
    }

    private static void set(ModelPart arm, float x, float y, float z) {
        arm.xRot = x;
        arm.yRot = y;
        arm.zRot = z;
    }

    /** Where the hand of a posed arm lands, in model pixels. */
    public static float[] handPoint(float[] armAngles, boolean left) {
        // k picks the arm's three angles out of the six-value array.
        int k = left ? 3 : 0;
        // A point 10 pixels down the arm, in the arm's own frame, before its rotation.
        Vector3f p = new Vector3f(left ? 1F : -1F, 10F, -2F);
        // Z-Y-X, the order ModelPart applies zRot, yRot and xRot, so the point follows the drawn
        // arm.
        new Quaternionf().rotationZYX(armAngles[k + 2], armAngles[k + 1], armAngles[k]).transform(p);
        // Adds the shoulder offset (±5, 2, 0); its x matches the pivots poseArms sets.
        return new float[]{p.x + (left ? 5F : -5F), p.y + 2F, p.z};
    }

    /**
     * Place the lantern in a held hand. The arm's rotation is undone so the
     * lantern hangs level. Held in both hands, it is moved halfway toward the
     * other hand; in one hand, it follows the given swing instead.
     */
    public static void inHand(PoseStack poseStack, Hold hold, HumanoidArm arm, float[] armAngles,
                              float swingX, float swingZ) {
        boolean left = arm == HumanoidArm.LEFT;
        poseStack.mulPose(Axis.YP.rotationDegrees(-180F));
        poseStack.mulPose(Axis.XP.rotationDegrees(90F));
        int k = left ? 3 : 0;
        // The inverse of the arm's rotation, built in the same order, cancels its tilt so the
        // lantern hangs level in any pose.
        poseStack.mulPose(new Quaternionf().rotationZYX(armAngles[k + 2], armAngles[k + 1], armAngles[k]).invert());
        if (hold == Hold.BOTH) {
            float[] self = handPoint(armAngles, left);
            // Half the gap between the hands, converted from pixels to blocks: hands 10 pixels
            // apart in x move the lantern 0.3125. y also takes a fixed -5.25/56 = -0.09375.
            float[] other = handPoint(armAngles, !left);
            // Centre between the two hands.
            poseStack.translate(
                    (other[0] - self[0]) * 0.5F / 16F,
                    (other[1] - self[1]) * 0.5F / 16F - 5.25F / 56F,
                    (other[2] - self[2]) * 0.5F / 16F);
            // Scaled after the move, so the move stays in unscaled block units.
            poseStack.scale(THIRD_SCALE, THIRD_SCALE, THIRD_SCALE);
        } else {
            poseStack.mulPose(Axis.XP.rotation(swingX));
            poseStack.mulPose(Axis.ZP.rotation(swingZ));
            poseStack.scale(THIRD_SCALE, THIRD_SCALE, THIRD_SCALE);
            // After the scale, so 0.90625 covers 0.90625 × 0.58 ≈ 0.53 block.
            poseStack.translate(0F, 0.90625F, 0F);
        }
    }

    /** First person, both hands: the lantern centred below the view. */
    public static void firstPersonBoth(PoseStack poseStack, float equip, float swing, float sway) {
        // The same swing curve as the third-person lift: it peaks at swing 0.25 and returns to 0
        // at 1.
        float s = Mth.sin(Mth.sqrt(swing) * Mth.PI);
        // equip lowers the lantern 0.9 block per unit. A swing raises it 0.06 and moves it 0.12
        // along -z.
        poseStack.translate(FP_X, FP_Y - equip * 0.9F + s * 0.06F, FP_Z - s * 0.12F);
        poseStack.mulPose(Axis.ZP.rotation(sway));
        poseStack.scale(FP_SCALE, FP_SCALE, FP_SCALE);
        poseStack.mulPose(Axis.XP.rotationDegrees(180F));
    }

    /** First person, both hands: one arm reaching to the lantern. */
    public static void firstPersonArm(PoseStack poseStack, HumanoidArm arm, boolean slim,
                                      float equip, float swing) {
        float f = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float s = Mth.sin(Mth.sqrt(swing) * Mth.PI);
        // The hand takes the same equip and swing offsets as the lantern seat in firstPersonBoth,
        // so it stays on the lantern. The start point only drops with equip.
        reach(poseStack, arm, slim,
                f * FP_HAND_X, FP_HAND_Y - equip * 0.9F + s * 0.06F, FP_HAND_Z - s * 0.12F,
                f * FP_FROM_X, FP_FROM_Y - equip * 0.9F, FP_FROM_Z,
                f * FP_ROLL);
    }

    /** First person, one hand: the arm reaching to the lantern. */
    public static void firstPersonArmOne(PoseStack poseStack, HumanoidArm arm, boolean slim,
                                         float equip, float swing) {
        float f = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float s = Mth.sin(Mth.sqrt(swing) * Mth.PI);
        // Hand z uses FP1_Z and the 0.8 equip rate of firstPersonOne, keeping the hand on the
        // lantern's seat.
        reach(poseStack, arm, slim,
                f * FP1_HAND_X, FP1_HAND_Y - equip * 0.8F + s * 0.06F, FP1_Z - s * 0.12F,
                f * FP1_FROM_X, FP1_FROM_Y - equip * 0.8F, FP1_FROM_Z,
                f * FP1_ROLL);
    }

    /** First person, one hand: the lantern's seat on that side of the view. */
    public static void firstPersonOne(PoseStack poseStack, HumanoidArm arm,
                                      float equip, float swing, float swingX, float swingZ) {
        float f = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float s = Mth.sin(Mth.sqrt(swing) * Mth.PI);
        poseStack.translate(f * FP1_X, FP1_Y - equip * 0.8F + s * 0.06F, FP1_Z - s * 0.12F);
        poseStack.mulPose(Axis.XP.rotation(swingX));
        poseStack.mulPose(Axis.ZP.rotation(swingZ));
        poseStack.scale(FP1_SCALE, FP1_SCALE, FP1_SCALE);
        poseStack.mulPose(Axis.XP.rotationDegrees(180F));
        // After the scale: 0.90625 × 0.42 ≈ 0.38 block.
        poseStack.translate(0F, 0.90625F, 0F);
    }

    /**
     * Pose a first-person arm so it runs from the given start point to the
     * hand point, rolled about its length, then offset to the arm model's
     * own origin.
     */
    private static void reach(PoseStack poseStack, HumanoidArm arm, boolean slim,
                              float hx, float hy, float hz, float tx, float ty, float tz,
                              float roll) {
        // f mirrors every sideways offset and tilt for the left arm.
        float f = arm == HumanoidArm.RIGHT ? 1F : -1F;

        float dx = hx - tx;
        float dy = hy - ty;
        float dz = hz - tz;
        // Hand and start points must differ, since a zero-length direction cannot be normalized.
        Vector3f axis = new Vector3f(dx, dy, dz).normalize();
        // Turns the arm's length, model +y, onto the start-to-hand direction.
        Quaternionf aim = new Quaternionf().rotationTo(0F, 1F, 0F, axis.x, axis.y, axis.z);
        // premul applies the roll after the aim, about the aimed axis itself.
        aim.premul(new Quaternionf().rotationAxis(roll, axis.x, axis.y, axis.z));
        poseStack.translate(hx, hy, hz);
        poseStack.mulPose(aim);
        // Centre the arm's width (slim arms are narrower) and step back along it.
        float middle = -f * (slim ? 0.5F : 1F);
        // The right arm moves 1/16 block along +x, or 0.5/16 when slim; the left arm is mirrored.
        poseStack.translate(-middle / 16F, -0.625F, 0F);
        poseStack.mulPose(Axis.ZP.rotation(-f * 0.1F));
        // 5/16 = 0.3125 block sideways, mirrored by f.
        poseStack.translate(f * 5F / 16F, -0.125F, 0F);
    }

}
