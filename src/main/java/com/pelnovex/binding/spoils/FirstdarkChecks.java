/*
 * Runs in-game self-checks on the Firstdark content and reports each result as a chat line to the
 * command source. recipes() takes the base-to-result pairs from upgrades(), feeds them through
 * smith() and craft() against the live recipe manager, and records a message for every check that
 * fails. text() renders tooltips, set lines, start messages, Codex lines and JEI cards, and passes
 * each one through problem() to count missing keys and unfilled placeholders. Both commands return
 * Command.SINGLE_SUCCESS only when nothing failed, and 0 otherwise. The only shared state is the
 * static CODEX, JEI and SHIFT_HELD constants, which are never changed.
 */
package com.pelnovex.binding.spoils;

import com.mojang.brigadier.Command;
import com.pelnovex.binding.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;

/**
 * Firstdark-specific checks: the upgrades, the refusals, what a piece keeps through the upgrade,
 * the crafting pattern, and the text of every line the player reads.
 */
final class FirstdarkChecks {
    /**
     * The private constructor leaves the class as a holder of static command bodies only.
     */
    private FirstdarkChecks() {}

    /**
     * Every upgrade input the smithing table must close: the armour of the three sets, each piece to
     * its Firstdark counterpart, and the six marked weapons, each to the item it becomes.
     */
    private static List<ItemLike[]> upgrades() {
        // Each entry is {base, expected result}. recipes() reads index 0 as the smithing base and
        // index 1 as the item it must become, so the order inside each pair matters.
        List<ItemLike[]> out = new ArrayList<>();
        Item[][] played = {
                {SpoilsItems.IRISGLASS_HELMET.get(), SpoilsItems.IRISGLASS_CHESTPLATE.get(),
                        SpoilsItems.IRISGLASS_LEGGINGS.get(), SpoilsItems.IRISGLASS_BOOTS.get()},
                {SpoilsItems.FATHOM_HELMET.get(), SpoilsItems.FATHOM_CHESTPLATE.get(),
                        SpoilsItems.FATHOM_LEGGINGS.get(), SpoilsItems.FATHOM_BOOTS.get()},
                {SpoilsItems.HEARTSTRING_HELMET.get(), SpoilsItems.HEARTSTRING_CHESTPLATE.get(),
                        SpoilsItems.HEARTSTRING_LEGGINGS.get(), SpoilsItems.HEARTSTRING_BOOTS.get()}
        };
        // The slots run in the same order as each row of played (helmet, chestplate, leggings,
        // boots), so index i maps each set's piece to the matching Firstdark piece.
        Item[] grown =
                {SpoilsItems.FIRSTDARK_HELMET.get(), SpoilsItems.FIRSTDARK_CHESTPLATE.get(),
                        SpoilsItems.FIRSTDARK_LEGGINGS.get(), SpoilsItems.FIRSTDARK_BOOTS.get()};
        for (Item[] set : played) {
            // The fixed 4 assumes every played row holds exactly four pieces. With three sets this
            // adds 12 armour pairs, and the six weapons bring the total to 18.
            for (int i = 0; i < 4; i++) out.add(new ItemLike[] {set[i], grown[i]});
        }
        // All three blades converge on SLUMBER, so several bases can share one result.
        for (Item blade : List.of(SpoilsItems.SECOND_HAND.get(), SpoilsItems.TITHE.get(), SpoilsItems.HEARTSTRING_LASH.get())) {
            out.add(new ItemLike[] {blade, SpoilsItems.SLUMBER.get()});
        }
        out.add(new ItemLike[] {SpoilsItems.STOPPED_HOUR.get(), SpoilsItems.STARCALLER.get()});
        // PLUMMET and UNDERTOW both become LEVITY. That is fine for the later lookup by base item,
        // because each base appears only once.
        out.add(new ItemLike[] {SpoilsItems.PLUMMET.get(), SpoilsItems.LEVITY.get()});
        out.add(new ItemLike[] {SpoilsItems.UNDERTOW.get(), SpoilsItems.LEVITY.get()});
        return out;
    }

