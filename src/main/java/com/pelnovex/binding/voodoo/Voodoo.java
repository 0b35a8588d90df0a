/*
 * Pricks a voodoo puppet on the server and reaches the player it is bound to in whatever dimension
 * they are in. prick reads the binding and its level from the puppet stack and resolves the target
 * through find, which searches the server-wide player list. A missing or dead target ends the call
 * early and leaves the puppet untouched. Otherwise both players get sound and particle feedback,
 * BindingEffects.apply decides whether the binding lands, and curses that land are recorded
 * against this puppet. Only after all of that are the binding components stripped and one point of
 * durability taken.
 */
package com.pelnovex.binding.voodoo;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.BindingEffects;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Shared mechanics: pricking a puppet, and finding a puppet's possessed player in any
 * dimension.
 */
public final class Voodoo {
    private Voodoo() {}

    /**
     * Prick the puppet: apply its binding to the possessed player, wherever they are,
     * then clear the binding and wear the puppet down.
     *
     * @return true if the possessed player was reached
     */
    public static boolean prick(ServerPlayer worker, ItemStack puppet, InteractionHand hand) {
        Binding binding = VoodooPuppetItem.getBinding(puppet);
        // An unbound puppet returns false before any sound, message or wear.
        if (binding == null) return false;
        int level = VoodooPuppetItem.getLevel(puppet);
        ServerLevel here = worker.serverLevel();
        ServerPlayer target = find(worker.getServer(), puppet);
        String name = VoodooPuppetItem.ownerName(puppet);

        // This return comes before the component removal at the end, so a limp puppet keeps its
        // binding and loses no durability.
        if (target == null || !target.isAlive()) {
            worker.displayClientMessage(Component.translatable("message.binding.puppet_limp",
                    name == null ? "?" : name).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            here.playSound(null, worker.getX(), worker.getY(), worker.getZ(),
                    net.minecraft.sounds.SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.7F, 0.6F);
            return false;
        }

        // The pitch varies randomly between 0.9 and 1.1.
        here.playSound(null, worker.getX(), worker.getY(), worker.getZ(), ModSounds.PRICK.get(),
                SoundSource.PLAYERS, 1.0F, 0.9F + here.getRandom().nextFloat() * 0.2F);
        // Unpacks a 0xRRGGBB colour into 0..1 floats; for example 0x8040FF gives about 0.502,
        // 0.251 and 1.0.
        int rgb = binding.color();
        org.joml.Vector3f dust = new org.joml.Vector3f(
                ((rgb >> 16) & 0xff) / 255F, ((rgb >> 8) & 0xff) / 255F, (rgb & 0xff) / 255F);
        // Particles appear 0.6 blocks along the worker's gaze and 0.35 below eye level.
        var where = worker.getEyePosition().add(worker.getLookAngle().scale(0.6))
                .add(0.0, -0.35, 0.0);
        here.sendParticles(new DustParticleOptions(dust, 0.9F),
                where.x, where.y, where.z, 14, 0.12, 0.12, 0.12, 0);
        here.sendParticles(ParticleTypes.SCULK_SOUL, where.x, where.y, where.z, 3, 0.05, 0.05, 0.05, 0.02);
        target.playNotifySound(ModSounds.PRICK.get(), SoundSource.PLAYERS, 0.9F, 0.75F);
        // let the target feel the prick
        target.serverLevel().sendParticles(ParticleTypes.SCULK_SOUL,
                target.getX(), target.getY() + 1.0, target.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
        target.displayClientMessage(Component.translatable("message.binding.puppet_felt")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);

        // a curse the target already bears from elsewhere is not recorded against the puppet
        boolean alreadyTheirs = binding.curse() && Curses.has(target, binding)
                && !target.getData(ModAttachments.PUPPET_CURSES).containsKey(binding.id());
        // alreadyTheirs is computed before apply, so it reflects the target's curses before this
        // prick. A curse that lands without a puppet-curse entry for its id is then not recorded.
        if (BindingEffects.apply(target, binding, level)) {
            if (binding.curse() && !alreadyTheirs) {
                PuppetCurses.record(target, binding, VoodooPuppetItem.puppetId(puppet, true));
            }
            worker.displayClientMessage(Component.translatable(binding.curse()
                            ? "message.binding.puppet_cursed" : "message.binding.puppet_blessed",
                            target.getGameProfile().getName(), binding.name(level))
                    .withStyle(binding.curse() ? ChatFormatting.DARK_RED : ChatFormatting.DARK_PURPLE), true);
            ModTriggers.fire(worker, binding.curse() ? "prick_curse" : "prick_blessing");
        } else {
            // A warded prick still falls through to the component removal and wear below.
            worker.displayClientMessage(Component.translatable("message.binding.puppet_warded",
                    target.getGameProfile().getName()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }

        // Both components are removed whether the binding landed or was warded, so the puppet must
        // be bound again before the next prick.
        puppet.remove(ModDataComponents.BINDING.get());
        puppet.remove(ModDataComponents.BINDING_LEVEL.get());
        // The slot is derived from the hand, so the wear and any break are charged to the hand
        // holding the puppet.
        puppet.hurtAndBreak(1, worker, LivingEntity.getSlotForHand(hand));
        return true;
    }

    /** Find the puppet's possessed player: by UUID across all loaded levels, then by name. */
    @Nullable
    public static ServerPlayer find(MinecraftServer server, ItemStack puppet) {
        // When a UUID is stored, the lookup uses it alone and returns null if that player is not
        // online. The name is used only for puppets with no UUID.
        UUID id = VoodooPuppetItem.ownerId(puppet);
        if (id != null) {
            return server.getPlayerList().getPlayer(id);
        }
        String name = VoodooPuppetItem.ownerName(puppet);
        return name == null ? null : server.getPlayerList().getPlayerByName(name);
    }
}
