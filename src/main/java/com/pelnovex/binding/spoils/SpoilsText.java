package com.pelnovex.binding.spoils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Tooltip and codex text of the spoils, with the numbers their lines show.
 */
public final class SpoilsText {

	private SpoilsText() {
	}

	/**
	 * Sets the style that weapon() gives a line. The switch there covers every kind, so a new kind
	 * will not compile until it gets a style.
	 */
	private enum Kind {
		/** Spoken in the spoil's colour. */
		POWER,
		/** Gray. */
		DETAIL,
		/** Dark gray. */
		REST,
		/** Dark gray italic. */
		HINT
	}

	/**
	 * The suffix is appended to "item.binding.<id>" to form the line's translation key.
	 */
	private record Line(String suffix, Kind kind) {
	}

	/**
	 * The lines of each set shown while details are on, one key suffix per line in order.
	 */
	private static final Map<Spoil, List<String>> SET_LINES = Map.of(
		Spoil.IRISGLASS, List.of(".ward", ".detail", ".rest"),
		Spoil.FATHOM, List.of(".ward", ".detail", ".detail2", ".detail4", ".detail3", ".rest"),
		Spoil.HEARTSTRING, List.of(".ward", ".detail", ".detail2", ".detail3", ".detail4", ".detail5"),
		Spoil.FIRSTDARK, List.of(".ward", ".detail", ".detail2", ".detail3", ".rest"));

	/** The translation key of the hold-shift hint on a set piece. */
	public static final String SHIFT = "item.binding.spoils.shift";

	/**
	 * What each weapon shows, by item id.
	 */
	private static final Map<String, List<Line>> WEAPON_LINES = Map.of(
		"second_hand",
			List.of(power(".power"), detail(".power2"), hint(".hint")),
		"stopped_hour",
			List.of(power(".power"), detail(".power2"), hint(".hint")),
		"undertow",
			List.of(power(".power"), detail(".power2"), detail(".power3"), rest(".rest")),
		"plummet",
			List.of(power(".power"), detail(".power2"), rest(".rest"), hint(".hint")),
		"tithe",
			List.of(power(".power"), power(".power2"), detail(".power3"), detail(".power4"), rest(".rest")),
		"heartstring_lash",
			List.of(power(".power"), detail(".power2"), detail(".power3"), rest(".rest")),
		"slumber",
			List.of(power(".power"), detail(".power2"), power(".power3"), hint(".hint")),
		"starcaller",
			List.of(power(".power"), detail(".power2"), detail(".power3"), rest(".rest"), hint(".hint")),
		"levity",
			List.of(power(".power"), detail(".power2"), rest(".rest"), hint(".hint")));

	private static Line power(String suffix) {
		return new Line(suffix, Kind.POWER);
	}

	private static Line detail(String suffix) {
		return new Line(suffix, Kind.DETAIL);
	}

	private static Line rest(String suffix) {
		return new Line(suffix, Kind.REST);
	}

	private static Line hint(String suffix) {
		return new Line(suffix, Kind.HINT);
	}

	/**
	 * Appends a set piece's lines: its power and the set name, then either the shift hint or,
	 * with details, the set's lines.
	 */
	public static void armour(SpoilArmorItem item, List<Component> tooltip, boolean details) {
		var spoil = item.spoil();
		// The piece's own power line comes first, keyed by its description id plus ".power".
		tooltip.add(line(item.getDescriptionId() + ".power").withStyle(spoil.colour()));
		var set = SpoilArmorItem.setKey(spoil);
		tooltip.add(line(set).withStyle(spoil.colour()));
		if (!details) {
			tooltip.add(Component.translatable(SHIFT).withStyle(ChatFormatting.GRAY));
			return;
		}
		// Every spoil whose piece reaches this loop needs an entry in SET_LINES, or get returns
		// null and the loop throws. The list order is the display order, so fathom shows .detail4
		// before .detail3.
		for (var suffix : SET_LINES.get(spoil)) {
			// Only ".rest" is dark gray; every other set line is gray.
			tooltip.add(line(set + suffix)
				.withStyle(suffix.equals(".rest") ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY));
		}
	}

	/**
	 * Appends a weapon's lines: the powers in the spoil's colour, details in gray, rests in dark
	 * gray and hints in dark gray italic.
	 */
	public static void weapon(String id, Spoil spoil, List<Component> tooltip) {
		var key = "item.binding." + id;
		// An id missing from WEAPON_LINES gives null here and throws.
		for (var line : WEAPON_LINES.get(id)) {
			var text = line(key + line.suffix());
			tooltip.add(switch (line.kind()) {
				case POWER -> text.withStyle(spoil.colour());
				case DETAIL -> text.withStyle(ChatFormatting.GRAY);
				case REST -> text.withStyle(ChatFormatting.DARK_GRAY);
				case HINT -> text.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
			});
		}
	}

	/** One spoil line with its values filled in. */
	public static MutableComponent line(String key) {
		// The values are looked up on every call from the full key, so the key must match a case
		// in args exactly.
		return Component.translatable(key, args(key));
	}

	static final Object[] NONE = {};

