package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.unwoken.well.Wells;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Pilgrim's Chart: right-click and it tells you, in a direction, where
 * the nearest known well-mouth is. One read every {@link #COOLDOWN} ticks --
 * it's a chart, not a compass that spins.
 *
 * The chart names a direction and a rough distance, and shows the answer
 * on the action bar.
 */
public class PilgrimsChartItem extends Item {

    /** How far the chart reaches, in blocks. */
    public static final int REACH = 4000;

    /** Ticks between reads. */
    public static final int COOLDOWN = 60;

    /** Eight points, so the read is a direction not a vector. */
    private static final String[] WAYS = {
            "north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"
    };

    public PilgrimsChartItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level instanceof ServerLevel server) {
            // The cooldown is set before the read, so a read that finds nothing, or that happens
            // outside the overworld, still costs the full 60 ticks.
            player.getCooldowns().addCooldown(this, COOLDOWN);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.8F);
            read(server, serverPlayer);
            return InteractionResultHolder.success(stack);
        }

        // The read and the cooldown happen on the server only.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** One read: find the nearest known well and phrase the bearing. */
    public static Component read(ServerLevel level, ServerPlayer player) {
        if (level.dimension() != Level.OVERWORLD) {
            // the chart only reads in the overworld.
            Component line = Component.translatable("message.binding.unwoken.chart.elsewhere");
            player.displayClientMessage(line.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            return line;
        }

        Wells.Nearest nearest =
                Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(), REACH, 24);
        BlockPos well = nearest.well();

        Component line;
        // Unsure is checked first, so an unfinished search reads as unsure even if it has already
        // turned up a well.
        if (nearest.unsure()) {
            line = Component.translatable("message.binding.unwoken.chart.unsure");
        } else if (well == null) {
            line = Component.translatable("message.binding.unwoken.chart.none");
        } else {
            Vec3 to = Vec3.atBottomCenterOf(well).subtract(player.position());
            double dist = to.horizontalDistance();
            if (dist < 24.0) {
                // close enough to count as standing at it.
                line = Component.translatable("message.binding.unwoken.chart.here");
            } else {
                String way = way(to);
                line = Component.translatable("message.binding.unwoken.chart.way",
                        Component.translatable("message.binding.unwoken.way." + way),
                        about(dist));
                // paint a trail toward the well.
                UnwokenEvents.trail(player, to, 80);
            }
        }
        // The true flag puts the line on the action bar rather than in chat.
        player.displayClientMessage(line.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        return line;
    }

    /**
     * North is -Z in Minecraft (yRot 0 faces south, +Z). Measured off the bearing
     * and not the player's facing: the same chart held north reads the same.
     */
    static String way(Vec3 to) {
        // atan2(x, -z) gives 0° for north (-Z) and grows clockwise: east (+X) is 90°, south is
        // 180°, west is -90°. For example, (10, 0, -10) gives 45°, which is north_east.
        double deg = Math.toDegrees(Math.atan2(to.x, -to.z));
        // floorMod folds negative sectors back into range: west's -90° rounds to -2, which becomes
        // 6. Both 180° and -180° land on 4, south.
        int i = Math.floorMod(Math.round(deg / 45.0), 8);
        return WAYS[i];
    }

    /** Rounded so the chart doesn't pretend to more precision than it has. */
    static String about(double dist) {
        long step = dist < 1000.0 ? 50 : 100;
        // For example, 237 rounds to 250 and 1260 rounds to 1300. The max keeps the smallest
        // answer at one step: read only calls this from 24 blocks up, and 24/50 would round to 0.
        return Long.toString(Math.max(step, Math.round(dist / step) * step));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable(getDescriptionId() + ".tooltip")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Eight-point direction from one block to a well, or null without a well. Uses the same {@link #way} as {@link #read}. */
    @Nullable
    static String wayTo(BlockPos from, @Nullable BlockPos well) {
        // This measures from the block's bottom centre, not the player's exact position, so near a
        // sector edge it can differ from read by one point.
        return well == null ? null : way(Vec3.atBottomCenterOf(well).subtract(Vec3.atBottomCenterOf(from)));
    }

}
