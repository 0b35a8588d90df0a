/*
 * Builds the mod's seven creative tabs through one deferred register keyed to the "binding"
 * namespace, and feeds the mod's spawn eggs into the vanilla spawn-egg tab. Each tab names the tab
 * before it through withTabsBefore, which chains them in this order: vanilla spawn eggs, MAIN,
 * SURFACE, DEEP, VISCERA, CORPSES, RELICS, ENCHANTMENTS. The title, icon and displayItems lambdas
 * run only when a tab is built or shown, not when the class loads, so the item holders they read
 * are resolved at that point. Several tabs list items by hand, and others pass the same output to
 * feature setup classes that append their own entries. addToVanillaTabs is a separate event
 * handler and does not touch the seven tabs.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.anatomytable.AnatomyTableSetup;
import com.pelnovex.binding.camp.CampSetup;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.corpse.CorpseSetup;
import com.pelnovex.binding.corpsepower.PowersSetup;
import com.pelnovex.binding.cult.CultSetup;
import com.pelnovex.binding.disguise.DisguiseSetup;
import com.pelnovex.binding.enchant.Eldritch;
import com.pelnovex.binding.endoftimes.EndOfTimesSetup;
import com.pelnovex.binding.endoftimes.kin.VoidkinEntities;
import com.pelnovex.binding.fleshtier.FleshTierSetup;
import com.pelnovex.binding.oldone.OldOneSetup;
import com.pelnovex.binding.outer.OuterSetup;
import com.pelnovex.binding.relic.RelicSetup;
import com.pelnovex.binding.servant.ServantSetup;
import com.pelnovex.binding.summon.SummonSetup;
import com.pelnovex.binding.thrall.ThrallSetup;
import com.pelnovex.binding.viscera.abyss.AbyssSetup;
import com.pelnovex.binding.viscera.crawlers.CrawlersSetup;
import com.pelnovex.binding.viscera.drifters.DriftersSetup;
import com.pelnovex.binding.viscera.flesh.FleshSetup;
import com.pelnovex.binding.viscera.gear.GearItems;
import com.pelnovex.binding.viscera.gear.GearSetup;
import com.pelnovex.binding.viscera.heart.HeartSetup;
import com.pelnovex.binding.viscera.horrors.HorrorsSetup;
import com.pelnovex.binding.viscera.organs.OrgansSetup;
import com.pelnovex.binding.viscera.realm.RealmSetup;
import com.pelnovex.binding.viscera.taker.TakerSetup;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers Binding's creative tabs. */
public class ModCreativeTabs {

