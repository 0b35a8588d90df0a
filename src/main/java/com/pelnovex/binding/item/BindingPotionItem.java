/*
 * Potion item whose stack carries a bound player name and a binding id as data components, plus an
 * optional level. bind() writes these onto a single-item copy, and the static getters read them
 * back, so a stack counts as bound only when both the name and a resolvable binding are present.
 * use() stops unbound or foreign stacks before drinking starts; otherwise finishUsingItem()
 * applies the binding's effects on the server at the stack's level and leaves a glass bottle.
 * Name, liquid color and tooltip hide the binding behind mystery text and color unless revealed()
 * is true.
 */
package com.pelnovex.binding.item;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.BindingEffects;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.client.ClientHooks;
import com.pelnovex.binding.registry.ModDataComponents;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * A bound potion: carries the bound player's name and a binding id. Only the bound player can
 * drink it.
 */
public class BindingPotionItem extends Item {
    /** Valid Minecraft usernames only. */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * getLiquidColor returns UNBOUND_COLOR when no binding resolves, and MYSTERY_COLOR when a
     * binding exists but is hidden.
     */
    public static final int UNBOUND_COLOR = 0xA43AD0;
    public static final int MYSTERY_COLOR = 0x3A1450;

    public BindingPotionItem(Properties properties) {
        super(properties);
    }

