/*
 * Adds one dark-red line to the tooltip of any stack with a non-empty Dissection component,
 * showing how many tracked organs are out. The corpse data on the stack identifies a corpse kind,
 * and that kind's organ list sets the total. Dissection.left then gives the organs not yet taken.
 */
package com.pelnovex.binding.anatomytable.client;

import com.pelnovex.binding.anatomytable.AnatomyTableBlocks;
import com.pelnovex.binding.anatomytable.Dissection;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseKinds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Client-only event handlers. */
public final class AnatomyTableClient {
    private AnatomyTableClient() {}

    /** Dissection progress on a carried corpse — organs taken out of the total. */
    public static void onTooltip(ItemTooltipEvent event) {
        var stack = event.getItemStack();
        var dissection = stack.get(AnatomyTableBlocks.DISSECTED.get());
        // A missing component and one with no organ bits and no brain both show nothing.
        if (dissection == null || dissection.isEmpty()) return;
        CorpseData body = CorpseItems.data(stack);
        // If there is no corpse data or the type has no kind, both counts below fall to 0 and the
        // line still appears, reading 0 of 0.
        CorpseKinds.Kind kind = body == null ? null : CorpseKinds.get(body.type());
        // Capped at MAX_ORGANS — a body can carry more kinds than the mask tracks.
        int of = kind == null ? 0 : Math.min(kind.organs().size(), Dissection.MAX_ORGANS);
        // Example: a kind with 12 organs and mask bits 0, 2 and 5 set gives of = 10; left counts
        // the untaken indices 0 to 9, which is 7, so out = 3.
        int out = of - (kind == null ? 0 : dissection.left(kind.organs()));
        // The brain flag only picks the translation key; both keys receive the same out and of
        // arguments.
        String key = dissection.brain() ? "tooltip.binding.dissected.brain" : "tooltip.binding.dissected";
        event.getToolTip().add(Component.translatable(key, out, of)
                .withStyle(ChatFormatting.DARK_RED));
    }
}