    /**
     * ~ the Firstdark recipes checked against the server's own recipe manager: every marked item
     * upgrades through the template, the wrong inputs stay refused, enchantments, name and wear are
     * kept, the pattern crafts to one template and the template crafts to two.
     */
    static int recipes(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        RecipeManager manager = level.getRecipeManager();
        // The final verdict is just whether this list is empty, so every check has to add its
        // message here for its failure to count.
        List<String> failures = new ArrayList<>();

        Item template = SpoilsItems.FIRSTDARK_TEMPLATE.get();
        Item firstdark = SpoilsItems.firstdark();
        // The run goes on even when Firstdark is missing, so the remaining checks still print
        // their lines. The non-empty failures list then makes the command return 0.
        if (firstdark == Items.AIR) failures.add("nothing is registered as binding:firstdark");

        // ~ every marked item upgrades
        int made = 0;
        List<ItemLike[]> ups = upgrades();
        for (ItemLike[] u : ups) {
            ItemStack out = smith(level, manager, template, new ItemStack(u[0]), firstdark);
            // An empty result never matches the expected item, so a missing recipe counts as a
            // failure here.
            boolean ok = out.is(u[1].asItem());
            if (ok) made++; else failures.add("upgrade " + id(u[0]) + " -> " + id(u[1]) + " gave " + (out.isEmpty() ? "nothing" : id(out.getItem())));
            say(source, (ok ? "PASS" : "FAIL") + " smith " + id(template) + " + " + id(u[0]) + " + " + id(firstdark)
                    + " -> " + (out.isEmpty() ? "nothing" : id(out.getItem())));
        }

        // ~ what must stay refused: the realms' gear and netherite as a base, a wrong addition,
        //   another template, and Firstdark over itself
        List<ItemLike[]> wrong = new ArrayList<>();
        // These eight bases are paired with the correct template and addition, so the base alone
        // is the wrong part of each input.
        for (Item base : List.of(ModItems.ICHORITE_HELMET.get(), ModItems.MAW_HIDE_CHESTPLATE.get(),
                Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS, Items.NETHERITE_SWORD, Items.BOW, Items.TRIDENT,
                ModItems.ICHORITE_SWORD.get())) {
            wrong.add(new ItemLike[] {template, base, firstdark});
        }
        wrong.add(new ItemLike[] {template, SpoilsItems.IRISGLASS_HELMET.get(), SpoilsItems.IRISGLASS_SHARD.get()});
        wrong.add(new ItemLike[] {template, SpoilsItems.FATHOM_CHESTPLATE.get(), Items.NETHERITE_INGOT});
        wrong.add(new ItemLike[] {SpoilsItems.HEARTSTRING_TEMPLATE.get(), SpoilsItems.FATHOM_HELMET.get(), firstdark});
        wrong.add(new ItemLike[] {Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE, SpoilsItems.IRISGLASS_BOOTS.get(), firstdark});
        // A Firstdark helmet as the base checks that an already upgraded piece cannot be upgraded
        // again.
        wrong.add(new ItemLike[] {template, SpoilsItems.FIRSTDARK_HELMET.get(), firstdark});
        int refused = 0;
        for (ItemLike[] w : wrong) {
            ItemStack out = smith(level, manager, w[0], new ItemStack(w[1]), w[2]);
            // Only an empty output counts as refused. Any produced item, whatever it is, is
            // recorded as a failure.
            if (out.isEmpty()) refused++; else failures.add("should fail: " + id(w[0]) + " + " + id(w[1]) + " + " + id(w[2]) + " gave " + id(out.getItem()));
        }
        // There are 8 wrong bases and 5 other wrong inputs, so a PASS needs 13/13.
        say(source, (refused == wrong.size() ? "PASS" : "FAIL") + " refused " + refused + "/" + wrong.size()
                + " (the realms' gear and netherite as a base, a wrong addition, another template, Firstdark over itself)");

        // ~ the enchantments, custom name and wear a piece carries must survive the upgrade
        Holder<Enchantment> protection = enchantment(level, Enchantments.PROTECTION);
        Holder<Enchantment> unbreaking = enchantment(level, Enchantments.UNBREAKING);
        Holder<Enchantment> sharpness = enchantment(level, Enchantments.SHARPNESS);
        Holder<Enchantment> power = enchantment(level, Enchantments.POWER);
        List<ItemStack> bases = new ArrayList<>();
        ItemStack chest = new ItemStack(SpoilsItems.HEARTSTRING_CHESTPLATE.get());
        chest.enchant(protection, 4); chest.enchant(unbreaking, 3);
        bases.add(chest);
        ItemStack blade = new ItemStack(SpoilsItems.SECOND_HAND.get());
        blade.enchant(sharpness, 5);
        bases.add(blade);
        ItemStack bow = new ItemStack(SpoilsItems.STOPPED_HOUR.get());
        bow.enchant(power, 5);
        bases.add(bow);
        int kept = 0;
        for (ItemStack base : bases) {
            // Every base gets the same name and 100 damage before smithing, so the checks below
            // can compare against fixed values.
            base.set(DataComponents.CUSTOM_NAME, Component.literal("Old Faithful"));
            base.setDamageValue(100);
            // The expected result is found by matching the base item in the upgrade pairs. For
            // example, HEARTSTRING_CHESTPLATE gives FIRSTDARK_CHESTPLATE, SECOND_HAND gives
            // SLUMBER and STOPPED_HOUR gives STARCALLER. orElseThrow throws if a base is not
            // listed in upgrades().
            ItemLike result = ups.stream().filter(u -> base.is(u[0].asItem())).findFirst().orElseThrow()[1];
            // A copy goes into the smithing input, so base stays a separate stack to compare the
            // output against.
            ItemStack out = smith(level, manager, template, base.copy(), firstdark);
            // The enchantments must be equal including their levels, and the damage must be
            // exactly 100. It is not rescaled to the new item's durability.
            boolean ok = out.is(result.asItem()) && out.getEnchantments().equals(base.getEnchantments())
                    && Component.literal("Old Faithful").equals(out.get(DataComponents.CUSTOM_NAME))
                    && out.getDamageValue() == 100;
            if (ok) kept++; else failures.add("not kept through the upgrade: " + id(base.getItem()) + " -> " + out);
            say(source, (ok ? "PASS" : "FAIL") + " kept through the upgrade: " + id(base.getItem()) + " -> " + id(out.getItem())
                    + ", enchantments " + out.getEnchantments().size() + "/" + base.getEnchantments().size()
                    + ", name " + (out.has(DataComponents.CUSTOM_NAME) ? "kept" : "lost")
                    + ", worn " + out.getDamageValue() + "/" + out.getMaxDamage());
        }

        // ~ the pattern in a 3x3 grid: Firstdark on top makes one template, a template on top makes two
        ItemStack first = craft(level, manager, firstdark);
        ItemStack copy = craft(level, manager, template);
        boolean patternOk = first.is(template) && first.getCount() == 1;
        boolean copyOk = copy.is(template) && copy.getCount() == 2;
        if (!patternOk) failures.add("the pattern gave " + (first.isEmpty() ? "nothing" : first.getCount() + " " + id(first.getItem())));
        if (!copyOk) failures.add("the copy gave " + (copy.isEmpty() ? "nothing" : copy.getCount() + " " + id(copy.getItem())));
        say(source, (patternOk ? "PASS" : "FAIL") + " craft  _firstdark_ / irisglass_shard phantom_membrane fathom_lens / _heartstring_ -> "
                + (first.isEmpty() ? "nothing" : first.getCount() + " " + id(first.getItem())));
        say(source, (copyOk ? "PASS" : "FAIL") + " craft  _template_ / irisglass_shard phantom_membrane fathom_lens / _heartstring_ -> "
                + (copy.isEmpty() ? "nothing" : copy.getCount() + " " + id(copy.getItem())));

        // ~ netherite scrap in Firstdark's place must craft nothing
        ItemStack noDark = craft(level, manager, Items.NETHERITE_SCRAP);
        // Scrap is checked the same way, except that any output at all is a failure.
        if (!noDark.isEmpty()) failures.add("netherite scrap in Firstdark's place made " + id(noDark.getItem()));

        boolean all = failures.isEmpty();
        // The /3 matches the three bases built above and must change if more bases are added.
        say(source, "firstdark recipes: " + made + "/" + ups.size() + " upgrades, pattern " + (patternOk ? "ok" : "BAD")
                + ", copy " + (copyOk ? "ok" : "BAD") + ", " + refused + "/" + wrong.size() + " refused, " + kept + "/3 kept -> " + (all ? "ALL PASS" : failures.size() + " FAILED"));
        for (String f : failures) say(source, "  failed: " + f);
        return all ? Command.SINGLE_SUCCESS : 0;
    }

