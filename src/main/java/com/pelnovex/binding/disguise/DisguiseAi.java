package com.pelnovex.binding.disguise;

import com.pelnovex.binding.backofsky.kin.SkyKinEntity;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseKinds;
import com.pelnovex.binding.outer.HoundEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.EnderManAngerEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

/**
 * How mobs react to a player wearing a corpse: mobs of the corpse's family
 * treat the wearer as one of their own unless the player recently hurt that
 * family, and iron golems target wearers of monstrous corpses.
 */
public final class DisguiseAi {

	/** How long a family stays wary of a player after being hurt by them. */
	private static final long EXPOSED_TICKS = 600L; // 30 seconds

	/** Radius around the wearer in which kin are calmed. */
	private static final double KIN_RANGE = 32.0;

	/**
	 * Maps each player to a table of family name and the game time of their last hit on that
	 * family. Weak keys let an unreferenced player drop out without explicit clean-up.
	 */
	private static final Map<Player, Map<String, Long>> LAST_HURT = new WeakHashMap<>();

	private DisguiseAi() {}

	/**
	 * Would this mob, right now, believe this player is one of their own?
	 *
	 * Players, hounds and commanded sky kin are never fooled.
	 */
	public static boolean passesAsKin(Player player, LivingEntity looker) {
		if (looker instanceof Player || looker instanceof HoundEntity || commanded(looker))
			return false;

		CorpseData corpse = WornCorpses.disguise(player);
		if (corpse == null)
			return false;

		String family = CorpseKinds.family(corpse.type());
		if (!family.equals(CorpseKinds.family(looker.getType())))
			return false;

		// Wearing the family's corpse only works while that family is not wary of this player.
		return !exposed(player, family);
	}

	/** Did this player hurt a mob of this family recently enough that they are still wary? */
	public static boolean exposed(Player player, String family) {
		Map<String, Long> memory = LAST_HURT.get(player);
		Long last = memory == null ? null : memory.get(family);
		if (last == null)
			return false;

		// Counts game ticks since the hit. For example, a hit at tick 1000 keeps the family wary
		// through tick 1599 and trusting again at 1600. A negative difference counts as not wary.
		long since = player.level().getGameTime() - last;
		return since >= 0 && since < EXPOSED_TICKS;
	}

	/** Whether the entity wears a monster corpse other than a creeper. */
	public static boolean looksMonstrous(LivingEntity entity) {
		CorpseData corpse = WornCorpses.disguise(entity);
		// Creeper corpses are excluded, so iron golems never target their wearers.
		return corpse != null && corpse.type().getCategory() == MobCategory.MONSTER
				&& corpse.type() != EntityType.CREEPER;
	}

	/** Makes nearby uncommanded kin of the corpse's family drop their anger at the player, unless the family is wary. */
	static void calmKin(ServerPlayer player, CorpseData corpse) {
		String family = CorpseKinds.family(corpse.type());
		if (exposed(player, family))
			return;

		// The box is inflated by KIN_RANGE on every side, so it is a cube and its corners reach
		// past 32 blocks.
		for (Mob kin : player.serverLevel().getEntitiesOfClass(Mob.class,
				player.getBoundingBox().inflate(KIN_RANGE),
				m -> family.equals(CorpseKinds.family(m.getType())) && !commanded(m)))
			forget(kin, player);
	}

	private static boolean commanded(LivingEntity mob) {
		// A sky kin with a fight id counts as commanded; such mobs are never fooled and never
		// calmed.
		return mob instanceof SkyKinEntity sky && sky.fightId() != null;
	}

