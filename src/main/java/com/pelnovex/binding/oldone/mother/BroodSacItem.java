/*
 * Gives a usable item that spawns a fan of player-owned broodlings in front of the user. Each use
 * also plays a sound, sprays blood, sets a cooldown and awards a use stat. The tooltip shows the
 * brood count and the cooldown in seconds.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A brood sac torn from the Mother. One use lets go {@value #YOUNG}
 * {@link BroodlingEntity BroodlingEntities} owned by the user, fanned out in
 * front of them, and then puts the item on a {@value #COOLDOWN}-tick cooldown.
 */
public class BroodSacItem extends Item {
    public static final int YOUNG = 4;
    public static final int COOLDOWN = 90 * 20;

    public BroodSacItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.brood_sac.gift",
                YOUNG, 45).withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.brood_sac.safe")
                .withStyle(ChatFormatting.GRAY));
        // COOLDOWN is in ticks, so dividing by 20 shows 90 seconds.
        tooltip.add(Component.translatable("item.binding.brood_sac.again", COOLDOWN / 20)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.binding.brood_sac.tooltip")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success, so the hand swings. Spawning, sound and cooldown happen
        // on the server.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        Vec3 look = sp.getViewVector(1.0F);
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A look straight up or down has no flat part, so +Z is used instead of normalising a
        // near-zero vector.
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        // Fan the brood out across the player's facing.
        for (int i = 0; i < YOUNG; i++) {
            // Spreads the brood symmetrically in 0.6-radian steps. With 4, the angles are -0.9,
            // -0.3, 0.3 and 0.9 radians.
            double a = (i - (YOUNG - 1) * 0.5) * 0.6;
            // Rotates the flat facing about the vertical axis by a.
            Vec3 dir = new Vec3(flat.x * Math.cos(a) - flat.z * Math.sin(a), 0.0,
                    flat.x * Math.sin(a) + flat.z * Math.cos(a));
            // Each one starts 1.2 blocks out along its direction and 0.3 above the player's feet.
            Vec3 at = sp.position().add(dir.scale(1.2)).add(0.0, 0.3, 0.0);
            BroodlingEntity.forOwner(server, sp, at, dir);
        }
        server.playSound(null, sp.getX(), sp.getY(), sp.getZ(), MotherSounds.BROOD_SAC.get(),
                SoundSource.PLAYERS, 1.2F, 1.0F);
        server.sendParticles(ModParticles.BLOOD.get(), sp.getX() + flat.x * 0.6,
                sp.getEyeY() - 0.4, sp.getZ() + flat.z * 0.6, 24, 0.25, 0.25, 0.25, 0.25);
        // The cooldown is set only after the brood is spawned, and only on the server path.
        sp.getCooldowns().addCooldown(this, COOLDOWN);
        sp.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.consume(stack);
    }
}
