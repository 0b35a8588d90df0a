/*
 * Connects the mod to JEI, which finds this class through the @JeiPlugin annotation and calls its
 * IModPlugin hooks while it loads. registerItemSubtypes makes corpse, hollow corpse and brain
 * stacks distinct per creature, so the per-creature stacks used later show up as separate entries.
 * registerCategories creates eight categories whose TYPE constants are the keys that
 * registerRecipes fills with recipe lists from JeiRecipes and that registerRecipeCatalysts
 * attaches workstation items to. registerRecipes also adds the Info pages, each built by the info
 * helper from numbered translation keys.
 */
package com.pelnovex.binding.compat.jei;

import com.pelnovex.binding.anatomytable.AnatomyTableBlocks;
import com.pelnovex.binding.binding.crown.CrownBlocks;
import com.pelnovex.binding.camp.CampBlocks;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.enchant.jei.EldritchJei;
import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.endoftimes.kin.VoidkinEntities;
import com.pelnovex.binding.fleshtier.FleshBlocks;
import com.pelnovex.binding.oldone.OldOneItems;
import com.pelnovex.binding.oldone.dreamer.DreamerItems;
import com.pelnovex.binding.oldone.mother.MotherBlocks;
import com.pelnovex.binding.oldone.mother.MotherItems;
import com.pelnovex.binding.openeye.OpenEyeItems;
import com.pelnovex.binding.outer.OuterEntities;
import com.pelnovex.binding.outer.OuterItems;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.relic.RelicItems;
import com.pelnovex.binding.servant.ServantEntities;
import com.pelnovex.binding.servant.ServantItems;
import com.pelnovex.binding.spoils.SpoilsItems;
import com.pelnovex.binding.summon.SummonBlocks;
import com.pelnovex.binding.summon.SummonItems;
import com.pelnovex.binding.summon.heart.StageBlocks;
import com.pelnovex.binding.thrall.ThrallItems;

import java.util.List;

import javax.annotation.Nullable;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * JEI integration: registers the mod's recipe categories and their recipes, the recipe catalysts,
 * and an Info page per item.
 *
 * <p><b>Also</b> registers an {@link ISubtypeInterpreter} for the corpse, hollow corpse and brain,
 * so that JEI tells stacks of different creatures apart.
 */
@JeiPlugin
public final class BindingModJeiPlugin implements IModPlugin {

