package com.pelnovex.binding.compat.jei;

import com.pelnovex.binding.anatomytable.AnatomyStructure;
import com.pelnovex.binding.anatomytable.AnatomyTableBlocks;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.fleshtier.FleshBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.summon.RitualCircle;
import com.pelnovex.binding.summon.heart.StageBlocks;
import com.pelnovex.binding.viscera.gear.GearItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * The JEI categories: flaying, dissection, table structures, ritual circles, heart stages, heart
 * rites, heart idol feeding and thralls. Each lays out its slots and adds explanatory text widgets.
 */
final class JeiCategories {

    /** Dark grey for explanatory text. */
    private static final int TEXT = 0xFF3F3F3F;
    /** Lighter grey for secondary text. */
    private static final int SOFT = 0xFF6F6F6F;
    /** Deep red for blood-related text. */
    private static final int BLOOD = 0xFF9A1424;

    /**
     * Only holds the nested categories and darken, so it is never instantiated.
     */
    private JeiCategories() {
    }

    /** The flaying knife taken to a creature. */
    static final class Flaying extends AbstractRecipeCategory<JeiRecipes.CreatureRecipe> {

        /**
         * Flaying and Dissection both use CreatureRecipe, so their recipe types must keep distinct
         * ids. Otherwise JEI could not tell the two categories apart.
         */
        static final RecipeType<JeiRecipes.CreatureRecipe> TYPE =
                RecipeType.create("binding", "flaying", JeiRecipes.CreatureRecipe.class);

        private static final int WIDTH = 124;

        private static final int HEIGHT = 50;

        Flaying(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.flaying"),
                    gui.createDrawableItemLike(CorpseItems.FLAYING_KNIFE.get()), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.CreatureRecipe recipe,
                              IFocusGroup focuses) {
            // byId gives null for a creature type with no spawn egg. The layout and the plus sign
            // both depend on this, and createRecipeExtras repeats the same lookup, so the two must
            // agree.
            var egg = SpawnEggItem.byId(recipe.type());

            // with an egg the knife moves left to make room for it; without one it sits where the egg would
            builder.addInputSlot(egg != null ? 1 : 37, 6).setStandardSlotBackground()
                    .addItemStack(new ItemStack(CorpseItems.FLAYING_KNIFE.get()));
            if (egg != null) {
                builder.addInputSlot(37, 6).setStandardSlotBackground().addItemStack(new ItemStack(egg));
            }
            builder.addOutputSlot(100, 6).setOutputSlotBackground().addItemStack(recipe.corpse());
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.CreatureRecipe recipe, IFocusGroup focuses) {
            // a plus sign between the two only when an egg stands there
            if (SpawnEggItem.byId(recipe.type()) != null) {
                builder.addRecipePlusSignWidget().setPosition(20, 8);
            }
            builder.addRecipeArrowWidget().setPosition(64, 6);

            builder.addText(Component.translatable("jei.binding.flaying.kill",
                            recipe.type().getDescription()), WIDTH, 20)
                    .setPosition(0, 30).setTextAlignment(HorizontalAlignment.CENTER)
                    .setColor(TEXT).setShadow(false);
        }
    }

    /** Dissecting a corpse on the anatomy table. */
    static final class Dissection extends AbstractRecipeCategory<JeiRecipes.CreatureRecipe> {

        static final RecipeType<JeiRecipes.CreatureRecipe> TYPE =
                RecipeType.create("binding", "dissection", JeiRecipes.CreatureRecipe.class);

        private static final int WIDTH = 160;

        private static final int HEIGHT = 64;

        // x of the output column: organs, the brain where there is one, and the hollow corpse below
        private static final int OUT_X = 52;

