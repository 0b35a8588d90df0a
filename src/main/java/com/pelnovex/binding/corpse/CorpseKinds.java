/*
 * Maps entity types to corpse descriptions: tier, whether there is a brain, an organ list, a
 * freshness value and a family name. The static initializer fills a hand-written table keyed by
 * registry id, a set of ids that never have a corpse, and a few family-only entries for ids in
 * that set. get checks the no-corpse set, then the table, then a guess built from category, size
 * and tags. The guess is cached per type; hasCorpse, family and thrallTrait all go through get.
 * The cache must be cleared through onTagsUpdated whenever tags reload, because guesses read tags.
 */
package com.pelnovex.binding.corpse;

import com.pelnovex.binding.blood.Organ;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * The mob catalogue for corpses.
 *
 * <p>Each entry gives tier, brain, organs, freshness and {@link #family}. Unknown types fall
 * back to a guess from their category, size and tags; anything without default attributes is
 * not a corpse at all.
 */
public final class CorpseKinds {
    private CorpseKinds() {}

    /**
     * Organ counts matter: a kind listed twice, such as LUNG in WHOLE, means two of that organ,
     * and an empty list means nothing to harvest.
     */
    public record Kind(int tier, boolean brain, List<Organ.Kind> organs, int freshness, String family) {}

    /**
     * Shared by every entry with no organs, such as skeletons, slimes and golems, and by guessed
     * skeletal types.
     */
    private static final List<Organ.Kind> NOTHING = List.of();
    /** Heart, both lungs, liver, both kidneys and both eyes. */
    private static final List<Organ.Kind> WHOLE = List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG,
            Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.KIDNEY, Organ.Kind.EYE, Organ.Kind.EYE);
    /**
     * One lung and one liver and no kidneys, unlike WHOLE; guessed types whose volume is from 0.08
     * up to 0.6 get this list.
     */
    private static final List<Organ.Kind> SMALL = List.of(Organ.Kind.HEART, Organ.Kind.LUNG,
            Organ.Kind.LIVER, Organ.Kind.EYE, Organ.Kind.EYE);
    /**
     * Guessed types with volume below 0.08 get this list.
     */
    private static final List<Organ.Kind> TINY = List.of(Organ.Kind.HEART, Organ.Kind.EYE);
    /**
     * No lungs or kidneys; guessed WATER_AMBIENT types get this list whatever their size.
     */
    private static final List<Organ.Kind> FISH = List.of(Organ.Kind.HEART, Organ.Kind.LIVER,
            Organ.Kind.EYE, Organ.Kind.EYE);
    /** Like {@link #WHOLE}, but without eyes. */
    private static final List<Organ.Kind> EYELESS = List.of(Organ.Kind.HEART, Organ.Kind.LUNG,
            Organ.Kind.LUNG, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.KIDNEY);
    /** Three hearts and two eyes. */
    private static final List<Organ.Kind> CEPHALOPOD = List.of(Organ.Kind.HEART, Organ.Kind.HEART,
            Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE);
    /** Three hearts, four eyes and the rest of a whole body. */
    private static final List<Organ.Kind> HEAP = List.of(Organ.Kind.HEART, Organ.Kind.HEART,
            Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.LIVER, Organ.Kind.KIDNEY,
            Organ.Kind.KIDNEY, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE);

    /**
     * Keyed by the full id, so a vanilla and a mod entry with the same path never collide; only
     * written during class initialization through vanilla and mod.
     */
    private static final Map<ResourceLocation, Kind> TABLE = new HashMap<>();

    // ── types that cannot be corpses ─────────────────────────────────────

    private static final Set<ResourceLocation> NO_CORPSE = new HashSet<>();

    /** Types without a corpse that still belong to a fixed family. */
    private static final Map<ResourceLocation, String> FAMILY_ONLY = new HashMap<>();

    /**
     * Holds Optional rather than Kind because ConcurrentHashMap cannot hold null values, so a type
     * judged to have no corpse is still stored as Optional.empty and is not guessed again.
     */
    private static final Map<EntityType<?>, Optional<Kind>> GUESSED = new ConcurrentHashMap<>();

    static {
        // ── vanilla — passive (tier 1) ───────────────────────────────────
        vanilla("allay", 1, false, NOTHING, 300, "allay");
        vanilla("armadillo", 1, true, SMALL, 360, "armadillo");
        vanilla("axolotl", 1, true, SMALL, 330, "axolotl");
        vanilla("bat", 1, true, TINY, 300, "bat");
        vanilla("bee", 1, false, TINY, 300, "bee");
        vanilla("cat", 1, true, SMALL, 360, "cat");
        vanilla("chicken", 1, true, SMALL, 330, "chicken");
        vanilla("cod", 1, false, FISH, 300, "fish");
        vanilla("cow", 1, true, WHOLE, 390, "cow");
        vanilla("dolphin", 1, true, WHOLE, 420, "dolphin");
        // A single-heart list built inline because no shared list has just one heart.
        vanilla("endermite", 1, false, List.of(Organ.Kind.HEART), 300, "endermite");
        vanilla("fox", 1, true, SMALL, 360, "fox");
        vanilla("frog", 1, true, SMALL, 330, "frog");
        vanilla("glow_squid", 1, true, CEPHALOPOD, 390, "squid");
        vanilla("goat", 1, true, WHOLE, 390, "goat");
        vanilla("mooshroom", 1, true, WHOLE, 390, "cow");
        vanilla("ocelot", 1, true, SMALL, 360, "cat");
        vanilla("panda", 1, true, WHOLE, 420, "panda");
        vanilla("parrot", 1, true, SMALL, 330, "parrot");
        vanilla("pig", 1, true, WHOLE, 360, "pig");
        vanilla("pufferfish", 1, false, FISH, 300, "fish");
        vanilla("rabbit", 1, true, SMALL, 330, "rabbit");
        vanilla("salmon", 1, false, FISH, 330, "fish");
        vanilla("sheep", 1, true, WHOLE, 360, "sheep");
        vanilla("silverfish", 1, false, List.of(Organ.Kind.HEART), 300, "silverfish");
        vanilla("sniffer", 1, true, WHOLE, 480, "sniffer");
        vanilla("snow_golem", 1, false, NOTHING, 300, "golem");
        vanilla("squid", 1, true, CEPHALOPOD, 360, "squid");
        vanilla("strider", 1, true, WHOLE, 390, "strider");
        // At 240 this is the lowest freshness in the table, and the tadpole shares the frog
        // family.
        vanilla("tadpole", 1, false, List.of(Organ.Kind.HEART), 240, "frog");
        vanilla("tropical_fish", 1, false, List.of(Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE), 300, "fish");
        vanilla("turtle", 1, true, WHOLE, 420, "turtle");
        vanilla("wolf", 1, true, WHOLE, 390, "wolf");

        // ── vanilla — common hostiles (tier 2) ───────────────────────────
        vanilla("bogged", 2, false, NOTHING, 450, "skeleton");
        vanilla("cave_spider", 2, false, List.of(Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE), 420, "spider");
        vanilla("creeper", 2, false, WHOLE, 480, "creeper");
        vanilla("drowned", 2, true, WHOLE, 480, "zombie");
        vanilla("husk", 2, true, WHOLE, 480, "zombie");
        vanilla("magma_cube", 2, false, NOTHING, 480, "slime");
        vanilla("phantom", 2, false, List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.EYE, Organ.Kind.EYE), 480, "phantom");
        vanilla("piglin", 2, true, WHOLE, 480, "piglin");
        vanilla("pillager", 2, true, WHOLE, 480, "illager");
        vanilla("skeleton", 2, false, NOTHING, 450, "skeleton");
        vanilla("slime", 2, false, NOTHING, 480, "slime");
        vanilla("spider", 2, false, List.of(Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE), 480, "spider");
        vanilla("stray", 2, false, NOTHING, 450, "skeleton");
        vanilla("villager", 2, true, WHOLE, 480, "villager");
        vanilla("vindicator", 2, true, WHOLE, 510, "illager");
        vanilla("wandering_trader", 2, true, WHOLE, 480, "villager");
        vanilla("witch", 2, true, WHOLE, 510, "illager");
        vanilla("zombie", 2, true, WHOLE, 480, "zombie");
        vanilla("zombie_villager", 2, true, WHOLE, 480, "zombie");
        vanilla("zombified_piglin", 2, true, WHOLE, 510, "zombie");

        // ── vanilla — tier 3 ─────────────────────────────────────────────
        vanilla("blaze", 3, false, NOTHING, 600, "blaze");
        vanilla("breeze", 3, false, NOTHING, 600, "breeze");
        vanilla("camel", 3, true, WHOLE, 660, "camel");
        vanilla("donkey", 3, true, WHOLE, 600, "horse");
        vanilla("enderman", 3, true, WHOLE, 600, "enderman");
        vanilla("evoker", 3, true, WHOLE, 630, "illager");
        vanilla("ghast", 3, false, List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.EYE, Organ.Kind.EYE), 660, "ghast");
        vanilla("giant", 3, true, WHOLE, 780, "zombie");
        vanilla("guardian", 3, false, List.of(Organ.Kind.HEART, Organ.Kind.LIVER, Organ.Kind.EYE), 600, "guardian");
        vanilla("hoglin", 3, true, WHOLE, 630, "hoglin");
        vanilla("horse", 3, true, WHOLE, 600, "horse");
        vanilla("illusioner", 3, true, WHOLE, 630, "illager");
        vanilla("iron_golem", 3, false, NOTHING, 690, "golem");
        vanilla("llama", 3, true, WHOLE, 600, "llama");
        vanilla("mule", 3, true, WHOLE, 600, "horse");
        vanilla("piglin_brute", 3, true, WHOLE, 660, "piglin");
        vanilla("polar_bear", 3, true, WHOLE, 630, "polar_bear");
        vanilla("ravager", 3, true, WHOLE, 720, "illager");
        vanilla("shulker", 3, false, List.of(Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE), 600, "shulker");
        // Grouped with skeletons by family and has no organs, though its tier matches the horses.
        vanilla("skeleton_horse", 3, false, NOTHING, 570, "skeleton");
        vanilla("trader_llama", 3, true, WHOLE, 600, "llama");
        vanilla("wither_skeleton", 3, false, NOTHING, 630, "skeleton");
        vanilla("zoglin", 3, true, WHOLE, 630, "zoglin");
        vanilla("zombie_horse", 3, true, WHOLE, 600, "zombie");

        // ── vanilla — tier 4 ─────────────────────────────────────────────
        vanilla("elder_guardian", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.HEART, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.EYE), 840, "guardian");
        // The warden gets EYELESS: the full body set without eyes.
        vanilla("warden", 4, false, EYELESS, 900, "warden");

        // ── this mod's creatures ─────────────────────────────────────────
        mod("mire_stalker", 4, true, EYELESS, 720, "deep");
        mod("lanternjaw", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.LIVER, Organ.Kind.KIDNEY), 690, "deep");
        mod("sinker", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.LIVER), 660, "deep");
        mod("keener", 4, true, EYELESS, 780, "deep");
        mod("gazer", 4, false, List.of(Organ.Kind.EYE), 660, "gazer");
        mod("unblinking", 4, false, List.of(Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE), 960, "unblinking");
        mod("hourmantis", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE), 690, "voidkin");
        mod("voidkite", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.EYE), 660, "voidkin");
        mod("pendulum", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE), 840, "voidkin");
        mod("gutworm", 4, false, List.of(Organ.Kind.HEART), 690, "gutworm");
        mod("gutwyrm", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.HEART, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.EYE, Organ.Kind.EYE), 900, "gutworm");
        mod("mouthcrawler", 4, false, List.of(Organ.Kind.HEART, Organ.Kind.LUNG), 690, "mouthcrawler");
        mod("pustule", 4, false, List.of(Organ.Kind.LIVER), 660, "pustule");
        mod("phagocyte", 4, false, NOTHING, 720, "phagocyte");
        mod("bellows", 4, false, List.of(Organ.Kind.LUNG, Organ.Kind.LUNG), 750, "bellows");
        mod("cerebrant", 4, true, List.of(Organ.Kind.EYE), 750, "cerebrant");
        mod("stonebearer", 4, false, List.of(Organ.Kind.KIDNEY), 720, "stonebearer");
        mod("amalgam", 4, true, HEAP, 960, "amalgam");
        mod("skinless", 4, true, WHOLE, 780, "skinless");
        // The cultists, one family each; all have brains.
        mod("watchful_acolyte", 2, true, WHOLE, 480, "watchful");
        mod("watchful_priest", 3, true, WHOLE, 600, "watchful");
        mod("drowned_acolyte", 2, true, WHOLE, 480, "drowned_choir");
        mod("drowned_priest", 3, true, WHOLE, 600, "drowned_choir");
        mod("flesh_wed_acolyte", 2, true, WHOLE, 480, "flesh_wed");
        mod("flesh_wed_priest", 3, true, WHOLE, 600, "flesh_wed");
        mod("anglehound", 4, false, EYELESS, 780, "anglehound");
        mod("voidwing", 4, false, EYELESS, 780, "voidwing");
        // The sky family.
        mod("chanter", 4, true, List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE), 720, "skykin");
        mod("welter", 4, false, NOTHING, 600, "skykin");
        mod("starwretch", 4, false, List.of(Organ.Kind.HEART), 690, "skykin");
        // The Unwoken, all with brains.
        mod("unwoken_acolyte", 2, true, WHOLE, 480, "unwoken");
        mod("unwoken_priest", 3, true, WHOLE, 600, "unwoken");
        mod("unwoken_bellwarden", 4, true, WHOLE, 780, "unwoken");
        mod("dreamherd", 4, true, List.of(Organ.Kind.HEART, Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.KIDNEY, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE), 960, "unwoken");
        mod("carillon", 4, true, HEAP, 900, "unwoken");
        mod("sleepless", 4, true, WHOLE, 840, "unwoken");
        // The cultist leaders, each in its acolytes' family.
        mod("cantor", 4, true, List.of(Organ.Kind.HEART, Organ.Kind.HEART, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.KIDNEY, Organ.Kind.EYE, Organ.Kind.EYE), 900, "drowned_choir");
        mod("vigil", 4, true, List.of(Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.LIVER, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE, Organ.Kind.EYE), 900, "watchful");
        mod("grafter", 4, true, List.of(Organ.Kind.HEART, Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LUNG, Organ.Kind.LIVER, Organ.Kind.LIVER, Organ.Kind.KIDNEY, Organ.Kind.KIDNEY, Organ.Kind.EYE, Organ.Kind.EYE), 900, "flesh_wed");

        // ── no corpse ────────────────────────────────────────────────────
        for (String id : new String[]{"player", "ender_dragon", "wither", "vex", "armor_stand"}) {
            NO_CORPSE.add(ResourceLocation.withDefaultNamespace(id));
        }
        for (String id : new String[]{"maw", "broodtree", "thrall", "eyeling", "taker",
                "flesh_rift", "eldritch_tentacle", "grasping_tentacle", "dreamer",
                "dream_cord", "dreamed", "mother", "broodling", "thrown_star_ember",
                "kept_moment", "oldest"}) {
            // The same namespace that mod uses, so these ids match the keys get builds from the
            // registry.
            NO_CORPSE.add(ResourceLocation.fromNamespaceAndPath("binding", id));
        }

        // Gives a vex source the illager family, so thrallTrait returns "vicious" for it; wither
        // maps to skeleton, which falls to "dull".
        FAMILY_ONLY.put(ResourceLocation.withDefaultNamespace("vex"), "illager");
        FAMILY_ONLY.put(ResourceLocation.withDefaultNamespace("wither"), "skeleton");
    }

    /**
     * Map.put means a repeated id would silently replace the earlier entry.
     */
    private static void vanilla(String id, int tier, boolean brain, List<Organ.Kind> organs,
                                int freshness, String family) {
        TABLE.put(ResourceLocation.withDefaultNamespace(id),
                new Kind(tier, brain, organs, freshness, family));
    }

    private static void mod(String id, int tier, boolean brain, List<Organ.Kind> organs,
                            int freshness, String family) {
        TABLE.put(ResourceLocation.fromNamespaceAndPath("binding", id),
                new Kind(tier, brain, organs, freshness, family));
    }

    /** Null when this type has no corpse. */
    public static @Nullable Kind get(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Checked before TABLE, so an id in both places still has no corpse.
        if (NO_CORPSE.contains(id)) return null;
        Kind kind = TABLE.get(id);
        if (kind != null) return kind;
        // The cache is keyed by the EntityType object; an empty guess becomes null for callers.
        return GUESSED.computeIfAbsent(type, CorpseKinds::guess).orElse(null);
    }

    /** Whether this entity type has a corpse at all. */
    public static boolean hasCorpse(EntityType<?> type) {
        // Can trigger and cache a guess for a type not in the table.
        return get(type) != null;
    }

    /** The family of this type, also for types without a corpse. */
    public static String family(EntityType<?> type) {
        // Order is table or guessed family, then FAMILY_ONLY, then guessFamily; a type with no
        // corpse and no override, such as the player, gets "player" from guessFamily unless it
        // carries a zombie, skeleton, illager or raider tag.
        Kind kind = get(type);
        if (kind != null) return kind.family();
        String family = FAMILY_ONLY.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        return family != null ? family : guessFamily(type);
    }

    /** The trait of a thrall raised from this type. */
    public static String thrallTrait(@Nullable EntityType<?> source) {
        // A null source, for a thrall with no known origin, yields the default trait.
        if (source == null) return "dull";
        // Checked by identity before the switch, because the "villager" family has no case of its
        // own and would otherwise give "dull".
        if (source == EntityType.VILLAGER || source == EntityType.WANDERING_TRADER) return "diligent";
        // The zoglin's family is "zoglin", which has no case, so it is special-cased to match
        // zombies.
        if (source == EntityType.ZOGLIN) return "mindless";
        // Families with no case, including most of this mod's creature families, give "dull".
        return switch (family(source)) {
            case "zombie" -> "mindless";
            case "illager", "watchful", "drowned_choir", "flesh_wed", "unwoken" -> "vicious";
            case "piglin" -> "brutish";
            case "enderman" -> "blinking";
            default -> "dull";
        };
    }

    /** Tags feed the guesses, so a tag reload drops the cached ones. */
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Entries are rebuilt lazily by the next get for each type.
        GUESSED.clear();
    }

    private static Optional<Kind> guess(EntityType<?> type) {
        // Only called from computeIfAbsent in get, so each type is guessed at most once between
        // tag reloads.
        MobCategory category = type.getCategory();
        // Not a mob, no default attributes, or a boss: no corpse.
        if (category == MobCategory.MISC || !DefaultAttributes.hasSupplier(type)
                || type.is(Tags.EntityTypes.BOSSES)) {
            return Optional.empty();
        }
        // Every category other than MONSTER counts as passive, so water and ambient creatures do
        // as well.
        boolean passive = category != MobCategory.MONSTER;
        // Only WATER_AMBIENT counts as aquatic; WATER_CREATURE types get organs by size.
        boolean aquatic = category == MobCategory.WATER_AMBIENT;
        boolean skeletal = type.is(EntityTypeTags.SKELETONS);

        // Width squared times height: width 0.6 and height 1.8 give 0.648, which reaches WHOLE,
        // while width 0.4 and height 0.3 give 0.048, which is TINY.
        float volume = type.getWidth() * type.getWidth() * type.getHeight();
        // Either test suffices: width 2 and height 1 give volume 4, which is huge, while width 1.4
        // and height 1.4 give 2.744 and are not.
        boolean huge = volume > 3.5f || type.getHeight() > 2.6f;
        // Skeletal wins over aquatic, and aquatic wins over size.
        List<Organ.Kind> organs = skeletal ? NOTHING
                : aquatic ? FISH
                : volume < 0.08f ? TINY
                : volume < 0.6f ? SMALL
                : WHOLE;

        // Passive types have a brain unless skeletal, aquatic or arthropod; monsters have one only
        // with a zombie, illager or raider tag.
        boolean brain = !skeletal && !aquatic && !type.is(EntityTypeTags.ARTHROPOD)
                && (passive || type.is(EntityTypeTags.ZOMBIES)
                || type.is(EntityTypeTags.ILLAGER)
                || type.is(EntityTypeTags.RAIDERS));

        // Gives 1 or 2, plus 1 when huge, so guessed tiers range from 1 to 3.
        int tier = (passive ? 1 : 2) + (huge ? 1 : 0);
        // A passive type gives 360, a monster 480, a huge passive 540 and a huge monster 660 (240
        // + 3 × 120 + 60).
        int freshness = 240 + tier * 120 + (huge ? 60 : 0);
        return Optional.of(new Kind(tier, brain, organs, freshness, guessFamily(type)));
    }

    private static String guessFamily(EntityType<?> type) {
        // Tags are checked in this order, so a type in several tags takes the first match.
        if (type.is(EntityTypeTags.ZOMBIES)) return "zombie";
        if (type.is(EntityTypeTags.SKELETONS)) return "skeleton";
        if (type.is(EntityTypeTags.ILLAGER)
                || type.is(EntityTypeTags.RAIDERS)) return "illager";
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Mobs from other mods are their own family, keyed by their full id.
        String ns = id.getNamespace();
        // Vanilla and this mod's types use the bare path, so vanilla "wolf" stays "wolf"; a type
        // from another namespace keeps "namespace:path" so equal paths never merge.
        return ns.equals("minecraft") || ns.equals("binding") ? id.getPath() : id.toString();
    }
}
