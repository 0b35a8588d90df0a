/*
 * Holds fixed tearable-anatomy tables for each creature shape, maps entity type ids to them, and
 * answers lookups. Each plan is built from slot literals through two small factories. The static
 * block fills BY_ID once at class load, and later reads go through of(), partNames() and
 * remaining(). of() first rejects ids in UNTEARABLE and a few hard-coded ids, then falls back to
 * GENERIC for anything unmapped. A slot's position in its plan's list is also its bit index in the
 * torn masks that remaining() reads.
 */
package com.pelnovex.binding.anatomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/**
 * A creature's tearable anatomy: a list of slots, each naming the model parts it covers and the
 * joint position they sever at, plus the number of torn slots at which the body bursts.
 */
public record BodyPlan(String id, List<Slot> slots, int burstAt) {

    /** One tearable slot: its limb kind, joint position and the model part names it covers. */
    public record Slot(LimbKind kind, float x, float y, float z, List<String> parts) {}

    /**
     * Wraps the varargs part names with List.of, so each slot's part list is immutable and a null
     * name would throw. Passing no names gives an empty list, as the squid head and crawler slots
     * do. In the tables, right-side slots use positive x and left-side slots negative x; front
     * slots use positive z and rear slots negative z.
     */
    private static Slot s(LimbKind k, float x, float y, float z, String... p) {
        return new Slot(k, x, y, z, List.of(p));
    }

    /**
     * Takes burstAt before the slots, while the record's canonical order is id, slots, burstAt.
     * The slot order given here fixes each slot's bit index for remaining(), so reordering a plan
     * changes what existing masks mean.
     */
    private static BodyPlan plan(String id, int burstAt, Slot... slots) {
        return new BodyPlan(id, List.of(slots), burstAt);
    }

