// Stand-in for NeoForge's EventHooks: the calls through which vanilla code posts NeoForge's events.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /** Posts FinalizeSpawnEvent; unless a listener cancels the spawn, runs the mob's own finalizeSpawn. */
    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // The event built here carries no difficulty or spawn data, and the mob's finalizeSpawn
        // gets the caller's values, unlike NeoForge, whose event holds both for listeners to
        // replace and passes the results on.
        FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(
                new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), spawnType));
        if (event.isCanceled() || event.isSpawnCancelled()) {
            return spawnData;
        }
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
        // No spawn-position event is posted here, so only the mob's own rules decide, unlike
        // NeoForge, where a listener's result can override them.
        return mob.checkSpawnRules(level, spawnType) && mob.checkSpawnObstruction(level);
    }

    public static int getExperienceDrop(LivingEntity entity, @Nullable Player attackingPlayer, int originalExperience) {
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(
                new LivingExperienceDropEvent(entity, attackingPlayer, originalExperience));
        return event.isCanceled() ? 0 : event.getDroppedExperience();
    }

    public static EntityTeleportEvent.EnderEntity onEnderTeleport(LivingEntity entity, double targetX, double targetY,
                                                                  double targetZ) {
        return NeoForge.EVENT_BUS.post(new EntityTeleportEvent.EnderEntity(entity, targetX, targetY, targetZ));
    }

    public static EntityTeleportEvent.ChorusFruit onChorusFruitTeleport(LivingEntity entity, double targetX,
                                                                        double targetY, double targetZ) {
        return NeoForge.EVENT_BUS.post(new EntityTeleportEvent.ChorusFruit(entity, targetX, targetY, targetZ));
    }

    /** Posts ProjectileImpactEvent; true when a listener cancelled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit)).isCanceled();
    }

    public static boolean canEntityGrief(Level level, @Nullable Entity entity) {
        // The entity is ignored and only the mobGriefing game rule decides, unlike NeoForge, which
        // posts a mob-griefing event so listeners can allow or deny it per entity.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    public static boolean canLivingConvert(LivingEntity entity, EntityType<? extends LivingEntity> outcome,
                                           Consumer<Integer> timer) {
        // The timer is ignored here, unlike NeoForge, which hands it to the Pre event so a
        // listener that cancels the conversion can set its delay.
        return !NeoForge.EVENT_BUS.post(new LivingConversionEvent.Pre(entity, outcome)).isCanceled();
    }

    /** Posts ItemTooltipEvent so listeners can add lines to {@code toolTip}; returns the event. */
    public static ItemTooltipEvent onItemTooltip(ItemStack itemStack, @Nullable Player entity, List<Component> toolTip,
                                                 TooltipFlag flags, Item.TooltipContext context) {
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(itemStack, entity, toolTip, flags, context));
    }

    public static void onLivingConvert(LivingEntity entity, LivingEntity outcome) {
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(entity, outcome));
    }
}
