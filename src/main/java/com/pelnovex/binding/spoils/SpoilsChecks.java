/*
 * Runs server-side self-checks for the spoils gear and reports each result to the command source.
 * recipes() drives the smithing and crafting recipes through the live RecipeManager, using the
 * smith and craft helpers. text() renders tooltips, readiness lines, codex keys and JEI info keys,
 * and feeds every rendered line to problem(). Each check sends its own PASS/FAIL line through
 * say() and adds to a problems tally. Each entry point returns 1 only when that tally is empty or
 * zero, so it can serve as a command result.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.gear.GearItems;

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
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * recipes: every spoil smithing upgrade runs on the server, wrong bases and armour trims are refused,
 * enchantments, name and damage carry through the upgrade, and the three patterns craft; text: every
 * spoil line, codex line and JEI info line, rendered through the real translation path, and the items
 * run through ItemStack.getTooltipLines() normally and shifted.
 */
final class SpoilsChecks {

    /**
     * Static holder only; nothing constructs it.
     */
    private SpoilsChecks() {
    }

    /**
     * One expected smithing upgrade: template, base and addition in, the result item out.
     */
    private record Upgrade(ItemLike template, ItemLike base, ItemLike addition, ItemLike result) {
    }

    private static List<Upgrade> upgrades() {
        // Templates and additions are fetched once so every row of a set uses the same instances.
        Item ir = SpoilsItems.IRISGLASS_TEMPLATE.get();
        Item fa = SpoilsItems.FATHOM_TEMPLATE.get();
        Item hs = SpoilsItems.HEARTSTRING_TEMPLATE.get();
        Item shard = SpoilsItems.IRISGLASS_SHARD.get();
        Item lens = SpoilsItems.FATHOM_LENS.get();
        Item ribbon = SpoilsItems.HEARTSTRING.get();
        return List.of(
                new Upgrade(ir, ModItems.ICHORITE_HELMET.get(), shard, SpoilsItems.IRISGLASS_HELMET.get()),
                new Upgrade(ir, ModItems.ICHORITE_CHESTPLATE.get(), shard, SpoilsItems.IRISGLASS_CHESTPLATE.get()),
                new Upgrade(ir, ModItems.ICHORITE_LEGGINGS.get(), shard, SpoilsItems.IRISGLASS_LEGGINGS.get()),
                new Upgrade(ir, ModItems.ICHORITE_BOOTS.get(), shard, SpoilsItems.IRISGLASS_BOOTS.get()),
                new Upgrade(ir, ModItems.ICHORITE_SWORD.get(), shard, SpoilsItems.SECOND_HAND.get()),
                new Upgrade(ir, Items.BOW, shard, SpoilsItems.STOPPED_HOUR.get()),
                new Upgrade(fa, ModItems.MAW_HIDE_HELMET.get(), lens, SpoilsItems.FATHOM_HELMET.get()),
                new Upgrade(fa, ModItems.MAW_HIDE_CHESTPLATE.get(), lens, SpoilsItems.FATHOM_CHESTPLATE.get()),
                new Upgrade(fa, ModItems.MAW_HIDE_LEGGINGS.get(), lens, SpoilsItems.FATHOM_LEGGINGS.get()),
                new Upgrade(fa, ModItems.MAW_HIDE_BOOTS.get(), lens, SpoilsItems.FATHOM_BOOTS.get()),
                new Upgrade(fa, ModItems.MAW_FANG_AXE.get(), lens, SpoilsItems.PLUMMET.get()),
                new Upgrade(fa, Items.TRIDENT, lens, SpoilsItems.UNDERTOW.get()),
                new Upgrade(hs, GearItems.CRUORITE_HELMET.get(), ribbon, SpoilsItems.HEARTSTRING_HELMET.get()),
                new Upgrade(hs, GearItems.CRUORITE_CHESTPLATE.get(), ribbon, SpoilsItems.HEARTSTRING_CHESTPLATE.get()),
                new Upgrade(hs, GearItems.CRUORITE_LEGGINGS.get(), ribbon, SpoilsItems.HEARTSTRING_LEGGINGS.get()),
                new Upgrade(hs, GearItems.CRUORITE_BOOTS.get(), ribbon, SpoilsItems.HEARTSTRING_BOOTS.get()),
                new Upgrade(hs, GearItems.CRUORITE_HOE.get(), ribbon, SpoilsItems.TITHE.get()),
                new Upgrade(hs, GearItems.CRUORITE_SWORD.get(), ribbon, SpoilsItems.HEARTSTRING_LASH.get()));
    }

