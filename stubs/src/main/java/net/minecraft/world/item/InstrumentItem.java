// Stand-in for Minecraft's InstrumentItem: a horn that plays its instrument's sound and then cools down.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class InstrumentItem extends Item {
    private final TagKey<Instrument> instruments;

    public InstrumentItem(Properties properties, TagKey<Instrument> instruments) {
        super(properties);
        this.instruments = instruments;
    }

    public static ItemStack create(Item item, Holder<Instrument> instrument) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.INSTRUMENT, instrument);
        return stack;
    }

    /**
     * Reads only the instrument component and never the tag in the field, unlike the game, which
     * falls back to the tag's first instrument when the component is missing.
     */
    private Optional<Holder<Instrument>> getInstrument(ItemStack stack) {
        return Optional.ofNullable(stack.get(DataComponents.INSTRUMENT));
    }

    /**
     * Unlike the game, this use sends no instrument game event and awards no use statistic.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Optional<Holder<Instrument>> instrument = getInstrument(stack);
        if (instrument.isEmpty()) {
            return InteractionResultHolder.fail(stack);
        }
        Instrument played = instrument.get().value();
        player.startUsingItem(hand);
        SoundEvent sound = played.soundEvent().value();
        level.playSound(player, player, sound, SoundSource.RECORDS, played.range() / 16.0F, 1.0F);
        player.getCooldowns().addCooldown(this, played.useDuration());
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getInstrument(stack).map(i -> i.value().useDuration()).orElse(0);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }
}