    /**
     * Every register call below becomes an entry named binding:<name> in the creative-tab
     * registry. Each holder's getKey is known as soon as register returns, which is why later tabs
     * can name earlier ones in withTabsBefore before any tab is built.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "binding");

    /**
     * The first tab in the chain, placed after the vanilla spawn-egg tab. Its icon supplier runs
     * lazily, so BINDING_POTION is only looked up when the icon is first needed.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_MODE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> ModItems.BINDING_POTION.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Slots fill in the order accept is called, so moving a line here moves
                        // that item in the tab. Every later list in this file follows the same
                        // rule.
                        output.accept(ModItems.BINDING_CODEX.get());
                        output.accept(ModItems.BINDING_TABLE.get());
                        output.accept(ModItems.BINDING_POTION.get());
                        output.accept(ModItems.BINDING_DUST.get());
                        output.accept(ModItems.RUNE_STONE.get());
                        output.accept(ModItems.ARCANE_PILLAR.get());
                        output.accept(ModItems.RESONANT_CRYSTAL.get());
                        output.accept(ModItems.CRYSTAL_PYLON.get());
                        output.accept(ModItems.ECLIPSE_CORE.get());
                        output.accept(ModItems.ECLIPSE_OBELISK.get());
                        // This ends the core binding blocks and tools. The blood and organ items
                        // that follow start a new visual run in the tab.
                        output.accept(ModItems.SEERS_GOGGLES.get());
                        // blood and organs
                        output.accept(ModItems.SYRINGE_DAGGER.get());
                        output.accept(ModItems.BLOOD_VIAL.get());
                        output.accept(ModItems.BLOOD_BUCKET.get());
                        // The five plain organs come in the order eye, lung, heart, liver, kidney.
                        // The eldritch organs below repeat that order.
                        output.accept(ModItems.EYE.get());
                        output.accept(ModItems.LUNG.get());
                        output.accept(ModItems.HEART.get());
                        output.accept(ModItems.LIVER.get());
                        output.accept(ModItems.KIDNEY.get());
                        // Each eldritch organ sits five slots after its plain counterpart.
                        // ELDRITCH_EYEBALL follows EYE, and ELDRITCH_KIDNEY follows KIDNEY, five
                        // slots later.
                        output.accept(ModItems.ELDRITCH_EYEBALL.get());
                        output.accept(ModItems.ELDRITCH_LUNG.get());
                        output.accept(ModItems.ELDRITCH_HEART.get());
                        output.accept(ModItems.ELDRITCH_LIVER.get());
                        output.accept(ModItems.ELDRITCH_KIDNEY.get());
                        // ritual materials
                        output.accept(ModItems.RITUAL_ALTAR.get());
                        // The ritual materials continue directly after the altar. No separator
                        // exists, so only the order groups them.
                        output.accept(ModItems.BLOOD_CHALK.get());
                        output.accept(ModItems.PLUCK.get());
                        output.accept(ModItems.HAIR_STRAND.get());
                        output.accept(ModItems.STRAW_DOLL.get());
                        output.accept(ModItems.VOODOO_PUPPET.get());
                        output.accept(ModItems.HEX_TOTEM.get());
                        output.accept(ModItems.HEX_WARD.get());
                        output.accept(ModItems.SCRYING_BOWL.get());
                        // blood sausage, raw and cooked
                        output.accept(ModItems.RAW_BLOOD_SAUSAGE.get());
                        // The cooked sausage comes right after the raw one, so the two stay next
                        // to each other.
                        output.accept(ModItems.BLOOD_SAUSAGE.get());
                        // From here on, the MAIN tab is filled by setup classes, each given the
                        // same output. Their entries appear in call order: corpse, anatomy table,
                        // disguise, powers, flesh tier, thrall. Swapping two calls swaps their
                        // blocks of items.
                        CorpseSetup.creativeTab(output);
                        AnatomyTableSetup.creativeTab(output);
                        DisguiseSetup.creativeTab(output);
                        PowersSetup.creativeTab(output);
                        FleshTierSetup.creativeTab(output);
                        ThrallSetup.creativeTab(output);
                    }).build());

    /** Sigilite gear and the cloud blocks, tools and food. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SURFACE = CREATIVE_MODE_TABS.register("surface",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding.surface"))
                    .withTabsBefore(MAIN.getKey())
                    .icon(() -> ModItems.LANTERN_OF_HOPE.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // SURFACE tab contents. This tab sits right after MAIN because it names
                        // MAIN.getKey() as the tab before it. Sigilite runs from ore through
                        // refined material and block to gear.
                        output.accept(ModItems.SIGILITE_ORE.get());
                        output.accept(ModItems.DEEPSLATE_SIGILITE_ORE.get());
                        output.accept(ModItems.SIGILITE.get());
                        output.accept(ModItems.SIGILITE_BLOCK.get());
                        output.accept(ModItems.SIGIL_LAMP.get());
                        // Tools follow the sequence sword, pickaxe, axe, shovel, hoe, bow, then
                        // armour from helmet to boots. The cloud resin set reuses it. The ichorite
                        // set in DEEP drops the bow.
                        output.accept(ModItems.SIGILITE_SWORD.get());
                        output.accept(ModItems.SIGILITE_PICKAXE.get());
                        output.accept(ModItems.SIGILITE_AXE.get());
                        output.accept(ModItems.SIGILITE_SHOVEL.get());
                        output.accept(ModItems.SIGILITE_HOE.get());
                        output.accept(ModItems.SIGILITE_BOW.get());
                        output.accept(ModItems.SIGILITE_HELMET.get());
                        output.accept(ModItems.SIGILITE_CHESTPLATE.get());
                        output.accept(ModItems.SIGILITE_LEGGINGS.get());
                        output.accept(ModItems.SIGILITE_BOOTS.get());
                        // cloud blocks and cloud wood
                        output.accept(ModItems.CLOUD.get());
                        // The three cloud block variants come before the cloud wood family. That
                        // family then runs log, wood, their stripped forms, planks, and the shaped
                        // blocks.
                        output.accept(ModItems.SUNLIT_CLOUD.get());
                        output.accept(ModItems.CONDENSED_CLOUD.get());
                        output.accept(ModItems.CLOUD_LOG.get());
                        output.accept(ModItems.CLOUD_WOOD.get());
                        output.accept(ModItems.STRIPPED_CLOUD_LOG.get());
                        output.accept(ModItems.STRIPPED_CLOUD_WOOD.get());
                        output.accept(ModItems.CLOUD_PLANKS.get());
                        output.accept(ModItems.CLOUD_STAIRS.get());
                        output.accept(ModItems.CLOUD_SLAB.get());
                        output.accept(ModItems.CLOUD_FENCE.get());
                        output.accept(ModItems.CLOUD_FENCE_GATE.get());
                        output.accept(ModItems.CLOUD_DOOR.get());
                        output.accept(ModItems.CLOUD_TRAPDOOR.get());
                        output.accept(ModItems.CLOUD_PRESSURE_PLATE.get());
                        output.accept(ModItems.CLOUD_BUTTON.get());
                        // Both sign items are listed here. Any wall-sign forms have no entries of
                        // their own in this list.
                        output.accept(ModItems.CLOUD_SIGN.get());
                        output.accept(ModItems.CLOUD_HANGING_SIGN.get());
                        // leaves, sapling and cloud resin gear
                        output.accept(ModItems.CLOUD_LEAVES.get());
                        output.accept(ModItems.CLOUD_SAPLING.get());
                        output.accept(ModItems.CLOUD_RESIN.get());
                        output.accept(ModItems.CLOUD_RESIN_BLOCK.get());
                        // Cloud resin gear mirrors the sigilite ordering above, sword through bow
                        // and then helmet to boots.
                        output.accept(ModItems.CLOUD_RESIN_SWORD.get());
                        output.accept(ModItems.CLOUD_RESIN_PICKAXE.get());
                        output.accept(ModItems.CLOUD_RESIN_AXE.get());
                        output.accept(ModItems.CLOUD_RESIN_SHOVEL.get());
                        output.accept(ModItems.CLOUD_RESIN_HOE.get());
                        output.accept(ModItems.CLOUD_RESIN_BOW.get());
                        output.accept(ModItems.CLOUD_RESIN_HELMET.get());
                        output.accept(ModItems.CLOUD_RESIN_CHESTPLATE.get());
                        output.accept(ModItems.CLOUD_RESIN_LEGGINGS.get());
                        output.accept(ModItems.CLOUD_RESIN_BOOTS.get());
                        output.accept(ModItems.SUNMOTE.get());
                        // LANTERN_OF_HOPE is also this tab's icon. The icon is not a content
                        // entry, so this accept is what puts the lantern in the tab's list.
                        output.accept(ModItems.LANTERN_OF_HOPE.get());
                        output.accept(ModItems.CLOUDBERRY.get());
                        output.accept(ModItems.CLOUDBERRY_TART.get());
                    }).build());

    /** Eldritch blocks, the End of Times, ichorite, deepstone, the Maw and their spawn eggs. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DEEP = CREATIVE_MODE_TABS.register("deep",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding.deep"))
                    .withTabsBefore(SURFACE.getKey())
                    .icon(() -> ModItems.ELDRITCH_EYE.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // DEEP tab contents, placed after SURFACE. Five hand-listed eldritch
                        // blocks and items come first, before the End of Times entries.
                        output.accept(ModItems.VOIDBREAKER.get());
                        output.accept(ModItems.VOID_GLASS.get());
                        output.accept(ModItems.WATCHING_EYE.get());
                        output.accept(ModItems.ELDRITCH_VEINS.get());
                        // ELDRITCH_EYE doubles as the DEEP tab icon. As with the lantern, it is
                        // listed here to appear among the tab's items.
                        output.accept(ModItems.ELDRITCH_EYE.get());
                        // the End of Times
                        EndOfTimesSetup.creativeTab(output);
                        // ichorite and the Mire
                        output.accept(ModItems.ICHORITE_ORE.get());
                        // These entries come after whatever EndOfTimesSetup appended, so the
                        // ichorite run starts at a position that depends on how many items that
                        // call adds.
                        output.accept(ModItems.ICHORITE_SHARD.get());
                        output.accept(ModItems.ICHORITE_SWORD.get());
                        output.accept(ModItems.ICHORITE_PICKAXE.get());
                        output.accept(ModItems.ICHORITE_AXE.get());
                        output.accept(ModItems.ICHORITE_SHOVEL.get());
                        output.accept(ModItems.ICHORITE_HOE.get());
                        output.accept(ModItems.ICHORITE_HELMET.get());
                        output.accept(ModItems.ICHORITE_CHESTPLATE.get());
                        output.accept(ModItems.ICHORITE_LEGGINGS.get());
                        output.accept(ModItems.ICHORITE_BOOTS.get());
                        // The Mire and its growths, ichor containers and the tentacle follow the
                        // ichorite gear, keeping that biome's items next to each other.
                        output.accept(ModItems.MIRE.get());
                        output.accept(ModItems.DEEP_VEINS.get());
                        output.accept(ModItems.TENTACLE_SPROUT.get());
                        output.accept(ModItems.ICHOR_BUCKET.get());
                        output.accept(ModItems.ICHOR_VIAL.get());
                        output.accept(ModItems.ELDRITCH_TENTACLE.get());
                        // deepstone and abyssal stone blocks
                        output.accept(ModItems.DEEPSTONE.get());
                        // Each deepstone family follows base block, stairs, slab, wall, then the
                        // brick family in the same pattern. The abyssal tiles have stairs and a
                        // slab but no wall.
                        output.accept(ModItems.DEEPSTONE_STAIRS.get());
                        output.accept(ModItems.DEEPSTONE_SLAB.get());
                        output.accept(ModItems.DEEPSTONE_WALL.get());
                        output.accept(ModItems.DEEPSTONE_BRICKS.get());
                        output.accept(ModItems.DEEPSTONE_BRICK_STAIRS.get());
                        output.accept(ModItems.DEEPSTONE_BRICK_SLAB.get());
                        output.accept(ModItems.DEEPSTONE_BRICK_WALL.get());
                        output.accept(ModItems.CHISELED_DEEPSTONE_BRICKS.get());
                        output.accept(ModItems.ABYSSAL_TILES.get());
                        output.accept(ModItems.ABYSSAL_TILE_STAIRS.get());
                        output.accept(ModItems.ABYSSAL_TILE_SLAB.get());
                        output.accept(ModItems.ABYSSAL_PILLAR.get());
                        output.accept(ModItems.TENTACLE_IDOL.get());
                        output.accept(ModItems.ICHOR_LANTERN.get());
                        // the Maw and its drops
                        output.accept(ModItems.HEART_OF_THE_MAW.get());
                        // The Maw's drops come before the gear made from them. Fang tools and hide
                        // armour use the same tool and armour ordering as the other sets.
                        output.accept(ModItems.MAW_HIDE.get());
                        output.accept(ModItems.MAW_FANG.get());
                        output.accept(ModItems.MAW_FANG_SWORD.get());
                        output.accept(ModItems.MAW_FANG_PICKAXE.get());
                        output.accept(ModItems.MAW_FANG_AXE.get());
                        output.accept(ModItems.MAW_FANG_SHOVEL.get());
                        output.accept(ModItems.MAW_FANG_HOE.get());
                        output.accept(ModItems.MAW_HIDE_HELMET.get());
                        output.accept(ModItems.MAW_HIDE_CHESTPLATE.get());
                        output.accept(ModItems.MAW_HIDE_LEGGINGS.get());
                        output.accept(ModItems.MAW_HIDE_BOOTS.get());
                        // The cleaver, grapple, feeler and eye follow the Maw gear directly, ahead
                        // of the food run.
                        output.accept(ModItems.MAW_CLEAVER.get());
                        output.accept(ModItems.TENTACLE_GRAPPLE.get());
                        output.accept(ModItems.STALKER_FEELER.get());
                        output.accept(ModItems.UNBLINKING_EYE.get());
                        // food
                        output.accept(ModItems.TENTACLE_MEAT.get());
                        // The grilled tentacle comes right after the raw meat, so the raw and
                        // cooked forms stay next to each other.
                        output.accept(ModItems.GRILLED_TENTACLE.get());
                        output.accept(ModItems.ICHOR_JELLY.get());
                        output.accept(ModItems.SPROUT_STEW.get());
                        // spawn eggs
                        output.accept(ModItems.MIRE_STALKER_SPAWN_EGG.get());
                        // Spawn eggs close the DEEP tab. Any of these that is a SpawnEggItem
                        // registered under the binding namespace is also added to the vanilla
                        // spawn-egg tab by addToVanillaTabs, so it shows in both places.
                        output.accept(ModItems.MAW_SPAWN_EGG.get());
                        output.accept(ModItems.UNBLINKING_SPAWN_EGG.get());
                        output.accept(ModItems.GAZER_SPAWN_EGG.get());
                        // These three eggs come from VoidkinEntities, not ModItems. Each tab here
                        // can draw holders from several classes.
                        output.accept(VoidkinEntities.HOURMANTIS_SPAWN_EGG.get());
                        output.accept(VoidkinEntities.VOIDKITE_SPAWN_EGG.get());
                        output.accept(VoidkinEntities.PENDULUM_SPAWN_EGG.get());
                    }).build());

    /** Everything from the viscera dimension. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VISCERA = CREATIVE_MODE_TABS.register("viscera",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding.viscera"))
                    .withTabsBefore(DEEP.getKey())
                    .icon(() -> GearItems.BEATING_HEART.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // VISCERA holds no hand-listed items. Its whole content is what these ten
                        // setup calls append, in this order, starting with the realm entries.
                        RealmSetup.creativeTab(output);
                        FleshSetup.creativeTab(output);
                        HeartSetup.creativeTab(output);
                        // The GearItems holder used as this tab's icon comes from the same gear
                        // package whose setup fills these slots.
                        GearSetup.creativeTab(output);
                        CrawlersSetup.creativeTab(output);
                        DriftersSetup.creativeTab(output);
                        OrgansSetup.creativeTab(output);
                        AbyssSetup.creativeTab(output);
                        HorrorsSetup.creativeTab(output);
                        // TakerSetup adds last, so its entries end the VISCERA tab.
                        TakerSetup.creativeTab(output);
                    }).build());

    /** Corpse items; the icon is a zombie corpse. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CORPSES = CREATIVE_MODE_TABS.register("corpses",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding.corpses"))
                    .withTabsBefore(VISCERA.getKey())
                    .icon(() -> CorpseItems.corpse(
                            new CorpseData(EntityType.ZOMBIE, new CompoundTag())))
                    .displayItems((params, output) -> CorpseSetup.corpsesTab(output)).build());

    /** Relics, summons, servants, cults, camps and the Old Ones. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> RELICS = CREATIVE_MODE_TABS.register("relics",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding.relics"))
                    .withTabsBefore(CORPSES.getKey())
                    .icon(RelicSetup::tabIcon)
                    .displayItems((params, output) -> {
                        // RELICS sits after CORPSES. Its icon comes from RelicSetup::tabIcon, and
                        // its contents come from seven setup calls, with relics first and the Old
                        // Ones last.
                        RelicSetup.creativeTab(output);
                        SummonSetup.creativeTab(output);
                        OuterSetup.creativeTab(output);
                        ServantSetup.creativeTab(output);
                        CultSetup.creativeTab(output);
                        CampSetup.creativeTab(output);
                        // OldOneSetup's entries close the RELICS tab. ENCHANTMENTS, chained after
                        // RELICS, is the last of the seven tabs.
                        OldOneSetup.creativeTab(output);
                    }).build());

    /** One enchanted book per level of every eldritch enchantment. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ENCHANTMENTS = CREATIVE_MODE_TABS.register("enchantments",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.binding.enchantments"))
                    .withTabsBefore(RELICS.getKey())
                    .icon(() -> new ItemStack(Items.ENCHANTED_BOOK))
                    .displayItems((params, output) -> {
                        // The loop walks Eldritch constants in declaration order, so books are
                        // grouped by enchantment. All levels of one enchantment come before the
                        // next.
                        for (Eldritch eldritch : Eldritch.values()) {
                            // The holder is looked up in params.holders(), the lookup handed to
                            // this display callback, because enchantments are data-driven. When
                            // the Optional is empty, that enchantment gets no books and the loop
                            // moves on without failing.
                            eldritch.holder(params.holders()).ifPresent(holder -> {
                                // Levels run from 1 up to the enchantment's own maximum,
                                // inclusive. A maximum of 3 gives three books at levels 1, 2 and
                                // 3. A maximum below 1 gives none.
                                for (int level = 1; level <= holder.value().getMaxLevel(); level++) {
                                    // Each book stores a single enchantment at one level. This
                                    // produces one entry per level rather than one book carrying
                                    // the top level.
                                    output.accept(EnchantedBookItem.createForEnchantment(
                                            new EnchantmentInstance(holder, level)));
                                }
                            });
                        }
                    }).build());

    /**
     * Adds every spawn egg in the binding namespace to the vanilla spawn-egg tab,
     * found by namespace rather than an explicit list.
     */
    public static void addToVanillaTabs(BuildCreativeModeTabContentsEvent event) {
        // The handler receives an event for every tab being built and returns at once for all but
        // the vanilla spawn-egg tab. The identity check works because ResourceKey.create interns
        // keys, so this key is the vanilla instance.
        if (event.getTabKey() != CreativeModeTabs.SPAWN_EGGS) return;
        // Every item registered under the binding namespace that is a SpawnEggItem is added with
        // no hand-kept list, so a new egg appears without editing this method. Sorting by registry
        // path gives a fixed order whatever order the registry iterates in. The comparison is
        // plain String order, so a path starting with "g" lands before one starting with "m", and
        // uppercase sorts before lowercase.
        BuiltInRegistries.ITEM.entrySet().stream()
                .filter(entry -> entry.getKey().location().getNamespace().equals("binding")
                        && entry.getValue() instanceof SpawnEggItem)
                // sort by registry path
                .sorted(java.util.Comparator.comparing(entry -> entry.getKey().location().getPath()))
                .forEach(entry -> event.accept(entry.getValue()));
    }
}
