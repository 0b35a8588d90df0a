/*
 * Stores a voodoo puppet's state in data components on the stack: the owner's name and UUID (set
 * by of), a binding id and level (set by charge), and a puppet id that is assigned on first need.
 * Using a marked, charged puppet on the server hands off to Voodoo.prick, which decides the
 * result; unmarked puppets pass and uncharged ones fail with a message. While a player holds it or
 * it lies on the ground, it is periodically recorded in the server-wide PuppetLedger under its
 * puppet id. When a marked puppet is destroyed by fire, it plays effects, messages nearby players,
 * fires the thrower's advancement and calls PuppetCurses.burned.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.voodoo.PuppetCurses;
import com.pelnovex.binding.voodoo.PuppetLedger;
import com.pelnovex.binding.voodoo.Voodoo;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A doll marked with its owner's name and UUID. Charged with a binding, it
 *  can be pricked on use; its sightings are recorded in the
 *  {@link PuppetLedger}, and burning a marked one triggers its curse. */
public class VoodooPuppetItem extends Item {
    public VoodooPuppetItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds one fresh puppet with only the owner mark; it has no binding and no puppet id until
     * charge or a first sighting adds them.
     */
    public static ItemStack of(String name, UUID id) {
        ItemStack stack = new ItemStack(ModItems.VOODOO_PUPPET.get());
        stack.set(ModDataComponents.BOUND_TO.get(), name);
        stack.set(ModDataComponents.BOUND_UUID.get(), id);
        return stack;
    }

    @Nullable public static String ownerName(ItemStack stack) { return stack.get(ModDataComponents.BOUND_TO.get()); }
    @Nullable public static UUID ownerId(ItemStack stack) { return stack.get(ModDataComponents.BOUND_UUID.get()); }

    /**
     * isCharged, getLevel, isFoil and the tooltip all rest on this lookup, so a stack counts as
     * uncharged whenever Bindings.byId gives null for its stored id.
     */
    @Nullable public static Binding getBinding(ItemStack stack) {
        return Bindings.byId(stack.get(ModDataComponents.BINDING.get()));
    }

    public static boolean isCharged(ItemStack stack) { return getBinding(stack) != null; }

    /** Returns a single copy carrying the binding. The clamped level is stored
     *  only when above 1; otherwise the level component is cleared. */
    public static ItemStack charge(ItemStack stack, Binding binding, int level) {
        // copyWithCount(1) works on a copy, so the caller's stack keeps its count and components,
        // and a stack of several puppets yields a single charged one.
        ItemStack charged = stack.copyWithCount(1);
        charged.set(ModDataComponents.BINDING.get(), binding.id());
        // Example: if clampLevel(3) gives 3, level 3 is stored; if it gives 1, the component is
        // removed, and getLevel later falls back to its default of 1, with the same result.
        if (binding.clampLevel(level) > 1)
            charged.set(ModDataComponents.BINDING_LEVEL.get(), binding.clampLevel(level));
        else
            charged.remove(ModDataComponents.BINDING_LEVEL.get());
        return charged;
    }

