/*
 * Draws armor on the humanoid skeleton, where each limb can hold one named child group per
 * equipment slot and only the current slot's group is shown. Callers call prepare with the slot
 * and vanilla armor model, then animate, then renderToBuffer. prepare toggles group visibility and
 * measures how far the vanilla head is lifted. animate applies that lift, hides back parts when a
 * cape shows, sets the glow light and drives the per-part motions. Weak static maps keep the head
 * lift per head part and the spread state per entity.
 */
package com.pelnovex.binding.armorlook.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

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
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;

public class LookArmorModel extends HumanoidModel<LivingEntity> {
    private static final Map<EquipmentSlot, String> GROUPS = Map.of(
            EquipmentSlot.HEAD, "helmet",
            EquipmentSlot.CHEST, "chestplate",
            EquipmentSlot.LEGS, "leggings",
            EquipmentSlot.FEET, "boots");
    /**
     * Limbs searched for slot groups; each must exist under the root, since getChild is used on
     * every name.
     */
    private static final String[] LIMBS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    private static final Map<ModelPart, Float> LIFTS = new WeakHashMap<>();
    /**
     * Each value is {current spread, ageInTicks of last update}.
     */
    private static final Map<LivingEntity, float[]> SPREADS = new WeakHashMap<>();

    private final Map<EquipmentSlot, List<ModelPart>> groups = new EnumMap<>(EquipmentSlot.class);
    /**
     * A slot is listed only when a glowing path's second name is that slot's group, so a glowing
     * path of just a limb name adds no slot.
     */
    private final Set<EquipmentSlot> glowsIn = EnumSet.noneOf(EquipmentSlot.class);
    private final List<ModelPart> glowing = new ArrayList<>();
    /**
     * Every part not marked glowing, the root and the parents of glowing parts included; matching
     * is by identity.
     */
    private final List<ModelPart> dark = new ArrayList<>();
    private final List<Moving> moving = new ArrayList<>();
    private final List<ModelPart> back = new ArrayList<>();
    private final Glow glow;
    private final boolean spreads;
    private final boolean splays;

    /**
     * Stays CHEST until prepare is called.
     */
    private EquipmentSlot slot = EquipmentSlot.CHEST;
    private HumanoidModel<?> vanilla;
    private float lift;
    private int glowLight = LightTexture.FULL_BRIGHT;