    /**
     * Wraps the template and the addition in fresh single-item stacks around the given base. It
     * asks the manager for the first matching smithing recipe and returns its assembled output, or
     * ItemStack.EMPTY when no recipe matches.
     */
    private static ItemStack smith(ServerLevel level, RecipeManager manager, ItemLike template, ItemStack base, ItemLike addition) {
        SmithingRecipeInput input = new SmithingRecipeInput(new ItemStack(template), base, new ItemStack(addition));
        Optional<RecipeHolder<SmithingRecipe>> recipe = manager.getRecipeFor(RecipeType.SMITHING, input, level);
        return recipe.map(r -> r.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    /**
     * The 3x3 grid has empty corners, the given item at top centre, shard, membrane and lens
     * across the middle, and heartstring at bottom centre. It returns the matching recipe's
     * output, or EMPTY.
     */
    private static ItemStack craft(ServerLevel level, RecipeManager manager, ItemLike top) {
        ItemStack e = ItemStack.EMPTY;
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                e, new ItemStack(top), e,
                new ItemStack(SpoilsItems.IRISGLASS_SHARD.get()), new ItemStack(Items.PHANTOM_MEMBRANE), new ItemStack(SpoilsItems.FATHOM_LENS.get()),
                e, new ItemStack(SpoilsItems.HEARTSTRING.get()), e));
        Optional<RecipeHolder<CraftingRecipe>> recipe = manager.getRecipeFor(RecipeType.CRAFTING, input, level);
        return recipe.map(r -> r.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    /**
     * registryOrThrow and getHolderOrThrow throw when the registry or the key is absent, instead
     * of returning a null holder.
     */
    private static Holder<Enchantment> enchantment(ServerLevel level, ResourceKey<Enchantment> key) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key);
    }

