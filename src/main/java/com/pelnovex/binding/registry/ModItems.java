/*
 * Declares the mod's items as static DeferredItem handles on one shared register, pairing each
 * registry name with a supplier that builds the item. No item is constructed when the class loads:
 * each supplier runs later, when NeoForge fires item registration for this register, and a handle
 * resolves only after that. Block items, buckets, signs and spawn eggs point at holders from
 * ModBlocks, ModFluids and ModEntities, while tools, weapons and armor take tiers and armor
 * materials from ModMaterials. Private factory methods build the repeated armor sets and organ
 * items, so each member of a family differs only by name, piece type or organ kind.
 */
package com.pelnovex.binding.registry;

import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.item.BindingCodexItem;
import com.pelnovex.binding.item.BindingPotionItem;
import com.pelnovex.binding.item.BloodChalkItem;
import com.pelnovex.binding.item.BloodVialItem;
import com.pelnovex.binding.item.CloudResinArmorItem;
import com.pelnovex.binding.item.CloudResinBowItem;
import com.pelnovex.binding.item.EldritchEyeItem;
import com.pelnovex.binding.item.EldritchOrganItem;
import com.pelnovex.binding.item.HairStrandItem;
import com.pelnovex.binding.item.HeartOfTheMawItem;
import com.pelnovex.binding.item.HexTotemItem;
import com.pelnovex.binding.item.HexWardItem;
import com.pelnovex.binding.item.IchorJellyItem;
import com.pelnovex.binding.item.IchoriteArmorItem;
import com.pelnovex.binding.item.LanternOfHopeItem;
import com.pelnovex.binding.item.LoreItem;
import com.pelnovex.binding.item.MawCleaverItem;
import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.item.ModBowItem;
import com.pelnovex.binding.item.OrganItem;
import com.pelnovex.binding.item.PluckItem;
import com.pelnovex.binding.item.SeersGogglesItem;
import com.pelnovex.binding.item.SyringeDaggerItem;
import com.pelnovex.binding.item.TentacleGrappleItem;
import com.pelnovex.binding.item.UnblinkingEyeItem;
import com.pelnovex.binding.item.VoidbreakerItem;
import com.pelnovex.binding.item.VoodooPuppetItem;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static handles and private factory helpers. Static initializers run in textual order,
 * so ITEMS must stay the first field: every field after it registers through ITEMS, directly or
 * through a helper, and would meet a null register if it were initialized first.
 */
public class ModItems {

    /**
     * Creates the item register for the namespace binding, so each name passed below becomes
     * binding:name. A name may be registered only once here; registering the same name twice
     * throws, so every new entry needs a fresh lowercase name. The suppliers run only after this
     * register is attached to the mod event bus and the item registration event fires.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("binding");

    // ===== The Binding Potion =====
    public static final DeferredItem<BindingPotionItem> BINDING_POTION =
            ITEMS.register("binding_potion", () -> new BindingPotionItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * Stack size 1 and UNCOMMON rarity, which shows the name in yellow; EPIC, as on the potion
     * above, shows it in light purple.
     */
    public static final DeferredItem<BindingCodexItem> BINDING_CODEX =
            ITEMS.register("binding_codex", () -> new BindingCodexItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    // ===== Binding Dust =====
    public static final DeferredItem<Item> BINDING_DUST =
            ITEMS.registerSimpleItem("binding_dust");

    // ===== Resonant Crystal =====
    public static final DeferredItem<Item> RESONANT_CRYSTAL =
            ITEMS.registerSimpleItem("resonant_crystal",
                    new Item.Properties().rarity(Rarity.UNCOMMON));

    // ===== Eclipse Core: always rendered with foil glint =====
    public static final DeferredItem<Item> ECLIPSE_CORE =
            ITEMS.register("eclipse_core", () -> new Item(
                    new Item.Properties().rarity(Rarity.EPIC)) {
                // The override ignores the stack it is given, so every Eclipse Core renders the
                // glint whether or not it is enchanted. Using an anonymous subclass keeps the
                // handle typed as plain Item.
                @Override public boolean isFoil(ItemStack stack) { return true; }
            });

    // ===== Blocks =====
    public static final DeferredItem<BlockItem> BINDING_TABLE =
            ITEMS.registerSimpleBlockItem("binding_table", ModBlocks.BINDING_TABLE);

    /**
     * registerSimpleBlockItem takes the block holder rather than a resolved block, so the block is
     * looked up only when this item's supplier runs. The holder must therefore be bound by then,
     * which holds because blocks are registered before items.
     */
    public static final DeferredItem<BlockItem> RUNE_STONE =
            ITEMS.registerSimpleBlockItem("rune_stone", ModBlocks.RUNE_STONE);

    /**
     * With no properties given, the block item keeps the defaults of a stack of 64 and COMMON
     * rarity.
     */
    public static final DeferredItem<BlockItem> ARCANE_PILLAR =
            ITEMS.registerSimpleBlockItem("arcane_pillar", ModBlocks.ARCANE_PILLAR);

    /**
     * The overload that takes properties applies them to the block item; here only the rarity
     * changes, so the stack size stays at 64.
     */
    public static final DeferredItem<BlockItem> CRYSTAL_PYLON =
            ITEMS.registerSimpleBlockItem("crystal_pylon", ModBlocks.CRYSTAL_PYLON,
                    new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * EPIC is shared by exactly three block items in this class: this obelisk, the ritual altar
     * and the tentacle idol.
     */
    public static final DeferredItem<BlockItem> ECLIPSE_OBELISK =
            ITEMS.registerSimpleBlockItem("eclipse_obelisk", ModBlocks.ECLIPSE_OBELISK,
                    new Item.Properties().rarity(Rarity.EPIC));

    // ===== Seer's Goggles =====
    public static final DeferredItem<SeersGogglesItem> SEERS_GOGGLES =
            ITEMS.register("seers_goggles", () -> new SeersGogglesItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    // ===== Sigilite =====
    public static final DeferredItem<Item> SIGILITE =
            ITEMS.registerSimpleItem("sigilite",
                    new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * Each ore block needs its own item registration so it can be held and placed; the stone and
     * deepslate ores are two separate entries.
     */
    public static final DeferredItem<BlockItem> SIGILITE_ORE =
            ITEMS.registerSimpleBlockItem("sigilite_ore", ModBlocks.SIGILITE_ORE);

    /**
     * The registry name must match the block's own name only by convention; the link between item
     * and block comes from the holder, not from the string.
     */
    public static final DeferredItem<BlockItem> DEEPSLATE_SIGILITE_ORE =
            ITEMS.registerSimpleBlockItem("deepslate_sigilite_ore", ModBlocks.DEEPSLATE_SIGILITE_ORE);

    /**
     * The storage block keeps default properties, unlike the UNCOMMON SIGILITE item above.
     */
    public static final DeferredItem<BlockItem> SIGILITE_BLOCK =
            ITEMS.registerSimpleBlockItem("sigilite_block", ModBlocks.SIGILITE_BLOCK);

    // ===== Sigilite Sword =====
    public static final DeferredItem<SwordItem> SIGILITE_SWORD =
            ITEMS.register("sigilite_sword", () -> new SwordItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().attributes(
                            SwordItem.createAttributes(ModMaterials.SIGILITE_TIER, 3, -2.4f))));

    // ===== Sigilite Tools =====
    public static final DeferredItem<PickaxeItem> SIGILITE_PICKAXE =
            ITEMS.register("sigilite_pickaxe", () -> new PickaxeItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.SIGILITE_TIER, 1.0f, -2.8f))));

