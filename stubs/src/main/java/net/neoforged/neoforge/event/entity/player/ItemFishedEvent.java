// Stand-in for NeoForge's ItemFishedEvent: posted when a player reels in a catch.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> drops;
    private int rodDamage;
    private final FishingHook hookEntity;

    public ItemFishedEvent(List<ItemStack> stacks, int rodDamage, FishingHook hook) {
        super(hook.getPlayerOwner());
        this.drops = stacks;
        this.rodDamage = rodDamage;
        this.hookEntity = hook;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getRodDamage() {
        return rodDamage;
    }

    public void setRodDamage(int rodDamage) {
        this.rodDamage = rodDamage;
    }

    public FishingHook getHookEntity() {
        return hookEntity;
    }

    /**
     * Stores any amount, negatives included, unlike NeoForge, which throws
     * IllegalArgumentException on a negative one.
     */
    public void damageRodBy(int rodDamage) {
        this.rodDamage = rodDamage;
    }
}
