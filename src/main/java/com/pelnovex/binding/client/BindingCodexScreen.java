/*
 * Shows an in-game book whose chapters are laid out again on every init. buildChapters calls
 * chapter, entry, group and space, which pack Element objects onto 150-pixel pages through the
 * shared cursor fields cur, page, used, lastHeading and skipping. Along the way they cut long
 * paragraphs and carry bare headings over to the next page. Each chapter's first page holds its
 * title, summary and a contents list, and splitContents spreads that list over extra pages once
 * the chapter closes. render draws the tabs, the cover and the current spread in book pixels, and
 * the elements record the hovered item, a tooltip and clickable hotspots as they draw.
 * mouseClicked tests those hotspots, the tabs and the page buttons, and every move goes through
 * goTo, which clamps the position and saves it in static fields.
 */
package com.pelnovex.binding.client;

import com.pelnovex.binding.anatomytable.AnatomyStructure;
import com.pelnovex.binding.anatomytable.AnatomyTableBlocks;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.binding.client.KnownTiers;
import com.pelnovex.binding.binding.client.Sealed;
import com.pelnovex.binding.binding.crown.CrownBlocks;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.camp.CampBlocks;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.deep.kin.DeepKinEntities;
import com.pelnovex.binding.enchant.Eldritch;
import com.pelnovex.binding.enchant.client.EldritchCodex;
import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.endoftimes.kin.VoidkinEntities;
import com.pelnovex.binding.fleshtier.FleshBlocks;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.oldone.OldOneItems;
import com.pelnovex.binding.oldone.dreamer.DreamerItems;
import com.pelnovex.binding.oldone.mother.MotherItems;
import com.pelnovex.binding.openeye.OpenEyeItems;
import com.pelnovex.binding.outer.OuterEntities;
import com.pelnovex.binding.outer.OuterItems;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.relic.RelicItems;
import com.pelnovex.binding.ritual.RitualRecipes;
import com.pelnovex.binding.ritual.RitualRing;
import com.pelnovex.binding.ritual.Sigil;
import com.pelnovex.binding.servant.ServantEntities;
import com.pelnovex.binding.servant.ServantItems;
import com.pelnovex.binding.spoils.SpoilsItems;
import com.pelnovex.binding.spoils.SpoilsText;
import com.pelnovex.binding.summon.RitualCircle;
import com.pelnovex.binding.summon.SummonBlocks;
import com.pelnovex.binding.summon.SummonItems;
import com.pelnovex.binding.summon.heart.HeartStage;
import com.pelnovex.binding.summon.heart.StageBlocks;
import com.pelnovex.binding.thrall.ThrallItems;
import com.pelnovex.binding.viscera.abyss.AbyssEntities;
import com.pelnovex.binding.viscera.crawlers.CrawlerEntities;
import com.pelnovex.binding.viscera.drifters.DrifterEntities;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;
import com.pelnovex.binding.viscera.gear.GearItems;
import com.pelnovex.binding.viscera.horrors.HorrorEntities;
import com.pelnovex.binding.viscera.organs.OrganEntities;
import com.pelnovex.binding.viscera.realm.RealmBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

import org.lwjgl.glfw.GLFW;

/**
 * The Binding Codex: a paged book of chapters, each opening with a contents
 * page, with chapter tabs down both sides and drawings of items, recipes and
 * structures on the pages.
 */
public class BindingCodexScreen extends Screen {

    /** The book texture. */
    private static final ResourceLocation BOOK =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/codex.png");
    /** The eldritch organ emblems, one small picture of each organ. */
    private static final ResourceLocation ELDRITCH_ICONS =
            ResourceLocation.fromNamespaceAndPath("binding", "textures/gui/eldritch_organs.png");

    /** The book itself, as the texture draws it: two pages and a spine. */
    private static final int BOOK_W = 300;
    /**
     * BOOK_W and BOOK_H are in book pixels, the unit every layout number in this class uses;
     * render scales the whole pose by scale, and the right-hand tabs are placed at BOOK_W - 4, so
     * changing the width moves them too.
     */
    private static final int BOOK_H = 190;
    /** Size of the book texture. */
    private static final int TEX_W = 512;
    /**
     * Given to every blit of BOOK so that u and v are read as texture pixels; the cover is read
     * from u 0, v 0 at 300 by 190 and the tabs from rows starting at v 192 and v 214, all inside
     * these bounds.
     */
    private static final int TEX_H = 256;

    /** Each page inside the book. */
    private static final int PAGE_W = 122;
    /**
     * PAGE_H is the height budget for layout: used counts the pixels already placed on the page
     * being filled, and group and add compare used plus the next height against it. PAGE_W is also
     * the width paragraphs are wrapped to, both in layout and when rendered.
     */
    private static final int PAGE_H = 150;
    /** Where the text sits inside the two pages, in book pixels. */
    private static final int LEFT_X = 17;
    /**
     * RIGHT_X is LEFT_X plus PAGE_W plus 22, so the two text columns are 22 book pixels apart
     * across the spine.
     */
    private static final int RIGHT_X = 161;
    /**
     * Top of the first element on both pages; render starts each page here and steps down by each
     * element's height.
     */
    private static final int PAGE_Y = 14;

    /** The tabs running down both sides: their first, their spacing, and their size. */
    private static final int TAB_Y = 10;
    /**
     * TAB_STEP is the largest spacing; tabStep uses less once the tabs on one side would run past
     * the bottom of the book.
     */
    private static final int TAB_STEP  = 24;
    private static final int TAB_H     = 22;
    private static final int TAB_W     = 24;
    /**
     * The tab of the chapter on show is drawn TAB_W_OPEN wide instead of TAB_W, so it stands four
     * pixels further out than the rest.
     */
    private static final int TAB_W_OPEN = 28;
    /** How much of a tab sits behind the cover. */
    private static final int TAB_TUCK = 4;

    /** Horizontal offsets for staggering tabs, in book pixels. */
    private static final int TAB_STAGGER = 16;

    /** The plain text ink. */
    private static final int INK = 0xFF2A2230;

    /** The inks for headings, side notes, warnings, tips, links and gold. */
    private static final int HEAD = 0xFF5B2A86;
    /**
     * p takes one of these as its ink; chapter titles use HEAD and chapter summaries use SOFT.
     */
    private static final int SOFT = 0xFF5A5060;
    private static final int RED   = 0xFF8A1818;
    private static final int GREEN = 0xFF1E6B34;
    private static final int LINK  = 0xFF3A2A9A;
    private static final int GOLD_INK = 0xFF8A5E0E;

    /** Where the book was left, kept for the sitting. */
    private static int lastChapter;
    private static int lastSpread;

    /**
     * Cleared and rebuilt on every init, so what KnownTiers and the item registry report is read
     * afresh each time the screen is set up.
     */
    private final List<Chapter> chapters = new ArrayList<>();

    /**
     * Index into chapters and the spread within it; spread n shows page 2n on the left and 2n + 1
     * on the right. Only goTo assigns them.
     */
    private int chapter;
    private int spread;

    /**
     * Created in init and never added as widgets, so render and mouseClicked call them directly
     * with book coordinates rather than screen ones.
     */
    private PageButton forward;
    private PageButton back;

    /** The book, taken to the size that fits the window. */
    private float scale = 1.0f;
    /**
     * Top-left corner of the cover in GUI pixels; toBookX and toBookY subtract these before
     * dividing by scale.
     */
    private int bookX, bookY;

    /**
     * Cleared at the start of each render and filled by drawItem and the elements while they draw;
     * after the pose is popped, an item tooltip, if any, is drawn in preference to the text
     * tooltip.
     */
    @Nullable private ItemStack hoveredStack;
    @Nullable private List<Component> hoveredTip;
    /**
     * Clickable rectangles in book pixels, rebuilt by every render; mouseClicked walks the list
     * left by the most recent frame, so a link only works once it has been drawn.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();

    /* while the chapters are being laid out */
    private Chapter cur;
    private List<Element> page;
    private int used;
    /** The heading just written, and the gap after it: cut together or not at all. */
    @Nullable private Element lastHeading;
    /** True while entries are skipped because their chapter or entry is hidden. */
    private boolean skipping;

    /**
     * Uses the codex item's translation key as the screen title.
     */
    public BindingCodexScreen() {
        super(Component.translatable("item.binding.binding_codex"));
    }

    // ==================== The book ====================

