/*
 * Works out, once per worn creature type, a set of traits and four attribute amounts from the
 * type's registry id and vanilla entity tags, then applies them to the bearer. tick runs every
 * tick: on the client it only bends the local player's velocity, and on the server it re-syncs
 * attribute modifiers once a second, clears fire and freeze ticks, hurts water-haters, sheds
 * refused effects, scares nearby mobs and rings bells. Event handlers for damage, falling,
 * breathing, effects and mob targeting read the same cached Knacks through of. All cached Knacks
 * are immutable, so client and server threads can share them.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.backofsky.kin.Drowsy;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.relic.CultRelics;
import com.pelnovex.binding.unwoken.UnwokenSounds;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Held passives: what wearing a creature's corpse lets the bearer do for as long as it's worn.
 *
 * <p>Movement tweaks run on the local client; attributes, effect immunities, scaring and bells run on the server.
 */
final class Passives {

    private Passives() {}

    /** One passive, by what it actually does. */
    enum Trait {
        /**
         * Each constant is granted only in work and read only through Knacks.has; several, such as
         * SLOW_FALL and NO_FALL, are always granted together for flyers.
         */
        CLIMB, SLOW_FALL, NO_FALL, GILLS, SWIM, FIREPROOF, NO_WITHER, NO_POISON, NO_FREEZE,
        NO_FATIGUE, NO_DARKNESS, WATER_HURTS, SCARES_CREEPERS, SCARES_SKELETONS, NO_BLEED, NO_SLEEP, BELLS
    }

    /** The bearer's knacks, computed once per worn creature type. */
    record Knacks(Set<Trait> traits, double step, double jump, double safeFall, double steady) {
        boolean has(Trait trait) { return traits.contains(trait); }
    }

    /**
     * The only value of returns for a null corpse, and tick and others compare against it by
     * identity; a worn creature with no passives still gets its own empty Knacks from work, so
     * those checks run and simply find nothing.
     */
    private static final Knacks NONE = new Knacks(Set.of(), 0, 0, 0, 0);

    /** Knacks per creature type, computed on first use. */
    private static final Map<EntityType<?>, Knacks> CACHE = new ConcurrentHashMap<>();

    /**
     * Multiplies downward speed on each client tick, so a fall speed of -0.5 becomes -0.35.
     */
    private static final double SLOW_FALL_DRAG = 0.7;

    /**
     * Keyed by entity type, so every corpse of one type shares a result; the ConcurrentHashMap
     * lets the client and server threads fill it at once.
     */
    static Knacks of(@Nullable CorpseData worn) {
        return worn == null ? NONE : CACHE.computeIfAbsent(worn.type(), Passives::work);
    }

    /** Drops the cached knacks, so they are worked out again from the current tags. */
    static void forgetTags() {
        CACHE.clear();
    }

