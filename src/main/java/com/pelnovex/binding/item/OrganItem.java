/*
 * An organ item tied to one Organ kind. On use, the client predicts success from
 * Organs.hasRoomFor, while the server does the real restore through Organs.restore. On success the
 * server consumes one item, then applies damage, bleeding, a sound and a message. Heart items play
 * a heartbeat sound while held, and the tooltip names the owner stored on the stack.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A harvested organ. Use it to press it back into the player's body; a heart held in either hand
 * goes on beating.
 */
public class OrganItem extends Item {
    private final Organ.Kind kind;

    public OrganItem(Organ.Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Organ.Kind kind() {
        return kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // The client changes nothing here. It returns success only when the body has room for this
        // kind, and pass otherwise.
        if (level.isClientSide) {
            // Only claim the use when the body has room for this organ.
            return Organs.hasRoomFor(player, kind)
                    ? InteractionResultHolder.success(stack)
                    : InteractionResultHolder.pass(stack);
        }
        // The server side always holds a ServerPlayer here.
        var sp = (ServerPlayer) player;
        // When restore fails, nothing is consumed and no harm is done; the player only gets the
        // no-room message.
        if (!Organs.restore(sp, kind)) {
            player.displayClientMessage(Component.translatable("message.binding.organ_no_room", stack.getHoverName())
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // The item is consumed only after the restore has succeeded, so a failed attempt keeps the
        // organ.
        stack.consume(1, player);
        // Putting it back hurts and bleeds.
        player.hurt(Harvesting.damage(sp.serverLevel(), Harvesting.HARVEST, null), 2.0f);
        Harvesting.bleed(sp.serverLevel(), player, 12);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HARVEST_SQUELCH.get(), SoundSource.PLAYERS, 1.0f, 0.7f);
        player.displayClientMessage(Component.translatable("message.binding.organ_restored",
                Component.translatable(getDescriptionId()))
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // A heart beats while held in either hand.
        if (kind != Organ.Kind.HEART || level.isClientSide || !(entity instanceof LivingEntity living)) return;
        // The check uses the level's game time, so it fires on ticks 0, 18, 36 and so on, and
        // every heart in the level beats in step.
        if (level.getGameTime() % 18 != 0) return; // ~67 bpm.
        // selected covers the main-hand hotbar slot; the off hand is matched by stack identity,
        // not by item type.
        if (selected || living.getOffhandItem() == stack)
            level.playSound(null, living.getX(), living.getY() + 1, living.getZ(),
                    ModSounds.HEARTBEAT.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        String owner = stack.get(ModDataComponents.ORGAN_OWNER.get());
        // The owner line appears only when the stack carries an owner component.
        if (owner != null)
            tip.add(Component.translatable("item.binding.organ.owner", owner).withStyle(ChatFormatting.DARK_RED));
        tip.add(Component.translatable("item.binding.organ.tooltip").withStyle(ChatFormatting.GRAY));
    }

    /** Hearts beat every 18 ticks. */
    public static final int HEARTBEAT_TICKS = 18;
}
