/*
 * Adds client tooltip lines for cruorite gear: power lines for cruorite tools and blades and, when
 * the player wears the full armor set, a clotting state line. The state compares the game tick
 * last passed to clotting against the current game time.
 */
package com.pelnovex.binding.viscera.gear.client;

import com.pelnovex.binding.viscera.gear.CruoriteArmorItem;
import com.pelnovex.binding.viscera.gear.GearPowers;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class GearClient {

	/**
	 * Game tick when clotting is ready again; it stays zero until clotting is called, so the armor
	 * line then reads ready.
	 */
	private static long clotReadyAt;

	private GearClient() {}

	public static void clotting(long readyAt) {
		clotReadyAt = readyAt;
	}

	public static void onTooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		List<Component> tooltip = event.getToolTip();
		if (GearPowers.isCruoriteTool(stack)) {
			// Right after the first line (the item name), or at index 0 when the list is empty.
			int at = Math.min(1, tooltip.size());
			tooltip.add(at, Component.translatable("item.binding.cruorite_tool.power").withStyle(ChatFormatting.GOLD));
			if (GearPowers.isCruoriteBlade(stack)) {
				// Same index as the tool line, so the blade line ends up above it.
				tooltip.add(at, Component.translatable("item.binding.cruorite_blade.power").withStyle(ChatFormatting.DARK_RED));
			}
		}
		Player player = event.getEntity();
		if (stack.getItem() instanceof CruoriteArmorItem && player != null && CruoriteArmorItem.fullSet(player)) {
			long left = clotReadyAt - player.level().getGameTime();
			// Adding 19 before dividing by 20 rounds ticks up to whole seconds; 21 ticks left
			// shows 2.
			Component state = left > 0
					? Component.translatable("item.binding.cruorite_armor.recovering", (left + 19) / 20).withStyle(ChatFormatting.DARK_GRAY)
					: Component.translatable("item.binding.cruorite_armor.ready").withStyle(ChatFormatting.RED);
			tooltip.add(afterSetLine(tooltip), state);
		}
	}

	/**
	 * Returns the index just after the set-effect line, or the end of the list if that line is
	 * absent.
	 */
	private static int afterSetLine(List<Component> tooltip) {
		for (int i = 0; i < tooltip.size(); i++) {
			if (tooltip.get(i).getContents() instanceof TranslatableContents t
					&& t.getKey().equals("item.binding.cruorite_armor.set.effect")) {
				return i + 1;
			}
		}
		return tooltip.size();
	}
}