    /**
     * Only the path is kept, so "minecraft:bow" prints as "bow". Items from different namespaces
     * with the same path read alike.
     */
    private static String id(ItemLike item) { return BuiltInRegistries.ITEM.getKey(item.asItem()).getPath(); }
    /**
     * Passing false to sendSuccess keeps these lines from being broadcast to other operators.
     */
    private static void say(CommandSourceStack source, String line) { source.sendSuccess(() -> Component.literal(line), false); }

    /** ~ every line the Firstdark adds to the Codex, and its ladder entries. */
    static final List<String> CODEX = List.of(
            "firstdark_gear.title", "firstdark_gear.1", "firstdark_gear.helmet", "firstdark_gear.chestplate",
            "firstdark_gear.leggings", "firstdark_gear.boots", "firstdark_gear.2", "firstdark_gear.3",
            "firstdark_gear.4", "firstdark_gear.5", "firstdark_gear.6", "firstdark_gear.7",
            "ladder.firstdark", "ladder.last");

    /** ~ the Firstdark JEI info cards, two lines each. */
    static final List<String> JEI = List.of(
            "firstdark_upgrade_smithing_template", "slumber", "starcaller", "levity");

    /**
     * A flag that reports shift held but neither advanced nor creative mode, so tooltip code that
     * checks hasShiftDown shows its shift-only lines.
     */
    private static final TooltipFlag SHIFT_HELD = new TooltipFlag() {
        @Override public boolean isAdvanced() { return false; }
        @Override public boolean isCreative() { return false; }
        @Override public boolean hasShiftDown() { return true; }
    };

