// Stand-in for NeoForge's UseItemOnBlockEvent: posted when an item is used on a block, once per phase.
package net.neoforged.neoforge.event.entity.player;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final UseOnContext useOnContext;
    private final UsePhase usePhase;
    private ItemInteractionResult cancellationResult;

    public UseItemOnBlockEvent(UseOnContext context, UsePhase usePhase) {
        this.useOnContext = context;
        this.usePhase = usePhase;
        this.cancellationResult = ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public UseOnContext getUseOnContext() {
        return useOnContext;
    }

    public UsePhase getUsePhase() {
        return usePhase;
    }

    public ItemInteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(ItemInteractionResult cancellationResult) {
        this.cancellationResult = cancellationResult;
    }

    @Nullable
    public Player getPlayer() {
        return useOnContext.getPlayer();
    }

    public Level getLevel() {
        return useOnContext.getLevel();
    }

    public BlockPos getPos() {
        return useOnContext.getClickedPos();
    }

    public Direction getFace() {
        return useOnContext.getClickedFace();
    }

    public ItemStack getItemStack() {
        return useOnContext.getItemInHand();
    }

    public InteractionHand getHand() {
        return useOnContext.getHand();
    }

    public void cancelWithResult(ItemInteractionResult result) {
        setCancellationResult(result);
        setCanceled(true);
    }

    public enum UsePhase {
        ITEM_BEFORE_BLOCK,
        BLOCK,
        ITEM_AFTER_BLOCK
    }
}
