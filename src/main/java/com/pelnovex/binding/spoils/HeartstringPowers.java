package com.pelnovex.binding.spoils;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.BileBlock;
import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Heartstring: when its wearer takes a wound, part of it knits back later, slowly and at the cost of hunger. Health is
 * kept across a logout.
 */
public class HeartstringPowers {

	/** Per wound, the share of the harm that is owed back and knit in over time. */
	public static final float KNIT_SHARE = 0.4f;
	/** The most on offer at once, however badly it has been cut. */
	public static final float KNIT_MOST = 12.0f;
	/** Health knit in at a time. */
	public static final float KNIT_EACH = 0.5f;
	/** Exhaustion spent per point of health knit. */
	public static final float KNIT_HUNGER = 1.5f;
	/**
	 * How often the knitting comes, in ticks.
	 */
	public static final int KNIT_EVERY = 4;
	/**
	 * Food level needed before anything knits.
	 */
	public static final int KNIT_FED = 7;
	/** Share of a meal's food taken in again by a Heartstring helmet wearer. */
	public static final float FOOD_BONUS = 0.75f;
	/** Share of bile damage still taken when someone else caused it. */
	public static final float HER_BILE = 0.5f;
	/**
	 * Ticks of bleeding the Tithe inflicts.
	 */
	public static final int TITHE_BLEED = 80;
	private static final String LOGOUT_HEALTH = "binding_heartstring_health";
	private static final DustColorTransitionOptions THREAD = new DustColorTransitionOptions(
			new Vector3f(0.93f, 0.78f, 0.72f), new Vector3f(0.55f, 0.05f, 0.09f), 0.7f);
	/**
	 * Owed health per wearer. It is weakly keyed, so an entry goes when its player is collected.
	 * No entry means nothing is owed, and stored values never exceed KNIT_MOST.
	 */
	private static final Map<Player, Float> KNITTING = new WeakHashMap<>();

	/**
	 * Health the wearer still has waiting to knit in.
	 */
	public static float knitting(Player player) {
		return KNITTING.getOrDefault(player, 0f);
	}

	@SubscribeEvent
	public void onDamage(LivingDamageEvent.Post event) {
		var hurt = event.getEntity();
		if (!(hurt.level() instanceof ServerLevel level) || event.getNewDamage() <= 0f)
			return;
		var source = event.getSource();
		// The Tithe draws blood on whatever it strikes.
		if (source.getDirectEntity() instanceof Player wielder && source.getEntity() == wielder
				&& source.is(DamageTypes.PLAYER_ATTACK) && wielder.getMainHandItem().is(SpoilsItems.TITHE.get())
				&& hurt.isAlive()) {
			hurt.addEffect(new MobEffectInstance(ModEffects.BLEEDING, TITHE_BLEED, 0), wielder);
			level.sendParticles(ModParticles.BLOOD.get(), hurt.getX(), hurt.getY(0.6), hurt.getZ(), 10, 0.2, 0.2, 0.2,
					0.2);
		}

		// Wounds from bleeding or starving add nothing to what is owed. Only a full Heartstring
		// set on a living player collects.
		if (!(hurt instanceof Player wearer) || !wearer.isAlive() || source.is(Harvesting.BLEEDING)
				|| source.is(DamageTypes.STARVE) || !SpoilArmorItem.fullSet(wearer, Spoil.HEARTSTRING))
			return;

		float before = KNITTING.getOrDefault(wearer, 0f);
		// A 10 damage wound adds 10 × 0.4 = 4 owed. With 10 already owed, a 20 damage wound would
		// reach 18 but is capped at 12.
		KNITTING.put(wearer, Math.min(KNIT_MOST, before + event.getNewDamage() * KNIT_SHARE));
		// The sound plays only when the debt starts from nothing, not on each further hit.
		if (before <= 0f)
			level.playSound(null, wearer.getX(), wearer.getY(), wearer.getZ(), SpoilsSounds.KNIT.get(),
					SoundSource.PLAYERS, 0.5f, 0.9f + level.random.nextFloat() * 0.2f);
	}

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;

