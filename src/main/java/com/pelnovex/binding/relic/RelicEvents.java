package com.pelnovex.binding.relic;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game-bus handlers for the relics: binding on put-on, attribute upkeep, extra
 * hunger, keeping hold of bound relics, and unbinding on death.
 */
public class RelicEvents {

    /** Records the exhaustion before the tick, so the post-tick handler can see it change. */
    @SubscribeEvent
    public void onPlayerTickPre(PlayerTickEvent.Pre event) {
        // Pre runs before the food tick, so the post handler can compare exhaustion across it.
        if (event.getEntity() instanceof ServerPlayer player) {
            RelicState.of(player).exhaustionBefore = player.getFoodData().getExhaustionLevel();
        }
    }

    /** Notices relics put on, keeps the modifiers in step with what is worn, and makes hungry relics bite. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Spectators are skipped entirely: no binding, no modifier upkeep, no extra hunger.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        RelicState state = RelicState.of(player);
        Map<Relic, ItemStack> worn = RelicWear.worn(player);

        // Relics newly put on since last tick: stacks are paired by identity first,
        // then by content, so a stack that stayed on isn't taken as new.
        List<ItemStack> wornNow = new ArrayList<>(RelicWear.wornStacks(player));
        // With no earlier list, as on the first tick of a fresh state, nothing counts as put on.
        // Relics already worn are then not bound again.
        if (state.lastStacks != null) {
            for (ItemStack stack : newlyOn(state.lastStacks, wornNow)) {
                Relic relic = Relic.of(stack);
                if (relic != null) {
                    putOn(player, relic, stack);
                }
            }
        }
        state.lastStacks = wornNow;

        // Reapply the modifiers when the worn set changes, and once a second regardless.
        EnumSet<Relic> set = worn.isEmpty() ? EnumSet.noneOf(Relic.class) : EnumSet.copyOf(worn.keySet());
        // The modulo gives one reapply every 20 ticks (ticks 0, 20, 40…), even when the set is
        // unchanged.
        if (!set.equals(state.lastSet) || player.tickCount % 20 == 0) {
            RelicAttributes.apply(player, set);
            state.lastSet = set;
        }

        // Each hungry relic takes an extra bite whenever the food tick has just
        // consumed exhaustion.
        int extra = (worn.containsKey(Relic.HEART_IN_A_JAR) ? 1 : 0)
                // The choker only hungers out of water.
                + (worn.containsKey(Relic.DROWNED_CHOKER) && !player.isInWaterRainOrBubble() ? 1 : 0);
        FoodData food = player.getFoodData();
        // A bite is taken only when the vanilla food tick used exhaustion. That is the case if
        // exhaustion was over 4.0 before the tick, or if it dropped during it. For example, 4.3
        // before and 0.3 after means it was used.
        if (extra <= 0 || !(state.exhaustionBefore > 4.0f || food.getExhaustionLevel() < state.exhaustionBefore)) {
            return;
        }
        // extra is 0, 1 or 2.
        for (int i = 0; i < extra; i++) {
            bite(player, food);
        }
    }

    /** Stacks worn now and not before: matched by identity first, then by content. */
    private static List<ItemStack> newlyOn(List<ItemStack> before, List<ItemStack> now) {
        // The work is done on a copy, so pairing never alters state.lastStacks.
        List<ItemStack> unpaired = new ArrayList<>(before);
        List<ItemStack> fresh = new ArrayList<>();
        for (ItemStack stack : now) {
            boolean same = false;
            for (int i = 0; i < unpaired.size(); i++) {
                if (unpaired.get(i) == stack) {
                    unpaired.remove(i);
                    same = true;
                    break;
                }
            }
            if (!same) {
                fresh.add(stack);
            }
        }
        List<ItemStack> added = new ArrayList<>();
        for (ItemStack stack : fresh) {
            boolean copy = false;
            for (int i = 0; i < unpaired.size(); i++) {
                // Content matching catches a stack that was replaced by an equal copy. Each
                // earlier stack pairs at most once, so two identical relics where one was worn
                // yield one new stack.
                if (ItemStack.matches(unpaired.get(i), stack)) {
                    unpaired.remove(i);
                    copy = true;
                    break;
                }
            }
            if (!copy) {
                added.add(stack);
            }
        }
        return added;
    }

    private static void putOn(ServerPlayer player, Relic relic, ItemStack stack) {
        // Artifacts fire their trigger on every put-on. A cursed relic bound to another player is
        // rebound to the wearer.
        if (!relic.cursed()) {
            ModTriggers.fire(player, "relic_artifact");
        } else if (!player.isCreative() && !RelicBond.isBoundTo(stack, player)) {
            // Creative players are never bound.
            RelicBond.bind(player, relic, stack);
        }
    }

    /** One bite: a saturation point if there is any, otherwise a hunger point
     *  (not on peaceful). */
    private static void bite(Player player, FoodData food) {
        if (food.getSaturationLevel() > 0.0f) {
            // Saturation is clamped at 0, so 0.5 saturation becomes 0 rather than going negative.
            food.setSaturation(Math.max(food.getSaturationLevel() - 1.0f, 0.0f));
        } else if (player.level().getDifficulty() != Difficulty.PEACEFUL) {
            food.setFoodLevel(Math.max(food.getFoodLevel() - 1, 0));
        }
    }

    /**
     * Whether a player keeps hold of a relic.
     *
     * <p>A relic bound to a player outside creative holds on; the player gets an
     * action-bar reminder of it.
     */
    static boolean holdsOn(LivingEntity entity, ItemStack stack) {
        // Non-players, creative players and stacks that are not RelicItem never hold on.
        if (!(entity instanceof Player player) || player.isCreative()
                || !(stack.getItem() instanceof RelicItem)) {
            return false;
        }
        if (!RelicBond.isBoundTo(stack, player)) {
            return false;
        }
        // Action bar, with a 20 tick cooldown so it doesn't spam
        if (player instanceof ServerPlayer serverPlayer) {
            RelicState state = RelicState.of(serverPlayer);
            long now = serverPlayer.level().getGameTime();
            // The gap must exceed 20, so the reminder shows at most once every 21 ticks.
            if (now - state.nagAt > 20) {
                state.nagAt = now;
                serverPlayer.displayClientMessage(Component.translatable(
                                "message.binding.relic.stays", stack.getHoverName())
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
        }
        // A client-side player is held too, just without the reminder.
        return true;
    }

    /** Death frees the player from every bound relic they wear. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RelicBond.forget(player);
        }
    }

    /** Entity id to the game tick in which its knockback is cancelled. */
    private static final Map<Integer, Long> SPARED = new HashMap<>();

    static void spareKnockback(LivingEntity victim) {
        long now = victim.level().getGameTime();
        // Entries from earlier ticks are pruned only here, so the map grows no further than the
        // entities spared since the last call.
        SPARED.values().removeIf(at -> at < now);
        SPARED.put(victim.getId(), now);
    }

    @SubscribeEvent
    public void onKnockBack(LivingKnockBackEvent event) {
        LivingEntity victim = event.getEntity();
        // SPARED is filled only from server-side calls, so client knockback events are ignored.
        if (victim.level().isClientSide()) {
            return;
        }
        // Only the knockback is cancelled; the damage still lands.
        Long spared = SPARED.get(victim.getId());
        // Only knockback in the same game tick as the spare is cancelled. Knockback on later ticks
        // lands as usual.
        if (spared != null && spared == victim.level().getGameTime()) {
            event.setCanceled(true);
        }
    }
}