    private void buildChapters() {
        // init can run more than once for the same screen, as when the window is resized, so the
        // old chapters are dropped before the book is laid out again.
        chapters.clear();

        // Each chapter call closes the previous chapter and opens a new one whose first page
        // carries the title, summary and contents; entries and groups after it belong to it until
        // the next chapter call.
        chapter("basics", ModItems.BINDING_CODEX);
        entry("potions");
        // A group is kept on one page when its total height allows, so the paragraph and its three
        // item rows move together rather than splitting across pages.
        group(
                p("potions.1"), gap(2),
                row(Items.POTION,         "codex.binding.potions.awkward"),
                row(Items.AMETHYST_SHARD, "codex.binding.potions.shard"),
                row(ModItems.BINDING_POTION, "codex.binding.potions.result"));
        // Spaces sit outside groups: a space at the very top of a page is dropped and one that
        // overflows the page is discarded, so no page starts with blank space.
        space(3);
        group(p("potions.2", SOFT));
        space(3);
        group(p("potions.3", RED));

        entry("goggles");
        // Shaped recipes list nine cells in reading order, three per row, with null for an empty
        // cell.
        group(recipe(ModItems.SEERS_GOGGLES, 1,
                Items.LEATHER,   Items.LEATHER, Items.LEATHER,
                Items.TINTED_GLASS, ModItems.SIGILITE, Items.TINTED_GLASS,
                null, null, null));
        space(2);
        group(p("goggles.1"));

        entry("table");
        group(recipe(ModItems.BINDING_TABLE, 1,
                null,                  Items.BOOK,        null,
                Items.AMETHYST_SHARD,  Items.DIAMOND,     Items.AMETHYST_SHARD,
                Items.CRYING_OBSIDIAN, Items.CRYING_OBSIDIAN, Items.CRYING_OBSIDIAN));
        space(2);
        group(p("table.1"));
        space(2);
        // Shapeless ingredients are drawn in a single row, in the order given.
        group(shapeless(ModItems.BINDING_CODEX, 1, Items.BOOK, ModItems.BINDING_DUST));

        entry("charge");
        // Grouping the icon row with its paragraph keeps the pictures from being left at the foot
        // of a page with their text overleaf.
        group(icons(ModItems.SIGILITE, ModItems.BINDING_TABLE), p("charge.1"));
        space(3);
        group(p("charge.2", HEAD));
        space(3);
        group(p("charge.3", SOFT));

        entry("sigilite");
        group(icons(ModItems.SIGILITE_ORE, ModItems.DEEPSLATE_SIGILITE_ORE, ModItems.SIGILITE),
                p("sigilite.1"));
        space(3);
        group(icons(ModItems.SIGILITE_SWORD, ModItems.SIGILITE_PICKAXE,
                        ModItems.SIGILITE_AXE,   ModItems.SIGILITE_BOW),
                icons(ModItems.SIGILITE_HELMET, ModItems.SIGILITE_CHESTPLATE,
                        ModItems.SIGILITE_LEGGINGS, ModItems.SIGILITE_BOOTS));

        // Calling chapter again closes the basics chapter, which is when splitContents spreads its
        // contents list if it has grown past the first page.
        chapter("tiers", ModItems.RUNE_STONE);
        entry("tiers");
        // One bold tier name and one paragraph for each of the seven table tiers, each grouped so
        // the name stays with its text.
        for (int t = 1; t <= 7; t++) {
            final int tier = t;
            // dark returns a bare RGB value, so the alpha byte is ORed in to make the ink opaque.
            group(new TextElement(TableTier.fullName(t)
                            .withStyle(s -> s.withBold(true)), 0xFF000000 | dark(TableTier.color(tier))),
                    p("tiers." + t, SOFT),
                    gap(2));
        }

        entry("tier2");
        // A DiagramElement built from a tier number draws a 3 by 3 plan for tier 2; the legend
        // line sits above it in the same group.
        group(legend(ModItems.RUNE_STONE, 9), new DiagramElement(2));
        space(2);
        group(p("tier2.1", SOFT));
        space(3);
        group(shapeless(ModItems.BINDING_DUST, 2, Items.AMETHYST_SHARD, Items.GLOWSTONE_DUST, Items.REDSTONE));
        space(2);
        // The result count 4 is drawn in the corner of the result box and added to its name as x4.
        group(recipe(ModItems.RUNE_STONE, 4,
                Items.POLISHED_DEEPSLATE, ModItems.BINDING_DUST, Items.POLISHED_DEEPSLATE,
                ModItems.BINDING_DUST,    Items.LAPIS_BLOCK,     ModItems.BINDING_DUST,
                Items.POLISHED_DEEPSLATE, ModItems.BINDING_DUST, Items.POLISHED_DEEPSLATE));

        entry("tier3");
        // Two 13-pixel legend lines and the 84-pixel plan for tier 3 make a 110-pixel group that
        // stays on one page.
        group(legend(ModItems.ARCANE_PILLAR, 8), legend(ModItems.CRYSTAL_PYLON, 4),
                new DiagramElement(3));
        space(2);
        group(p("tier3.1", SOFT));
        space(3);
        group(recipe(ModItems.ARCANE_PILLAR, 2,
                null, Items.DEEPSLATE_BRICKS, null,
                null, ModItems.BINDING_DUST,  null,
                null, Items.DEEPSLATE_BRICKS, null));
        space(2);
        group(recipe(ModItems.RESONANT_CRYSTAL, 2,
                Items.AMETHYST_SHARD, ModItems.BINDING_DUST, Items.AMETHYST_SHARD,
                ModItems.BINDING_DUST, Items.DIAMOND,         ModItems.BINDING_DUST,
                Items.AMETHYST_SHARD, ModItems.BINDING_DUST, Items.AMETHYST_SHARD));
        space(2);
        group(recipe(ModItems.CRYSTAL_PYLON, 1,
                null,              ModItems.RESONANT_CRYSTAL, null,
                Items.GOLD_INGOT,  ModItems.RUNE_STONE,       Items.GOLD_INGOT,
                Items.POLISHED_BLACKSTONE, Items.POLISHED_BLACKSTONE, Items.POLISHED_BLACKSTONE));

        entry("tier4");
        group(legend(ModItems.ECLIPSE_OBELISK, 4), new DiagramElement(4));
        space(2);
        group(p("tier4.1", SOFT));
        space(3);
        group(recipe(ModItems.ECLIPSE_CORE, 4,
                Items.ECHO_SHARD, ModItems.RESONANT_CRYSTAL, Items.ECHO_SHARD,
                ModItems.RESONANT_CRYSTAL, Items.NETHER_STAR, ModItems.RESONANT_CRYSTAL,
                Items.ECHO_SHARD, ModItems.RESONANT_CRYSTAL, Items.ECHO_SHARD));
        space(2);
        group(recipe(ModItems.ECLIPSE_OBELISK, 1,
                null,              ModItems.ECLIPSE_CORE, null,
                Items.CRYING_OBSIDIAN, ModItems.CRYSTAL_PYLON, Items.CRYING_OBSIDIAN,
                Items.OBSIDIAN, Items.OBSIDIAN, Items.OBSIDIAN));

        entry("tier5");
        // Three legends at 13 pixels each plus the 91-pixel plan make 130 of the page's 150
        // pixels; if less room is left, group turns the page first and breakPage carries the entry
        // heading along with it.
        group(legend(ModItems.ABYSSAL_TILES, 12), legend(ModItems.ABYSSAL_PILLAR, 12),
                legend(ModItems.TENTACLE_IDOL, 4), new DiagramElement(5));
        space(2);
        group(p("tier5.1", SOFT));
        space(3);
        group(recipe(ModItems.DEEPSTONE_BRICKS, 4,
                ModItems.DEEPSTONE, ModItems.DEEPSTONE, null,
                ModItems.DEEPSTONE, ModItems.DEEPSTONE, null,
                null, null, null));
        space(2);
        group(recipe(ModItems.ABYSSAL_TILES, 4,
                null, ModItems.DEEPSTONE_BRICKS, null,
                ModItems.DEEPSTONE_BRICKS, ModItems.RUNE_STONE, ModItems.DEEPSTONE_BRICKS,
                null, ModItems.DEEPSTONE_BRICKS, null));
        space(2);
        group(recipe(ModItems.ABYSSAL_PILLAR, 4,
                ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS,
                ModItems.DEEPSTONE_BRICKS, ModItems.ELDRITCH_TENTACLE, ModItems.DEEPSTONE_BRICKS,
                ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS));
        space(2);
        group(recipe(ModItems.TENTACLE_IDOL, 1,
                null, ModItems.ECLIPSE_CORE, null,
                ModItems.ICHORITE_SHARD, ModItems.ELDRITCH_TENTACLE, ModItems.ICHORITE_SHARD,
                ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS));

        entry("idols");
        group(icons(Items.GLASS_BOTTLE, ModItems.ICHOR_VIAL, ModItems.TENTACLE_IDOL),
                p("idols.1", GREEN));
        space(3);
        group(p("idols.2"));
        space(3);
        group(p("idols.3", SOFT));

        entry("tier6");
        group(legend(VisceraBlocks.FLESH,  16), legend(VisceraBlocks.ARTERY, 8),
                legend(FleshBlocks.HEART_IDOL_ITEM, 4),
                new DiagramElement(6));
        space(2);
        group(p("tier6.1", SOFT));
        space(3);
        group(recipe(FleshBlocks.HEART_IDOL_ITEM, 1,
                null, GearItems.CRUORITE, null,
                VisceraBlocks.ARTERY, GearItems.BEATING_HEART, VisceraBlocks.ARTERY,
                VisceraBlocks.BONE_MASS_BRICKS, VisceraBlocks.BONE_MASS_BRICKS,
                VisceraBlocks.BONE_MASS_BRICKS));

        entry("heart_idols");
        group(icons(ModItems.BLOOD_VIAL, GearItems.BEATING_HEART, FleshBlocks.HEART_IDOL_ITEM),
                p("heart_idols.1", RED));
        space(3);
        group(p("heart_idols.2"));
        space(3);
        group(p("heart_idols.3", SOFT));

        entry("tier7");
        // The crownstone count comes from the structure definition itself, so the legend follows
        // any change to BindingStructure.CROWNSTONE.
        group(legend(CrownBlocks.CROWNSTONE_ITEM, BindingStructure.CROWNSTONE.size()),
                legend(CrownBlocks.FATHOM_SPIRE_ITEM, 4),
                legend(CrownBlocks.IRISGLASS_SPIRE_ITEM, 4),
                legend(CrownBlocks.HEARTSTRING_SPIRE_ITEM, 4));
        space(2);
        group(p("tier7.1", SOFT));
        space(3);
        group(p("tier7.2", SOFT));
        space(3);
        group(p("tier7.3", GOLD_INK));
        space(3);
        // Tier 7 draws a 9 by 9 plan, 122 pixels tall, so it sits in a group of its own between
        // the paragraphs.
        group(new DiagramElement(7));
        space(3);
        group(recipe(CrownBlocks.CROWNSTONE_ITEM, 8,
                EotBlocks.VOID_STONE_ITEM, ModItems.DEEPSTONE_BRICKS, EotBlocks.VOID_STONE_ITEM,
                VisceraBlocks.BONE_MASS_BRICKS, Items.GOLD_INGOT, VisceraBlocks.BONE_MASS_BRICKS,
                EotBlocks.VOID_STONE_ITEM, ModItems.DEEPSTONE_BRICKS, EotBlocks.VOID_STONE_ITEM));
        space(2);
        group(recipe(CrownBlocks.FATHOM_SPIRE_ITEM, 1,
                null, SpoilsItems.FATHOM_LENS, null,
                Items.GOLD_INGOT, ModItems.RESONANT_CRYSTAL, Items.GOLD_INGOT,
                ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS, ModItems.DEEPSTONE_BRICKS));
        space(2);
        group(recipe(CrownBlocks.IRISGLASS_SPIRE_ITEM, 1,
                null, SpoilsItems.IRISGLASS_SHARD, null,
                Items.GOLD_INGOT, ModItems.RESONANT_CRYSTAL, Items.GOLD_INGOT,
                EotBlocks.VOID_STONE_ITEM, EotBlocks.VOID_STONE_ITEM, EotBlocks.VOID_STONE_ITEM));
        space(2);
        group(recipe(CrownBlocks.HEARTSTRING_SPIRE_ITEM, 1,
                null, SpoilsItems.HEARTSTRING, null,
                Items.GOLD_INGOT, ModItems.RESONANT_CRYSTAL, Items.GOLD_INGOT,
                VisceraBlocks.BONE_MASS_BRICKS, VisceraBlocks.BONE_MASS_BRICKS, VisceraBlocks.BONE_MASS_BRICKS));

        entry("crown_price");
        group(icons(ModItems.TENTACLE_IDOL, FleshBlocks.HEART_IDOL_ITEM,
                        ModItems.ICHOR_VIAL, ModItems.BLOOD_VIAL),
                p("crown_price.1"));
        space(3);
        group(p("crown_price.2", GOLD_INK));
        space(3);
        group(p("crown_price.3", SOFT));

        // The binding lists below are built from Bindings and KnownTiers at the moment init runs.
        chapter("bindings", ModItems.BINDING_POTION);
        entry("hidden");
        group(icons(ModItems.BINDING_TABLE, ModItems.BINDING_CODEX), p("hidden.1"));
        space(3);
        group(p("hidden.2", SOFT));
        for (int t = 1; t <= 7; t++) {
            // entryTitled is called directly with a ready component; unlike entry, it does not
            // look at skipping.
            entryTitled(Component.translatable("codex.binding.bindings.tier", TableTier.fullName(t)));
            List<Binding> list = Bindings.forTier(t);

            // A tier the player does not know yet shows its bindings only as sealed runes.
            if (!KnownTiers.knows(t)) {
                // The notice and every sealed row form one group, so a sealed tier stays on one
                // page when it fits.
                List<Element> rows = new ArrayList<>();
                rows.add(new TextElement(Component.translatable("codex.binding.bindings.sealed",
                        TableTier.numeral(t)),
                        SOFT));
                rows.add(gap(2));
                // Sealed rows show runes in place of names; the continue below then skips the
                // blessing and curse lists for this tier.
                for (Binding b : list) rows.add(new SealedBindingElement(b));
                group(rows.toArray(new Element[0]));
                continue;
            }

            // Blessings first, then curses: each pass writes its own bold heading, the matching
            // bindings and a three-pixel gap as one group.
            for (boolean curses : new boolean[] {false, true}) {
                List<Element> rows = new ArrayList<>();
                rows.add(new TextElement(
                        Component.translatable(curses ? "codex.binding.bindings.curses"
                                : "codex.binding.bindings.blessings").withStyle(s -> s.withBold(true)),
                        curses ? RED : HEAD));
                // A tier with no bindings of one kind still gets that heading, followed only by
                // the gap.
                for (Binding b : list) if (b.curse() == curses) rows.add(new BindingElement(b));
                rows.add(gap(3));
                group(rows.toArray(new Element[0]));
            }
        }
        entry("levels");
        group(p("levels.1"));
        space(3);
        group(p("levels.2", GREEN));
        space(3);
        group(p("levels.3", SOFT));

        chapter("eldritch", Items.ENCHANTED_BOOK);
        // Dress the chapter's tab icon as an eldritch book.
        EldritchCodex.eldritchBook(cur.icon, Eldritch.LIDLESS);
        entry("eldritch_gifts");
        group(p("eldritch_gifts.1"));
        space(3);
        group(p("eldritch_gifts.2", RED));
        space(3);
        group(p("eldritch_gifts.3", SOFT));
        entry("eldritch_books");
        group(icons(CultEntities.WATCHFUL_PRIEST_SPAWN_EGG,
                CultEntities.DROWNED_PRIEST_SPAWN_EGG, CultEntities.FLESH_WED_PRIEST_SPAWN_EGG),
                p("eldritch_books.1"));
        space(3);
        group(p("eldritch_books.2"));
        space(3);
        group(p("eldritch_books.3"));
        space(3);
        group(icons(Items.ANVIL, Items.GRINDSTONE),
                p("eldritch_books.4", GREEN));
        entry("eldritch_knowing");
        group(p("eldritch_knowing.1"));
        space(3);
        group(p("eldritch_knowing.2", SOFT));
        entry("eldritch_table");
        group(icons(ModItems.BINDING_TABLE, ModItems.TENTACLE_IDOL, ModItems.ICHOR_VIAL),
                p("eldritch_table.1"));
        space(3);
        group(p("eldritch_table.2", GREEN));
        space(3);
        // Built directly instead of through p so that the arguments from EldritchCodex.tableArgs
        // fill the translation.
        group(new TextElement(Component.translatable("codex.binding.eldritch_table.3",
                EldritchCodex.tableArgs()), SOFT));
        space(3);
        group(p("eldritch_table.4", SOFT));
        // One entry per enchantment group, listing every enchantment in it.
        for (Eldritch.Group kind : Eldritch.Group.values()) {
            // One entry per value of Eldritch.Group, in declaration order, each listing that
            // group's enchantments in Eldritch declaration order.
            entryTitled(kind.title());
            for (Eldritch e : Eldritch.values()) {
                if (e.group() != kind) continue;
                // Each enchantment is its own group followed by a four-pixel space, so a whole
                // block moves to the next page rather than being cut.
                group(new EnchantmentElement(e));
                space(4);
            }
        }

        chapter("hexes", ModItems.HEX_TOTEM);
        entry("hex_totems");
        group(recipe(ModItems.HEX_TOTEM, 4,
                null, ModItems.SIGILITE, null,
                ModItems.BINDING_DUST, Items.OAK_LOG, ModItems.BINDING_DUST,
                null, Items.OAK_LOG, null));
        space(2);
        group(p("hex_totems.1"));
        space(3);
        group(p("hex_totems.2", HEAD));
        entry("hex_inside");
        group(p("hex_inside.1", RED));
        space(3);
        group(p("hex_inside.2", HEAD));
        space(3);
        group(p("hex_inside.3", SOFT));
        entry("hex_ward");
        group(recipe(ModItems.HEX_WARD, 1,
                null, Items.STRING, null,
                ModItems.SIGILITE, null, ModItems.SIGILITE,
                null, ModItems.RESONANT_CRYSTAL, null));
        space(2);
        group(p("hex_ward.1"));
        space(3);
        group(p("hex_ward.2", SOFT));

        chapter("voodoo", ModItems.VOODOO_PUPPET);
        entry("hair");
        group(recipe(ModItems.PLUCK, 1,
                null, Items.IRON_INGOT, null,
                Items.IRON_INGOT, null, Items.IRON_INGOT,
                Items.IRON_NUGGET, null, Items.IRON_NUGGET));
        space(2);
        group(p("hair.1"));
        entry("puppets");
        group(recipe(ModItems.STRAW_DOLL, 1,
                null, Items.WHEAT, null,
                Items.WHEAT, Items.WHEAT, Items.WHEAT,
                Items.WHEAT, null, Items.WHEAT));
        space(2);
        group(shapeless(ModItems.VOODOO_PUPPET, 1,
                ModItems.STRAW_DOLL, ModItems.ELDRITCH_TENTACLE, ModItems.HAIR_STRAND));
        space(2);
        group(p("puppets.1"));
        space(3);
        group(p("puppets.2", HEAD));
        entry("scrying");
        group(recipe(ModItems.SCRYING_BOWL, 1,
                ModItems.DEEPSTONE_BRICKS, null, ModItems.DEEPSTONE_BRICKS,
                ModItems.DEEPSTONE_BRICKS, ModItems.STALKER_FEELER, ModItems.DEEPSTONE_BRICKS,
                null, null, null));
        space(2);
        group(p("scrying.1"));
        space(3);
        group(p("scrying.2", SOFT));
        entry("burning");
        group(icons(ModItems.VOODOO_PUPPET, Items.FLINT_AND_STEEL, Items.LAVA_BUCKET),
                p("burning.1", RED));
        space(3);
        group(p("burning.2", SOFT));

        chapter("rituals", ModItems.RITUAL_ALTAR);
        entry("ritual");
        group(icons(ModItems.RITUAL_ALTAR, ModItems.BLOOD_CHALK, ModItems.SYRINGE_DAGGER,
                        ModItems.HEART),
                p("ritual.1", RED));
        space(3);
        group(recipe(ModItems.RITUAL_ALTAR, 1,
                null, ModItems.ELDRITCH_EYE, null,
                ModItems.ICHORITE_SHARD, ModItems.SIGILITE_BLOCK, ModItems.ICHORITE_SHARD,
                Items.POLISHED_BLACKSTONE, Items.POLISHED_BLACKSTONE, Items.POLISHED_BLACKSTONE));
        space(2);
        group(shapeless(ModItems.BLOOD_CHALK, 1,
                ModItems.BLOOD_VIAL, Items.BONE_MEAL, Items.BONE_MEAL));
        space(2);
        group(p("ritual.2", SOFT));
        entry("rite");
        group(p("rite.1"));
        space(2);
        group(p("rite.2"));
        space(2);
        group(p("rite.3"));
        space(2);
        group(p("rite.4", RED));
        space(2);
        group(p("rite.5", SOFT));
        space(2);
        group(p("rituals_flesh.1", RED));
        entry("sigils");
        // The legend has a fixed height of 91 pixels, so this group with its note comes to roughly
        // a hundred pixels.
        group(new SigilLegendElement(), gap(2),
                p("sigils.1", SOFT));
        space(3);
        // The ring plan is 82 pixels tall; the one-pixel gap keeps it off the paragraph below.
        group(new RingDiagramElement(), gap(1),
                p("sigils.2"));
        entry("offerings");
        group(p("offerings.1", SOFT), gap(2));
        for (Organ.Kind kind : Organ.Kind.values()) {
            // Only ordinary curses are listed here, sorted under the organ RitualRecipes.organFor
            // names; eldritch curses get their own rows further down.
            List<Binding> curses = Bindings.all().stream()
                    .filter(b -> b.curse() && !b.eldritch() && RitualRecipes.organFor(b) == kind)
                    .toList();
            // An organ kind with no ordinary curse gets no row at all.
            if (!curses.isEmpty()) group(new OfferingElement(kind, curses));
        }
        space(3);
        group(p("offerings.2", GREEN), gap(2));
        // Each eldritch curse gets a row showing the organs it takes and the extra organs for
        // higher levels.
        for (Binding c : Bindings.all())
            if (c.curse() && c.eldritch()) group(new EldritchOfferingElement(c), gap(1));
        entry("eldritch_organs");
        group(p("eldritch_organs.1", HEAD), gap(3));
        for (Organ.Kind kind : Organ.Kind.values()) {
            // One row per organ kind, in Organ.Kind declaration order, each drawn with its emblem
            // from the eldritch organ texture.
            group(new EldritchElement(kind), gap(1));
        }

        entry("scapegoat");
        group(icons(ModItems.STRAW_DOLL, ModItems.VOODOO_PUPPET), p("scapegoat.1"));
        space(3);
        group(p("scapegoat.2", RED));
        space(3);
        group(p("scapegoat.3", SOFT));

        chapter("rites", SummonItems.FORBIDDEN_PAGE);
        entry("rites_of_calling");
        group(icons(ModItems.RITUAL_ALTAR, SummonItems.FORBIDDEN_PAGE, ModItems.BLOOD_CHALK),
                p("rites_of_calling.1"));
        space(3);
        group(p("rites_of_calling.2"));
        space(3);
        group(p("rites_of_calling.3", RED));
        space(3);
        group(p("rites_of_calling.4", SOFT));
        entry("circle_tiers");
        // Circle diagrams are 13 cells across at 9 pixels each, 131 pixels tall with the label, so
        // each fits in a group with at most one 13-pixel legend line.
        group(circleDiagram(1));
        space(2);
        group(icons(ModItems.RITUAL_ALTAR, ModItems.BLOOD_CHALK),
                p("circle_tiers.1"));
        space(3);
        // RitualCircle.partsOf gives the legend count, so the number follows the circle
        // definition.
        group(legend(SummonBlocks.CANDLE_SKULL_ITEM, RitualCircle.partsOf(2)),
                circleDiagram(2));
        space(2);
        group(p("circle_tiers.2"));
        space(3);
        group(legend(SummonBlocks.VOID_OBELISK_ITEM, RitualCircle.partsOf(3)),
                circleDiagram(3));
        space(2);
        group(p("circle_tiers.3"));
        space(3);
        group(p("circle_tiers.4", RED));

        entry("candle_skull");
        group(p("candle_skull.1"));
        space(2);
        group(recipe(SummonBlocks.CANDLE_SKULL_ITEM, 1,
                Items.CANDLE, Items.CANDLE, Items.CANDLE,
                null, Items.BONE_BLOCK, null,
                null, ModItems.BLOOD_VIAL, null));
        entry("void_obelisk");
        group(p("void_obelisk.1"));
        space(2);
        group(recipe(SummonBlocks.VOID_OBELISK_ITEM, 1,
                null, EotBlocks.VOID_STONE_ITEM, null,
                EotBlocks.VOID_STONE_ITEM, ModItems.WATCHING_EYE, EotBlocks.VOID_STONE_ITEM,
                ModItems.ICHORITE_SHARD, EotBlocks.VOID_STONE_ITEM, ModItems.ICHORITE_SHARD));
        space(2);
        group(p("void_obelisk.2", SOFT));

        entry("forbidden_pages");
        group(icons(SummonItems.FORBIDDEN_PAGE), p("forbidden_pages.1"));
        space(3);
        group(p("forbidden_pages.2", RED));

        entry("rite_severance");
        group(icons(ModItems.HEART, ModItems.SYRINGE_DAGGER), p("rite_severance.1"));
        entry("rite_eyeling");
        group(icons(ModItems.EYE, Items.ENDER_PEARL, Items.GLOWSTONE_DUST), p("rite_eyeling.1"));
        entry("rite_voidwing");
        group(icons(ModItems.LUNG, Items.PHANTOM_MEMBRANE, Items.SADDLE, ModItems.ELDRITCH_TENTACLE),
                p("rite_voidwing.1"));
        entry("rite_hound");
        group(icons(ModItems.HEART, Items.BONE, Items.CLOCK, Items.ENDER_PEARL),
                p("rite_hound.1", RED));
        entry("rite_broodtree");
        group(icons(ModItems.HEART, ModItems.LIVER, ModItems.KIDNEY,
                        Items.GOAT_HORN, Items.MUTTON),
                p("rite_broodtree.1", RED));
        entry("rite_the_key");
        group(icons(ModItems.UNBLINKING_EYE, ModItems.ELDRITCH_EYE,
                Items.CLOCK, OuterItems.TINDALOS_DUST, Items.GOLD_BLOCK),
                p("rite_the_key.1"));
        entry("rite_the_womb");
        group(icons(StageBlocks.HEART_ALTAR_ITEM, OuterItems.BLACK_GOAT_HORN,
                GearItems.BEATING_HEART, GearItems.LYMPH, GearItems.SINEW, Items.EGG),
                p("rite_the_womb.1"));
        space(3);
        // The heart stage plan is 9 cells across, with its layer names taken from the heart_stage
        // key prefix.
        group(heartStageDiagram());
        space(2);
        group(icons(StageBlocks.RIB_ITEM, VisceraBlocks.FLESH, VisceraBlocks.ARTERY),
                p("rite_the_womb.2"));
        space(3);
        group(recipe(StageBlocks.HEART_ALTAR_ITEM, 1,
                VisceraBlocks.ARTERY, GearItems.CRUORITE, VisceraBlocks.ARTERY,
                VisceraBlocks.MARROWBONE_BLOCK, VisceraBlocks.HEART_BLOCK, VisceraBlocks.MARROWBONE_BLOCK,
                VisceraBlocks.BONE_MASS_BRICKS, VisceraBlocks.BONE_MASS_BRICKS, VisceraBlocks.BONE_MASS_BRICKS));
        space(2);
        group(recipe(StageBlocks.RIB_ITEM, 2,
                VisceraBlocks.BONE_MASS, VisceraBlocks.BONE_MASS, null,
                null, VisceraBlocks.SINEW_BLOCK, VisceraBlocks.BONE_MASS,
                null, null, VisceraBlocks.BONE_MASS));
        space(3);
        group(p("rite_the_womb.3"));
        space(3);
        group(p("rite_the_womb.4", RED));

        chapter("sky", ModItems.CLOUD);
        entry("valley");
        group(icons(ModItems.CLOUD_SAPLING, ModItems.CLOUD_LOG,
                ModItems.CLOUD_PLANKS, ModItems.CLOUD_LEAVES), p("valley.1"));
        space(3);
        group(p("valley.2", SOFT));
        entry("clouds");
        group(icons(ModItems.CLOUD, ModItems.SUNLIT_CLOUD, ModItems.SUNMOTE), p("clouds.1"));
        space(2);
        group(recipe(ModItems.CONDENSED_CLOUD, 1,
                ModItems.CLOUD, ModItems.CLOUD, ModItems.CLOUD,
                ModItems.CLOUD, ModItems.CLOUD, ModItems.CLOUD,
                ModItems.CLOUD, ModItems.CLOUD, ModItems.CLOUD));
        space(2);
        // Here the paragraph comes before the icons in the same group, so the text reads first and
        // the row of items follows it.
        group(p("clouds.2", SOFT),
                icons(ModItems.CONDENSED_CLOUD, Items.FURNACE, ModItems.CLOUD_RESIN));
        entry("resin");
        group(icons(ModItems.CLOUD_RESIN_SWORD, ModItems.CLOUD_RESIN_PICKAXE,
                ModItems.CLOUD_RESIN_AXE, ModItems.CLOUD_RESIN_BOW),
                icons(ModItems.CLOUD_RESIN_HELMET, ModItems.CLOUD_RESIN_CHESTPLATE,
                ModItems.CLOUD_RESIN_LEGGINGS, ModItems.CLOUD_RESIN_BOOTS));
        // No space is written between the two icon rows above and this paragraph, so the text
        // follows the rows directly.
        group(p("resin.1"));
        space(3);
        group(p("resin.2", HEAD));
        entry("lantern");
        group(recipe(ModItems.LANTERN_OF_HOPE, 1,
                Items.GOLD_NUGGET, Items.CHAIN, Items.GOLD_NUGGET,
                ModItems.CLOUD_RESIN, ModItems.SUNMOTE, ModItems.CLOUD_RESIN,
                Items.GOLD_NUGGET, ModItems.CLOUD_RESIN, Items.GOLD_NUGGET));
        space(2);
        group(p("lantern.1"));
        space(3);
        group(p("lantern.2"));
        space(3);
        // The heading, gap and first two wrapping rows form one group; the later rows come in
        // groups of two, so the list can break between pairs but not inside one.
        group(p("lantern.3", HEAD), gap(2),
                wrapRow(Items.RED_BED,           "codex.binding.lantern.row_home"),
                wrapRow(EotBlocks.VOID_STONE_ITEM,      "codex.binding.lantern.row_eot"));
        group(wrapRow(ModItems.MIRE,                "codex.binding.lantern.row_deep"),
                wrapRow(VisceraBlocks.FLESH,         "codex.binding.lantern.row_viscera"));
        // reg falls back to calcite when the whorlstone bricks are not registered, so the row
        // always has an icon.
        group(wrapRow(reg("binding:whorlstone_bricks", Items.CALCITE),
                "codex.binding.lantern.row_sky"),
                wrapRow(Items.RECOVERY_COMPASS,   "codex.binding.lantern.row_died"));
        space(3);
        group(p("lantern.4", SOFT));
        space(3);
        group(shapeless(ModItems.LANTERN_OF_HOPE, 1, ModItems.LANTERN_OF_HOPE, ModItems.SUNMOTE));
        space(2);
        group(recipe(ModItems.SUNMOTE, 1,
                null, Items.GLOWSTONE_DUST, null,
                Items.GLOWSTONE_DUST, ModItems.CLOUD_RESIN, Items.GLOWSTONE_DUST,
                null, Items.GLOWSTONE_DUST, null));
        space(2);
        group(p("lantern.5", SOFT));

        chapter("end_of_times", ModItems.VOIDBREAKER);
        entry("voidbreaker");
        group(recipe(ModItems.VOIDBREAKER, 1,
                Items.ENDER_EYE, ModItems.SIGILITE, Items.ENDER_EYE,
                ModItems.SIGILITE, ModItems.SIGILITE_PICKAXE, ModItems.SIGILITE,
                Items.ENDER_EYE, ModItems.SIGILITE, Items.ENDER_EYE));
        space(2);
        group(p("voidbreaker.1"));
        entry("the_dark");
        group(icons(EotBlocks.VOID_STONE_ITEM, ModItems.WATCHING_EYE, ModItems.LANTERN_OF_HOPE),
                p("the_dark.1"));
        space(3);
        group(p("the_dark.2", SOFT));
        space(3);
        group(p("the_dark.4", HEAD));
        entry("currents");
        group(p("currents.1"));
        space(3);
        group(icons(ModItems.LANTERN_OF_HOPE), p("currents.2", SOFT));
        entry("colossal_eyes");
        group(icons(EotBlocks.SCLERA_ITEM, EotBlocks.IRIS_ITEM, EotBlocks.RETINA_ITEM),
                p("colossal_eyes.1"));
        space(3);
        group(icons(ModItems.ELDRITCH_EYE), p("colossal_eyes.2", RED));
        space(3);
        group(p("colossal_eyes.3", HEAD));
        entry("ichorite");
        group(icons(ModItems.ICHORITE_ORE, Items.FURNACE, ModItems.ICHORITE_SHARD),
                p("ichorite.1"));
        space(3);
        group(p("ichorite.2", HEAD));
        entry("unblinking");
        group(icons(ModItems.WATCHING_EYE, ModItems.UNBLINKING_EYE), p("unblinking.1", RED));
        space(3);
        group(p("unblinking.2"));
        space(3);
        group(p("unblinking.3", HEAD));
        space(3);
        group(icons(ModItems.UNBLINKING_EYE), p("unblinking.4", GREEN));
        entry("hourmantis");
        group(icons(VoidkinEntities.HOURMANTIS_SPAWN_EGG, ModItems.ICHORITE_SHARD),
                p("hourmantis.1", RED));
        space(3);
        group(p("hourmantis.2"));
        space(3);
        group(p("hourmantis.3", GREEN));
        entry("voidkite");
        group(icons(VoidkinEntities.VOIDKITE_SPAWN_EGG, Items.PHANTOM_MEMBRANE, Items.ENDER_PEARL),
                p("voidkite.1", RED));
        space(3);
        group(p("voidkite.2"));
        space(3);
        group(p("voidkite.3", GREEN));
        entry("pendulum");
        group(icons(VoidkinEntities.PENDULUM_SPAWN_EGG, ModItems.ICHORITE_SHARD, Items.CLOCK),
                p("pendulum.1", RED));
        space(3);
        group(p("pendulum.2"));
        space(3);
        group(p("pendulum.3", GREEN));

        chapter("deep", ModItems.ELDRITCH_TENTACLE);
        entry("deep");
        group(icons(ModItems.MIRE, ModItems.DEEPSTONE, ModItems.DEEP_VEINS, ModItems.TENTACLE_SPROUT),
                p("deep.1", GREEN));
        space(3);
        group(p("deep.2"));
        space(3);
        group(icons(Items.GLASS_BOTTLE, ModItems.ICHOR_VIAL, ModItems.ICHOR_JELLY), p("deep.3", SOFT));
        entry("tentacle");
        group(icons(ModItems.LANTERN_OF_HOPE, ModItems.ELDRITCH_TENTACLE), p("tentacle.1"));
        space(3);
        group(p("tentacle.2", RED));
        space(3);
        group(p("tentacle.3", GREEN));
        entry("rift");
        group(icons(Items.ENDER_EYE, ModItems.LANTERN_OF_HOPE), p("rift.1", GREEN));
        space(3);
        group(p("rift.2"));
        space(3);
        group(p("rift.3", SOFT));
        entry("stalker");
        group(icons(ModItems.STALKER_FEELER, ModItems.TENTACLE_MEAT), p("stalker.1", GREEN));
        space(3);
        group(p("stalker.2"));
        space(3);
        group(p("stalker.3", SOFT));
        entry("lanternjaw");
        group(icons(DeepKinEntities.LURE_BULB_ITEM, ModItems.TENTACLE_MEAT), p("lanternjaw.1", GREEN));
        space(3);
        group(p("lanternjaw.2"));
        space(3);
        group(p("lanternjaw.3", SOFT));
        entry("sinker");
        group(icons(DeepKinEntities.ICHOR_SAC_ITEM, ModItems.TENTACLE_MEAT), p("sinker.1", GREEN));
        space(3);
        group(p("sinker.2"));
        space(3);
        group(p("sinker.3", SOFT));
        entry("keener");
        group(icons(DeepKinEntities.HUSH_BELL, ModItems.ICHOR_VIAL), p("keener.1", GREEN));
        space(3);
        group(p("keener.2", RED));
        space(3);
        group(p("keener.3"));
        space(3);
        group(p("keener.4", SOFT));
        entry("shrines");
        group(icons(ModItems.CHISELED_DEEPSTONE_BRICKS, Items.CHEST,
                ModItems.ICHOR_VIAL, ModItems.HEX_WARD), p("shrines.1"));
        entry("maw");
        group(p("maw.1", RED));
        space(3);
        group(p("maw.2"));
        space(3);
        group(p("maw.3", SOFT));
        space(3);
        group(icons(ModItems.HEART_OF_THE_MAW), p("maw.4", GREEN));
        space(2);
        group(p("maw.5", HEAD));
        entry("maw_gear");
        group(icons(ModItems.MAW_HIDE, ModItems.MAW_FANG), p("maw_gear.1", GREEN));
        space(3);
        // row draws its label on a single line cut to the page width; wrapRow is used where a
        // label may need more than one line.
        group(row(ModItems.MAW_HIDE_HELMET,     "codex.binding.maw_gear.helmet"),
                row(ModItems.MAW_HIDE_CHESTPLATE, "codex.binding.maw_gear.chestplate"),
                row(ModItems.MAW_HIDE_LEGGINGS,   "codex.binding.maw_gear.leggings"),
                row(ModItems.MAW_HIDE_BOOTS,      "codex.binding.maw_gear.boots"));
        space(2);
        group(p("maw_gear.2", GREEN));
        space(3);
        group(icons(ModItems.MAW_FANG_SWORD, ModItems.MAW_FANG_PICKAXE,
                        ModItems.MAW_FANG_AXE,   ModItems.MAW_FANG_SHOVEL,
                        ModItems.MAW_FANG_HOE),
                p("maw_gear.3"));
        entry("grapple");
        group(recipe(ModItems.TENTACLE_GRAPPLE, 1,
                null, ModItems.ELDRITCH_TENTACLE, Items.STRING,
                null, ModItems.ELDRITCH_TENTACLE, ModItems.ELDRITCH_TENTACLE,
                Items.IRON_INGOT, null, null));
        space(2);
        group(p("grapple.1"));
        space(3);
        group(p("grapple.2", SOFT));

        // ==================== The Viscera ====================

        chapter("viscera", GearItems.BEATING_HEART);
        entry("great_pit");
        group(icons(RealmBlocks.GULLET_ITEM, VisceraBlocks.TOOTH_SPIKE,
                        ModItems.WATCHING_EYE),
                p("great_pit.1", RED));
        space(3);
        group(p("great_pit.2"));
        space(3);
        group(p("great_pit.3", GREEN));
        space(3);
        group(p("great_pit.4", SOFT));
        entry("viscera");
        group(icons(VisceraBlocks.FLESH, VisceraBlocks.INTESTINE_BLOCK,
                        VisceraBlocks.EYE_CLUSTER, VisceraBlocks.TOOTH_SPIKE),
                p("viscera.1", RED));
        space(3);
        group(p("viscera.2"));
        space(3);
        group(p("viscera.3", RED));
        space(3);
        group(p("abyss_keep.1", GREEN));
        space(3);
        group(p("viscera.4", SOFT));
        space(3);
        group(p("viscera.5", HEAD));
        space(3);
        group(icons(VisceraFluids.BILE_BUCKET), p("viscera_liquids.1", RED));
        space(3);
        group(p("viscera_liquids.2", SOFT));
        space(3);
        group(icons(VisceraFluids.PLASMA_BUCKET), p("viscera_liquids.3", GREEN));
        entry("great_heart");
        group(icons(VisceraBlocks.HEART_BLOCK, VisceraBlocks.ARTERY),
                p("great_heart.1", RED));
        space(3);
        group(p("great_heart.2"));
        space(3);
        group(p("great_heart.3", RED));
        space(3);
        group(icons(GearItems.CRUORITE, GearItems.BEATING_HEART, GearItems.SINEW,
                        GearItems.MARROWBONE, GearItems.LYMPH),
                p("great_heart.4", GREEN));
        space(4);
        // The sub-heading and its paragraph form one group so the heading never ends a page alone.
        group(p("listen.title", HEAD), p("listen.1"));
        space(3);
        group(p("listen.2", SOFT));
        entry("flesh_rift");
        group(icons(VisceraBlocks.FLESH_MEMBRANE), p("flesh_rift.1"));
        space(3);
        group(p("flesh_rift.2", GREEN));
        space(3);
        group(p("flesh_rift.3", RED));
        entry("flesh_tissue");
        group(icons(VisceraBlocks.FLESH, VisceraBlocks.GUM, VisceraBlocks.FATTY_TISSUE,
                        VisceraBlocks.SINEW_BLOCK, VisceraBlocks.FLESH_MEMBRANE),
                p("flesh_tissue.1"));
        space(3);
        group(p("flesh_tissue.2", SOFT));
        space(3);
        group(icons(VisceraBlocks.BONE_MASS, VisceraBlocks.BONE_MASS_BRICKS,
                        VisceraBlocks.ENAMEL, VisceraBlocks.TOOTH_SPIKE, GearItems.TOOTH),
                p("bone_teeth.1"));
        space(3);
        group(p("bone_teeth.2", RED));
        space(3);
        group(p("bone_teeth.3", SOFT));
        space(3);
        group(icons(VisceraBlocks.HEART_BLOCK, VisceraBlocks.BRAIN_BLOCK,
                        VisceraBlocks.LUNG_BLOCK, VisceraBlocks.KIDNEY_BLOCK,
                        VisceraBlocks.LIVER_BLOCK),
                icons(VisceraBlocks.INTESTINE_BLOCK, VisceraBlocks.ARTERY,
                        VisceraBlocks.EYE_CLUSTER),
                p("organ_blocks.1"));
        space(3);
        group(p("organ_blocks.2", SOFT));
        entry("cruorite");
        group(icons(VisceraBlocks.CRUORITE_ORE, GearItems.CRUORITE,
                        VisceraBlocks.CRUORITE_BLOCK),
                p("cruorite.1", RED));
        space(3);
        group(icons(VisceraBlocks.MARROW_DEPOSIT, GearItems.MARROWBONE,
                        VisceraBlocks.MARROWBONE_BLOCK),
                p("cruorite.2", SOFT));
        space(3);
        group(icons(GearItems.CRUORITE_SWORD, GearItems.CRUORITE_PICKAXE,
                        GearItems.CRUORITE_AXE, GearItems.CRUORITE_SHOVEL,
                        GearItems.CRUORITE_HOE),
                p("cruorite_gear.1"));
        space(3);
        group(icons(GearItems.CRUORITE_HELMET, GearItems.CRUORITE_CHESTPLATE,
                        GearItems.CRUORITE_LEGGINGS, GearItems.CRUORITE_BOOTS),
                p("cruorite_gear.2"));
        space(3);
        group(p("cruorite_gear.3", RED));

        entry("marrowbone");
        group(recipe(GearItems.MARROWBONE_BOW, 1,
                null, GearItems.MARROWBONE, GearItems.SINEW,
                GearItems.MARROWBONE, null, GearItems.SINEW,
                null, GearItems.MARROWBONE, GearItems.SINEW));
        space(2);
        group(p("marrowbone.1"));
        space(3);
        group(recipe(GearItems.MARROWBONE_CROSSBOW, 1,
                GearItems.MARROWBONE, GearItems.TOOTH, GearItems.MARROWBONE,
                GearItems.SINEW, Items.TRIPWIRE_HOOK, GearItems.SINEW,
                null, GearItems.MARROWBONE, null));
        space(2);
        group(p("marrowbone.2"));
        space(3);
        group(recipe(GearItems.SINEW_FISHING_ROD, 1,
                null, null, Items.STICK,
                null, Items.STICK, GearItems.SINEW,
                Items.STICK, null, GearItems.TOOTH));
        space(2);
        group(p("marrowbone.3"));

        entry("crawlers");
        group(icons(CrawlerEntities.GUTWORM_SPAWN_EGG, GearItems.RAW_OFFAL, GearItems.SINEW),
                p("gutworm.1", RED));
        space(3);
        group(p("gutworm.2"));
        space(3);
        group(p("gutworm.3", SOFT));
        space(4);
        group(icons(CrawlerEntities.MOUTHCRAWLER_SPAWN_EGG, GearItems.TOOTH),
                p("mouthcrawler.1", RED));
        space(3);
        group(p("mouthcrawler.2"));

        entry("drifters");
        group(icons(DrifterEntities.PUSTULE_SPAWN_EGG, GearItems.BILE_SAC),
                p("pustule.1", RED));
        space(3);
        group(p("pustule.2"));
        space(3);
        group(p("pustule.3", SOFT));
        space(4);
        group(icons(DrifterEntities.PHAGOCYTE_SPAWN_EGG, GearItems.LYMPH),
                p("phagocyte.1", RED));
        space(3);
        group(p("phagocyte.2"));
        space(3);
        group(p("phagocyte.3", SOFT));

        entry("organs");
        group(icons(OrganEntities.BELLOWS_SPAWN_EGG, GearItems.RAW_OFFAL),
                p("bellows.1", RED));
        space(3);
        group(p("bellows.2"));
        space(3);
        group(p("bellows.3", SOFT));
        space(4);
        group(icons(OrganEntities.CEREBRANT_SPAWN_EGG, VisceraBlocks.BRAIN_BLOCK),
                p("cerebrant.1", RED));
        space(3);
        group(p("cerebrant.2"));
        space(3);
        group(p("cerebrant.3", SOFT));

        entry("abyss");
        group(icons(AbyssEntities.GUTWYRM_SPAWN_EGG, GearItems.SINEW),
                p("gutwyrm.1", RED));
        space(3);
        group(p("gutwyrm.2"));
        space(3);
        group(p("gutwyrm.3", SOFT));
        space(4);
        group(icons(AbyssEntities.STONEBEARER_SPAWN_EGG, AbyssEntities.KIDNEY_STONE_ITEM),
                p("stonebearer.1", RED));
        space(3);
        group(p("stonebearer.2"));
        space(3);
        group(p("stonebearer.3", SOFT));

        entry("horrors");
        group(icons(HorrorEntities.AMALGAM_SPAWN_EGG, GearItems.BEATING_HEART),
                p("amalgam.1", RED));
        space(3);
        group(p("amalgam.2"));
        space(3);
        group(p("amalgam.4"));
        space(3);
        group(p("amalgam.5", GREEN));
        space(3);
        group(p("amalgam.3", SOFT));
        space(4);
        group(icons(HorrorEntities.SKINLESS_SPAWN_EGG),
                p("skinless.1", RED));
        space(3);
        group(p("skinless.2"));
        space(3);
        group(p("skinless.3", SOFT));
        space(3);
        group(p("skinless.4", RED));
        space(3);
        group(p("skinless.5"));
        space(3);
        group(p("skinless.6", GREEN));

        entry("taker");
        group(icons(ModItems.LANTERN_OF_HOPE), p("taker.1", RED));
        space(3);
        group(p("taker.2"));
        space(3);
        group(p("taker.3", GREEN));
        space(3);
        group(p("taker.4", SOFT));

        // ==================== The Old Ones ====================

        chapter("old_ones", OldOneItems.IRIDESCENT_GLOBE);
        entry("old_ones");
        group(icons(OldOneItems.IRIDESCENT_GLOBE), p("old_ones.1"));
        space(3);
        group(p("old_ones.2"));
        space(3);
        group(p("old_ones.3", SOFT));

        entry("silver_key");
        group(icons(OldOneItems.SILVER_KEY, ModItems.UNBLINKING_EYE, ModItems.ELDRITCH_EYE),
                p("silver_key.1"));
        space(3);
        group(p("silver_key.2"));
        space(3);
        group(p("silver_key.3", SOFT));
        entry("gatekeeper");
        group(icons(OldOneItems.SILVER_KEY, OldOneItems.KEY_OF_THE_GATE,
                OldOneItems.IRIDESCENT_GLOBE),
                p("gatekeeper.1", RED));
        space(3);
        group(p("gatekeeper.2"));
        space(3);
        group(p("gatekeeper.3", RED));
        space(3);
        group(p("gatekeeper.4"));
        space(3);
        group(p("gatekeeper.5", RED));
        space(3);
        group(p("gatekeeper.7"));
        space(3);
        group(p("gatekeeper.6", GREEN));
        space(3);
        group(p("gatekeeper.8", SOFT));

        entry("dreamer");
        group(icons(ModItems.HEART_OF_THE_MAW, DreamerItems.SLEEPING_PEARL,
                DreamerItems.LULLABY_SHELL),
                p("dreamer.1", RED));
        space(3);
        group(p("dreamer.2"));
        space(3);
        group(p("dreamer.3"));
        space(3);
        group(p("dreamer.11"));
        space(3);
        group(p("dreamer.4", GREEN));
        space(3);
        group(p("dreamer.5", RED));
        space(3);
        group(p("dreamer.6", GREEN));
        space(3);
        group(p("dreamer.7", RED));
        space(3);
        group(p("dreamer.8"));
        space(3);
        group(p("dreamer.9", RED));
        space(3);
        group(p("dreamer.10", GREEN));

        entry("sleeping_pearl");
        group(icons(DreamerItems.SLEEPING_PEARL), p("sleeping_pearl.1"));
        space(3);
        group(p("sleeping_pearl.2", SOFT));
        entry("lullaby_shell");
        group(icons(DreamerItems.LULLABY_SHELL), p("lullaby_shell.1"));
        space(3);
        group(p("lullaby_shell.2"));
        space(3);
        group(p("lullaby_shell.3", SOFT));

        entry("mother");
        group(icons(OuterItems.BLACK_GOAT_HORN, GearItems.BEATING_HEART,
                MotherItems.STILL_HEART, MotherItems.BROOD_SAC),
                p("mother.1", RED));
        space(3);
        group(p("mother.2"));
        space(3);
        group(p("mother.3", RED));
        space(3);
        group(p("mother.4", GREEN));
        space(3);
        group(p("mother.5", RED));
        space(3);
        group(p("mother.6"));
        space(3);
        group(p("mother.7"));
        space(3);
        group(p("mother.8", RED));
        space(3);
        group(p("mother.9"));
        space(3);
        group(p("mother.10", RED));
        space(3);
        group(p("mother.11", GREEN));

        entry("still_heart");
        group(icons(MotherItems.STILL_HEART), p("still_heart.1"));
        space(3);
        group(p("still_heart.2", SOFT));
        entry("brood_sac");
        group(icons(MotherItems.BROOD_SAC, MotherItems.BROODLING_SPAWN_EGG), p("brood_sac.1"));
        space(3);
        group(p("brood_sac.2", SOFT));

        // ==================== The Back of the Sky ====================
        //
        // Written only when the finale's items are registered; otherwise the
        // whole chapter is skipped.

        chapterWhen(finaleReady(), "back_of_the_sky",
                reg("binding:fallen_scale", Items.ENDER_EYE));
        // When finaleReady is false, chapterWhen has closed the previous chapter and set skipping,
        // so every entry, group and space of this chapter returns at once until chapter clears it.
        // The reg calls in the arguments still run, but their results are never used.
        entry("oldest");
        group(icons(OldOneItems.IRIDESCENT_GLOBE, DreamerItems.SLEEPING_PEARL,
                MotherItems.STILL_HEART),
                p("oldest.1"));
        space(3);
        group(p("oldest.2"));
        space(3);
        group(p("oldest.3", SOFT));

        entry("unwoken");
        // Each reg has a vanilla fallback, so the icons resolve to something even if these items
        // are not registered.
        group(icons(reg("binding:unwoken_acolyte_spawn_egg", Items.BELL),
                        reg("binding:unwoken_priest_spawn_egg", Items.LANTERN),
                        reg("binding:unwoken_bellwarden_spawn_egg", Items.BELL),
                        reg("binding:unwoken_mask", Items.CARVED_PUMPKIN)),
                p("unwoken.1"));
        space(3);
        group(p("unwoken.2"));
        space(3);
        group(p("unwoken.3"));
        entry("unwoken_well");
        group(icons(reg("binding:pilgrims_chart", Items.MAP), Items.BELL),
                p("unwoken_well.1"));
        space(3);
        group(p("unwoken_well.2"));
        space(3);
        group(p("unwoken_well.3"));
        entry("rite_open_eye");
        group(icons(reg("binding:great_bell", Items.BELL), OldOneItems.IRIDESCENT_GLOBE,
                        DreamerItems.SLEEPING_PEARL, MotherItems.STILL_HEART),
                p("rite_open_eye.1"));
        space(3);
        group(p("rite_open_eye.2"));
        space(3);
        group(p("rite_open_eye.3"));
        entry("unwoken_nights");
        group(icons(reg("binding:unwoken_bellwarden_spawn_egg", Items.BELL)),
                p("unwoken_nights.1"));
        space(3);
        group(p("unwoken_nights.2"));
        entry("dreamherd");
        group(icons(reg("binding:dreamherd_spawn_egg", Items.BELL),
                reg("binding:dreamherd_crook", Items.STICK)),
                p("dreamherd.1", RED));
        space(3);
        group(p("dreamherd.2"));
        space(3);
        group(p("dreamherd.3", RED));
        space(3);
        group(p("dreamherd.4", RED));
        space(3);
        group(p("dreamherd.5", GREEN));
        space(3);
        group(p("dreamherd.6", SOFT));
        space(3);
        group(p("dreamherd.7", GREEN));
        entry("carillon");
        group(icons(reg("binding:carillon_spawn_egg", Items.BELL),
                reg("binding:carillon_clapper", Items.BONE)),
                p("carillon.1"));
        space(3);
        group(p("carillon.2"));
        space(3);
        group(p("carillon.3", RED));
        space(3);
        group(p("carillon.4"));
        space(3);
        group(p("carillon.5"));
        entry("sleepless");
        group(icons(reg("binding:sleepless_spawn_egg", Items.BONE),
                reg("binding:pinned_eye", Items.ENDER_EYE)),
                p("sleepless.1", RED));
        space(3);
        group(p("sleepless.2"));
        space(3);
        group(p("sleepless.3"));
        space(3);
        group(p("sleepless.4", GREEN));
        space(3);
        group(p("sleepless.5", SOFT));
        space(3);
        group(p("sleepless.6"));
        entry("back_of_the_sky");
        group(icons(reg("binding:waylight", Items.LANTERN)), p("back_of_the_sky.1"));
        space(3);
        group(p("back_of_the_sky.2"));
        space(3);
        group(p("back_of_the_sky.3"));
        entry("whorl");
        group(icons(reg("binding:whorlstone_bricks", Items.CALCITE),
                        reg("binding:star_lamp", Items.SEA_LANTERN),
                        reg("binding:updraft_vent", Items.IRON_BARS)),
                p("whorl.1"));
        space(3);
        group(p("whorl.2"));
        space(3);
        group(p("whorl.3"));
        space(3);
        group(p("whorl.4"));
        entry("whorl_guardians");
        group(icons(reg("binding:sleepers_veil", Items.WHITE_STAINED_GLASS),
                        reg("binding:dreamherd_spawn_egg", Items.BONE),
                        reg("binding:carillon_spawn_egg", Items.BELL),
                        reg("binding:sleepless_spawn_egg", Items.BONE)),
                p("whorl_guardians.1"));
        space(3);
        group(p("whorl_guardians.2"));
        space(3);
        group(p("whorl_guardians.3", GREEN));
        space(3);
        group(p("whorl_guardians.4", SOFT));
        entry("threefold_door");
        group(icons(OldOneItems.IRIDESCENT_GLOBE, DreamerItems.SLEEPING_PEARL,
                MotherItems.STILL_HEART),
                p("threefold_door.1"));
        space(3);
        group(p("threefold_door.2"));
        entry("chanter");
        group(icons(reg("binding:chanter_spawn_egg", Items.BONE),
                reg("binding:wakebone", Items.BONE)),
                p("chanter.1"));
        space(3);
        group(p("chanter.2"));
        entry("welter");
        group(icons(reg("binding:welter_spawn_egg", Items.INK_SAC),
                reg("binding:froth", Items.GLASS_BOTTLE)),
                p("welter.1"));
        space(3);
        group(p("welter.2"));
        entry("starwretch");
        group(icons(reg("binding:starwretch_spawn_egg", Items.BLAZE_POWDER),
                reg("binding:star_ember", Items.GLOWSTONE_DUST)),
                p("starwretch.1"));
        space(3);
        group(p("starwretch.2"));
        entry("drowsy");
        group(icons(reg("binding:wakebone", Items.BONE)), p("drowsy.1"));
        space(3);
        group(p("drowsy.2"));
        entry("oldest_sleep");
        group(icons(reg("binding:pipe_keys", Items.NOTE_BLOCK)), p("oldest_sleep.1"));
        space(3);
        group(p("oldest_sleep.2"));
        space(3);
        group(p("oldest_sleep.3"));
        entry("oldest_breath");
        group(p("oldest_breath.1"));
        space(3);
        group(p("oldest_breath.2"));
        entry("oldest_reflexes");
        group(p("oldest_reflexes.1"));
        space(3);
        group(p("oldest_reflexes.2"));
        space(3);
        group(p("oldest_reflexes.3"));
        space(3);
        group(p("oldest_reflexes.4"));
        entry("oldest_waking");
        group(p("oldest_waking.1"));
        space(3);
        group(p("oldest_waking.2", RED));
        entry("oldest_round");
        group(icons(reg("binding:star_ember", Items.GLOWSTONE_DUST),
                reg("binding:updraft_vent", Items.IRON_BARS)),
                p("oldest_round.1"));
        space(3);
        group(p("oldest_round.2"));
        space(3);
        group(p("oldest_round.3"));
        space(3);
        group(p("oldest_round.4"));
        entry("oldest_strikes");
        group(p("oldest_strikes.1"));
        space(3);
        group(p("oldest_strikes.2"));
        space(3);
        group(p("oldest_strikes.3"));
        space(3);
        group(p("oldest_strikes.4"));
        entry("oldest_chanters");
        group(icons(reg("binding:chanter_spawn_egg", Items.NOTE_BLOCK),
                reg("binding:pipe_keys", Items.NOTE_BLOCK)),
                p("oldest_chanters.1"));
        space(3);
        group(p("oldest_chanters.2"));
        space(3);
        group(p("oldest_chanters.3"));
        entry("oldest_leaves");
        group(icons(reg("binding:fallen_scale", Items.ENDER_EYE),
                        reg("binding:firstdark", Items.OBSIDIAN),
                        reg("binding:held_breath", Items.GLASS_BOTTLE)),
                p("oldest_leaves.1"));
        space(3);
        group(p("oldest_leaves.2", SOFT));

        // chapter clears skipping, so this chapter is always written whether or not the one before
        // it was skipped.
        chapter("recognised", Items.ENDER_EYE);
        entry("recognised");
        group(icons(Items.ENDER_EYE), p("recognised.1"));
        space(3);
        group(p("recognised.2", RED));
        space(3);
        group(p("recognised.3", SOFT));
        entry("invasion_moment");
        group(icons(OldOneItems.IRIDESCENT_GLOBE, DreamerItems.SLEEPING_PEARL,
                MotherItems.STILL_HEART),
                p("invasion_moment.1"));
        space(3);
        group(p("invasion_moment.2", GREEN));
        space(3);
        group(p("invasion_moment.3", SOFT));
        entry("eye_in_the_earth");
        group(icons(ModItems.GAZER_SPAWN_EGG, EotBlocks.VOID_STONE_ITEM,
                ModItems.ICHORITE_SHARD),
                p("eye_in_the_earth.1", RED));
        space(3);
        group(p("eye_in_the_earth.2", GREEN));
        space(3);
        group(p("eye_in_the_earth.3"));
        entry("listening_pool");
        group(icons(ModItems.MIRE_STALKER_SPAWN_EGG, ModItems.STALKER_FEELER,
                ModItems.TENTACLE_MEAT),
                p("listening_pool.1", RED));
        space(3);
        group(p("listening_pool.2", GREEN));
        space(3);
        group(p("listening_pool.3"));
        entry("grafted_heart");
        group(icons(GearItems.BEATING_HEART, VisceraBlocks.FLESH, GearItems.LYMPH),
                p("grafted_heart.1", RED));
        space(3);
        group(p("grafted_heart.2", GREEN));
        space(3);
        group(p("grafted_heart.3"));

        // ==================== The Singing Star ====================

        skipUnless(finaleReady());
        // skipUnless leaves skipping set when the finale is not registered, so this entry is left
        // out of the recognised chapter; the next chapter call clears it again.
        entry("singing_star");
        group(icons(reg("binding:starwretch_spawn_egg", Items.AMETHYST_SHARD),
                reg("binding:unwoken_acolyte_spawn_egg", Items.BELL)),
                p("singing_star.1", RED));
        space(3);
        group(p("singing_star.2", GREEN));
        space(3);
        group(p("singing_star.3"));

        // ==================== The Cults ====================

        chapter("cults", CultEntities.WATCHFUL_PRIEST_SPAWN_EGG);
        entry("cults");
        group(icons(CultEntities.WATCHFUL_ACOLYTE_SPAWN_EGG,
                CultEntities.DROWNED_ACOLYTE_SPAWN_EGG,
                CultEntities.FLESH_WED_ACOLYTE_SPAWN_EGG),
                p("cults.1", RED));
        space(3);
        group(p("cults.2"));
        space(3);
        group(p("cults.3", SOFT));
        entry("watchful");
        group(icons(CultEntities.WATCHFUL_ACOLYTE_SPAWN_EGG,
                CultEntities.WATCHFUL_PRIEST_SPAWN_EGG),
                p("watchful.1"));
        space(3);
        group(p("watchful.2", RED));
        space(3);
        group(p("watchful.3", SOFT));
        entry("vigil");
        group(icons(reg("binding:vigil_spawn_egg", Items.ENDER_EYE),
                reg("binding:vigil_watch", Items.CLOCK)),
                p("vigil.1", RED));
        space(3);
        group(p("vigil.2"));
        space(3);
        group(p("vigil.3", GREEN));
        space(3);
        group(p("vigil.4"));
        space(3);
        group(p("vigil.5"));
        space(3);
        group(p("vigil.6", SOFT));
        space(3);
        group(p("vigil.7"));
        entry("drowned_choir");
        group(icons(CultEntities.DROWNED_ACOLYTE_SPAWN_EGG,
                CultEntities.DROWNED_PRIEST_SPAWN_EGG),
                p("drowned_choir.1"));
        space(3);
        group(p("drowned_choir.2", RED));
        space(3);
        group(p("drowned_choir.3", SOFT));
        entry("cantor");
        group(icons(reg("binding:cantor_spawn_egg", Items.PRISMARINE_SHARD),
                reg("binding:cantor_throat", Items.KELP)),
                p("cantor.1", RED));
        space(3);
        group(p("cantor.2"));
        space(3);
        group(p("cantor.3", RED));
        space(3);
        group(p("cantor.4"));
        space(3);
        group(p("cantor.5", RED));
        space(3);
        group(p("cantor.6", GREEN));
        space(3);
        group(p("cantor.7"));
        entry("flesh_wed");
        group(icons(CultEntities.FLESH_WED_ACOLYTE_SPAWN_EGG,
                CultEntities.FLESH_WED_PRIEST_SPAWN_EGG),
                p("flesh_wed.1"));
        space(3);
        group(p("flesh_wed.2", RED));
        space(3);
        group(p("flesh_wed.3", SOFT));
        entry("grafter");
        group(icons(reg("binding:grafter_spawn_egg", Items.BONE),
                reg("binding:grafter_needle", Items.BONE)),
                p("grafter.1", RED));
        space(3);
        group(p("grafter.2"));
        space(3);
        group(p("grafter.3"));
        space(3);
        group(p("grafter.4", GREEN));
        space(3);
        group(p("grafter.5", GREEN));
        space(3);
        group(p("grafter.6", SOFT));
        space(3);
        group(p("grafter.7"));
        entry("cult_camps");
        group(icons(CampBlocks.WATCHFUL_ALTAR_ITEM, CampBlocks.DROWNED_ALTAR_ITEM,
                CampBlocks.FLESH_WED_ALTAR_ITEM),
                p("cult_camps.1"));
        space(3);
        group(p("cult_camps.2", RED));
        space(3);
        group(p("cult_camps.3"));
        space(3);
        group(p("cult_camps.4", GREEN));
        entry("gazing_circle");
        group(icons(CampBlocks.WATCHFUL_ALTAR_ITEM, ModItems.WATCHING_EYE),
                p("gazing_circle.1"));
        space(3);
        group(p("gazing_circle.2", RED));
        entry("drowned_shrine");
        group(icons(CampBlocks.DROWNED_ALTAR_ITEM), p("drowned_shrine.1"));
        space(3);
        group(p("drowned_shrine.2", RED));
        entry("flesh_grove");
        group(icons(CampBlocks.FLESH_WED_ALTAR_ITEM), p("flesh_grove.1"));
        space(3);
        group(p("flesh_grove.2", RED));
        entry("cult_altars");
        group(icons(CampBlocks.WATCHFUL_ALTAR_ITEM, CampBlocks.DROWNED_ALTAR_ITEM,
                CampBlocks.FLESH_WED_ALTAR_ITEM),
                p("cult_altars.1"));
        space(3);
        group(p("cult_altars.2", SOFT));

        // ==================== The Open Eye ====================

        chapter("open_eye", OpenEyeItems.SKYLASH);
        entry("open_eye");
        group(icons(Items.ENDER_EYE, Items.CLOCK, Items.RED_BED),
                p("open_eye.1", RED));
        space(3);
        group(p("open_eye.2"));
        space(3);
        group(p("open_eye.3", SOFT));

        entry("open_eye_gaze");
        group(icons(Items.GLASS, Items.OAK_PLANKS), p("open_eye_gaze.1", RED));
        space(3);
        group(p("open_eye_gaze.2", GREEN));

        entry("open_eye_tears");
        group(icons(ModItems.GAZER_SPAWN_EGG, ModItems.MIRE_STALKER_SPAWN_EGG),
                p("open_eye_tears.1", RED));
        space(3);
        group(p("open_eye_tears.2", SOFT));

        entry("open_eye_march");
        group(icons(CultEntities.WATCHFUL_PRIEST_SPAWN_EGG,
                CultEntities.DROWNED_PRIEST_SPAWN_EGG,
                CultEntities.FLESH_WED_PRIEST_SPAWN_EGG,
                Items.BELL),
                p("open_eye_march.1", RED));
        space(3);
        group(p("open_eye_march.2", GREEN));

        entry("eyestruck");
        group(icons(Items.ZOMBIE_HEAD, Items.SKELETON_SKULL, Items.EXPERIENCE_BOTTLE),
                p("eyestruck.1", RED));
        space(3);
        group(p("eyestruck.2", GREEN));

        entry("skylash");
        // Five ingredients in one row take 70 pixels, and with the arrow and result box the recipe
        // is 102 pixels wide, inside the page.
        group(shapeless(OpenEyeItems.SEEKING_ARROW, 4,
                        Items.ARROW, Items.ARROW, Items.ARROW, Items.ARROW,
                        OpenEyeItems.SKYLASH));
        space(2);
        group(p("skylash.1"));
        space(3);
        group(p("skylash.2", GREEN));

        // ==================== The Relics ====================

        chapter("relics", RelicItems.EYELESS_CROWN);
        entry("relics");
        group(icons(RelicItems.GATEWALKER_SOLES, RelicItems.STARLESS_LOCKET,
                RelicItems.HEART_IN_A_JAR, RelicItems.EYELESS_CROWN,
                RelicItems.NECKLACE_OF_TEETH),
                p("relics.1"));
        space(3);
        group(p("relics.2", RED));
        space(3);
        group(p("relics.3", RED));
        space(3);
        group(p("relics.4", SOFT));

        entry("eyeless_crown");
        group(icons(RelicItems.EYELESS_CROWN), p("eyeless_crown.1"));
        space(3);
        group(p("eyeless_crown.2", RED));

        entry("gatewalker_soles");
        group(icons(RelicItems.GATEWALKER_SOLES), p("gatewalker_soles.1"));
        space(3);
        group(p("gatewalker_soles.2"));
        space(3);
        group(p("gatewalker_soles.3", RED));

        entry("starless_locket");
        group(icons(RelicItems.STARLESS_LOCKET), p("starless_locket.1"));
        space(3);
        group(p("starless_locket.2", RED));

        entry("eye_of_the_colossus");
        group(icons(RelicItems.EYE_OF_THE_COLOSSUS), p("eye_of_the_colossus.1"));
        space(3);
        group(p("eye_of_the_colossus.2", RED));

        entry("drowned_choker");
        group(icons(RelicItems.DROWNED_CHOKER), p("drowned_choker.1"));
        space(3);
        group(p("drowned_choker.2", RED));

        entry("coil_of_the_deep");
        group(icons(RelicItems.COIL_OF_THE_DEEP), p("coil_of_the_deep.1"));
        space(3);
        group(p("coil_of_the_deep.2", RED));

        entry("ring_of_the_mire");
        group(icons(RelicItems.RING_OF_THE_MIRE), p("ring_of_the_mire.1"));
        space(3);
        group(p("ring_of_the_mire.2", RED));

        entry("heart_in_a_jar");
        group(icons(RelicItems.HEART_IN_A_JAR), p("heart_in_a_jar.1"));

        entry("ribcage_harness");
        group(icons(RelicItems.RIBCAGE_HARNESS), p("ribcage_harness.1"));

        entry("necklace_of_teeth");
        group(icons(RelicItems.NECKLACE_OF_TEETH), p("necklace_of_teeth.1"));
        space(3);
        group(p("necklace_of_teeth.2", RED));

        entry("flayed_gloves");
        group(icons(RelicItems.FLAYED_GLOVES), p("flayed_gloves.1"));

        entry("cult_masks");
        group(icons(RelicItems.WATCHFUL_MASK, RelicItems.DROWNED_MASK, RelicItems.FLESH_WED_MASK),
                p("cult_masks.1"));
        space(3);
        group(p("cult_masks.2"));
        space(3);
        group(p("cult_masks.3", RED));

        entry("hangmans_ring");
        group(icons(RelicItems.HANGMANS_RING), p("hangmans_ring.1"));
        space(3);
        group(p("hangmans_ring.2", RED));

        entry("anglehound_fang");
        group(icons(RelicItems.FANG_OF_TINDALOS), p("anglehound_fang.1"));
        space(3);
        group(p("anglehound_fang.2", RED));

        // ==================== The Spoils ====================

        chapter("spoils", SpoilsItems.IRISGLASS_SHARD);
        entry("spoils");
        group(icons(SpoilsItems.IRISGLASS_SHARD, SpoilsItems.FATHOM_LENS, SpoilsItems.HEARTSTRING),
                p("spoils.1"));
        space(3);
        group(p("spoils.2"));
        space(3);
        group(icons(SpoilsItems.IRISGLASS_TEMPLATE, SpoilsItems.FATHOM_TEMPLATE,
                SpoilsItems.HEARTSTRING_TEMPLATE),
                p("spoils.3"));
        space(3);
        group(p("spoils.4"));
        space(3);
        group(p("spoils.5", SOFT));

        entry("irisglass_gear");
        group(icons(SpoilsItems.IRISGLASS_SHARD),
                p("irisglass_gear.1", GREEN));
        space(3);
        // wrapRow wraps each label to as many lines as it needs, and each row is at least 15
        // pixels tall.
        group(wrapRow(SpoilsItems.IRISGLASS_HELMET,     "codex.binding.irisglass_gear.helmet"),
                wrapRow(SpoilsItems.IRISGLASS_CHESTPLATE, "codex.binding.irisglass_gear.chestplate"),
                wrapRow(SpoilsItems.IRISGLASS_LEGGINGS,   "codex.binding.irisglass_gear.leggings"),
                wrapRow(SpoilsItems.IRISGLASS_BOOTS,      "codex.binding.irisglass_gear.boots"));
        space(2);
        group(p("irisglass_gear.2", GREEN));
        space(3);
        group(icons(SpoilsItems.SECOND_HAND), p("irisglass_gear.3"));
        space(3);
        group(icons(SpoilsItems.STOPPED_HOUR), p("irisglass_gear.4"));

        entry("fathom_gear");
        group(icons(SpoilsItems.FATHOM_LENS),
                p("fathom_gear.1", GREEN));
        space(3);
        group(wrapRow(SpoilsItems.FATHOM_HELMET,     "codex.binding.fathom_gear.helmet"),
                wrapRow(SpoilsItems.FATHOM_CHESTPLATE, "codex.binding.fathom_gear.chestplate"),
                wrapRow(SpoilsItems.FATHOM_LEGGINGS,   "codex.binding.fathom_gear.leggings"),
                wrapRow(SpoilsItems.FATHOM_BOOTS,      "codex.binding.fathom_gear.boots"));
        space(2);
        group(p("fathom_gear.2", GREEN));
        space(3);
        group(icons(SpoilsItems.UNDERTOW), p("fathom_gear.3"));
        space(3);
        group(icons(SpoilsItems.PLUMMET), p("fathom_gear.4"));

        entry("heartstring_gear");
        group(icons(SpoilsItems.HEARTSTRING),
                p("heartstring_gear.1", GREEN));
        space(3);
        group(wrapRow(SpoilsItems.HEARTSTRING_HELMET,     "codex.binding.heartstring_gear.helmet"),
                wrapRow(SpoilsItems.HEARTSTRING_CHESTPLATE, "codex.binding.heartstring_gear.chestplate"),
                wrapRow(SpoilsItems.HEARTSTRING_LEGGINGS,   "codex.binding.heartstring_gear.leggings"),
                wrapRow(SpoilsItems.HEARTSTRING_BOOTS,      "codex.binding.heartstring_gear.boots"));
        space(2);
        group(p("heartstring_gear.2", GREEN));
        space(3);
        group(icons(SpoilsItems.TITHE), p("heartstring_gear.3"));
        space(3);
        group(icons(SpoilsItems.HEARTSTRING_LASH), p("heartstring_gear.4"));

        entry("firstdark_gear");
        group(icons(reg("binding:firstdark", Items.ECHO_SHARD), SpoilsItems.FIRSTDARK_TEMPLATE),
                p("firstdark_gear.1", GREEN));
        space(3);
        group(wrapRow(SpoilsItems.FIRSTDARK_HELMET,     "codex.binding.firstdark_gear.helmet"),
                wrapRow(SpoilsItems.FIRSTDARK_CHESTPLATE, "codex.binding.firstdark_gear.chestplate"),
                wrapRow(SpoilsItems.FIRSTDARK_LEGGINGS,   "codex.binding.firstdark_gear.leggings"),
                wrapRow(SpoilsItems.FIRSTDARK_BOOTS,      "codex.binding.firstdark_gear.boots"));
        space(2);
        group(p("firstdark_gear.2", GREEN));
        space(3);
        group(p("firstdark_gear.3"));
        space(3);
        group(icons(SpoilsItems.SLUMBER), p("firstdark_gear.4"));
        space(2);
        group(p("firstdark_gear.slumber_split"));
        space(3);
        group(icons(SpoilsItems.STARCALLER), p("firstdark_gear.5"));
        space(2);
        group(p("firstdark_gear.starcaller_phases"));
        space(3);
        group(icons(SpoilsItems.LEVITY), p("firstdark_gear.6"));
        space(2);
        group(p("firstdark_gear.levity_leap"));
        space(3);
        group(icons(SpoilsItems.FIRSTDARK_TEMPLATE), p("firstdark_gear.7", SOFT));

        entry("ladder");
        // The ladder opens with its paragraph, a gap and the first heading in one group, then
        // gives each band of tiers a group of its own.
        group(p("ladder.1"), gap(3),
                p("ladder.overworld", HEAD),
                wrapRow(ModItems.SIGILITE_CHESTPLATE,  "codex.binding.ladder.sigilite"),
                wrapRow(ModItems.CLOUD_RESIN_CHESTPLATE, "codex.binding.ladder.cloud_resin"));
        space(3);
        group(p("ladder.realms", HEAD),
                wrapRow(ModItems.ICHORITE_CHESTPLATE,   "codex.binding.ladder.ichorite"),
                wrapRow(GearItems.CRUORITE_CHESTPLATE,    "codex.binding.ladder.cruorite"),
                wrapRow(ModItems.MAW_HIDE_CHESTPLATE,   "codex.binding.ladder.maw_hide"));
        space(3);
        group(p("ladder.old_ones", HEAD),
                wrapRow(SpoilsItems.IRISGLASS_CHESTPLATE,   "codex.binding.ladder.irisglass"),
                wrapRow(SpoilsItems.FATHOM_CHESTPLATE,      "codex.binding.ladder.fathom"),
                wrapRow(SpoilsItems.HEARTSTRING_CHESTPLATE, "codex.binding.ladder.heartstring"));
        space(3);
        group(p("ladder.last", HEAD),
                wrapRow(SpoilsItems.FIRSTDARK_CHESTPLATE, "codex.binding.ladder.firstdark"));

        // ==================== The Outer Gods ====================

        chapter("outer", OuterEntities.HOUND_SPAWN_EGG);
        entry("anglehound");
        group(icons(OuterEntities.HOUND_SPAWN_EGG, RelicItems.FANG_OF_TINDALOS,
                OuterItems.TINDALOS_DUST),
                p("anglehound.1"));
        space(3);
        group(p("anglehound.2", RED));
        space(3);
        group(p("anglehound.3", RED));
        space(3);
        group(p("anglehound.4", GREEN));
        space(3);
        group(p("anglehound.5", SOFT));

        entry("broodtree");
        group(icons(OuterEntities.YOUNG_SPAWN_EGG, OuterItems.BLACK_GOAT_HORN),
                p("broodtree.1"));
        space(3);
        group(p("broodtree.2", RED));
        space(3);
        group(p("broodtree.3", RED));
        space(3);
        group(p("broodtree.4", RED));
        space(3);
        group(p("broodtree.5", SOFT));

        entry("outer_leavings");
        group(icons(OuterItems.TINDALOS_DUST, OuterItems.BLACK_GOAT_HORN), p("outer_leavings.1"));

        // ==================== The Lost Servants ====================

        chapter("servant", ServantEntities.EYELING_SPAWN_EGG);
        entry("eyeling");
        group(icons(ServantEntities.EYELING_SPAWN_EGG), p("eyeling.1"));
        space(3);
        group(p("eyeling.2"));
        space(3);
        group(p("eyeling.3", GREEN));
        space(3);
        group(p("eyeling.4", SOFT));

        entry("voidwing");
        group(icons(ServantEntities.VOIDWING_SPAWN_EGG, Items.SADDLE, ServantItems.VOIDWING_WHISTLE),
                p("voidwing.1"));
        space(3);
        group(p("voidwing.2"));
        space(3);
        group(p("voidwing.3", GREEN));
        space(3);
        group(p("voidwing.4", SOFT));

        entry("voidwing_whistle");
        group(icons(ServantItems.VOIDWING_WHISTLE), p("voidwing_whistle.1"));
        space(3);
        group(p("voidwing_whistle.2", SOFT));

        // ==================== Anatomy ====================

        chapter("anatomy", CorpseItems.FLAYING_KNIFE);
        entry("flaying_knife");
        group(icons(CorpseItems.FLAYING_KNIFE, CorpseItems.CORPSE_ITEM),
                p("flaying_knife.1", RED));
        space(2);
        group(recipe(CorpseItems.FLAYING_KNIFE, 1, null, null, GearItems.CRUORITE,
                null, GearItems.SINEW, null, GearItems.MARROWBONE, null, null));
        space(2);
        group(p("flaying_knife.2"));
        space(3);
        group(p("flaying_knife.3", SOFT));

        entry("corpses");
        group(icons(CorpseItems.CORPSE_ITEM, CorpseItems.HOLLOW_CORPSE, CorpseItems.BRAIN),
                p("corpses.1", RED));
        space(3);
        group(p("corpses.2"));
        space(3);
        group(p("corpses.3", SOFT));
        space(2);
        group(p("corpses.4", SOFT));

        entry("anatomy_table");
        group(icons(AnatomyTableBlocks.ANATOMY_TABLE_ITEM), p("anatomy_table.1", RED));
        space(2);
        group(recipe(AnatomyTableBlocks.ANATOMY_TABLE_ITEM, 1,
                GearItems.SINEW, GearItems.CRUORITE, GearItems.SINEW,
                VisceraBlocks.FLESH, VisceraBlocks.FLESH, VisceraBlocks.FLESH,
                GearItems.MARROWBONE, null, GearItems.MARROWBONE));
        space(2);
        group(p("anatomy_table.2"));
        space(3);
        group(p("anatomy_table.3"));
        space(3);
        group(p("anatomy_table.4", SOFT));
        space(3);
        group(p("anatomy_table.5", GREEN));
        space(3);
        group(p("anatomy_table.6", SOFT));

        entry("anatomy_tiers");
        group(p("anatomy_tiers.0", RED));
        space(3);
        group(legend(VisceraBlocks.FLESH, 9), anatomyDiagram(1));
        space(2);
        group(p("anatomy_tiers.1", SOFT));
        space(3);
        group(icons(VisceraBlocks.LUNG_BLOCK, VisceraBlocks.LIVER_BLOCK,
                        VisceraBlocks.KIDNEY_BLOCK, VisceraBlocks.INTESTINE_BLOCK),
                anatomyDiagram(2));
        space(2);
        group(p("anatomy_tiers.2", SOFT));
        space(3);
        group(legend(VisceraBlocks.BONE_MASS_BRICKS, 16),
                legend(VisceraBlocks.ARTERY, 8), anatomyDiagram(3));
        space(2);
        group(p("anatomy_tiers.3", SOFT));
        space(3);
        group(legend(VisceraBlocks.EYE_CLUSTER, 4),
                legend(VisceraBlocks.HEART_BLOCK, 4), anatomyDiagram(4));
        space(2);
        group(p("anatomy_tiers.4", SOFT));
        space(3);
        group(p("anatomy_tiers.5", GREEN));

        // ==================== Wearing the Corpse ====================

        entry("wearing");
        // No chapter call comes before this entry, so the wearing entries continue the anatomy
        // chapter and appear in its contents.
        group(icons(CorpseItems.HOLLOW_CORPSE), p("wearing.1", RED));
        space(3);
        group(p("wearing.2"));
        space(3);
        group(p("wearing.3", HEAD));
        space(3);
        group(p("wearing.4"));
        space(3);
        group(p("wearing.5", SOFT));
        space(3);
        group(p("wearing.6", SOFT));

        entry("kin");
        group(p("kin.1", GREEN));
        space(3);
        group(p("kin.2"));
        space(3);
        group(p("kin.3", RED));
        space(3);
        group(p("kin.4", SOFT));

        entry("powers");
        group(icons(Items.BLAZE_POWDER, Items.COBWEB, Items.ENDER_PEARL, Items.TNT),
                p("powers.1", RED));
        space(3);
        group(p("powers.2"));
        space(3);
        group(p("powers.3", SOFT));
        space(3);
        group(p("powers.4"));
        space(3);
        group(p("powers.5", SOFT));
        space(3);
        group(p("powers.6", GREEN));
        space(3);
        group(p("powers.7", SOFT));

        entry("notable_powers");
        group(p("notable_powers.1"));
        space(2);
        group(p("notable_powers.2"));
        space(2);
        group(p("notable_powers.3"));
        space(2);
        group(p("notable_powers.4", RED));
        space(2);
        group(p("notable_powers.5", GREEN));
        space(2);
        group(p("notable_powers.6", SOFT));

        entry("deep_skins");
        group(icons(DeepKinEntities.LANTERNJAW_SPAWN_EGG, DeepKinEntities.SINKER_SPAWN_EGG,
                DeepKinEntities.KEENER_SPAWN_EGG), p("deep_skins.1"));
        space(2);
        group(p("deep_skins.2"));
        space(2);
        group(p("deep_skins.3"));
        space(2);
        group(p("deep_skins.4", GREEN));

        entry("end_skins");
        group(icons(VoidkinEntities.HOURMANTIS_SPAWN_EGG, VoidkinEntities.VOIDKITE_SPAWN_EGG,
                VoidkinEntities.PENDULUM_SPAWN_EGG), p("end_skins.1"));
        space(2);
        group(p("end_skins.2"));
        space(2);
        group(p("end_skins.3"));
        space(2);
        group(p("end_skins.4", GREEN));

        entry("called_skins");
        group(icons(OuterEntities.HOUND_SPAWN_EGG, ServantEntities.VOIDWING_SPAWN_EGG),
                p("called_skins.1"));
        space(2);
        group(p("called_skins.2"));
        space(2);
        group(p("called_skins.3", SOFT));

        entry("cult_skins");
        group(icons(CultEntities.WATCHFUL_PRIEST_SPAWN_EGG,
                CultEntities.DROWNED_PRIEST_SPAWN_EGG,
                CultEntities.FLESH_WED_PRIEST_SPAWN_EGG),
                p("cult_skins.1", GREEN));
        space(2);
        group(p("cult_skins.2"));
        space(2);
        group(p("cult_skins.3"));
        space(2);
        group(p("cult_skins.4", SOFT));

        entry("sky_skins");
        group(icons(reg("binding:chanter_spawn_egg", Items.GOAT_HORN),
                        reg("binding:welter_spawn_egg", Items.INK_SAC),
                        reg("binding:starwretch_spawn_egg", Items.NETHER_STAR)),
                p("sky_skins.1"));
        space(2);
        group(p("sky_skins.2"));
        space(2);
        group(p("sky_skins.3"));
        space(2);
        group(p("sky_skins.4", GREEN));

        entry("unwoken_skins");
        group(icons(reg("binding:unwoken_acolyte_spawn_egg", Items.BELL),
                        reg("binding:unwoken_priest_spawn_egg", Items.LANTERN),
                        reg("binding:unwoken_bellwarden_spawn_egg", Items.BELL)),
                p("unwoken_skins.1", GREEN));
        space(2);
        group(p("unwoken_skins.2"));
        space(2);
        group(p("unwoken_skins.3"));
        space(2);
        group(p("unwoken_skins.4"));

        entry("passives");
        group(p("passives.1", GREEN));
        space(2);
        group(p("passives.2"));
        space(2);
        group(p("passives.3"));
        space(2);
        group(p("passives.4"));
        space(2);
        group(p("passives.5"));
        space(2);
        group(p("passives.6"));
        space(2);
        group(p("passives.7"));
        space(2);
        group(p("passives.8", SOFT));
        space(2);
        group(p("passives.9", RED));

        entry("brains");
        group(icons(CorpseItems.BRAIN), p("brains.1", RED));
        space(3);
        group(p("brains.2"));
        space(3);
        group(p("brains.3", SOFT));

        entry("thralls");
        group(icons(CorpseItems.BRAIN, Items.VILLAGER_SPAWN_EGG),
                p("thralls.1", RED));
        space(3);
        group(p("thralls.2"));
        space(3);
        group(p("thralls.3"));
        space(3);
        group(p("thralls.4", GREEN));
        space(3);
        group(p("thralls.5", SOFT));

        entry("minds");
        group(p("minds.1", GREEN));
        space(2);
        group(p("minds.2"));
        space(2);
        group(p("minds.3"));
        space(2);
        group(p("minds.4"));
        space(2);
        group(p("minds.5", SOFT));

        entry("orders");
        group(p("orders.1"));
        space(2);
        group(p("orders.2"));
        space(2);
        group(p("orders.3", RED));
        space(2);
        group(p("orders.4"));
        space(2);
        group(p("orders.5", GREEN));
        space(2);
        group(p("orders.6", SOFT));

        entry("command_staff");
        group(icons(ThrallItems.COMMAND_STAFF), p("command_staff.1", RED));
        space(2);
        group(recipe(ThrallItems.COMMAND_STAFF, 1, null, CorpseItems.BRAIN, null,
                GearItems.SINEW, GearItems.MARROWBONE, GearItems.SINEW,
                null, GearItems.MARROWBONE, null));
        space(2);
        group(p("command_staff.2"));
        space(3);
        group(p("command_staff.3"));
        space(3);
        group(p("command_staff.4", RED));
        space(3);
        group(p("command_staff.5"));
        space(3);
        group(p("command_staff.6", SOFT));

        entry("shedding");
        group(icons(CorpseItems.HOLLOW_CORPSE, Items.FLINT_AND_STEEL),
                p("shedding.1", RED));
        space(3);
        group(p("shedding.2"));
        space(3);
        group(p("shedding.3", GREEN));
        space(3);
        group(p("shedding.4", SOFT));

        chapter("blood", ModItems.SYRINGE_DAGGER);
        entry("ichorite_gear");
        group(icons(ModItems.ICHORITE_SWORD, ModItems.ICHORITE_PICKAXE,
                        ModItems.ICHORITE_AXE, ModItems.ICHORITE_SHOVEL,
                        ModItems.ICHORITE_HOE),
                p("ichorite_gear.1", RED));
        space(2);
        group(p("ichorite_gear.2"));
        space(3);
        group(row(ModItems.ICHORITE_HELMET,     "codex.binding.ichorite_gear.helmet"),
                row(ModItems.ICHORITE_CHESTPLATE, "codex.binding.ichorite_gear.chestplate"),
                row(ModItems.ICHORITE_LEGGINGS,   "codex.binding.ichorite_gear.leggings"),
                row(ModItems.ICHORITE_BOOTS,      "codex.binding.ichorite_gear.boots"));
        space(2);
        group(p("ichorite_gear.3", RED));

        entry("severing");
        group(p("severing.1", RED));
        space(3);
        group(p("severing.2"));
        space(2);
        group(p("severing.3", SOFT));

        entry("cleaver");
        group(recipe(ModItems.MAW_CLEAVER, 1,
                ModItems.MAW_FANG, ModItems.MAW_FANG, ModItems.MAW_FANG,
                ModItems.MAW_FANG, ModItems.MAW_HIDE, null,
                null, Items.BONE, null));
        space(2);
        group(p("cleaver.1", RED));
        space(3);
        group(p("cleaver.2"));
        space(3);
        group(icons(CorpseItems.FLAYING_KNIFE), p("cleaver.3", SOFT));

        entry("dagger");
        group(recipe(ModItems.SYRINGE_DAGGER, 1,
                null, null, ModItems.SIGILITE,
                ModItems.ICHORITE_SHARD, ModItems.SIGILITE, null,
                Items.GLASS_BOTTLE, ModItems.ICHORITE_SHARD, null));
        space(2);
        group(p("dagger.1"));
        space(3);
        group(icons(ModItems.BLOOD_VIAL, ModItems.BLOOD_BUCKET), p("dagger.2", SOFT));

        entry("organs");
        group(icons(ModItems.EYE, ModItems.LUNG, ModItems.HEART, ModItems.LIVER, ModItems.KIDNEY),
                p("organs.1"));
        space(3);
        group(p("organs.2", SOFT));

        // ==================== Food ====================

        chapter("food", ModItems.CLOUDBERRY_TART);
        entry("food_sky");
        // Each food line is its own group, so a long list of foods can break between items.
        group(food(ModItems.CLOUDBERRY, "cloudberry"));
        group(food(ModItems.CLOUDBERRY_TART, "cloudberry_tart"));
        space(2);
        group(shapeless(ModItems.CLOUDBERRY_TART, 1,
                ModItems.CLOUDBERRY, ModItems.CLOUDBERRY, Items.SUGAR, Items.EGG, Items.WHEAT));

        entry("food_blood");
        group(food(ModItems.RAW_BLOOD_SAUSAGE, "raw_blood_sausage"));
        group(food(ModItems.BLOOD_SAUSAGE, "blood_sausage"));
        space(2);
        group(shapeless(ModItems.RAW_BLOOD_SAUSAGE, 2, ModItems.BLOOD_VIAL, Items.PORKCHOP));
        space(2);
        group(p("food.cook", SOFT));

        entry("food_deep");
        group(food(ModItems.TENTACLE_MEAT, "tentacle_meat"));
        group(food(ModItems.GRILLED_TENTACLE, "grilled_tentacle"));
        group(food(ModItems.ICHOR_JELLY, "ichor_jelly"));
        group(food(ModItems.SPROUT_STEW, "sprout_stew"));
        space(2);
        group(shapeless(ModItems.ICHOR_JELLY, 2,
                ModItems.ICHOR_VIAL, Items.SUGAR, Items.SLIME_BALL));
        space(2);
        group(shapeless(ModItems.SPROUT_STEW, 1,
                Items.BOWL, ModItems.TENTACLE_SPROUT, ModItems.TENTACLE_SPROUT, Items.BROWN_MUSHROOM));

        entry("food_viscera");
        group(food(GearItems.RAW_OFFAL, "raw_offal"));
        group(food(GearItems.GRILLED_OFFAL, "grilled_offal"));
        group(food(GearItems.MARROW_BROTH, "marrow_broth"));
        group(food(GearItems.PICKLED_EYE, "pickled_eye"));
        group(food(GearItems.BEATING_HEART, "beating_heart"));
        group(food(GearItems.LYMPH, "lymph"));
        space(2);
        group(shapeless(GearItems.MARROW_BROTH, 1,
                GearItems.MARROWBONE, GearItems.MARROWBONE, Items.BOWL));
        space(2);
        group(shapeless(GearItems.PICKLED_EYE, 1,
                GearItems.BILE_SAC, Items.SPIDER_EYE));

        // ==================== Building ====================

        chapter("building", ModItems.CHISELED_DEEPSTONE_BRICKS);
        entry("stone");
        group(icons(ModItems.DEEPSTONE_STAIRS, ModItems.DEEPSTONE_SLAB,
                ModItems.DEEPSTONE_WALL, ModItems.CHISELED_DEEPSTONE_BRICKS),
                icons(ModItems.DEEPSTONE_BRICK_STAIRS, ModItems.DEEPSTONE_BRICK_SLAB,
                ModItems.DEEPSTONE_BRICK_WALL),
                icons(ModItems.ABYSSAL_TILE_STAIRS, ModItems.ABYSSAL_TILE_SLAB));
        group(p("stone.1"));

        entry("lights");
        group(recipe(ModItems.SIGIL_LAMP, 1,
                null, Items.IRON_INGOT, null,
                Items.GLASS, ModItems.SIGILITE, Items.GLASS,
                null, Items.IRON_INGOT, null));
        space(2);
        group(recipe(ModItems.ICHOR_LANTERN, 1,
                Items.IRON_NUGGET, Items.IRON_NUGGET, Items.IRON_NUGGET,
                Items.IRON_NUGGET, ModItems.ICHOR_VIAL, Items.IRON_NUGGET,
                Items.IRON_NUGGET, Items.IRON_NUGGET, Items.IRON_NUGGET));

        // The last chapter is not closed by another chapter call, so this call is what spreads its
        // contents over extra pages when needed.
        endChapter();
    }

