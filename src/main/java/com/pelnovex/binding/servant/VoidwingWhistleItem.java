/*
 * Moves one Voidwing between the world and a FOLDED data component on the whistle stack.
 * interactLivingEntity folds an owned Voidwing that is not arriving, but only when the stack in
 * that hand has no component yet. useOn reads the component, tries a fixed list of spots near the
 * clicked block until VoidwingEntity.unfold returns a wing, and removes the component only then.
 * use only plays a sound and shows a hint. The tooltip, damage and lifespan overrides all branch
 * on whether the component is present.
 */
package com.pelnovex.binding.servant;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Voidwing Whistle.
 *
 * Right-click your own Voidwing with an empty whistle and it folds
 * into the whistle. Right-click a block while it's full and the wing
 * unfolds at the first free spot near it. Using it in the air plays
 * the whistle sound and shows a hint.
 */
public class VoidwingWhistleItem extends Item {
    public VoidwingWhistleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        // Anything that is not a Voidwing, or a wing still arriving, returns PASS so other
        // interactions can handle the click.
        if (!(target instanceof VoidwingEntity wing) || wing.arriving()) return InteractionResult.PASS;

        // The client only reports SUCCESS so the hand swings. The checks and the fold run on the
        // server.
        if (player.level().isClientSide) return InteractionResult.SUCCESS;

        // A whistle holds at most one wing. A full one refuses and returns CONSUME so nothing else
        // reacts to the click.
        if (player.getItemInHand(hand).has(ServantComponents.FOLDED.get())) {
            player.displayClientMessage(Component.translatable("message.binding.servant.whistle_full")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        if (!wing.isOwnedBy(player)) {
            // only the owner can fold a wing
            player.displayClientMessage(Component.translatable("message.binding.servant.whistle_not_yours")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // Reached only when the whistle is empty and the player owns the wing.
        wing.foldInto(player, hand);
        player.displayClientMessage(Component.translatable("message.binding.servant.whistle_folded")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        FoldedWing folded = stack.get(ServantComponents.FOLDED.get());
        // An empty whistle returns PASS, so the clicked block's normal use still happens.
        if (folded == null) return InteractionResult.PASS;

        Level level = context.getLevel();
        // Unfolding spawns an entity, so it happens on the server only. The client just reports
        // SUCCESS.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;

        // Unfold inside the clicked block if it has no collision,
        // otherwise in front of the clicked face. Then try small
        // nudges around that spot in case it's blocked.
        BlockPos clicked = context.getClickedPos();
        // Example: clicking the top face of stone at (10,63,-3) gives base (10,64,-3). Clicking a
        // block with no collision shape, such as tall grass, uses that block's own position.
        BlockPos base = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        Player player = context.getPlayer();
        // Without a player, the wing faces yaw 0.
        float yaw = player == null ? 0 : player.getYRot();

        VoidwingEntity unfolded = null;
        // Tries the spots in order and keeps the first that succeeds: the block centre, half-block
        // steps along x and then z, then 0.5 and 1 up. For base (10,64,-3), the first try is
        // (10.5,64,-2.5) and the last is (10.5,65,-2.5).
        for (double[] offset : new double[][]{
                {0, 0, 0}, {0.5, 0, 0}, {-0.5, 0, 0}, {0, 0, 0.5}, {0, 0, -0.5},
                {0, 0.5, 0}, {0, 1, 0}}) {
            Vec3 at = new Vec3(base.getX() + 0.5 + offset[0],
                    base.getY() + offset[1],
                    base.getZ() + 0.5 + offset[2]);
            unfolded = VoidwingEntity.unfold(serverLevel, folded, at, yaw);
            if (unfolded != null) break;
        }

        // All seven spots failed. The component stays on the stack, so the wing is still held.
        if (unfolded == null) {
            if (player != null) player.displayClientMessage(
                    Component.translatable("message.binding.servant.whistle_no_room")
                            .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        // Removed only after a successful unfold, so a failed attempt never loses the wing.
        stack.remove(ServantComponents.FOLDED.get());
        if (player != null) player.displayClientMessage(
                Component.translatable("message.binding.servant.whistle_unfolded")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The whistle always sounds; the server adds a hint line
        // depending on whether it holds a wing.
        level.playSound(player, player.getX(), player.getEyeY(), player.getZ(),
                ServantSounds.VOIDWING_WHISTLE.get(), SoundSource.PLAYERS, 0.9f,
                0.95f + level.random.nextFloat() * 0.1f);
        // The hint is sent from the server only, so the player gets a single message rather than
        // one from each side.
        if (!level.isClientSide) {
            boolean full = stack.has(ServantComponents.FOLDED.get());
            player.displayClientMessage(Component.translatable(full
                            ? "message.binding.servant.whistle_hint_full"
                            : "message.binding.servant.whistle_hint_empty")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        // A 20-tick (one second) cooldown, applied on both sides, limits how often the whistle can
        // be blown.
        player.getCooldowns().addCooldown(this, 20);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        FoldedWing folded = stack.get(ServantComponents.FOLDED.get());
        if (folded == null) {
            tooltip.add(Component.translatable("item.binding.voidwing_whistle.empty")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // A wing without a custom name shows the entity's translated name instead.
            Component name = folded.name().orElseGet(
                    () -> Component.translatable("entity.binding.voidwing"));
            tooltip.add(Component.translatable("item.binding.voidwing_whistle.holds", name)
                    .withStyle(ChatFormatting.DARK_PURPLE));
            // Both values are rounded up, so 7.2 of 20 health shows as 8/20 and 0.3 shows as 1.
            tooltip.add(Component.translatable("item.binding.voidwing_whistle.health",
                    Mth.ceil(folded.health()), Mth.ceil(folded.maxHealth()))
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.binding.voidwing_whistle.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("item.binding.voidwing_whistle.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        // a full whistle can't be destroyed
        return !stack.has(ServantComponents.FOLDED.get());
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // a dropped full whistle never despawns
        return stack.has(ServantComponents.FOLDED.get()) ? Integer.MAX_VALUE
                : super.getEntityLifespan(stack, level);
    }
}
