package com.pelnovex.binding.viscera.gear;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An edible heart that pulses audibly once a second while held in either hand.
 */
public class BeatingHeartItem extends Item {

    /** One beat per second at 20tps. */
    public static final int BEAT_TICKS = 20;

    public BeatingHeartItem(Properties properties) {
        super(properties);
    }

    /**
     * Beat intensity at this tick: 1 strong, 0.5 soft, 0 resting.
     */
    public static float beat(long gameTime) {
        // t runs 0 to 19 for a non-negative game time. Ticks 0–1 are the strong beat and 4–5 the
        // soft echo, e.g. gameTime 4405 gives t = 5, so 0.5.
        long t = gameTime % BEAT_TICKS;
        if (t <= 1) return 1.0f;
        if (t == 4 || t == 5) return 0.5f;
        return 0.0f;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The server plays the sound with no excluded player, so every nearby client hears it. The
        // client skips this so it plays no copy of its own.
        if (level.isClientSide) return;
        // One thump a second, and only while the heart is held in either hand.
        if (level.getGameTime() % BEAT_TICKS != 0 || !(entity instanceof LivingEntity living)) return;
        // selected covers the main hand. The offhand is matched by stack identity, so an equal
        // stack in another slot does not count.
        if (!selected && living.getOffhandItem() != stack) return;
        // Pitch varies between 0.95 and 1.05 so repeated beats don't sound identical.
        level.playSound(null, living.getX(), living.getY(0.6), living.getZ(),
                GearSounds.HEART_BEAT.get(), SoundSource.PLAYERS, 0.45f,
                0.95f + level.random.nextFloat() * 0.1f);
    }

    @Override
    public SoundEvent getEatingSound() {
        return GearSounds.HEART_EAT.get();
    }
}