    public LookArmorModel(ModelPart root, Parts parts) {
        super(root);
        this.glow = parts.glow();
        for (String limb : LIMBS) {
            ModelPart part = root.getChild(limb);
            GROUPS.forEach((slot, group) -> {
                if (part.hasChild(group)) {
                    groups.computeIfAbsent(slot, ignored -> new ArrayList<>()).add(part.getChild(group));
                }
            });
        }
        // Identity keys, so a part counts as lit only if it is the exact object found from a
        // glowing path.
        Map<ModelPart, Boolean> lit = new IdentityHashMap<>();
        for (String[] path : parts.glowing()) {
            ModelPart part = find(root, path);
            glowing.add(part);
            lit.put(part, true);
            GROUPS.forEach((slot, group) -> {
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
        // Set once, so per-frame work for struck and spread only runs when some motion uses it.
        this.spreads = parts.motions().stream().anyMatch(motion -> motion.kind() == Kind.SPREAD);
        this.splays = parts.motions().stream().anyMatch(motion -> motion.kind() == Kind.SPLAY);
    }

    /**
     * Walks the names from the root; an empty path returns the root itself.
     */
    private static ModelPart find(ModelPart root, String[] path) {
        ModelPart part = root;
        for (String name : path) {
            part = part.getChild(name);
        }
        return part;
    }

    public static MeshDefinition baseMesh(CubeDeformation deformation) {
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(deformation);
        // Replaces the hat with a part that has no cubes, so the model keeps a hat part that draws
        // nothing.
        mesh.getRoot().addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        return mesh;
    }

    public static PartDefinition group(PartDefinition root, String limb, EquipmentSlot slot) {
        // Returns a fresh empty group for the caller to fill with cubes; a group already under
        // that limb with the same name is replaced.
        return root.getChild(limb).addOrReplaceChild(GROUPS.get(slot), CubeListBuilder.create(), PartPose.ZERO);
    }

    public void prepare(EquipmentSlot slot, HumanoidModel<?> vanilla) {
        this.slot = slot;
        this.vanilla = vanilla;
        // Hides every other slot's group, so one model instance can serve all four slots.
        groups.forEach((owner, parts) -> parts.forEach(part -> part.visible = owner == slot));
        this.lift = lift(vanilla);
    }

    public void animate(LivingEntity wearer, float limbSwing, float limbSwingAmount, float ageInTicks) {
        // Moves the head and hat by the vanilla head's offset so the armor head sits where the
        // vanilla head does.
        head.y += lift;
        hat.y += lift;
        if (slot == EquipmentSlot.CHEST && !back.isEmpty()) {
            boolean cape = capeShown(wearer);
            for (ModelPart part : back) {
                part.visible = !cape;
            }
        }
        // Fraction of health lost, for example 5 of 20 health gives 0.75; zero max health gives 0.
        float hurt = wearer.getMaxHealth() > 0
                ? Mth.clamp(1f - wearer.getHealth() / wearer.getMaxHealth(), 0f, 1f) : 0f;
        this.glowLight = glow == Glow.HUNGER ? hungerLight(hurt) : LightTexture.FULL_BRIGHT;
        if (moving.isEmpty()) {
            return;
        }
        // Gives each wearer its own time offset: id 100 gives 3 × 0.61 = 1.83, multiplied by 20
        // for 36.6 ticks, so wearers do not animate in step.
        float seed = (wearer.getId() % 97) * 0.61f;
        float struck = splays ? struck(wearer, ageInTicks) : 0f;
        float spread = spreads ? spread(wearer, ageInTicks) : 0f;
        for (Moving m : moving) {
            m.move(ageInTicks + seed * 20f, limbSwingAmount, struck, spread);
        }
    }

    private static int hungerLight(float hurt) {
        // Light level runs from 9 at full health upward: hurt 0.5 gives 9 + round(4.5) = 14, and
        // hurt 0.75 gives 16, capped at 15; the level is used for both block and sky.
        int level = Math.min(15, 9 + Math.round(hurt * 9f));
        return LightTexture.pack(level, level);
    }

    private static float struck(LivingEntity wearer, float ageInTicks) {
        if (wearer.hurtTime > 0 && wearer.hurtDuration > 0) {
            // Progress through the hurt flash, with the partial tick added: duration 10, hurtTime
            // 7 and age 3.5 give 3.5 / 10 = 0.35.
            float into = wearer.hurtDuration - wearer.hurtTime + (ageInTicks - Mth.floor(ageInTicks));
            return Mth.clamp(into / wearer.hurtDuration, 0f, 1f);
        }
        return 0f;
    }

    // Eases each wearer's spread amount towards its target, keeping the state per entity.
    private static float spread(LivingEntity wearer, float ageInTicks) {
        // The target is 0 on the ground, riding or in water, 1 when airborne and sneaking, and
        // 0.45 when airborne otherwise.
        boolean aloft = !wearer.onGround() && !wearer.isPassenger() && !wearer.isInWater();
        float target = !aloft ? 0f : wearer.isShiftKeyDown() ? 1f : 0.45f;
        // On first sight the state starts at the target, so there is no ease-in.
        float[] state = SPREADS.computeIfAbsent(wearer, ignored -> new float[]{target, ageInTicks});
        // It closes 20% of the gap per tick, with the step capped at 10 ticks: 2 ticks close 40%.
        float dt = Mth.clamp(ageInTicks - state[1], 0f, 10f);
        state[0] += (target - state[0]) * Math.min(1f, dt * 0.2f);
        state[1] = ageInTicks;
        return state[0];
    }

    private static boolean capeShown(LivingEntity wearer) {
        return wearer instanceof AbstractClientPlayer player
                && !player.isInvisible()
                && player.isModelPartShown(PlayerModelPart.CAPE)
                && player.getSkin().capeTexture() != null;
    }

    // Offset of the vanilla head's first cube top from the default, cached per head part.
    private static float lift(HumanoidModel<?> vanilla) {
        if (vanilla == null) {
            return 0f;
        }
        return LIFTS.computeIfAbsent(vanilla.head, head -> {
            float[] top = {Float.NaN};
            head.visit(new PoseStack(), (pose, path, index, cube) -> {
                // An empty path means the cube belongs to the head part itself, not to one of its
                // children.
                if (path.isEmpty() && index == 0) {
                    top[0] = cube.minY;
                }
            });
            return Float.isNaN(top[0]) ? 0f : top[0] + 8f;
        });
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int colour) {
        // Sprite-backed buffers are drawn with the vanilla model's geometry instead.
        if (buffer instanceof SpriteCoordinateExpander && vanilla != null) {
            vanilla.renderToBuffer(pose, buffer, light, overlay, colour);
            return;
        }
        // Takes the larger of world and glow light per channel: world block 4 and sky 12 against
        // glow 15 and 15 gives 15 and 15.
        int lit = LightTexture.pack(
                Math.max(LightTexture.block(light), LightTexture.block(glowLight)),
                Math.max(LightTexture.sky(light), LightTexture.sky(glowLight)));
        // One pass is enough when this slot has nothing glowing or the boost leaves the light
        // unchanged.
        if (!glowsIn.contains(slot) || lit == light) {
            super.renderToBuffer(pose, buffer, light, overlay, colour);
            return;
        }
        // Two passes: unlit parts with world light, then glowing parts with the boosted light.
        for (ModelPart part : glowing) {
            // skipDraw hides a part's own cubes while its children are still visited, so the dark
            // parents of glowing parts do not hide them.
            part.skipDraw = true;
        }
        super.renderToBuffer(pose, buffer, light, overlay, colour);
        for (ModelPart part : glowing) {
            part.skipDraw = false;
        }
        for (ModelPart part : dark) {
            part.skipDraw = true;
        }
        super.renderToBuffer(pose, buffer, lit, overlay, colour);
        for (ModelPart part : dark) {
            part.skipDraw = false;
        }
    }

    private record Moving(ModelPart part, Motion motion) {
        void move(float age, float walking, float struck, float spread) {
            // Each frame starts from the part's initial pose, so offsets do not build up across
            // frames.
            part.resetPose();
            // Phase is in seconds and is turned into ticks.
            float t = age + motion.phase() * 20f;
            float sign = motion.sign();
            switch (motion.kind()) {
                // Shown 3 ticks out of every 90.
                case GLINT -> part.visible = t % 90f < 3f;
                case SPREAD -> {
                    part.zRot += sign * spread * 1.1f;
                    part.yRot += sign * spread * 0.35f;
                    part.xRot += spread * 0.1f * Mth.sin(t * 0.25f);
                }
                case FLUTTER -> part.yRot += sign * (Mth.sin(t * 0.18f) * 0.08f - walking * 0.35f);
                case SPLAY -> {
                    // Opens over the first 30% of the hurt flash, holds until 70%, then closes:
                    // struck 0.15 and 0.85 both give 0.5.
                    float open = struck <= 0f ? 0f
                            : struck < 0.3f ? struck / 0.3f
                            : struck < 0.7f ? 1f : (1f - struck) / 0.3f;
                    // A small idle sway plus up to 0.7 radians when fully open.
                    part.xRot -= 0.04f * (1f + Mth.sin(t * 0.07f)) + open * 0.7f;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Paths are child names from the model root; the glow mode picks steady full light or
     * health-based light.
     */
    public record Parts(List<String[]> glowing, List<Motion> motions, List<String[]> back, Glow glow) {
    }

    public enum Kind {
        GLINT,
        SPREAD,
        FLUTTER,
        SPLAY
    }

    public enum Glow {
        STEADY,
        HUNGER
    }

    /**
     * Sign mirrors the motion between left and right parts; phase shifts its timing in seconds.
     */
    public record Motion(String[] path, Kind kind, float sign, float phase) {
    }
}
