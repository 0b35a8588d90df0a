package com.pelnovex.binding.invasion;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * What each Old One sends during an invasion: every kin, how it comes, and when it may be sent.
 */
public final class InvasionKin {

    private InvasionKin() {
    }

    /** How a send reaches the surface. */
    public enum Way {
        GROUND,   // comes along land to its feet
        AIR,      // drifts down over the target
        POOL,     // up out of the nearest water
        MIRE,     // up out of the nearest mire
        FLESH,    // burrows up into you
        FALLING,  // comes down as a star
        SLEEPWALK // walks in on its own; never set on the prey directly
    }

    /**
     * One creature a god can send — a {@code weight} chooses between them, {@code fromPhase} holds back what is
     * too big for the first waves, and {@code most} caps how many may come at once (0 for no cap).
     */
    public record Kin(String id, int weight, int cost, Way way, int fromPhase, int most) {}

    /** Each kind's roster of kin. */
    private static final Map<InvasionKind, List<Kin>> KIN = new EnumMap<>(InvasionKind.class);

    /**
     * Persistent-data keys. Renaming one leaves the values already saved on existing mobs under
     * the old key.
     */
    public static final String TAG = "binding_invasion";
    public static final String COST = "binding_invasion_cost";
    public static final String FELL = "binding_invasion_fell";

    static {
        KIN.put(InvasionKind.GATE, List.of(
                new Kin("binding:gazer", 10, 1, Way.AIR, 1, 0),
                new Kin("binding:hourmantis", 8, 2, Way.GROUND, 1, 0),
                new Kin("binding:voidkite", 5, 1, Way.AIR, 1, 0),
                new Kin("binding:anglehound", 3, 2, Way.GROUND, 2, 0),
                new Kin("binding:pendulum", 2, 4, Way.GROUND, 3, 1)));
        KIN.put(InvasionKind.MIRE, List.of(
                new Kin("binding:mire_stalker", 10, 2, Way.GROUND, 1, 0),
                new Kin("binding:lanternjaw", 6, 1, Way.MIRE, 1, 0),
                new Kin("binding:sinker", 4, 1, Way.POOL, 1, 0),
                new Kin("binding:keener", 2, 4, Way.GROUND, 3, 1)));
        KIN.put(InvasionKind.VISCERA, List.of(
                new Kin("binding:mouthcrawler", 10, 1, Way.GROUND, 1, 0),
                new Kin("binding:gutworm", 8, 1, Way.FLESH, 1, 0),
                new Kin("binding:pustule", 6, 1, Way.AIR, 1, 0),
                new Kin("binding:cerebrant", 3, 2, Way.GROUND, 2, 0),
                new Kin("binding:bellows", 3, 2, Way.AIR, 2, 0),
                new Kin("binding:skinless", 1, 3, Way.GROUND, 3, 1),
                new Kin("binding:amalgam", 2, 4, Way.GROUND, 3, 1)));
        KIN.put(InvasionKind.WHORL, List.of(
                new Kin("binding:unwoken_acolyte", 8, 1, Way.SLEEPWALK, 1, 0),
                new Kin("binding:unwoken_priest", 3, 2, Way.SLEEPWALK, 1, 0),
                new Kin("binding:starwretch", 5, 2, Way.FALLING, 1, 0),
                new Kin("binding:welter", 3, 2, Way.AIR, 2, 0),
                new Kin("binding:unwoken_bellwarden", 2, 4, Way.SLEEPWALK, 3, 1)));
    }

    /** Every kin a god may commit, coming on in their turn. */
    public static List<Kin> of(InvasionKind kind) {
        // Every kind is filled in the static block, so this never returns null for a non-null
        // kind.
        return KIN.get(kind);
    }

    /** The kin of a rite that are actually in the game right now — the ones a warning may truthfully name. */
    public static List<Kin> present(InvasionKind kind) {
        return KIN.get(kind).stream().filter(k -> type(k.id()) != null).toList();
    }

    /**
     * The kin to send next, drawn from those open this far on: past their turn and under their cap, by
     * weight. {@code standIns} lets one whose true kind is not yet registered be picked as well.
     * Null when none is open.
     */
    @Nullable
    public static Kin pick(InvasionKind kind, int phase, Map<String, Integer> counted, RandomSource random, boolean standIns) {
        // Both loops apply the same filter, so the weights summed here match the ones spent below.
        // For GATE at phase 1 with all kin registered, the total is 10 + 8 + 5 = 23. A roll of 0–9
        // picks gazer, 10–17 hourmantis and 18–22 voidkite.
        int total = 0;
        for (Kin k : KIN.get(kind)) if (fits(k, phase, counted, standIns)) total += k.weight();
        // nextInt needs a positive bound, so an empty or all-capped roster returns null here
        // instead of rolling.
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (Kin k : KIN.get(kind)) {
            if (!fits(k, phase, counted, standIns)) continue;
            roll -= k.weight();
            if (roll < 0) return k;
        }
        // The roll is below the total of the same filtered weights, so the loop returns before it
        // gets here.
        return null; // not reached
    }

    private static boolean fits(Kin k, int phase, Map<String, Integer> counted, boolean standIns) {
        // A most of 0 or below means no cap. An id missing from counted counts as 0 sent.
        return phase >= k.fromPhase()
                && (k.most() <= 0 || counted.getOrDefault(k.id(), 0) < k.most())
                // An unregistered kin only fits when stand-ins are allowed.
                && (standIns || type(k.id()) != null);
    }

