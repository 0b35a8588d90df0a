/*
 * Maps each entity type to the Power its corpse keeps. A static block fills one HashMap keyed by
 * registry id. Vanilla ids go under the minecraft namespace and this mod's ids under binding, and
 * every name passed in one call shares a single Power instance. The of method checks the map
 * first. Only types with no entry go on to fallback, which picks one of seven shared category
 * powers from tags, mob category and hitbox size. The map is written only while the class
 * initialises and is only read afterwards.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.cult.great.cantor.CantorSkin;
import com.pelnovex.binding.cult.great.grafter.GrafterSkin;
import com.pelnovex.binding.cult.great.vigil.VigilSkin;
import com.pelnovex.binding.unwoken.great.sleepless.SleeplessSkin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The table of which power each corpse keeps, by entity type, with fallbacks
 * by category and size for types not listed here.
 */
public final class PowerTable {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private PowerTable() {}

    /** Powers keyed by entity type id, filled in the static block below. */
    private static final Map<ResourceLocation, Power> BY_TYPE = new HashMap<>();

    // ---- The categories, shared by listed types and the fallback. ------------

    /** Fallback for undead types. */
    static final Power KIN_CALL = new Power("kin_call", 30, 25, UndeadPowers::kinCall);

    /** Fallback for aquatic types. */
    static final Power DART = new Power("dart", 5, 10, WaterPowers::dart);

    /** Fallback for ambient types. */
    static final Power FLUTTER = new Power("flutter", 5, 10, BeastPowers::flutter);

    /** Fallback for large types. */
    static final Power STOMP = new Power("stomp", 15, 40, BeastPowers::stomp);

    /** Fallback for arthropods and small types. */
    static final Power LEAP = new Power("leap", 5, 10, BeastPowers::leap);

    /** Fallback for other creatures. */
    static final Power DASH = new Power("dash", 10, 15, BeastPowers::dash);

    /** Fallback for whatever else fits nothing above. */
    static final Power CRY = new Power("cry", 20, 20, MonsterPowers::cry);

