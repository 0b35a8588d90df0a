package com.pelnovex.binding.lantern.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelnovex.binding.item.LanternOfHopeItem;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Item renderer for the lantern: draws the cage and, when lit, the flame and halo,
 * posed per display context. Also draws the first-person hands holding it and keeps
 * a swing spring for each player carrying one.
 */
public class LanternRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Packed light with block and sky light both at 15 (0xF0 = 15 << 4 in each half), so the flame
     * and halo ignore the world's lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private static @Nullable LanternRenderer instance;

    /**
     * The living entity being rendered right now. Set on {@code RenderLivingEvent.Pre}
     * and cleared on {@code Post}; null when the lantern is not drawn on an entity.
     */
    private static @Nullable LivingEntity drawing;

    /** Swing state of each player holding a lantern. */
    private static final java.util.Map<LivingEntity, Swing> SWINGS =
            new java.util.WeakHashMap<>();

    /**
     * A carried lantern's swing: a damped 2D spring driven by the holder's acceleration
     * and turning, plus a lagged tilt that trails the holder's speed.
     */
    static final class Swing {
        private float x, xo, vx;        // swing position, previous position, velocity
        private float z, zo, vz;
        private float trailR, trailRo;  // trailing: sideways speed → right
        private float trailA, trailAo;  // trailing: forward speed → away
        private Vec3 lastMove = Vec3.ZERO;
        /**
         * NaN marks the first tick, so turn starts at 0 instead of a jump measured from yaw 0.
         */
        private float lastYaw = Float.NaN;

        void tick(LivingEntity holder) {
            // Store the previous tick's values before advancing, so the getters below interpolate
            // between the last two ticks.
            xo = x;
            zo = z;
            trailRo = trailR;
            trailAo = trailA;
            float yaw = holder.yBodyRot * Mth.DEG_TO_RAD;
            Vec3 move = holder.position().subtract(holder.xo, holder.yo, holder.zo);
            // lastMove starts at zero, so a holder already moving on its first tick gets its whole
            // movement counted as a one-tick acceleration kick.
            Vec3 accel = move.subtract(lastMove);
            lastMove = move;
            // The body's facing in the horizontal plane...
            double fx = -Mth.sin(yaw);
            double fz = Mth.cos(yaw);
            // ...so the acceleration splits into ahead and sideways parts.
            float ahead = (float) (accel.x * fx + accel.z * fz);
            // Sideways axis is (-fz, fx). At yaw 0 the body faces +z, so this axis is -x.
            float side = (float) (accel.x * -fz + accel.z * fx);
            // Body yaw change since the last tick, wrapped.
            float turn = Float.isNaN(lastYaw) ? 0f
                    : Mth.wrapDegrees((yaw - lastYaw) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            lastYaw = yaw;
            // Damped spring on both axes.
            vx += -x * 0.28f - vx * 0.18f + ahead * 2.2f;
            vz += -z * 0.28f - vz * 0.18f - side * 2.2f + turn * 0.35f;
            // Only the position is clamped to ±0.7; the velocity is not, and the spring term pulls
            // it back.
            x = Mth.clamp(x + vx, -0.7f, 0.7f);
            z = Mth.clamp(z + vz, -0.7f, 0.7f);
            // Tilt eases toward a clamped multiple of the speed.
            float speedAhead = (float) (move.x * fx + move.z * fz);
            float speedSide = (float) (move.x * -fz + move.z * fx);
            // Eases 25% per tick toward the target, which is clamped to ±0.5. Example: speedAhead
            // 0.1 gives a target of -0.25, so trailA goes 0 → -0.0625 → -0.109.
            trailA += (Mth.clamp(-speedAhead * 2.5f, -0.5f, 0.5f) - trailA) * 0.25f;
            trailR += (Mth.clamp(speedSide * 2.5f, -0.5f, 0.5f) - trailR) * 0.25f;
        }

        float x(float atPartialTick) {
            return Mth.lerp(atPartialTick, xo, x);
        }

        float z(float atPartialTick) {
            return Mth.lerp(atPartialTick, zo, z);
        }

        float trailRight(float atPartialTick) {
            return Mth.lerp(atPartialTick, trailRo, trailR);
        }

        float trailAway(float atPartialTick) {
            return Mth.lerp(atPartialTick, trailAo, trailA);
        }
    }

    private @Nullable LanternModel model;

    private LanternRenderer() {
        super(net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                net.minecraft.client.Minecraft.getInstance().getEntityModels());
    }

    public static LanternRenderer get() {
        if (instance == null) {
            instance = new LanternRenderer();
        }
        return instance;
    }

    @Override
    public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager resources) {
        // Dropping the model makes model() rebake the layer on its next use after a resource
        // reload.
        model = null;
    }

    static void reloaded() {
        if (instance != null) {
            // Does nothing if the renderer was never created.
            instance.model = null;
        }
    }

    /**
     * Baked on first use and again after each reload.
     */
    private LanternModel model() {
        if (model == null) {
            model = new LanternModel(net.minecraft.client.Minecraft.getInstance()
                    .getEntityModels().bakeLayer(LanternModel.LAYER));
        }
        return model;
    }

    /**
     * Renders the lantern for the given display context. Third-person hands are posed
     * from the holder's real arm angles via {@code LanternHold}; the other contexts use
     * fixed transforms.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        boolean lit = LanternOfHopeItem.isLit(stack);
        pose.pushPose();
        // Move to the block centre.
        pose.translate(0.5f, 0.5f, 0.5f);
        // Null outside a Pre/Post pair, for example in GUI or dropped-item rendering.
        LivingEntity holder = drawing;
        switch (context) {
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                HumanoidArm side = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                        ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                HumanoidModel<?> body = holder != null ? modelOf(holder) : null;
                float[] angles;
                LanternHold.Hold hold;
                if (body == null) {
                    // No humanoid holder: use the default carried angles for this side.
                    angles = LanternHold.armAngles(LanternHold.Hold.RIGHT, 0f, 0f, false, 0f);
                    hold = side == HumanoidArm.RIGHT
                            ? LanternHold.Hold.RIGHT : LanternHold.Hold.LEFT;
                } else {
                    // Right arm x,y,z and then left arm x,y,z; LanternHold gets them in this
                    // order.
                    angles = new float[] {
                            body.rightArm.xRot, body.rightArm.yRot, body.rightArm.zRot,
                            body.leftArm.xRot, body.leftArm.yRot, body.leftArm.zRot};
                    hold = LanternHold.hold(holder);
                    if (hold == LanternHold.Hold.BOTH && !LanternHold.posing(body, holder)) {
                        // Not in the two-handed pose: treat it as held in this hand.
                        hold = side == HumanoidArm.RIGHT
                                ? LanternHold.Hold.RIGHT : LanternHold.Hold.LEFT;
                    }
                }
                Swing swing = holder != null ? SWINGS.get(holder) : null;
                // renderByItem gets no partial tick, so it is taken from the timer to match the
                // swing's tick interpolation.
                float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
                // The two-handed hold does not swing.
                float sx = swing != null && hold != LanternHold.Hold.BOTH
                        ? swing.x(pt) : 0f;
                float sz = swing != null && hold != LanternHold.Hold.BOTH
                        ? swing.z(pt) : 0f;
                LanternHold.inHand(pose, hold, side, angles, sx, sz);
                float[] flame = flameFor(holder, swing, pt);
                draw(pose, buffer, light, overlay, lit, -flame[0], -flame[1], flame[2], flame[3]);
            }
            case GROUND -> {
                pose.scale(0.55f, 0.55f, 0.55f);
                pose.mulPose(Axis.XP.rotationDegrees(180f));
                pose.translate(0.0f, 0.2f, 0.0f);
                draw(pose, buffer, light, overlay, lit, 0f, 0f, 1f, 1f);
            }
            case FIXED -> {
                pose.scale(0.7f, 0.7f, 0.7f);
                pose.mulPose(Axis.XP.rotationDegrees(180f));
                pose.translate(0.0f, 0.46875f, 0.0f);
                draw(pose, buffer, light, overlay, lit, 0f, 0f, 1f, 1f);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                // Used only when onRenderHand leaves the hand to vanilla (scoping).
                pose.scale(0.5f, 0.5f, 0.5f);
                pose.mulPose(Axis.XP.rotationDegrees(180f));
                pose.translate(0.0f, 0.46875f, 0.0f);
                draw(pose, buffer, light, overlay, lit, 0f, 0f, 1f, 1f);
            }
            default -> {
                pose.scale(0.6f, 0.6f, 0.6f);
                pose.mulPose(Axis.XP.rotationDegrees(180f));
                pose.translate(0.0f, 0.46875f, 0.0f);
                draw(pose, buffer, light, overlay, lit, 0f, 0f, 1f, 1f);
            }
        }
        pose.popPose();
    }

    /**
     * The holder's humanoid model, or null if its renderer has none.
     */
    private static @Nullable HumanoidModel<?> modelOf(LivingEntity holder) {
        EntityRenderer<? super LivingEntity> er =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(holder);
        if (er instanceof LivingEntityRenderer<?, ?> living
                && living.getModel() instanceof HumanoidModel<?> humanoid) {
            return humanoid;
        }
        return null;
    }

    /**
     * The flame and halo values {@code [leanRight, leanForward, flameScale, haloGlow]} for this
     * instance: the local player's own lean and glow on their lantern, the swing and trailing
     * tilt on anyone else's, and no lean otherwise.
     */
    private static float[] flameFor(@Nullable LivingEntity holder, @Nullable Swing swing,
            float pt) {
        LocalPlayer me = Minecraft.getInstance().player;
        // Only the local player's own lantern follows LanternClient's lean and glow; other players
        // use their spring.
        if (holder != null && holder == me) {
            float glow = LanternClient.glow(pt);
            return new float[] {LanternClient.leanRight(pt), LanternClient.leanForward(pt),
                    0.75f + 0.3f * glow, glow};
        }
        if (swing != null) {
            // Sideways swing drives right lean inverted and ahead swing drives forward lean, each
            // ×1.4, plus the trailing tilt.
            return new float[] {
                    -swing.z(pt) * 1.4f + swing.trailRight(pt),
                    swing.x(pt) * 1.4f + swing.trailAway(pt), 1f, 1f};
        }
        return new float[] {0f, 0f, 1f, 1f};
    }

    /**
     * Draws the cage, then, if lit, the full-bright flame leaning by {@code leanRight}/{@code lean}
     * and the halo with the given glow.
     */
    void draw(PoseStack pose, MultiBufferSource buffer, int light, int overlay, boolean lit,
            float leanRight, float lean, float flameScale, float glow) {
        LanternModel model = model();
        model.renderCage(pose,
                buffer.getBuffer(RenderType.entityCutoutNoCull(LanternModel.TEXTURE)), light, overlay);
        // An unlit lantern draws only the cage.
        if (!lit) {
            return;
        }
        LanternFlame.flame(pose,
                buffer.getBuffer(RenderType.entityCutoutNoCull(LanternFlame.TEXTURE)),
                FULL_BRIGHT, overlay, leanRight, lean, flameScale, flicker());
        // Halo glow is held to 0 to 1.3 whatever LanternClient returns.
        LanternFlame.halo(pose,
                buffer.getBuffer(RenderType.entityTranslucentEmissive(LanternModel.HALO)),
                FULL_BRIGHT, overlay, Mth.clamp(glow, 0f, 1.3f));
    }

    /**
     * Flame sprite index (0-3), derived from the level game time so it steps every two ticks.
     */
    private static int flicker() {
        Minecraft mc = Minecraft.getInstance();
        // Halving the game time changes the frame every two ticks; without a level the frame stays
        // fixed.
        long time = mc.level != null ? mc.level.getGameTime() / 2L : 0L;
        // Multiplying by 2654435761 scatters consecutive two-tick steps so the frames do not cycle
        // 0,1,2,3 in order. The long product may wrap, which is harmless because only bits 13 and
        // 14 are kept, giving 0 to 3.
        return (int) (((time * 2654435761L) >>> 13) & 3);
    }

    /**
     * Draws the first-person lantern and arms in place of vanilla's hand render. While
     * scoping, vanilla's render is left alone. With the lantern in the main hand and an
     * empty off-hand, both arms hold it; otherwise it is held in one hand.
     */
    public static void onRenderHand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
        ItemStack stack = event.getItemStack();
        if (!LanternHold.isLantern(stack)) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        // While scoping, vanilla draws the hand through the FIRST_PERSON case of renderByItem.
        if (player == null || player.isScoping()) {
            return;
        }
        // Cancel only after every early return, so vanilla still draws the hand in those cases.
        event.setCanceled(true);
        boolean main = event.getHand() == InteractionHand.MAIN_HAND;
        HumanoidArm side = main ? player.getMainArm() : player.getMainArm().getOpposite();
        // Two-handed only for the main-hand event with an empty off-hand; a lantern in the
        // off-hand is always held one-handed.
        boolean both = main && player.getOffhandItem().isEmpty();
        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        net.minecraft.client.renderer.MultiBufferSource buffer = event.getMultiBufferSource();
        int light = event.getPackedLight();
        float pt = event.getPartialTick();
        float equip = event.getEquipProgress();
        float swing = event.getSwingProgress();
        boolean lit = LanternOfHopeItem.isLit(stack);
        LanternRenderer self = get();
        // Cast to Object so the pattern match compiles against the generic renderer type.
        // Non-player renderers leave arms null and only the lantern is drawn.
        PlayerRenderer arms = (Object) mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer pr
                ? pr : null;
        // Invisible players show the lantern without arms.
        boolean hands = arms != null && !player.isInvisible();
        // Sideways sway from the gap between the view yaw and the lagging hand bob.
        float sway = Mth.clamp(
                (player.getViewYRot(pt) - Mth.lerp(pt, player.yBobO, player.yBob)) * 0.004f,
                -0.12f, 0.12f);
        // The arms follow the skin's arm width.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        if (both) {
            if (hands) {
                // Each arm gets its own push/pop, so one arm's transform does not carry into the
                // other.
                for (HumanoidArm arm : HumanoidArm.values()) {
                    pose.pushPose();
                    LanternHold.firstPersonArm(pose, arm, slim, equip, swing);
                    if (arm == HumanoidArm.RIGHT) {
                        arms.renderRightHand(pose, buffer, light, player);
                    } else {
                        arms.renderLeftHand(pose, buffer, light, player);
                    }
                    pose.popPose();
                }
            }
            pose.pushPose();
            // The two-handed lantern uses view sway but no spring, matching the third-person BOTH
            // hold.
            LanternHold.firstPersonBoth(pose, equip, swing, sway);
            self.draw(pose, buffer, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    lit, LanternClient.leanRight(pt), LanternClient.leanForward(pt),
                    0.75f + 0.3f * LanternClient.glow(pt), LanternClient.glow(pt));
            pose.popPose();
        } else {
            // One hand: the lantern swings with the player's spring.
            Swing s = SWINGS.get(player);
            float sx = s != null ? s.x(pt) : 0f;
            float sz = s != null ? s.z(pt) : 0f;
            if (hands) {
                pose.pushPose();
                LanternHold.firstPersonArmOne(pose, side, slim, equip, swing);
                if (side == HumanoidArm.RIGHT) {
                    arms.renderRightHand(pose, buffer, light, player);
                } else {
                    arms.renderLeftHand(pose, buffer, light, player);
                }
                pose.popPose();
            }
            pose.pushPose();
            LanternHold.firstPersonOne(pose, side, equip, swing, sx, sz);
            // Spring offsets feed the lean at ×1.2 here, against ×1.4 for other players in
            // flameFor.
            self.draw(pose, buffer, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    lit, LanternClient.leanRight(pt) - sz * 1.2f,
                    LanternClient.leanForward(pt) + sx * 1.2f, 0.75f + 0.3f * LanternClient.glow(pt),
                    LanternClient.glow(pt));
            pose.popPose();
        }
    }

    /** Tracks the entity being drawn, so third-person rendering knows its holder. */
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?,?> event) {
        // A single slot, not a stack: a nested Pre/Post pair leaves it null for the rest of the
        // outer entity's render.
        drawing = event.getEntity();
    }

    public static void onRenderLivingPost(RenderLivingEvent.Post<?,?> event) {
        drawing = null;
    }

    /**
     * Advances the swing springs of players holding a lantern and drops those of players
     * who no longer hold one. Does nothing without a level or while paused.
     */
    static void tickSwings() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // While paused the springs freeze and rendering keeps interpolating between the last two
        // stored ticks.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        for (net.minecraft.client.player.AbstractClientPlayer player : mc.level.players()) {
            // Dropping the state means the next pick-up starts at rest with a fresh lastYaw. Only
            // players get a Swing, so other holders never swing.
            if (!LanternHold.hold(player).held()) {
                SWINGS.remove(player);
                continue;
            }
            // A new Swing is ticked in the same pass it is created.
            SWINGS.computeIfAbsent(player, p -> new Swing()).tick(player);
        }
    }
}