    // ==================== Chapters ====================

    /** Starts a chapter when it is shown; otherwise closes the current one and skips what follows. */
    private void chapterWhen(boolean shown, String id, ItemLike icon) {
        // endChapter runs before skipping is set, so the chapter before the hidden one still gets
        // its contents split, and cur becomes null.
        if (shown) chapter(id, icon);
        else { endChapter(); skipping = true; }
    }

    /** Skips the entries that follow, up to the next chapter, unless shown. */
    private void skipUnless(boolean shown) {
        // Leaves skipping unchanged when shown, so it never undoes an earlier skip; only chapter
        // clears it.
        if (!shown) skipping = true;
    }

    /**
     * Looks an item up by id, so the book can name items that may not be
     * registered; falls back to the given item when it is missing.
     */
    private static ItemLike reg(String id, ItemLike fallback) {
        // tryParse returns null for a malformed id, which also leads to the fallback.
        ResourceLocation key = ResourceLocation.tryParse(id);
        // containsKey is checked first, so a missing id resolves to the fallback rather than to
        // the item registry's default entry.
        return key != null && BuiltInRegistries.ITEM.containsKey(key)
                ? BuiltInRegistries.ITEM.get(key) : fallback;
    }

    private static boolean finaleReady() {
        // The finale counts as present when this one item id is registered; both the
        // back_of_the_sky chapter and the singing_star entry test it.
        return BuiltInRegistries.ITEM.containsKey(
                ResourceLocation.fromNamespaceAndPath("binding", "fallen_scale"));
    }

