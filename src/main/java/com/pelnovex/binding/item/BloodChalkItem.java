/*
 * Chalk item that stores a selected sigil index in a data component and draws it as SigilBlock
 * states. useOn() either opens the picker when sneaking, rewrites an existing sigil with the
 * selection, or places a new sigil on a replaceable block or above an upward face. Every
 * successful server-side drawing goes through drawn(), which plays the sound, spawns particles and
 * costs durability. Use in the air only opens the picker, and the name and tooltip show the
 * current selection.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.ritual.Sigil;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Draws the selected sigil on the ground. Sneak-use on a block, or use in the air, opens the sigil
 * picker. Each drawing costs one point of durability.
 */
public class BloodChalkItem extends Item {
    public BloodChalkItem(Properties properties) {
        super(properties);
    }

    public static Sigil selected(ItemStack stack) {
        // A missing component reads as index 0, and an index Sigil.byIndex cannot resolve falls
        // back to EYE, so a sigil is always returned.
        Sigil sigil = Sigil.byIndex(stack.getOrDefault(ModDataComponents.SIGIL.get(), 0));
        return sigil != null ? sigil : Sigil.EYE;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // sneak-use opens the sigil picker instead of drawing
        if (player != null && player.isSecondaryUseActive()) {
            // Only the client opens the picker; sidedSuccess still reports success on both sides
            // so the swing and interaction are handled consistently.
            if (level.isClientSide) ClientHooks.openSigilPicker(context.getHand());
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        ItemStack stack = context.getItemInHand();
        Sigil sigil = selected(stack);
        BlockPos clicked = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clicked);

        // redraw an existing sigil in place; the redrawn sigil is unlit
        if (clickedState.getBlock() instanceof SigilBlock) {
            // Clicking a sigil that already shows the selection does nothing and costs no
            // durability.
            if (clickedState.getValue(SigilBlock.SIGIL) == sigil.ordinal()) return InteractionResult.PASS;
            if (!level.isClientSide) {
                // Flag 3 updates neighbours and sends the change to clients; resetting LIT means a
                // redrawn sigil must be lit again.
                level.setBlock(clicked,
                        clickedState.setValue(SigilBlock.SIGIL, sigil.ordinal()).setValue(SigilBlock.LIT, false), 3);
                drawn(level, clicked, stack, player, context.getHand());
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // replaceable blocks are drawn over directly; otherwise only the top face works
        boolean inPlace = clickedState.canBeReplaced();
        // Clicking tall grass draws in its place, clicking the top of stone draws on the block
        // above, and clicking the side of stone fails.
        if (!inPlace && context.getClickedFace() != Direction.UP) {
            return InteractionResult.FAIL;
        }
        BlockPos target = inPlace ? clicked : clicked.above();
        BlockState drawing = SigilBlock.of(sigil);
        // Even above an upward face, the target must itself be replaceable and the sigil block
        // must be able to survive there.
        if (!level.getBlockState(target).canBeReplaced() || !drawing.canSurvive(level, target)) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            level.setBlock(target, drawing, 3);
            drawn(level, target, stack, player, context.getHand());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void drawn(Level level, BlockPos pos, ItemStack stack, Player player, InteractionHand hand) {
        // With a null player, the sound reaches all nearby players including the drawer; pitch
        // varies between 0.9 and 1.1.
        level.playSound(null, pos, ModSounds.CHALK_DRAW.get(), SoundSource.BLOCKS, 0.9f,
                0.9f + level.random.nextFloat() * 0.2f);
        if (level instanceof ServerLevel serverLevel) {
            // Eight dust particles are spread 0.25 blocks horizontally, just above the floor of
            // the target block.
            serverLevel.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.04f, 0.06f), 0.7f),
                    pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5, 8, 0.25, 0.01, 0.25, 0.0);
        }
        // Without a player, as in non-player use, the drawing costs no durability.
        if (player != null) {
            // The equipment slot matches the hand used, so the break animation and item removal
            // hit the right hand.
            stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Use in the air only opens the picker; the held stack is returned unchanged.
        if (level.isClientSide) ClientHooks.openSigilPicker(hand);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name reads as the item name followed by the selected sigil in parentheses, so it
        // changes when the player picks another sigil.
        return Component.translatable(getDescriptionId(stack)).append(Component.literal(" ("))
                .append(selected(stack).displayName()).append(Component.literal(")"));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Sigil sigil = selected(stack);
        tooltip.add(Component.translatable("item.binding.blood_chalk.drawing",
                sigil.glyph(), sigil.displayName()).withStyle(ChatFormatting.DARK_RED));
        tooltip.add(Component.translatable("item.binding.blood_chalk.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.binding.blood_chalk.tooltip2").withStyle(ChatFormatting.GRAY));
    }
}
