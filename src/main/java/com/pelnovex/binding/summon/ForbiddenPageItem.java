/*
 * Reading a page resolves its rite, picking a weighted random one if the page names none, writes
 * the seed-derived spelling onto the stack and sends the player chat lines describing the rite,
 * then plays a sound. The stack's two data components, PAGE (the rite id) and SPELLING (sigil
 * ordinals), are the only state. The tooltip and carriesRead both read these same components back.
 * A page made by of() has PAGE but no SPELLING, so it counts as unread until read() has run on the
 * server.
 */
package com.pelnovex.binding.summon;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.network.GlitchPayload;
import com.pelnovex.binding.ritual.Sigil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** The forbidden page.
 *
 *  A page names one rite. A page without a rite settles on a random one when it is first
 *  read; reading writes the rite's spelling for this world into the page and tells the
 *  player the offerings and, for circle rites, the sigils to draw. */
public class ForbiddenPageItem extends Item {

    /**
     * Cooldown in ticks, so 20 is about one second at the normal tick rate; it is applied on both
     * sides.
     */
    private static final int COOLDOWN = 20;

    public ForbiddenPageItem(Properties properties) {
        super(properties);
    }

    /** A page of this rite, not yet read. */
    public static ItemStack of(Rite rite) {
        // Only PAGE is set here, so the tooltip shows the unread text and carriesRead ignores this
        // stack until it is read.
        ItemStack page = new ItemStack(SummonItems.FORBIDDEN_PAGE.get());
        page.set(SummonComponents.PAGE.get(), rite.id());
        return page;
    }

    /** The rite this page is about, or null if it names none yet. */
    @Nullable
    public static Rite rite(ItemStack page) {
        // A missing component gives a null id and an unregistered id finds nothing, so both cases
        // come back as null.
        return Rites.byId(page.get(SummonComponents.PAGE.get()));
    }

