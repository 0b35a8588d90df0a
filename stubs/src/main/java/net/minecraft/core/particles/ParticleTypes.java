// Stand-in for Minecraft's ParticleTypes: the built-in particle types, registered in the particle type registry.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only some of Minecraft's particle types are declared, under the same names and limiter flags, so
 * any other particle id is not registered by this stub.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = simple("angry_villager", false);
    public static final SimpleParticleType ASH = simple("ash", false);
    public static final SimpleParticleType BUBBLE = simple("bubble", false);
    public static final SimpleParticleType BUBBLE_COLUMN_UP = simple("bubble_column_up", false);
    public static final SimpleParticleType BUBBLE_POP = simple("bubble_pop", false);
    public static final SimpleParticleType CLOUD = simple("cloud", false);
    public static final SimpleParticleType CRIMSON_SPORE = simple("crimson_spore", false);
    public static final SimpleParticleType CRIT = simple("crit", false);
    public static final SimpleParticleType DAMAGE_INDICATOR = simple("damage_indicator", false);
    public static final SimpleParticleType DOLPHIN = simple("dolphin", false);
    public static final SimpleParticleType DRIPPING_OBSIDIAN_TEAR = simple("dripping_obsidian_tear", false);
    public static final SimpleParticleType DRIPPING_WATER = simple("dripping_water", false);
    public static final SimpleParticleType EFFECT = simple("effect", false);
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark", true);
    public static final SimpleParticleType ENCHANT = simple("enchant", false);
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit", false);
    public static final SimpleParticleType END_ROD = simple("end_rod", false);
    public static final SimpleParticleType EXPLOSION = simple("explosion", false);
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter", true);
    public static final SimpleParticleType FALLING_WATER = simple("falling_water", false);
    public static final SimpleParticleType FIREWORK = simple("firework", false);
    public static final SimpleParticleType FLAME = simple("flame", false);
    public static final SimpleParticleType FLASH = simple("flash", false);
    public static final SimpleParticleType GLOW = simple("glow", false);
    public static final SimpleParticleType GLOW_SQUID_INK = simple("glow_squid_ink", false);
    public static final SimpleParticleType GUST = simple("gust", false);
    public static final SimpleParticleType GUST_EMITTER_LARGE = simple("gust_emitter_large", true);
    public static final SimpleParticleType GUST_EMITTER_SMALL = simple("gust_emitter_small", true);
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager", false);
    public static final SimpleParticleType HEART = simple("heart", false);
    public static final SimpleParticleType ITEM_COBWEB = simple("item_cobweb", false);
    public static final SimpleParticleType ITEM_SLIME = simple("item_slime", false);
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke", false);
    public static final SimpleParticleType LAVA = simple("lava", false);
    public static final SimpleParticleType MYCELIUM = simple("mycelium", false);
    public static final SimpleParticleType NAUTILUS = simple("nautilus", false);
    public static final SimpleParticleType NOTE = simple("note", false);
    public static final SimpleParticleType POOF = simple("poof", false);
    public static final SimpleParticleType PORTAL = simple("portal", false);
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal", false);
    public static final SimpleParticleType SCULK_CHARGE_POP = simple("sculk_charge_pop", false);
    public static final SimpleParticleType SCULK_SOUL = simple("sculk_soul", false);
    public static final SimpleParticleType SMALL_FLAME = simple("small_flame", false);
    public static final SimpleParticleType SMOKE = simple("smoke", false);
    public static final SimpleParticleType SNEEZE = simple("sneeze", false);
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake", false);
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom", true);
    public static final SimpleParticleType SOUL = simple("soul", false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame", false);
    public static final SimpleParticleType SPLASH = simple("splash", false);
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = simple("spore_blossom_air", false);
    public static final SimpleParticleType SQUID_INK = simple("squid_ink", false);
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack", false);
    public static final SimpleParticleType WAX_OFF = simple("wax_off", false);
    public static final SimpleParticleType WAX_ON = simple("wax_on", false);
    public static final SimpleParticleType WHITE_ASH = simple("white_ash", false);
    public static final SimpleParticleType WHITE_SMOKE = simple("white_smoke", false);
    public static final SimpleParticleType WITCH = simple("witch", false);
    /**
     * Unlike Minecraft's particle types, which must supply a codec and a network codec for their
     * options, these anonymous types define neither, so options of these kinds cannot be encoded
     * or sent.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<BlockParticleOption>(false) {
    });
    public static final ParticleType<BlockParticleOption> FALLING_DUST = register("falling_dust", new ParticleType<BlockParticleOption>(false) {
    });
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<ItemParticleOption>(false) {
    });
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = register("entity_effect", new ParticleType<ColorParticleOption>(false) {
    });
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<DustParticleOptions>(false) {
    });
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = register("dust_color_transition", new ParticleType<DustColorTransitionOptions>(false) {
    });

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name, boolean overrideLimiter) {
        return register(name, new SimpleParticleType(overrideLimiter));
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
