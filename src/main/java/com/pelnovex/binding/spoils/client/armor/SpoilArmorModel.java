package com.pelnovex.binding.spoils.client.armor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;

/**
 * A suit's shape, shared by its pieces. Each limb may hold a group for any of the four slots, named after the slot;
 * only the groups of the slot being rendered are shown. Some parts can be drawn at full brightness, some move on
 * their own, and some are hidden while the wearer shows a cape.
 */
public class SpoilArmorModel extends HumanoidModel<LivingEntity> {
    // the group name for each armour slot
    private static final java.util.Map<EquipmentSlot, String> GROUPS = java.util.Map.of(
        EquipmentSlot.HEAD, "helmet",
        EquipmentSlot.CHEST, "chestplate",
        EquipmentSlot.LEGS, "leggings",
        EquipmentSlot.FEET, "boots");
    /**
     * The constructor looks up each of these children on the root, so every mesh must have all six
     * limbs.
     */
    private static final String[] LIMBS = {
        "head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    // how far each vanilla head's cap sits from the default one, measured once per head part
    private static final java.util.Map<ModelPart, Float> LIFTS = new java.util.WeakHashMap<>();

    /**
     * The parts of the mesh that get special treatment.
     *
     * @param glowing the parts drawn at full brightness, by path
     * @param motions the parts that move on their own, each with its motion
     * @param back    the parts hidden while a cape is shown, by path
     */
    public record Parts(List<String[]> glowing, List<Motion> motions, List<String[]> back) {}

    /**
     * One motion: the path of the part it moves, its kind, the direction it turns in, and where in its cycle it
     * starts, in seconds.
     */
    public record Motion(String[] path, Kind kind, float sign, float phase) {}

    /**
     * The kinds of motion: TICK_BACK a clock hand stepping once a second; BEAT a lub-dub heartbeat that quickens as
     * the wearer is hurt; SWAY and CURL slow swaying; FLUTTER a flutter that leans back as the wearer walks.
     */
    public enum Kind { TICK_BACK, BEAT, SWAY, CURL, FLUTTER }

    // the slot groups, the lit and unlit parts, the moving parts and the parts a cape replaces
    private final java.util.Map<EquipmentSlot, List<ModelPart>> groups = new java.util.EnumMap<>(EquipmentSlot.class);
    /**
     * Slots whose groups hold at least one glowing part; only these take the two-pass draw.
     */
    private final java.util.Set<EquipmentSlot> glowsIn = java.util.EnumSet.noneOf(EquipmentSlot.class);
    private final List<ModelPart> glowing = new ArrayList<>();
    private final List<ModelPart> dark = new ArrayList<>();
    private final List<Moving> moving = new ArrayList<>();
    private final List<ModelPart> back = new ArrayList<>();

    private EquipmentSlot slot = EquipmentSlot.CHEST;
    private HumanoidModel<?> vanilla;
    private float lift;

    public SpoilArmorModel(ModelPart root, Parts parts) {
        super(root);
        for (String limb : LIMBS) {
            ModelPart part = root.getChild(limb);
            GROUPS.forEach((slot, group) -> {
                if (part.hasChild(group)) {
                    groups.computeIfAbsent(slot, s -> new ArrayList<>()).add(part.getChild(group));
                }
            });
        }

        // Keyed by identity, so the dark list gets every part not named as glowing, including the
        // root, the limbs and the groups that are parents of glowing parts.
        Map<ModelPart, Boolean> lit = new IdentityHashMap<>();
        for (String[] path : parts.glowing()) {
            ModelPart part = find(root, path);
            glowing.add(part);
            lit.put(part, true);
            GROUPS.forEach((slot, group) -> {
                // A path is read as limb, then group, so only a path of two or more names can mark
                // a slot as glowing.
                if (path.length > 1 && path[1].equals(group)) {
                    glowsIn.add(slot);
                }
            });
        }
        root.getAllParts().forEach(part -> {
            if (!lit.containsKey(part)) {
                dark.add(part);
            }
        });
        for (Motion motion : parts.motions()) {
            moving.add(new Moving(find(root, motion.path()), motion));
        }
        for (String[] path : parts.back()) {
            back.add(find(root, path));
        }
    }

    private static ModelPart find(ModelPart root, String[] path) {
        ModelPart part = root;
        for (String name : path) {
            part = part.getChild(name);
        }
        return part;
    }

    /** The vanilla armour mesh, with an empty hat. */
    public static MeshDefinition baseMesh(CubeDeformation deformation) {
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(deformation);
        mesh.getRoot().addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        return mesh;
    }

    /** Adds the group for one slot beneath its limb, returning it for boxes to fill. */
    public static PartDefinition group(PartDefinition root, String limb, EquipmentSlot slot) {
        return root.getChild(limb).addOrReplaceChild(GROUPS.get(slot), CubeListBuilder.create(), PartPose.ZERO);
    }

    /** @param vanilla the vanilla armour model for the slot, used for trims and the head lift, or null */
    public void prepare(EquipmentSlot slot, HumanoidModel<?> vanilla) {
        this.slot = slot;
        this.vanilla = vanilla;
        // Only the current slot's groups are shown; a slot with no groups of its own shows none of
        // them.
        groups.forEach((s, list) -> list.forEach(group -> group.visible = (s == slot)));
        this.lift = lift(vanilla);
    }

    /**
     * Poses the suit for its wearer: raises the head by the vanilla head's lift, hides the back parts while a cape is
     * shown, and moves the moving parts.
     */
    public void animate(LivingEntity wearer, float limbSwing, float limbSwingAmount, float ageInTicks) {
        // These add rather than set, so every call raises the head again.
        head.y += lift;
        hat.y += lift;

        // The back parts change only while the chest is drawn; in other slots they keep the
        // visibility last set.
        if (slot == EquipmentSlot.CHEST && !back.isEmpty()) {
            boolean cape = capeShown(wearer);
            for (ModelPart part : back) {
                part.visible = !cape;
            }
        }

        // how hurt the wearer is, and a per-wearer offset so that no two move in step
        float hurt = wearer.getMaxHealth() > 0
            ? 1 - wearer.getHealth() / wearer.getMaxHealth() : 0;
        // The offset is in seconds and is turned into ticks below. For example, id 100 gives 100 %
        // 97 = 3, so 1.83 s, or 36.6 ticks.
        float seed = (wearer.getId() % 97) * 0.61f;
        for (Moving moving : moving) {
            moving.move(ageInTicks + seed * 20, limbSwingAmount, hurt);
        }
    }

    private static boolean capeShown(LivingEntity wearer) {
        // a visible player with the cape part enabled and a cape texture
        return wearer instanceof AbstractClientPlayer player
            && !player.isInvisible()
            && player.isModelPartShown(PlayerModelPart.CAPE)
            && player.getSkin().capeTexture() != null;
    }

    /**
     * A missing vanilla model gives no lift. A head with no cube of its own also gives none.
     */
    private static float lift(HumanoidModel<?> vanilla) {
        if (vanilla == null) {
            return 0;
        }
        // The lift is measured once per head part. The weak keys let an entry go once its model is
        // gone.
        return LIFTS.computeIfAbsent(vanilla.head, head -> {
            // the top of the head's first cube, against the default top at -8
            float[] top = {Float.NaN};
            head.visit(new com.mojang.blaze3d.vertex.PoseStack(),
                (pose, path, index, cube) -> {
                    if (path.isEmpty() && index == 0) {
                        top[0] = cube.minY;
                    }
                });
            // For example, a first cube topping out at -9 gives a lift of -1.
            return Float.isNaN(top[0]) ? 0 : top[0] + 8;
        });
    }

    @Override
    public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int colour) {
        // trims are drawn on the vanilla model
        if (buffer instanceof net.minecraft.client.renderer.SpriteCoordinateExpander && vanilla != null) {
            vanilla.renderToBuffer(pose, buffer, light, overlay, colour);
            return;
        }
        // draw the unlit parts with the given light, then the glowing ones at full brightness
        if (glowsIn.contains(slot) && light != LightTexture.FULL_BRIGHT) {
            for (ModelPart part : glowing) {
                part.skipDraw = true;
            }
            super.renderToBuffer(pose, buffer, light, overlay, colour);
            // The flags are restored after each pass so the next pass and the next frame start
            // clear.
            for (ModelPart part : glowing) {
                part.skipDraw = false;
            }
            for (ModelPart part : dark) {
                part.skipDraw = true;
            }
            super.renderToBuffer(pose, buffer, LightTexture.FULL_BRIGHT, overlay, colour);
            for (ModelPart part : dark) {
                part.skipDraw = false;
            }
            return;
        }
        super.renderToBuffer(pose, buffer, light, overlay, colour);
    }