    /** Writes the spelling into the page so the item carries it from here on. */
    public static void remember(ItemStack page, Rite rite, long worldSeed) {
        // Each call overwrites SPELLING, so the page holds the spelling for the world it was last
        // read in.
        page.set(SummonComponents.SPELLING.get(), SigilText.toOrdinals(rite.spelling(worldSeed)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack page = player.getItemInHand(hand);
        // Only the server reads the page and mutates the stack; the client still gets the cooldown
        // and the stat.
        if (player instanceof ServerPlayer server) {
            read(server, page);
        }
        player.getCooldowns().addCooldown(this, COOLDOWN);
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.sidedSuccess(page, level.isClientSide);
    }

    private static void read(ServerPlayer player, ItemStack page) {
        ServerLevel level = player.serverLevel();
        Rite rite = rite(page);
        if (rite == null) {
            // The settled rite is stored in PAGE so every later reading keeps the same rite.
            rite = settle(level.random);
            page.set(SummonComponents.PAGE.get(), rite.id());
        }
        // This must be computed before remember() below writes SPELLING; in the other order every
        // reading would look like a repeat.
        boolean first = !page.has(SummonComponents.SPELLING.get());
        // Derived from the current world seed on every reading, not from the stored ordinals, so
        // the chat always shows this world's spelling.
        Sigil[] spelling = rite.spelling(level.getSeed());
        remember(page, rite, level.getSeed());

        player.sendSystemMessage(Component.translatable(first
                ? "message.binding.summon.page_first" : "message.binding.summon.page_again")
            .withStyle(first ? ChatFormatting.DARK_RED : ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.empty()
            .append(rite.name().withStyle(rite.colour(), ChatFormatting.BOLD))
            .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            .append(rite.where()));
        player.sendSystemMessage(rite.lore().withStyle(ChatFormatting.GRAY));
        // Heart rites list their offerings and the staging text; circle rites list offerings, the
        // sigil rows and, if hostile, a warning.
        if (rite.atHeart()) {
            // heart rites are not drawn as a ring, so no sigil rows are shown
            player.sendSystemMessage(Component.translatable("message.binding.summon.page_feed",
                rite.describeOfferings().withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.translatable("message.binding.summon.page_stage")
                .withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.translatable("message.binding.summon.page_heart_how")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            player.sendSystemMessage(Component.translatable("message.binding.summon.page_offerings",
                rite.describeOfferings().withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.translatable("message.binding.summon.page_sigils")
                .withStyle(ChatFormatting.GRAY));
            for (MutableComponent row : SigilText.rows(spelling)) {
                player.sendSystemMessage(row);
            }
            if (rite.hostile()) {
                player.sendSystemMessage(Component.translatable("message.binding.summon.page_hostile")
                    .withStyle(ChatFormatting.RED));
            }
            player.sendSystemMessage(Component.translatable("message.binding.summon.page_how")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }

        // A null player plays the sound to everyone nearby, the reader included. Volume is 1.0 on
        // a first reading and 0.6 after that, and pitch is uniform in 0.9 to 1.1.
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
            SummonSounds.PAGE.get(), SoundSource.PLAYERS,
            first ? 1.0F : 0.6F, 0.9F + level.random.nextFloat() * 0.2F);
        if (first) {
            // only the first reading sends the glitch effect
            PacketDistributor.sendToPlayer(player, new GlitchPayload(20, 0));
        }
        // Fired on every reading, not only the first.
        ModTriggers.fire(player, "summon_page");
    }

    /** Picks a rite at random, weighted by tier: lower tiers are more common. */
    private static Rite settle(RandomSource random) {
        // Weighted draw: sum all weights, pick below the sum, then subtract weights in
        // registration order until the remainder goes negative. With the seven rites in Rites
        // (tiers 1,1,2,2,3,3,3) the total is 6+6+3+3+2+2+2 = 24; a pick of 13 goes 7, 1, -2 and
        // lands on the third rite, voidwing.
        int total = 0;
        for (Rite rite : Rites.all()) total += weight(rite);
        int pick = random.nextInt(total);
        for (Rite rite : Rites.all()) {
            pick -= weight(rite);
            if (pick < 0) return rite;
        }
        return Rites.SEVERANCE;
    }

    private static int weight(Rite rite) {
        // Tier 1 weighs 6 and tier 2 weighs 3; every other tier value weighs 2.
        return switch (rite.tier()) {
            case 1 -> 6;
            case 2 -> 3;
            default -> 2;
        };
    }

    @Override
    public void appendHoverText(ItemStack page, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        Rite rite = rite(page);
        // The tooltip decodes the stored ordinals rather than deriving a spelling, so it shows
        // whatever the last reading wrote.
        Sigil[] spelling = SigilText.fromOrdinals(page.get(SummonComponents.SPELLING.get()));
        // Both a registered rite and a decodable spelling are needed; either one missing shows the
        // unread text.
        if (rite == null || spelling == null) {
            tooltip.add(Component.translatable("item.binding.forbidden_page.unread")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            tooltip.add(Component.translatable("item.binding.forbidden_page.hint")
                .withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(rite.name().withStyle(rite.colour()));
        tooltip.add(Component.empty()
            .append(rite.where())
            .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
            .append(rite.describeOfferings().withStyle(ChatFormatting.GRAY)));
        // Heart rites have no ring, so a fixed line stands where the glyphs would go.
        tooltip.add(rite.atHeart()
            ? Component.translatable("item.binding.forbidden_page.heart").withStyle(ChatFormatting.GRAY)
            : SigilText.glyphs(spelling));
        tooltip.add(rite.lore().withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** Whether the player carries a read page of this rite in the main inventory or offhand. */
    public static boolean carriesRead(Player player, Rite rite) {
        // Only the main inventory and the offhand are scanned; armour slots are not.
        for (ItemStack stack : player.getInventory().items) {
            if (isReadPageOf(stack, rite)) return true;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isReadPageOf(stack, rite)) return true;
        }
        return false;
    }

    private static boolean isReadPageOf(ItemStack stack, Rite rite) {
        // Calling equals on the rite's id keeps a missing PAGE component (null) from failing; a
        // matching id without SPELLING still counts as unread.
        return stack.is(SummonItems.FORBIDDEN_PAGE.get())
            && rite.id().equals(stack.get(SummonComponents.PAGE.get()))
            && stack.has(SummonComponents.SPELLING.get());
    }
}