    /**
     * The flag checks come first, then the ternary chains, where the first matching id wins, and
     * last the per-creature blocks that adjust step and steady, so their order decides the final
     * amounts.
     */
    private static Knacks work(EntityType<?> type) {
        // Vanilla ids come back as a bare path and all others as "namespace:path", which is why
        // the lists mix "spider" with "binding:mouthcrawler".
        String id = id(type);
        EnumSet<Trait> traits = EnumSet.noneOf(Trait.class);

        if (is(id, "spider", "cave_spider", "binding:mouthcrawler")) traits.add(Trait.CLIMB);
        // Flyers get both traits: SLOW_FALL adds drag on the client and NO_FALL cancels the
        // damage.
        if (is(id, "chicken", "parrot", "phantom", "bat", "bee", "allay", "vex", "blaze", "ghast",
                "binding:gazer", "binding:unblinking", "binding:bellows",
                "binding:pustule", "binding:phagocyte", "binding:gutwyrm",
                "binding:voidkite", "binding:voidwing", "binding:welter")) {
            traits.add(Trait.SLOW_FALL);
            traits.add(Trait.NO_FALL);
        }
        // These get NO_FALL only, with no drag, so they drop at full speed and land unharmed.
        if (type.is(EntityTypeTags.FALL_DAMAGE_IMMUNE) || is(id, "slime", "magma_cube", "binding:starwretch")) {
            traits.add(Trait.NO_FALL);
        }
        if (type.is(EntityTypeTags.CAN_BREATHE_UNDER_WATER)
                || is(id, "iron_golem", "binding:lanternjaw", "binding:sinker", "binding:keener", "binding:welter")) {
            traits.add(Trait.GILLS);
        }
        if (type.is(EntityTypeTags.AQUATIC) || is(id, "drowned", "frog", "binding:sinker")) {
            traits.add(Trait.SWIM);
        }
        // Taken from the entity type's own fire-immune flag rather than from a tag or name.
        if (type.fireImmune()) traits.add(Trait.FIREPROOF);
        if (is(id, "wither_skeleton", "wither")) traits.add(Trait.NO_WITHER);
        if (type.is(EntityTypeTags.IGNORES_POISON_AND_REGEN) || is(id, "spider", "cave_spider")) traits.add(Trait.NO_POISON);
        if (type.is(EntityTypeTags.FREEZE_IMMUNE_ENTITY_TYPES)) traits.add(Trait.NO_FREEZE);
        if (is(id, "guardian", "elder_guardian")) traits.add(Trait.NO_FATIGUE);
        if (is(id, "warden")) traits.add(Trait.NO_DARKNESS);
        // Acted on in tick, as drowning damage while wet.
        if (is(id, "enderman", "blaze", "snow_golem", "strider")) traits.add(Trait.WATER_HURTS);
        if (is(id, "cat", "ocelot")) traits.add(Trait.SCARES_CREEPERS);
        if (is(id, "wolf")) traits.add(Trait.SCARES_SKELETONS);
        if (is(id, "binding:flesh_wed_acolyte", "binding:flesh_wed_priest")) traits.add(Trait.NO_BLEED);
        if (is(id, "binding:unwoken_acolyte", "binding:unwoken_priest", "binding:unwoken_bellwarden")) {
            traits.add(Trait.NO_SLEEP);
            traits.add(Trait.BELLS);
        }

        // Added to the player's step height by an ADD_VALUE modifier in set, so 0.5 raises
        // whatever base value the player has.
        double step = is(id, "horse", "donkey", "mule", "skeleton_horse", "zombie_horse", "camel", "llama",
                "trader_llama", "iron_golem", "ravager", "warden", "sniffer", "hoglin", "zoglin",
                "polar_bear", "binding:amalgam", "binding:cerebrant", "binding:keener", "binding:pendulum",
                "binding:anglehound", "binding:chanter", "binding:starwretch", "binding:unwoken_bellwarden") ? 0.5 : 0;
        // Nested ternaries pick one amount per id: rabbit 0.25, frog 0.2, the goat group 0.15,
        // else 0.
        double jump = is(id, "rabbit") ? 0.25 : is(id, "frog") ? 0.2 : is(id, "goat", "slime", "magma_cube", "binding:hourmantis") ? 0.15 : 0;
        // Extra blocks of safe fall distance; a goat adds 7.
        double safeFall = is(id, "goat") ? 7 : is(id, "binding:hourmantis") ? 4 : is(id, "rabbit", "frog", "fox", "horse", "donkey", "mule", "llama", "trader_llama") ? 3 : 0;
        // Knockback resistance; 1 for the golem and warden means knockback is fully resisted.
        double steady = is(id, "iron_golem", "warden") ? 1
                : is(id, "binding:amalgam") ? 0.8
                : is(id, "ravager") ? 0.75
                : is(id, "hoglin", "zoglin", "binding:lanternjaw", "binding:keener", "binding:unwoken_bellwarden") ? 0.6
                : is(id, "sniffer", "binding:pendulum") ? 0.5 : 0;

        // Math.max only raises the chained values, so a dreamherd's step goes from 0 to 0.5 and a
        // higher steady would be kept.
        if (is(id, "binding:dreamherd")) {
            traits.add(Trait.NO_SLEEP);
            traits.add(Trait.BELLS);
            step = Math.max(step, 0.5);
            steady = Math.max(steady, 0.8);
        }

        // These blocks assign outright, replacing whatever the chains produced.
        if (is(id, "binding:vigil")) {
            traits.add(Trait.NO_DARKNESS);
            step = 0.5;
            steady = 0.8;
        }
        if (is(id, "binding:carillon")) {
            traits.add(Trait.NO_SLEEP);
            traits.add(Trait.BELLS);
            step = 0.5;
            steady = 0.8;
        }

        if (is(id, "binding:cantor")) {
            traits.add(Trait.SWIM);
            step = 0.5;
            steady = 0.8;
        }

        if (is(id, "binding:grafter")) {
            traits.add(Trait.NO_BLEED);
            step = 0.5;
            steady = 0.8;
        }

        // Set.copyOf gives an immutable set, so a cached Knacks cannot change after it is shared.
        return new Knacks(Set.copyOf(traits), step, jump, safeFall, steady);
    }

