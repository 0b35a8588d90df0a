// Stand-in for Minecraft's Enemy: marks a hostile entity.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