		// Restores the health saved at logout, once.
		CompoundTag data = player.getPersistentData();
		// The key is removed before health is set, so the restore happens on the first server tick
		// only.
		if (data.contains(LOGOUT_HEALTH)) {
			float keep = data.getFloat(LOGOUT_HEALTH);
			data.remove(LOGOUT_HEALTH);
			// Health is only ever raised here, never lowered, and never beyond max health.
			if (player.isAlive() && keep > player.getHealth())
				player.setHealth(Math.min(keep, player.getMaxHealth()));
		}

		// Knits come one tick in four. At 0.5 per knit, a full debt of 12 takes 24 knits, which is
		// 96 ticks.
		if (player.tickCount % KNIT_EVERY != 0)
			return;
		Float pending = KNITTING.get(player);
		if (pending == null)
			return;

		if (!player.isAlive() || !SpoilArmorItem.fullSet(player, Spoil.HEARTSTRING)) {
			KNITTING.remove(player);
			return;
		}
		// Blood still running is never closed, and an empty belly closes nothing.
		if (player.hasEffect(ModEffects.BLEEDING) || player.getFoodData().getFoodLevel() < KNIT_FED
				|| player.getHealth() >= player.getMaxHealth()) {
			// At full health the debt is dropped. Bleeding or a low food level only delays it and
			// keeps it owed.
			if (player.getHealth() >= player.getMaxHealth())
				KNITTING.remove(player);
			return;
		}

		// Each 0.5 health knit costs 0.5 × 1.5 = 0.75 exhaustion.
		float knit = Math.min(pending, KNIT_EACH);
		player.heal(knit);
		player.causeFoodExhaustion(knit * KNIT_HUNGER);
		// The 0.01 margin lets a float remainder count as finished.
		if (pending - knit <= 0.01f || player.getHealth() >= player.getMaxHealth()) {
			KNITTING.remove(player);
			ModTriggers.fire(player, "spoils_knitted");
		} else
			KNITTING.put(player, pending - knit);

		player.serverLevel().sendParticles(THREAD, player.getX(), player.getY(0.55), player.getZ(), 6,
				player.getBbWidth() * 0.35, player.getBbHeight() * 0.25, player.getBbWidth() * 0.35, 0.0);
	}

	@SubscribeEvent
	public void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!event.getSource().is(BileBlock.DAMAGE)
				|| !SpoilArmorItem.fullSet(event.getEntity(), Spoil.HEARTSTRING))
			return;
		// Bile alone does not hurt her; bile that someone else is behind still does, at a reduced rate.
		if (event.getSource().getEntity() == null)
			event.setCanceled(true);
		else
			event.setAmount(event.getAmount() * HER_BILE);
	}

	@SubscribeEvent
	public void onEffect(MobEffectEvent.Applicable event) {
		var wearer = event.getEntity();
		// Bile makes you lose the world; she does not pass that on.
		if (event.getEffectInstance().getEffect().value() == MobEffects.CONFUSION.value()
				&& wearer.isInFluidType(VisceraFluids.BILE_TYPE.value())
				&& SpoilArmorItem.fullSet(wearer, Spoil.HEARTSTRING))
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
	}

	@SubscribeEvent
	public void onEat(LivingEntityUseItemEvent.Finish event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !SpoilArmorItem.wearing(player, Spoil.HEARTSTRING, ArmorItem.Type.HELMET))
			return;
		FoodProperties food = event.getItem().get(DataComponents.FOOD);
		if (food == null || food.nutrition() <= 0)
			return;
		// Takes in a share of the meal's food once more.
		player.getFoodData().eat(new FoodProperties(Mth.ceil(food.nutrition() * FOOD_BONUS),
				food.saturation() * FOOD_BONUS, false, 1.6f, Optional.empty(), List.of()));
	}

	@SubscribeEvent
	public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		var player = event.getEntity();
		// Health is saved only when some spoil piece is worn. The owed knitting is dropped either
		// way, so it does not survive a logout.
		if (SpoilArmorItem.wearsAny(player))
			player.getPersistentData().putFloat(LOGOUT_HEALTH, player.getHealth());
		KNITTING.remove(player);
	}

}
