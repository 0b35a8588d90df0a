/*
 * Builds the lists of recipe records the recipe viewer shows, each computed from the mod's
 * registries and structure tables rather than from stored data. creatures() scans the entity
 * registry for types that have a corpse kind and sorts them, and thralls() reuses that list to
 * group brains by trait. Structure and circle records offer at and before lookups with the
 * BlockPos-to-ItemStack shape that StructureDiagram takes, where before reads the previous tier so
 * new parts can be told apart. Each method builds new lists on every call, and the class keeps no
 * state.
 */
package com.pelnovex.binding.compat.jei;

import com.pelnovex.binding.anatomytable.AnatomyStructure;
import com.pelnovex.binding.anatomytable.AnatomyTableBlocks;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseKinds;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.summon.ForbiddenPageItem;
import com.pelnovex.binding.summon.Rite;
import com.pelnovex.binding.summon.Rites;
import com.pelnovex.binding.summon.RitualCircle;
import com.pelnovex.binding.summon.heart.HeartStage;
import com.pelnovex.binding.summon.heart.StageBlocks;
import com.pelnovex.binding.thrall.ThrallTrait;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.gear.GearItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Recipes are computed from the rules that make them: a corpse's inside is the kind's organs that
 * fit the body, a thrall's brain comes from the creature's trait.
 */
final class JeiRecipes {

    /**
     * The class cannot be instantiated; it only holds static factories.
     */
    private JeiRecipes() {}

    /** Every corpse and what its body yields, up to the body's ten organ slots. */
    record CreatureRecipe(EntityType<?> type, CorpseKinds.Kind kind) {

        /**
         * Both corpse and hollow wrap the entity type with an empty CompoundTag, so the shown
         * items carry no per-individual data.
         */
        ItemStack corpse() {
            return CorpseItems.corpse(new CorpseData(type, new CompoundTag()));
        }

        ItemStack hollow() {
            return CorpseItems.hollow(new CorpseData(type, new CompoundTag()));
        }

        /**
         * Counts only the first ten entries of the kind's organ list, then emits one stack per
         * organ in the fixed order heart, lung, liver, kidney, eye, so other organ kinds are not
         * shown. For example HEART, LUNG, LUNG, EYE, EYE gives Heart×1, Lung×2, Eye×2, and a
         * twelve-entry list loses its last two entries.
         */
        List<ItemStack> organs() {
            Map<Organ.Kind, Integer> buckets = new EnumMap<>(Organ.Kind.class);
            List<Organ.Kind> all = kind.organs();
            for (int i = 0; i < Math.min(all.size(), 10); i++) {
                buckets.merge(all.get(i), 1, Integer::sum);
            }
            List<ItemStack> out = new ArrayList<>();
            // The fixed array sets the display order whatever order the kind lists its organs in.
            // An absent bucket means the organ is skipped rather than shown with a count of zero.
            for (Organ.Kind key : new Organ.Kind[] {
                    Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.EYE }) {
                Integer n = buckets.get(key);
                if (n != null) {
                    out.add(new ItemStack(key.item(), n));
                }
            }
            return out;
        }
    }

    /** A structure tier and the parts it adds. */
    record StructureRecipe(boolean anatomy, int tier, List<ItemStack> parts) {

        ItemStack table() {
            return anatomy ? new ItemStack(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get())
                    : new ItemStack(ModItems.BINDING_TABLE.get());
        }

        /**
         * Grid width for the diagram: binding tables from tier 7 are 9 wide, any structure from
         * tier 4 is 7 wide, tier 3 is 5 wide and lower tiers are 3 wide. For example anatomy tier
         * 4 gives 7, binding tier 7 gives 9 and binding tier 2 gives 3.
         */
        int size() {
            if (!anatomy && tier >= 7) {
                return 9;
            }
            return tier >= 4 ? 7 : (tier == 3 ? 5 : 3);
        }

        /**
         * Paired with before, this compares the same spot across tiers; at tier 1, before asks for
         * tier 0.
         */
        ItemStack at(BlockPos at) {
            return at(at, tier);
        }

        /** The same spot as of the previous tier. */
        ItemStack before(BlockPos at) {
            return at(at, tier - 1);
        }