    static {
        // ---- Undead. ------------------------------------------------------------
        Power hordeCall = new Power("horde_call", 30, 30, UndeadPowers::hordeCall);
        // The seven category constants are declared above this block, so Java initialises them
        // first and the calls below that pass them get non-null values. All five zombie ids here
        // receive the very same hordeCall instance.
        vanilla(hordeCall,
                "zombie", "husk", "drowned", "zombie_villager", "zombified_piglin");

        // Skeleton, stray and bogged share one bone_volley instance; each vanilla call builds its
        // Power once and reuses it for every name it is given.
        vanilla(new Power("bone_volley", 6, 15, UndeadPowers::boneVolley),
                "skeleton", "stray", "bogged");
        vanilla(new Power("wither_edge", 20, 30, UndeadPowers::witherEdge),
                "wither_skeleton");

        // ---- Other monsters. ----------------------------------------------------
        vanilla(new Power("swoop", 8, 20, MonsterPowers::swoop), "phantom");
        vanilla(new Power("detonate", 30, -1, MonsterPowers::detonate), "creeper");
        vanilla(new Power("web_shot", 8, 15, MonsterPowers::webShot),
                "spider", "cave_spider");
        vanilla(new Power("blink", 5, 15, MonsterPowers::blink), "enderman");
        vanilla(new Power("skitter", 5, 10, MonsterPowers::skitter), "endermite");
        vanilla(new Power("bounce", 8, 15, MonsterPowers::bounce),
                "slime", "magma_cube");
        // Silverfish are listed explicitly, so they get KIN_CALL, the undead fallback, whichever
        // branch fallback would have reached for them.
        vanilla(KIN_CALL, "silverfish");

        // ---- Illagers, witches and villagers. -----------------------------------
        vanilla(new Power("brew", 12, 30, IllagerPowers::brew), "witch");
        vanilla(new Power("crossbow_burst", 10, 25, IllagerPowers::crossbowBurst), "pillager");
        vanilla(new Power("rage", 30, 40, IllagerPowers::rage), "vindicator");
        vanilla(new Power("fangs", 12, 40, IllagerPowers::fangs), "evoker");
        vanilla(new Power("mirror_veil", 45, 60, IllagerPowers::mirrorVeil), "illusioner");
        vanilla(new Power("roar", 20, 60, IllagerPowers::roar), "ravager");
        vanilla(new Power("haggle", 60, 45, IllagerPowers::haggle),
                "villager", "wandering_trader");

        // ---- The Nether. --------------------------------------------------------
        vanilla(new Power("fire_volley", 8, 25, NetherPowers::fireVolley), "blaze");
        vanilla(new Power("fireball", 10, 40, NetherPowers::fireball), "ghast");
        vanilla(new Power("barter", 10, 20, NetherPowers::barter), "piglin", "piglin_brute");
        vanilla(new Power("gore", 10, 25, NetherPowers::gore), "hoglin", "zoglin");
        vanilla(new Power("lava_stride", 30, 30, NetherPowers::lavaStride), "strider");

        // ---- Great powers. ------------------------------------------------------
        vanilla(new Power("slam", 12, 45, GreatPowers::slam), "iron_golem");
        vanilla(new Power("snow_squall", 12, 20, GreatPowers::snowSquall), "snow_golem");
        vanilla(new Power("levitate", 12, 30, GreatPowers::levitate), "shulker");
        vanilla(new Power("wind_burst", 8, 20, GreatPowers::windBurst), "breeze");
        vanilla(new Power("sonic_boom", 60, 120, GreatPowers::sonicBoom), "warden");

        // ---- Guardians. ---------------------------------------------------------
        vanilla(new Power("laser", 15, 40, WaterPowers::laser), "guardian");
        // Guardian and elder guardian share the name laser and the handler, but they are separate
        // Power objects with their own numbers (15 and 40 versus 20 and 60), so they need two
        // calls.
        vanilla(new Power("laser", 20, 60, WaterPowers::laser), "elder_guardian");

        // ---- Water creatures. ---------------------------------------------------
        vanilla(new Power("ink", 20, 20, WaterPowers::ink), "squid", "glow_squid");
        vanilla(new Power("puff", 20, 20, WaterPowers::puff), "pufferfish");
        vanilla(new Power("shell", 30, 25, WaterPowers::shell), "turtle");
        vanilla(new Power("play_dead", 45, 30, WaterPowers::playDead), "axolotl");
        vanilla(new Power("grace", 30, 25, WaterPowers::grace), "dolphin");
        // These reuse the DART constant, the same object fallback returns for unlisted aquatic
        // types, so listed and unlisted fish end up with an identical Power.
        vanilla(DART, "cod", "salmon", "tropical_fish", "tadpole");

        // ---- Beasts. ------------------------------------------------------------
        vanilla(new Power("echo", 20, 20, BeastPowers::echo), "bat");
        vanilla(new Power("howl", 30, 25, BeastPowers::howl), "wolf");
        vanilla(new Power("pounce", 6, 10, BeastPowers::pounce),
                "fox", "cat", "ocelot");
        vanilla(new Power("milk", 30, 30, BeastPowers::milk), "cow");
        vanilla(new Power("stew", 45, 40, BeastPowers::stew), "mooshroom");
        vanilla(new Power("ram", 10, 20, BeastPowers::ram), "goat");
        vanilla(FLUTTER, "chicken", "parrot");
        vanilla(LEAP, "rabbit");
        vanilla(new Power("gallop", 30, 30, BeastPowers::gallop),
                "horse", "donkey", "mule", "skeleton_horse", "zombie_horse");
        vanilla(DASH, "camel");
        vanilla(new Power("spit", 5, 10, BeastPowers::spit), "llama", "trader_llama");
        vanilla(new Power("sting", 15, 15, BeastPowers::sting), "bee");
        vanilla(new Power("tongue", 8, 10, BeastPowers::tongue), "frog");
        vanilla(new Power("sniff", 60, 60, BeastPowers::sniff), "sniffer");

        vanilla(new Power("root", 30, 20, BeastPowers::root), "pig");
        vanilla(new Power("graze", 30, 15, BeastPowers::graze), "sheep");
        vanilla(new Power("maul", 10, 30, BeastPowers::maul), "polar_bear");
        vanilla(new Power("sneeze", 10, 10, BeastPowers::sneeze), "panda");

        vanilla(new Power("fetch", 10, 15, BeastPowers::fetch), "allay");
        vanilla(new Power("roll_up", 20, 20, BeastPowers::rollUp), "armadillo");
        // Giant is mapped straight to STOMP, the same instance fallback hands out for wide or tall
        // types.
        vanilla(STOMP, "giant");

        // ---- This mod's own creatures. ------------------------------------------
        mod(new Power("hush", 30, 30, DeepPowers::hush), "mire_stalker");
        mod(new Power("lie_in_wait", 20, 30, DeepKinPowers::lieInWait), "lanternjaw");
        mod(new Power("drag_under", 16, 30, DeepKinPowers::dragUnder), "sinker");
        mod(new Power("keen", 25, 40, DeepKinPowers::keen), "keener");
        mod(new Power("gaze", 8, 20, DeepPowers::gaze), "gazer");
        mod(new Power("stare", 30, 45, DeepPowers::stare), "unblinking");
        mod(new Power("lunge", 6, 15, DeepPowers::lunge), "gutworm");
        // Gutwyrm keeps gutworm's lunge handler but gets its own Power, with 10 and 40 in place of
        // 6 and 15.
        mod(new Power("lunge", 10, 40, DeepPowers::lunge), "gutwyrm");
        mod(new Power("leap_bite", 6, 15, DeepPowers::leapBite), "mouthcrawler");
        mod(new Power("burst", 20, 30, DeepPowers::burst), "pustule");
        mod(new Power("engulf", 20, 30, DeepPowers::engulf), "phagocyte");
        mod(new Power("gust", 10, 20, DeepPowers::gust), "bellows");
        mod(new Power("synapse_bolt", 6, 15, DeepPowers::synapseBolt), "cerebrant");
        mod(new Power("stone_lob", 8, 20, DeepPowers::stoneLob), "stonebearer");
        mod(new Power("grasp", 20, 45, DeepPowers::grasp), "amalgam");
        mod(new Power("unseen", 45, 45, DeepPowers::unseen), "skinless");
        mod(new Power("reckoning", 40, 45, VoidkinPowers::reckoning), "hourmantis");
        mod(new Power("inhale", 12, 25, VoidkinPowers::inhale), "voidkite");
        mod(new Power("keep_a_moment", 60, 60, VoidkinPowers::keepAMoment), "pendulum");
        mod(new Power("through_the_angles", 12, 25, CalledPowers::throughTheAngles), "anglehound");
        mod(new Power("take_wing", 45, 45, CalledPowers::takeWing), "voidwing");
        mod(new Power("eye_brand", 15, 20, CultPowers::eyeBrand), "watchful_acolyte");
        mod(new Power("drowning_hook", 15, 20, CultPowers::drowningHook), "drowned_acolyte");
        mod(new Power("weeping_wound", 15, 20, CultPowers::weepingWound), "flesh_wed_acolyte");
        mod(new Power("evil_eye", 18, 35, CultPowers::evilEye), "watchful_priest");
        mod(new Power("arms_of_the_deep", 18, 35, CultPowers::armsOfTheDeep), "drowned_priest");
        mod(new Power("flense", 18, 35, CultPowers::flense), "flesh_wed_priest");
        mod(new Power("play", 30, 30, SkyPowers::play), "chanter");
        mod(new Power("bubble", 30, 30, SkyPowers::bubble), "welter");
        mod(new Power("starfall", 25, 35, SkyPowers::starfall), "starwretch");
        mod(new Power("start", 8, 15, UnwokenPowers::start), "unwoken_acolyte");
        mod(new Power("raise", 15, 30, UnwokenPowers::raise), "unwoken_priest");
        mod(new Power("toll", 25, 40, UnwokenPowers::toll), "unwoken_bellwarden");
        mod(new Power("lullaby", 35, 40, DreamherdPowers::lullaby), "dreamherd");
        mod(new Power("bellfall", 25, 40, CarillonPowers::bellfall), "carillon");
        // These last four entries take their handlers from the skin classes in the cult and
        // unwoken packages rather than from a Powers class in this package.
        mod(new Power("needle_fan", 12, 25, SleeplessSkin::needleFan), "sleepless");
        mod(new Power("cantor_lure", 30, 40, CantorSkin::lure), "cantor");
        mod(new Power("wheeling_globe", 10, 25, VigilSkin::wheelingGlobe), "vigil");
        mod(new Power("stitch_together", 15, 30, GrafterSkin::stitchTogether), "grafter");
    }