    /**
     * Both arm slots list "arms", so tearing either arm covers that shared part. With five slots
     * and burstAt 4, the body bursts once four of the five are torn.
     */
    public static final BodyPlan HUMANOID = plan("humanoid", 4,
            s(LimbKind.HEAD, 0f, 0.9f, 0.1f, "head", "hat"),
            s(LimbKind.ARM, 0.85f, 0.62f, 0f, "right_arm", "right_sleeve", "arms"),
            s(LimbKind.ARM, -0.85f, 0.62f, 0f, "left_arm", "left_sleeve", "arms"),
            s(LimbKind.LEG, 0.3f, 0.2f, 0f, "right_leg", "right_pants"),
            s(LimbKind.LEG, -0.3f, 0.2f, 0f, "left_leg", "left_pants"));
    public static final BodyPlan QUADRUPED = plan("quadruped", 4,
            s(LimbKind.HEAD, 0f, 0.78f, 0.95f, "head"),
            s(LimbKind.LEG, 0.5f, 0.2f, 0.55f, "right_front_leg"),
            s(LimbKind.LEG, -0.5f, 0.2f, 0.55f, "left_front_leg"),
            s(LimbKind.LEG, 0.5f, 0.2f, -0.55f, "right_hind_leg"),
            s(LimbKind.LEG, -0.5f, 0.2f, -0.55f, "left_hind_leg"));
    /**
     * The tail slot lists four alternative names, so one slot covers whichever of them a mapped
     * model uses.
     */
    public static final BodyPlan QUADRUPED_TAILED = plan("quadruped_tailed", 4,
            s(LimbKind.HEAD, 0f, 0.78f, 0.95f, "head", "real_head", "head_parts"),
            // the baby leg parts go with the adult leg of the same slot
            s(LimbKind.LEG, 0.5f, 0.2f, 0.55f, "right_front_leg", "right_front_baby_leg"),
            s(LimbKind.LEG, -0.5f, 0.2f, 0.55f, "left_front_leg", "left_front_baby_leg"),
            s(LimbKind.LEG, 0.5f, 0.2f, -0.55f, "right_hind_leg", "right_hind_baby_leg"),
            s(LimbKind.LEG, -0.5f, 0.2f, -0.55f, "left_hind_leg", "left_hind_baby_leg"),
            s(LimbKind.TAIL, 0f, 0.6f, -1.0f, "tail", "real_tail", "tail1", "tail2"));
    /**
     * Nine slots with burstAt 6, so three of the spider's slots can stay intact when it bursts.
     */
    public static final BodyPlan SPIDER = plan("spider", 6,
            s(LimbKind.HEAD, 0f, 0.5f, 1.0f, "head"),
            s(LimbKind.LEG, 0.9f, 0.4f, 0.6f, "right_front_leg"),
            s(LimbKind.LEG, -0.9f, 0.4f, 0.6f, "left_front_leg"),
            s(LimbKind.LEG, 1.0f, 0.4f, 0.2f, "right_middle_front_leg"),
            s(LimbKind.LEG, -1.0f, 0.4f, 0.2f, "left_middle_front_leg"),
            s(LimbKind.LEG, 1.0f, 0.4f, -0.2f, "right_middle_hind_leg"),
            s(LimbKind.LEG, -1.0f, 0.4f, -0.2f, "left_middle_hind_leg"),
            s(LimbKind.LEG, 0.9f, 0.4f, -0.6f, "right_hind_leg"),
            s(LimbKind.LEG, -0.9f, 0.4f, -0.6f, "left_hind_leg"));
    public static final BodyPlan CREEPER = plan("creeper", 4,
            s(LimbKind.HEAD, 0f, 0.85f, 0f, "head"),
            s(LimbKind.LEG, 0.45f, 0.12f, 0.45f, "right_front_leg"),
            s(LimbKind.LEG, -0.45f, 0.12f, 0.45f, "left_front_leg"),
            s(LimbKind.LEG, 0.45f, 0.12f, -0.45f, "right_hind_leg"),
            s(LimbKind.LEG, -0.45f, 0.12f, -0.45f, "left_hind_leg"));
    // the chicken's beak and wattle come off with its head
    public static final BodyPlan BIRD = plan("bird", 4,
            s(LimbKind.HEAD, 0f, 0.85f, 0.6f, "head", "beak", "red_thing"),
            s(LimbKind.WING, 0.8f, 0.55f, 0f, "right_wing"),
            s(LimbKind.WING, -0.8f, 0.55f, 0f, "left_wing"),
            s(LimbKind.LEG, 0.3f, 0.1f, 0f, "right_leg"),
            s(LimbKind.LEG, -0.3f, 0.1f, 0f, "left_leg"));
    /**
     * Here burstAt equals the slot count (3 of 3), so the flyer bursts only when every slot is
     * torn. The snow golem, strider, guardian, crawler and head-only plans are built the same way.
     */
    public static final BodyPlan FLYER = plan("flyer", 3,
            s(LimbKind.HEAD, 0f, 0.6f, 0.6f, "head"),
            s(LimbKind.WING, 0.9f, 0.6f, 0f, "right_wing", "right_wing_base"),
            s(LimbKind.WING, -0.9f, 0.6f, 0f, "left_wing", "left_wing_base"));
    public static final BodyPlan FLYER_ARMED = plan("flyer_armed", 4,
            s(LimbKind.HEAD, 0f, 0.85f, 0.1f, "head"),
            s(LimbKind.ARM, 0.7f, 0.5f, 0f, "right_arm"),
            s(LimbKind.ARM, -0.7f, 0.5f, 0f, "left_arm"),
            s(LimbKind.WING, 0.6f, 0.6f, -0.8f, "right_wing"),
            s(LimbKind.WING, -0.6f, 0.6f, -0.8f, "left_wing"));
    /**
     * Four slots with burstAt 3. The rear fin slot gathers three tail-like part names into one
     * slot.
     */
    public static final BodyPlan FISH = plan("fish", 3,
            s(LimbKind.HEAD, 0f, 0.5f, 0.9f, "head"),
            s(LimbKind.FIN, 0.8f, 0.4f, 0.3f, "right_fin"),
            s(LimbKind.FIN, -0.8f, 0.4f, 0.3f, "left_fin"),
            s(LimbKind.FIN, 0f, 0.5f, -1.0f, "tail_fin", "back_fin", "tail"));
    public static final BodyPlan DOLPHIN = plan("dolphin", 3,
            s(LimbKind.HEAD, 0f, 0.5f, 0.95f, "head"),
            s(LimbKind.FIN, 0.8f, 0.35f, 0.3f, "right_fin"),
            s(LimbKind.FIN, -0.8f, 0.35f, 0.3f, "left_fin"),
            s(LimbKind.FIN, 0f, 0.5f, -1.0f, "tail", "tail_fin"));
    // the squid's head slot names no parts
    public static final BodyPlan SQUID = plan("squid", 5,
            s(LimbKind.HEAD, 0f, 0.8f, 0f),
            s(LimbKind.TENTACLE, 0.7f, 0.1f, 0f, "tentacle0"),
            s(LimbKind.TENTACLE, 0.5f, 0.1f, 0.5f, "tentacle1"),
            s(LimbKind.TENTACLE, 0f, 0.1f, 0.7f, "tentacle2"),
            s(LimbKind.TENTACLE, -0.5f, 0.1f, 0.5f, "tentacle3"),
            s(LimbKind.TENTACLE, -0.7f, 0.1f, 0f, "tentacle4"),
            s(LimbKind.TENTACLE, -0.5f, 0.1f, -0.5f, "tentacle5"),
            s(LimbKind.TENTACLE, 0f, 0.1f, -0.7f, "tentacle6"),
            s(LimbKind.TENTACLE, 0.5f, 0.1f, -0.5f, "tentacle7"));
    /**
     * The only plan with no HEAD slot: a 3 by 3 grid of tentacles at x and z of -0.6, 0 and 0.6,
     * bursting after six of the nine are torn.
     */
    public static final BodyPlan GHAST = plan("ghast", 6,
            s(LimbKind.TENTACLE, 0.6f, 0.1f, 0.6f, "tentacle0"),
            s(LimbKind.TENTACLE, 0f, 0.1f, 0.6f, "tentacle1"),
            s(LimbKind.TENTACLE, -0.6f, 0.1f, 0.6f, "tentacle2"),
            s(LimbKind.TENTACLE, 0.6f, 0.1f, 0f, "tentacle3"),
            s(LimbKind.TENTACLE, 0f, 0.1f, 0f, "tentacle4"),
            s(LimbKind.TENTACLE, -0.6f, 0.1f, 0f, "tentacle5"),
            s(LimbKind.TENTACLE, 0.6f, 0.1f, -0.6f, "tentacle6"),
            s(LimbKind.TENTACLE, 0f, 0.1f, -0.6f, "tentacle7"),
            s(LimbKind.TENTACLE, -0.6f, 0.1f, -0.6f, "tentacle8"));
    /**
     * Slot k holds parts k, k+4 and k+8. For example, the second rod slot holds part1, part5 and
     * part9, so all twelve rods are split evenly across four slots.
     */
    public static final BodyPlan BLAZE = plan("blaze", 4,
            s(LimbKind.HEAD, 0f, 0.85f, 0f, "head"),
            // the twelve rods, grouped three per slot
            s(LimbKind.ARM, 0.8f, 0.55f, 0f, "part0", "part4", "part8"),
            s(LimbKind.ARM, 0f, 0.55f, 0.8f, "part1", "part5", "part9"),
            s(LimbKind.ARM, -0.8f, 0.55f, 0f, "part2", "part6", "part10"),
            s(LimbKind.ARM, 0f, 0.55f, -0.8f, "part3", "part7", "part11"));
    public static final BodyPlan SNOW_GOLEM = plan("snow_golem", 3,
            s(LimbKind.HEAD, 0f, 0.9f, 0f, "head"),
            s(LimbKind.ARM, 0.8f, 0.6f, 0f, "right_arm"),
            s(LimbKind.ARM, -0.8f, 0.6f, 0f, "left_arm"));
    public static final BodyPlan STRIDER = plan("strider", 2,
            s(LimbKind.LEG, 0.45f, 0.25f, 0f, "right_leg"),
            s(LimbKind.LEG, -0.45f, 0.25f, 0f, "left_leg"));
    public static final BodyPlan GUARDIAN = plan("guardian", 2,
            s(LimbKind.HEAD, 0f, 0.5f, 0.9f, "eye"),
            s(LimbKind.FIN, 0f, 0.5f, -1.0f, "tail0", "tail"));
    /**
     * A single slot with no part names and burstAt 1, so the first tear bursts the body.
     */
    public static final BodyPlan CRAWLER = plan("crawler", 1,
            s(LimbKind.HEAD, 0f, 0.5f, 0.9f));
    public static final BodyPlan FROG = plan("frog", 4,
            s(LimbKind.HEAD, 0f, 0.75f, 0.6f, "head"),
            s(LimbKind.ARM, 0.5f, 0.2f, 0.4f, "right_arm"),
            s(LimbKind.ARM, -0.5f, 0.2f, 0.4f, "left_arm"),
            s(LimbKind.LEG, 0.5f, 0.2f, -0.4f, "right_leg"),
            s(LimbKind.LEG, -0.5f, 0.2f, -0.4f, "left_leg"));
    /**
     * Six slots with burstAt 4. Each hind slot holds both the foot and the haunch, so they come
     * off together.
     */
    public static final BodyPlan RABBIT = plan("rabbit", 4,
            // ears and nose come off with the head
            s(LimbKind.HEAD, 0f, 0.75f, 0.7f, "head", "right_ear", "left_ear", "nose"),
            s(LimbKind.LEG, 0.4f, 0.2f, 0.5f, "right_front_leg"),
            s(LimbKind.LEG, -0.4f, 0.2f, 0.5f, "left_front_leg"),
            s(LimbKind.LEG, 0.5f, 0.2f, -0.4f, "right_hind_foot", "right_haunch"),
            s(LimbKind.LEG, -0.5f, 0.2f, -0.4f, "left_hind_foot", "left_haunch"),
            s(LimbKind.TAIL, 0f, 0.5f, -1.0f, "tail"));
    public static final BodyPlan AXOLOTL = plan("axolotl", 4,
            s(LimbKind.HEAD, 0f, 0.5f, 0.9f, "head"),
            s(LimbKind.LEG, 0.6f, 0.2f, 0.4f, "right_front_leg"),
            s(LimbKind.LEG, -0.6f, 0.2f, 0.4f, "left_front_leg"),
            s(LimbKind.LEG, 0.6f, 0.2f, -0.4f, "right_hind_leg"),
            s(LimbKind.LEG, -0.6f, 0.2f, -0.4f, "left_hind_leg"),
            s(LimbKind.TAIL, 0f, 0.5f, -1.0f, "tail"));
    public static final BodyPlan SNIFFER = plan("sniffer", 5,
            s(LimbKind.HEAD, 0f, 0.6f, 1.0f, "head"),
            s(LimbKind.LEG, 0.7f, 0.15f, 0.6f, "right_front_leg"),
            s(LimbKind.LEG, -0.7f, 0.15f, 0.6f, "left_front_leg"),
            s(LimbKind.LEG, 0.7f, 0.15f, 0f, "right_mid_leg"),
            s(LimbKind.LEG, -0.7f, 0.15f, 0f, "left_mid_leg"),
            s(LimbKind.LEG, 0.7f, 0.15f, -0.6f, "right_hind_leg"),
            s(LimbKind.LEG, -0.7f, 0.15f, -0.6f, "left_hind_leg"));
    public static final BodyPlan HEAD_ONLY = plan("head_only", 1,
            s(LimbKind.HEAD, 0f, 0.6f, 0f, "head"));
    // ── the mod's own mobs ─────────────────────────────
    public static final BodyPlan CHANTER = plan("chanter", 4,
            s(LimbKind.HEAD, 0f, 0.93f, 0.1f, "head"),
            s(LimbKind.ARM, 1.1f, 0.8f, 0.2f, "right_arm"),
            s(LimbKind.ARM, -1.1f, 0.8f, 0.2f, "left_arm"),
            s(LimbKind.LEG, 0.34f, 0.22f, 0.0f, "right_leg"),
            s(LimbKind.LEG, -0.34f, 0.22f, 0.0f, "left_leg"));
    public static final BodyPlan STARWRETCH = plan("starwretch", 4,
            s(LimbKind.HEAD, 0f, 0.75f, 0.55f, "head"),
            s(LimbKind.ARM, 0.6f, 0.68f, 0.3f, "right_arm"),
            s(LimbKind.ARM, -0.6f, 0.68f, 0.3f, "left_arm"),
            s(LimbKind.LEG, 0.35f, 0.25f, -0.1f, "right_leg"),
            s(LimbKind.LEG, -0.35f, 0.25f, -0.1f, "left_leg"));
    public static final BodyPlan BELLWARDEN = plan("bellwarden", 4,
            s(LimbKind.HEAD, 0f, 0.62f, 0.3f, "head"),
            s(LimbKind.ARM, 0.7f, 0.52f, 0.2f, "right_arm"),
            s(LimbKind.ARM, -0.7f, 0.52f, 0.2f, "left_arm"),
            s(LimbKind.LEG, 0.3f, 0.15f, 0.0f, "right_leg"),
            s(LimbKind.LEG, -0.3f, 0.15f, 0.0f, "left_leg"));
    public static final BodyPlan SLEEPLESS = plan("sleepless", 4,
            s(LimbKind.HEAD, 0f, 0.91f, 0.1f, "head"),
            s(LimbKind.ARM, 0.75f, 0.74f, 0.05f, "right_arm"),
            s(LimbKind.ARM, -0.75f, 0.74f, 0.05f, "left_arm"),
            s(LimbKind.LEG, 0.3f, 0.22f, 0.0f, "right_leg"),
            s(LimbKind.LEG, -0.3f, 0.22f, 0.0f, "left_leg"));