        Dissection(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.dissection"),
                    gui.createDrawableItemLike(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get()), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.CreatureRecipe recipe,
                              IFocusGroup focuses) {
            builder.addInputSlot(1, 1).setStandardSlotBackground().addItemStack(recipe.corpse());

            // each organ's tooltip lists the chance per table tier of it coming out whole
            int x = OUT_X;
            // Slots step 18 px from OUT_X, so within the width of 160 the row holds six slots, at
            // x 52 to 142. The brain, when present, takes the next x after the last organ, so
            // organs and brain share that room.
            for (var organ : recipe.organs()) {
                ((IRecipeSlotBuilder) builder.addOutputSlot(x, 1).setStandardSlotBackground()
                        .addItemStack(organ))
                        .addRichTooltipCallback((view, tooltip) -> tooltip.addAll(wholeLines()));
                // x now points one slot past the last organ, which is where the brain goes.
                x += 18;
            }

            // the brain also names the table tier it needs
            if (recipe.kind().brain()) {
                ((IRecipeSlotBuilder) builder.addOutputSlot(x, 1).setStandardSlotBackground()
                        .addItemStack(CorpseItems.brain(recipe.type())))
                        .addRichTooltipCallback((view, tooltip) -> {
                            // Always names tier 2, whatever the body's own tier. Its colour is not
                            // darkened here, unlike the page text below the slots.
                            tooltip.add(Component.translatable("jei.binding.dissection.brain",
                                            AnatomyStructure.fullName(2)
                                                    .withColor(AnatomyStructure.color(2)))
                                    .withStyle(ChatFormatting.GRAY));
                            tooltip.addAll(wholeLines());
                        });
            }

            // second row: sinew in, the hollow corpse out
            builder.addInputSlot(1, 23).setStandardSlotBackground()
                    .addItemStack(new ItemStack(GearItems.SINEW.get(), 2));
            // Worked out once at layout time, outside the lambda, because the lambda may only
            // capture an effectively final value. It must stay the negation of the empty-body test
            // in createRecipeExtras, or the hollow tooltip and the "empty" note could both show.
            boolean inside = !recipe.organs().isEmpty() || recipe.kind().brain();
            ((IRecipeSlotBuilder) builder.addOutputSlot(OUT_X, 23).setStandardSlotBackground()
                    .addItemStack(recipe.hollow()))
                    .addRichTooltipCallback((view, tooltip) -> {
                        // only worth noting when the body had something inside to take out
                        if (inside) {
                            tooltip.add(Component.translatable("jei.binding.dissection.hollow")
                                    .withStyle(ChatFormatting.GRAY));
                        }
                    });

            // the anatomy table as catalyst
            builder.addSlot(RecipeIngredientRole.CATALYST, 1, 45).setStandardSlotBackground()
                    .addItemStack(new ItemStack(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get()));
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.CreatureRecipe recipe, IFocusGroup focuses) {
            builder.addRecipeArrowWidget().setPosition(22, 1);
            builder.addRecipeArrowWidget().setPosition(22, 23);

            // a note in place of the outputs when the body has nothing inside
            if (recipe.organs().isEmpty() && !recipe.kind().brain()) {
                builder.addText(Component.translatable("jei.binding.dissection.empty"), 108, 10)
                        .setPosition(OUT_X, 5).setColor(SOFT).setShadow(false);
            }
            builder.addText(Component.translatable("jei.binding.dissection.skin"), 86, 10)
                    .setPosition(74, 27).setColor(SOFT).setShadow(false);

            // the table tier this body needs, in that tier's colour darkened for reading
            int tier = recipe.kind().tier();
            // Two lines, each about 10 px, inside a 20 px high box. The tier comes from the body's
            // kind, not from the brain's fixed tier 2.
            List<FormattedText> needs = List.of(
                    Component.translatable("jei.binding.dissection.needs"),
                    AnatomyStructure.fullName(tier).withColor(darken(AnatomyStructure.color(tier))));
            builder.addText(needs, 138, 20)
                    .setPosition(22, 44).setColor(SOFT).setShadow(false);
        }

