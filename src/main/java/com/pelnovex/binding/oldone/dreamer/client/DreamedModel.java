package com.pelnovex.binding.oldone.dreamer.client;

import com.pelnovex.binding.oldone.dreamer.DreamedEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * A dreamed copy of a player: the player's own body (wide or slim, baked from the player layers),
 * moving like a drowned thing: arms held out before it and drifting as if in water, the head
 * lolling; while it sinks away its arms rise over its head.
 */
public class DreamedModel extends PlayerModel<DreamedEntity> {
    /** setupAnim receives no partial tick, so prepareMobModel keeps it here. */
    private float partialTick;

    public DreamedModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void prepareMobModel(DreamedEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        this.partialTick = partialTick;
    }

    @Override
    public void setupAnim(DreamedEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float drift = Mth.sin(ageInTicks * 0.067F);
        float sink = entity.sinking(partialTick);
        if (sink >= 0.0F) {
            // Sinking away: the arms rise overhead as it goes under.
            float k = Math.min(1.0F, sink / DreamedEntity.SINK_TICKS);
            rightArm.xRot = Mth.lerp(k, rightArm.xRot, -2.9F);
            leftArm.xRot = Mth.lerp(k, leftArm.xRot, -2.9F);
        } else {
            // Reaching out before it, drifting slowly out of step.
            rightArm.xRot = -1.45F + drift * 0.12F;
            leftArm.xRot = -1.45F - drift * 0.12F;
            rightArm.zRot = -0.1F + Mth.cos(ageInTicks * 0.09F) * 0.05F;
            leftArm.zRot = 0.1F - Mth.cos(ageInTicks * 0.09F) * 0.05F;
        }
        head.zRot += Mth.sin(ageInTicks * 0.045F) * 0.12F;
        hat.copyFrom(head);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
    }
}
