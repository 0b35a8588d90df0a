// Stand-in for Minecraft's Containers: dropping a container's stacks into the world as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        dropContents(level, pos.getX(), pos.getY(), pos.getZ(), container);
    }

    public static void dropContents(Level level, Entity entity, Container container) {
        dropContents(level, entity.getX(), entity.getY(), entity.getZ(), container);
    }

    private static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, x, y, z, container.getItem(i));
        }
    }

    public static void dropContents(Level level, BlockPos pos, Iterable<ItemStack> stacks) {
        for (ItemStack s : stacks) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
        }
    }

    /** Drops the stack as item entities of random size near the point, with a small random push. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        double width = net.minecraft.world.entity.EntityType.ITEM.getWidth();
        double inner = 1.0 - width;
        double half = width / 2.0;
        double px = Math.floor(x) + level.random.nextDouble() * inner + half;
        double py = Math.floor(y) + level.random.nextDouble() * inner;
        double pz = Math.floor(z) + level.random.nextDouble() * inner + half;
        while (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, px, py, pz, stack.split(level.random.nextInt(21) + 10));
            item.setDeltaMovement(level.random.triangle(0.0, 0.11485000171139836),
                    level.random.triangle(0.2, 0.11485000171139836), level.random.triangle(0.0, 0.11485000171139836));
            level.addFreshEntity(item);
        }
    }
}
