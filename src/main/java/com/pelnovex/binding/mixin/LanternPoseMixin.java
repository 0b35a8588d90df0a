package com.pelnovex.binding.mixin;

import com.pelnovex.binding.lantern.client.LanternHold;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the carried lantern out. Vanilla poses the arms during {@code HumanoidModel.setupAnim}; this runs at
 * its TAIL so it lands after the vanilla poses, and {@link LanternHold} sets the arms.
 * {@code require = 0}: if the target is not found the arms simply stay vanilla.
 */
@Mixin(HumanoidModel.class)
public abstract class LanternPoseMixin<T extends LivingEntity>
{
    /**
     * The full descriptor pins the LivingEntity overload of setupAnim.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"), require = 0)
    private void binding$holdLanternOut(T living, float limbSwing, float limbSwingAmount,
                                        float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci)
    {
        // Skip the pose when the animation inputs are all zero.
        if (ageInTicks == 0.0F && limbSwingAmount == 0.0F && netHeadYaw == 0.0F && headPitch == 0.0F)
        {
            // The arm poses vanilla set earlier in setupAnim are kept as they are.
            return;
        }

        // The cast through Object is needed because this class is not a HumanoidModel at compile
        // time. At runtime it is the model being animated.
        LanternHold.poseArms((HumanoidModel) (Object) this, living, ageInTicks);
    }
}