    private void chapter(String id, ItemLike icon) {
        // Cleared first, so a skip started in the previous chapter ends here.
        skipping = false;
        // Closes the previous chapter, splitting its contents if they overflow, before cur is
        // replaced.
        endChapter();
        cur = new Chapter(id, new ItemStack(icon));
        chapters.add(cur);
        page = new ArrayList<>();
        cur.pages.add(page);
        // Page 0 of every chapter holds the centred bold title, the summary, and the contents
        // element that lists the entries added later.
        page.add(new TextElement(Component.translatable("codex.binding.ch." + id)
                .withStyle(s -> s.withBold(true)), HEAD, true));
        page.add(gap(2));
        page.add(new TextElement(Component.translatable("codex.binding.ch." + id + ".summary"),
                SOFT, true));
        page.add(gap(4));
        // The contents element keeps a reference to the chapter, so it lists entries that are
        // added after it is created.
        page.add(new ContentsElement(cur));
        // A null page makes the first entry open a new page, so every chapter's entries start on
        // page index 1, the right-hand page of the first spread.
        page = null;
        used = 0;
    }

    /** Close the chapter, and put its contents on pages of their own if they have run over. */
    private void endChapter() {
        // A null cur, as after a skipped chapter or a second endChapter call, leaves nothing to
        // split.
        if (cur != null) splitContents(cur);
        cur = null;
        page = null;
    }