    // The fallback for any tearable entity without its own plan.
    public static final BodyPlan GENERIC = plan("generic", 3,
            s(LimbKind.HEAD, 0f, 0.9f, 0.3f, "head"),
            s(LimbKind.LEG, 0.4f, 0.15f, 0f, "right_leg"),
            s(LimbKind.LEG, -0.4f, 0.15f, 0f, "left_leg"));

    /**
     * Filled only by map() in the static block below. It must be declared above that block,
     * because static initializers run in textual order and map() would otherwise meet a null map.
     */
    private static final Map<String, BodyPlan> BY_ID = new HashMap<>();
    // entities that never get a plan
    private static final Set<String> UNTEARABLE = Set.of("minecraft:ender_dragon", "minecraft:wither",
            "minecraft:slime", "minecraft:magma_cube", "minecraft:armor_stand", "minecraft:player", "binding:maw",
            "binding:unblinking", "binding:gatekeeper", "binding:gatekeeper_globe", "binding:gatekeeper_echo",
            "binding:broodtree", "binding:anglehound", "binding:dreamer", "binding:dream_cord", "binding:dreamed",
            "binding:mother", "binding:broodling", "binding:welter");
    /**
     * A blank final, so it is assigned inside the static block and must be set before the map call
     * that uses it.
     */
    public static final BodyPlan DREAMHERD;
    static {
        // Every id here shares the same HUMANOID instance; ids without a namespace get
        // "minecraft:" prepended by map().
        map(HUMANOID, "zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray",
                "wither_skeleton", "bogged", "enderman", "giant",
                "piglin", "piglin_brute", "zombified_piglin", "pillager", "vindicator", "evoker", "illusioner",
                "villager", "wandering_trader", "witch", "iron_golem", "warden",
                "binding:mire_stalker",
                "binding:watchful_acolyte", "binding:watchful_priest",
                "binding:drowned_acolyte", "binding:drowned_priest",
                "binding:flesh_wed_acolyte", "binding:flesh_wed_priest",
                "binding:unwoken_acolyte", "binding:unwoken_priest");
        map(CHANTER, "binding:chanter");
        map(STARWRETCH, "binding:starwretch");
        map(BELLWARDEN, "binding:unwoken_bellwarden");
        map(SLEEPLESS, "binding:sleepless");
        // Plain names such as "cow" become "minecraft:cow". An id listed under two plans would
        // keep whichever map call ran last.
        map(QUADRUPED, "cow", "mooshroom", "pig", "sheep", "goat", "llama", "trader_llama",
                "polar_bear", "panda", "hoglin", "zoglin", "ravager", "turtle", "camel");
        // Namespaced ids such as "binding:voidwing" are stored unchanged because they already
        // contain a colon.
        map(QUADRUPED_TAILED, "wolf", "fox", "cat", "ocelot", "horse", "donkey", "mule",
                "skeleton_horse", "zombie_horse", "armadillo", "binding:voidwing");
        map(SPIDER, "spider", "cave_spider");
        map(CREEPER, "creeper");
        map(BIRD, "chicken", "parrot");
        map(FLYER, "bat", "phantom", "bee", "binding:eyeling");
        map(FLYER_ARMED, "allay", "vex");
        map(FISH, "cod", "salmon", "pufferfish", "tropical_fish");
        map(DOLPHIN, "dolphin");
        map(SQUID, "squid", "glow_squid");
        map(GHAST, "ghast");
        map(BLAZE, "blaze");
        map(SNOW_GOLEM, "snow_golem");
        map(STRIDER, "strider");
        map(GUARDIAN, "guardian", "elder_guardian");
        // Crawler plans carry no part names, so these entities add nothing to partNames().
        map(CRAWLER, "silverfish", "endermite", "tadpole");
        map(FROG, "frog");
        map(RABBIT, "rabbit");
        map(AXOLOTL, "axolotl");
        map(SNIFFER, "sniffer");
        map(HEAD_ONLY, "shulker", "breeze");
        // Five slots with burstAt 5, so this plan bursts only when every slot is torn.
        DREAMHERD = plan("dreamherd", 5,
                s(LimbKind.HEAD, 0f, 0.92f, 0.35f, "head"),
                s(LimbKind.ARM, 0.75f, 0.7f, 0.1f, "right_arm"),
                s(LimbKind.ARM, -0.75f, 0.7f, 0.1f, "left_arm"),
                s(LimbKind.LEG, 0.3f, 0.2f, 0f, "right_leg"),
                s(LimbKind.LEG, -0.3f, 0.2f, 0f, "left_leg"));
        map(DREAMHERD, "binding:dreamherd");
    }
    // ids without a namespace are vanilla ones
    private static void map(BodyPlan p, String... ids) {
        // The key is built by checking for a colon. For example, "zombie" becomes
        // "minecraft:zombie" and "binding:chanter" stays as it is. HashMap.put replaces an earlier
        // entry with the same key.
        for (String id : ids) BY_ID.put(id.contains(":") ? id : "minecraft:" + id, p);
    }

