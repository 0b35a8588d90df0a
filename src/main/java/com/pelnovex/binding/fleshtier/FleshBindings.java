/*
 * Applies the flesh-tier effects to players and living entities through NeoForge event handlers.
 * The post-tick handler runs regrowth, rot and the parasite check in turn for each live server
 * player, keeping their counters and deadlines in the player's persistent data. The damage handler
 * only queues a parasite burst, and a later tick fires it. The incoming-damage and armor handlers
 * scale damage for Thick Hide and Flayed. The item-use handlers work as a pair: Start snapshots
 * the food bar before a non-flesh meal and Finish uses that snapshot to roll the meal back under
 * Hollow Hunger. Flesh, including organs eaten by sneak-right-click, goes through the Gorge bonus
 * and rot easing instead.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.item.OrganItem;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Implements the flesh-tier effects: regrowth, rot, parasites and the gut-worm burst,
 * the incoming-damage modifiers of Thick Hide and Flayed, and the diet rules.
 */
public class FleshBindings {
    /** Items that count as raw flesh for the flesh-tier diet. */
    public static final TagKey<Item> RAW_FLESH =
            TagKey.create(Registries.ITEM, id("raw_flesh"));

    /** Damage dealt by a parasite burst. */
    public static final ResourceKey<DamageType> PARASITE_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("parasite"));

    /**
     * Persistent-data keys. REGROWTH_TIMER and ROT_TIMER count ticks, and ROT_LOST counts hearts
     * of max health taken by rot. PARASITE_NEXT is the game time before which no new shed may
     * start, and PARASITE_BURST is the game time a queued burst fires; the presence of that key is
     * what marks a burst as pending.
     */
    private static final String REGROWTH_TIMER = "binding_regrowth";
    private static final String ROT_TIMER = "binding_rot_timer";
    private static final String ROT_LOST = "binding_rot_lost";
    private static final String PARASITE_NEXT = "binding_parasite_next";
    private static final String PARASITE_BURST = "binding_parasite_burst";

    /**
     * ROT_HEALTH names the max-health modifier that rot owns. GUTWORM is the entity type id that
     * is looked up each time a burst happens.
     */
    private static final ResourceLocation ROT_HEALTH = id("rot");
    private static final ResourceLocation GUTWORM = id("gutworm");

    /** One rot step every two minutes (in ticks). */
    private static final int ROT_INTERVAL = 2400;
    /**
     * Both values are in game ticks and are added to getGameTime(). A shed fires its burst 12
     * ticks later and blocks further sheds for 300 ticks counted from the shed itself.
     */
    private static final int BURST_DELAY = 12;
    private static final int BURST_COOLDOWN = 300;

    /** Incoming-damage fractions for levels I-III. */
    private static final float[] HIDE = { 0.12F, 0.20F, 0.28F };
    /**
     * Fractions added to incoming damage for Flayed, indexed by the capped amplifier; level II
     * multiplies damage by 1.35.
     */
    private static final float[] FLAYED = { 0.20F, 0.35F, 0.50F };

    /** Chance per hit to trigger a parasite shed, per level. */
    private static final float[] PARASITE_CHANCE = { 0.10F, 0.15F, 0.20F };

    /**
     * RGB components in the range 0..1 for the dust particles of regrowth and rot.
     */
    private static final Vector3f KNIT_PINK = new Vector3f(0.95F, 0.55F, 0.60F);
    private static final Vector3f ROT_GREEN = new Vector3f(0.42F, 0.46F, 0.20F);

    /** Regrowth priority: vital organs first, then eyes, then limbs (never the head). */
    private static final Organ.Kind[] ORGAN_ORDER = {
            Organ.Kind.HEART, Organ.Kind.LUNG, Organ.Kind.LIVER,
            Organ.Kind.KIDNEY, Organ.Kind.EYE
    };
    /**
     * Limbs are only tried once no organ could be restored. The head is deliberately absent.
     */
    private static final Limb[] LIMB_ORDER = {
            Limb.LEFT_ARM, Limb.RIGHT_ARM, Limb.LEFT_LEG, Limb.RIGHT_LEG
    };

    /** Food and saturation before the current meal, captured for the Hollow Hunger rollback. */
    private static final Map<Player, float[]> BEFORE_MEAL = new WeakHashMap<>();

    /**
     * Every id here lives in the "binding" namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("binding", path);
    }

    /**
     * The entity's amplifier for an effect, capped at 2 (level III), or -1 if absent.
     */
    static int amplifier(LivingEntity entity, Holder<MobEffect> effect) {
        // Amplifier 0 means level I. Capping at 2 keeps the result a valid index into the
        // three-element level arrays, so amplifier 5 yields 2.
        MobEffectInstance instance = entity.getEffect(effect);
        return instance == null ? -1 : Math.min(instance.getAmplifier(), 2);
    }

    /**
     * The potion's amplifier; without the potion, the curse level minus one; otherwise -1.
     */
    private static int curseAmplifier(Player player, Holder<MobEffect> effect, Binding curse) {
        // The potion wins even when the curse is stronger. Example: no Rot potion and a curse
        // level of 2 gives 1, the same as a level II potion.
        int amp = amplifier(player, effect);
        return amp < 0 && Curses.has(player, curse) ? Curses.level(player, curse) - 1 : amp;
    }

    // --- Ticking: regrowth and rot ---

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Only live server-side players are processed, so all three timers freeze while a player
        // is dead and never run on the client.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        // The three steps are independent and each one reads and writes its own persistent-data
        // keys.
        regrowth(player);
        rot(player);
        parasite(player);
    }

    private static void regrowth(ServerPlayer player) {
        int amp = amplifier(player, FleshEffects.REGROWTH);
        CompoundTag data = player.getPersistentData();
        // Losing Regrowth discards any partial countdown, so a later application starts the wait
        // from zero.
        if (amp < 0) {
            data.remove(REGROWTH_TIMER);
            return;
        }

        // Below half health, mend half a heart at an interval that shortens with level.
        if (player.getHealth() < player.getMaxHealth() * 0.5F
                && player.tickCount % (60 - 15 * amp) == 0) {
            // The tick modulus is 60 at level I, 45 at II and 30 at III. At III a player below
            // half health therefore mends 1.0 health every 1.5 seconds.
            player.heal(1.0F);
            player.serverLevel().sendParticles(new DustParticleOptions(KNIT_PINK, 0.8F),
                    player.getX(), player.getY() + 1.0, player.getZ(), 3, 0.3, 0.4, 0.3, 0.0);
        }

        // When nothing regrowable is missing, the timer resets, so the countdown only starts after
        // the next loss. Because missingLimbs ignores the head, a player missing only the head
        // does not keep counting.
        if (Organs.missing(player) == 0 && missingLimbs(player) == 0) {
            data.remove(REGROWTH_TIMER);
            return;
        }

        // I: one limb/organ every 3 min; II: every 2 min; III: every minute.
        int timer = data.getInt(REGROWTH_TIMER) + 1;
        // The threshold is 3600 ticks at I, 2400 at II and 1200 at III. Reaching it deletes the
        // key, which reads back as 0, and regrows exactly one part.
        if (timer < (3 - amp) * 1200) {
            data.putInt(REGROWTH_TIMER, timer);
            return;
        }
        data.remove(REGROWTH_TIMER);
        regrowOne(player);
    }

    /**
     * Returns a bitmask rather than a count, with the head bit cleared. It is nonzero exactly when
     * some other limb is missing.
     */
    private static int missingLimbs(Player player) {
        // The head is never regrown.
        return Limbs.missing(player) & ~Limb.HEAD.bit;
    }

    /**
     * For each kind in ORGAN_ORDER, every Organ constant of that kind is checked. The first one
     * the player lacks, and for which Organs.restore succeeds for that kind, is recorded. If no
     * organ qualifies, the first missing limb in LIMB_ORDER is restored. When nothing is found the
     * method returns quietly, with no sound or message.
     */
    private static void regrowOne(ServerPlayer player) {
        String grown = null;
        for (Organ.Kind kind : ORGAN_ORDER) {
            for (Organ organ : Organ.values()) {
                if (organ.kind == kind && !Organs.has(player, organ)
                        && Organs.restore(player, kind)) {
                    // Restore is requested by kind, but the message uses the id of the specific
                    // missing organ that was found.
                    grown = organ.id;
                    break;
                }
            }
            if (grown != null) {
                break;
            }
        }
        if (grown == null) {
            for (Limb limb : LIMB_ORDER) {
                if (!Limbs.has(player, limb)) {
                    Limbs.restore(player, limb);
                    grown = limb.id;
                    break;
                }
            }
        }
        if (grown == null) {
            return;
        }
        // A null player argument makes the sound play for everyone nearby, including this player.
        // The pitch varies randomly between 0.9 and 1.1.
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), FleshTierSounds.REGROW.get(),
                SoundSource.PLAYERS, 1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        level.sendParticles(ModParticles.BLOOD.get(), player.getX(), player.getY() + 1.0,
                player.getZ(), 20, 0.25, 0.4, 0.25, 0.1);
        level.sendParticles(new DustParticleOptions(KNIT_PINK, 1.1F), player.getX(),
                player.getY() + 1.0, player.getZ(), 16, 0.3, 0.5, 0.3, 0.0);
        // The translation key ends in the part's id. Passing false sends the message to chat
        // rather than the action bar.
        player.displayClientMessage(Component.translatable("message.binding.regrowth." + grown)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), false);
    }

    /**
     * Rot comes from either the potion or the curse. Creative and spectator players are treated as
     * having none.
     */
    private static void rot(ServerPlayer player) {
        int amp = curseAmplifier(player, FleshEffects.ROT, Bindings.ROT);
        CompoundTag data = player.getPersistentData();
        if (amp < 0 || player.isCreative() || player.isSpectator()) {
            // Cleanup runs only when a key exists, so an unaffected player does not touch the
            // attribute on every tick.
            if (data.contains(ROT_LOST) || data.contains(ROT_TIMER)) {
                data.remove(ROT_LOST);
                data.remove(ROT_TIMER);
                setRot(player, 0);
            }
            return;
        }

        int lost = data.getInt(ROT_LOST);
        int timer = data.getInt(ROT_TIMER) + 1;
        // One rot attempt is made every 2400 ticks. The timer returns to 0 whether or not a heart
        // is actually taken.
        if (timer >= ROT_INTERVAL) {
            timer = 0;
            // Max health never rots below a floor: 5 hearts at I, 4 at II, 3 at III.
            AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
            AttributeModifier current = health == null ? null : health.getModifier(ROT_HEALTH);
            // Max health without rot is the current value minus the rot modifier's amount; since
            // that amount is negative, this adds it back. If the player has no attribute, 20 is
            // assumed.
            double whole = health == null ? 20 : health.getValue()
                    - (current == null ? 0 : current.amount());
            // The floor is measured in health points: 10 at I, 8 at II, 6 at III.
            int floor = 10 - 2 * amp;
            if (whole - 2.0 * (lost + 1) >= floor - 0.001) {
                lost++;
                data.putInt(ROT_LOST, lost);
                setRot(player, lost);
                ServerLevel level = player.serverLevel();
                level.playSound(null, player.getX(), player.getY(), player.getZ(), FleshTierSounds.ROT.get(),
                        SoundSource.PLAYERS, 1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
                level.sendParticles(FleshParticles.FLY.get(), player.getX(), player.getY() + 1.2,
                        player.getZ(), 6, 0.4, 0.5, 0.4, 0.0);
                level.sendParticles(FleshParticles.MAGGOT.get(), player.getX(), player.getY() + 1.0,
                        player.getZ(), 5, 0.25, 0.3, 0.25, 0.0);
                level.sendParticles(new DustParticleOptions(ROT_GREEN, 1.2F), player.getX(),
                        player.getY() + 1.0, player.getZ(), 12, 0.3, 0.5, 0.3, 0.0);
                player.displayClientMessage(Component.translatable("message.binding.rot_took")
                        .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
            }
        }
        // The counter is saved every tick, so progress survives between ticks and saves.
        data.putInt(ROT_TIMER, timer);

        // Re-assert the transient modifier once a second.
        if (player.tickCount % 20 == 0) {
            // Transient modifiers are not saved with the player, so this periodic call restores
            // the penalty after a relog or respawn. setRot returns early when the amount already
            // matches.
            setRot(player, lost);
        }
    }

    /**
     * Keeps the modifier at -2 per lost heart. The old modifier is removed before the new one is
     * added, so the new amount replaces it instead of colliding with the same id. With lost 0, the
     * modifier is only removed.
     */
    private static void setRot(ServerPlayer player, int lost) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        AttributeModifier current = health.getModifier(ROT_HEALTH);
        double amount = -2.0 * lost;
        if (current != null && current.amount() == amount) {
            return;
        }
        if (current != null) {
            health.removeModifier(ROT_HEALTH);
        }
        if (lost > 0) {
            health.addTransientModifier(new AttributeModifier(
                    ROT_HEALTH, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Eating flesh resets the rot timer and gives back one lost heart of max health. */
    private static void easeRot(ServerPlayer player) {
        // Called after every flesh meal, with or without Gorge. Resetting the timer pushes the
        // next rot step a full interval away. If any hearts were lost, one is returned and 2.0
        // health is healed; for example, lost 3 becomes 2 and the modifier becomes -4.
        CompoundTag data = player.getPersistentData();
        int lost = data.getInt(ROT_LOST);
        if (curseAmplifier(player, FleshEffects.ROT, Bindings.ROT) < 0) {
            return;
        }
        data.putInt(ROT_TIMER, 0);
        if (lost <= 0) {
            return;
        }
        data.putInt(ROT_LOST, lost - 1);
        setRot(player, lost - 1);
        player.heal(2.0F);
        player.displayClientMessage(Component.translatable("message.binding.rot_eased")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.ITALIC), true);
    }

    // --- Parasite: sheds and the burst ---

    private static void parasite(ServerPlayer player) {
        int amp = curseAmplifier(player, FleshEffects.PARASITE, Bindings.PARASITE);
        CompoundTag data = player.getPersistentData();
        // A cure, creative or spectator mode drops any queued burst, but PARASITE_NEXT is left
        // alone, so the cooldown still runs out normally.
        if (amp < 0 || player.isCreative() || player.isSpectator()) {
            data.remove(PARASITE_BURST);
            return;
        }
        // A steady drain on the food bar.
        player.causeFoodExhaustion(0.003F * (amp + 1));

        // The key is removed before the burst, so the burst fires once, on the first tick at or
        // after its deadline.
        if (data.contains(PARASITE_BURST) && player.level().getGameTime() >= data.getLong(PARASITE_BURST)) {
            data.remove(PARASITE_BURST);
            burst(player, amp);
        }
    }

    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        // Post fires after damage has been applied. Zero damage is ignored, and so is the burst's
        // own parasite damage, so a burst cannot queue another shed.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0
                || event.getSource().is(PARASITE_DAMAGE)) {
            return;
        }
        int amp = curseAmplifier(player, FleshEffects.PARASITE, Bindings.PARASITE);
        if (amp < 0 || player.isCreative() || player.isSpectator()) {
            return;
        }

        // Only one pending burst at a time, with a cooldown between sheds.
        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        // An absent PARASITE_NEXT reads as 0, so the first shed is never blocked by cooldown. At
        // level II each qualifying hit has a 15% chance. Since the cooldown counts from the shed,
        // the next shed can be queued 288 ticks after the burst.
        if (!data.contains(PARASITE_BURST) && now >= data.getLong(PARASITE_NEXT)
                && player.getRandom().nextFloat() < PARASITE_CHANCE[amp]) {
            data.putLong(PARASITE_NEXT, now + BURST_COOLDOWN);
            data.putLong(PARASITE_BURST, now + BURST_DELAY);
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    FleshTierSounds.SHED_CRAWL.get(), SoundSource.PLAYERS, 0.9F, 0.7F);
        }
    }

    /** A gut-worm bursts out of the player and turns on them. */
    private static void burst(ServerPlayer player, int amp) {
        // If the type is not registered, or the created entity is not a Mob, no worm appears, but
        // the damage, sound, blood and message still happen.
        ServerLevel level = player.serverLevel();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(GUTWORM).orElse(null);
        Entity made = type == null ? null : type.create(level);

        // Spawn slightly in front, facing the player; fall back to the player's position if blocked.
        Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot()).scale(0.6);
        // directionFromRotation with pitch 0 gives a horizontal unit vector along the player's
        // yaw, scaled here to 0.6 blocks. Adding 180 to the yaw turns the worm to face the player.
        double x = player.getX() + look.x;
        double y = player.getY() + 0.1;
        double z = player.getZ() + look.z;
        if (made instanceof Mob worm) {
            worm.moveTo(x, y, z, player.getYRot() + 180.0F, 0.0F);
            // If the worm would collide at the forward spot, it is placed at the player's feet
            // instead.
            if (!level.noCollision(worm)) {
                worm.moveTo(player.getX(), player.getY(), player.getZ(),
                        player.getYRot() + 180.0F, 0.0F);
            }
            // finalizeMobSpawn runs the spawn-time setup as a summoned mob before the worm joins
            // the level. The target is set only after the worm has been added.
            EventHooks.finalizeMobSpawn(worm, level,
                    level.getCurrentDifficultyAt(worm.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
            level.addFreshEntity(worm);
            worm.setTarget(player);
        }

        // Deals 2, 3 or 4 health by level. The parasite damage type keeps this hit from triggering
        // onHurt.
        player.hurt(Harvesting.damage(level, PARASITE_DAMAGE, null), 2.0F + amp);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), FleshTierSounds.PARASITE_BURST.get(),
                SoundSource.PLAYERS, 1.2F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        level.sendParticles(ModParticles.BLOOD.get(), player.getX(), player.getY() + 0.9,
                player.getZ(), 50, 0.25, 0.3, 0.25, 0.3);
        player.displayClientMessage(Component.translatable("message.binding.parasite_burst")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    // --- Incoming damage: Thick Hide and Flayed ---

    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Applies to every living entity, not just players. Thick Hide scales the damage first and
        // Flayed then scales the result, so the two compound. With both at III, 10 damage becomes
        // 7.2 and then 10.8.
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();

        // Thick Hide only softens attacks and explosions that don't bypass armor.
        int hide = amplifier(victim, FleshEffects.THICK_HIDE);
        if (hide >= 0 && isAttack(source)) {
            event.setAmount(event.getAmount() * (1.0F - HIDE[hide]));
        }

        int flayed = amplifier(victim, FleshEffects.FLAYED);
        // Flayed amplifies everything except damage types tagged as bypassing invulnerability.
        if (flayed >= 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setAmount(event.getAmount() * (1.0F + FLAYED[flayed]));
        }
    }

    /**
     * Armor-bypassing damage never counts as an attack. Otherwise damage counts if it has a
     * causing entity, a direct entity such as a projectile, or the explosion tag.
     */
    private static boolean isAttack(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            return false;
        }
        return source.getEntity() != null
                || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION);
    }

    /** While Flayed, worn armor takes double damage. */
    @SubscribeEvent
    public void onArmorHurt(ArmorHurtEvent event) {
        // Each armor slot's durability loss is doubled, so 3 becomes 6. This applies to any living
        // entity wearing armor.
        if (amplifier(event.getEntity(), FleshEffects.FLAYED) < 0) {
            return;
        }
        for (EquipmentSlot slot : event.getArmorMap().keySet()) {
            event.setNewDamage(slot, event.getNewDamage(slot) * 2.0F);
        }
    }

    // --- Diet: Gorge blocks Hunger itself ---

    @SubscribeEvent
    public void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Effects are compared by their underlying value rather than by holder. Only Hunger is
        // blocked, and only while the entity already has Gorge.
        if (event.getEffectInstance().getEffect().value() == MobEffects.HUNGER.value()
                && event.getEntity().hasEffect(FleshEffects.GORGE)) {
            // Hunger is refused outright while Gorge is active.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // --- Diet: Hollow Hunger refuses food ---

    @SubscribeEvent
    public void onUseStart(LivingEntityUseItemEvent.Start event) {
        // A snapshot is taken only for Hollow Hunger players who start eating food outside
        // RAW_FLESH. The map holds players weakly, and a new meal overwrites any earlier snapshot.
        // If eating is interrupted, the entry stays until the next finished meal or until the
        // player is collected.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.hasEffect(FleshEffects.HOLLOW_HUNGER)) {
            return;
        }
        ItemStack stack = event.getItem();
        if (stack.get(DataComponents.FOOD) != null && !stack.is(RAW_FLESH)) {
            BEFORE_MEAL.put(player, new float[] {
                    player.getFoodData().getFoodLevel(),
                    player.getFoodData().getSaturationLevel() });
        }
    }

    @SubscribeEvent
    public void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        // Non-food items return before the snapshot is removed. Flesh is routed to ateFlesh
        // whatever effects are active.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack eaten = event.getItem();
        FoodProperties food = eaten.get(DataComponents.FOOD);
        if (food == null) {
            return;
        }
        if (eaten.is(RAW_FLESH)) {
            ateFlesh(player, eaten, food);
        } else if (player.hasEffect(FleshEffects.HOLLOW_HUNGER)) {
            // If Hollow Hunger was gained partway through eating, no snapshot exists and retch
            // uses its fallback branch.
            retch(player, eaten, food);
        }
        BEFORE_MEAL.remove(player);
    }

    /** Gorge feeds and heals on flesh and strips its harmful effects; eating flesh also eases rot. */
    private static void ateFlesh(ServerPlayer player, ItemStack eaten,
            @Nullable FoodProperties food) {
        int gorge = amplifier(player, FleshEffects.GORGE);
        if (gorge >= 0) {
            player.getFoodData().eat(20, 0.15F + 0.1F * gorge);
            player.heal(4.0F + 2.0F * gorge);
            // Removes every harmful effect type the food lists, whether it was applied by this
            // meal or was already active. Organs pass null food, so this step is skipped for them.
            if (food != null) {
                for (FoodProperties.PossibleEffect possible : food.effects()) {
                    MobEffectInstance effect = possible.effect();
                    if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                        player.removeEffect(effect.getEffect());
                    }
                }
            }
            ServerLevel level = player.serverLevel();
            level.playSound(null, player.getX(), player.getY(), player.getZ(), FleshTierSounds.GORGE.get(),
                    SoundSource.PLAYERS, 1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, eaten.copyWithCount(1)),
                    player.getX(), player.getEyeY() - 0.2, player.getZ(), 12, 0.2, 0.1, 0.2, 0.08);
            level.sendParticles(ModParticles.BLOOD.get(), player.getX(), player.getEyeY() - 0.3,
                    player.getZ(), 8, 0.15, 0.1, 0.15, 0.08);
        }
        // Rot easing happens for any flesh, even without Gorge.
        easeRot(player);
    }

    private static void retch(ServerPlayer player, ItemStack eaten, FoodProperties food) {
        // Undo the meal: put the food bar below where it stood before eating, or
        // subtract the food's value if no snapshot was taken.
        FoodData data = player.getFoodData();
        float[] before = BEFORE_MEAL.get(player);
        if (before != null) {
            // With a snapshot, food and saturation end at most one point below their pre-meal
            // values. For example, food at 15 before eating and 19 after becomes 14; both values
            // are floored at 0.
            data.setFoodLevel(Math.min(data.getFoodLevel(), Math.max(0, (int) before[0] - 1)));
            data.setSaturation(Math.min(data.getSaturationLevel(), Math.max(0.0F, before[1] - 1.0F)));
        } else {
            // Without a snapshot, the food's nutrition plus one is subtracted. For example, food
            // 18 with nutrition 6 becomes 11.
            data.setFoodLevel(Math.max(0, data.getFoodLevel() - food.nutrition() - 1));
            data.setSaturation(Math.max(0.0F, data.getSaturationLevel() - food.saturation()));
        }

        int amp = amplifier(player, FleshEffects.HOLLOW_HUNGER);
        // Nausea lasts 160 ticks at I, 200 at II and 240 at III. From II upward, Weakness is also
        // applied for 200 ticks at amplifier level minus one.
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160 + 40 * Math.max(0, amp), 0));
        if (amp >= 1) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, amp - 1));
        }

        ServerLevel level = player.serverLevel();
        // The mouth point is 0.4 blocks ahead of the eyes along the look direction and 0.25 blocks
        // below them.
        Vec3 mouth = player.getEyePosition().add(player.getLookAngle().scale(0.4))
                .add(0, -0.25, 0);
        Vec3 spew = player.getLookAngle().scale(0.25);
        // With a count of 0, sendParticles treats the three offsets as a motion vector and the
        // last argument as speed. Each of the 14 crumbs therefore flies forward with a small
        // random spread and a slight downward drop.
        for (int i = 0; i < 14; i++) {
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, eaten.copyWithCount(1)),
                    mouth.x, mouth.y, mouth.z, 0,
                    spew.x + (player.getRandom().nextDouble() - 0.5) * 0.12,
                    -0.05 - player.getRandom().nextDouble() * 0.1,
                    spew.z + (player.getRandom().nextDouble() - 0.5) * 0.12, 1.0);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), FleshTierSounds.RETCH.get(),
                SoundSource.PLAYERS, 1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        player.displayClientMessage(Component.translatable("message.binding.hollow_hunger_retch",
                eaten.getHoverName()).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
    }

    /** Hollow Hunger also refuses eating cake. */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs on both sides, for cake and candle cake blocks only.
        Player player = event.getEntity();
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if ((state.getBlock() instanceof CakeBlock || state.getBlock() instanceof CandleCakeBlock)
                && player.hasEffect(FleshEffects.HOLLOW_HUNGER)) {
            // Two interactions are let through: sneaking with an item in hand, and putting a
            // candle on an uneaten cake. Everything else is treated as eating.
            if ((player.isShiftKeyDown() && !event.getItemStack().isEmpty())
                    || (state.getBlock() instanceof CakeBlock && state.getValue(CakeBlock.BITES) == 0
                            && event.getItemStack().is(ItemTags.CANDLES))) {
                return; // placing a candle onto the cake is not eating
            }
            event.setCanceled(true);
            // Cancelling on both sides with sidedSuccess stops the bite while still reporting the
            // click as handled. The message is sent only from the server.
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            if (!event.getLevel().isClientSide) {
                player.displayClientMessage(Component.translatable("message.binding.hollow_hunger_refuse")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            }
        }
    }

    // --- Eating organs ---

    /** True while any flesh-craving effect is active. */
    public static boolean cravesFlesh(Player player) {
        // Only the Rot potion counts here; the Rot curse alone does not.
        return player.hasEffect(FleshEffects.GORGE)
                || player.hasEffect(FleshEffects.HOLLOW_HUNGER)
                || player.hasEffect(FleshEffects.ROT);
    }

    /**
     * Sneak + right-click with an organ in hand eats it while the player craves flesh.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // Skips clicks that an earlier listener has already cancelled.
        if (event.isCanceled() || !player.isShiftKeyDown()
                || !(stack.getItem() instanceof OrganItem) || !cravesFlesh(player)) {
            return;
        }
        // Eating needs a head and the hand holding the organ.
        if (Limbs.isHeadless(player) || Severing.handMissing(player, event.getHand())) {
            // Returning without cancelling lets the organ's normal use go ahead.
            return;
        }
        // The click is cancelled on both sides so the item's own use never runs. Everything after
        // this point is server-only.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        ItemStack eaten = stack.copyWithCount(1);
        // The copy is taken first because consume shrinks the stack, and may empty it, before the
        // particles and ateFlesh need the item. Creative players keep the organ. The meal that
        // follows adds 4 food and 3.2 saturation.
        stack.consume(1, player);
        // A little sustenance.
        serverPlayer.getFoodData().eat(4, 0.4F);
        ServerLevel level = serverPlayer.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.9F, 0.8F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HARVEST_SQUELCH.get(),
                SoundSource.PLAYERS, 0.7F, 1.1F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, eaten),
                player.getX(), player.getEyeY() - 0.2, player.getZ(), 10, 0.2, 0.1, 0.2, 0.06);
        // Emits the EAT game event so that vibration listeners can detect the meal.
        player.gameEvent(GameEvent.EAT);
        // Passing null food applies the Gorge bonus and rot easing but skips the effect stripping.
        // Organs are treated as flesh here whether or not they belong to RAW_FLESH.
        ateFlesh(serverPlayer, eaten, null);
    }
}
