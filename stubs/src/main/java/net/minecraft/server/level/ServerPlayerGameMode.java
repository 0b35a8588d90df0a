// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, its right clicks, and breaking blocks as that player.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;
    /** The block being mined while the attack button is held, its state then, and the progress made (1 breaks it). */
    @Nullable
    private BlockPos destroyPos;
    private BlockState destroyState;
    private float destroyProgress;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        return true;
    }

    public boolean isCreative() {
        return gameMode.isCreative();
    }

    /** Uses the held item in the air: nothing while the item cools down, else the right-click event (a cancel answers), then the item. */
    public InteractionResult useItem(Player player, Level level, ItemStack stack, InteractionHand hand) {
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /**
     * Uses the held item on a block: the right-click event (a cancel answers), the item's first-use hook, the block
     * with the item (after its phase of the item-on-block event, whose cancel answers for it), then for the main hand without it (skipped while secondary use is active and a hand holds
     * something, unless the event asks for it), then the item unless it cools down.
     */
    public InteractionResult useItemOn(Player player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        if (!event.getUseItem().isFalse() && !stack.isEmpty()) {
            InteractionResult first = stack.onItemUseFirst(new UseOnContext(player, hand, hit));
            if (first != InteractionResult.PASS) {
                return first;
            }
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean skipBlock = player.isSecondaryUseActive() && holding;
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !skipBlock) {
            BlockState state = level.getBlockState(pos);
            UseItemOnBlockEvent blockPhase = NeoForge.EVENT_BUS.post(
                    new UseItemOnBlockEvent(new UseOnContext(player, hand, hit), UseItemOnBlockEvent.UsePhase.BLOCK));
            ItemInteractionResult onBlock = blockPhase.isCanceled() ? blockPhase.getCancellationResult()
                    : state.useItemOn(stack, level, player, hand, hit);
            if (onBlock.consumesAction()) {
                return onBlock.result();
            }
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) {
                    return plain;
                }
            }
        }
        if (stack.isEmpty() || event.getUseItem().isFalse() || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * The attack button pressed on a block: the left-click event (a cancel ends it), then, within reach, the break at
     * once in creative; else the block's attack, and the break if one tick's progress does it, or the mining begins,
     * to go on each tick while the button is held. Returns the progress a tick makes, 0 when no mining began.
     */
    public float startDestroyBlock(BlockPos pos, Direction face) {
        abortDestroyBlock();
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled() || !player.canInteractWithBlock(pos, 1.0)) {
            return 0;
        }
        if (isCreative()) {
            destroyBlock(pos);
            return 0;
        }
        level.getBlockState(pos).attack(level, pos, player);
        BlockState state = level.getBlockState(pos);
        float progress = state.isAir() ? 0 : destroyProgress(state, pos);
        if (progress >= 1.0F) {
            destroyBlock(pos);
        } else if (progress > 0) {
            destroyPos = pos.immutable();
            destroyState = state;
            destroyProgress = progress;
            return progress;
        }
        return 0;
    }

    /** The attack button let go: the mining stops. */
    public void abortDestroyBlock() {
        destroyPos = null;
    }

    /** Each tick the held button mines on; once the progress reaches 1 the block breaks, and a block changed meanwhile ends it. */
    public void tick() {
        if (destroyPos == null) return;
        BlockPos pos = destroyPos;
        BlockState state = player.serverLevel().getBlockState(pos);
        if (state != destroyState) {
            abortDestroyBlock();
            return;
        }
        destroyProgress += destroyProgress(state, pos);
        if (destroyProgress >= 1.0F) {
            abortDestroyBlock();
            destroyBlock(pos);
        }
    }

    /** What one tick of mining does: the player's speed on it (its break-speed event) over the hardness, slower where it can't harvest. */
    private float destroyProgress(BlockState state, BlockPos pos) {
        float hardness = state.getDestroySpeed(player.serverLevel(), pos);
        float speed = player.getDestroySpeed(state);
        if (hardness < 0 || speed <= 0) return 0;
        return speed / hardness / (canHarvest(state) ? 30 : 100);
    }

    /** Whether the block drops for this player: the right tool where it needs one, as the harvest-check event lets it. */
    private boolean canHarvest(BlockState state) {
        return NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(player, state, player.hasCorrectToolForDrops(state))).canHarvest();
    }

    /** Breaks a block as the player would: the break event first (cancelled: nothing), the block's hooks, drops outside creative where it harvests. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameMode == GameType.SPECTATOR || gameMode == GameType.ADVENTURE) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            state.getBlock().destroy(level, pos, destroyed);
        }
        if (removed && !isCreative() && canHarvest(destroyed)) {
            state.getBlock().playerDestroy(level, player, pos, destroyed, blockEntity, player.getMainHandItem().copy());
        }
        return removed;
    }
}