        /** The whole-organ odds for each table tier as gray tooltip lines. */
        private static List<Component> wholeLines() {
            var odds = new StringBuilder();
            // Always lists exactly tiers 1 to 4, in order, separated by three spaces. A chance of
            // 0.375 shows as 38%, because Math.round rounds half up.
            for (int t = 1; t <= 4; t++) {
                if (t > 1) {
                    odds.append("   ");
                }
                odds.append(AnatomyStructure.numeral(t)).append(": ")
                        .append(Math.round(AnatomyStructure.wholeChance(t) * 100f)).append('%');
            }
            return List.of(
                    Component.translatable("jei.binding.dissection.whole").withStyle(ChatFormatting.GRAY),
                    Component
                            .literal(odds.toString()).withStyle(ChatFormatting.GRAY),
                    Component
                            .translatable("jei.binding.dissection.offal").withStyle(ChatFormatting.GRAY));
        }
    }

    /** The table structures, shown layer by layer. */
    static final class Structures extends AbstractRecipeCategory<JeiRecipes.StructureRecipe> {

        static final RecipeType<JeiRecipes.StructureRecipe> TYPE =
                RecipeType.create("binding", "table_structures", JeiRecipes.StructureRecipe.class);

        private static final int WIDTH = 160;

        /** Where the layer diagram starts, below the slot row and the text. */
        private static final int DIAGRAM_Y = 64;

        Structures(IGuiHelper gui) {
            // Every structure recipe shares one height, so it is sized for the tallest diagram.
            // Otherwise the bigger structures would be cut off.
            super(TYPE, Component.translatable("jei.binding.structures"),
                    gui.createDrawableItemLike(ModItems.BINDING_TABLE.get()), WIDTH,
                    DIAGRAM_Y + StructureDiagram.maxHeight());
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.StructureRecipe recipe,
                              IFocusGroup focuses) {
            // Parts step 18 px from x 1. Five fit before the arrow at 100: the fifth starts at 73
            // and ends at 91.
            int x = 1;
            for (var part : recipe.parts()) {
                builder.addInputSlot(x, 6).setStandardSlotBackground().addItemStack(part);
                x += 18;
            }
            builder.addOutputSlot(134, 6).setOutputSlotBackground().addItemStack(recipe.table());
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.StructureRecipe recipe, IFocusGroup focuses) {
            builder.addRecipeArrowWidget().setPosition(100, 6);

            int tier = recipe.tier();
            // the tier's name in its own colour, darkened for reading
            Component name = recipe.anatomy()
                    ? AnatomyStructure.fullName(tier).withColor(darken(AnatomyStructure.color(tier)))
                    : TableTier.fullName(tier).withColor(darken(TableTier.color(tier)));
            builder.addText(name, WIDTH, 10).setPosition(0, 30)
                    .setColor(TEXT).setShadow(false);

            // the key names which table is meant as well as the tier
            String trueName = recipe.anatomy() ? "anatomy." : "binding.";
            // Builds keys such as jei.binding.structure.anatomy.3 or
            // jei.binding.structure.binding.2. Each table and tier pairing needs its own lang
            // entry.
            builder.addText(Component.translatable("jei.binding.structure." + trueName + tier), WIDTH, 20)
                    .setPosition(0, 41).setColor(TEXT).setShadow(false);
            // The same diagram is added both as a widget and as an input handler, so it can draw
            // and also react to the mouse. Dropping the handler leaves it fixed.
            var diagram = new StructureDiagram(0, DIAGRAM_Y, WIDTH, recipe.size(), recipe::at, recipe::before);
            builder.addWidget(diagram);
            builder.addInputHandler(diagram);
        }
    }

    /** The ritual circles, drawn as a flat grid. */
    static final class Circles extends AbstractRecipeCategory<JeiRecipes.CircleRecipe> {

        static final RecipeType<JeiRecipes.CircleRecipe> TYPE =
                RecipeType.create("binding", "ritual_circle", JeiRecipes.CircleRecipe.class);

        /** The circle's width in blocks. */
        private static final int SIZE = 13;

        /** The grid's drawn width. */
        private static final int GRID = 117;

        /** Where the grid sits. */
        private static final int GRID_X = 1;

        private static final int GRID_Y = 12;

        /** Where the text column on the right starts. */
        private static final int SIDE_X = 122;

        private static final int WIDTH = 200;

        /** The grid and the text column both end here. */
        private static final int HEIGHT = 129;