    /**
     * ~ the Firstdark's text: the tooltips of its items (armour also with shift held), the set's ready
     * and waiting lines, the start messages, the Codex lines and the JEI cards, each checked for a
     * missing key or an unfilled number.
     */
    static int text(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        int problems = 0;

        List<Item> items = List.of(
                SpoilsItems.FIRSTDARK_TEMPLATE.get(),
                SpoilsItems.FIRSTDARK_HELMET.get(), SpoilsItems.FIRSTDARK_CHESTPLATE.get(),
                SpoilsItems.FIRSTDARK_LEGGINGS.get(), SpoilsItems.FIRSTDARK_BOOTS.get(),
                SpoilsItems.SLUMBER.get(), SpoilsItems.STARCALLER.get(), SpoilsItems.LEVITY.get(),
                SpoilsItems.firstdark());
        for (Item item : items) {
            problems += tooltip(source, level, item, false);
            // Only SpoilArmorItem pieces get the second, shift-held pass. Weapons, the template
            // and Firstdark itself are rendered once.
            if (item instanceof SpoilArmorItem) problems += tooltip(source, level, item, true);
        }

        String key = SpoilArmorItem.setKey(Spoil.FIRSTDARK);
        Component ready = Component.translatable(key + ".ready").withStyle(Spoil.FIRSTDARK.colour());
        // The waiting line fills its argument with SpoilsText.waitText(520L). Without it,
        // problem() would catch any placeholder left unfilled.
        Component waiting = Component.translatable(key + ".waiting", SpoilsText.waitText(520L)).withStyle(ChatFormatting.DARK_GRAY);
        say(source, "DARK-READY " + ready.getString() + " | " + waiting.getString());
        // The ready and waiting lines each add at most one problem.
        problems += problem(source, "ready", ready) + problem(source, "waiting", waiting);

        for (String line : List.of("message.binding.firstdark.start", "message.binding.firstdark.start.ready")) {
            Component c = Component.translatable(line);
            say(source, "DARK-MESSAGE " + line + " " + c.getString());
            problems += problem(source, line, c);
        }

        for (String codex : CODEX) {
            // Arguments come from SpoilsText.args for the same full key, so the Codex lines that
            // take numbers get them filled.
            Component line = Component.translatable("codex.binding." + codex, SpoilsText.args("codex.binding." + codex));
            say(source, "DARK-CODEX " + codex + " " + line.getString());
            problems += problem(source, codex, line);
        }

        // Each JEI entry is expected to have keys .1 and .2, so the four entries resolve eight
        // lines.
        for (String item : JEI) for (int i = 1; i <= 2; i++) {
            Component line = Component.translatable("jei.binding.info." + item + "." + i);
            say(source, "DARK-JEI " + item + "." + i + " " + line.getString());
            // A problem is tagged with the entry name only, not with which of the two lines
            // failed.
            problems += problem(source, item, line);
        }

        say(source, "firstdark text: " + (problems == 0 ? "every line resolved, every number filled" : problems + " problem(s)"));
        return problems == 0 ? Command.SINGLE_SUCCESS : 0;
    }

    private static int tooltip(CommandSourceStack source, ServerLevel level, Item item, boolean shift) {
        // The tooltip is rendered for a fresh single stack, so the enchantments, name and damage
        // tested above do not appear here.
        List<Component> lines = new ItemStack(item).getTooltipLines(Item.TooltipContext.of(level), source.getPlayer(),
                shift ? SHIFT_HELD : TooltipFlag.NORMAL);
        // All of an item's lines are joined into one chat line, separated by " |".
        StringBuilder sb = new StringBuilder(shift ? "DARK-TOOLTIP-SHIFT " : "DARK-TOOLTIP ").append(id(item)).append(" |");
        int problems = 0;
        for (Component line : lines) {
            sb.append(' ').append(line.getString()).append(" |");
            // Each tooltip line is checked on its own, so one item can add several problems.
            problems += problem(source, id(item), line);
        }
        say(source, sb.toString());
        return problems;
    }

    /** ~ a line is a problem when its key missed, or it still shows an unfilled placeholder. */
    private static int problem(CommandSourceStack source, String where, Component line) {
        String text = line.getString();
        // A translatable line whose rendered text equals its own key means no translation was
        // found, since the language falls back to returning the key.
        boolean missing = line.getContents() instanceof TranslatableContents t && text.equals(t.getKey());
        // Only the literal forms %s and %1$s are detected. Other leftover positional forms such as
        // %2$s pass unnoticed.
        boolean unfilled = text.contains("%s") || text.contains("%1$s");
        // A line that is both missing and unfilled still counts as a single problem.
        if (!missing && !unfilled) return 0;
        say(source, "DARK-PROBLEM " + where + ": " + (missing ? "no text " : "") + (unfilled ? "unfilled number " : "") + text);
        return 1;
    }
}
