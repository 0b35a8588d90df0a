// Stand-in for Minecraft's PiglinAi: piglin behaviour constants, such as the item piglins barter for.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class PiglinAi {
    public static final Item BARTERING_ITEM = Items.GOLD_INGOT;

    private PiglinAi() {
    }
}