        /**
         * The origin holds the table item at every tier, so it never differs between at and
         * before. Any other spot asks the structure class for its block at the given tier, and a
         * null block becomes an empty stack.
         */
        private ItemStack at(BlockPos at, int tier) {
            if (at.equals(BlockPos.ZERO)) {
                return table();
            }
            Block block = anatomy ? AnatomyStructure.blockAt(at, tier) : BindingStructure.blockAt(at, tier);
            return block == null ? ItemStack.EMPTY : new ItemStack(block);
        }
    }

    /** A ritual circle tier and the parts it adds. */
    record CircleRecipe(int tier, List<ItemStack> parts) {

        ItemStack altar() {
            return new ItemStack(ModItems.RITUAL_ALTAR.get());
        }

        /**
         * Unlike StructureRecipe, the origin is not special-cased here; RitualCircle decides what
         * shows there, including for tier - 1 in before.
         */
        ItemStack at(BlockPos at) {
            return RitualCircle.diagramAt(at, tier);
        }

        ItemStack before(BlockPos at) {
            return RitualCircle.diagramAt(at, tier - 1);
        }
    }

    /** The heart chamber's diagram and the blocks it is built from. */
    record HeartStageRecipe(List<ItemStack> parts) {

        ItemStack altar() {
            return new ItemStack(StageBlocks.HEART_ALTAR_ITEM.get());
        }

        /**
         * There is a single heart chamber layout, so this record has no tier and no before lookup.
         */
        ItemStack at(BlockPos at) {
            return HeartStage.diagramAt(at);
        }
    }

    /** A rite performed at the heart altar, with its offerings and a forbidden page for it. */
    record HeartRiteRecipe(Rite rite, List<ItemStack> offerings, ItemStack page) {
    }

    /** A food and the blood it gives. */
    record FeedingRecipe(ItemStack food, int blood) {
    }

    /** One thrall trait, and the brains that produce it. */
    record ThrallRecipe(ThrallTrait trait, List<ItemStack> brains) {
    }

