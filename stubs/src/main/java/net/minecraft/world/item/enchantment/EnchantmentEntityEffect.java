// Stand-in for Minecraft's EnchantmentEntityEffect: an enchantment's effect on an entity, at a level.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EnchantmentEntityEffect {
    void apply(ServerLevel level, int enchantmentLevel, Entity victim, Entity attacker);
}