    private record Moving(ModelPart part, Motion motion) {
        void move(float age, float walking, float hurt) {
            // The pose is reset first, so each motion adds to the part's rest pose instead of
            // piling up across frames.
            part.resetPose();
            float t = age + motion.phase() * 20;
            float sign = motion.sign();
            switch (motion.kind()) {
                case TICK_BACK -> {
                    // one sixtieth of a turn each second, snapping over in the first tenth of it
                    float seconds = t / 20;
                    float step = Mth.floor(seconds);
                    float snap = Math.min(1, (seconds - step) * 10);
                    // 2π/60 is six degrees per step. For example, at 61.05 s the step is 61 % 60 =
                    // 1 and the snap is 0.5, so the hand turns 1.5 × 6 = 9 degrees.
                    part.zRot += sign * ((step % 60) + snap) * Mth.TWO_PI / 60;
                }
                case BEAT -> {
                    // a lub and a weaker dub each period, the period shortening as the wearer is hurt
                    float rest = hurt > 0.66f ? 11 : hurt > 0.33f ? 15 : 21;
                    float phase = (t % rest) / rest;
                    float lub = phase < 0.16f ? Mth.sin(phase / 0.16f * Mth.PI) : 0;
                    float dub = (phase > 0.24f && phase < 0.38f)
                        ? 0.6f * Mth.sin((phase - 0.24f) / 0.14f * Mth.PI) : 0;
                    float swell = 0.14f * Math.max(lub, dub);
                    part.xScale = 1 + swell;
                    // The part swells up to 14% wide and deep, and 0.8 times as much in height.
                    part.yScale = 1 + swell * 0.8f;
                    part.zScale = 1 + swell;
                }
                case SWAY -> {
                    part.xRot += Mth.sin(t * 0.07f) * 0.08f;
                    part.zRot += sign * Mth.cos(t * 0.05f) * 0.07f;
                }
                case CURL -> {
                    part.xRot += Mth.sin(t * 0.09f) * 0.12f;
                    part.zRot += sign * Mth.sin(t * 0.07f + 1.3f) * 0.1f;
                }
                case FLUTTER -> {
                    // leans back as the wearer walks
                    part.yRot += sign * (Mth.sin(t * 0.16f) * 0.07f - walking * 0.3f);
                }
            }
        }
    }
}