    /**
     * The twelve spoils armour pieces, four per set. The trim and tag checks test each count
     * against 12.
     */
    private static List<Item> spoilsArmour() {
        return List.of(
                SpoilsItems.IRISGLASS_HELMET.get(), SpoilsItems.IRISGLASS_CHESTPLATE.get(),
                SpoilsItems.IRISGLASS_LEGGINGS.get(), SpoilsItems.IRISGLASS_BOOTS.get(),
                SpoilsItems.FATHOM_HELMET.get(), SpoilsItems.FATHOM_CHESTPLATE.get(),
                SpoilsItems.FATHOM_LEGGINGS.get(), SpoilsItems.FATHOM_BOOTS.get(),
                SpoilsItems.HEARTSTRING_HELMET.get(), SpoilsItems.HEARTSTRING_CHESTPLATE.get(),
                SpoilsItems.HEARTSTRING_LEGGINGS.get(), SpoilsItems.HEARTSTRING_BOOTS.get());
    }

    /**
     * Runs five stages in order: the expected upgrades, the refused upgrades, trims and tags,
     * carry-over of enchantments, name and damage, and the crafting patterns. All failures collect
     * in problems, which decides the 1/0 result.
     */
    static int recipes(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        RecipeManager rm = level.getRecipeManager();
        List<String> problems = new ArrayList<>();
        int made = 0;
        for (Upgrade u : upgrades()) {
            // A fresh base stack is built for each row, so no earlier assemble can affect it.
            ItemStack out = smith(level, rm, u.template(), new ItemStack(u.base()), u.addition());
            // Passes only when the output is the exact expected item; an empty stack fails.
            boolean ok = out.is(u.result().asItem());
            if (ok) {
                made++;
            } else {
                // Reports "nothing" for an empty output instead of the air item's id.
                problems.add("upgrade " + id(u.base()) + " -> " + id(u.result())
                        + " gave " + (out.isEmpty() ? "nothing" : id(out.getItem())));
            }
            say(src, (ok ? "PASS" : "FAIL") + " smith " + id(u.template()) + " + " + id(u.base())
                    + " + " + id(u.addition()) + " -> " + (out.isEmpty() ? "nothing" : id(out.getItem())));
        }

        // refused counts wrong inputs that produced nothing; wrongTried counts every wrong input
        // attempted.
        int refused = 0;
        int wrongTried = 0;
        // Seven netherite bases, tried under all three spoils templates below, giving 21 attempts.
        List<Item> netherite = List.of(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE,
                Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS,
                Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_HOE);
        List<ItemLike[]> attempts = new ArrayList<>();
        // Only the first upgrade is used, the irisglass helmet row. Its template and shard are
        // kept, but its base is swapped for a maw hide helmet from the fathom set.
        for (Upgrade u : upgrades().subList(0, 1)) {
            attempts.add(new ItemLike[]{u.template(), ModItems.MAW_HIDE_HELMET.get(), u.addition()});
        }
        // Each of the next four attempts changes one input: another set's base twice, then a wrong
        // addition, then the vanilla netherite template.
        attempts.add(new ItemLike[]{SpoilsItems.FATHOM_TEMPLATE.get(),
                GearItems.CRUORITE_CHESTPLATE.get(), SpoilsItems.FATHOM_LENS.get()});
        attempts.add(new ItemLike[]{SpoilsItems.HEARTSTRING_TEMPLATE.get(),
                ModItems.ICHORITE_SWORD.get(), SpoilsItems.HEARTSTRING.get()});
        attempts.add(new ItemLike[]{SpoilsItems.IRISGLASS_TEMPLATE.get(),
                ModItems.ICHORITE_HELMET.get(), SpoilsItems.FATHOM_LENS.get()});
        attempts.add(new ItemLike[]{Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE,
                ModItems.ICHORITE_HELMET.get(), SpoilsItems.IRISGLASS_SHARD.get()});
        for (Item tmpl : List.of(SpoilsItems.IRISGLASS_TEMPLATE.get(), SpoilsItems.FATHOM_TEMPLATE.get(),
                SpoilsItems.HEARTSTRING_TEMPLATE.get())) {
            // Each template is paired with its own addition, so only the base is wrong. The loop
            // adds 3 × 7 = 21 attempts, for 26 in all.
            Item add = tmpl == SpoilsItems.IRISGLASS_TEMPLATE.get() ? SpoilsItems.IRISGLASS_SHARD.get()
                    : tmpl == SpoilsItems.FATHOM_TEMPLATE.get() ? SpoilsItems.FATHOM_LENS.get()
                    : SpoilsItems.HEARTSTRING.get();
            for (Item base : netherite) {
                attempts.add(new ItemLike[]{tmpl, base, add});
            }
        }
        // Any non-empty output here counts as a problem.
        for (ItemLike[] a : attempts) {
            wrongTried++;
            ItemStack out = smith(level, rm, a[0], new ItemStack(a[1]), a[2]);
            if (out.isEmpty()) {
                refused++;
            } else {
                problems.add("should fail: " + id(a[0]) + " + " + id(a[1]) + " + " + id(a[2])
                        + " gave " + id(out.getItem()));
            }
        }
        // PASS needs every one of the 26 attempts to come back empty.
        say(src, (refused == wrongTried ? "PASS" : "FAIL") + " refused " + refused + "/" + wrongTried
                + " (netherite bases x3 templates, the netherite template, another realm's gear,"
                + " a wrong addition)");

        // Trim templates are read from the item tag at run time, so the number of attempts follows
        // whatever the tag holds.
        List<Item> trims = new ArrayList<>();
        BuiltInRegistries.ITEM.getTagOrEmpty(ItemTags.TRIM_TEMPLATES)
                .forEach(h -> trims.add(h.value()));
        // The mod's own tag, which every spoils armour piece is expected to carry.
        TagKey<Item> untrimmable = TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("binding", "untrimmable_armor"));
        int trimRefused = 0;
        int trimTried = 0;
        int marked = 0;
        int enchantable = 0;
        for (Item a : spoilsArmour()) {
            ItemStack stack = new ItemStack(a);
            if (stack.is(untrimmable)) {
                marked++;
            }
            // A piece counts only if it is armour-enchantable and also in one of the four slot
            // tags.
            if (stack.is(ItemTags.ARMOR_ENCHANTABLE) && (stack.is(ItemTags.HEAD_ARMOR)
                    || stack.is(ItemTags.CHEST_ARMOR) || stack.is(ItemTags.LEG_ARMOR)
                    || stack.is(ItemTags.FOOT_ARMOR))) {
                enchantable++;
            }
            for (Item tmpl : trims) {
                trimTried++;
                // Each trim gets a fresh copy of the piece, so no earlier attempt can leave a trim
                // on the stack that is reused.
                ItemStack out = smith(level, rm, tmpl, stack.copy(), Items.IRON_INGOT);
                if (out.isEmpty()) {
                    trimRefused++;
                } else if (trimTried - trimRefused <= 3) {
                    problems.add("trim " + id(tmpl) + " went on " + id(a));
                }
            }
        }
        // the proof the refusal is spoils armour, not a recipe that can never trim anything
        ItemStack control = smith(level, rm, Items.SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE,
                new ItemStack(ModItems.ICHORITE_CHESTPLATE.get()), Items.IRON_INGOT);
        // Needs at least one trim attempt, all refused, all 12 pieces in both tags, and the
        // control chestplate actually trimmed.
        boolean trimOk = trimTried > 0 && trimRefused == trimTried
                && marked == 12 && enchantable == 12 && control.has(DataComponents.TRIM);
        if (trimRefused != trimTried) {
            problems.add((trimTried - trimRefused) + " trims went on spoils armour");
        }
        if (marked != 12) {
            problems.add("only " + marked + "/12 pieces in #binding:untrimmable_armor");
        }
        if (enchantable != 12) {
            problems.add("only " + enchantable + "/12 pieces still in their armour tag and"
                    + " #enchantable/armor");
        }
        if (!control.has(DataComponents.TRIM)) {
            problems.add("control: a sentry trim didn't go on an ichorite chestplate");
        }
        say(src, (trimOk ? "PASS" : "FAIL") + " trims refused on spoils armour " + trimRefused + "/"
                + trimTried + " (" + trims.size() + " trim templates x 12 pieces);"
                + " in #untrimmable_armor " + marked + "/12; still in their armour tag and"
                + " enchantable " + enchantable + "/12; control, sentry trim on an ichorite"
                + " chestplate: " + (control.has(DataComponents.TRIM) ? "trimmed" : "NOT trimmed"));