    /**
     * When a chapter's contents do not fit on its first page, the rest of the
     * list goes on extra pages inserted right after it, and every entry's page
     * number moves up by the pages added.
     */
    private void splitContents(Chapter chapter) {
        // When this runs, page 0 is the only page holding a contents element.
        List<Element> first = chapter.pages.get(0);
        int above = 0;
        // above is the height of everything on page 0 except the contents list; for a one-line
        // title, a three-line summary and the two gaps that is 10 + 2 + 28 + 4 = 44.
        for (Element e : first) if (!(e instanceof ContentsElement)) above += e.height(font);
        // Contents rows are 11 pixels tall.
        int fits = Math.max(1, (PAGE_H - above - 2) / 11);
        // With above at 44, fits is (150 - 44 - 2) / 11 = 9, where the 2 is the contents element's
        // own bottom margin; at least one entry always stays on the first page.
        int total = chapter.entries.size();
        // A chapter whose entries all fit on the first page is left unchanged.
        if (total <= fits) return;

        // The first page keeps what fits; the rest go 13 to a page.
        for (Element e : first) if (e instanceof ContentsElement c) c.to = fits;
        // Thirteen rows take 13 * 11 + 2 = 145 pixels, inside the 150-pixel page.
        int per = Math.max(1, 13);
        int added = 0;
        // With 20 entries and 9 on the first page, one extra page takes entries 9 to 19; each new
        // page goes straight after the one before it, so the pages stay in order ahead of the
        // entry pages.
        for (int from = fits; from < total; from += per) {
            ContentsElement rest = new ContentsElement(chapter);
            rest.from = from;
            rest.to = Math.min(total, from + per);
            List<Element> more = new ArrayList<>();
            more.add(rest);
            // Inserting at 1 + added pushes every entry page one place further back.
            chapter.pages.add(1 + added, more);
            added++;
        }
        final int shift = added;
        // entryPages were recorded before these pages existed, so each index is raised by the
        // number inserted; with two pages added, an entry recorded on page 3 now starts on page 5.
        chapter.entryPages.replaceAll(p -> p + shift);
    }

