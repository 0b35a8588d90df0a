/*
 * Poses a bell model made of two named halves for a `FallenBell`. `setupAnim` recovers the partial
 * tick and passes the bell's phase, phase time and struck amount to `pose`, which splits the
 * halves apart in phase 5 and adds a shiver while struck.
 */
package com.pelnovex.binding.unwoken.great.carillon.client;

import com.pelnovex.binding.unwoken.great.carillon.FallenBell;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class FallenBellModel extends HierarchicalModel<FallenBell> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("binding", "carillon_bell"), "main");

    private final ModelPart root;
    private final ModelPart left;
    private final ModelPart right;

    /**
     * The root must have children named `fallen_left` and `fallen_right`; they are looked up once
     * here.
     */
    public FallenBellModel(ModelPart root) {
        this.root  = root;
        this.left  = root.getChild("fallen_left");
        this.right = root.getChild("fallen_right");
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(FallenBell bell, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        // `ageInTicks` is `tickCount` plus the partial tick, so subtracting gives the fraction
        // back: 41.3 - 41 = 0.3.
        float partial = ageInTicks - bell.tickCount;
        pose(bell.phase(), bell.phaseTime(partial), bell.struck(partial), ageInTicks);
    }

    /** Poses the two halves for a phase and time, plus a shiver while struck. */
    public void pose(byte phase, float t, float struck, float ageInTicks) {
        // `pose` resets the parts itself, so it can also be called without `setupAnim`.
        root.getAllParts().forEach(ModelPart::resetPose);
        if (phase == 5) {
            // ease-out: the hard turn comes first, the settling last
            float k = Mth.clamp(t / 14.0F, 0.0F, 1.0F);
            // At t = 7, k = 0.5 and e = 0.75, so each half has turned 0.675 rad and shifted 1.125
            // but sunk only 0.5, since the drop follows k squared. From t = 14 on, the clamp holds
            // the final pose.
            float e = 1.0F - (1.0F - k) * (1.0F - k);
            left.zRot  =  0.90F * e;
            right.zRot = -0.90F * e;
            left.x     =  1.5F  * e;
            right.x    = -1.5F  * e;
            left.y     +=  2.0F  * k * k;
            right.y    +=  2.0F  * k * k;
        }
        if (struck > 0) {
            // The same offset goes to both halves, so they sway together, and a struck value of 0
            // adds nothing.
            float s = Mth.sin(ageInTicks * 2.6F) * 0.04F * struck;
            left.zRot  += s;
            right.zRot += s;
        }
    }
}