        // enchantments, name and damage carry through the upgrade
        Holder<Enchantment> prot = enchantment(level, Enchantments.PROTECTION);
        // Enchantments are looked up as holders from the level's registry. A missing key throws
        // here rather than giving a silent pass.
        Holder<Enchantment> unbreaking = enchantment(level, Enchantments.UNBREAKING);
        Holder<Enchantment> mending = enchantment(level, Enchantments.MENDING);
        Holder<Enchantment> sharp = enchantment(level, Enchantments.SHARPNESS);
        Holder<Enchantment> looting = enchantment(level, Enchantments.LOOTING);
        Holder<Enchantment> power = enchantment(level, Enchantments.POWER);
        int preserved = 0;
        List<ItemStack> enchanted = new ArrayList<>();
        // One base per set: the chestplate goes to irisglass, the cruorite sword to heartstring,
        // the bow to irisglass.
        ItemStack chest = new ItemStack(ModItems.ICHORITE_CHESTPLATE.get());
        chest.enchant(prot, 4);
        chest.enchant(unbreaking, 3);
        chest.enchant(mending, 1);
        enchanted.add(chest);
        ItemStack sword = new ItemStack(GearItems.CRUORITE_SWORD.get());
        sword.enchant(sharp, 5);
        sword.enchant(looting, 3);
        enchanted.add(sword);
        ItemStack bow = new ItemStack(Items.BOW);
        bow.enchant(power, 5);
        bow.enchant(unbreaking, 3);
        enchanted.add(bow);
        for (ItemStack base : enchanted) {
            // Name and 100 damage are set on the original first, then smithing gets a copy, so the
            // original stays the reference for the comparisons below.
            base.set(DataComponents.CUSTOM_NAME, Component.literal("Old Faithful"));
            base.setDamageValue(100);
            // orElseThrow relies on all three bases appearing in upgrades(); the first matching
            // row supplies the template and addition.
            Upgrade u = upgrades().stream().filter(x -> base.is(x.base().asItem())).findFirst().orElseThrow();
            ItemStack out = smith(level, rm, u.template(), base.copy(), u.addition());
            // Passes only with the right item, identical enchantments and levels, the same literal
            // name, and damage still exactly 100.
            boolean ok = out.is(u.result().asItem())
                    && out.getEnchantments().equals(base.getEnchantments())
                    && Component.literal("Old Faithful").equals(out.get(DataComponents.CUSTOM_NAME))
                    && out.getDamageValue() == 100;
            if (ok) {
                preserved++;
            } else {
                // The output and its component patch are printed so a failure shows which
                // component was lost.
                problems.add("enchantments not kept: " + id(base.getItem()) + " -> " + out
                        + " " + out.getComponentsPatch());
            }
            say(src, (ok ? "PASS" : "FAIL") + " kept through the upgrade: " + id(base.getItem()) + " "
                    + base.getEnchantments().entrySet().stream()
                    .map(e -> e.getKey().getRegisteredName() + " " + e.getIntValue()).toList()
                    + ", named, 100 worn -> " + id(out.getItem()) + " "
                    + out.getEnchantments().entrySet().stream()
                    .map(e -> e.getKey().getRegisteredName() + " " + e.getIntValue()).toList()
                    + ", name " + (out.has(DataComponents.CUSTOM_NAME) ? "kept" : "lost")
                    + ", worn " + out.getDamageValue() + "/" + out.getMaxDamage());
        }

