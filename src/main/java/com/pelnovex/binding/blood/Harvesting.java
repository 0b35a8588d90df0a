/*
 * Carries out a syringe dagger action that a player aims at a target player, picked by an action
 * code. perform() finds the hand that holds the dagger, checks the target and the reach, then
 * passes control to drawBlood, fill, readBlood or extract. The dagger stack itself holds the blood
 * count through SyringeDaggerItem.getBlood/setBlood: drawing adds 250 and filling spends 250 or
 * 1000. damage() builds the mod's damage sources, and bleed() sends the particle burst that each
 * wounding path uses.
 */
package com.pelnovex.binding.blood;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.item.SyringeDaggerItem;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.relic.RelicBond;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.summon.Rites;
import com.pelnovex.binding.summon.SigilText;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server-side handling of a {@link SyringeDaggerItem} action against a player: drawing blood, lifting an
 * {@link Organ}, spending stored blood into a bottle or a bucket, or reading the user's own blood.
 */
public final class Harvesting {

    /**
     * Keys into the damage-type registry; damage() resolves them through registryOrThrow and
     * getHolderOrThrow, so the data must define each type or the lookup throws.
     */
    public static final ResourceKey<DamageType> HARVEST =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "harvest"));
    public static final ResourceKey<DamageType> HEARTLESS =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "heartless"));
    public static final ResourceKey<DamageType> BLEEDING =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "bleeding"));

    /** Can cut only what you can reach. 6 blocks squared. */
    private static final double REACH_SQR = 36.0;

    private Harvesting() {}

    /**
     * With a null attacker the source names no causing entity, so a self-inflicted cut is not
     * credited to the player as an attack on themself.
     */
    public static DamageSource damage(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity attacker) {
        Holder.Reference<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type);
        return attacker == null ? new DamageSource(holder) : new DamageSource(holder, attacker);
    }

    /**
     * targetId is an entity id looked up in the player's own server level; action is the code
     * dispatched below.
     */
    public static void perform(ServerPlayer player, int targetId, int action) {
        // The main hand is checked first, so with a dagger in each hand the main-hand dagger is
        // used and worn down.
        InteractionHand hand = player.getMainHandItem().getItem() instanceof SyringeDaggerItem ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().getItem() instanceof SyringeDaggerItem ? InteractionHand.OFF_HAND
                        : null;
        // A player with no dagger or a dead player is ignored without any message.
        if (hand == null || !player.isAlive()) return;

        ItemStack dagger = player.getItemInHand(hand);
        ServerLevel level = player.serverLevel();
        Entity found = level.getEntity(targetId);
        // Only live players can be targets; an unknown id or any other entity ends the action
        // quietly.
        if (!(found instanceof ServerPlayer target) || !target.isAlive()) return;

        // self decides whether damage is credited to the player and whether the cutter gets the
        // "organ taken" message.
        boolean self = target == player;
        // Reach only matters when cutting someone else.
        if (!self && player.distanceToSqr(target) > REACH_SQR) return;

        // 0 draws blood, 20/21/22 are the self-only vial, bucket and reading; anything else is an organ index + 1.
        if (action == 0) {
            drawBlood(player, target, dagger, hand, level, self);
        } else if (action == 20) {
            // Codes 20 and 21 do nothing unless aimed at oneself; a bottle costs 250 blood and a
            // bucket costs the full 1000.
            if (self) fill(player, dagger, 250, new ItemStack(Items.GLASS_BOTTLE), new ItemStack(ModItems.BLOOD_VIAL.get()));
        } else if (action == 21) {
            if (self) fill(player, dagger, 1000, new ItemStack(Items.BUCKET), new ItemStack(ModItems.BLOOD_BUCKET.get()));
        } else if (action == 22) {
            if (self) readBlood(player, level);
        } else {
            // Action 1 maps to Organ.byIndex(0), and so on; a null from byIndex ends the action.
            // Codes 20 to 22 never reach here.
            Organ organ = Organ.byIndex(action - 1);
            if (organ != null) extract(player, target, organ, dagger, hand, level, self);
        }
    }

    // ---------------------------------------------------------------- blood-letting

    /**
     * Draws 250 blood into the dagger, up to its 1000 capacity, at the cost of a wound and weakness on the
     * target.
     */
    private static void drawBlood(
            ServerPlayer player,
            ServerPlayer target,
            ItemStack dagger,
            InteractionHand hand,
            ServerLevel level,
            boolean self) {
        // Blood lives on the dagger stack. Starting from 0, four draws reach 1000 and the fifth is
        // refused with an action-bar message.
        int blood = SyringeDaggerItem.getBlood(dagger);
        if (blood >= 1000) {
            player.displayClientMessage(
                    Component.translatable("message.binding.dagger_full").withStyle(ChatFormatting.RED), true);
            return;
        }
        // The blood is stored before the wound is dealt, so the draw counts even if the hit kills
        // the target.
        SyringeDaggerItem.setBlood(dagger, blood + 250);

        // 3.0 damage is one and a half hearts; the Weakness lasts 400 ticks (20 seconds) at level
        // I.
        target.hurt(damage(level, HARVEST, self ? null : player), 3.0F);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 0));
        bleed(level, target, 18);
        // The pitch is randomised between 0.9 and 1.1 so repeated cuts don't sound identical.
        level.playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                ModSounds.HARVEST_SQUELCH.get(),
                SoundSource.PLAYERS,
                1.0f,
                0.9f + level.random.nextFloat() * 0.2f);

        // Each draw costs one durability, charged to the slot of the hand found in perform().
        dagger.hurtAndBreak(
                1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // ---------------------------------------------------------------- organ harvesting

    private static void extract(
            ServerPlayer player,
            ServerPlayer target,
            Organ organ,
            ItemStack dagger,
            InteractionHand hand,
            ServerLevel level,
            boolean self) {
        // A missing organ returns before any cost, so the dagger loses no durability.
        if (!Organs.has(target, organ)) return;

        // Eldritch organs can't be cut out; the true flag shows the refusal on the action bar
        // instead of in chat.
        if (Organs.isEldritch(target, organ)) {
            player.displayClientMessage(
                    Component.translatable("message.binding.eldritch_stuck")
                            .withStyle(ChatFormatting.DARK_PURPLE),
                    true);
            return;
        }
        // Eyes sit in the head, so a headless player has none to take.
        if (organ.kind == Organ.Kind.EYE && Limbs.isHeadless(target)) {
            player.displayClientMessage(
                    Component.translatable("message.binding.eyes_in_head").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // The organ item remembers whose it was.
        ItemStack part = new ItemStack(organ.kind.item());
        // The owner is stored as the target's profile name, taken before the organ is removed.
        part.set(ModDataComponents.ORGAN_OWNER.get(), target.getGameProfile().getName());
        // The organ is removed before the item is handed over; if the inventory is full, the item
        // drops at the cutter's feet.
        Organs.remove(target, organ);
        if (!player.addItem(part)) player.drop(part, false);

        level.playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                ModSounds.HARVEST_RIP.get(),
                SoundSource.PLAYERS,
                1.0f,
                0.85f + level.random.nextFloat() * 0.2f);
        // 40 particles, against 18 for a blood draw.
        bleed(level, target, 40);

        // The victim always gets a chat message; the cutter gets an action-bar notice only when
        // the victim is someone else.
        target.displayClientMessage(
                Component.translatable("message.binding.organ_lost", Component.translatable(organ.nameKey()))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                false);
        if (!self) {
            player.displayClientMessage(
                    Component.translatable(
                                    "message.binding.organ_taken",
                                    Component.translatable(organ.nameKey()),
                                    target.getDisplayName())
                            .withStyle(ChatFormatting.DARK_RED),
                    true);
        }

        // Extraction costs four durability, against one for a draw.
        dagger.hurtAndBreak(
                4, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        // Damage comes last, after the organ, the item and the messages are handled, so a killing
        // blow still leaves the organ taken.
        target.hurt(damage(level, HARVEST, self ? null : player), organ.damage);
    }

    // ---------------------------------------------------------------- filling

    /** Trades stored blood and one empty container from the inventory for a filled one. */
    private static void fill(ServerPlayer player, ItemStack dagger, int cost, ItemStack empty, ItemStack filled) {
        // The blood and the container are both checked before anything is spent, so a failed fill
        // consumes neither.
        int blood = SyringeDaggerItem.getBlood(dagger);
        if (blood < cost) {
            player.displayClientMessage(
                    Component.translatable("message.binding.dagger_not_enough", cost)
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        // Searches the inventory for a stack matching the fresh empty container; a negative slot
        // means none was found.
        int slot = player.getInventory().findSlotMatchingItem(empty);
        if (slot < 0) {
            player.displayClientMessage(
                    Component.translatable("message.binding.dagger_need_container", empty.getHoverName())
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        // For example, a bucket fill with 1000 stored removes one bucket and leaves the dagger at
        // 0.
        player.getInventory().removeItem(slot, 1);
        SyringeDaggerItem.setBlood(dagger, blood - cost);
        if (!player.addItem(filled)) player.drop(filled, false);
        // A null player broadcasts the sound to everyone nearby, the filler included.
        player.level()
                .playSound(
                        null,
                        player.blockPosition(),
                        ModSounds.HARVEST_SQUELCH.get(),
                        SoundSource.PLAYERS,
                        0.6f,
                        1.3f);
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads the player's own blood: their curses with what it takes to lift them, and any bound relics
     * with the severance rite. Costs half a heart.
     */
    private static void readBlood(ServerPlayer player, ServerLevel level) {
        // Half a heart is paid before anything is read, so even a clean reading costs it.
        player.hurt(damage(level, HARVEST, null), 1.0F);
        bleed(level, player, 6);
        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                ModSounds.HARVEST_SQUELCH.get(),
                SoundSource.PLAYERS,
                0.6f,
                1.2f);

        List<String> curses = Curses.get(player);
        List<ItemStack> bound = RelicBond.bound(player);

        // With no curses and no relics, only the clean message is shown, and the closing hint is
        // skipped.
        if (curses.isEmpty() && bound.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.binding.blood_clean")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    false);
            return;
        }

        player.displayClientMessage(
                Component.translatable("message.binding.blood_read").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                false);

        // Ids that no longer resolve to a Binding are skipped without a line.
        for (String id : curses) {
            Binding curse = Bindings.byId(id);
            if (curse == null) continue;
            int lvl = Curses.level(player, curse);
            // Crowned is tested before flesh, so a curse marked as both gets the crowned line.
            // Neither kind lists an organ cost or sigils.
            if (curse.crowned()) {
                player.displayClientMessage(
                        Component.translatable(
                                        "message.binding.blood_curse_crowned",
                                        curse.name(lvl).withStyle(ChatFormatting.GOLD))
                                .withStyle(ChatFormatting.GRAY),
                        false);
            } else if (curse.flesh()) {
                player.displayClientMessage(
                        Component.translatable(
                                        "message.binding.blood_curse_flesh",
                                        curse.name(lvl).withStyle(ChatFormatting.DARK_RED))
                                .withStyle(ChatFormatting.GRAY),
                        false);
            } else {
                // Name and organ cost, then the sigils in two rows of four.
                player.displayClientMessage(
                        Component.translatable(
                                        "message.binding.blood_curse",
                                        curse.name(lvl).withStyle(curse.eldritch() ? ChatFormatting.GREEN : ChatFormatting.RED),
                                        RitualRecipes.describe(RitualRecipes.organsFor(curse, lvl))
                                                .withStyle(ChatFormatting.GOLD))
                                .withStyle(ChatFormatting.GRAY),
                        false);
                // The sigils come from the world seed and the curse, so they stay the same for the
                // whole world. The rows read indices 0 to 7, which needs at least eight entries.
                Sigil[] os = RitualRecipes.sigilsFor(level.getSeed(), curse);
                for (int row = 0; row < 2; row++) {
                    MutableComponent line = Component.literal("  ");
                    for (int i = row * 4; i < row * 4 + 4; i++) {
                        line.append(os[i].glyph())
                                .append(Component.literal(" "))
                                .append(os[i].displayName().copy().withStyle(ChatFormatting.WHITE));
                        // The arrow follows every sigil except the one at os.length - 1; with
                        // eight sigils, index 3 ends the first row with an arrow leading into the
                        // second.
                        if (i < os.length - 1) line.append(Component.literal(" › ").withStyle(ChatFormatting.DARK_GRAY));
                    }
                    player.displayClientMessage(line, false);
                }
            }
        }

        // Bound relics are listed together with the severance rite that unbinds them.
        if (!bound.isEmpty()) {
            // The join puts a comma key before middle entries and the "and" key before the last
            // one: three relics A, B, C give A, B and C, and two give A and B.
            MutableComponent relics = Component.empty();
            for (int i = 0; i < bound.size(); i++) {
                if (i > 0) relics.append(Component.translatable(
                        i == bound.size() - 1 ? "message.binding.blood_bound_and" : "message.binding.blood_bound_comma"));
                relics.append(bound.get(i).getHoverName().copy().withStyle(ChatFormatting.DARK_RED));
            }
            // The severance spelling is also seed-derived. It is shown inline as glyphs in the
            // summary, then again as rows.
            Sigil[] os = Rites.SEVERANCE.spelling(level.getSeed());
            player.displayClientMessage(
                    Component.translatable(
                                    "message.binding.blood_bound",
                                    relics,
                                    SigilText.glyphs(os),
                                    Rites.SEVERANCE.describeOfferings().withStyle(ChatFormatting.GOLD))
                            .withStyle(ChatFormatting.GRAY),
                    false);
            for (MutableComponent line : SigilText.rows(os)) {
                player.displayClientMessage(line, false);
            }
        }

        // The closing hint appears only after something was read.
        player.displayClientMessage(
                Component.translatable("message.binding.blood_how").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                false);
    }

    /** A burst of {@link ModParticles#BLOOD blood} at a wound. */
    public static void bleed(ServerLevel level, Entity target, int amount) {
        // The burst is centred at 60% of the entity's bounding-box height; amount is the particle
        // count, spread 0.2/0.25/0.2 with speed 0.15.
        level.sendParticles(
                ModParticles.BLOOD.get(),
                target.getX(),
                target.getY() + target.getBbHeight() * 0.6,
                target.getZ(),
                amount,
                0.2,
                0.25,
                0.2,
                0.15);
    }
}