    private void entry(String id) {
        // Returns before the title is written or recorded, so a skipped entry never appears in the
        // contents.
        if (skipping) return;
        entryTitled(Component.translatable("codex.binding." + id + ".title"));
    }

    /**
     * Writes an entry heading: on the current page if there is room for it
     * and some text after, otherwise on a fresh page.
     */
    private void entryTitled(MutableComponent title) {
        // 36 pixels leaves room for the 7-pixel gap, a one-line heading and some following text;
        // with less room, or no page yet, the entry starts on a fresh page.
        if (page != null && used + 36 <= PAGE_H) add(gap(7));
        else newPage();

        // entries and entryPages are appended together, so index i in one matches index i in the
        // other; the page recorded is the current last page, which breakPage may later move to the
        // next page.
        cur.entries.add(title);
        cur.entryPages.add(cur.pages.size() - 1);

        // withStyle changes title itself, so the component kept in entries also turns bold and
        // underlined; ContentsElement turns both off again on its own copy.
        TextElement heading = new TextElement(title.withStyle(s -> s.withBold(true).withUnderlined(true)), HEAD);
        // The heading is put on the page directly rather than through add, so add never cuts it or
        // moves it on its own.
        page.add(heading);
        used += heading.height(font);
        lastHeading = heading;
        // The gap goes through add and ends up as the last element after the heading, which is the
        // pattern breakPage looks for.
        add(gap(2));
    }

    private void newPage() {
        // Appended to cur's pages, so the page being filled is always the chapter's last one.
        page = new ArrayList<>();
        cur.pages.add(page);
        used = 0;
    }

    private void group(Element... elements) {
        if (skipping) return;
        // The total height decides whether the group as a whole moves to the next page.
        int h = 0;
        for (Element e : elements) h += e.height(font);
        // The page turns only when the group would overflow, the whole group would fit on an empty
        // page, and the current page already holds something: used 120 plus a 40-pixel group gives
        // 160, so the page turns. A group taller than a page flows through add and is cut there
        // instead.
        if (used + h > PAGE_H && h <= PAGE_H && used > 0) breakPage();
        // Each element still goes through add, which can cut a paragraph if the group overflows
        // again after a carried heading.
        for (Element e : elements) add(e);
    }

    private void space(int h) {
        if (skipping) return;
        add(gap(h));
    }

    /** Turn the page, carrying a bare heading over so it is never left alone at the bottom. */
    private void breakPage() {
        List<Element> carry = new ArrayList<>();
        int n = page.size();
        // A heading counts as bare when it and its gap are the last two elements on the page,
        // meaning nothing of its entry has been written after it.
        boolean carrying = n >= 2 && page.get(n - 2) == lastHeading && page.get(n - 1) instanceof GapElement;
        if (carrying) {
            // Removing index n - 2 twice takes the heading and then the gap that slid into its
            // place, keeping their order in carry.
            carry.add(page.remove(n - 2));
            carry.add(page.remove(n - 2));
        }
        // If the heading was all the page held, the emptied page is reused instead of leaving a
        // blank one behind.
        if (page.isEmpty()) used = 0;
        else newPage();
        // The entry whose heading moved is always the last one recorded, so its page index is
        // updated to the page the heading now starts.
        if (carrying) cur.entryPages.set(cur.entryPages.size() - 1, cur.pages.size() - 1);
        for (Element c : carry) {
            page.add(c);
            // used is rebuilt from the carried elements: 10 for a one-line heading and 2 for its
            // gap.
            used += c.height(font);
        }
    }

    private void add(Element e) {
        int h = e.height(font);
        // A gap at the top of a page is dropped, so no page starts with blank space.
        if (e instanceof GapElement && used == 0) return;

        if (used + h <= PAGE_H) {
            page.add(e);
            used += h;
            return;
        }
        // A gap that does not fit is discarded rather than pushed to the next page.
        if (e instanceof GapElement) return;

        // Cut the text when at least three lines fit here and at least two go on.
        if (e instanceof TextElement text) {
            // fit is the number of 9-pixel lines that still fit, after a one-pixel margin: with
            // used at 110, fit is (150 - 110 - 1) / 9 = 4, so a seven-line paragraph puts four
            // lines here and three on the next page.
            int lines = text.lineCount(font);
            int fit = (PAGE_H - used - 1) / 9;
            // A cut needs at least three lines here and two after it, so neither piece is a stray
            // line.
            if (fit >= 3 && lines - fit >= 2) {
                page.add(text.slice(0, fit));
                // newPage is used here rather than breakPage, because the heading above now has
                // text after it and must stay where it is.
                newPage();
                // The remainder goes through add again, so a very long paragraph may be cut more
                // than once.
                add(text.slice(fit, lines));
                return;
            }
        }
        // Otherwise the whole element goes to the next page, taking a bare heading with it.
        breakPage();
        // Text that does not fit even the fresh page is cut at whatever fits, at least one line,
        // and the rest continues on further pages; a twenty-line paragraph on an empty page puts
        // sixteen lines here.
        if (e instanceof TextElement splitText && used + h > PAGE_H) {
            int lines = splitText.lineCount(font);
            int fit = (PAGE_H - used - 1) / 9;
            if (fit >= 1 && fit < lines) {
                page.add(splitText.slice(0, fit));
                newPage();
                add(splitText.slice(fit, lines));
                return;
            }
        }
        // Anything else is placed whole, even when it is taller than the room left.
        page.add(e);
        used += h;
    }

    private Chapter current() {
        // Valid only after buildChapters has filled chapters and goTo has clamped the index.
        return chapters.get(chapter);
    }

    private void goTo(int chapterIndex, int spreadIndex) {
        // Both indices are clamped, so -1 becomes 0 and a spread past the end becomes the last
        // one; the chapter is clamped first because the spread range depends on it.
        chapter = Math.max(0, Math.min(chapters.size() - 1, chapterIndex));
        spread = Math.max(0, Math.min(current().spreads() - 1, spreadIndex));
        lastChapter = chapter;
        lastSpread = spread;
        // Called after every move, so the arrows hide at the first and last spread of the whole
        // book.
        updateButtons();
    }

    /** Turn one spread either way, carrying on into a neighbouring chapter. */
    private void turn(int delta) {
        int s = spread + delta;
        if (s < 0) {
            // Going back from the first spread lands on the last spread of the previous chapter;
            // at the first chapter nothing happens.
            if (chapter > 0) goTo(chapter - 1, chapters.get(chapter - 1).spreads() - 1);
        } else if (s >= current().spreads()) {
            // Going forward past the last spread opens the next chapter at its start; at the last
            // chapter nothing happens.
            if (chapter < chapters.size() - 1) goTo(chapter + 1, 0);
        } else {
            goTo(chapter, s);
        }
    }

    private void updateButtons() {
        // Returns quietly while the buttons do not exist yet.
        if (back == null) return;
        // Back shows everywhere except the very first spread of the book, forward everywhere
        // except the very last.
        back.visible = chapter > 0 || spread > 0;
        forward.visible = chapter < chapters.size() - 1 || spread < current().spreads() - 1;
    }

    @Override
    protected void init() {
        // The chapters must exist before the scale is worked out, because stagger depends on how
        // many tabs there are.
        buildChapters();

        // Fit the book, with its tabs sticking out on both sides, inside the window.
        float fit = Math.min((height - 8) / (float) BOOK_H,
                (width - 8) / (float) (BOOK_W + 2 * (TAB_W_OPEN + stagger() - TAB_TUCK)));
        // Prefer quarter steps so the pixels stay even.
        scale = Math.max(0.5f, Math.min(2.0f, (float) Math.floor(fit * 4) / 4f));
        // With a window of 480 by 270 GUI pixels and staggered tabs, the width needed is 300 + 2 *
        // (28 + 16 - 4) = 380, so fit is min(262 / 190, 472 / 380), about 1.24, which rounds down
        // to the quarter step 1.0.
        if (scale > fit) scale = Math.max(0.5f, fit);

        // Centred horizontally; centred vertically too, but never closer than two pixels to the
        // top.
        bookX = (int) ((width - BOOK_W * scale) / 2f);
        bookY = (int) Math.max(2, (height - BOOK_H * scale) / 2f);

        // The page arrows in the bottom corners of the book.
        back = new PageButton(15, 166, false, b -> turn(-1), true);
        // Both buttons are placed in book pixels near the bottom corners and are reached through
        // mouseClicked with book coordinates, not through the widget list.
        forward = new PageButton(262, 166, true, b -> turn(1), true);

        // Reopens at the chapter and spread left last time, clamped to the new layout.
        goTo(lastChapter, lastSpread);
    }

    private double toBookX(double x) {
        // Turns a GUI position into book pixels: with bookX 90 and scale 1.5, GUI x 240 becomes
        // (240 - 90) / 1.5 = 100.
        return (x - bookX) / scale;
    }

    private double toBookY(double y) {
        return (y - bookY) / scale;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Every hit test below works in book pixels.
        double bx = toBookX(mouseX);
        double by = toBookY(mouseY);

        // Only the left button turns pages, follows tabs or follows links.
        if (button == 0) {
            // The buttons are checked before the tabs and links, and only while visible.
            if (back.visible && back.mouseClicked(bx, by, button)) return true;
            if (forward.visible && forward.mouseClicked(bx, by, button)) return true;

            int tab = tabAt(bx, by);
            if (tab >= 0) {
                // A tab always opens its chapter at the first spread.
                goTo(tab, 0);
                playPageSound();
                return true;
            }

            // Contents links and diagram layer arrows, as laid out last frame.
            for (Hotspot h : hotspots) {
                // Hotspots use half-open bounds, and the first match in drawing order wins.
                if (bx >= h.x0 && bx < h.x1 && by >= h.y0 && by < h.y1) {
                    h.action.run();
                    playPageSound();
                    return true;
                }
            }
        }
        // Other buttons, and left clicks that hit nothing, go to Screen's own handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void playPageSound() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN || keyCode == GLFW.GLFW_KEY_RIGHT) {
            turn(1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_LEFT) {
            turn(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            // Up and down move by whole chapters; goTo clamps, so at either end the book stays
            // put.
            goTo(chapter + 1, 0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            goTo(chapter - 1, 0);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            goTo(chapter, 0);
            return true;
        }
        // Other keys, Escape among them, go to Screen.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up turns back; any other value of scrollY, zero included, turns forward.
        turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the codex is open.
        return false;
    }

    // ==================== The tabs ====================

    /*
     * The chapter tabs run down both sides of the book, half on each. When
     * there are too many to fit at full spacing they close up, and every other
     * tab is drawn longer so they stay easy to tell apart.
     */

    /** The tab under a point in book coordinates, or -1; short tabs are checked first. */
    private int tabAt(double bx, double by) {
        // Pass 0 tests the short tabs and pass 1 the long ones; long tabs are drawn beneath short
        // ones, so where they overlap the short tab on top wins.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < chapters.size(); i++) {
                if (longTab(i) != (pass == 1)) continue;
                int[] r = tabRect(i);
                // Every tab is TAB_H tall, and the width in r[2] already includes the open and
                // stagger extras.
                if (bx >= r[0] && bx < r[0] + r[2] && by >= r[1] && by < r[1] + TAB_H) return i;
            }
        }
        return -1;
    }

    /** One step to the next tab down: {@link #TAB_STEP} where they all fit, closer when they do not. */
    private int tabStep() {
        int n = perSide();
        if (n <= 1) return TAB_STEP;
        // span is the room for the tops of the tabs below the first: 190 - 2 * 10 - 22 = 148.
        int span = BOOK_H - 2 * TAB_Y - TAB_H;
        // With 25 chapters there are 13 on the left, so the step is min(24, 148 / 12) = 12 and the
        // tabs stagger.
        return Math.min(TAB_STEP, span / (n - 1));
    }

    /** How many tabs share a side: the chapters, split the way they are drawn. */
    private int perSide() {
        // The left side takes the extra tab when the count is odd: 25 chapters give 13 on the left
        // and 12 on the right.
        return Math.max(1, (chapters.size() + 1) / 2);
    }

    /** Shunt every other tab outward once there are too many of them to have room. */
    private int stagger() {
        // Staggering follows from the step alone, starting as soon as the tabs are packed closer
        // than TAB_STEP.
        return tabStep() < TAB_STEP ? TAB_STAGGER : 0;
    }

    private boolean longTab(int i) {
        // k is the tab's place on its own side, so on each side the tabs alternate starting with a
        // short one.
        int k = i < perSide() ? i : i - perSide();
        return stagger() > 0 && k % 2 == 1;
    }