        /** The slot row: the parts and the altar. */
        private static final int SLOT_Y = 17;

        /** Where the wrapped explanation starts. */
        private static final int TEXT_Y = 44;

        Circles(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.circles"),
                    gui.createDrawableItemLike(ModItems.RITUAL_ALTAR.get()), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.CircleRecipe recipe,
                              IFocusGroup focuses) {
            // Parts start at 126 and step 18. Only the first part clears the arrow at 146, and the
            // altar sits at 176.
            int x = 126;
            for (var part : recipe.parts()) {
                builder.addInputSlot(x, SLOT_Y).setStandardSlotBackground().addItemStack(part);
                x += 18;
            }
            ((IRecipeSlotBuilder) builder.addOutputSlot(176, SLOT_Y).setOutputSlotBackground()
                    .addItemStack(recipe.altar()))
                    .addRichTooltipCallback((view, tooltip) -> tooltip.add(
                            Component.translatable("jei.binding.circle.check").withStyle(ChatFormatting.GRAY)));
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.CircleRecipe recipe, IFocusGroup focuses) {
            builder.addRecipeArrowWidget().setPosition(146, SLOT_Y);

            int tier = recipe.tier();
            builder.addText(RitualCircle.name(tier).withColor(darken(RitualCircle.colour(tier))), WIDTH, 10)
                    .setPosition(0, 0).setColor(TEXT).setShadow(false);

            // The text column is 200 - 122 = 78 px wide and runs from y 44 for 85 px, ending at
            // 129. That matches HEIGHT and the grid's end at 12 + 117. The key is
            // jei.binding.circle.<tier>, one per tier.
            builder.addText(Component.translatable("jei.binding.circle." + tier), WIDTH - SIDE_X, 85)
                    .setPosition(SIDE_X, TEXT_Y).setColor(TEXT).setShadow(false);

            // a fixed view, so no input handler
            var grid = new StructureDiagram(GRID_X, GRID_Y, GRID, SIZE, recipe::at, recipe::before, false);
            builder.addWidget(grid);
        }
    }

    /** The heart stage structure and the altar it turns into. */
    static final class HeartStage extends AbstractRecipeCategory<JeiRecipes.HeartStageRecipe> {

        static final RecipeType<JeiRecipes.HeartStageRecipe> TYPE =
                RecipeType.create("binding", "heart_stage", JeiRecipes.HeartStageRecipe.class);

        private static final int SIZE = 9;

        private static final int WIDTH = 160;

        /** The slot row: the parts and the altar. */
        private static final int SLOT_Y = 6;

        /** Where the arrow sits between the parts and the altar. */
        private static final int ARROW_X = 60;

        private static final int ALTAR_X = 90;

        /** The explanation, below the slot row. */
        private static final int TEXT_Y = 30;

        private static final int DIAGRAM_Y = 50;

        private static final int HEIGHT = 143;

        HeartStage(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.heart_stage"),
                    gui.createDrawableItemLike(StageBlocks.HEART_ALTAR_ITEM.get()), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.HeartStageRecipe recipe,
                              IFocusGroup focuses) {
            // Parts step 18 from x 1. Three fit before the arrow at 60, the third ending at 55.
            // The altar follows at ALTAR_X.
            int x = 1;
            for (var part : recipe.parts()) {
                builder.addInputSlot(x, SLOT_Y).setStandardSlotBackground().addItemStack(part);
                x += 18;
            }
            ((IRecipeSlotBuilder) builder.addOutputSlot(ALTAR_X, SLOT_Y).setOutputSlotBackground()
                    .addItemStack(recipe.altar()))
                    .addRichTooltipCallback((view, tooltip) -> tooltip.add(
                            Component.translatable("jei.binding.heart_stage.check").withStyle(ChatFormatting.GRAY)));
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.HeartStageRecipe recipe, IFocusGroup focuses) {
            // Same x as ARROW_X, so the two must change together.
            builder.addRecipeArrowWidget().setPosition(60, SLOT_Y);

            // the title in the narrow column right of the altar
            builder.addText(Component.translatable("jei.binding.heart_stage.title"), 46, 18)
                    .setPosition(114, 10).setColor(BLOOD).setShadow(false);
            builder.addText(Component.translatable("jei.binding.heart_stage.text"), WIDTH, 20)
                    .setPosition(0, TEXT_Y).setColor(TEXT).setShadow(false);

            // The diagram gets 143 - 50 = 93 px of height below DIAGRAM_Y. Its layer names come
            // from keys under the given codex prefix.
            var grid = new StructureDiagram(0, DIAGRAM_Y, WIDTH, SIZE, recipe::at,
                    "codex.binding.heart_stage.layer.", 0);
            builder.addWidget(grid);
            builder.addInputHandler(grid);
        }
    }