    /**
     * The null check comes first, and matches() must cover the whole string, so "ab" (too short)
     * and "a-b" (bad character) fail while "Steve_1" passes.
     */
    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }

    public static @Nullable String getBoundName(ItemStack stack) {
        return stack.get(ModDataComponents.BOUND_TO.get());
    }

    public static @Nullable Binding getBinding(ItemStack stack) {
        // The raw id is passed straight to Bindings.byId; callers treat a null result as unbound.
        return Bindings.byId(stack.get(ModDataComponents.BINDING.get()));
    }

    /**
     * A stack that has a name but whose id does not resolve to a binding still counts as unbound.
     */
    public static boolean isBound(ItemStack stack) {
        return getBoundName(stack) != null && getBinding(stack) != null;
    }

    public static boolean isBoundTo(ItemStack stack, Player player) {
        String bound = getBoundName(stack);
        // The comparison ignores case, so a potion bound to "steve" can be drunk by the player
        // "Steve".
        return bound != null && bound.equalsIgnoreCase(player.getGameProfile().getName());
    }

    public static ItemStack bind(ItemStack stack, String name, Binding binding) {
        return bind(stack, name, binding, 1);
    }

    /** Bind to 'name' at the given level. Returns a single-item copy. */
    public static ItemStack bind(ItemStack stack, String name, Binding binding, int level) {
        // The caller's stack is left untouched; the bound result always holds exactly one item.
        ItemStack result = stack.copyWithCount(1);
        result.set(ModDataComponents.BOUND_TO.get(), name);
        result.set(ModDataComponents.BINDING.get(), binding.id());
        // Level 1 is stored by leaving the component absent, which getLevel reads back as its
        // default of 1.
        if (binding.clampLevel(level) > 1) {
            result.set(ModDataComponents.BINDING_LEVEL.get(), binding.clampLevel(level));
        }
        return result;
    }

    public static int getLevel(ItemStack stack) {
        Binding binding = getBinding(stack);
        // The stored level is clamped again on read, so an out-of-range stored value still yields
        // a level the binding accepts; an unresolved binding always gives 1.
        int level = stack.getOrDefault(ModDataComponents.BINDING_LEVEL.get(), 1);
        return binding == null ? 1 : binding.clampLevel(level);
    }

    /** True only on a client, and only when ClientHooks allows seeing bindings. */
    public static boolean revealed() {
        // The short-circuit means ClientHooks.canSeeBindings is only called on a client
        // distribution.
        return FMLEnvironment.dist.isClient() && ClientHooks.canSeeBindings();
    }

    /** The binding's color when revealed, otherwise a shared mystery color. */
    public static int getLiquidColor(ItemStack stack) {
        Binding binding = getBinding(stack);
        if (binding == null) return UNBOUND_COLOR;
        return revealed() ? binding.color() : MYSTERY_COLOR;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The unbound check runs before the owner check, so the not_yours message is never built
        // with a null name.
        if (!isBound(stack)) {
            if (!level.isClientSide) {
                // The message is sent only from the server side, to the action bar; both sides
                // still return fail, so no drinking starts.
                player.displayClientMessage(Component.translatable("message.binding.binding_potion.unbound")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        if (!isBoundTo(stack, player)) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                                "message.binding.binding_potion.not_yours", getBoundName(stack))
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // This starts the use; finishUsingItem runs once the player has held it for getUseDuration
        // ticks.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Non-player entities get no effects, trigger or stat, but the stack still shrinks below.
        Player player = entity instanceof Player p ? p : null;
        Binding binding = getBinding(stack);
        // The advancement trigger, the use stat and the binding effects happen only for a
        // server-side player.
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.CONSUME_ITEM.trigger(serverPlayer, stack);
            serverPlayer.awardStat(Stats.ITEM_USED.get(this));
            if (binding != null) {
                BindingEffects.apply(serverPlayer, binding, getLevel(stack));
            }
        }
        // Players with infinite materials keep the potion and receive no bottle.
        if (player == null || !player.hasInfiniteMaterials()) {
            stack.shrink(1);
            // When the last potion is drunk, the empty stack is replaced by the returned bottle;
            // otherwise the bottle goes into the inventory.
            if (stack.isEmpty()) {
                entity.gameEvent(GameEvent.DRINK);
                return new ItemStack(Items.GLASS_BOTTLE);
            }
            if (player != null) {
                player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
            }
        }
        // Each path fires the DRINK event exactly once.
        entity.gameEvent(GameEvent.DRINK);
        return stack;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 32 ticks of drinking before finishUsingItem is called.
        return 32;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    /** Bound potions always glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return isBound(stack) || super.isFoil(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        Binding binding = getBinding(stack);
        if (binding != null) {
            // While hidden, every bound potion shares one name regardless of its binding.
            if (!revealed()) return Component.translatable("item.binding.binding_potion.mystery");
            // A curse or blessing key is chosen, and the binding's name at the stack's level is
            // inserted into it.
            return Component.translatable(binding.curse()
                            ? "item.binding.binding_potion.curse"
                            : "item.binding.binding_potion.blessing",
                    binding.name(getLevel(stack)));
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Binding binding = getBinding(stack);
        String bound = getBoundName(stack);
        // A stack missing either the name or the binding gets only the unbound line and a hint.
        if (binding == null || bound == null) {
            tooltip.add(Component.translatable("tooltip.binding.binding_potion.unbound").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.binding.binding_potion.hint").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(Component.translatable("tooltip.binding.binding_potion.bound",
                Component.literal(bound).withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.GRAY));
        // The bound player's name is shown even while the binding itself stays hidden.
        if (!revealed()) {
            tooltip.add(Component.translatable("tooltip.binding.binding_potion.mystery")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            tooltip.add(Component.translatable("tooltip.binding.binding_potion.goggles_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // With a level-3 potion the loop below adds the descriptions for levels 2 and 3; at level
        // 1 it adds none, and the duration line uses the same level.
        int level = getLevel(stack);
        tooltip.add(binding.typeName().append(" · ").append(TableTier.fullName(binding.tier()))
                .withStyle(binding.textColor()));
        tooltip.add(binding.description().withStyle(ChatFormatting.GRAY));
        // describe each level above the first, up to the potion's level
        for (int l = 2; l <= level; l++) {
            tooltip.add(binding.levelDescription(l).withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.binding.binding_potion.duration",
                binding.durationText(level)).withStyle(ChatFormatting.DARK_GRAY));
    }
}