    /**
     * Plugin id binding:jei. JEI tells plugins apart by this value, so it must stay unique among
     * loaded plugins and should not change between releases.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("binding", "jei");

    /**
     * Hands back the one shared constant, so every call yields the same id.
     */
    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Corpse and hollow corpse read the creature from the stack's corpse data (flag false),
        // while the brain reads its source creature (flag true). Without an interpreter JEI would
        // fold every stack of an item into one entry whatever creature it holds.
        registration.registerSubtypeInterpreter(CorpseItems.CORPSE_ITEM.get(), new ByCreature(false));
        registration.registerSubtypeInterpreter(CorpseItems.HOLLOW_CORPSE.get(), new ByCreature(false));
        registration.registerSubtypeInterpreter(CorpseItems.BRAIN.get(), new ByCreature(true));
    }

    /**
     * One interpreter type serves all three items. The brain flag picks which lookup supplies the
     * EntityType, and both paths end in the same registry key, so all three items are keyed the
     * same way.
     */
    private record ByCreature(boolean brain) implements ISubtypeInterpreter<ItemStack> {
        @Override
        public @Nullable Object getSubtypeData(ItemStack stack, UidContext context) {
            // brains are keyed by their source creature, corpses by the creature in their data
            EntityType<?> type;
            // Brains carry their creature through CorpseItems.brainSource, while corpses keep it
            // inside a CorpseData record that may be missing.
            if (brain) {
                type = CorpseItems.brainSource(stack);
            } else {
                CorpseData data = CorpseItems.data(stack);
                // A stack with no corpse data gives a null type rather than failing, so it falls
                // through to the no-subtype result below.
                type = data == null ? null : data.type();
            }
            // The subtype is the creature's registry id, for example minecraft:zombie for a zombie
            // corpse. Two stacks with equal ids count as one JEI entry. A null result means the
            // stack has no subtype, so every creature-less stack of an item shares one entry.
            return type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        }

        @Override
        public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext context) {
            // Builds the string form from getSubtypeData, so the old string API and the object API
            // always agree. A stack with no creature maps to the empty string.
            Object data = getSubtypeData(stack, context);
            return data == null ? "" : data.toString();
        }
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // One GUI helper is fetched and shared by every category constructor.
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Each category here owns the TYPE constant that registerRecipes and
        // registerRecipeCatalysts use later. Dropping a category while its TYPE is still used
        // there would leave recipes and catalysts pointing at a type JEI never registered.
        registration.addRecipeCategories(
                new JeiCategories.Flaying(gui),
                new JeiCategories.Dissection(gui),
                new JeiCategories.Structures(gui),
                new JeiCategories.Circles(gui),
                new JeiCategories.Feeding(gui),
                new JeiCategories.Thralls(gui));
        // Adds the two heart categories to the same registration, so they take part exactly like
        // the six above.
        registration.addRecipeCategories(
                new JeiCategories.HeartStage(gui),
                new JeiCategories.HeartRite(gui));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The creature list is built once and reused for Flaying, Dissection and the corpse and
        // hollow-corpse Info pages, so all four always cover the same creatures.
        List<JeiRecipes.CreatureRecipe> creatures = JeiRecipes.creatures();
        // Flaying and Dissection get the same recipe objects. Each category decides which parts of
        // a CreatureRecipe it draws.
        registration.addRecipes(JeiCategories.Flaying.TYPE, creatures);
        registration.addRecipes(JeiCategories.Dissection.TYPE, creatures);
        registration.addRecipes(JeiCategories.Structures.TYPE, JeiRecipes.structures());
        registration.addRecipes(JeiCategories.Circles.TYPE, JeiRecipes.circles());
        registration.addRecipes(JeiCategories.Feeding.TYPE, JeiRecipes.feeding());
        registration.addRecipes(JeiCategories.Thralls.TYPE, JeiRecipes.thralls());
        // The heart-stage and heart-rite lists go to the two categories added in the second
        // addRecipeCategories call.
        registration.addRecipes(JeiCategories.HeartStage.TYPE, JeiRecipes.heartStage());
        registration.addRecipes(JeiCategories.HeartRite.TYPE, JeiRecipes.heartRites());

        // Info pages for the heart altar and its ribs
        registration.addItemStackInfo(new ItemStack(StageBlocks.HEART_ALTAR_ITEM.get()), info("heart_altar", 1));
        // info("rib", 1) builds a single line from the key jei.binding.info.rib.1.
        registration.addItemStackInfo(new ItemStack(StageBlocks.RIB_ITEM.get()), info("rib", 1));

        // Info pages for the remaining items
        registration.addItemStackInfo(new ItemStack(CorpseItems.FLAYING_KNIFE.get()), info("flaying_knife", 2));
        // The same three-paragraph-free text, info("corpse", 2), is attached to every per-creature
        // corpse stack. Those stacks are separate entries only because of the subtype interpreter,
        // so each creature's corpse shows this page.
        registration.addItemStackInfo(
                creatures.stream().map(JeiRecipes.CreatureRecipe::corpse).toList(), info("corpse", 2));
        // Hollow corpses are mapped the same way from each CreatureRecipe but get three paragraphs
        // instead of two.
        registration.addItemStackInfo(
                creatures.stream().map(JeiRecipes.CreatureRecipe::hollow).toList(), info("hollow_corpse", 3));
        // Calls JeiRecipes.thralls() again instead of reusing the list from the Thralls
        // registration, then flattens every recipe's brain stacks into one list that shares one
        // two-paragraph page.
        registration.addItemStackInfo(
                JeiRecipes.thralls().stream()
                        .flatMap(t -> t.brains().stream()).toList(),
                info("brain", 2));
        // The count must match the number of keys in the language file. info("anatomy_table", 3)
        // asks for anatomy_table.1 through anatomy_table.3, and a missing key shows as its raw key
        // text.
        registration.addItemStackInfo(new ItemStack(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get()), info("anatomy_table", 3));
        registration.addItemStackInfo(new ItemStack(FleshBlocks.HEART_IDOL_ITEM.get()), info("heart_idol", 3));
        registration.addItemStackInfo(new ItemStack(CrownBlocks.CROWNSTONE_ITEM.get()), info("crownstone", 1));
        registration.addItemStackInfo(new ItemStack(CrownBlocks.IRISGLASS_SPIRE_ITEM.get()), info("irisglass_spire", 1));
        registration.addItemStackInfo(new ItemStack(CrownBlocks.FATHOM_SPIRE_ITEM.get()), info("fathom_spire", 1));
        registration.addItemStackInfo(new ItemStack(CrownBlocks.HEARTSTRING_SPIRE_ITEM.get()), info("heartstring_spire", 1));
        registration.addItemStackInfo(new ItemStack(ThrallItems.COMMAND_STAFF.get()), info("command_staff", 3));
        registration.addItemStackInfo(new ItemStack(ModItems.ELDRITCH_EYE.get()), info("eldritch_eye", 2));
        registration.addItemStackInfo(new ItemStack(EotBlocks.VOID_STONE_ITEM.get()), info("void_stone", 1));
        registration.addItemStackInfo(new ItemStack(VoidkinEntities.HOURMANTIS_SPAWN_EGG.get()), info("hourmantis_spawn_egg", 2));
        registration.addItemStackInfo(new ItemStack(VoidkinEntities.VOIDKITE_SPAWN_EGG.get()), info("voidkite_spawn_egg", 2));
        registration.addItemStackInfo(new ItemStack(VoidkinEntities.PENDULUM_SPAWN_EGG.get()), info("pendulum_spawn_egg", 2));
        registration.addItemStackInfo(new ItemStack(RelicItems.EYELESS_CROWN.get()), info("eyeless_crown", 2));
        registration.addItemStackInfo(new ItemStack(RelicItems.GATEWALKER_SOLES.get()), info("gatewalker_soles", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.STARLESS_LOCKET.get()), info("starless_locket", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.EYE_OF_THE_COLOSSUS.get()), info("eye_of_the_colossus", 2));
        registration.addItemStackInfo(new ItemStack(RelicItems.DROWNED_CHOKER.get()), info("drowned_choker", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.COIL_OF_THE_DEEP.get()), info("coil_of_the_deep", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.RING_OF_THE_MIRE.get()), info("ring_of_the_mire", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.HEART_IN_A_JAR.get()), info("heart_in_a_jar", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.RIBCAGE_HARNESS.get()), info("ribcage_harness", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.NECKLACE_OF_TEETH.get()), info("necklace_of_teeth", 2));
        registration.addItemStackInfo(new ItemStack(RelicItems.FLAYED_GLOVES.get()), info("flayed_gloves", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.WATCHFUL_MASK.get()), info("watchful_mask", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.DROWNED_MASK.get()), info("drowned_mask", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.FLESH_WED_MASK.get()), info("flesh_wed_mask", 1));
        registration.addItemStackInfo(new ItemStack(RelicItems.HANGMANS_RING.get()), info("hangmans_ring", 2));
        // The key string is what selects the text, and it need not match the field name. Here
        // FANG_OF_TINDALOS reads its paragraphs under anglehound_fang.
        registration.addItemStackInfo(new ItemStack(RelicItems.FANG_OF_TINDALOS.get()), info("anglehound_fang", 2));
        registration.addItemStackInfo(new ItemStack(OldOneItems.SILVER_KEY.get()), info("silver_key", 2));
        registration.addItemStackInfo(new ItemStack(OldOneItems.KEY_OF_THE_GATE.get()), info("key_of_the_gate", 1));
        registration.addItemStackInfo(new ItemStack(OldOneItems.IRIDESCENT_GLOBE.get()), info("iridescent_globe", 2));
        registration.addItemStackInfo(new ItemStack(DreamerItems.SLEEPING_PEARL.get()), info("sleeping_pearl", 2));
        registration.addItemStackInfo(new ItemStack(DreamerItems.LULLABY_SHELL.get()), info("lullaby_shell", 2));
        registration.addItemStackInfo(new ItemStack(ModItems.HEART_OF_THE_MAW.get()), info("heart_of_the_maw", 1));
        registration.addItemStackInfo(new ItemStack(MotherItems.STILL_HEART.get()), info("still_heart", 2));
        registration.addItemStackInfo(new ItemStack(MotherItems.BROOD_SAC.get()), info("brood_sac", 1));
        registration.addItemStackInfo(new ItemStack(MotherItems.BROODLING_SPAWN_EGG.get()), info("broodling_spawn_egg", 1));
        registration.addItemStackInfo(new ItemStack(MotherBlocks.STILLED_FLESH_ITEM.get()), info("stilled_flesh", 1));
        registration.addItemStackInfo(new ItemStack(SpoilsItems.IRISGLASS_SHARD.get()), info("irisglass_shard", 2));
        registration.addItemStackInfo(new ItemStack(SpoilsItems.FATHOM_LENS.get()), info("fathom_lens", 2));
        registration.addItemStackInfo(new ItemStack(SpoilsItems.HEARTSTRING.get()), info("heartstring", 2));
        registration.addItemStackInfo(new ItemStack(SpoilsItems.IRISGLASS_TEMPLATE.get()), info("irisglass_upgrade_smithing_template", 2));
        registration.addItemStackInfo(new ItemStack(SpoilsItems.FATHOM_TEMPLATE.get()), info("fathom_upgrade_smithing_template", 2));
        registration.addItemStackInfo(new ItemStack(SpoilsItems.HEARTSTRING_TEMPLATE.get()), info("heartstring_upgrade_smithing_template", 2));
        // The same holds here and in the next three lines, where the key stems differ from the
        // field names.
        registration.addItemStackInfo(new ItemStack(OuterItems.TINDALOS_DUST.get()), info("between_dust", 1));
        registration.addItemStackInfo(new ItemStack(OuterItems.BLACK_GOAT_HORN.get()), info("coiled_horn", 1));
        registration.addItemStackInfo(new ItemStack(OuterEntities.HOUND_SPAWN_EGG.get()), info("anglehound_spawn_egg", 1));
        registration.addItemStackInfo(new ItemStack(OuterEntities.YOUNG_SPAWN_EGG.get()), info("broodtree_spawn_egg", 1));
        registration.addItemStackInfo(new ItemStack(ServantItems.VOIDWING_WHISTLE.get()), info("voidwing_whistle", 2));
        registration.addItemStackInfo(new ItemStack(ServantEntities.EYELING_SPAWN_EGG.get()), info("eyeling_spawn_egg", 1));
        registration.addItemStackInfo(new ItemStack(ServantEntities.VOIDWING_SPAWN_EGG.get()), info("voidwing_spawn_egg", 1));
        registration.addItemStackInfo(new ItemStack(SummonBlocks.CANDLE_SKULL_ITEM.get()), info("candle_skull", 1));
        registration.addItemStackInfo(new ItemStack(SummonBlocks.VOID_OBELISK_ITEM.get()), info("void_obelisk", 1));
        registration.addItemStackInfo(new ItemStack(SummonItems.FORBIDDEN_PAGE.get()), info("forbidden_page", 1));
        registration.addItemStackInfo(new ItemStack(CampBlocks.WATCHFUL_ALTAR_ITEM.get()), info("watchful_altar", 1));
        registration.addItemStackInfo(new ItemStack(CampBlocks.DROWNED_ALTAR_ITEM.get()), info("drowned_altar", 1));
        registration.addItemStackInfo(new ItemStack(CampBlocks.FLESH_WED_ALTAR_ITEM.get()), info("flesh_wed_altar", 1));
        // The same registration is passed to EldritchJei.register between the other Info pages, so
        // whatever that method adds lands in the same recipe registration.
        EldritchJei.register(registration);
        // Registration goes on after the EldritchJei call with two more single-stack pages.
        registration.addItemStackInfo(new ItemStack(OpenEyeItems.SKYLASH.get()), info("skylash", 2));
        registration.addItemStackInfo(new ItemStack(OpenEyeItems.SEEKING_ARROW.get()), info("seeking_arrow", 1));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // A catalyst shows its item beside the given categories as the place those recipes are
        // used. The flaying knife is tied only to Flaying.
        registration.addRecipeCatalyst(CorpseItems.FLAYING_KNIFE.get(), JeiCategories.Flaying.TYPE);
        // The anatomy table serves two categories. Structures also gets the binding table on the
        // next line, so that category lists two catalysts.
        registration.addRecipeCatalyst(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get(), JeiCategories.Dissection.TYPE, JeiCategories.Structures.TYPE);
        registration.addRecipeCatalyst(ModItems.BINDING_TABLE.get(), JeiCategories.Structures.TYPE);
        registration.addRecipeCatalyst(ModItems.RITUAL_ALTAR.get(), JeiCategories.Circles.TYPE);
        registration.addRecipeCatalyst(FleshBlocks.HEART_IDOL_ITEM.get(), JeiCategories.Feeding.TYPE);
        registration.addRecipeCatalyst(ThrallItems.COMMAND_STAFF.get(), JeiCategories.Thralls.TYPE);
        // The heart altar is the catalyst for both heart categories, which matches its Info page
        // above.
        registration.addRecipeCatalyst(StageBlocks.HEART_ALTAR_ITEM.get(), JeiCategories.HeartStage.TYPE, JeiCategories.HeartRite.TYPE);
    }

    /** Builds {@code paragraphs} info lines from the {@code jei.binding.info.<item>.<n>} keys. */
    private static Component[] info(String item, int paragraphs) {
        // The array size is the paragraph count. Zero gives an empty array and a negative count
        // throws NegativeArraySizeException. Every call in this class passes 1 to 3.
        Component[] lines = new Component[paragraphs];
        for (int i = 0; i < paragraphs; i++) {
            // Numbering starts at 1, so a count of 2 for flaying_knife yields
            // jei.binding.info.flaying_knife.1 and .2, each a translatable component resolved when
            // JEI displays it.
            lines[i] = Component.translatable("jei.binding.info." + item + "." + (i + 1));
        }
        return lines;
    }
}
