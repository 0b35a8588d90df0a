package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.oldone.OldOneSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Teleports the player to where they look, opening a gateway at each end.
 */
public class KeyOfTheGateItem extends Item {

    /** How far the eye finds the ground it means to step on. */
    private static final double REACH = 24;

    /** Thirty seconds. */
    private static final int COOLDOWN = 20 * 30;

    public KeyOfTheGateItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.binding.key_of_the_gate.gift").withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("item.binding.key_of_the_gate.price").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.binding.key_of_the_gate.tooltip")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only returns success so the hand swings. Every effect, teleport and cooldown
        // is server side.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            // The client just plays the use animation.
            return InteractionResultHolder.success(stack);
        }
        Vec3 to = destination(server, sp);
        if (to == null) {
            sp.displayClientMessage(Component.translatable("message.binding.key_of_the_gate.no_room")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            // No gateways, no cooldown and no stat are applied when there is no room.
            return InteractionResultHolder.fail(stack);
        }

        Vec3 look = sp.getViewVector(1);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, which cannot be
        // normalised. In that case +Z is used.
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 from = sp.position();
        // Outside peaceful, one use in four the far gateway is opened with follows set.
        boolean follows = server.getDifficulty() != Difficulty.PEACEFUL && sp.getRandom().nextInt(4) == 0;

        // One gateway just ahead of the player, one at the destination.
        YogSnareEntity.gateway(server, from.add(flat.scale(0.8)).add(0, 1, 0), flat, null, false);
        // Only this far gateway is tied to the player, and only it carries the follows roll.
        YogSnareEntity.gateway(server, to.add(0, 1, 0), flat, sp, follows);
        server.playSound(null, from.x, from.y, from.z, (SoundEvent) OldOneSounds.YOG_SNARE_THROW.get(),
                SoundSource.PLAYERS, 1.5F, 1.1F);
        server.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1, from.z, 30, 0.4, 0.9, 0.4, 0.2);

        // Dismount before teleporting.
        sp.stopRiding();
        // The destination was worked out and the gateways opened before the player moves.
        sp.connection.teleport(to.x, to.y, to.z, sp.getYRot(), sp.getXRot());
        sp.resetFallDistance();

        server.playSound(null, to.x, to.y, to.z, (SoundEvent) OldOneSounds.YOG_SNARE_THROW.get(),
                SoundSource.PLAYERS, 1.5F, 1.3F);
        server.sendParticles(ParticleTypes.END_ROD, to.x, to.y + 1, to.z, 20, 0.4, 0.8, 0.4, 0.05);

        // 600 ticks, set only after a teleport succeeds.
        sp.getCooldowns().addCooldown(this, COOLDOWN);
        sp.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Where the player's feet would go: on the block the eye hits, beside or
     * below a side or bottom face, or at full reach in open air. Null if the
     * player wouldn't fit anywhere tried.
     */
    @Nullable
    private static Vec3 destination(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss puts the feet 24 blocks along the look ray, dropped by the eye height.
        if (hit.getType() == HitResult.Type.MISS) {
            // Nothing hit: set down at full reach.
            Vec3 feet = eye.add(look.scale(REACH)).subtract(0, player.getEyeHeight(), 0);
            return fits(level, player, feet) ? feet : null;
        }
        Direction face = hit.getDirection();
        Vec3 at = hit.getLocation();
        // A top face: stand right on it.
        if (face == Direction.UP) {
            // The hit location lies on the top surface, so the feet rest exactly on it.
            Vec3 feet = new Vec3(at.x, at.y, at.z);
            return fits(level, player, feet) ? feet : null;
        }
        // Side faces: move 0.45 out along the face normal. A DOWN face moves y by -1.9. Example:
        // an east face hit at x=10 tries feet at x=10.45.
        Vec3 out = at.add(face.getStepX() * 0.45, face.getStepY() * 1.9, face.getStepZ() * 0.45);
        // Otherwise step out from the face and try a few heights; under a
        // bottom face, hang the player's box just below it.
        for (double dy : new double[] {-0.9, -0.4, -1.4, 0.1, -1.9}) {
            // The first height that fits wins. Order of preference: -0.9, -0.4, -1.4, then 0.1,
            // then -1.9.
            Vec3 feet = new Vec3(out.x, out.y + dy, out.z);
            // Under a bottom face the feet go the box height plus 0.05 below the hit. A hit at
            // y=70 with a 1.8 tall box gives 68.15.
            if (face == Direction.DOWN) feet = new Vec3(at.x, at.y - player.getBbHeight() - 0.05, at.z);
            if (fits(level, player, feet)) return feet;
        }
        return null;
    }

    private static boolean fits(ServerLevel level, ServerPlayer player, Vec3 feet) {
        // A spot in an unloaded chunk is rejected before any collision test.
        if (!level.isLoaded(BlockPos.containing(feet))) return false;
        if (feet.y < level.getMinBuildHeight() || feet.y > level.getMaxBuildHeight()) return false;
        // The box uses the player's current pose, so a crouching player is tested with the shorter
        // box.
        AABB box = player.getDimensions(player.getPose()).makeBoundingBox(feet);
        // The spot must be clear of both collisions and liquids.
        return level.noCollision(player, box) && !level.containsAnyLiquid(box);
    }
}