    private static String id(EntityType<?> type) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return "minecraft".equals(key.getNamespace()) ? key.getPath() : key.toString();
    }

    /**
     * A plain linear scan, which costs little because work runs once per type.
     */
    private static boolean is(String id, String... any) {
        for (String candidate : any) if (candidate.equals(id)) return true;
        return false;
    }

    /** Client side: movement for the local player. Server side: attributes every second and the other passives. */
    static void tick(Player player, @Nullable CorpseData worn) {
        Knacks knacks = of(worn);

        // Only the local player's copy is moved, since the client drives its own player's motion;
        // other players on the client are left alone.
        if (player.level().isClientSide) {
            if (player.isLocalPlayer() && knacks != NONE) move(player, knacks);
            return;
        }

        ServerPlayer server = (ServerPlayer) player;
        // Runs before the NONE return, so taking the corpse off removes the modifiers within 20
        // ticks.
        if (player.tickCount % 20 == 0) attributes(server, knacks);
        if (knacks == NONE) return;

        // Matches the reset in move, so landing after climbing deals no fall damage on the server.
        if (knacks.has(Trait.CLIMB) && onWall(player)) player.resetFallDistance();

        if (knacks.has(Trait.FIREPROOF) && player.getRemainingFireTicks() > 0) {
            // Takes 3 fire ticks off on each tick, clamped at 0.
            player.setRemainingFireTicks(Math.max(0, player.getRemainingFireTicks() - 3));
        }
        if (knacks.has(Trait.NO_FREEZE) && player.getTicksFrozen() > 0) {
            player.setTicksFrozen(0);
        }
        // One point of drowning damage every 10 ticks, which is 2 per second while in water, rain
        // or bubbles.
        if (knacks.has(Trait.WATER_HURTS) && player.tickCount % 10 == 0 && player.isInWaterRainOrBubble()) {
            player.hurt(player.damageSources().drown(), 1f);
        }

        if (player.tickCount % 20 == 0) {
            shed(server, knacks);
            if (knacks.has(Trait.SCARES_CREEPERS)) scare(server, Creeper.class, Phantom.class);
            if (knacks.has(Trait.SCARES_SKELETONS)) scare(server, AbstractSkeleton.class, null);
        }

        // Checked on every tick; the rate limit lives inside bells.
        if (knacks.has(Trait.BELLS)) bells(server);
    }

    /** Where each bell-bearer stood on the previous tick. */
    private static final Map<ServerPlayer, Vec3> STOOD = new WeakHashMap<>();

    private static void bells(ServerPlayer player) {
        Vec3 here = player.position();
        // put stores this tick's position and returns the previous one in one step; on the first
        // call there is none, so moved is 0 and no bell rings.
        Vec3 was = STOOD.put(player, here);
        // Squared horizontal distance covered since the last tick.
        double moved = was == null ? 0 : Mth.square(here.x - was.x) + Mth.square(here.z - was.z);

        // The bounds are squared: 0.0030 is about 0.055 blocks per tick, and 4.0 is 2 blocks per
        // tick.
        if (!player.onGround() || player.isShiftKeyDown() || player.isInvisible()
                || moved < 0.0030 // standing still
                || moved > 2.0 * 2.0) return; // a teleport, not walking

        // Rings more often while sprinting.
        int every = player.isSprinting() ? 10 : 15;
        // Adding the entity id staggers players so they don't ring in unison; with every 15, id 7
        // and tickCount 38, the sum 45 is divisible and it rings. Ticks that fail the walking
        // checks are skipped outright, so a ring can be missed.
        if (Math.floorMod(player.tickCount + player.getId(), every) != 0) return;

        // A null player sends the sound to everyone nearby, the bearer included; the pitch ranges
        // from 0.85 to 1.15.
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                UnwokenSounds.BELLS.get(), SoundSource.PLAYERS, 0.45f, 0.85f + player.getRandom().nextFloat() * 0.3f);
    }

    /** Re-applies the bearer's attributes right away. */
    static void refresh(ServerPlayer player, @Nullable CorpseData worn) {
        // Skips the up to 20-tick wait in tick, for when the worn corpse has just changed.
        attributes(player, of(worn));
    }

    /** The movement half, run on the local client. */
    private static void move(Player player, Knacks knacks) {
        // Creative flight, elytra gliding, riding and spectating keep vanilla motion.
        if (player.getAbilities().flying || player.isFallFlying() || player.isPassenger() || player.isSpectator()) return;

        Vec3 v = player.getDeltaMovement();

        if (knacks.has(Trait.CLIMB) && !player.isInWater()) {
            if (player.horizontalCollision && !player.isShiftKeyDown()) {
                // Pushing into a wall climbs it.
                player.setDeltaMovement(v.x, 0.1176, v.z);
                player.resetFallDistance();
                return;
            }
            if (!player.onGround() && onWall(player)) {
                // Clinging: sneaking holds in place, otherwise a slow slide down.
                player.setDeltaMovement(v.x, player.isShiftKeyDown() ? Math.max(v.y, 0) : Math.max(v.y, -0.15), v.z);
                player.resetFallDistance();
                return;
            }
        }

        // Sneaking opts out of the drag, so the bearer can drop at normal speed.
        if (knacks.has(Trait.SLOW_FALL) && !player.onGround() && v.y < 0 && !player.isShiftKeyDown()
                && !player.isInWater() && !player.isInLava()) {
            player.setDeltaMovement(v.x, v.y * SLOW_FALL_DRAG, v.z);
        }
    }

    /** Whether a slightly widened box around the player touches a block. */
    private static boolean onWall(Player player) {
        AABB box = player.getBoundingBox();
        // The box is widened 0.06 on each side and trimmed 0.1 at the top and bottom, so floor and
        // ceiling contact alone do not count as a wall.
        AABB around = new AABB(box.minX - 0.06, box.minY + 0.1, box.minZ - 0.06,
                box.maxX + 0.06, box.maxY - 0.1, box.maxZ + 0.06);
        return !player.level().noCollision(player, around);
    }

    /** Whether the bearer ignores this fire or freezing damage. */
    static boolean shrugsOff(ServerPlayer player, @Nullable CorpseData worn, DamageSource source) {
        Knacks knacks = of(worn);
        if (knacks == NONE) return false;
        // Only fire-tagged and freezing-tagged damage types can be ignored; all other damage
        // passes.
        return (knacks.has(Trait.FIREPROOF) && source.is(DamageTypeTags.IS_FIRE))
                || (knacks.has(Trait.NO_FREEZE) && source.is(DamageTypeTags.IS_FREEZING));
    }

    /** Whether the bearer takes no fall damage. */
    static boolean noFall(@Nullable CorpseData worn) {
        // For a null corpse this reads NONE's empty set and returns false.
        return of(worn).has(Trait.NO_FALL);
    }

    /** Lets a bearer with gills breathe where it otherwise couldn't. */
    static void breathe(LivingBreatheEvent event, @Nullable CorpseData worn) {
        // Only ever turns breathing on, never off.
        if (!event.canBreathe() && of(worn).has(Trait.GILLS)) event.setCanBreathe(true);
    }

    /** Blocks effects the worn creature is immune to, and turns deep sleep into sleepwalking. */
    static void immune(MobEffectEvent.Applicable event, @Nullable CorpseData worn) {
        Knacks knacks = of(worn);
        if (knacks == NONE) return;
        // Infinite effects and those CultRelics.noosesWither matches always get through; shed
        // applies the same exemption.
        if (event.getEffectInstance().isInfiniteDuration() || CultRelics.noosesWither(event.getEffectInstance())) return;

        if (refuses(knacks, event.getEffectInstance().getEffect())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            return;
        }

        // Reached only when no immunity refused the effect.
        if (knacks.has(Trait.NO_SLEEP) && event.getEntity() instanceof ServerPlayer player) {
            sleepwalk(event, player);
        }
    }

    /** Replaces strong drowsiness with a weaker dose and a sleepwalking message. */
    private static void sleepwalk(MobEffectEvent.Applicable event, ServerPlayer player) {
        MobEffectInstance sleep = event.getEffectInstance();
        // Only amplifier 3 and up, level IV or stronger, is replaced.
        if (!sleep.is(Drowsy.EFFECT) || sleep.getAmplifier() < 3) return;
        // When Aim.inTheRound holds, the full dose is let through.
        if (Aim.inTheRound(player)) return;

        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        // The new dose has amplifier 2, below the threshold of 3, so when it passes back through
        // immune it isn't replaced again; amplifier 4 for 60 ticks becomes amplifier 2 for 100
        // ticks.
        player.addEffect(new MobEffectInstance(Drowsy.EFFECT, Math.max(sleep.getDuration(), SLEEPWALK_TICKS), 2));
        // true shows the message above the hotbar rather than in chat.
        player.displayClientMessage(Component.translatable("message.binding.corpse_power.sleepwalk")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    private static final int SLEEPWALK_TICKS = 5 * 20;

    /**
     * Shared by immune, for new effects, and by shed, for ones the bearer already has.
     */
    private static boolean refuses(Knacks knacks, Holder<MobEffect> effect) {
        return (knacks.has(Trait.NO_WITHER) && effect.is(MobEffects.WITHER))
                || (knacks.has(Trait.NO_POISON) && effect.is(MobEffects.POISON))
                || (knacks.has(Trait.NO_FATIGUE) && effect.is(MobEffects.DIG_SLOWDOWN))
                || (knacks.has(Trait.NO_DARKNESS) && effect.is(MobEffects.DARKNESS))
                || (knacks.has(Trait.NO_BLEED) && effect.is(ModEffects.BLEEDING));
    }

    /** Removes refused effects the bearer already has. */
    private static void shed(ServerPlayer player, Knacks knacks) {
        // Iterates a copy because removeEffect changes the live collection.
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects())) {
            if (!effect.isInfiniteDuration() && !CultRelics.noosesWither(effect)
                    && refuses(knacks, effect.getEffect())) {
                player.removeEffect(effect.getEffect());
            }
        }
    }

    /** Whether the worn creature frightens this mob. */
    static boolean repels(@Nullable CorpseData worn, Mob mob) {
        // Tests only the mob's class and not its distance; the distance rules are in scare.
        Knacks knacks = of(worn);
        return (knacks.has(Trait.SCARES_CREEPERS) && (mob instanceof Creeper || mob instanceof Phantom))
                || (knacks.has(Trait.SCARES_SKELETONS) && mob instanceof AbstractSkeleton);
    }

    /** Nearby mobs of the given kinds drop the bearer as target, and idle close ones flee. */
    private static void scare(ServerPlayer player, Class<? extends Mob> kind, @Nullable Class<? extends Mob> also) {
        // inflate(8) reaches 8 blocks out on every side; the second class lets one call cover both
        // creepers and phantoms.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8),
                m -> m.isAlive() && (kind.isInstance(m) || (also != null && also.isInstance(m))))) {
            // A mob currently targeting the bearer is passed to WaterPowers.lose.
            if (mob.getTarget() == player) WaterPowers.lose(mob);
            // Only pathfinding mobs with no current path and closer than 6 blocks (36 squared) are
            // sent to flee.
            if (mob instanceof PathfinderMob walker
                    && walker.getNavigation().isDone() && walker.distanceToSqr(player) < 36) {
                MonsterPowers.flee(walker, player.position());
            }
        }
    }

    /**
     * An amount of 0 removes the modifier, so every attribute resets when the corpse comes off;
     * SWIM adds 0.5 water movement efficiency.
     */
    private static void attributes(ServerPlayer player, Knacks knacks) {
        set(player, Attributes.STEP_HEIGHT, knacks.step());
        set(player, Attributes.JUMP_STRENGTH, knacks.jump());
        set(player, Attributes.SAFE_FALL_DISTANCE, knacks.safeFall());
        set(player, Attributes.KNOCKBACK_RESISTANCE, knacks.steady());
        set(player, Attributes.WATER_MOVEMENT_EFFICIENCY, knacks.has(Trait.SWIM) ? 0.5 : 0);
    }

    /** Offer or withdraw our one transient per attribute, touching nothing more. */
    private static void set(ServerPlayer player, Holder<Attribute> which, double amount) {
        AttributeInstance instance = player.getAttribute(which);
        // Null when the player has no such attribute, which is then skipped.
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(MODIFIER);
        // Re-adding only on a changed amount keeps the once-a-second call from churning the
        // modifier. Transient modifiers are not saved with the player, so after a relog tick
        // restores them within 20 ticks.
        if (amount == 0) {
            if (current != null) instance.removeModifier(MODIFIER);
        } else if (current == null || current.amount() != amount) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** One modifier, the same id every time, so we only ever own the one. */
    private static final ResourceLocation MODIFIER = ResourceLocation.fromNamespaceAndPath("binding", "worn_corpse");

}