    /** The heart rites: a page plus offerings, performed at the heart altar. */
    static final class HeartRite extends AbstractRecipeCategory<JeiRecipes.HeartRiteRecipe> {

        static final RecipeType<JeiRecipes.HeartRiteRecipe> TYPE =
                RecipeType.create("binding", "heart_rite", JeiRecipes.HeartRiteRecipe.class);

        private static final int WIDTH = 166;

        private static final int HEIGHT = 70;

        /** The offering row. */
        private static final int ROW = 12;

        /** Where the result text sits, past the arrow. */
        private static final int RESULT_X = 120;

        /** The row of the page and the altar. */
        private static final int PAGE_Y = 38;

        HeartRite(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.heart_rite"),
                    gui.createDrawableItemLike(StageBlocks.HEART_ALTAR_ITEM.get()), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.HeartRiteRecipe recipe,
                              IFocusGroup focuses) {
            // Offerings step 18 from x 1. Up to five fit before the arrow at RESULT_X - 25 = 95,
            // the fifth ending at 91.
            int x = 1;
            for (var offering : recipe.offerings()) {
                builder.addInputSlot(x, ROW).setStandardSlotBackground().addItemStack(offering);
                x += 18;
            }
            ((IRecipeSlotBuilder) builder.addInputSlot(1, PAGE_Y).setStandardSlotBackground()
                    .addItemStack(recipe.page()))
                    .addRichTooltipCallback((view, tooltip) -> tooltip.add(
                            Component.translatable("jei.binding.heart_rite.page").withStyle(ChatFormatting.GRAY)));

            // the heart altar as catalyst, beside the page
            builder.addSlot(RecipeIngredientRole.CATALYST, 19, PAGE_Y)
                    .setStandardSlotBackground().addItemStack(new ItemStack(StageBlocks.HEART_ALTAR_ITEM.get()));
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.HeartRiteRecipe recipe, IFocusGroup focuses) {
            // the rite's name in a fixed purple, darkened for reading
            builder.addText(recipe.rite().name(), WIDTH, 10).setPosition(0, 0)
                    .setColor(0xFF000000 | darken(0xAA00AA)).setShadow(false);

            builder.addRecipeArrowWidget().setPosition(RESULT_X - 25, ROW);
            // Sits at (120, 10). Its 46 px width ends at 166, the category's WIDTH.
            builder.addText(Component.translatable("jei.binding.heart_rite.result"), 46, 22)
                    .setPosition(RESULT_X, PAGE_Y - 28).setColor(BLOOD).setShadow(false);

            // 42 + 124 = 166 = WIDTH. Starting at y 37 with height 32, it ends at 69, inside
            // HEIGHT 70.
            builder.addText(Component.translatable("jei.binding.heart_rite.text"), 124, 32)
                    .setPosition(42, PAGE_Y - 1).setColor(TEXT).setShadow(false);
        }
    }

    /** Foods that feed blood into the heart idol. */
    static final class Feeding extends AbstractRecipeCategory<JeiRecipes.FeedingRecipe> {

        static final RecipeType<JeiRecipes.FeedingRecipe> TYPE =
                RecipeType.create("binding", "heart_idol", JeiRecipes.FeedingRecipe.class);

        private static final int WIDTH = 160;

        private static final int HEIGHT = 61;