        // the crafting patterns
        int crafted = 0;
        // Each row is top, centre, side stone and expected result, in the argument order that
        // craft takes, with the result last.
        ItemLike[][] patterns = {
                {SpoilsItems.IRISGLASS_SHARD.get(), ModItems.ICHORITE_SHARD.get(),
                        EotBlocks.VOID_STONE_ITEM.get(), SpoilsItems.IRISGLASS_TEMPLATE.get()},
                {SpoilsItems.FATHOM_LENS.get(), ModItems.ICHOR_VIAL.get(),
                        ModItems.DEEPSTONE.get(), SpoilsItems.FATHOM_TEMPLATE.get()},
                {SpoilsItems.HEARTSTRING.get(), GearItems.CRUORITE.get(),
                        VisceraBlocks.BONE_MASS.get(), SpoilsItems.HEARTSTRING_TEMPLATE.get()}
        };
        int oldNeedsScrap = 0;
        for (ItemLike[] p : patterns) {
            // Puts the pattern in the 3×3 grid: top item above the centre item, and the stone to
            // the left, right and below.
            ItemStack out = craft(level, rm, p[0], p[1], p[2]);
            boolean ok = out.is(p[3].asItem());
            if (ok) {
                crafted++;
            } else {
                problems.add("pattern " + id(p[3]) + " gave " + (out.isEmpty() ? "nothing" : id(out.getItem())));
            }
            // Prints the grid row by row, with _ marking an empty cell.
            say(src, (ok ? "PASS" : "FAIL") + " craft  _" + id(p[0]) + "_ / " + id(p[2]) + " "
                    + id(p[1]) + " " + id(p[2]) + " / _" + id(p[2]) + "_ -> "
                    + (out.isEmpty() ? "nothing" : id(out.getItem())));
            // Same grid with netherite scrap in the centre. It must match no crafting recipe, and
            // each refusal counts toward the 3 expected.
            if (craft(level, rm, p[0], Items.NETHERITE_SCRAP, p[2]).isEmpty()) {
                oldNeedsScrap++;
            } else {
                problems.add("the old netherite-scrap pattern still makes " + id(p[3]));
            }
        }
        say(src, (oldNeedsScrap == 3 ? "PASS" : "FAIL") + " the old patterns with netherite scrap refused " + oldNeedsScrap + "/3");

