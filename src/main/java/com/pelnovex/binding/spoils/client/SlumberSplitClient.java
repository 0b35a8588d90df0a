package com.pelnovex.binding.spoils.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelnovex.binding.oldone.client.Glow;
import com.pelnovex.binding.spoils.SlumberSplit;
import com.pelnovex.binding.spoils.SlumberSwingPayload;
import com.pelnovex.binding.spoils.SpoilsItems;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The client half of {@linkplain SlumberSplit Slumber's split form}.
 *
 * <p>Tracks the split and join animation, alternates swings between the two halves and
 * sends each to the server, and draws the off half in first and third person.</p>
 */
public final class SlumberSplitClient {
    /** How long the split animation takes, in ticks. */
    public static final float SPLIT_TICKS = 5;
    /** How long the join animation takes, in ticks. */
    public static final float JOIN_TICKS = 4;
    /** Ticks without a swing after which the next swing is made with the main half again. */
    private static final int TURN_RESET = 30;

    private static ItemStack offHalf;

    private SlumberSplitClient() {}

    /** The off half: a plain Slumber stack, created once. */
    public static ItemStack offHalf() {
        // Created once and kept: splitProperty and restore recognise the off half by identity, so
        // this object must never be replaced.
        return offHalf == null ? (offHalf = new ItemStack(SpoilsItems.SLUMBER.get())) : offHalf;
    }

    /**
     * The {@code split} predicate: 1 for the off half, 0.5 for the main hand item of a
     * split player, 0 otherwise.
     */
    static float splitProperty(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        // Compared by identity, not by item. The null check keeps a null stack from matching
        // before the off half exists.
        if (stack == offHalf && offHalf != null) return 1;
        if (!(entity instanceof Player player)) return 0;
        return player.getMainHandItem() == stack && SlumberSplit.isSplit(player) ? 0.5F : 0;
    }

    /**
     * The server split or joined. Only a change of the local player starts the animation.
     */
    public static void changed(int entityId, boolean split) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.getId() != entityId) return;
        // Includes the partial tick, so the animation starts from the frame the change arrived on
        // rather than the last whole tick.
        changedAt = mc.player.level().getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
        splitNow = split;
        nextOff = false; // the turn begins again
    }

    /** When the split last changed, or long before: the blades sit where they rest. */
    private static double changedAt = -1000;
    private static boolean splitNow;

    /**
     * How far the blades are drawn apart, from 0 joined to 1 split, eased over
     * {@link #SPLIT_TICKS} or {@link #JOIN_TICKS} since the last change.
     */
    private static float apart(Player player, float partialTick) {
        // changedAt starts at -1000, so with no change yet t is far past both durations and the
        // blades sit fully joined or split. Example: 2.5 ticks after a split, 2.5 / 5 = 0.5 and
        // apart is 0.5. One tick after a join, 1 / 4 = 0.25 eases to 0.15625 and apart is 0.84375.
        double t = player.level().getGameTime() + partialTick - changedAt;
        if (splitNow) return ease(Mth.clamp((float)(t / SPLIT_TICKS), 0, 1));
        return 1 - ease(Mth.clamp((float)(t / JOIN_TICKS), 0, 1));
    }

    /**
     * Maps 0 to 0 and 1 to 1, with a flat start and end.
     */
    private static float ease(float t) { return t * t * (3 - 2 * t); }

    /** Whether the blades are drawn as two: split, or still coming back together. */
    private static boolean drawnSplit(LocalPlayer player, float partialTick) {
        if (!player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) return false;
        // Stays true while joining, so the blades are still drawn coming together after the join
        // is reported.
        return SlumberSplit.isSplit(player) || apart(player, partialTick) > 0;
    }

    /** Whether the last swing was made with the off half. */
    private static boolean lastWasOff;

    /** When the last alternating swing was made. */
    private static long lastSwing = -1000;
    /** Whether the next swing goes to the off half. */
    private static boolean nextOff;

    /** Whether the use key has been released since the last use: a held key uses once. */
    private static boolean useLetGo = true;

    /** When the last use was made. */
    private static long usedAt = -1000;

    /** Ticks after a use during which the equip dip is not shown. */
    private static final int USE_BOB = 6;

    /**
     * When attack was last pressed. Holding attack on a block repeats it every tick;
     * those repeats make no gesture and send no packet.
     */
    private static long lastAttack = -1000;

    /**
     * Lets a held use key use only once, and alternates split swings between the halves,
     * sending each to the server.
     */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) return;
        long now = player.level().getGameTime();
        if (event.isUseItem()) {
            // Off hand uses and sneaking uses are not limited.
            if (event.getHand() != InteractionHand.MAIN_HAND || player.isShiftKeyDown()) return;
            if (!useLetGo) {
                // A held use key keeps firing. After the first, each one is cancelled and makes no
                // swing until the key is released.
                event.setCanceled(true); event.setSwingHand(false);
            } else { useLetGo = false; usedAt = now; }
            return;
        }
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND
                || !SlumberSplit.isSplit(player)) return;
        boolean block = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK;
        // A held attack on a block fires every tick, and a press at most one tick after the last
        // counts as that repeat. lastAttack is updated either way, so a whole hold counts as one
        // press.
        boolean goingOn = block && now - lastAttack <= 1;
        lastAttack = now;
        if (goingOn) return;
        // -1 when the crosshair is not on an entity.
        int target = mc.hitResult instanceof EntityHitResult hit ? hit.getEntity().getId() : -1;
        // A swing at a block with a collision shape sends no packet.
        boolean wall = block && mc.hitResult instanceof BlockHitResult hit
                && !player.level().getBlockState(hit.getBlockPos())
                        .getCollisionShape(player.level(), hit.getBlockPos()).isEmpty();

        // Pressed in the first half of a swing: that swing's half strikes again.
        if (player.swinging && player.swingTime >= 0 && player.swingTime < player.getCurrentSwingDuration() / 2) {
            // A press early in a swing resends the last half's strike without advancing the turn
            // or lastSwing.
            if (!wall) PacketDistributor.sendToServer(new SlumberSwingPayload(lastWasOff, target));
            return;
        }

        // The off half swings only if the last alternating swing was by the main half and came at
        // most TURN_RESET ticks ago. Swings at ticks 100, 120 and 130 go main, off, main. Swings
        // at 100 and 140 both go main.
        boolean off = nextOff && now - lastSwing <= TURN_RESET;
        // After a main swing the next is off; after an off swing the next is main.
        nextOff = !off;
        lastSwing = now;
        lastWasOff = off;
        if (off) {
            // Swing the off hand instead of the main one.
            event.setSwingHand(false);
            // The event's own swing was turned off, so the off hand swing is started here.
            player.swing(InteractionHand.OFF_HAND);
        }
        if (!wall) PacketDistributor.sendToServer(new SlumberSwingPayload(off, target));
    }

    /** Notes a released use key and puts back any off hand item lent for rendering. */
    static void onTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.keyUse.isDown()) useLetGo = true;
        // Restoring every tick puts a lent item back within a tick, even when a Pre has no
        // matching Post.
        restoreAll();
    }

    /** Clears all split state on leaving. */
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Lent items are put back first, and the next session starts joined, with the main half
        // next and the use key free.
        restoreAll();
        SlumberSplit.clientClear();
        changedAt = -1000;
        splitNow = false;
        nextOff = false;
        useLetGo = true;
        lastAttack = -1000;
        usedAt = -1000;
        lastSwing = -1000;
    }

    /** Off hand items swapped out while a split player is rendered. */
    private static final Map<Player, ItemStack> PUT_BY = new WeakHashMap<>();

    /** Where a half rests in first person. */
    public static final float REST_X = 0.52F, REST_Y = -0.52F, REST_Z = -0.74F;
    /** Tilt of a resting half, in degrees. */
    public static final float REST_LEAN = 12;
    /** Angles of a swing's wind-up and sweep, in degrees. */
    public static final float CUT_WIND = 28, CUT_SWEEP = 150;

    /** Draws both halves in first person while split, in place of the normal hands. */
    @SuppressWarnings("deprecation")
    static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        float partialTick = event.getPartialTick();
        if (player == null) return;
        if (!drawnSplit(player, partialTick)) return;
        // Cancelling both hand events leaves all first person drawing of the hands to this method.
        event.setCanceled(true);

        boolean main = event.getHand() == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.getMainArm() : player.getMainArm().getOpposite();
        float apart = apart(player, partialTick);
        // Fully joined: there is no off half to draw.
        if (!main && apart <= 0) return;

        // Dip while the attack recharges; less for the half that did not swing last.
        float swing = event.getSwingProgress();
        float strength = player.getAttackStrengthScale(partialTick);
        // The lack falls with the cube of attack strength. At strength 0.5 it is 0.875, giving a
        // dip of about 0.48 for the half that swung last and about 0.14 for the other.
        float lack = 1 - strength * strength * strength;
        // True for the main half after a main swing and for the off half after an off swing.
        boolean swungLast = main != lastWasOff;
        float dip = Mth.clamp(lack * (swungLast ? 1 : 0.3F), 0, 1) * 0.55F;
        float equip = event.getEquipProgress();
        // The equip dip counts only when it exceeds the lack by more than 0.05 and more than
        // USE_BOB ticks have passed since a use.
        if (main && equip > lack + 0.05F && player.level().getGameTime() - usedAt > USE_BOB) {
            // Show the equip dip as well, except just after a use.
            dip = Math.max(dip, equip);
        }

        PoseStack pose = event.getPoseStack();
        // Pushed so halfPose's moves do not carry into arc and flash, which start from the event's
        // own pose.
        pose.pushPose();
        halfPose(pose, arm == HumanoidArm.RIGHT, main, swing, dip, apart);
        // The off half is always the shared off half stack, never the player's real off hand item.
        ItemStack stack = main ? player.getMainHandItem() : offHalf();
        mc.getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(player, stack,
                        arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        arm == HumanoidArm.LEFT, pose, event.getMultiBufferSource(), event.getPackedLight());
        pose.popPose();

        if (swing > 0 && swing < 1) arc(event, arm == HumanoidArm.RIGHT, main, swing, dip, apart);
        // While splitting, a flash at the main half.
        if (!main && apart < 1 && splitNow) flash(event, arm == HumanoidArm.RIGHT, apart);
    }

    /**
     * Positions a half in first person: its rest spot blended by how far apart the blades
     * are, lowered by the dip, moved by the swing and leaned.
     */
    public static void halfPose(PoseStack pose, boolean right, boolean main, float swing, float dip, float apart) {
        float s = right ? 1 : -1;
        // The main half moves from its joined spot (0.56, -0.52, -0.72) at apart 0 to the rest
        // spot at apart 1. The off half starts at the rest spot.
        float x = main ? Mth.lerp(apart, 0.56F, REST_X) : REST_X;
        float y = (main ? Mth.lerp(apart, -0.52F, REST_Y) : REST_Y) - dip * 0.6F;
        float z = main ? Mth.lerp(apart, -0.72F, REST_Z) : REST_Z;
        // The off half slides out from the main side as the blades come apart.
        if (!main) x -= 2 * x * (1 - apart);
        // A short wind-up, then a sweep across.
        float wind = swing > 0 ? Mth.sin(Mth.PI * Mth.clamp(swing / 0.18F, 0, 1)) : 0;
        // The sweep rises over swing 0.05 to 0.38 and falls back over 0.5 to 1. The wind-up peaks
        // at 0.09 and is over by 0.18.
        float sweep = swing > 0 ? smooth(0.05F, 0.38F, swing) * (1 - smooth(0.5F, 1F, swing)) : 0;
        // The off half's x equals x * (2 * apart - 1): with REST_X 0.52 it is -0.52 at apart 0, 0
        // at 0.5 and 0.52 at 1. s mirrors x for the left arm.
        pose.translate(s * (x - 0.6F * sweep + 0.02F * wind), y - 0.08F * sweep + 0.1F * wind, z - 0.15F * sweep);
        float angle = -28 * wind + CUT_SWEEP * sweep;
        // Skipped when unswung, where the rotation would change nothing.
        if (angle != 0)
            pose.mulPose(new Quaternionf().rotationAxis(s * angle * Mth.DEG_TO_RAD, s * -1, 0.8F, 0.5F));
        // The main half's lean scales with apart, from upright when joined to REST_LEAN degrees
        // when split. The off half always leans fully.
        pose.mulPose(Axis.ZP.rotationDegrees(s * REST_LEAN * (main ? apart : 1)));
    }

    private static float smooth(float edge0, float edge1, float x) {
        // edge0 must differ from edge1, or this divides by zero.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Approximates the blade's in-hand item transform, so points on the model land where
     * the blade is drawn.
     */
    private static void handheld(PoseStack pose, boolean right) {
        float s = right ? 1 : -1;
        // Mirrored in x for the left hand. This must stay in step with how the blade is drawn in
        // hand, or the trail and flash drift off it.
        pose.translate(s * 1.13F / 16F, 0.2F, 0.070625F);
        pose.mulPose(new Quaternionf().rotationXYZ(0, -Mth.PI / 2, 0.43633232F));
        pose.scale(0.68F, 0.68F, 0.68F);
        // Moves the model's 0 to 1 cube so its centre sits at the origin.
        pose.translate(-0.5F, -0.5F, -0.5F);
    }

    /** Points on the blade model: its tip and its middle. */
    private static final Vector3f TIP = new Vector3f(0.9125F, 0.9125F, 0.5F),
            MID = new Vector3f(0.5625F, 0.5625F, 0.5F);

    /** A fading ribbon traced by the blade over the latest part of the swing. */
    private static void arc(RenderHandEvent event, boolean right, boolean main, float swing, float dip, float apart) {
        VertexConsumer vc = event.getMultiBufferSource().getBuffer(Glow.type(SlumberSlashRenderer.TEXTURE));
        boolean pack = Glow.pack();
        PoseStack base = event.getPoseStack();
        // Sampled positions are brought back into the base pose's space.
        Matrix4f back = new Matrix4f(base.last().pose()).invert();
        int n = 10;
        // The trail covers the last 0.4 of swing progress. At swing 0.7 it samples 11 points from
        // 0.3 to 0.7, 0.04 apart.
        float from = Math.max(0, swing - 0.4F);
        Vector3f[] tips = new Vector3f[n + 1], mids = new Vector3f[n + 1];
        for (int i = 0; i <= n; i++) {
            // A fresh stack per sample, so the poses do not build on each other.
            PoseStack at = new PoseStack();
            at.last().pose().set(base.last().pose());
            halfPose(at, right, main, from + (swing - from) * i / n, dip, apart);
            handheld(at, right);
            tips[i] = at.last().pose().transformPosition(new Vector3f(TIP));
            mids[i] = at.last().pose().transformPosition(new Vector3f(MID));
            back.transformPosition(tips[i]);
            back.transformPosition(mids[i]);
        }
        // Fades in at the start of the swing and out towards its end.
        float fade = Mth.clamp(1 - (swing - 0.55F) / 0.45F, 0, 1) * Mth.clamp(swing / 0.1F, 0, 1);
        PoseStack.Pose pose = base.last();
        // Brighter towards the current blade and towards the tip.
        for (int i = 0; i < n; i++) {
            // Alpha rises from 0 at the oldest sample to 0.85 times fade at the current one, and
            // the mid edge gets a fifth of that. Fade is full from swing 0.1 to 0.55 and half at
            // 0.05 and 0.775.
            float a0 = fade * 0.85F * i / n, a1 = fade * 0.85F * (i + 1) / n;
            float u0 = (float) i / n, u1 = (float)(i + 1) / n;
            // Each quad goes mid, tip, next tip, next mid. u runs along the trail, and v is 0 at
            // the tip edge and 1 at the mid edge.
            Glow.vertex(vc, pose, mids[i].x, mids[i].y, mids[i].z, 0.86F, 0.8F, 1, a0 * 0.2F, u0, 1, pack);
            Glow.vertex(vc, pose, tips[i].x, tips[i].y, tips[i].z, 0.86F, 0.8F, 1, a0, u0, 0, pack);
            Glow.vertex(vc, pose, tips[i + 1].x, tips[i + 1].y, tips[i + 1].z, 0.86F, 0.8F, 1, a1, u1, 0, pack);
            Glow.vertex(vc, pose, mids[i + 1].x, mids[i + 1].y, mids[i + 1].z, 0.86F, 0.8F, 1, a1 * 0.2F, u1, 1, pack);
        }
    }

    /** A star flash at the middle of the main half while the blades split. */
    private static void flash(RenderHandEvent event, boolean right, float apart) {
        VertexConsumer vc = event.getMultiBufferSource().getBuffer(Glow.type(CalledStarRenderer.TEXTURE));
        boolean pack = Glow.pack();
        PoseStack base = event.getPoseStack();
        // Anchored to the main hand, which is opposite the off hand drawn here.
        boolean mainRight = !right;
        PoseStack at = new PoseStack();
        at.last().pose().set(base.last().pose());
        // A resting main half, unswung and fully apart.
        halfPose(at, mainRight, true, 0, 0, 1);
        handheld(at, mainRight);
        Vector3f mid = at.last().pose().transformPosition(new Vector3f(MID));
        Matrix4f back = new Matrix4f(base.last().pose()).invert();
        // Alpha is 0 at apart 0 and 1 and peaks at 0.9 halfway. The size grows from 0.16 to 0.46.
        float a = Mth.sin(apart * Mth.PI) * 0.9F;
        float h = 0.16F + 0.3F * apart;
        facing(vc, base.last(), back, mid, h, 0, a, 0.72F, 0.6F, 1, 0, 0.5F, pack);
        // The outer layer is 1.6 times larger, turns up to 1.2 radians as the blades part, and
        // shows another quarter of the texture.
        facing(vc, base.last(), back, mid, h * 1.6F, apart * 1.2F, a * 0.8F, 0.9F, 0.9F, 1, 0.5F, 0.5F, pack);
    }

    /**
     * A square of the given half-size around a point, turned in the screen plane, showing
     * a quarter of the texture from {@code u0, v0}.
     */
    private static void facing(VertexConsumer vc, PoseStack.Pose pose, Matrix4f back, Vector3f at,
                               float size, float turn, float alpha, float r, float g, float b,
                               float u0, float v0, boolean pack) {
        float c = Mth.cos(turn) * size, s = Mth.sin(turn) * size;
        // At turn 0 the corners are (-size, -size), (size, -size), (size, size), (-size, size).
        // They are offset in x and y after the full pose, so the square faces the screen.
        float[][] corners = {{-c + s, -s - c}, {c + s, s - c}, {c - s, s + c}, {-c - s, -s + c}};
        // The lower corners get v0 + 0.5 and the upper corners get v0, so one quarter of the
        // texture is shown.
        float[][] uv = {{u0, v0 + 0.5F}, {u0 + 0.5F, v0 + 0.5F}, {u0 + 0.5F, v0}, {u0, v0}};
        for (int i = 0; i < 4; i++) {
            Vector3f p = back.transformPosition(new Vector3f(at.x + corners[i][0], at.y + corners[i][1], at.z));
            Glow.vertex(vc, pose, p.x, p.y, p.z, r, g, b, alpha, uv[i][0], uv[i][1], pack);
        }
    }

    /**
     * Lends the off half to a split player's off hand while the player is rendered, and
     * raises that arm to hold it.
     */
    static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!SlumberSplit.isSplit(player) || !player.getMainHandItem().is(SpoilsItems.SLUMBER.get())) return;
        // Without this guard a second Pre before its Post would store the lent half itself as the
        // player's own item, and the real off hand item would be lost.
        if (PUT_BY.containsKey(player)) return; // already lent
        boolean main = player.getMainArm() == HumanoidArm.RIGHT;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        // The arm opposite the main arm is raised to hold the lent half.
        if (main) model.leftArmPose = HumanoidModel.ArmPose.ITEM;
        else model.rightArmPose = HumanoidModel.ArmPose.ITEM;
        // The player's own off hand item is kept so restore can put it back.
        PUT_BY.put(player, player.getInventory().offhand.get(0));
        player.getInventory().offhand.set(0, offHalf());
    }

    static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        restore(event.getEntity());
    }

    private static void restore(Player player) {
        ItemStack own = PUT_BY.remove(player);
        if (own == null) return;
        // Only put the item back while the lent half is still there.
        if (player.getInventory().offhand.get(0) == offHalf) player.getInventory().offhand.set(0, own);
    }

    /** Puts back every lent off hand item. */
    private static void restoreAll() {
        if (PUT_BY.isEmpty()) return;
        // Iterates a copy because restore removes entries from the map.
        for (Player player : new ArrayList<>(PUT_BY.keySet())) restore(player);
        PUT_BY.clear();
    }

}