    /**
     * Puts power under minecraft:name for each name. If a name is given twice, in this call or an
     * earlier one, only the last put survives.
     */
    private static void vanilla(Power power, String... names) {
        for (String name : names) {
            BY_TYPE.put(ResourceLocation.withDefaultNamespace(name), power);
        }
    }

    /**
     * Same as vanilla, but keyed under the binding namespace, giving ids such as
     * binding:mire_stalker.
     */
    private static void mod(Power power, String... names) {
        for (String name : names) {
            BY_TYPE.put(ResourceLocation.fromNamespaceAndPath("binding", name), power);
        }
    }

    /** The power this corpse keeps: its own if listed, else what its kind keeps. */
    public static Power of(EntityType<?> type) {
        // Looks up the type's registry id, so a type matches only if its registered id equals a
        // key put by vanilla or mod.
        Power named = BY_TYPE.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        // A null from the map means the type is not listed. Only then is fallback consulted, so a
        // listed type never goes through the tag or size checks.
        return named != null ? named : fallback(type);
    }

    /**
     * Runs a fixed order of tests and returns the first match, so earlier tests shadow later ones;
     * every path ends in one of the seven category constants.
     */
    private static Power fallback(EntityType<?> type) {
        var category = type.getCategory();
        float width = type.getWidth();
        float height = type.getHeight();

        // Undead first, then water creatures, then by category and size.
        if (type.is(EntityTypeTags.UNDEAD)) {
            // Undead is tested before size, so a large undead type still gets KIN_CALL rather than
            // STOMP.
            return KIN_CALL;
        }
        // Either the aquatic tag or any of the four water-related mob categories is enough. An
        // undead water mob has already been caught by the test above.
        if (type.is(EntityTypeTags.AQUATIC)
                || category == MobCategory.WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE
                || category == MobCategory.AXOLOTLS) {
            return DART;
        }
        if (category == MobCategory.AMBIENT) {
            return FLUTTER;
        }
        // Only one of the two limits needs to hold. Size comes before the arthropod test, so a
        // type 1.5 wide and 1.0 tall gets STOMP even if it is tagged as an arthropod.
        if (width >= 1.4f || height >= 2.6f) {
            return STOMP;
        }
        // Reached only by types narrower than 1.4 and shorter than 2.6. For example, a height of
        // 0.5 gives LEAP here whatever the category, before the CREATURE test below can apply.
        if (type.is(EntityTypeTags.ARTHROPOD) || height < 0.8f) {
            return LEAP;
        }
        // What remains splits on category alone: CREATURE gets DASH, and every other category,
        // MONSTER and MISC included, gets CRY.
        return category == MobCategory.CREATURE ? DASH : CRY;
    }
}
