package com.pelnovex.binding.strength;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Scales the health and damage of the mod's own enemies by the server config. Enemies get a max-health modifier;
 * bosses keep their health and instead take less (or more) damage. Damage dealt by either is scaled as it comes in.
 */
public final class EnemyStrength {
    /** The id of the max-health modifier given to enemies. */
    public static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("binding", "enemy_strength");

    /**
     * Volatile because a reload may set this off the server thread, while the tick reads it.
     */
    private static volatile boolean changed;

    /** Our own monsters: in the monster category, in the binding namespace, without an owner. */
    public static boolean isEnemy(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof Player) {
            return false;
        }
        if (entity.getType().getCategory() != MobCategory.MONSTER) {
            return false;
        }
        if (!"binding".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace())) {
            return false;
        }
        // Tamed or otherwise owned monsters count as neither enemy nor boss.
        return !(entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null);
    }

    /** A boss: any entity type tagged c:bosses. */
    public static boolean isBoss(Entity entity) {
        return entity.getType().is(Tags.EntityTypes.BOSSES);
    }

    /** The health multiplier for one of ours: the boss knob for a boss, the enemy knob for the rest, and 1 off-list. */
    public static double health(Entity entity) {
        if (!isEnemy(entity)) {
            return 1;
        }
        return isBoss(entity) ? StrengthConfig.bossHealth() : StrengthConfig.enemyHealth();
    }

    /** The damage multiplier, on the same verdict the health takes: 1 for anything that is not one of ours. */
    public static double damage(Entity entity) {
        if (!isEnemy(entity)) {
            return 1;
        }
        return isBoss(entity) ? StrengthConfig.bossDamage() : StrengthConfig.enemyDamage();
    }

    /**
     * Sets the max-health modifier to what the config reads now. A fresh mob at full health is filled to the new
     * maximum and otherwise keeps its health; any other mob keeps its share of the maximum, at least 1.
     *
     * @param fresh a newly spawned mob rather than one loaded from disk or updated after a config reload
     */
    public static void apply(LivingEntity living, boolean fresh) {
        AttributeInstance max = living.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) {
            return;
        }
        // The multiplier applies to the total, so a knob of 1.5 gives +0.5 and turns 20 max health
        // into 30. Bosses and non-enemies want no modifier at all.
        double want = isEnemy(living) && !isBoss(living) ? StrengthConfig.enemyHealth() - 1 : 0;
        AttributeModifier had = max.getModifier(HEALTH);
        // There is nothing to do when the modifier already matches; no modifier counts as zero.
        if (had == null ? Math.abs(want) < 1.0E-6 : Math.abs(had.amount() - want) < 1.0E-6) {
            return;
        }

        float before = living.getMaxHealth();
        float hp = living.getHealth();
        boolean whole = hp >= before - 0.01f;
        max.removeModifier(HEALTH);
        if (Math.abs(want) >= 1.0E-6) {
            max.addPermanentModifier(new AttributeModifier(HEALTH, want,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        float after = living.getMaxHealth();
        if (hp <= 0 || living.isDeadOrDying()) {
            return;                                         // a dead mob keeps its health
        }
        if (fresh) {
            living.setHealth(whole ? after : Math.min(after, hp));
        } else {
            // The share is kept. For example, 10 of 20 becomes 15 of 30. It stays between 1 and
            // the new max, and before is floored at 1 to avoid dividing by zero.
            living.setHealth(Math.max(1, Math.min(after, hp * after / Math.max(1, before))));
        }
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        AttributeInstance max = living.getAttribute(Attributes.MAX_HEALTH);
        // A non-enemy is handled only if it still carries the modifier, so a monster that has
        // gained an owner has it removed.
        if (max == null || (!isEnemy(living) && max.getModifier(HEALTH) == null)) {
            return;
        }
        apply(living, !event.loadedFromDisk());
    }

    /**
     * This runs first so later listeners see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Entity source = event.getSource().getEntity();
        // Damage with no source entity, or done to oneself, is not scaled by the attacker.
        double m = source != null && source != target ? damage(source) : 1;
        if (isEnemy(target) && isBoss(target)) {
            // a boss's health multiplier works by dividing the damage it takes
            m /= Math.max(0.01, StrengthConfig.bossHealth());
        }
        if (Math.abs(m - 1) < 1.0E-6) {
            return;
        }
        event.setAmount((float) (event.getAmount() * m));
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!changed) {
            return;
        }
        // The flag is cleared before the sweep, and every living entity in every level is
        // rechecked once.
        changed = false;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) {
                    apply(living, false);
                }
            }
        }
    }

    /**
     * This is static and added to the mod bus, since config events are posted there. Other mods'
     * configs are ignored.
     */
    static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == StrengthConfig.SPEC) {
            changed = true;
        }
    }
}