    /** {x, y, width} for a tab, by its overall index through the chapters. */
    private int[] tabRect(int i) {
        // The first perSide chapters go down the left, the rest down the right.
        boolean left = i < perSide();
        int k = left ? i : i - perSide();
        // Width grows by four for the open chapter and by the stagger for long tabs, so a long
        // open tab is 28 + 16 = 44 pixels.
        int w = (i == chapter ? TAB_W_OPEN : TAB_W) + (longTab(i) ? stagger() : 0);
        int y = TAB_Y + k * tabStep();
        // Left tabs end four pixels inside the cover's left edge and right tabs start four pixels
        // inside its right edge, so four pixels of each are hidden by the book drawn over them.
        return left
                ? new int[] {4 - w, y, w}
                : new int[] {BOOK_W - 4, y, w};
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        // Mouse position in book pixels, floored so elements can compare it with whole-pixel
        // bounds.
        int mx = (int) Math.floor(toBookX(mouseX));
        int my = (int) Math.floor(toBookY(mouseY));
        // Hover state and hotspots are rebuilt from scratch by this frame's drawing.
        hoveredStack = null;
        hoveredTip = null;
        hotspots.clear();

        // Everything until popPose is drawn in book pixels.
        g.pose().pushPose();
        g.pose().translate(bookX, bookY, 0);
        g.pose().scale(scale, scale, 1.0f);

        /* The tabs jut out past the cover, so they go down first, long ones beneath short ones. */
        for (int pass = 0; pass < 2; pass++)
        for (int i = 0; i < chapters.size(); i++) {
            // Pass 0 draws the long tabs and pass 1 the short ones over them.
            boolean isLong = longTab(i);
            if (isLong != (pass == 0)) continue;
            int[] r = tabRect(i);
            boolean open = i == chapter;
            boolean left = i < perSide();
            // The u offset picks the texture column for side and state; for example a short open
            // tab on the left is read from u 24, v 192.
            int u = isLong
                    ? (left ? 0 : 84) + (open ? 40 : 0)
                    : (left ? 0 : 52) + (open ? 24 : 0);
            // The width read from the texture is the tab's full width, so a wider open or long tab
            // reads a wider strip.
            g.blit(BOOK, r[0], r[1], u, isLong ? 214 : 192, r[2], TAB_H, TEX_W, TEX_H);
        }

        // The cover is drawn after the tabs so it hides their inner ends.
        g.blit(BOOK, 0, 0, 0, 0, BOOK_W, BOOK_H, TEX_W, TEX_H);

        /* The chapter icons, centred on the outer end of each tab. */
        int hoveredTab = tabAt(mx, my);
        // hoveredTab was found with the same short-before-long order used for clicks.
        for (int i = 0; i < chapters.size(); i++) {
            int[] r = tabRect(i);
            boolean left = i < perSide();
            // outer is the visible length of a tab without its stagger, and the icon is centred in
            // it at the tab's outer end; a closed tab gives outer 20, so the 16-pixel icon sits 2
            // pixels in.
            int outer = (i == chapter ? TAB_W_OPEN : TAB_W) - 4;
            int ix = left
                    ? r[0] + (outer - 16) / 2
                    : r[0] + r[2] - outer + (outer - 16) / 2;
            // The mouse is passed as -1000 so tab icons never set hoveredStack; a hovered tab
            // shows its chapter name instead.
            drawItem(g, chapters.get(i).icon, ix, r[1] + 3, 16, -1000, -1000);
            if (hoveredTab == i) {
                hoveredTip = List.of(Component.translatable("codex.binding.ch." + chapters.get(i).id));
            }
        }

        /* The two pages. */
        Chapter ch = current();
        // side 0 is the left page.
        for (int side = 0; side < 2; side++) {
            int index = spread * 2 + side;
            // The last spread of a chapter with an odd page count has no right page.
            if (index >= ch.pages.size()) continue;

            int x = side == 0 ? LEFT_X : RIGHT_X;
            int y = PAGE_Y;
            for (Element e : ch.pages.get(index)) {
                e.render(g, font, x, y, PAGE_W, mx, my);
                // Each element is placed below the last by its own height, the same heights the
                // layout used, so pages appear as they were packed.
                y += e.height(font);
            }

            // The page number, centred under the page.
            String num = String.valueOf(index + 1);
            // Page numbers count from 1, while pages are indexed from 0.
            int nx = side == 0 ? LEFT_X + PAGE_W / 2 - font.width(num) / 2
                    : RIGHT_X + PAGE_W / 2 - font.width(num) / 2;
            g.drawString(font, num, nx, 169, 0xFF8A7A6A, false);
        }

        // The buttons get the book-pixel mouse, matching the pose they are drawn in.
        back.render(g, mx, my, partialTick);
        forward.render(g, mx, my, partialTick);

        g.pose().popPose();

        // Tooltips are drawn after the pose is popped, at the real mouse position and unscaled; an
        // item tooltip takes precedence.
        if (hoveredStack != null) {
            g.renderTooltip(font, hoveredStack, mouseX, mouseY);
        } else if (hoveredTip != null) {
            g.renderComponentTooltip(font, hoveredTip, mouseX, mouseY);
        }
    }

    private void hotspot(int x0, int y0, int x1, int y1, Runnable action) {
        // Bounds are in book pixels, and mouseClicked treats the right and bottom edges as
        // outside.
        hotspots.add(new Hotspot(x0, y0, x1, y1, action));
    }

    /** Draw an item in book coordinates, remembering it if the mouse is on it. */
    private void drawItem(GuiGraphics g, ItemStack stack, int x, int y, int size, int mouseX, int mouseY) {
        // Empty stacks draw nothing and cannot be hovered, which is how empty recipe cells stay
        // blank.
        if (stack.isEmpty()) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Items render at 16 pixels, so the scale is size / 16; a 12-pixel cell scales by 0.75.
        float s = size / 16f;
        g.pose().scale(s, s, 1.0f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();

        if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
            hoveredStack = stack;
        }
    }

    // ==================== Elements ====================

    private static Element p(String key) {
        // Paragraph keys are written without the codex.binding. prefix, which p adds.
        return p(key, INK);
    }
    private static Element p(String key, int color) {
        // The same full key is passed to SpoilsText.args, which supplies the format arguments for
        // the translation.
        return new TextElement(
                Component.translatable("codex.binding." + key, SpoilsText.args("codex.binding." + key)),
                color);
    }
    private static Element gap(int height) {
        return new GapElement(height);
    }
    private Element icons(ItemLike... items) {
        return new IconRowElement(items);
    }
    /**
     * row keeps its label on one line; row and wrapRow take full translation keys, while food
     * takes only the part after codex.binding.food.
     */
    private Element row(ItemLike item, String key) {
        return new ItemLineElement(new ItemStack(item), Component.translatable(key));
    }
    /**
     * Like p, wrapRow passes SpoilsText.args for its key, and its label wraps.
     */
    private Element wrapRow(ItemLike item, String key) {
        return new ItemLineElement(new ItemStack(item),
                Component.translatable(key, SpoilsText.args(key)), true);
    }
    private Element food(ItemLike item, String key) {
        return new ItemLineElement(new ItemStack(item),
                Component.translatable("codex.binding.food." + key), true);
    }
    // The anatomy table's structure for a tier, with the table itself at the centre.
    private Element anatomyDiagram(int tier) {
        // Anatomy tiers 1 and 2 use a 3 by 3 plan, tier 3 a 5 by 5, and tier 4 and above a 7 by 7.
        return new DiagramElement(tier >= 4 ? 7 : tier == 3 ? 5 : 3, offset -> {
            // The centre of layer 0 is the table itself; other cells come from AnatomyStructure,
            // and a null block is drawn as an empty cell.
            if (offset.equals(BlockPos.ZERO)) return new ItemStack(AnatomyTableBlocks.ANATOMY_TABLE_ITEM.get());
            Block block = AnatomyStructure.blockAt(offset, tier);
            return block == null ? ItemStack.EMPTY : new ItemStack(block);
        });
    }
    // The heart stage, with its own layer names.
    private Element heartStageDiagram() {
        // A null title means the layer label is always shown, even when there is only one layer.
        return new DiagramElement(9, HeartStage::diagramAt, null, "codex.binding.heart_stage.layer.");
    }
    private Element circleDiagram(int tier) {
        // The circle's coloured name replaces the layer label when the circle has only one layer.
        return new DiagramElement(13, offset -> RitualCircle.diagramAt(offset, tier),
                RitualCircle.name(tier).withStyle(s -> s.withBold(true)).withColor(dark(RitualCircle.colour(tier))));
    }
    private Element legend(ItemLike item, int count) {
        // The label is the count, an x and the item's name, such as 9x followed by the rune
        // stone's name.
        return new ItemLineElement(new ItemStack(item),
                Component.literal(count + "x ").append(new ItemStack(item).getHoverName()));
    }
    /**
     * The varargs array may hold nulls for empty cells.
     */
    private Element recipe(ItemLike result, int count, @Nullable ItemLike... grid) {
        return new RecipeElement(result, count, grid, false);
    }
    private Element shapeless(ItemLike result, int count, ItemLike... ingredients) {
        return new RecipeElement(result, count, ingredients, true);
    }

    /** Darkens an RGB colour to 60% so it reads on the parchment. */
    private static int dark(int rgb) {
        // Each channel is scaled by 6 / 10 with integer division and the alpha byte is dropped:
        // 0xFF8040 becomes 0x994C26, since 255 gives 153, 128 gives 76 and 64 gives 38.
        int r = ((rgb >> 16) & 0xFF) * 6 / 10;
        int g = ((rgb >> 8) & 0xFF) * 6 / 10;
        int b = (rgb & 0xFF) * 6 / 10;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Pages, entries and entryPages are filled only by the layout methods, with entries and
     * entryPages running in parallel.
     */
    private static final class Chapter {
        final String id;
        final ItemStack icon;
        /** Each page is a list of elements. */
        final List<List<Element>> pages = new ArrayList<>();
        /** Entry titles, and the page each started on. */
        final List<Component> entries = new ArrayList<>();
        final List<Integer> entryPages = new ArrayList<>();

        Chapter(String id, ItemStack icon) {
            this.id = id;
            this.icon = icon;
        }

        int spreads() {
            // Two pages per spread, rounded up, and never fewer than one: five pages give three
            // spreads.
            return Math.max(1, (pages.size() + 1) / 2);
        }
    }

    /**
     * A clickable rectangle in book pixels and the action to run on a click.
     */
    private record Hotspot(int x0, int y0, int x1, int y1, Runnable action) {}

    /**
     * height must match what render draws, since the layout packs pages by height and render steps
     * down the page by the same value.
     */
    private interface Element {
        int height(Font font);
        void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY);
    }

