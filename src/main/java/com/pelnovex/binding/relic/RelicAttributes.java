package com.pelnovex.binding.relic;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The relics' permanent attribute modifiers, reconciled against the worn set so each modifier is present exactly while its relic
 * is worn. The tick-by-tick powers live in {@link EndRelics}.
 */
final class RelicAttributes {

	private RelicAttributes() {
	}

	/**
	 * Each entry ties one attribute modifier to the relic that grants it.
	 */
	private record Mod(Relic relic, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
		AttributeModifier modifier() {
			return new AttributeModifier(id, amount, operation);
		}
	}

	/**
	 * The id includes the relic, so the heart and the flesh-wed mask can both add max_health
	 * without colliding. For example, "binding:relic/heart_in_a_jar/max_health".
	 */
	private static Mod mod(Relic relic, Holder<Attribute> attribute, String what, double amount, AttributeModifier.Operation operation) {
		return new Mod(relic, attribute,
			ResourceLocation.fromNamespaceAndPath("binding", "relic/" + relic.id() + "/" + what), amount, operation);
	}

	private static final List<Mod> MODS = List.of(

		// Heart in a jar: extra health.
		mod(Relic.HEART_IN_A_JAR, Attributes.MAX_HEALTH, "max_health", 6, AttributeModifier.Operation.ADD_VALUE),

		// The ribcage: armour and poise, at the cost of speed.
		mod(Relic.RIBCAGE_HARNESS, Attributes.ARMOR, "armor", 6, AttributeModifier.Operation.ADD_VALUE),
		mod(Relic.RIBCAGE_HARNESS, Attributes.ARMOR_TOUGHNESS, "armor_toughness", 2, AttributeModifier.Operation.ADD_VALUE),
		mod(Relic.RIBCAGE_HARNESS, Attributes.KNOCKBACK_RESISTANCE, "knockback_resistance", 0.3, AttributeModifier.Operation.ADD_VALUE),
		mod(Relic.RIBCAGE_HARNESS, Attributes.MOVEMENT_SPEED, "movement_speed", -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),

		// Flayed gloves: stronger and faster attacks, slower block breaking.
		mod(Relic.FLAYED_GLOVES, Attributes.ATTACK_DAMAGE, "attack_damage", 3, AttributeModifier.Operation.ADD_VALUE),
		mod(Relic.FLAYED_GLOVES, Attributes.ATTACK_SPEED, "attack_speed", 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
		mod(Relic.FLAYED_GLOVES, Attributes.BLOCK_BREAK_SPEED, "block_break_speed", -0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),

		// The flesh-wed mask: a little extra health.
		mod(Relic.FLESH_WED_MASK, Attributes.MAX_HEALTH, "max_health", 2, AttributeModifier.Operation.ADD_VALUE));

	private static final ResourceLocation DEBT = ResourceLocation.fromNamespaceAndPath("binding", "relic/hangmans_ring/debt");

	static void apply(ServerPlayer player, Set<Relic> worn) {
		for (Mod mod : MODS) {
			AttributeInstance instance = player.getAttribute(mod.attribute());
			// Attributes the player lacks are skipped.
			if (instance == null) continue;
			boolean wanted = worn.contains(mod.relic());
			// The hasModifier checks make repeated calls harmless. Permanent modifiers are saved
			// with the player, so a relic removed while away is reconciled on the next call.
			if (wanted && !instance.hasModifier(mod.id())) instance.addPermanentModifier(mod.modifier());
			else if (!wanted && instance.hasModifier(mod.id())) instance.removeModifier(mod.id());
		}

		// Debt: four points of max health per point of debt.
		AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
		if (health == null) return;
		// A debt of 3 gives -12 max health. A debt of zero removes the modifier.
		double owed = -4.0 * CultRelics.debt(player);
		AttributeModifier current = health.getModifier(DEBT);
		if (owed == 0) {
			if (current != null) health.removeModifier(DEBT);
		} else if (current == null || current.amount() != owed) {
			health.addOrReplacePermanentModifier(new AttributeModifier(DEBT, owed, AttributeModifier.Operation.ADD_VALUE));
		}
	}

}
