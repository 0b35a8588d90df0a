/*
 * Server-side event handlers for cruorite gear: faster digging in viscera flesh, bleeding and
 * dismemberment from cruorite sword and axe hits, bleeding from tagged arrows, an emergency clot
 * for full-armor wearers, and health carried across a logout. A cruorite melee hit is assembled in
 * three steps on one instance. onAttack records the swing's charge and tick, onCritical adds the
 * final crit decision, and onDamage passes both to cutMaybe, which consumes the record. The clot
 * cooldown end tick is kept in the entity's persistent data and sent to the client in a
 * ClottingPayload on clot, login and respawn.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.anatomy.Tearing;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public class GearPowers {
    /**Blocks that read as mob flesh.*/
    public static final TagKey<Block> VISCERA_FLESH =
        TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("binding", "viscera_flesh"));

    /**
     * Chances are compared against a uniform float in [0, 1), so 0.30 means roughly three melee
     * hits in ten cause bleeding.
     */
    private static final float BLADE_BLEED_CHANCE = 0.30f;
    /**
     * Cut chances for a living victim: the _PLAYER pair applies when the victim is a player, and
     * the _CRIT variants apply when the swing was a critical hit.
     */
    private static final float CUT_CHANCE = 0.20f;
    private static final float CUT_CHANCE_CRIT = 0.35f;
    private static final float CUT_CHANCE_PLAYER = 0.12f;
    private static final float CUT_CHANCE_PLAYER_CRIT = 0.25f;
    /**
     * Beheading chances, used instead of the cut chances when the hit killed the victim.
     */
    private static final float BEHEAD_CHANCE = 0.35f;
    private static final float BEHEAD_CHANCE_CRIT = 0.60f;
    /**
     * Multiplies every cut and behead chance when the cutter holds the axe, so a critical axe kill
     * gives 0.60 * 1.4 = 0.84.
     */
    private static final float AXE_EDGE = 1.4f;
    /**
     * Bleeding lasts this many ticks, three seconds at 20 ticks per second.
     */
    private static final int BLEED_TICKS = 60;
    /**
     * Clotting triggers when health drops under this fraction of max health, so below 6 of 20.
     */
    public static final float CLOT_BELOW = 0.30f;
    /**
     * Ticks between clots, 90 seconds at 20 ticks per second.
     */
    public static final int CLOT_COOLDOWN = 1800;
    /**
     * Persistent-data keys for the game tick when clotting is ready again and for the health saved
     * at logout.
     */
    private static final String CLOT_READY = "binding_clot_ready";
    private static final String LOGOUT_HEALTH = "binding_cruorite_health";

    private static final DustParticleOptions CLOT_DUST =
        new DustParticleOptions(new Vector3f(0.36f, 0.02f, 0.05f), 1.6f);
    private static final DustColorTransitionOptions CLOT_DARKENING =
        new DustColorTransitionOptions(new Vector3f(0.62f, 0.05f, 0.08f), new Vector3f(0.12f, 0.01f, 0.02f), 1.2f);

    /**
     * charge is the attack strength at the swing, crit is the final critical-hit decision, and
     * time is the game tick used to match the swing to its damage event.
     */
    private record Swing(float charge, boolean crit, long time) {}

    /**
     * Weak keys let entries for players that are no longer referenced be dropped; apart from that,
     * entries are removed only in cutMaybe.
     */
    private final Map<Player, Swing> swings = new WeakHashMap<>();

    /**Any tiered item of the cruorite tier counts — check the tier, not the item.*/
    public static boolean isCruoriteTool(ItemStack stack) {
        return stack.getItem() instanceof TieredItem tiered
            && tiered.getTier() == GearMaterials.CRUORITE_TIER;
    }

    /**
     * Only the sword and axe count as blades for bleeding and cutting, while other cruorite tools
     * only get the dig bonus.
     */
    public static boolean isCruoriteBlade(ItemStack stack) {
        return stack.is(GearItems.CRUORITE_SWORD.get()) || stack.is(GearItems.CRUORITE_AXE.get());
    }

    private static long clotReadyAt(LivingEntity entity) {
        // A missing key reads as 0, a tick already past, so an entity that never clotted counts as
        // ready.
        return entity.getPersistentData().getLong(CLOT_READY);
    }

    /**Cruorite digs twice as fast in viscera flesh.*/
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (event.getState().is(VISCERA_FLESH) && isCruoriteTool(event.getEntity().getMainHandItem())) {
            // Scales the speed left by earlier handlers, so other modifiers compound with the
            // doubling.
            event.setNewSpeed(event.getNewSpeed() * 2.0f);
        }
    }

    /**Record the swing itself so the critical-hit half of the decision can find it later.*/
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // Only server-side swings with a blade are tracked, so cutMaybe finds no record for other
        // weapons.
        if (player.level().isClientSide || !isCruoriteBlade(player.getMainHandItem())) {
            return;
        }
        // Charge is sampled when the attack starts, and crit stays false until onCritical replaces
        // the record.
        swings.put(player, new Swing(player.getAttackStrengthScale(0.5f), false, player.level().getGameTime()));
    }

    /**Runs last and records whether the recorded swing was a critical hit.*/
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onCritical(CriticalHitEvent event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // With LOWEST priority, other handlers' changes to the crit decision are already applied.
        // Records are immutable, so the entry is replaced by a copy that carries the flag.
        Swing swing = swings.get(event.getEntity());
        if (swing != null) {
            swings.put(event.getEntity(), new Swing(swing.charge(), event.isCriticalHit(), swing.time()));
        }
    }

    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Client levels and hits absorbed down to zero damage trigger nothing.
        if (!(victim.level() instanceof ServerLevel level) || event.getNewDamage() <= 0.0f) {
            return;
        }

        DamageSource source = event.getSource();
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            // A melee hit is one the attacker delivered directly with a plain attack damage type,
            // which excludes projectiles it fired.
            boolean melee = source.getDirectEntity() == attacker
                && (source.is(DamageTypes.PLAYER_ATTACK)
                    || source.is(DamageTypes.MOB_ATTACK)
                    || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
            // Any living attacker with a blade, mobs included, can cause bleeding, and this roll
            // is independent of the cut roll.
            if (melee && isCruoriteBlade(attacker.getMainHandItem()) && level.random.nextFloat() < BLADE_BLEED_CHANCE) {
                bleed(level, victim, attacker);
            }

            // Only server players cut, matching onAttack, which records swings only for players.
            if (melee && attacker instanceof ServerPlayer cutter && isCruoriteBlade(cutter.getMainHandItem())) {
                cutMaybe(level, cutter, victim);
            }
        }

        if (source.getDirectEntity() instanceof AbstractArrow arrow && arrow.getTags().contains(MarrowboneBowItem.BLEEDING_ARROW)) {
            // The owner becomes the bleed cause when it is a living entity, otherwise the cause is
            // null.
            bleed(level, victim, arrow.getOwner() instanceof LivingEntity owner ? owner : null);
        }

        // Runs after every damage event, from any source, that leaves a full-set wearer alive and
        // low on health; clot enforces its own cooldown.
        if (victim.isAlive() && victim.getHealth() < victim.getMaxHealth() * CLOT_BELOW && CruoriteArmorItem.fullSet(victim)) {
            clot(level, victim);
        }
    }

    private void cutMaybe(ServerLevel level, ServerPlayer cutter, LivingEntity victim) {
        // The record is removed even when the checks below fail, so one swing can cut at most
        // once.
        Swing swing = swings.remove(cutter);
        // The swing must come from this same tick, which ignores a stale record left by a swing
        // that dealt no damage, and it must be at least 90% charged.
        if (swing == null || swing.time() != level.getGameTime() || swing.charge() < 0.9f) {
            return;
        }

        float edge = cutter.getMainHandItem().is(GearItems.CRUORITE_AXE.get()) ? AXE_EDGE : 1.0f;
        // A dead victim here means this hit killed it, so a beheading is rolled instead of a cut.
        if (!victim.isAlive()) {
            if (level.random.nextFloat() < (swing.crit() ? BEHEAD_CHANCE_CRIT : BEHEAD_CHANCE) * edge) {
                Tearing.behead(cutter, victim);
            }
        } else {
            // For example, a non-critical axe hit on a mob gives 0.20 * 1.4 = 0.28, and a critical
            // sword hit on a player gives 0.25.
            float chance = victim instanceof Player
                ? (swing.crit() ? CUT_CHANCE_PLAYER_CRIT : CUT_CHANCE_PLAYER)
                : (swing.crit() ? CUT_CHANCE_CRIT : CUT_CHANCE);
            if (level.random.nextFloat() < chance * edge) {
                Tearing.cut(cutter, victim);
            }
        }
    }

    private static void bleed(ServerLevel level, LivingEntity victim, LivingEntity cause) {
        // Amplifier 0 is the first effect level, and cause credits the attacker or arrow owner for
        // the effect.
        victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, BLEED_TICKS, 0), cause);
        level.sendParticles(ModParticles.BLOOD.get(), victim.getX(), victim.getY(0.6), victim.getZ(), 12, 0.2, 0.2, 0.2, 0.2);
    }

    private static void clot(ServerLevel level, LivingEntity victim) {
        CompoundTag data = victim.getPersistentData();
        long now = level.getGameTime();
        // The stored value is the cooldown end tick, so a value still in the future means the last
        // clot was too recent.
        if (data.getLong(CLOT_READY) > now) {
            return;
        }

        // A clot at tick 10000 allows the next one from tick 11800.
        data.putLong(CLOT_READY, now + CLOT_COOLDOWN);
        // Absorption II for 8 seconds and Regeneration II for 5 seconds, and any bleeding is
        // cleared.
        victim.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, 1));
        victim.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
        victim.removeEffect(ModEffects.BLEEDING);

        // Particle spread scales with the hitbox, so the cloud fits small and large wearers.
        double w = victim.getBbWidth() * 0.45;
        double h = victim.getBbHeight() * 0.3;
        level.sendParticles(CLOT_DUST, victim.getX(), victim.getY(0.5), victim.getZ(), 26, w, h, w, 0.02);
        level.sendParticles(CLOT_DARKENING, victim.getX(), victim.getY(0.55), victim.getZ(), 18, w * 1.2, h * 1.2, w * 1.2, 0.0);
        level.sendParticles(ModParticles.BLOOD.get(), victim.getX(), victim.getY(0.6), victim.getZ(), 16, w, h, w, 0.25);
        // Pitch varies between 0.9 and 1.1, and the null player means no nearby player is excluded
        // from hearing it.
        level.playSound(null, victim.getX(), victim.getY(0.5), victim.getZ(), GearSounds.CLOT.get(), victim.getSoundSource(), 1.0f, 0.9f + level.random.nextFloat() * 0.2f);

        if (victim instanceof ServerPlayer player) {
            ModTriggers.fire(player, "clotting");
            // Sends the client the same cooldown end tick that was stored above.
            PacketDistributor.sendToPlayer(player, new ClottingPayload(now + CLOT_COOLDOWN));
        }
    }

    @SubscribeEvent
    public void onEquip(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSlot().isArmor()) {
            return;
        }

        ItemStack from = event.getFrom();
        ItemStack to = event.getTo();
        // A change between stacks of the same item, such as a data-only change, is ignored.
        if (from.getItem() == to.getItem()) {
            return;
        }

        // Fires when the piece just put on completes the set.
        if (to.getItem() instanceof CruoriteArmorItem && CruoriteArmorItem.fullSet(player)) {
            ModTriggers.fire(player, "cruorite_armor");
        }

        // The unequip sound plays only when a cruorite piece leaves its slot empty, and not for
        // dead, spectating or silent players or while CruoriteArmorItem.justWornThrough is true.
        if (from.getItem() instanceof CruoriteArmorItem && to.isEmpty() && player.isAlive() && !player.isSpectator()
            && !player.isSilent() && !CruoriteArmorItem.justWornThrough(player)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_DIAMOND.value(), player.getSoundSource(), 0.8f, 0.8f);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the stored end tick, or 0 when none is stored, so the client starts with the
            // server's cooldown.
            PacketDistributor.sendToPlayer(player, new ClottingPayload(clotReadyAt(player)));
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new ClottingPayload(clotReadyAt(player)));
        }
    }

    /**A logout while wearing any Cruorite armor saves the player's health so it can be restored after the next login.*/
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        // One worn piece is enough to save health.
        if (CruoriteArmorItem.worn(player) > 0) {
            player.getPersistentData().putFloat(LOGOUT_HEALTH, player.getHealth());
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // The saved health is read and removed on the first server tick that finds it, and it can
        // only raise health, capped at max. A saved 18 with 10 current gives 18, while a saved 14
        // with 20 current leaves 20.
        if (data.contains(LOGOUT_HEALTH)) {
            float health = data.getFloat(LOGOUT_HEALTH);
            data.remove(LOGOUT_HEALTH);
            if (player.isAlive() && health > player.getHealth()) {
                player.setHealth(Math.min(health, player.getMaxHealth()));
            }
        }
    }
}