        Feeding(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.feeding"),
                    gui.createDrawableItemLike(FleshBlocks.HEART_IDOL_ITEM.get()), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.FeedingRecipe recipe,
                              IFocusGroup focuses) {
            builder.addInputSlot(1, 6).setStandardSlotBackground().addItemStack(recipe.food());

            // the idol is the catalyst
            builder.addSlot(RecipeIngredientRole.CATALYST, 56, 6).setStandardSlotBackground()
                    .addItemStack(new ItemStack(FleshBlocks.HEART_IDOL_ITEM.get()));
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.FeedingRecipe recipe, IFocusGroup focuses) {
            builder.addRecipeArrowWidget().setPosition(24, 6);
            // x 80 plus width 80 ends at WIDTH, 160. The blood amount is passed as the key's
            // argument.
            builder.addText(Component.translatable("jei.binding.feeding.blood", recipe.blood()), 80, 10)
                    .setPosition(80, 10).setColor(BLOOD).setShadow(false);

            // Fills the rest of the height below y 30, which is 31 px.
            builder.addText(Component.translatable("jei.binding.feeding.holds"), WIDTH, HEIGHT - 30)
                    .setPosition(0, 30).setColor(SOFT).setShadow(false);
        }
    }

    /** Brains that give a villager thrall its mind trait. */
    static final class Thralls extends AbstractRecipeCategory<JeiRecipes.ThrallRecipe> {

        static final RecipeType<JeiRecipes.ThrallRecipe> TYPE =
                RecipeType.create("binding", "thralls", JeiRecipes.ThrallRecipe.class);

        private static final int WIDTH = 160;

        private static final int HEIGHT = 72;

        /** Where the mind's name sits, past the arrow. */
        private static final int MIND_X = 84;

        Thralls(IGuiHelper gui) {
            super(TYPE, Component.translatable("jei.binding.thralls"),
                    gui.createDrawableItemStack(CorpseItems.brain(EntityType.VILLAGER)), WIDTH, HEIGHT);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, JeiRecipes.ThrallRecipe recipe,
                              IFocusGroup focuses) {
            // every brain that yields this trait, plus the villager it is given to
            builder.addInputSlot(1, 6).setStandardSlotBackground().addItemStacks(recipe.brains());
            ((IRecipeSlotBuilder) builder.addInputSlot(37, 6).setStandardSlotBackground()
                    .addItemStack(new ItemStack(Items.VILLAGER_SPAWN_EGG)))
                    .addRichTooltipCallback((view, tooltip) -> tooltip.add(
                            Component.translatable("jei.binding.thralls.villager").withStyle(ChatFormatting.GRAY)));
        }

        @Override
        public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                              JeiRecipes.ThrallRecipe recipe, IFocusGroup focuses) {
            builder.addRecipePlusSignWidget().setPosition(20, 8);
            builder.addRecipeArrowWidget().setPosition(58, 6);

            // the resulting mind, in the trait's own colour darkened for reading
            builder.addText(Component.translatable("jei.binding.thralls.mind",
                            Component.translatable(recipe.trait().nameKey())), WIDTH - MIND_X, 10)
                    .setPosition(MIND_X, 10).setColor(0xFF000000 | darken(recipe.trait().color()))
                    .setShadow(false);

            // Fills the rest of the height below y 30, which is 42 px.
            builder.addText(Component.translatable(recipe.trait().descKey()), WIDTH, HEIGHT - 30)
                    .setPosition(0, 30).setColor(TEXT).setShadow(false);
        }
    }

    /** Scales each RGB channel to three fifths, dropping alpha, so a colour reads as text on a pale page. */
    static int darken(int rgb) {
        // Each channel is cut to three fifths with integer division, so 0xAA00AA becomes 0x660066
        // (170 * 3 / 5 = 102). The result has no alpha, so callers passing it to setColor must OR
        // in 0xFF000000 to make it opaque.
        int r = ((rgb >> 16) & 0xFF) * 3 / 5;
        int g = ((rgb >> 8) & 0xFF) * 3 / 5;
        int b = (rgb & 0xFF) * 3 / 5;
        return (r << 16) | (g << 8) | b;
    }
}
