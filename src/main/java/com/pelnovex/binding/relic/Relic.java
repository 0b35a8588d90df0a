package com.pelnovex.binding.relic;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Every relic.
 */
public enum Relic {

	// --- The End of Times -----------------------------------------------------------------------

	EYELESS_CROWN("eyeless_crown", Slot.HEAD, Kind.CURSED, Origin.END_OF_TIMES, 1, 1),
	/**
	 * The two trailing numbers are read back only through gifts() and prices().
	 */
	GATEWALKER_SOLES("gatewalker_soles", Slot.FEET, Kind.ARTIFACT, Origin.END_OF_TIMES, 2, 1),
	STARLESS_LOCKET("starless_locket", Slot.NECKLACE, Kind.ARTIFACT, Origin.END_OF_TIMES, 1, 1),
	EYE_OF_THE_COLOSSUS("eye_of_the_colossus", Slot.CHARM, Kind.CURSED, Origin.END_OF_TIMES, 1, 1),

	// --- The deep -------------------------------------------------------------------------------

	DROWNED_CHOKER("drowned_choker", Slot.NECKLACE, Kind.ARTIFACT, Origin.DEEP, 2, 1),
	COIL_OF_THE_DEEP("coil_of_the_deep", Slot.BRACELET, Kind.ARTIFACT, Origin.DEEP, 1, 1),
	RING_OF_THE_MIRE("ring_of_the_mire", Slot.RING, Kind.ARTIFACT, Origin.DEEP, 1, 1),

	// --- Viscera --------------------------------------------------------------------------------

	HEART_IN_A_JAR("heart_in_a_jar", Slot.CHARM, Kind.ARTIFACT, Origin.VISCERA, 1, 1),
	RIBCAGE_HARNESS("ribcage_harness", Slot.BODY, Kind.ARTIFACT, Origin.VISCERA, 2, 1),
	NECKLACE_OF_TEETH("necklace_of_teeth", Slot.NECKLACE, Kind.CURSED, Origin.VISCERA, 1, 1),
	FLAYED_GLOVES("flayed_gloves", Slot.HANDS, Kind.ARTIFACT, Origin.VISCERA, 2, 1),

	// --- The cults and the hound ----------------------------------------------------------------

	WATCHFUL_MASK("watchful_mask", Slot.HEAD, Kind.ARTIFACT, Origin.CULT, 2, 1),
	DROWNED_MASK("drowned_mask", Slot.HEAD, Kind.ARTIFACT, Origin.CULT, 2, 1),
	FLESH_WED_MASK("flesh_wed_mask", Slot.HEAD, Kind.ARTIFACT, Origin.CULT, 2, 1),
	HANGMANS_RING("hangmans_ring", Slot.RING, Kind.CURSED, Origin.CULT, 1, 1),
	/**
	 * The enum name and the id differ. Registry names, translation keys and byId all use the id.
	 */
	FANG_OF_TINDALOS("anglehound_fang", Slot.CHARM, Kind.CURSED, Origin.HOUND, 1, 1);

	/** The registry path and translation key suffix, throughout. */
	private final String id;

	/** Where it lives when worn. */
	private final Slot slot;

	/** Artifact or cursed. */
	private final Kind kind;

	/**
	 * Origin is read only by fireproof() and rarity().
	 */
	private final Origin origin;

	private final int gifts;

	private final int prices;

	Relic(String id, Slot slot, Kind kind, Origin origin, int gifts, int prices) {
		this.id = id;
		this.slot = slot;
		this.kind = kind;
		this.origin = origin;
		this.gifts = gifts;
		this.prices = prices;
	}

	public String id() {
		return id;
	}

	public Slot slot() {
		return slot;
	}

	public Kind kind() {
		return kind;
	}

	public boolean cursed() {
		return kind == Kind.CURSED;
	}

	/** Relics from the end of times are fireproof. */
	public boolean fireproof() {
		return origin == Origin.END_OF_TIMES;
	}

	/** The hound's fang is epic; every other relic takes its kind's rarity. */
	public Rarity rarity() {
		// For example, a cursed relic is RARE, but the fang is EPIC whatever its kind.
		return origin == Origin.HOUND ? Rarity.EPIC : kind.rarity;
	}

	public int gifts() {
		return gifts;
	}

	public int prices() {
		return prices;
	}

	public String key() {
		// For example, "item.binding.eyeless_crown".
		return "item.binding." + id;
	}

	/** The item that embodies this relic. */
	public Item item() {
		return RelicItems.item(this);
	}

	/** The relic an item embodies, or {@code null} if it is not one. */
	@Nullable
	public static Relic of(ItemStack stack) {
		return stack.getItem() instanceof RelicItem relic ? relic.relic() : null;
	}

	public static Optional<Relic> byId(String id) {
		// This is a linear scan that returns empty for an unknown id. If two ids matched, the
		// first would win.
		return Arrays.stream(values()).filter(relic -> relic.id.equals(id)).findFirst();
	}

	/** Where on the body. Head and feet relics also map to the matching armour slot. */
	public enum Slot {
		HEAD("head", EquipmentSlot.HEAD),
		FEET("feet", EquipmentSlot.FEET),
		/**
		 * Slots with no armour slot are worn only in their curios slot.
		 */
		NECKLACE("necklace", null),
		CHARM("charm", null),
		BRACELET("bracelet", null),
		RING("ring", null),
		BODY("body", null),
		HANDS("hands", null);

		/** Curios slot name, and the translation key fragment. */
		private final String curios;

		@Nullable
		private final EquipmentSlot armour;

		Slot(String curios, @Nullable EquipmentSlot armour) {
			this.curios = curios;
			this.armour = armour;
		}

		@Nullable
		public EquipmentSlot armour() {
			return armour;
		}

		public String key() {
			return "relic.binding.slot." + curios;
		}
	}

	public enum Kind {
		ARTIFACT(ChatFormatting.DARK_AQUA, Rarity.UNCOMMON),
		CURSED(ChatFormatting.DARK_RED, Rarity.RARE);

		private final ChatFormatting colour;
		private final Rarity rarity;

		Kind(ChatFormatting colour, Rarity rarity) {
			this.colour = colour;
			this.rarity = rarity;
		}

		public ChatFormatting colour() {
			return colour;
		}

		public String key() {
			// Locale.ROOT keeps the key stable under locales with unusual case rules, which
			// matters for ARTIFACT's "I".
			return "relic.binding.kind." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** Where a relic comes from. */
	private enum Origin {
		END_OF_TIMES,

		DEEP,

		VISCERA,

		CULT,

		HOUND
	}

}