        // Every stage only appends to problems, so an empty list means all of them passed.
        boolean ok = problems.isEmpty();
        // The fixed 18 and 3 match the sizes of upgrades() and patterns; the other totals are
        // counted.
        say(src, "recipes: " + made + "/18 upgrades, " + crafted + "/3 patterns, "
                + refused + "/" + wrongTried + " wrong bases refused, " + trimRefused + "/" + trimTried
                + " trims refused, " + preserved + "/3 kept their enchantments -> "
                + (ok ? "ALL PASS" : problems.size() + " FAILED"));
        for (String p : problems) {
            say(src, "  failed: " + p);
        }
        return ok ? 1 : 0;
    }

    /**
     * Looks up the first smithing recipe that matches and assembles it, or returns EMPTY when none
     * matches. The base is taken as a stack so its components can reach the result; callers pass a
     * copy when they still need the original.
     */
    private static ItemStack smith(ServerLevel level, RecipeManager rm, ItemLike tmpl, ItemStack base, ItemLike add) {
        SmithingRecipeInput in = new SmithingRecipeInput(new ItemStack(tmpl), base, new ItemStack(add));
        Optional<RecipeHolder<SmithingRecipe>> r = rm.getRecipeFor(RecipeType.SMITHING, in, level);
        return r.map(x -> x.value().assemble(in, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    /**
     * Builds a 3×3 input with the corners empty: top centre is top, the middle row is stone, mid,
     * stone, and bottom centre is stone. It returns EMPTY when no crafting recipe matches.
     */
    private static ItemStack craft(ServerLevel level, RecipeManager rm, ItemLike top, ItemLike mid, ItemLike stone) {
        ItemStack e = ItemStack.EMPTY;
        CraftingInput in = CraftingInput.of(3, 3, List.of(
                e, new ItemStack(top), e,
                new ItemStack(stone), new ItemStack(mid), new ItemStack(stone),
                e, new ItemStack(stone), e));
        Optional<RecipeHolder<CraftingRecipe>> r = rm.getRecipeFor(RecipeType.CRAFTING, in, level);
        return r.map(x -> x.value().assemble(in, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    /**
     * Throws if the enchantment registry or the key is missing, which stops the command rather
     * than passing.
     */
    private static Holder<Enchantment> enchantment(ServerLevel level, ResourceKey<Enchantment> key) {
        return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key);
    }

    /**
     * Uses only the registry path and drops the namespace, so output lines stay short.
     */
    private static String id(ItemLike item) {
        return BuiltInRegistries.ITEM.getKey(item.asItem()).getPath();
    }

    /**
     * The false flag keeps the feedback to the command source instead of broadcasting it to
     * operators.
     */
    private static void say(CommandSourceStack src, String line) {
        src.sendSuccess(() -> Component.literal(line), false);
    }

    /**
     * Collects 36 keys: 8 chapter and spoils keys, 9 parts for each of the 3 gear sets, and one
     * dreamer entry. Each key is later prefixed with codex.binding.
     */
    private static List<String> codexKeys() {
        List<String> keys = new ArrayList<>(List.of("ch.spoils", "ch.spoils.summary",
                "spoils.title", "spoils.1", "spoils.2", "spoils.3", "spoils.4", "spoils.5"));
        for (String set : List.of("irisglass_gear", "fathom_gear", "heartstring_gear")) {
            for (String part : List.of("title", "1", "helmet", "chestplate", "leggings",
                    "boots", "2", "3", "4")) {
                keys.add(set + "." + part);
            }
        }
        keys.add("dreamer.11");
        return keys;
    }

    /**
     * A tooltip flag that reports shift held while not advanced and not creative, so tooltips
     * render their shifted form.
     */
    private static final net.minecraft.world.item.TooltipFlag SHIFT_HELD =
            new net.minecraft.world.item.TooltipFlag() {
                @Override
                public boolean isAdvanced() {
                    return false;
                }

                @Override
                public boolean isCreative() {
                    return false;
                }

                @Override
                public boolean hasShiftDown() {
                    return true;
                }
            };

    /**
     * Each rendered line passes through problem(), which adds at most 1 per line. The command
     * returns 1 only when no line was flagged.
     */
    static int text(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        int problems = 0;
        // tooltips of every spoils item, read off getTooltipLines() for the given player; armour shifted too
        for (DeferredItem<? extends Item> holder : SpoilsItems.ALL) {
            // Every spoils item is rendered unshifted; SpoilArmorItem instances get a second,
            // shifted pass.
            problems += tooltip(src, level, holder.get(), false);
            if (holder.get() instanceof SpoilArmorItem) {
                problems += tooltip(src, level, holder.get(), true);
            }
        }
        // the readiness lines themselves, ready and waiting
        for (Spoil spoil : List.of(Spoil.IRISGLASS, Spoil.FATHOM)) {
            String key = SpoilArmorItem.setKey(spoil);
            Component ready = Component.translatable(key + ".ready").withStyle(spoil.colour());
            // The wait argument is the product of the two numbers, for example 142 × 20 = 2840 or
            // 26 × 20 = 520, formatted by SpoilsText.waitText.
            Component waiting = Component.translatable(key + ".waiting",
                    SpoilsText.waitText((spoil == Spoil.IRISGLASS ? 142L : 26L) * 20L))
                    .withStyle(ChatFormatting.DARK_GRAY);
            say(src, "SPOILS-READY " + spoil.id() + " " + json(ready) + " " + json(waiting));
            problems += problem(src, spoil.id(), ready) + problem(src, spoil.id(), waiting);
        }
        for (String key : codexKeys()) {
            // Arguments come from SpoilsText.args for the same full key, so a line whose
            // placeholders go unfilled shows up as a hole.
            Component c = Component.translatable("codex.binding." + key, SpoilsText.args("codex.binding." + key));
            say(src, "SPOILS-CODEX " + key + " " + c.getString());
            problems += problem(src, key, c);
        }
        for (String item : List.of("irisglass_shard", "fathom_lens", "heartstring",
                "irisglass_upgrade_smithing_template", "fathom_upgrade_smithing_template",
                "heartstring_upgrade_smithing_template")) {
            // Two info lines per item, suffixed .1 and .2, giving 12 lines over the six items.
            for (int i = 1; i <= 2; i++) {
                Component c = Component.translatable("jei.binding.info." + item + "." + i);
                say(src, "SPOILS-JEI " + item + "." + i + " " + c.getString());
                problems += problem(src, item, c);
            }
        }
        say(src, "text: " + (problems == 0 ? "every line resolved, every number filled" : problems + " problem(s)"));
        return problems == 0 ? 1 : 0;
    }

    /**
     * Renders the item's real tooltip lines for the command's player and prints them as one
     * JSON-like line. It returns how many of those lines problem() flags.
     */
    private static int tooltip(CommandSourceStack src, ServerLevel level, Item item, boolean shift) {
        java.util.List<Component> lines = new ItemStack(item).getTooltipLines(
                net.minecraft.world.item.Item.TooltipContext.of(level), src.getPlayer(),
                shift ? SHIFT_HELD : net.minecraft.world.item.TooltipFlag.NORMAL);
        // Stays -1 for non-armour items or when no set line is found.
        int ready = -1;
        if (item instanceof SpoilArmorItem armour) {
            String setKey = SpoilArmorItem.setKey(armour.spoil());
            // Scans from the end and stops at the last translatable line whose key starts with the
            // set key. The value is that index plus one, so a set line at index 3 gives 4.
            for (int i = lines.size() - 1; i >= 0 && ready < 0; i--) {
                if (lines.get(i).getContents() instanceof TranslatableContents t
                        && t.getKey().startsWith(setKey)) {
                    ready = i + 1;
                }
            }
        }
        // Output shape is a tag, the item id, the ready index, then the list of rendered lines.
        StringBuilder line = new StringBuilder(shift ? "SPOILS-TOOLTIP-SHIFT " : "SPOILS-TOOLTIP ")
                .append(id(item)).append(' ').append(ready).append(" [");
        for (int i = 0; i < lines.size(); i++) {
            line.append(i > 0 ? "," : "").append(json(lines.get(i)));
        }
        say(src, line.append(']').toString());
        int problems = 0;
        for (Component c : lines) {
            problems += problem(src, id(item), c);
        }
        return problems;
    }

    /**
     * Flags a line for three reasons: the translation is missing, so the rendered text equals the
     * key; a %s or %1$s placeholder is left unfilled; or the word netherite appears in any case.
     * It returns 1 for a flagged line, otherwise 0.
     */
    private static int problem(CommandSourceStack src, String where, Component c) {
        String s = c.getString();
        // Only translatable components can be found untranslated; literal components skip this
        // test.
        boolean untranslated = c.getContents() instanceof TranslatableContents t && s.equals(t.getKey());
        boolean hole = s.contains("%s") || s.contains("%1$s");
        boolean nether = s.toLowerCase(java.util.Locale.ROOT).contains("netherite");
        if (!untranslated && !hole && !nether) {
            return 0;
        }
        say(src, "SPOILS-PROBLEM " + where + ": " + (untranslated ? "no text " : "")
                + (hole ? "unfilled number " : "") + (nether ? "says netherite " : "") + s);
        return 1;
    }

    /** The line as [[text, colour, italic, bold], ...], enough to render it properly. */
    private static String json(Component c) {
        // Each styled segment becomes [text, colour, italic, bold], with segments joined by
        // commas.
        StringBuilder sb = new StringBuilder("[");
        c.visit((style, text) -> {
            // Empty segments are skipped, so style-only nodes add no entries.
            if (!text.isEmpty()) {
                // The length is above 1 once any segment follows the opening bracket, so commas go
                // between entries and never before the first.
                if (sb.length() > 1) {
                    sb.append(',');
                }
                net.minecraft.network.chat.TextColor colour = style.getColor();
                // Backslashes are escaped before quotes, so the backslash added for a quote is not
                // escaped a second time. A missing colour is written as -1.
                sb.append("[\"").append(text.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",").append(colour == null ? -1 : colour.getValue()).append(',')
                        .append(style.isItalic()).append(',').append(style.isBold()).append(']');
            }
            // Returning empty tells visit to keep going, so every segment is visited.
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return sb.append(']').toString();
    }
}
