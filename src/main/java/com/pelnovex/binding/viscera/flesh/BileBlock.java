/*
 * Bile as a liquid block and the static hooks that hurt living things and dissolve items inside
 * it. Non-player mobs reach burn through entityInside; players reach it from the player tick in
 * FleshEvents, so a player is handled once per tick rather than also by the block. Item entities
 * are counted per call in digest, and each counter lives on the item entity itself. The
 * client-side animateTick adds surface bubbles, fumes and sounds only where the bile has open air
 * above it.
 */
package com.pelnovex.binding.viscera.flesh;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

import org.joml.Vector3f;

public class BileBlock extends LiquidBlock {

    /**
     * The damage source is built from this registry key on each bite, so a damage type with this
     * id has to be present for hurt to be called with it.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "bile"));

    /** Items in this tag are not dissolved by bile. */
    public static final TagKey<Item> BILE_PROOF = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("binding", "bile_proof"));

    /**
     * Key of the per-item soak counter in the item entity's persistent data, which is saved with
     * that entity, so the count survives a reload.
     */
    private static final String SOAKED = "binding_bile_soaked";
    private static final int SOAK_BEFORE_BITING = 200;
    private static final int BITE_EVERY = 60;

    /**
     * RGB parts in the 0 to 1 range, used as dust particle colours: BUBBLE for surface bubbles and
     * FUME for the fumes from bites and from the surface.
     */
    private static final Vector3f BUBBLE = new Vector3f(0.74f, 0.80f, 0.24f);
    private static final Vector3f FUME = new Vector3f(0.44f, 0.50f, 0.12f);

    public BileBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    // Players are handled from the player tick instead.
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Damage and effects are only applied on the server, so the client's copy of the entity
        // gets no second effect.
        if (level.isClientSide) return;
        if (!(entity instanceof LivingEntity living) || entity instanceof Player) return;

        burn(living);
    }

    /**
     * Nausea and periodic damage for any non-native living entity in bile. Creative and
     * spectator players are left alone.
     */
    public static void burn(LivingEntity living) {
        // Both checks come first: natives and anything no longer in bile leave before any effect,
        // even when the caller already tested for bile.
        if (living.getType().is(VisceraBlocks.NATIVES)
                 || !living.isInFluidType(VisceraFluids.BILE_TYPE.value())) return;

        // Creative and spectator mode float through it untouched.
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }

        Level level = living.level();

        // Nausea first, topped up before it runs out, then the damage itself.
        if (living.tickCount % 10 == 0) {
            MobEffectInstance nausea = living.getEffect(MobEffects.CONFUSION);
            // The nausea is topped up only when it is missing or has under 60 ticks left, so it
            // never drops out between 10-tick checks, yet a fresh 140-tick effect is not reapplied
            // each time.
            if (nausea == null || nausea.getDuration() < BITE_EVERY) {
                living.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140, 0));
            }
        }

        // A bite lands every 30 ticks, one point each; the sound and fumes follow only when hurt
        // reports the damage was taken, so a cancelled or blocked hit stays silent.
        if (living.tickCount % 30 == 0
                 && living.hurt(level.damageSources().source(DAMAGE), 1.0f)) {
            level.playSound(null, living.getX(), living.getY(), living.getZ(),
                    FleshSounds.BILE_DISSOLVE.get(), SoundSource.BLOCKS,
                    0.45f, 0.9f + level.random.nextFloat() * 0.25f);

            if (level instanceof ServerLevel server) {
                server.sendParticles(new DustParticleOptions(FUME, 1.4f),
                        living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(),
                        5, living.getBbWidth() * 0.4, living.getBbHeight() * 0.3, living.getBbWidth() * 0.4, 0.01);
            }
        }
    }

    /**
     * Counts each call on the item entity; after {@link #SOAK_BEFORE_BITING} calls the item is
     * bitten every {@link #BITE_EVERY} calls until it is eaten through. The counter lives in the
     * item entity's persistent data.
     */
    public static void digest(ItemEntity item) {
        Level level = item.level();
        ItemStack stack = item.getItem();
        if (level.isClientSide || stack.isEmpty()
                || stack.is(BILE_PROOF) || stack.has(DataComponents.FIRE_RESISTANT)) return;

        CompoundTag data = item.getPersistentData();
        // Each call adds one, starting from 0 when the key is absent.
        int soaked = data.getInt(SOAKED) + 1;
        data.putInt(SOAKED, soaked);

        // The first bite comes on call 200, then on 260, 320 and so on; every other call only
        // updates the counter.
        if (soaked < SOAK_BEFORE_BITING || (soaked - SOAK_BEFORE_BITING) % BITE_EVERY != 0) return;

        // Damageable items lose an eighth of their durability per bite; other stacks lose one item.
        ItemStack left = stack.copy();
        if (left.isDamageableItem()) {
            // Each bite adds an eighth of the maximum damage, at least 1. With a maximum of 100 it
            // adds 12, so eight bites reach 96 and the ninth reaches 108 and destroys the item;
            // with a maximum of 5, 5/8 is 0 and the floor of 1 applies.
            left.setDamageValue(left.getDamageValue() + Math.max(1, left.getMaxDamage() / 8));
            if (left.getDamageValue() >= left.getMaxDamage()) left = ItemStack.EMPTY;
        } else {
            left.shrink(1);
        }

        if (level instanceof ServerLevel server) {
            server.sendParticles(new DustParticleOptions(FUME, 1.2f),
                    item.getX(), item.getY() + 0.15, item.getZ(), 6, 0.12, 0.05, 0.12, 0.01);
        }
        level.playSound(null, item.getX(), item.getY(), item.getZ(),
                FleshSounds.BILE_DISSOLVE.get(), SoundSource.BLOCKS,
                0.5f, 1.1f + level.random.nextFloat() * 0.3f);

        // A non-damageable stack of one shrinks to empty and is discarded as well.
        if (left.isEmpty()) item.discard();
        else item.setItem(left);
    }

    // ------------------------------------------------------------------------------------------
    // surface bubbles and fumes
    // ------------------------------------------------------------------------------------------

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // only surfaces with open air above
        if (!level.getBlockState(pos.above()).isAir()) return;

        double x = pos.getX() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        double y = pos.getY() + 0.9;

        // About one tick in 20 adds a larger bubble at the surface and a smaller one just above
        // it, with a slight random sideways drift.
        if (random.nextInt(20) == 0) {
            level.addParticle(new DustParticleOptions(BUBBLE, 1.0f), x, y, z, 0, 0.02, 0);
            level.addParticle(new DustParticleOptions(BUBBLE, 0.6f), x, y + 0.08, z,
                    (random.nextDouble() - 0.5) * 0.04, 0.04, (random.nextDouble() - 0.5) * 0.04);
        }

        // The bubbling sound is rarer, about one tick in 300, with random volume and pitch.
        if (random.nextInt(300) == 0) {
            level.playLocalSound(x, y, z, FleshSounds.BILE_BUBBLE.get(), SoundSource.BLOCKS,
                    0.2f + random.nextFloat() * 0.2f, 0.8f + random.nextFloat() * 0.35f, false);
        }

        if (random.nextInt(12) == 0) {
            level.addParticle(new DustParticleOptions(FUME, 1.5f), x, y + 0.3, z, 0, 0.005, 0);
        }
    }
}