    /**
     * Draws nothing; only its height matters.
     */
    private record GapElement(int h) implements Element {
        @Override public int height(Font font) { return h; }
        @Override public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
        }
    }

    /**
     * A paragraph, or a run of its lines: a slice shares the wrapped lines of
     * the whole paragraph and draws only lines {@code from} up to {@code to}.
     * The lines are wrapped at first use and kept.
     */
    private static final class TextElement implements Element {
        private final Component text;
        private final int color;
        private final boolean centered;
        /**
         * Wrapped lines, filled on first use and shared by every slice of the same paragraph.
         */
        @Nullable private List<FormattedCharSequence> lines;
        /**
         * The slice's line range within the wrapped lines; a to of -1 means up to the last line.
         */
        private final int from, to;

        TextElement(Component text, int color) {
            this(text, color, false);
        }

        TextElement(Component text, int color, boolean centered) {
            this(text, color, centered, null, 0, -1);
        }

        private TextElement(Component text, int color, boolean centered,
                            @Nullable List<FormattedCharSequence> lines, int from, int to) {
            this.text = text;
            this.color = color;
            this.centered = centered;
            this.lines = lines;
            this.from = from;
            this.to = to;
        }

        private List<FormattedCharSequence> lines(Font font) {
            // Always wrapped to PAGE_W, the width the layout counts with; render is called with
            // the same width.
            if (lines == null) lines = font.split(text, PAGE_W);
            return lines;
        }

        int lineCount(Font font) {
            return (to < 0 ? lines(font).size() : to) - from;
        }

        /** The {@code a}th line up to, but not including, the {@code b}th, relative to this slice. */
        TextElement slice(int a, int b) {
            return new TextElement(text, color, centered, lines, from + a, from + b);
        }

        @Override
        public int height(Font font) {
            // Nine pixels a line plus one below, so a three-line paragraph is 28 pixels.
            return lineCount(font) * 9 + 1;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            List<FormattedCharSequence> all = lines(font);
            int ly = y;
            for (int i = from; i < (to < 0 ? all.size() : to); i++) {
                FormattedCharSequence line = all.get(i);
                // Centring is used for the chapter title and summary on each chapter's first page.
                int lx = centered ? x + (width - font.width(line)) / 2 : x;
                g.drawString(font, line, lx, ly, color, false);
                ly += 9;
            }
        }
    }

    /**
     * One chapter's contents, one line per entry and the number of the page
     * it starts on pushed to the right of it; each line links to its page.
     */
    private final class ContentsElement implements Element {
        private final Chapter chapter;
        /** This page's share of the entries: a long chapter carries the rest on. */
        int from = 0;
        /**
         * to starts unbounded, so a single contents element lists every entry; splitContents
         * lowers it.
         */
        int to = Integer.MAX_VALUE;

        ContentsElement(Chapter chapter) {
            this.chapter = chapter;
        }

        private int end() {
            return Math.min(to, chapter.entries.size());
        }

        @Override
        public int height(Font font) {
            // Eleven pixels a row plus two, the same arithmetic splitContents uses to decide how
            // many rows fit.
            return (end() - from) * 11 + 2;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            for (int i = from; i < end(); i++) {
                int ly = y + (i - from) * 11;
                int target = chapter.entryPages.get(i);
                String num = String.valueOf(target + 1);

                // The hover band starts a pixel above the text and is eleven pixels high, the same
                // rectangle as the hotspot below.
                boolean hover = mouseX >= x && mouseX < x + width && mouseY >= ly - 1 && mouseY < ly + 10;

                // The stored title is bold and underlined from entryTitled, so the copy turns bold
                // off and shows the underline only while hovered.
                MutableComponent label = Component.literal("\u2022 ").append(
                        chapter.entries.get(i).copy()
                                .withStyle(s -> s.withBold(false).withUnderlined(hover)));
                // The label is cut to leave the page number's width plus six pixels free on the
                // right.
                g.drawString(font, Language.getInstance().getVisualOrder(
                                font.substrByWidth(label, width - font.width(num) - 6)),
                        x, ly, hover ? LINK : INK, false);

                // A dotted line to lead the eye across to the page number.
                int end = x + width - font.width(num);
                // The dots start three pixels after the drawn label and stop three pixels short of
                // the number, one every three pixels.
                int dx = x + font.width(font.substrByWidth(label, width - font.width(num) - 6).getString()) + 3;
                for (; dx < end - 3; dx += 3) g.fill(dx, ly + 7, dx + 1, ly + 8, 0x60504050);
                g.drawString(font, num, end, ly, SOFT, false);

                // Page target sits on spread target / 2; for target 5, shown as page 6, that is
                // spread 2.
                final int spreadIndex = target / 2;
                // The link uses the screen's current chapter, which is this element's chapter,
                // since only the current chapter's pages are drawn.
                hotspot(x, ly - 1, x + width, ly + 10,
                        () -> goTo(BindingCodexScreen.this.chapter, spreadIndex));
            }
        }
    }

    private final class IconRowElement implements Element {
        private final List<ItemStack> stacks = new ArrayList<>();

        IconRowElement(ItemLike... items) {
            for (ItemLike item : items) stacks.add(new ItemStack(item));
        }

        @Override
        public int height(Font font) {
            // Fixed at 19 pixels: a 16-pixel icon with a pixel above and two below.
            return 19;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            // Icons are 20 pixels apart, so three icons span 56 pixels and start 33 pixels in on a
            // 122-pixel page.
            int total = stacks.size() * 20 - 4;
            int sx = x + (width - total) / 2;
            for (int i = 0; i < stacks.size(); i++) {
                drawItem(g, stacks.get(i), sx + i * 20, y + 1, 16, mouseX, mouseY);
            }
        }
    }

    private final class ItemLineElement implements Element {
        private final ItemStack stack;
        private final Component label;
        private final boolean wrap;

        ItemLineElement(ItemStack stack, Component label) {
            this(stack, label, false);
        }

        ItemLineElement(ItemStack stack, Component label, boolean wrap) {
            this.stack = stack;
            this.label = label;
            this.wrap = wrap;
        }

        @Override
        public int height(Font font) {
            // A wrapped row is nine pixels a line plus three, never less than 15; a single-line
            // row is 13. The label wraps at PAGE_W - 16, the width left beside the 12-pixel icon.
            return wrap ? Math.max(15, font.split(label, PAGE_W - 16).size() * 9 + 3) : 13;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            drawItem(g, stack, x, y, 12, mouseX, mouseY);
            if (!wrap) {
                // getString drops the label's styling, and the label is cut to fit beside the
                // icon.
                g.drawString(font, font.plainSubstrByWidth(label.getString(), width - 16),
                        x + 16, y + 2, 0xFF303030, false);
                return;
            }
            int ly = y + 1;
            for (FormattedCharSequence line : font.split(label, width - 16)) {
                g.drawString(font, line, x + 16, ly, 0xFF303030, false);
                ly += 9;
            }
        }
    }

    private final class BindingElement implements Element {
        private final Binding binding;

        BindingElement(Binding binding) {
            this.binding = binding;
        }

        @Override
        public int height(Font font) {
            return 10;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            // Ink by kind, in order of precedence: crowned, then flesh, then eldritch, then
            // ordinary, each with a curse shade and a blessing shade.
            int color = binding.crowned()  ? (binding.curse() ? 0xFF9A4A0A : GOLD_INK)
                    : binding.flesh()    ? (binding.curse() ? 0xFF8A0E1E : 0xFFB8323E)
                    : binding.eldritch() ? (binding.curse() ? GREEN : 0xFF2E8B57)
                    : binding.curse()    ? 0xFFA01818 : 0xFF6A1FA0;
            boolean hover = mouseX >= x && mouseX < x + width && mouseY >= y - 1 && mouseY < y + 9;

            // Levels or duration first, measured on their own, so the name can
            // never paint over them.
            String levels = binding.maxLevel() > 1 ? "I-III" : binding.durationText();
            // Any binding with more than one level shows I-III, and single-level ones show their
            // duration text instead. The name's width leaves 10 pixels for the sign, the levels'
            // width and four more.
            g.drawString(font, binding.curse() ? "- " : "+ ", x, y, color, false);
            Component name = binding.name().withStyle(s -> s.withUnderlined(hover));
            g.drawString(font, Language.getInstance().getVisualOrder(
                            font.substrByWidth(name, width - 10 - font.width(levels) - 4)),
                x + 8, y, color, false);
            // The levels are right-aligned to the page edge.
            g.drawString(font, levels, x + width - font.width(levels), y, SOFT, false);

            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(binding.name().withStyle(binding.textColor(), ChatFormatting.BOLD));
                tip.add(binding.typeName().append(" \u00b7 ").append(TableTier.fullName(binding.tier()))
                        .withStyle(ChatFormatting.DARK_GRAY));
                tip.add(binding.description().withStyle(ChatFormatting.GRAY));
                // One tooltip line for each level from II up to maxLevel; a single-level binding
                // adds none.
                for (int l = 2; l <= binding.maxLevel(); l++) {
                    tip.add(Component.literal(Binding.numeral(l) + ": ")
                            .withStyle(binding.crowned() ? ChatFormatting.GOLD : ChatFormatting.DARK_GREEN)
                            .append(binding.levelDescription(l).withStyle(ChatFormatting.GRAY)));
                }
                // wrapTip keeps long descriptions within 200 pixels.
                hoveredTip = wrapTip(tip);
            }
        }
    }

    /**
     * A binding from a tier the player does not know yet: shown only as a
     * seal and runes, with a hint naming the tier that reveals it.
     */
    private final class SealedBindingElement implements Element {
        private final Binding binding;

        SealedBindingElement(Binding binding) {
            this.binding = binding;
        }

        @Override
        public int height(Font font) {
            return 10;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            boolean hover = mouseX >= x && mouseX < x + width && mouseY >= y - 1 && mouseY < y + 9;
            // The seal is drawn a pixel up and left of the row, nine pixels square, and the runes
            // start ten pixels in.
            Sealed.seal(g, x - 1, y - 1, 9);
            g.drawString(font, Sealed.runes(binding), x + 10, y,
                    hover ? 0xFF6A5A7A : 0xFF8A809A, false);
            g.drawString(font, "?", x + width - font.width("?"), y, SOFT, false);

            // The tooltip names the tier whose knowledge would reveal this binding.
            if (hover) {
                hoveredTip = wrapTip(List.of(
                        Component.translatable("gui.binding.binding_table.unknown")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD),
                        TableTier.fullName(binding.tier())
                                .withStyle(s -> s.withColor(TableTier.color(binding.tier()))),
                        Component.translatable("gui.binding.binding_table.unknown_hint",
                                TableTier.numeral(binding.tier())).withStyle(ChatFormatting.DARK_GRAY)));
            }
        }
    }

    /**
     * One eldritch enchantment: its name, its levels at the right, the gift
     * it gives, and what it costs to have.
     */
    private final class EnchantmentElement implements Element {
        /**
         * Name and gift inks for this element; the price is drawn in RED.
         */
        private static final int NAME_INK = 0xFF6A2A9A;
        private static final int GIFT_INK = 0xFF203C80;
        private final Eldritch eldritch;

        EnchantmentElement(Eldritch eldritch) {
            this.eldritch = eldritch;
        }

        /**
         * Gift and price are shown at level 1 and wrapped again on every call, including the
         * height call made from render.
         */
        private List<FormattedCharSequence> gift(Font font) {
            return font.split(eldritch.giftText(1), PAGE_W);
        }

        private List<FormattedCharSequence> price(Font font) {
            return font.split(eldritch.priceText(1), PAGE_W);
        }

        @Override
        public int height(Font font) {
            // A ten-pixel name line plus nine pixels per wrapped line of gift and price.
            return 10 + (gift(font).size() + price(font).size()) * 9;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            // The hover area covers the whole block, from the name down to the last price line.
            boolean hover = mouseX >= x && mouseX < x + width && mouseY >= y - 1 && mouseY < y + height(font) - 1;

            // The levels first, measured on their own, so the name can never
            // paint over them.
            String levels = EldritchCodex.levels(eldritch);
            // The name is cut so it stops four pixels before the levels.
            Component name = eldritch.plainName().withStyle(s -> s.withBold(true).withUnderlined(hover));
            g.drawString(font, Language.getInstance().getVisualOrder(
                            font.substrByWidth(name, width - font.width(levels) - 4)),
                    x, y, NAME_INK, false);
            g.drawString(font, levels, x + width - font.width(levels), y, SOFT, false);

            int ly = y + 10;
            for (FormattedCharSequence line : gift(font)) {
                g.drawString(font, line, x, ly, GIFT_INK, false);
                ly += 9;
            }
            for (FormattedCharSequence line : price(font)) {
                g.drawString(font, line, x, ly, RED, false);
                ly += 9;
            }
            if (hover) hoveredTip = wrapTip(EldritchCodex.tooltip(eldritch));
        }
    }

    /** Wraps tooltip lines at 200 pixels so long tooltips stay on screen. */
    private List<Component> wrapTip(List<Component> lines) {
        List<Component> out = new ArrayList<>();
        for (Component line : lines) {
            // Each line is cut at 200 pixels with its own styles kept.
            for (FormattedText part : font.getSplitter().splitLines(line, 200, Style.EMPTY)) {
                MutableComponent c = Component.empty();
                // visit hands over each styled run of the part, and returning empty keeps it going
                // to the end; each run is rebuilt as a literal with its style.
                part.visit((style, text) -> {
                    c.append(Component.literal(text).withStyle(style));
                    return Optional.empty();
                }, Style.EMPTY);
                out.add(c);
            }
        }
        return out;
    }

    /** A crafting recipe drawn on the page: the grid, an arrow, and the result. */
    private final class RecipeElement implements Element {
        private final ItemStack result;
        private final ItemStack[] grid;
        private final boolean shapeless;

        RecipeElement(ItemLike result, int count, ItemLike[] items, boolean shapeless) {
            // The count is stored on the result stack and read back for the name suffix and the
            // corner number.
            this.result = new ItemStack(result, count);
            this.shapeless = shapeless;
            this.grid = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) {
                // Null cells become the empty stack, which drawItem skips.
                grid[i] = items[i] == null ? ItemStack.EMPTY : new ItemStack(items[i]);
            }
        }

        @Override
        public int height(Font font) {
            // Ten for the name line plus one spare, on top of 42 for a three-row grid or 14 for a
            // single row: 53 or 25 pixels.
            return (shapeless ? 14 : 42) + 11;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            g.drawString(font, font.plainSubstrByWidth(result.getHoverName().getString()
                    + (result.getCount() > 1 ? " x" + result.getCount() : ""), width),
                    x, y, HEAD, false);
            int gy = y + 10;
            // A shapeless recipe lays every ingredient in one row; a shaped one is always three by
            // three.
            int cols = shapeless ? grid.length : 3;
            int rows = shapeless ? 1 : 3;
            for (int i = 0; i < grid.length; i++) {
                // Cells are 14 pixels apart, each with a 13-pixel tinted square and the 12-pixel
                // item one pixel in.
                int cx = x + (i % cols) * 14;
                int cy = gy + (i / cols) * 14;
                g.fill(cx, cy, cx + 13, cy + 13, 0x30503040);
                drawItem(g, grid[i], cx + 1, cy + 1, 12, mouseX, mouseY);
            }
            // For a shaped recipe the arrow sits at x + 46 and the result box spans x + 56 to x +
            // 74. A row of n ingredients puts the arrow at n * 14 + 4, so six ingredients reach
            // 116 pixels, inside the page.
            int arrowX = x + cols * 14 + 4;
            // midY centres the arrow on the grid: gy + 17 for three rows, gy + 3 for one.
            int midY = gy + rows * 7 - 4;
            g.drawString(font, "\u2192", arrowX, midY, 0xFF505050, false);
            g.fill(arrowX + 10, midY - 5, arrowX + 28, midY + 13, 0x405B2A86);
            drawItem(g, result, arrowX + 11, midY - 4, 16, mouseX, mouseY);
            if (result.getCount() > 1) {
                // Above the item, or its model covers the number.
                g.pose().pushPose();
                g.pose().translate(0, 0, 200);
                g.drawString(font, String.valueOf(result.getCount()),
                        arrowX + 28 - font.width(String.valueOf(result.getCount())), midY + 5, 0xFFFFFFFF, true);
                g.pose().popPose();
            }
        }
    }

    /** Every sigil with its name, two to a row, as a legend. */
    private final class SigilLegendElement implements Element {
        /**
         * Rows are 15 pixels apart.
         */
        private static final int ROW = 15;

        @Override
        public int height(Font font) {
            // Fixed height: six rows of 15 plus one, room for twelve sigils; it does not grow with
            // Sigil.values().
            return 91;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            int colW = width / 2;
            for (Sigil sigil : Sigil.values()) {
                // Even ordinals go in the left column and odd ones in the right.
                int sx = x + (sigil.ordinal() % 2) * colW;
                int sy = y + (sigil.ordinal() / 2) * ROW;
                g.fill(sx, sy, sx + 14, sy + 14, 0x20000000);
                // The whole 16-pixel sigil texture is shrunk to 14 pixels.
                g.blit(sigil.texture(), sx, sy, 14, 14, 0, 0, 16, 16, 16, 16);
                g.drawString(font, font.plainSubstrByWidth(sigil.displayName().getString(), colW - 18),
                        sx + 17, sy + 3, 0xFF6A1010, false);
            }
        }
    }

    /**
     * The ritual ring at a glance: the altar at the centre of a 7x7 grid, the
     * eight numbered spots around it, and north marked above.
     */
    private final class RingDiagramElement implements Element {
        /**
         * Cell size in pixels; the grid is 7 cells wide, 70 pixels.
         */
        private static final int C = 10;

        @Override
        public int height(Font font) {
            // 70 for the grid plus 10 for the N above it and 2 below.
            return 7 * C + 12;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            // Centred on the page: on a 122-pixel page the grid starts 26 pixels in.
            int ox = x + (width - 7 * C) / 2;
            int oy = y + 10;
            // N sits over the centre column, so north is the top of the plan.
            g.drawString(font, "N", ox + 3 * C + (C - font.width("N")) / 2, y, HEAD, false);
            for (int dz = -3; dz <= 3; dz++) for (int dx = -3; dx <= 3; dx++) {
                int px = ox + (dx + 3) * C;
                int py = oy + (dz + 3) * C;
                // Checkerboard: cells whose dx + dz is even are darker, since dx + dz & 1 is read
                // as (dx + dz) & 1.
                g.fill(px, py, px + C - 1, py + C - 1, (dx + dz & 1) == 0 ? 0x22000000 : 0x14000000);
            }
            drawItem(g, new ItemStack(ModItems.RITUAL_ALTAR.get()), ox + 3 * C, oy + 3 * C, C - 1, mouseX, mouseY);
            // Only the first eight offsets are drawn, numbered from 1; each must lie within three
            // blocks of the altar on x and z, or it lands outside the grid.
            for (int i = 0; i < 8; i++) {
                BlockPos spot = RitualRing.OFFSETS[i];
                int px = ox + (spot.getX() + 3) * C;
                int py = oy + (spot.getZ() + 3) * C;
                g.fill(px, py, px + C - 1, py + C - 1, 0xFF8A1414);
                String n = String.valueOf(i + 1);
                g.drawString(font, n, px + (C - 1 - font.width(n)) / 2 + 1, py + 1, 0xFFF0D8D0, false);
            }
        }
    }

    /** One organ beside every curse offered with it. */
    private final class OfferingElement implements Element {
        private final ItemStack organ;
        private final Component names;

        OfferingElement(Organ.Kind kind, List<Binding> curses) {
            this.organ = new ItemStack(kind.item());
            MutableComponent text = Component.empty();
            for (int i = 0; i < curses.size(); i++) {
                if (i > 0) text.append(", ");
                Binding curse = curses.get(i);
                // Knowledge is read when the element is built during init, so a tier learned while
                // the book is open shows only after the screen is set up again.
                text.append(KnownTiers.knows(curse) ? curse.name() : Sealed.runes(curse));
            }
            this.names = text;
        }

        @Override
        public int height(Font font) {
            // Nine pixels per wrapped line plus four, never less than 14, with names wrapped
            // beside the 12-pixel organ icon.
            return Math.max(14, font.split(names, PAGE_W - 16).size() * 9 + 4);
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            drawItem(g, organ, x, y, 12, mouseX, mouseY);
            int ly = y + 2;
            for (FormattedCharSequence line : font.split(names, width - 16)) {
                g.drawString(font, line, x + 16, ly, 0xFF6A1010, false);
                ly += 9;
            }
        }
    }

    /**
     * An eldritch curse in the offerings list: the organs it asks for, its
     * name (or runes while its tier is unknown), and the extra organs that
     * raise it to higher levels.
     */
    private final class EldritchOfferingElement implements Element {
        private final Binding curse;
        private final List<ItemStack> organs = new ArrayList<>();
        private final List<ItemStack> extra = new ArrayList<>();

        EldritchOfferingElement(Binding curse) {
            this.curse = curse;
            // organsFor gives the base organs drawn in the first row; extraOrgansFor gives the
            // extra organs for higher levels, one label each.
            for (Organ.Kind kind : RitualRecipes.organsFor(curse)) organs.add(new ItemStack(kind.item()));
            for (Organ.Kind kind : RitualRecipes.extraOrgansFor(curse)) extra.add(new ItemStack(kind.item()));
        }

        @Override
        public int height(Font font) {
            // 27 pixels when a second row of extras is needed, otherwise 14.
            return extra.isEmpty() ? 14 : 27;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            for (int i = 0; i < organs.size(); i++) drawItem(g, organs.get(i), x + i * 13, y, 12, mouseX, mouseY);
            // The name starts three pixels after the last 13-pixel organ slot.
            int tx = x + organs.size() * 13 + 3;
            if (KnownTiers.knows(curse)) {
                g.drawString(font, font.plainSubstrByWidth(curse.name().getString(), width - (tx - x)),
                        tx, y + 2, GREEN, false);
            } else {
                g.drawString(font, Sealed.runes(curse), tx, y + 2, 0xFF8A809A, false);
            }
            // Extra organs on a second row, each labelled with the level it unlocks.
            int ex = x + 6;
            for (int i = 0; i < extra.size(); i++) {
                // The first extra is labelled +II and the next +III, matching levels 2 onward.
                String label = "+" + Binding.numeral(i + 2);
                g.drawString(font, label, ex, y + 16, 0xFF4A6A52, false);
                ex += font.width(label) + 2;
                drawItem(g, extra.get(i), ex, y + 13, 12, mouseX, mouseY);
                ex += 18;
            }
        }
    }

    /** One eldritch organ's emblem beside its name and gift. */
    private final class EldritchElement implements Element {
        private final Organ.Kind kind;
        private final Component text;

        EldritchElement(Organ.Kind kind) {
            this.kind = kind;
            // The text is built once: the organ's name in bold, a colon, and the gift text found
            // under Organ.eldritchGiftKey.
            this.text = Component.empty()
                    .append(kind.item().getDescription().copy().withStyle(ChatFormatting.BOLD))
                    .append(Component.literal(": "))
                    .append(Component.translatable(Organ.eldritchGiftKey(kind)));
        }

        @Override
        public int height(Font font) {
            return Math.max(14, font.split(text, PAGE_W - 16).size() * 9 + 4);
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            // The emblem texture is 80 by 16, holding 16-pixel cells picked by the kind's ordinal,
            // each drawn at 12 pixels.
            g.blit(ELDRITCH_ICONS, x, y, 12, 12, kind.ordinal() * 16, 0, 16, 16, 80, 16);
            int ly = y + 2;
            for (FormattedCharSequence line : font.split(text, width - 16)) {
                g.drawString(font, line, x + 16, ly, 0xFF5A1A6E, false);
                ly += 9;
            }
        }
    }

    /**
     * A top-down plan of a structure, one layer at a time. Layers from one
     * below to three above the centre are checked, empty ones are skipped,
     * and arrows beside the label page through the rest.
     */
    private final class DiagramElement implements Element {
        /**
         * Cells across and down; offsets run from -size / 2 to size / 2 around the centre.
         */
        private final int size;
        private final Function<BlockPos, ItemStack> at;
        /** Shown instead of the layer label while there is only one layer. */
        @Nullable private final Component title;
        /** Prefix of the translation key naming each layer. */
        private final String layerKey;
        /**
         * The y offsets that have something to show, found once in the constructor; shown indexes
         * into it and is changed by the arrow hotspots, so the chosen layer stays while the screen
         * stays up.
         */
        private final List<Integer> layers = new ArrayList<>();
        private int shown;

        DiagramElement(int tier) {
            // Table tiers map to plan sizes: 7 and above use 9, 4 to 6 use 7, 3 uses 5, and 1 and
            // 2 use 3. The centre of layer 0 is the binding table.
            this(tier >= 7 ? 9 : tier >= 4 ? 7 : tier == 3 ? 5 : 3, offset -> {
                if (offset.equals(BlockPos.ZERO)) return new ItemStack(ModItems.BINDING_TABLE.get());
                Block block = BindingStructure.blockAt(offset, tier);
                return block == null ? ItemStack.EMPTY : new ItemStack(block);
            });
        }

        DiagramElement(int size, Function<BlockPos, ItemStack> at) {
            this(size, at, null);
        }

        DiagramElement(int size, Function<BlockPos, ItemStack> at, @Nullable Component title) {
            this(size, at, title, "codex.binding.layer.");
        }

        DiagramElement(int size, Function<BlockPos, ItemStack> at,
                       @Nullable Component title, String layerKey) {
            this.size = size;
            this.at = at;
            this.title = title;
            this.layerKey = layerKey;
            int half = size / 2;
            // Layers from one below the centre to three above are checked; layer 0 is always kept,
            // even if it is empty.
            for (int dy = -1; dy <= 3; dy++) {
                boolean any = dy == 0;
                // The outer loop stops once any is set, while break leaves only the inner loop, so
                // the search ends at the first non-empty cell.
                for (int dz = -half; dz <= half && !any; dz++) for (int dx = -half; dx <= half; dx++) {
                    if (!at.apply(new BlockPos(dx, dy, dz)).isEmpty()) { any = true; break; }
                }
                if (any) layers.add(dy);
            }
        }

        private int cell() {
            // Cell pixels by size: 13 and up use 9, 9 uses 12, 7 uses 11, and the rest 14. A
            // 13-cell plan is 117 pixels and a 9-cell plan 108, both inside the 122-pixel page.
            return size >= 13 ? 9 : size == 9 ? 12 : size == 7 ? 11 : 14;
        }

        @Override
        public int height(Font font) {
            // 12 for the label, the grid, and 2 below: 131 for 13 cells, 122 for 9, 91 for 7, 84
            // for 5 and 56 for 3.
            return 12 + size * cell() + 2;
        }

        @Override
        public void render(GuiGraphics g, Font font, int x, int y, int width, int mouseX, int mouseY) {
            int layer = layers.get(shown);
            // The layer label gives the position, the count and the layer's name from layerKey
            // plus its y offset.
            Component label = title != null && layers.size() == 1
                    ? title
                    : Component.translatable("codex.binding.layer",
                    shown + 1, layers.size(), Component.translatable(layerKey + layer));
            int lw = font.width(label);
            g.drawString(font, label, x + (width - lw) / 2, y, HEAD, false);
            if (layers.size() > 1) {
                // The arrows sit ten pixels left and three pixels right of the label, and are
                // drawn only when there is more than one layer.
                arrow(g, font, x + (width - lw) / 2 - 10, y, "\u25c0", shown > 0, () -> shown--, mouseX, mouseY);
                arrow(g, font, x + (width + lw) / 2 + 3, y, "\u25b6", shown < layers.size() - 1, () -> shown++, mouseX, mouseY);
            }

            int c = cell();
            int ox = x + (width - size * c) / 2;
            int oy = y + 12;
            int half = size / 2;
            for (int dz = -half; dz <= half; dz++) {
                for (int dx = -half; dx <= half; dx++) {
                    int px = ox + (dx + half) * c;
                    int py = oy + (dz + half) * c;
                    g.fill(px, py, px + c - 1, py + c - 1, (dx + dz & 1) == 0 ? 0x22000000 : 0x14000000);
                    BlockPos offset = new BlockPos(dx, layer, dz);
                    ItemStack stack = stackAt(offset);
                    // Blood chalk cells show the sigil that belongs at that spot of the circle
                    // instead of the chalk item.
                    if (stack.is(ModItems.BLOOD_CHALK.get())) {
                        sigil(g, RitualCircle.sigilSpot(offset), px, py, c - 1, mouseX, mouseY);
                    } else {
                        drawItem(g, stack, px, py, c - 1, mouseX, mouseY);
                    }
                }
            }
        }

        private void arrow(GuiGraphics g, Font font, int ax, int ay, String glyph, boolean enabled,
                           Runnable action, int mouseX, int mouseY) {
            // A disabled arrow is drawn faint and gets no hotspot, so clicking it does nothing.
            if (!enabled) {
                g.drawString(font, glyph, ax, ay, 0x40503040, false);
                return;
            }
            boolean hover = mouseX >= ax - 2 && mouseX < ax + 9 && mouseY >= ay - 2 && mouseY < ay + 9;
            g.drawString(font, glyph, ax, ay, hover ? LINK : HEAD, false);
            // The hotspot action changes shown, and the next frame draws the new layer.
            hotspot(ax - 2, ay - 2, ax + 9, ay + 9, action);
        }

        private ItemStack stackAt(BlockPos offset) {
            return at.apply(offset);
        }

        /** Draws the sigil that belongs at this spot of the circle, with a hint on hover. */
        private void sigil(GuiGraphics g, int spot, int x, int y, int size, int mouseX, int mouseY) {
            // RitualCircle.diagramSigil gives the sigil for the spot number that sigilSpot worked
            // out from the cell.
            g.blit(RitualCircle.diagramSigil(spot).texture(), x, y, size, size, 0, 0, 16, 16, 16, 16);
            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
                hoveredTip = wrapTip(List.of(
                        Component.translatable("codex.binding.circle.sigil"),
                        Component.translatable("codex.binding.circle.sigil.which").withStyle(ChatFormatting.GRAY)));
            }
        }
    }
}