    /**
     * For digger tools the float damage is added on top of the tier's own damage bonus, and the
     * speed is added to the base of 4.0. So this axe's -3.0 gives 4.0 - 3.0 = 1.0 attacks per
     * second, against 4.0 - 2.8 = 1.2 for the pickaxe above.
     */
    public static final DeferredItem<AxeItem> SIGILITE_AXE =
            ITEMS.register("sigilite_axe", () -> new AxeItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.SIGILITE_TIER, 5.0f, -3.0f))));

    /**
     * The shovel gets 1.5 extra damage at the axe's 1.0 attacks per second. All four digger tools
     * share SIGILITE_TIER, which supplies their durability and mining speed.
     */
    public static final DeferredItem<ShovelItem> SIGILITE_SHOVEL =
            ITEMS.register("sigilite_shovel", () -> new ShovelItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.SIGILITE_TIER, 1.5f, -3.0f))));

    /**
     * The hoe's negative damage offsets the tier bonus, and speed 0.0 leaves the full base of 4.0
     * attacks per second. For example, a tier bonus of 3.5 would leave the hoe with no extra
     * damage at all.
     */
    public static final DeferredItem<HoeItem> SIGILITE_HOE =
            ITEMS.register("sigilite_hoe", () -> new HoeItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.SIGILITE_TIER, -3.5f, 0.0f))));

    // ===== Sigilite Armor (35 durability base, above iron 15) =====
    private static DeferredItem<ArmorItem> armor(String name, ArmorItem.Type type) {
        // Each call registers a fresh supplier, so the four pieces are separate items sharing one
        // armor material. getDurability multiplies the piece's vanilla base by 35: helmet 11 × 35
        // = 385, chestplate 16 × 35 = 560, leggings 15 × 35 = 525, boots 13 × 35 = 455. Setting
        // durability also caps the stack at 1.
        return ITEMS.register(name, () -> new ArmorItem(
                ModMaterials.SIGILITE_ARMOR, type,
                new Item.Properties().durability(type.getDurability(35))));
    }

    /**
     * The ArmorItem.Type alone decides the equipment slot and the per-piece durability base, so a
     * piece's name and type must be kept in step by hand.
     */
    public static final DeferredItem<ArmorItem> SIGILITE_HELMET     = armor("sigilite_helmet",     ArmorItem.Type.HELMET);
    public static final DeferredItem<ArmorItem> SIGILITE_CHESTPLATE = armor("sigilite_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<ArmorItem> SIGILITE_LEGGINGS   = armor("sigilite_leggings",   ArmorItem.Type.LEGGINGS);
    /**
     * Boots get the smallest chestplate-relative base, 455 points against the chestplate's 560.
     */
    public static final DeferredItem<ArmorItem> SIGILITE_BOOTS      = armor("sigilite_boots",       ArmorItem.Type.BOOTS);

    // ===== Sigilite Bow =====
    public static final DeferredItem<ModBowItem> SIGILITE_BOW =
            ITEMS.register("sigilite_bow", () -> new ModBowItem(
                    new Item.Properties().durability(640), 1.25));

    // ===== Clouds and Cloud Resin =====
    public static final DeferredItem<BlockItem> CLOUD =
            ITEMS.registerSimpleBlockItem("cloud", ModBlocks.CLOUD);

    /**
     * Among the cloud blocks only the sunlit variant carries a rarity; the plain and condensed
     * clouds keep the defaults.
     */
    public static final DeferredItem<BlockItem> SUNLIT_CLOUD =
            ITEMS.registerSimpleBlockItem("sunlit_cloud", ModBlocks.SUNLIT_CLOUD,
                    new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * Condensed cloud is a plain block item; any behavior it has comes from its block.
     */
    public static final DeferredItem<BlockItem> CONDENSED_CLOUD =
            ITEMS.registerSimpleBlockItem("condensed_cloud", ModBlocks.CONDENSED_CLOUD);

    /**
     * registerSimpleItem with properties builds a plain Item from them, so cloud resin has no
     * behavior beyond its UNCOMMON rarity.
     */
    public static final DeferredItem<Item> CLOUD_RESIN =
            ITEMS.registerSimpleItem("cloud_resin",
                    new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * Default properties, so the block form shows no rarity color even though the resin item does.
     */
    public static final DeferredItem<BlockItem> CLOUD_RESIN_BLOCK =
            ITEMS.registerSimpleBlockItem("cloud_resin_block", ModBlocks.CLOUD_RESIN_BLOCK);

    /**
     * RARE rarity shows the name in aqua, one step above the UNCOMMON resin and crystal.
     */
    public static final DeferredItem<Item> SUNMOTE =
            ITEMS.registerSimpleItem("sunmote",
                    new Item.Properties().rarity(Rarity.RARE));

    // ===== Lantern of Hope =====
    public static final DeferredItem<LanternOfHopeItem> LANTERN_OF_HOPE =
            ITEMS.register("lantern_of_hope", () -> new LanternOfHopeItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    // ===== Cloud Resin Tools =====
    public static final DeferredItem<SwordItem> CLOUD_RESIN_SWORD =
            ITEMS.register("cloud_resin_sword", () -> new SwordItem(
                    ModMaterials.CLOUD_RESIN_TIER,
                    new Item.Properties().attributes(
                            SwordItem.createAttributes(ModMaterials.CLOUD_RESIN_TIER, 3, -2.2f))));

    /**
     * Cloud resin tools swing faster than their sigilite counterparts: the sword above gets 4.0 -
     * 2.2 = 1.8 attacks per second against 1.6, this pickaxe 1.3 against 1.2, and the axe and
     * shovel 1.1 against 1.0. Damage still depends on CLOUD_RESIN_TIER's bonus.
     */
    public static final DeferredItem<PickaxeItem> CLOUD_RESIN_PICKAXE =
            ITEMS.register("cloud_resin_pickaxe", () -> new PickaxeItem(
                    ModMaterials.CLOUD_RESIN_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.CLOUD_RESIN_TIER, 1.0f, -2.7f))));

    /**
     * Same 5.0 extra damage as the sigilite axe, with speed 4.0 - 2.9 = 1.1 attacks per second.
     */
    public static final DeferredItem<AxeItem> CLOUD_RESIN_AXE =
            ITEMS.register("cloud_resin_axe", () -> new AxeItem(
                    ModMaterials.CLOUD_RESIN_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.CLOUD_RESIN_TIER, 5.0f, -2.9f))));

    /**
     * The shovel matches the axe's speed of 1.1 attacks per second, 0.1 above the sigilite shovel.
     */
    public static final DeferredItem<ShovelItem> CLOUD_RESIN_SHOVEL =
            ITEMS.register("cloud_resin_shovel", () -> new ShovelItem(
                    ModMaterials.CLOUD_RESIN_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.CLOUD_RESIN_TIER, 1.5f, -2.9f))));

    /**
     * The hoe's -3.0 is half a point less negative than the sigilite hoe's -3.5, so with equal
     * tier bonuses it would hit 0.5 harder; speed 0.0 again gives 4.0 attacks per second.
     */
    public static final DeferredItem<HoeItem> CLOUD_RESIN_HOE =
            ITEMS.register("cloud_resin_hoe", () -> new HoeItem(
                    ModMaterials.CLOUD_RESIN_TIER,
                    new Item.Properties().attributes(
                            DiggerItem.createAttributes(ModMaterials.CLOUD_RESIN_TIER, -3.0f, 0.0f))));

    // ===== Cloud Resin Armor (34 durability base, slightly below sigilite) =====
    private static DeferredItem<CloudResinArmorItem> resinArmor(String name, ArmorItem.Type type) {
        // Same shape as armor() but builds CloudResinArmorItem from CLOUD_RESIN_ARMOR with
        // multiplier 34: helmet 374, chestplate 544, leggings 510, boots 442.
        return ITEMS.register(name, () -> new CloudResinArmorItem(
                ModMaterials.CLOUD_RESIN_ARMOR, type,
                new Item.Properties().durability(type.getDurability(34))));
    }

    /**
     * The handles are typed CloudResinArmorItem, so callers can use that subclass's members
     * without casting.
     */
    public static final DeferredItem<CloudResinArmorItem> CLOUD_RESIN_HELMET     = resinArmor("cloud_resin_helmet",     ArmorItem.Type.HELMET);
    public static final DeferredItem<CloudResinArmorItem> CLOUD_RESIN_CHESTPLATE = resinArmor("cloud_resin_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<CloudResinArmorItem> CLOUD_RESIN_LEGGINGS   = resinArmor("cloud_resin_leggings",   ArmorItem.Type.LEGGINGS);
    /**
     * The boots close the set at 13 × 34 = 442 durability.
     */
    public static final DeferredItem<CloudResinArmorItem> CLOUD_RESIN_BOOTS      = resinArmor("cloud_resin_boots",       ArmorItem.Type.BOOTS);

    // ===== Cloud Resin Bow =====
    public static final DeferredItem<CloudResinBowItem> CLOUD_RESIN_BOW =
            ITEMS.register("cloud_resin_bow", () -> new CloudResinBowItem(
                    new Item.Properties().durability(600)));

    // ===== Cloud Wood: natural blocks + full vanilla-equivalent building set =====
    public static final DeferredItem<BlockItem> CLOUD_LOG =
            ITEMS.registerSimpleBlockItem("cloud_log", ModBlocks.CLOUD_LOG);
    /**
     * The log, wood, planks, stairs, slab, fence, gate, trapdoor, button and plate use plain block
     * items; only the door and the signs below need dedicated item classes.
     */
    public static final DeferredItem<BlockItem> CLOUD_WOOD =
            ITEMS.registerSimpleBlockItem("cloud_wood", ModBlocks.CLOUD_WOOD);
    /**
     * Stripped variants are separate blocks, so each one needs its own item.
     */
    public static final DeferredItem<BlockItem> STRIPPED_CLOUD_LOG =
            ITEMS.registerSimpleBlockItem("stripped_cloud_log", ModBlocks.STRIPPED_CLOUD_LOG);
    public static final DeferredItem<BlockItem> STRIPPED_CLOUD_WOOD =
            ITEMS.registerSimpleBlockItem("stripped_cloud_wood", ModBlocks.STRIPPED_CLOUD_WOOD);
    public static final DeferredItem<BlockItem> CLOUD_PLANKS =
            ITEMS.registerSimpleBlockItem("cloud_planks", ModBlocks.CLOUD_PLANKS);
    public static final DeferredItem<BlockItem> CLOUD_STAIRS =
            ITEMS.registerSimpleBlockItem("cloud_stairs", ModBlocks.CLOUD_STAIRS);
    public static final DeferredItem<BlockItem> CLOUD_SLAB =
            ITEMS.registerSimpleBlockItem("cloud_slab", ModBlocks.CLOUD_SLAB);
    public static final DeferredItem<BlockItem> CLOUD_FENCE =
            ITEMS.registerSimpleBlockItem("cloud_fence", ModBlocks.CLOUD_FENCE);
    public static final DeferredItem<BlockItem> CLOUD_FENCE_GATE =
            ITEMS.registerSimpleBlockItem("cloud_fence_gate", ModBlocks.CLOUD_FENCE_GATE);
    /**
     * Doors use DoubleHighBlockItem, the vanilla item class for two-block-tall blocks. Unlike
     * registerSimpleBlockItem, this supplier calls ModBlocks.CLOUD_DOOR.get() itself, so the door
     * block must already be registered when item suppliers run.
     */
    public static final DeferredItem<DoubleHighBlockItem> CLOUD_DOOR =
            ITEMS.register("cloud_door", () -> new DoubleHighBlockItem(ModBlocks.CLOUD_DOOR.get(), new Item.Properties()));
    /**
     * The trapdoor is one block tall, so a plain block item is enough.
     */
    public static final DeferredItem<BlockItem> CLOUD_TRAPDOOR =
            ITEMS.registerSimpleBlockItem("cloud_trapdoor", ModBlocks.CLOUD_TRAPDOOR);
    public static final DeferredItem<BlockItem> CLOUD_BUTTON =
            ITEMS.registerSimpleBlockItem("cloud_button", ModBlocks.CLOUD_BUTTON);
    /**
     * The pressure plate completes the redstone pieces of the wood set alongside the button.
     */
    public static final DeferredItem<BlockItem> CLOUD_PRESSURE_PLATE =
            ITEMS.registerSimpleBlockItem("cloud_pressure_plate", ModBlocks.CLOUD_PRESSURE_PLATE);

    // Signs
    public static final DeferredItem<SignItem> CLOUD_SIGN =
            ITEMS.register("cloud_sign", () -> new SignItem(
                    new Item.Properties().stacksTo(16),
                    ModBlocks.CLOUD_SIGN.get(), ModBlocks.CLOUD_WALL_SIGN.get()));
    /**
     * HangingSignItem takes its two blocks before the properties, the reverse of SignItem above.
     * Both items stack to 16 and resolve their block holders with get() inside the supplier, so
     * all four sign blocks must be bound before this runs.
     */
    public static final DeferredItem<HangingSignItem> CLOUD_HANGING_SIGN =
            ITEMS.register("cloud_hanging_sign", () -> new HangingSignItem(
                    ModBlocks.CLOUD_HANGING_SIGN.get(), ModBlocks.CLOUD_WALL_HANGING_SIGN.get(),
                    new Item.Properties().stacksTo(16)));

    // Leaves and saplings
    public static final DeferredItem<BlockItem> CLOUD_LEAVES =
            ITEMS.registerSimpleBlockItem("cloud_leaves", ModBlocks.CLOUD_LEAVES);
    /**
     * The sapling is a plain block item, so planting it just places the sapling block.
     */
    public static final DeferredItem<BlockItem> CLOUD_SAPLING =
            ITEMS.registerSimpleBlockItem("cloud_sapling", ModBlocks.CLOUD_SAPLING);

    // ===== Voidbreaker =====
    public static final DeferredItem<VoidbreakerItem> VOIDBREAKER =
            ITEMS.register("voidbreaker", () -> new VoidbreakerItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().rarity(Rarity.EPIC).fireResistant()
                            .attributes(DiggerItem.createAttributes(ModMaterials.SIGILITE_TIER, 1.0f, -2.8f))));

    // ===== Eldritch Eye =====
    public static final DeferredItem<EldritchEyeItem> ELDRITCH_EYE =
            ITEMS.register("eldritch_eye", () -> new EldritchEyeItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    // ===== Void Glass =====
    public static final DeferredItem<BlockItem> VOID_GLASS =
            ITEMS.registerSimpleBlockItem("void_glass", ModBlocks.VOID_GLASS);

    // ===== Watching Eye and Eldritch Veins =====
    public static final DeferredItem<BlockItem> WATCHING_EYE =
            ITEMS.registerSimpleBlockItem("watching_eye", ModBlocks.WATCHING_EYE,
                    new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * Default properties, unlike the UNCOMMON watching eye above.
     */
    public static final DeferredItem<BlockItem> ELDRITCH_VEINS =
            ITEMS.registerSimpleBlockItem("eldritch_veins", ModBlocks.ELDRITCH_VEINS);

    // ===== Ichorite =====
    public static final DeferredItem<Item> ICHORITE_SHARD =
            ITEMS.registerSimpleItem("ichorite_shard",
                    new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * Ichorite gets a single ore item here, with no deepslate variant or storage block registered
     * in this class.
     */
    public static final DeferredItem<BlockItem> ICHORITE_ORE =
            ITEMS.registerSimpleBlockItem("ichorite_ore", ModBlocks.ICHORITE_ORE);

    // ===== Syringe Dagger =====
    public static final DeferredItem<SyringeDaggerItem> SYRINGE_DAGGER =
            ITEMS.register("syringe_dagger", () -> new SyringeDaggerItem(
                    ModMaterials.SIGILITE_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(SwordItem.createAttributes(ModMaterials.SIGILITE_TIER, 1, -1.8f))));

    // ===== Blood Vial: drinkable, causes nausea, leaves a glass bottle =====
    public static final DeferredItem<BloodVialItem> BLOOD_VIAL =
            ITEMS.register("blood_vial", () -> new BloodVialItem(
                    new Item.Properties().stacksTo(16).craftRemainder(Items.GLASS_BOTTLE)
                            .food(new FoodProperties.Builder()
                                    .nutrition(2).saturationModifier(0.3f).alwaysEdible()
                                    .usingConvertsTo(Items.GLASS_BOTTLE)
                                    .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                            MobEffects.CONFUSION, 160, 0), 1.0f)
                                    .build())));

    // Blood Bucket
    public static final DeferredItem<BucketItem> BLOOD_BUCKET =
            ITEMS.register("blood_bucket", () -> new BucketItem(
                    ModFluids.BLOOD.get(),
                    new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    // ===== Organs =====
    public static final DeferredItem<OrganItem> EYE    = organ("eye",    Organ.Kind.EYE);
    /**
     * organ() is declared at the end of the class but may be called from these initializers,
     * because a method needs no prior initialization; it only needs ITEMS, which is already set by
     * this point.
     */
    public static final DeferredItem<OrganItem> LUNG   = organ("lung",   Organ.Kind.LUNG);
    /**
     * Each Organ.Kind is used once among the plain organs, so each kind maps to exactly one plain
     * item.
     */
    public static final DeferredItem<OrganItem> HEART  = organ("heart",  Organ.Kind.HEART);
    public static final DeferredItem<OrganItem> LIVER  = organ("liver",  Organ.Kind.LIVER);
    public static final DeferredItem<OrganItem> KIDNEY = organ("kidney", Organ.Kind.KIDNEY);

    // Eldritch Organs
    public static final DeferredItem<EldritchOrganItem> ELDRITCH_EYEBALL = eldritchOrgan("eldritch_eyeball", Organ.Kind.EYE);
    /**
     * These reuse the same five kinds as the plain organs, one eldritch item per Organ.Kind; only
     * the eye variant's name, eldritch_eyeball, differs from its kind's name.
     */
    public static final DeferredItem<EldritchOrganItem> ELDRITCH_LUNG    = eldritchOrgan("eldritch_lung",    Organ.Kind.LUNG);
    public static final DeferredItem<EldritchOrganItem> ELDRITCH_HEART   = eldritchOrgan("eldritch_heart",   Organ.Kind.HEART);
    public static final DeferredItem<EldritchOrganItem> ELDRITCH_LIVER   = eldritchOrgan("eldritch_liver",   Organ.Kind.LIVER);
    /**
     * The kidney closes the eldritch set, giving five eldritch organs to match the five plain
     * ones.
     */
    public static final DeferredItem<EldritchOrganItem> ELDRITCH_KIDNEY  = eldritchOrgan("eldritch_kidney",  Organ.Kind.KIDNEY);

    // ===== Ichorite Tools =====
    public static final DeferredItem<SwordItem> ICHORITE_SWORD =
            ITEMS.register("ichorite_sword", () -> new SwordItem(
                    ModMaterials.ICHORITE_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(SwordItem.createAttributes(ModMaterials.ICHORITE_TIER, 3, -2.4f))));

    /**
     * Ichorite tools repeat the sigilite offsets except on the hoe: this pickaxe gets 1.2 attacks
     * per second, the axe and shovel 1.0, and the sword above 3 extra damage at 1.6. They differ
     * from sigilite only in ICHORITE_TIER and RARE rarity.
     */
    public static final DeferredItem<PickaxeItem> ICHORITE_PICKAXE =
            ITEMS.register("ichorite_pickaxe", () -> new PickaxeItem(
                    ModMaterials.ICHORITE_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.ICHORITE_TIER, 1.0f, -2.8f))));

    /**
     * Same 5.0 damage and -3.0 speed as the sigilite axe, so any difference comes from
     * ICHORITE_TIER.
     */
    public static final DeferredItem<AxeItem> ICHORITE_AXE =
            ITEMS.register("ichorite_axe", () -> new AxeItem(
                    ModMaterials.ICHORITE_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.ICHORITE_TIER, 5.0f, -3.0f))));

    /**
     * The shovel keeps the 1.5 and -3.0 shared by the other shovels of this class except the cloud
     * resin one.
     */
    public static final DeferredItem<ShovelItem> ICHORITE_SHOVEL =
            ITEMS.register("ichorite_shovel", () -> new ShovelItem(
                    ModMaterials.ICHORITE_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.ICHORITE_TIER, 1.5f, -3.0f))));

    /**
     * The hoe's -4.0 is half a point below the sigilite hoe's -3.5 and cancels a larger tier
     * bonus; with a bonus of 4.0 this hoe would add no damage.
     */
    public static final DeferredItem<HoeItem> ICHORITE_HOE =
            ITEMS.register("ichorite_hoe", () -> new HoeItem(
                    ModMaterials.ICHORITE_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.ICHORITE_TIER, -4.0f, 0.0f))));

    // ===== Ichorite Armor (37 durability base, above sigilite 35) =====
    private static DeferredItem<IchoriteArmorItem> ichoriteArmor(String name, ArmorItem.Type type) {
        // Adds RARE rarity to the armor pieces and uses multiplier 37: helmet 11 × 37 = 407,
        // chestplate 592, leggings 555, boots 481.
        return ITEMS.register(name, () -> new IchoriteArmorItem(
                ModMaterials.ICHORITE_ARMOR, type,
                new Item.Properties().rarity(Rarity.RARE).durability(type.getDurability(37))));
    }

    /**
     * Each line passes its own Type, which sets both the equipment slot and the per-piece base for
     * the 37 multiplier.
     */
    public static final DeferredItem<IchoriteArmorItem> ICHORITE_HELMET     = ichoriteArmor("ichorite_helmet",     ArmorItem.Type.HELMET);
    public static final DeferredItem<IchoriteArmorItem> ICHORITE_CHESTPLATE = ichoriteArmor("ichorite_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<IchoriteArmorItem> ICHORITE_LEGGINGS   = ichoriteArmor("ichorite_leggings",   ArmorItem.Type.LEGGINGS);
    /**
     * The boots reach 13 × 37 = 481 durability.
     */
    public static final DeferredItem<IchoriteArmorItem> ICHORITE_BOOTS      = ichoriteArmor("ichorite_boots",       ArmorItem.Type.BOOTS);

    // ===== Ritual Altar =====
    public static final DeferredItem<BlockItem> RITUAL_ALTAR =
            ITEMS.registerSimpleBlockItem("ritual_altar", ModBlocks.RITUAL_ALTAR,
                    new Item.Properties().rarity(Rarity.EPIC));
    /**
     * Durability 48 makes the chalk damageable and caps its stack at 1; how each use spends that
     * durability is left to BloodChalkItem.
     */
    public static final DeferredItem<BloodChalkItem> BLOOD_CHALK =
            ITEMS.register("blood_chalk", () -> new BloodChalkItem(
                    new Item.Properties().durability(48)));

    // ===== The Maw =====
    // Structural blocks
    public static final DeferredItem<BlockItem> DEEPSTONE =
            ITEMS.registerSimpleBlockItem("deepstone", ModBlocks.DEEPSTONE);
    /**
     * Mire uses default block item properties, like deepstone above it.
     */
    public static final DeferredItem<BlockItem> MIRE =
            ITEMS.registerSimpleBlockItem("mire", ModBlocks.MIRE);
    /**
     * The bricks are their own block, so they need a separate item from plain deepstone.
     */
    public static final DeferredItem<BlockItem> DEEPSTONE_BRICKS =
            ITEMS.registerSimpleBlockItem("deepstone_bricks", ModBlocks.DEEPSTONE_BRICKS);

    // Deep Veins
    public static final DeferredItem<BlockItem> DEEP_VEINS =
            ITEMS.registerSimpleBlockItem("deep_veins", ModBlocks.DEEP_VEINS);

    // Tentacle Sprout
    public static final DeferredItem<BlockItem> TENTACLE_SPROUT =
            ITEMS.registerSimpleBlockItem("tentacle_sprout", ModBlocks.TENTACLE_SPROUT);

    // Ichor bucket
    public static final DeferredItem<BucketItem> ICHOR_BUCKET =
            ITEMS.register("ichor_bucket", () -> new BucketItem(
                    ModFluids.ICHOR.get(),
                    new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    // Ichor Vial
    public static final DeferredItem<LoreItem> ICHOR_VIAL =
            ITEMS.register("ichor_vial", () -> new LoreItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON),
                    2, net.minecraft.ChatFormatting.DARK_GREEN, false));

    // Eldritch Tentacle
    public static final DeferredItem<LoreItem> ELDRITCH_TENTACLE =
            ITEMS.register("eldritch_tentacle", () -> new LoreItem(
                    new Item.Properties().rarity(Rarity.RARE),
                    2, net.minecraft.ChatFormatting.DARK_GREEN, false));

    // Abyssal stone blocks
    public static final DeferredItem<BlockItem> ABYSSAL_TILES =
            ITEMS.registerSimpleBlockItem("abyssal_tiles", ModBlocks.ABYSSAL_TILES,
                    new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * The abyssal stone rarities climb from tiles UNCOMMON through this pillar's RARE to the
     * idol's EPIC.
     */
    public static final DeferredItem<BlockItem> ABYSSAL_PILLAR =
            ITEMS.registerSimpleBlockItem("abyssal_pillar", ModBlocks.ABYSSAL_PILLAR,
                    new Item.Properties().rarity(Rarity.RARE));
    /**
     * The idol is one of the three EPIC block items in this class.
     */
    public static final DeferredItem<BlockItem> TENTACLE_IDOL =
            ITEMS.registerSimpleBlockItem("tentacle_idol", ModBlocks.TENTACLE_IDOL,
                    new Item.Properties().rarity(Rarity.EPIC));

    // Pluck
    public static final DeferredItem<PluckItem> PLUCK =
            ITEMS.register("pluck", () -> new PluckItem(new Item.Properties().durability(64)));

    // Hair Strand
    public static final DeferredItem<HairStrandItem> HAIR_STRAND =
            ITEMS.register("hair_strand", () -> new HairStrandItem(
                    new Item.Properties().stacksTo(16)));

    // Straw Doll
    public static final DeferredItem<LoreItem> STRAW_DOLL =
            ITEMS.register("straw_doll", () -> new LoreItem(
                    new Item.Properties().stacksTo(16),
                    1, net.minecraft.ChatFormatting.GRAY, false));

    // Voodoo Puppet
    public static final DeferredItem<VoodooPuppetItem> VOODOO_PUPPET =
            ITEMS.register("voodoo_puppet", () -> new VoodooPuppetItem(
                    new Item.Properties().durability(6).rarity(Rarity.EPIC)));

    // Hex Totem
    public static final DeferredItem<HexTotemItem> HEX_TOTEM =
            ITEMS.register("hex_totem", () -> new HexTotemItem(
                    ModBlocks.HEX_TOTEM.get(),
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    // Hex Ward, 3 uses
    public static final DeferredItem<HexWardItem> HEX_WARD =
            ITEMS.register("hex_ward", () -> new HexWardItem(
                    new Item.Properties().durability(3).rarity(Rarity.UNCOMMON)));

    // Scrying Bowl
    public static final DeferredItem<BlockItem> SCRYING_BOWL =
            ITEMS.registerSimpleBlockItem("scrying_bowl", ModBlocks.SCRYING_BOWL,
                    new Item.Properties().rarity(Rarity.UNCOMMON));

    // Stalker Feeler
    public static final DeferredItem<LoreItem> STALKER_FEELER =
            ITEMS.register("stalker_feeler", () -> new LoreItem(
                    new Item.Properties().rarity(Rarity.UNCOMMON), 1, net.minecraft.ChatFormatting.DARK_GREEN, false));

    // Heart of the Maw: always edible, no nutrition
    public static final DeferredItem<HeartOfTheMawItem> HEART_OF_THE_MAW =
            ITEMS.register("heart_of_the_maw", () -> new HeartOfTheMawItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).food(
                            new FoodProperties.Builder().nutrition(0).saturationModifier(0f).alwaysEdible().build())));

    // Mire Stalker spawn egg
    public static final DeferredItem<DeferredSpawnEggItem> MIRE_STALKER_SPAWN_EGG =
            ITEMS.register("mire_stalker_spawn_egg", () -> new DeferredSpawnEggItem(
                    ModEntities.MIRE_STALKER, 0x1E2620, 0x6CE08A, new Item.Properties()));

    // The Maw spawn egg
    public static final DeferredItem<DeferredSpawnEggItem> MAW_SPAWN_EGG =
            ITEMS.register("maw_spawn_egg", () -> new DeferredSpawnEggItem(
                    ModEntities.MAW, 0x14201A, 0xD9D2B6, new Item.Properties()));

    // ===== Maw Loot: Maw Hide and Maw Fang, with armor and tools =====
    public static final DeferredItem<Item> MAW_HIDE =
            ITEMS.register("maw_hide", () -> new Item(new Item.Properties().rarity(Rarity.RARE)));
    /**
     * Built with new Item directly rather than registerSimpleItem; either way the result is a
     * plain item whose only setting is RARE rarity, the same as the hide.
     */
    public static final DeferredItem<Item> MAW_FANG =
            ITEMS.register("maw_fang", () -> new Item(new Item.Properties().rarity(Rarity.RARE)));

    /**
     * The Maw hide factory uses multiplier 39, the highest of the four armor families here
     * (sigilite 35, cloud resin 34, ichorite 37): helmet 429, chestplate 624, leggings 585, boots
     * 507.
     */
    private static DeferredItem<MawHideArmorItem> mawArmor(String name, ArmorItem.Type type) {
        // Like ichoriteArmor(), this sets RARE rarity on each piece and builds its own subclass
        // from MAW_HIDE_ARMOR.
        return ITEMS.register(name, () -> new MawHideArmorItem(
                ModMaterials.MAW_HIDE_ARMOR, type,
                new Item.Properties().rarity(Rarity.RARE).durability(type.getDurability(39))));
    }
    /**
     * Each piece name must be unique within ITEMS; reusing an existing armor name here would throw
     * at registration.
     */
    public static final DeferredItem<MawHideArmorItem> MAW_HIDE_HELMET     = mawArmor("maw_hide_helmet",     ArmorItem.Type.HELMET);
    public static final DeferredItem<MawHideArmorItem> MAW_HIDE_CHESTPLATE = mawArmor("maw_hide_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<MawHideArmorItem> MAW_HIDE_LEGGINGS   = mawArmor("maw_hide_leggings",   ArmorItem.Type.LEGGINGS);
    /**
     * The boots reach 13 × 39 = 507 durability.
     */
    public static final DeferredItem<MawHideArmorItem> MAW_HIDE_BOOTS      = mawArmor("maw_hide_boots",       ArmorItem.Type.BOOTS);

    /**
     * The Maw fang sword and the tools below copy the sigilite offsets (sword 1.6 attacks per
     * second, pickaxe 1.2, axe and shovel 1.0) under MAW_FANG_TIER and RARE rarity.
     */
    public static final DeferredItem<SwordItem> MAW_FANG_SWORD =
            ITEMS.register("maw_fang_sword", () -> new SwordItem(
                    ModMaterials.MAW_FANG_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(SwordItem.createAttributes(ModMaterials.MAW_FANG_TIER, 3, -2.4f))));
    /**
     * The pickaxe takes 1.0 extra damage plus MAW_FANG_TIER's bonus.
     */
    public static final DeferredItem<PickaxeItem> MAW_FANG_PICKAXE =
            ITEMS.register("maw_fang_pickaxe", () -> new PickaxeItem(
                    ModMaterials.MAW_FANG_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.MAW_FANG_TIER, 1.0f, -2.8f))));
    /**
     * The axe takes 5.0 extra damage at 1.0 attacks per second.
     */
    public static final DeferredItem<AxeItem> MAW_FANG_AXE =
            ITEMS.register("maw_fang_axe", () -> new AxeItem(
                    ModMaterials.MAW_FANG_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.MAW_FANG_TIER, 5.0f, -3.0f))));
    /**
     * The shovel takes 1.5 extra damage at the axe's speed.
     */
    public static final DeferredItem<ShovelItem> MAW_FANG_SHOVEL =
            ITEMS.register("maw_fang_shovel", () -> new ShovelItem(
                    ModMaterials.MAW_FANG_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.MAW_FANG_TIER, 1.5f, -3.0f))));
    /**
     * At -4.5 this is the most negative of the four hoe offsets (-3.5, -3.0, -4.0, -4.5), so it
     * cancels the largest tier bonus; speed 0.0 still gives 4.0 attacks per second.
     */
    public static final DeferredItem<HoeItem> MAW_FANG_HOE =
            ITEMS.register("maw_fang_hoe", () -> new HoeItem(
                    ModMaterials.MAW_FANG_TIER,
                    new Item.Properties().rarity(Rarity.RARE)
                            .attributes(DiggerItem.createAttributes(ModMaterials.MAW_FANG_TIER, -4.5f, 0.0f))));

    // ===== Maw Cleaver =====
    public static final DeferredItem<MawCleaverItem> MAW_CLEAVER =
            ITEMS.register("maw_cleaver", () -> new MawCleaverItem(
                    new Item.Properties().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(ModMaterials.MAW_FANG_TIER, 5, -3.0f))));

    // ===== Tentacle Grapple =====
    public static final DeferredItem<TentacleGrappleItem> TENTACLE_GRAPPLE =
            ITEMS.register("tentacle_grapple", () -> new TentacleGrappleItem(
                    new Item.Properties().durability(320).rarity(Rarity.UNCOMMON)));

    // ===== Unblinking Eye =====
    public static final DeferredItem<UnblinkingEyeItem> UNBLINKING_EYE =
            ITEMS.register("unblinking_eye", () -> new UnblinkingEyeItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    // ===== Spawn Eggs =====
    public static final DeferredItem<DeferredSpawnEggItem> UNBLINKING_SPAWN_EGG =
            ITEMS.register("unblinking_spawn_egg", () -> new DeferredSpawnEggItem(
                    ModEntities.UNBLINKING, 0xE8DCCB, 0xB0182A, new Item.Properties()));

    /**
     * Spawn eggs pass the ModEntities holder itself rather than calling get(), and
     * DeferredSpawnEggItem resolves it later, so the entity type need not exist when this item is
     * built. The two numbers are the egg's base and spot colors.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GAZER_SPAWN_EGG =
            ITEMS.register("gazer_spawn_egg", () -> new DeferredSpawnEggItem(
                    ModEntities.GAZER, 0xD8CCBA, 0x5A0E18, new Item.Properties()));

    // ===== Cloudberry =====
    public static final DeferredItem<Item> CLOUDBERRY =
            ITEMS.register("cloudberry", () -> new Item(
                    new Item.Properties().food(new FoodProperties.Builder()
                            .nutrition(2).saturationModifier(0.3f).fast()
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.SLOW_FALLING, 100, 0), 1.0f)
                            .build())));

    // Cloudberry Tart
    public static final DeferredItem<Item> CLOUDBERRY_TART =
            ITEMS.register("cloudberry_tart", () -> new Item(new Item.Properties().food(
                    new FoodProperties.Builder().nutrition(7).saturationModifier(0.6f)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.JUMP, 1200, 0), 1.0f)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.SLOW_FALLING, 600, 0), 1.0f)
                            .build())));

    // ===== Food =====

    // Raw Blood Sausage
    public static final DeferredItem<Item> RAW_BLOOD_SAUSAGE =
            ITEMS.register("raw_blood_sausage", () -> new Item(
                    new Item.Properties().food(new FoodProperties.Builder()
                            .nutrition(3).saturationModifier(0.3f)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.HUNGER, 600, 0), 0.3f)
                            .build())));

    // Blood Sausage
    public static final DeferredItem<Item> BLOOD_SAUSAGE =
            ITEMS.register("blood_sausage", () -> new Item(
                    new Item.Properties().food(new FoodProperties.Builder()
                            .nutrition(8).saturationModifier(0.9f)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.REGENERATION, 120, 0), 1.0f)
                            .build())));

    // Tentacle Meat, raw
    public static final DeferredItem<Item> TENTACLE_MEAT =
            ITEMS.register("tentacle_meat", () -> new Item(
                    new Item.Properties().food(new FoodProperties.Builder()
                            .nutrition(3).saturationModifier(0.2f)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.CONFUSION, 200, 0), 0.5f)
                            .build())));

    // Grilled Tentacle
    public static final DeferredItem<Item> GRILLED_TENTACLE =
            ITEMS.register("grilled_tentacle", () -> new Item(
                    new Item.Properties().food(new FoodProperties.Builder()
                            .nutrition(7).saturationModifier(0.7f)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    MobEffects.WATER_BREATHING, 1800, 0), 1.0f)
                            .build())));

    // Ichor Jelly: fast to eat, always edible
    public static final DeferredItem<IchorJellyItem> ICHOR_JELLY =
            ITEMS.register("ichor_jelly", () -> new IchorJellyItem(
                    new Item.Properties().food(new FoodProperties.Builder()
                            .nutrition(4).saturationModifier(0.4f).alwaysEdible().fast()
                            .build())));

    // Sprout Stew: returns a bowl, grants temporary Abyssal Sight
    public static final DeferredItem<Item> SPROUT_STEW =
            ITEMS.register("sprout_stew", () -> new Item(
                    new Item.Properties().stacksTo(1).food(new FoodProperties.Builder()
                            .nutrition(6).saturationModifier(0.6f)
                            .usingConvertsTo(Items.BOWL)
                            .effect(() -> new net.minecraft.world.effect.MobEffectInstance(
                                    com.pelnovex.binding.registry.ModEffects.ABYSSAL_SIGHT, 400, 0), 1.0f)
                            .build())));

    // ===== Deepstone building blocks =====
    public static final DeferredItem<BlockItem> DEEPSTONE_STAIRS =
            ITEMS.registerSimpleBlockItem("deepstone_stairs", ModBlocks.DEEPSTONE_STAIRS);
    /**
     * The deepstone building blocks all use plain default properties, so none of them shows a
     * rarity color.
     */
    public static final DeferredItem<BlockItem> DEEPSTONE_SLAB =
            ITEMS.registerSimpleBlockItem("deepstone_slab", ModBlocks.DEEPSTONE_SLAB);
    public static final DeferredItem<BlockItem> DEEPSTONE_WALL =
            ITEMS.registerSimpleBlockItem("deepstone_wall", ModBlocks.DEEPSTONE_WALL);
    /**
     * The brick variants are separate blocks from the plain deepstone stairs, slab and wall, so
     * each needs its own item.
     */
    public static final DeferredItem<BlockItem> DEEPSTONE_BRICK_STAIRS =
            ITEMS.registerSimpleBlockItem("deepstone_brick_stairs", ModBlocks.DEEPSTONE_BRICK_STAIRS);
    public static final DeferredItem<BlockItem> DEEPSTONE_BRICK_SLAB =
            ITEMS.registerSimpleBlockItem("deepstone_brick_slab", ModBlocks.DEEPSTONE_BRICK_SLAB);
    public static final DeferredItem<BlockItem> DEEPSTONE_BRICK_WALL =
            ITEMS.registerSimpleBlockItem("deepstone_brick_wall", ModBlocks.DEEPSTONE_BRICK_WALL);
    /**
     * The chiseled bricks are a separate block from the plain deepstone bricks and need their own
     * item.
     */
    public static final DeferredItem<BlockItem> CHISELED_DEEPSTONE_BRICKS =
            ITEMS.registerSimpleBlockItem("chiseled_deepstone_bricks", ModBlocks.CHISELED_DEEPSTONE_BRICKS);

    // ===== Abyssal Stone building blocks =====
    public static final DeferredItem<BlockItem> ABYSSAL_TILE_STAIRS =
            ITEMS.registerSimpleBlockItem("abyssal_tile_stairs", ModBlocks.ABYSSAL_TILE_STAIRS);
    /**
     * Abyssal tile stairs and slab drop the UNCOMMON rarity that the full abyssal tile block
     * carries.
     */
    public static final DeferredItem<BlockItem> ABYSSAL_TILE_SLAB =
            ITEMS.registerSimpleBlockItem("abyssal_tile_slab", ModBlocks.ABYSSAL_TILE_SLAB);

    // ===== Misc decoratives =====
    public static final DeferredItem<BlockItem> SIGIL_LAMP =
            ITEMS.registerSimpleBlockItem("sigil_lamp", ModBlocks.SIGIL_LAMP);
    /**
     * Both light sources are plain block items with default properties; their behavior lives in
     * their blocks.
     */
    public static final DeferredItem<BlockItem> ICHOR_LANTERN =
            ITEMS.registerSimpleBlockItem("ichor_lantern", ModBlocks.ICHOR_LANTERN);

    // ===== Factory for simple organ items =====
    private static DeferredItem<OrganItem> organ(String name, Organ.Kind kind) {
        // Builds an OrganItem tagged with the given kind. The supplier captures kind, so each call
        // yields a distinct registration even though all five plain organs share this code, and
        // each stacks to 16.
        return ITEMS.register(name, () -> new OrganItem(kind,
                new Item.Properties().stacksTo(16)));
    }

    /**
     * The eldritch counterpart of organ(): the same kind and stack of 16, plus EPIC rarity, so
     * eldritch organs show their names in light purple where the plain ones show none.
     */
    private static DeferredItem<EldritchOrganItem> eldritchOrgan(String name, Organ.Kind kind) {
        return ITEMS.register(name, () -> new EldritchOrganItem(kind,
                new Item.Properties().stacksTo(16).rarity(net.minecraft.world.item.Rarity.EPIC)));
    }
}
