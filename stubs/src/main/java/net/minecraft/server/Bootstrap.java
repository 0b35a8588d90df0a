// Stand-in for Minecraft's Bootstrap: registers the game's own entries (items, sounds, effects, ...) once, before mods.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    /** Loads each class whose static fields register the game's own entries into the built-in registries. */
    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        java.util.Objects.requireNonNull(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_GENERIC);
        java.util.Objects.requireNonNull(net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED);
        java.util.Objects.requireNonNull(net.minecraft.world.item.alchemy.Potions.WATER);
        java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
        java.util.Objects.requireNonNull(net.minecraft.world.item.ArmorMaterials.LEATHER);
        java.util.Objects.requireNonNull(net.minecraft.world.item.Instruments.PONDER_GOAT_HORN);
        java.util.Objects.requireNonNull(net.minecraft.world.level.gameevent.GameEvent.STEP);
        java.util.Objects.requireNonNull(net.minecraft.world.inventory.MenuType.CRAFTING);
        java.util.Objects.requireNonNull(net.minecraft.world.item.crafting.RecipeSerializer.SHAPELESS_RECIPE);
        java.util.Objects.requireNonNull(net.minecraft.world.item.crafting.RecipeType.CRAFTING);
        java.util.Objects.requireNonNull(net.minecraft.advancements.CriteriaTriggers.CONSUME_ITEM);
    }
}