    /**
     * Entity types without a corpse kind are skipped. The list is sorted by kind tier first and
     * then by the type's display name as a string, so the order depends on the current language.
     */
    static List<CreatureRecipe> creatures() {
        List<CreatureRecipe> out = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            CorpseKinds.Kind kind = CorpseKinds.get(type);
            if (kind != null) {
                out.add(new CreatureRecipe(type, kind));
            }
        }
        out.sort(Comparator.comparingInt((CreatureRecipe c) -> c.kind().tier())
                .thenComparing(c -> c.type().getDescription().getString()));
        return out;
    }

    /**
     * Anatomy tiers 1 to 4 are listed by hand, with counts taken from AnatomyStructure's position
     * lists. Binding tiers 2 to 7 are tallied from BindingStructure.PARTS.
     */
    static List<StructureRecipe> structures() {
        List<StructureRecipe> out = new ArrayList<>();
        out.add(new StructureRecipe(true, 1, List.of(stack(VisceraBlocks.FLESH, AnatomyStructure.FLESH.size()))));
        out.add(new StructureRecipe(true, 2, List.of(
                stack(VisceraBlocks.LUNG_BLOCK, 1), stack(VisceraBlocks.LIVER_BLOCK, 1),
                stack(VisceraBlocks.KIDNEY_BLOCK, 1), stack(VisceraBlocks.INTESTINE_BLOCK, 1))));
        // There are two arteries for each column position, hence COLUMNS.size() * 2.
        out.add(new StructureRecipe(true, 3, List.of(
                stack(VisceraBlocks.BONE_MASS_BRICKS, AnatomyStructure.BRICKS.size()),
                stack(VisceraBlocks.ARTERY, AnatomyStructure.COLUMNS.size() * 2))));
        out.add(new StructureRecipe(true, 4, List.of(
                stack(VisceraBlocks.EYE_CLUSTER, AnatomyStructure.EYES.size()),
                stack(VisceraBlocks.HEART_BLOCK, AnatomyStructure.HEARTS.size()))));
        for (int tier = 2; tier <= 7; tier++) {
            // LinkedHashMap keeps blocks in the order they first appear in PARTS, so the parts
            // list follows the table's order. A tier with no parts still yields a recipe, with an
            // empty list.
            Map<Block, Integer> count = new LinkedHashMap<>();
            for (BindingStructure.Part part : BindingStructure.PARTS) {
                if (part.tier() == tier) {
                    count.merge(part.block().get(), 1, Integer::sum);
                }
            }
            List<ItemStack> parts = new ArrayList<>();
            count.forEach((block, n) -> parts.add(new ItemStack(block.asItem(), n)));
            out.add(new StructureRecipe(false, tier, parts));
        }
        return out;
    }

    /**
     * Tier 1 is shown as blood chalk alone. Tiers 2 and 3 are tallied from RitualCircle.PARTS the
     * same way binding tiers are.
     */
    static List<CircleRecipe> circles() {
        List<CircleRecipe> out = new ArrayList<>();
        out.add(new CircleRecipe(1, List.of(new ItemStack(ModItems.BLOOD_CHALK.get()))));
        for (int tier = 2; tier <= 3; tier++) {
            Map<Block, Integer> count = new LinkedHashMap<>();
            for (RitualCircle.Part part : RitualCircle.PARTS) {
                if (part.tier() == tier) {
                    count.merge(part.block().get(), 1, Integer::sum);
                }
            }
            List<ItemStack> parts = new ArrayList<>();
            count.forEach((block, n) -> parts.add(new ItemStack(block.asItem(), n)));
            out.add(new CircleRecipe(tier, parts));
        }
        return out;
    }

    static List<HeartStageRecipe> heartStage() {
        return List.of(new HeartStageRecipe(List.of(
                new ItemStack(VisceraBlocks.FLESH.get().asItem(), HeartStage.FLESH.size()),
                new ItemStack(VisceraBlocks.ARTERY.get().asItem(), HeartStage.ARTERIES.size()),
                new ItemStack(StageBlocks.RIB_ITEM.get(), HeartStage.RIBS.size()))));
    }

    /**
     * Makes one recipe per rite that Rites.atHeart returns, and each offering becomes a
     * single-item stack.
     */
    static List<HeartRiteRecipe> heartRites() {
        List<HeartRiteRecipe> out = new ArrayList<>();
        for (Rite rite : Rites.atHeart()) {
            List<ItemStack> offerings = new ArrayList<>();
            for (var hand : rite.offerings()) {
                offerings.add(new ItemStack(hand.get()));
            }
            // The page is made for the rite and passed through remember with this rite and 0L
            // before it is stored in the record.
            ItemStack page = ForbiddenPageItem.of(rite);
            ForbiddenPageItem.remember(page, rite, 0L);
            out.add(new HeartRiteRecipe(rite, offerings, page));
        }
        return out;
    }

    /**
     * Fixed pairs: a blood vial gives 1 blood and a beating heart gives 2.
     */
    static List<FeedingRecipe> feeding() {
        return List.of(
                new FeedingRecipe(new ItemStack(ModItems.BLOOD_VIAL.get()), 1),
                new FeedingRecipe(new ItemStack(GearItems.BEATING_HEART.get()), 2));
    }

    /**
     * Groups brain items by the trait ThrallTrait.fromBrain derives from each creature type,
     * skipping kinds whose brain flag is false. Because creatures() is sorted, brains within a
     * trait keep their tier-then-name order. Traits come out in enum order and a trait with no
     * brains is left out, so DULL is never dropped.
     */
    static List<ThrallRecipe> thralls() {
        // A brain without a creature also counts as dull.
        Map<ThrallTrait, List<ItemStack>> brains = new EnumMap<>(ThrallTrait.class);
        for (CreatureRecipe c : creatures()) {
            if (!c.kind().brain()) {
                continue;
            }
            ThrallTrait trait = ThrallTrait.fromBrain(c.type());
            brains.computeIfAbsent(trait, t -> new ArrayList<>()).add(CorpseItems.brain(c.type()));
        }
        brains.computeIfAbsent(ThrallTrait.DULL, t -> new ArrayList<>()).add(CorpseItems.brain(null));

        List<ThrallRecipe> out = new ArrayList<>();
        for (ThrallTrait trait : ThrallTrait.values()) {
            List<ItemStack> made = brains.get(trait);
            if (made != null && !made.isEmpty()) {
                out.add(new ThrallRecipe(trait, made));
            }
        }
        return out;
    }

    /**
     * Resolves the block supplier and makes a stack of its item form with the given count.
     */
    private static ItemStack stack(Supplier<? extends Block> block, int count) {
        return new ItemStack(block.get().asItem(), count);
    }
}