    /**
     * The thing a kin goes as until its true self is registered. A kin that arrives by air goes as a vex, any
     * other as a zombie.
     */
    private static EntityType<?> standIn(Kin kin) {
        // A vex can fly, so it can stand in for a kin that comes by air.
        return kin.way() == Way.AIR ? EntityType.VEX : EntityType.ZOMBIE;
    }

    @Nullable
    public static EntityType<?> type(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // Checking containsKey first keeps an unknown id from falling back to the entity
        // registry's default type. tryParse gives null for a malformed id.
        return key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                ? BuiltInRegistries.ENTITY_TYPE.get(key) : null;
    }

    /** Whether an entity of this id is in the game yet. */
    public static boolean registered(String id) {
        return type(id) != null;
    }

    /**
     * Bring one kin up at {@code at} and set it on {@code prey}. When the kin is not yet registered, a stand-in
     * named after it is sent in its place, but only while stand-ins are enabled. Returns the mob, or null if
     * stand-ins are off or the entity could not be made as a mob.
     */
    @Nullable
    public static Mob bring(ServerLevel level, int invasion, Kin kin, Vec3 at, float yaw, @Nullable ServerPlayer prey) {
        EntityType<?> type = type(kin.id());
        boolean standIn = type == null;
        if (standIn) {
            if (!InvasionCommand.standIns()) return null;
            type = standIn(kin);
        }
        // create may give null. A non-mob result is discarded below rather than left loose.
        Entity made = type.create(level);
        // The name is set before the mob check; a discarded non-mob gets it too, but harmlessly.
        if (standIn && made != null) made.setCustomName(Component.literal(kin.id() + " (stand-in)"));
        if (!(made instanceof Mob mob)) {
            if (made != null) made.discard();
            return null;
        }

        // Position is set before finalizing, because the difficulty passed in is taken at the same
        // point.
        mob.moveTo(at.x, at.y, at.z, yaw, 0);
        EventHooks.finalizeMobSpawn(mob, level,
                level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.EVENT, null);
        mob.getPersistentData().putInt(TAG, invasion);
        mob.getPersistentData().putInt(COST, kin.cost());
        // Invasion kin never despawn.
        mob.setPersistenceRequired();
        // Sleepwalkers are not set on the prey.
        if (prey != null && kin.way() != Way.SLEEPWALK) mob.setTarget(prey);
        // Added last, so the mob enters the world with its tags, persistence and target already
        // set. Any passengers that finalizing gave it come along.
        level.addFreshEntityWithPassengers(mob);
        return mob;
    }

    /** The invasion number a kin belongs to, or -1. */
    public static int invasionOf(Entity entity) {
        // Entities that were never brought by an invasion have no tag and give -1.
        return entity.getPersistentData().contains(TAG)
                ? entity.getPersistentData().getInt(TAG) : -1;
    }

    /**
     * What it costs to let this one stand — its {@link Kin#cost()}, carried as a tag like the invasion it belongs
     * to. An entity without a cost counts one.
     */
    public static int costOf(Entity entity) {
        // An entity without the tag reads 0, and any cost of 0 or below counts as 1.
        return Math.max(1, entity.getPersistentData().getInt(COST));
    }

    /** Which kind each watched entity id points to, and from which notice on. */
    private static final Map<String, Noticed> NOTICED;

    static {
        NOTICED = new HashMap<>();
        notices(InvasionKind.GATE, 1, "binding:gazer", "binding:hourmantis", "binding:voidkite",
                "binding:anglehound", "binding:watchful_acolyte");
        notices(InvasionKind.GATE, 3, "binding:watchful_priest");
        notices(InvasionKind.GATE, 5, "binding:pendulum", "binding:unblinking");
        notices(InvasionKind.MIRE, 1, "binding:mire_stalker", "binding:lanternjaw", "binding:sinker",
                "binding:drowned_acolyte", "binding:dreamed");
        notices(InvasionKind.MIRE, 3, "binding:drowned_priest");
        notices(InvasionKind.MIRE, 5, "binding:keener", "binding:maw");
        notices(InvasionKind.VISCERA, 1, "binding:mouthcrawler", "binding:gutworm", "binding:pustule",
                "binding:phagocyte", "binding:bellows", "binding:cerebrant", "binding:skinless", "binding:stonebearer",
                "binding:broodling", "binding:flesh_wed_acolyte");
        notices(InvasionKind.VISCERA, 3, "binding:flesh_wed_priest", "binding:broodtree");
        notices(InvasionKind.VISCERA, 5, "binding:amalgam", "binding:gutwyrm");
        notices(InvasionKind.WHORL, 1, "binding:unwoken_acolyte", "binding:chanter", "binding:welter",
                "binding:starwretch");
        notices(InvasionKind.WHORL, 3, "binding:unwoken_priest");
        notices(InvasionKind.WHORL, 5, "binding:unwoken_bellwarden");
    }

    private static void notices(InvasionKind kind, int notice, String... ids) {
        // A later call for the same id replaces the earlier entry.
        for (String id : ids) NOTICED.put(id, new Noticed(kind, notice));
    }

    public record Noticed(InvasionKind kind, int notice) {}

    /** What this entity's presence signals, or null for one that points to no invasion. */
    @Nullable
    public static Noticed noticed(Entity entity) {
        // Keys are compared as "namespace:path" strings, the same form as the ids listed above.
        return NOTICED.get(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
    }

}
