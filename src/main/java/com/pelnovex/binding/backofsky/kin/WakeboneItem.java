package com.pelnovex.binding.backofsky.kin;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

import org.joml.Vector3f;

/**
 * Sounds a ring that wakes nearby players and keeps them awake for a while - but hostile mobs
 * within earshot turn on the one who blew it.
 */
public class WakeboneItem extends Item {

	public static final int USES = 32;
	/**
	 * 400 ticks, 20 seconds.
	 */
	public static final int COOLDOWN = 20 * 20;
	/** How long woken players are kept awake. */
	public static final int AWAKE_TICKS = 200;
	public static final double REACH = 8;
	/** How far hostile mobs hear it. */
	public static final double HEARD = 24;

	private static final DustParticleOptions RING = new DustParticleOptions(
			new Vector3f(0.95f, 0.9f, 0.74f), 1.2f);

	public WakeboneItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
				SkyKinSounds.WAKEBONE.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
		if (level instanceof ServerLevel server) sing(server, player);
		player.getCooldowns().addCooldown(this, COOLDOWN);
		player.awardStat(Stats.ITEM_USED.get(this));
		stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	static void sing(ServerLevel level, Player player) {
		// Everyone near is woken or kept awake, with a message on their action bar.
		// Particles are server-broadcast so others see it too.
		for (var near : level.getEntitiesOfClass(ServerPlayer.class,
				player.getBoundingBox().inflate(REACH))) {
			// The box query is a cube; the squared-distance check trims it to a sphere of REACH.
			if (near.isSpectator() || near.distanceToSqr(player) > REACH * REACH) continue;
			// Read before keepAwake so the message can tell a wake from a keep-awake.
			boolean wasAsleep = Drowsy.asleep(near);
			Drowsy.keepAwake(near, AWAKE_TICKS);
			near.displayClientMessage(Component.translatable(
					wasAsleep ? "message.binding.skykin.wakebone.woke"
							: "message.binding.skykin.wakebone.awake")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
			level.sendParticles(RING, near.getX(), near.getY(0.6), near.getZ(), 10, 0.3, 0.45, 0.3, 0);
		}

		// A thin pale ring of dust at the edge of the reach.
		int spokes = 48;
		for (int i = 0; i < spokes; i++) {
			double a = i * Math.PI * 2 / spokes;
			level.sendParticles(RING, player.getX() + Math.cos(a) * REACH, player.getY() + 0.4,
					player.getZ() + Math.sin(a) * REACH, 1, 0, 0.1, 0, 0);
		}
		level.gameEvent(GameEvent.INSTRUMENT_PLAY,
				player.position(), GameEvent.Context.of(player));

		// Hostile mobs within earshot that have no target yet turn on the player.
		for (var mob : level.getEntitiesOfClass(Mob.class,
				player.getBoundingBox().inflate(HEARD))) {
			// Mobs that already have a target keep it, and a creative player draws none.
			if (mob instanceof Enemy
					&& mob.getTarget() == null && !mob.isNoAi()
					&& mob.distanceToSqr(player) <= HEARD * HEARD && !player.isCreative()
					&& mob.canAttack(player))
				mob.setTarget(player);
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
			TooltipFlag flag) {
		tooltip.add(Component.translatable("item.binding.wakebone.gift").withStyle(ChatFormatting.BLUE));
		tooltip.add(Component.translatable("item.binding.wakebone.price").withStyle(ChatFormatting.RED));
		tooltip.add(Component.translatable("item.binding.wakebone.lore")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
	}
}
