package com.pelnovex.binding.spoils.client.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The firstdark suit's own refinements on {@link SpoilArmorModel}: besides the shared
 * motions, chosen parts ripple, breathe, spin or twinkle of their own accord.
 */
public class FirstdarkArmorModel extends SpoilArmorModel {

    /** The ways the suit moves of its own accord, beyond the walk-cycle sway. */
    public enum Way {
        /** A drifting sway that lifts further while walking. */
        RIPPLE,
        /** A slow swelling and subsiding of scale. */
        BREATHE,
        /** A steady turn about the vertical axis. */
        SPIN,
        /** Flickering in and out of sight. */
        TWINKLE
    }

    /** One spoiled part that moves of its own accord, and the manner of it. */
    public record Extra(String[] path, Way way, float sign, float phase) {}

    private final List<Moving> extras = new ArrayList<>();

    /**
     * Each Extra's path is walked by child name from the root. A name that is absent makes
     * getChild throw, so construction fails.
     */
    public FirstdarkArmorModel(ModelPart root, Parts parts, List<Extra> extra) {
        super(root, parts);
        for (Extra e : extra) {
            ModelPart part = root;
            for (String name : e.path()) {
                part = part.getChild(name);
            }
            extras.add(new Moving(part, e));
        }
    }

    @Override
    public void animate(LivingEntity wearer, float limbSwing, float limbSwingAmount,
                        float ageInTicks) {
        super.animate(wearer, limbSwing, limbSwingAmount, ageInTicks);
        // Per-wearer offset so several wearers do not move in step.
        float seed = (wearer.getId() % 97) * 0.61f;
        // The seed is scaled by 20 into ticks. Id 200 gives 200 % 97 = 6, and 6 × 0.61 × 20 is
        // about 73 ticks ahead.
        for (Moving m : extras) {
            m.move(ageInTicks + seed * 20.0f, limbSwingAmount);
        }
    }

    /** A part that moves of its own accord. */
    private record Moving(ModelPart part, Extra extra) {
        void move(float age, float walking) {
            // Phase uses the same ×20 scale, so a phase of 0.5 starts 10 ticks later.
            float t = age + extra.phase() * 20.0f;
            float sign = extra.sign();
            switch (extra.way()) {
                case RIPPLE -> {
                    // Every way but TWINKLE resets first, so the added rotation and scale replace
                    // last frame's instead of piling up.
                    part.resetPose();
                    // Idle sway plus a forward lift that grows with walking.
                    part.xRot += Mth.sin(t * 0.11f) * 0.14f + walking * 0.32f;
                    part.zRot += sign * Mth.sin(t * 0.07f + 0.8f) * 0.06f;
                }
                case BREATHE -> {
                    part.resetPose();
                    // An 80-tick breath swells over the first 48 ticks to 1.14 at its peak, then
                    // subsides to 1.0 over the last 32.
                    float cycle = (t % 80.0f) / 80.0f;
                    float breath = cycle < 0.6f
                            ? Mth.sin((cycle / 0.6f) * Mth.HALF_PI)
                            : Mth.cos(((cycle - 0.6f) / 0.4f) * Mth.HALF_PI);
                    float swell = 1.0f + 0.14f * breath;
                    part.xScale = swell;
                    part.yScale = swell;
                    part.zScale = swell;
                }
                case SPIN -> {
                    part.resetPose();
                    // The angle grows with t and is never wrapped; resetPose keeps it absolute
                    // each frame.
                    part.yRot += sign * t * 0.035f;
                }
                // One wave lasts about 70 ticks (2π / 0.09). The sine stays below -0.5 for a third
                // of that, about 23 ticks. Pose is not reset here, only visibility.
                case TWINKLE -> {
                    // Hidden for the stretch of each cycle where the wave dips lowest.
                    part.visible = Mth.sin(t * 0.09f) > -0.5f;
                }
            }
        }
    }
}