    /** The stored level, clamped by the carried binding; 1 when uncharged. */
    public static int getLevel(ItemStack stack) {
        Binding binding = getBinding(stack);
        if (binding == null) return 1;
        // Example: a stored 5 under a binding that clamps to at most 3 reads as 3; with no stored
        // level, the default 1 is clamped instead.
        return binding.clampLevel(stack.getOrDefault(ModDataComponents.BINDING_LEVEL.get(), 1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A puppet with neither owner field does nothing here and lets vanilla handling go on.
        if (ownerId(stack) == null && ownerName(stack) == null) return InteractionResultHolder.pass(stack);
        if (!isCharged(stack)) {
            // The message is sent only from the server so the player sees it once; both sides
            // still return fail.
            if (!level.isClientSide)
                player.displayClientMessage(Component.translatable("message.binding.puppet_empty")
                        .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // The server's prick result picks consume or fail; the client, which cannot know that
        // result, reports success for any charged, marked puppet.
        if (player instanceof ServerPlayer sp)
            return Voodoo.prick(sp, stack, hand)
                    ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
        return InteractionResultHolder.success(stack);
    }

    /**
     * Glints only while a binding resolves.
     */
    @Override public boolean isFoil(ItemStack stack) { return isCharged(stack); }

    /** This puppet's own id; a random one is assigned on first request when
     *  {@code assign} is set. */
    @Nullable
    public static UUID puppetId(ItemStack stack, boolean assign) {
        // With assign set this writes to the stack; sighted always passes true, so a puppet gets
        // its ledger key at its first recorded sighting.
        UUID id = stack.get(ModDataComponents.PUPPET_ID.get());
        if (id == null && assign) {
            id = UUID.randomUUID();
            stack.set(ModDataComponents.PUPPET_ID.get(), id);
        }
        return id;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel sl) || !(entity instanceof Player holder)) return;
        // Runs once every 40 ticks per holder, offset by entity id so holders spread over
        // different ticks. Example: id 1 fires at game time 39, 79, 119.
        if ((sl.getGameTime() + entity.getId()) % 40 != 0) return;
        sighted(sl, stack, holder.getGameProfile().getName(), entity.blockPosition());
    }

    /** A puppet lying on the ground is recorded with no holder. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped puppet is recorded once every 100 ticks with the same id offset, and an empty
        // carrier name marks that no one holds it.
        if (entity.level() instanceof ServerLevel sl
                && (sl.getGameTime() + entity.getId()) % 100 == 0)
            sighted(sl, stack, "", entity.blockPosition());
        return false; // never cancels the vanilla item update
    }

    private static void sighted(ServerLevel level, ItemStack stack, String carrier, BlockPos pos) {
        UUID owner = ownerId(stack);
        if (owner == null) return; // a doll without a mark points at no one
        String name = ownerName(stack);
        // The sighting keeps owner, name ("?" if none), carrier, dimension, an immutable copy of
        // the position and the game time.
        PuppetLedger.get(level.getServer()).saw(puppetId(stack, true),
                new PuppetLedger.Sighting(owner, name == null ? "?" : name, carrier,
                        level.dimension(), pos.immutable(), level.getGameTime()));
    }

    /** A marked puppet destroyed by fire: effects and a message to nearby
     *  players, the thrower's advancement, then the burn curse. */
    @Override
    public void onDestroyed(ItemEntity entity, DamageSource source) {
        // The vanilla destroy handling runs first, whatever the damage type.
        super.onDestroyed(entity, source);
        // Only server-side destruction by fire-tagged damage goes on to the effects and the curse;
        // other damage ends here.
        if (!(entity.level() instanceof ServerLevel sl)
                || !source.is(DamageTypeTags.IS_FIRE)) return;
        ItemStack stack = entity.getItem();
        // Unmarked puppets burn with no effects, message or curse.
        if (ownerId(stack) == null && ownerName(stack) == null) return;

        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                entity.getX(), entity.getY() + 0.3, entity.getZ(), 30, 0.2, 0.3, 0.2, 0.04);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                entity.getX(), entity.getY() + 0.3, entity.getZ(), 12, 0.2, 0.3, 0.2, 0.02);
        sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.BLOCKS, 1.0f, 0.6f);
        sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                ModSounds.RITUAL_SCREAM.get(),
                SoundSource.BLOCKS, 0.5f, 1.4f);

        String name = ownerName(stack);
        // Each server player inside the item's box, grown by 10 blocks on every side, gets the
        // message on the action bar (the true flag).
        for (ServerPlayer near : sl.getEntitiesOfClass(ServerPlayer.class,
                entity.getBoundingBox().inflate(10))) {
            near.displayClientMessage(Component.translatable("message.binding.puppet_burns",
                    name == null ? "?" : name).withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        }

        // The advancement goes to the item's owner only when that entity resolves to a
        // ServerPlayer; otherwise no one gets it.
        if (entity.getOwner() instanceof ServerPlayer thrower)
            ModTriggers.fire(thrower, "burn_puppet");

        // The curse comes last, after the effects and messages, and gets the destroyed stack with
        // its owner mark.
        PuppetCurses.burned(sl.getServer(), stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        // A marked puppet is named after its owner through a translated pattern; unmarked ones
        // keep the default name.
        String owner = ownerName(stack);
        return owner != null
                ? Component.translatable("item.binding.voodoo_puppet.of", owner)
                : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Binding binding = getBinding(stack);
        if (binding != null) {
            tooltip.add(Component.translatable("item.binding.voodoo_puppet.carries",
                    binding.name(getLevel(stack)).withStyle(binding.textColor())).withStyle(ChatFormatting.GRAY));
            tooltip.add(binding.typeName().append(" · ")
                    .append(TableTier.fullName(binding.tier())).withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.translatable("item.binding.voodoo_puppet.use")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        } else {
            tooltip.add(Component.translatable("item.binding.voodoo_puppet.bind")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Pins left are the remaining durability. Example: max damage 10 with 4 taken shows 6.
        int pins = stack.getMaxDamage() - stack.getDamageValue();
        tooltip.add(Component.translatable("item.binding.voodoo_puppet.pins", pins)
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