	/** The format arguments of a spoil line's translation key. */
	public static Object[] args(String key) {
		// Item lines and codex lines repeat the same values. Change both together: the irisglass
		// set detail uses 60 ticks and its rest uses 7200, and codex irisglass_gear.2 repeats both
		// numbers. Keys not listed here fall through to FirstdarkText.args.
		return switch (key) {
			// The float 0.12f widens to about 0.1199999973. Times 100 that is about 11.99999973,
			// which num rounds to "12".
			case "item.binding.irisglass_armor.set.ward", "item.binding.fathom_armor.set.ward",
				 "item.binding.heartstring_armor.set.ward", "item.binding.firstdark_armor.set.ward" ->
				of(pct(0.12f));
			// 3.0 health reads as "1.5" hearts.
			case "codex.binding.spoils.4" -> of(hearts(3.0), pct(0.12f));
			case "item.binding.irisglass_leggings.power", "codex.binding.irisglass_gear.leggings" ->
				of(pct(0.1));
			case "item.binding.irisglass_armor.set.detail" -> of(secs(60));
			// 7200 ticks read as "6" minutes.
			case "item.binding.irisglass_armor.set.rest" -> of(mins(7200));
			case "codex.binding.irisglass_gear.helmet" -> of(num(40.0));
			case "codex.binding.irisglass_gear.chestplate" -> of(num(4.5));
			case "codex.binding.irisglass_gear.2" -> of(secs(60), mins(7200));
			// Reads as "60" percent and "0.5" seconds.
			case "item.binding.second_hand.power2" -> of(pct(0.6f), secs(10));
			case "codex.binding.irisglass_gear.3" -> of(secs(10), pct(0.6f));
			case "item.binding.stopped_hour.power2" -> of(secs(40), secs(20));
			case "item.binding.stopped_hour.hint" -> of(pct(0.5));
			case "codex.binding.irisglass_gear.4" -> of(secs(40), secs(20), secs(120), pct(0.5));
			case "item.binding.fathom_chestplate.power",
				 "codex.binding.fathom_gear.chestplate" -> of(secs(60));
			// Sneak speed plus the leggings' bonus.
			case "item.binding.fathom_leggings.power", "codex.binding.fathom_gear.leggings" ->
				of(pct(Attributes.SNEAKING_SPEED.value().getDefaultValue() + 0.55));
			case "codex.binding.fathom_gear.helmet" -> of(num(32.0));
			case "item.binding.fathom_armor.set.detail3" -> of(pct(0.5), secs(160));
			case "item.binding.fathom_armor.set.rest" -> of(secs(600));
			case "codex.binding.fathom_gear.2" -> of(pct(0.5), secs(160), secs(600));
			case "item.binding.undertow.power2" -> of(num(6.0));
			case "item.binding.undertow.rest" -> of(secs(240));
			case "codex.binding.fathom_gear.3" -> of(secs(70), num(6.0), secs(240));
			case "item.binding.plummet.power2" -> of(num(4.0), num(10.0));
			case "item.binding.plummet.rest" -> of(secs(200));
			case "codex.binding.fathom_gear.4" -> of(num(4.0), num(10.0), num(6.0), secs(200));
			case "item.binding.heartstring_helmet.power", "codex.binding.heartstring_gear.helmet" ->
				of(pct(0.75));
			case "item.binding.heartstring_chestplate.power",
				 "codex.binding.heartstring_gear.chestplate" -> of(hearts(6.0));
			case "item.binding.heartstring_leggings.power",
				 "codex.binding.heartstring_gear.leggings" -> of(pct(0.1));
			case "item.binding.heartstring_armor.set.detail" -> of(pct(0.4f));
			case "item.binding.heartstring_armor.set.detail2" -> of(hearts(12.0));
			case "codex.binding.heartstring_gear.2" -> of(pct(0.4f), hearts(12.0), pct(0.5));
			case "item.binding.tithe.power3" -> of(num(7.0));
			case "item.binding.tithe.rest" -> of(secs(120));
			case "codex.binding.heartstring_gear.3" ->
				of(num(7.0), num(6.0), num(3.0), num(9.0), secs(120));
			case "item.binding.heartstring_lash.power2" -> of(num(12.0));
			case "item.binding.heartstring_lash.rest" -> of(secs(80));
			case "codex.binding.heartstring_gear.4" -> of(num(12.0), secs(80));
			default -> FirstdarkText.args(key);
		};
	}

	/** Gathers the given values into an argument array. */
	static Object[] of(Object... args) {
		return args;
	}

	/** A number as a spoil line reads it: two places, no trailing noughts. */
	public static String num(double value) {
		// Rounds to hundredths, half up: 2.125 gives 213 hundredths, shown as "2.13".
		// toPlainString keeps 12.0 as "12" rather than the "1.2E+1" that stripTrailingZeros alone
		// would print.
		double rounded = Math.round(value * 100) / 100.0;
		return BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString();
	}

	/** A share rendered as the percentage it reads as in a line. */
	public static String pct(double share) {
		return num(share * 100);
	}

	/** A tick count rendered in seconds, the way the lines speak them. */
	public static String secs(int ticks) {
		// 20 ticks to a second, so 160 ticks read as "8".
		return num(ticks / 20.0);
	}

	/** A tick count rendered in minutes. */
	public static String mins(int ticks) {
		// 1200 ticks to a minute.
		return num(ticks / 1200.0);
	}

	/** A health value rendered in hearts, which is how the spoils speak them. */
	public static String hearts(double health) {
		// Two health points make one heart, so 12.0 reads as "6".
		return num(health / 2.0);
	}

	/** A tick count as whole seconds rounded up, shown as m:ss from a minute on. */
	public static String waitText(long ticks) {
		// Adding 19 before dividing rounds up to whole seconds, and negative counts become 0. For
		// example, 21 ticks give "2 s" and 1300 ticks give 65 seconds, shown as "1:05".
		// Locale.ROOT keeps the digits plain.
		long seconds = (Math.max(0, ticks) + 19) / 20;
		return seconds < 60 ? seconds + " s" : String.format(Locale.ROOT, "%d:%02d",
			seconds / 60, seconds % 60);
	}

}
