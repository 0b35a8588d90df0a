// Stand-in for Curios' SlotContext: the slot a curio is in, by the entity wearing it.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(LivingEntity entity) {
}