    /** null = untearable; entities without their own plan get {@link #GENERIC}. */
    public static @Nullable BodyPlan of(EntityType<?> type) {
        // Turns the type's registry key into the "namespace:path" string form that BY_ID and
        // UNTEARABLE use, for example "minecraft:cow".
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        // These null returns are checked before the BY_ID lookup, so they take priority even if
        // one of these ids were also mapped.
        if (UNTEARABLE.contains(id) || "binding:oldest".equals(id)) return null;
        if ("binding:carillon".equals(id)) return null;
        if ("binding:cantor".equals(id)) return null;
        if ("binding:vigil".equals(id)) return null;
        if ("binding:grafter".equals(id)) return null;
        // A type absent from both UNTEARABLE and BY_ID, such as one registered elsewhere, gets
        // GENERIC instead of null. For example, "minecraft:cow" returns QUADRUPED, while
        // "binding:maw" never reaches this line.
        return BY_ID.getOrDefault(id, GENERIC);
    }

    /** Every part name any plan knows, including the generic fallback. */
    public static Set<String> partNames() {
        // A new mutable set on each call, so callers can change it without affecting the plans.
        Set<String> out = new HashSet<>();
        // Iterates a copy of BY_ID's values, so a plan mapped to many ids is visited many times,
        // and the set removes the repeated names.
        for (BodyPlan plan : new ArrayList<>(BY_ID.values())) {
            for (Slot s : plan.slots()) out.addAll(s.parts());
        }
        // GENERIC is never passed to map(), so it is not in BY_ID and its parts are added
        // separately here.
        for (Slot s : GENERIC.slots()) out.addAll(s.parts());
        return out;
    }

    /** Indices of the slots whose bit is not set in the torn mask. */
    public List<Integer> remaining(int masked) {
        // Unlike the static members, this is an instance method that reads this plan's own slots.
        List<Integer> out = new ArrayList<>();
        // Bit i of masked marks slot i as torn. For HUMANOID with masked 5 (binary 101), bits 0
        // and 2 are set, so head and right arm are torn and the result is [1, 3, 4]. Because 1 <<
        // i uses i modulo 32 for an int, the scheme only holds for plans with at most 32 slots;
        // the largest here has nine.
        for (int i = 0; i < slots.size(); i++) if ((masked & (1 << i)) == 0) out.add(i);
        return out;
    }
}
