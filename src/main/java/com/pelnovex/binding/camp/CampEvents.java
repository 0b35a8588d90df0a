package com.pelnovex.binding.camp;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.cult.PriestEntity;
import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The runtime side of a camp: tethering the mobs that belong to one, emptying
 * the cages when their bars are broken, the altar's knock, and the watched mark.
 */
public class CampEvents {

    /**
     * All three keys live in the entity's persistent data. CAMP and CAPTIVE both hold an altar
     * position packed with asLong(), so one mob can carry both.
     */
    private static final String CAMP = "binding_camp";
    private static final String RADIUS = "binding_camp_radius";
    private static final String CAPTIVE = "binding_captive";

    /** Held on a player the camp is watching. Carries the game time the watch ends. */
    private static final String WATCHED = "binding_camp_watched";

    /** Bind a mob to its camp: home it, leash it, and remember where. */
    static void bindToCamp(Mob mob, BlockPos altar, int radius) {
        CompoundTag tag = mob.getPersistentData();
        tag.putLong(CAMP, altar.asLong());
        tag.putInt(RADIUS, radius);
        // The tag written above is what onJoin reads back to apply this restriction again when the
        // mob is loaded.
        mob.restrictTo(altar, radius);
    }

    @Nullable
    static BlockPos campOf(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        // The contains check matters because getLong gives 0 for a missing key, and BlockPos.of(0)
        // is a real position at the origin.
        return tag.contains(CAMP) ? BlockPos.of(tag.getLong(CAMP)) : null;
    }

    /** Key a captive to the altar whose bars hold them. */
    static void makeCaptive(LivingEntity entity, BlockPos altar) {
        entity.getPersistentData().putLong(CAPTIVE, altar.asLong());
    }

    static boolean isCaptiveOf(Entity entity, BlockPos altar) {
        CompoundTag tag = entity.getPersistentData();
        // Checking contains first keeps an untagged entity from matching an altar whose packed
        // position is 0.
        return tag.contains(CAPTIVE) && tag.getLong(CAPTIVE) == altar.asLong();
    }

    /** Mark the player as watched by a camp until the given game time. */
    static void watch(ServerPlayer player, long until) {
        player.getPersistentData().putLong(WATCHED, until);
    }

    // ---------------------------------------------------------------- events ---

    /** Re-home a camp cultist on load: the tether lives in its NBT, not in the mob's AI. */
    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide) return;
        if (!(event.getEntity() instanceof CultistEntity cultist)) return;
        BlockPos altar = campOf(cultist);
        if (altar != null) {
            // bindToCamp always writes RADIUS together with CAMP. A missing radius would read as
            // 0.
            cultist.restrictTo(altar, cultist.getPersistentData().getInt(RADIUS));
        }
    }

    /** A dead priest: tell the altar, or settle the camp record directly when the
     * altar isn't loaded, and fire the camp's grudge against a player killer. */
    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof PriestEntity priest)) return;
        if (!(priest.level() instanceof ServerLevel level)) return;
        BlockPos altar = campOf(priest);
        if (altar == null) return;
        // Null unless the damage source traces back to a player, so only player kills are credited
        // and start a grudge.
        ServerPlayer slayer = event.getSource().getEntity() instanceof ServerPlayer sp ? sp : null;
        // isLoaded is tested first so that a priest's death doesn't pull the altar's chunk in just
        // to reach its block entity.
        if (level.isLoaded(altar) && level.getBlockEntity(altar) instanceof CultAltarBlockEntity entity) {
            entity.priestDied(level, slayer);
        } else {
            // No loaded altar to tell, so clear the record here.
            CampData.get(level).clear(altar, priest.cult());
        }
        // Fires on both paths, whether the altar was told or the record was cleared directly.
        if (slayer != null) CampGrudges.fire(level, priest.cult(), altar, slayer);
    }

    /** Carry a captive's tag across a conversion. */
    @SubscribeEvent
    public void onConvert(LivingConversionEvent.Post event) {
        CompoundTag data = event.getEntity().getPersistentData();
        if (data.contains(CAPTIVE)) {
            // Only the captive key is carried over. A camp tether doesn't survive the conversion.
            event.getOutcome().getPersistentData().putLong(CAPTIVE, data.getLong(CAPTIVE));
        }
    }

    /** Break iron bars and the captives right around them are freed; the player
     * who broke them is credited for each. */
    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        // Every iron bars break runs the search, and the captive's altar isn't compared, so bars
        // anywhere free any tagged captive in reach.
        if (!event.getState().is(Blocks.IRON_BARS)) return;
        if (!(event.getLevel() instanceof Level level) || level.isClientSide) return;
        BlockPos pos = event.getPos();
        // This reaches 1.6 blocks sideways and 1 block up and down from the broken block. For bars
        // at y=64, the box spans y 63 to 66 and is 4.2 blocks wide.
        var reach = new AABB(pos).inflate(1.6D, 1.0D, 1.6D);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, reach,
                toFree -> toFree.getPersistentData().contains(CAPTIVE))) {
            // Removing the tag means a second break nearby doesn't free or credit the same captive
            // again.
            entity.getPersistentData().remove(CAPTIVE);
            // Credit is given per captive: freeing three fires the trigger and the message three
            // times.
            if (event.getPlayer() instanceof ServerPlayer player) {
                ModTriggers.fire(player, "camp_not_tonight");
                player.displayClientMessage(Component.translatable("message.binding.camp.freed")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }
    }

    /** The altar's knock: left-clicking an altar that holds an offering knocks
     * instead of mining it. */
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the initial press counts, so holding the button doesn't repeat the knock.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        Level level = event.getLevel();
        if (!(level.getBlockEntity(event.getPos()) instanceof CultAltarBlockEntity altar)) return;
        if (!altar.hasOffering()) return;
        // The cancel runs on both sides and before the reach checks. An altar holding an offering
        // can't be mined even by a player who is too far away to knock.
        event.setCanceled(true);
        if (level.isClientSide) return;
        if (event.getEntity() instanceof ServerPlayer player
                && player.canInteractWithBlock(event.getPos(), 1.0D)
                && level.mayInteract(player, event.getPos())) {
            altar.knock(player);
        }
    }

    /** While a player is watched, eye apparitions appear above their head once a
     * second; the mark is dropped once it expires or the player dies. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs every 20 ticks. Expiry is only seen on these ticks, so the mark can outlast its end
        // by up to 19 ticks.
        if (player.tickCount % 20 != 0) return;
        var tag = player.getPersistentData();
        if (!tag.contains(WATCHED)) return;
        if (player.serverLevel().getGameTime() > tag.getLong(WATCHED) || !player.isAlive()) {
            tag.remove(WATCHED);
            return;
        }
        player.serverLevel().sendParticles(
                ModParticles.EYE_APPARITION.get(),
                player.getX(), player.getEyeY() + 0.3, player.getZ(),
                1 + player.getRandom().nextInt(2), 1.8D, 1.0D, 1.8D, 0.0D);
    }
}
