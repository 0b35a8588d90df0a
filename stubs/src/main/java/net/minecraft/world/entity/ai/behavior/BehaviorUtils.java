// Stand-in for Minecraft's BehaviorUtils: helpers of brain behaviours, such as throwing an item.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    public static void throwItem(LivingEntity from, ItemStack stack, Vec3 toward) {
        throwItem(from, stack, toward, new Vec3(0.3F, 0.3F, 0.3F), 0.3F);
    }

    public static void throwItem(LivingEntity from, ItemStack stack, Vec3 toward, Vec3 speed, float yOffset) {
        double y = from.getEyeY() - yOffset;
        ItemEntity item = new ItemEntity(from.level(), from.getX(), y, from.getZ(), stack);
        item.setThrower(from);
        Vec3 dir = toward.subtract(from.position());
        if (dir.lengthSqr() > 1.0E-7) dir = dir.normalize();
        item.setDeltaMovement(dir.multiply(speed));
        item.setDefaultPickUpDelay();
        from.level().addFreshEntity(item);
    }
}