	/**
	 * Clears the ways a mob can hold the player as a target: running target
	 * goals, the target itself, brain memories, neutral-mob anger and Warden anger.
	 */
	private static void forget(Mob mob, ServerPlayer player) {
		LivingEntity locked = mob.getTarget();
		// Goals are only stopped when the mob targets this player or nothing. A mob locked onto
		// someone else keeps its running goals.
		if (locked == player || locked == null) {
			for (WrappedGoal w : mob.targetSelector.getAvailableGoals())
				if (w.isRunning() && w.getGoal() instanceof TargetGoal)
					w.stop();

			if (locked == player)
				mob.setTarget(null);
		}

		Brain<?> brain = mob.getBrain();

		// Memories are erased only when they point at this player, so a mob's grudge against
		// anyone else survives.
		if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
				&& brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == player)
			brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
		if (brain.hasMemoryValue(MemoryModuleType.ANGRY_AT)
				&& player.getUUID().equals(brain.getMemory(MemoryModuleType.ANGRY_AT).orElse(null)))
			brain.eraseMemory(MemoryModuleType.ANGRY_AT);

		if (mob instanceof NeutralMob neutral && player.getUUID().equals(neutral.getPersistentAngerTarget()))
			neutral.stopBeingAngry();

		if (mob instanceof Warden warden) {
			// Warden anger is cleared for this player only; the roar target is dropped separately
			// because it is kept in the brain.
			warden.clearAnger(player);
			if (brain.hasMemoryValue(MemoryModuleType.ROAR_TARGET)
					&& brain.getMemory(MemoryModuleType.ROAR_TARGET).orElse(null) == player)
				brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
		}
	}

	public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
		// Only the server decides, matching LAST_HURT, which only records server players.
		if (!(event.getEntity() instanceof Player player) || player.level().isClientSide())
			return;

		if (event.getLookingEntity() instanceof LivingEntity looker && passesAsKin(player, looker))
			event.modifyVisibility(0);
	}

	public static void onChangeTarget(LivingChangeTargetEvent event) {
		if (!(event.getNewAboutToBeSetTarget() instanceof Player player)
				|| !passesAsKin(player, event.getEntity()))
			return;

		// a mob already targeting the player gets the target cleared; any other change is cancelled
		if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.MOB_TARGET
				&& event.getEntity() instanceof Mob mob && mob.getTarget() == player)
			event.setNewAboutToBeSetTarget(null);
		else
			event.setCanceled(true);
	}

	public static void onEnderManAnger(EnderManAngerEvent event) {
		if (passesAsKin(event.getPlayer(), event.getEntity()))
			event.setCanceled(true);
	}

	public static void onHurt(LivingDamageEvent.Post event) {
		// Only damage dealt by a player to a non-player counts. It marks the victim's family,
		// whether or not the attacker wears a corpse.
		if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
				|| event.getEntity() instanceof Player)
			return;

		LAST_HURT.computeIfAbsent(attacker, p -> new HashMap<>())
				.put(CorpseKinds.family(event.getEntity().getType()), attacker.level().getGameTime());
	}

	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof IronGolem golem))
			return;

		// Checked first so a golem joining a level again doesn't get a second copy of the goal.
		boolean saw = golem.targetSelector.getAvailableGoals().stream()
				.anyMatch(w -> w.getGoal() instanceof SeesThroughSkins);
		if (!saw)
			golem.targetSelector.addGoal(3, new SeesThroughSkins(golem));
	}

	/** Lets iron golems target players wearing a monstrous corpse. */
	private static final class SeesThroughSkins extends NearestAttackableTargetGoal<Player> {
		SeesThroughSkins(IronGolem golem) {
			// Uses a random check interval of 5. Neither sight nor reachability is required, and
			// only players that look monstrous are picked.
			super(golem, Player.class, 5, false, false, DisguiseAi::looksMonstrous);
		}

		@Override
		public boolean canContinueToUse() {
			// give up as soon as the chased player no longer looks monstrous
			LivingEntity chasing = this.mob.getTarget() != null ? this.mob.getTarget() : this.targetMob;
			// Falls back to the goal's own pick when the mob's target is unset.
			return chasing != null && looksMonstrous(chasing) && super.canContinueToUse();
		}
	}
}
