/*
 * Rolls two tool effects when a player in survival or adventure breaks a block on the server. With
 * Gnawing, the tool may hurt its wielder by a small amount, never taking health below a floor.
 * With Unearthing, a block in a tag may either drop loot from a loot table or queue a pending
 * spawn. The queue is an instance list that is emptied on the next post-tick, so both handlers
 * must be registered on the same instance. Each queued spawn checks that the block is really gone,
 * picks a mob by fluid and biome, places it and aims it at the digger.
 */
package com.pelnovex.binding.enchant;

import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Eldritch tool enchantments, applied when a block is broken.
 *
 * A tool with Gnawing can take a bite out of the wielder (never down to death's door).
 * Earth broken with Unearthing either yields some of what lies beneath, or - the rarer
 * chance - lets something out.
 */
public class Tools {

    /** 1 in this chance to bite, by level of Gnawing (higher levels bite more often). */
    public static final int[] GNAW_ODDS = {20, 16, 12};

    /** Damage the jaw deals to the wielder per bite: half a heart. */
    static final float GNAW_BITE = 1.0F;
    /** The bite never drags the wielder below this bound; the jaw only tastes the living. */
    static final float GNAW_FLOOR = 2.0F;

    /**
     * The bite is dealt as this damage type, built through Harvesting.damage with no attacker
     * passed.
     */
    public static final ResourceKey<DamageType> GNAWED = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "gnawed"));

    /** 1 in this of unearthing going for the stuff under the dirt. */
    public static final int UNEARTH_ODDS = 40;

    /** 1 in this of something climbing out instead. */
    public static final int CLIMB_ODDS = 120;

    /**
     * Unearthing acts only on blocks in this tag; any other block gets neither loot nor a climb.
     */
    static final TagKey<Block> UNEARTHABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("binding", "unearthable"));

    /**
     * This table is rolled with block-breaking context, so its conditions can test the tool and
     * the broken state.
     */
    static final ResourceKey<LootTable> UNEARTHED = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("binding", "eldritch/unearthed"));

    /**
     * Lowest priority lets every other listener cancel the break first, and the check below then
     * skips cancelled breaks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreak(BlockEvent.BreakEvent breakEvent) {
        if (breakEvent.isCanceled()) return;
        // Only server-side players count, and creative and spectator players are excluded.
        if (!(breakEvent.getPlayer() instanceof ServerPlayer player)) return;
        if (player.isCreative() || player.isSpectator()) return;
        if (!(breakEvent.getLevel() instanceof ServerLevel level)) return;

        ItemStack tool = player.getMainHandItem();
        BlockPos pos = breakEvent.getPos();
        BlockState state = breakEvent.getState();

        // The jaw: a short bite out of whatever is holding it.
        int gnaw = Eldritch.GNAWING.level(tool);
        // A destroy speed of zero means the block breaks instantly, and such blocks never trigger
        // a bite. Levels above the table clamp to its last entry: level 1 gives 1 in 20, and level
        // 5 gives index 2, which is 1 in 12.
        if (gnaw > 0 && state.getDestroySpeed(level, pos) > 0F
                && level.random.nextInt(GNAW_ODDS[Math.min(gnaw, GNAW_ODDS.length) - 1]) == 0)
            bite(player, level);

        // The two outcomes exclude each other: a climb is rolled only when the unearth roll fails.
        // That gives an overall climb chance of 39/40 × 1/120, about 0.8%.
        if (Eldritch.UNEARTHING.level(tool) > 0 && state.is(UNEARTHABLE)) {
            if (level.random.nextInt(UNEARTH_ODDS) == 0) {
                unearth(player, level, pos, state, tool);
            } else if (level.random.nextInt(CLIMB_ODDS) == 0 && level.getDifficulty() != Difficulty.PEACEFUL) {
                // Deferred to the server tick, so the block is gone before something climbs out.
                climbing.add(new Climb(level, pos.immutable(), state, player.getUUID()));
            }
        }
    }

    private static void bite(ServerPlayer player, ServerLevel level) {
        // The bite is capped at the health above the floor. At 2.5 health it deals 0.5; at 2 or
        // less it comes out non-positive and nothing happens.
        float bite = Math.min(GNAW_BITE, player.getHealth() - GNAW_FLOOR);
        if (bite <= 0F) return;

        player.hurt(Harvesting.damage(level, GNAWED, null), bite);

        // Particles appear half a block along the look direction and 0.4 below the eyes, roughly
        // at the hand.
        Vec3 hand = player.getEyePosition().add(player.getLookAngle().scale(0.5)).subtract(0d, 0.4, 0d);
        level.sendParticles(ModParticles.BLOOD_DRIP.get(), hand.x, hand.y, hand.z, 4,
                0.1, 0.1, 0.1, 0d);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.MAW_BITE.get(),
                SoundSource.PLAYERS, 0.3F, 1.9F);
    }

    private static void unearth(ServerPlayer player, ServerLevel level, BlockPos pos,
                                BlockState earth, ItemStack tool) {
        // The table is fetched from the server's reloadable registries on every unearth, so
        // reloaded data takes effect.
        LootTable table = level.getServer().reloadableRegistries().getLootTable(UNEARTHED);
        // The BLOCK parameter set requires origin, tool and block state; the breaking player is
        // supplied as this entity.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.BLOCK_STATE, earth)
                .create(LootContextParamSets.BLOCK);
        // Every stack the roll returns is popped out as a dropped item at the broken position.
        for (ItemStack found : table.getRandomItems(params))
            Block.popResource(level, pos, found);

        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, earth),
                pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.1);
        level.sendParticles(ParticleTypes.WHITE_ASH,
                pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, pos, SoundEvents.BRUSH_GRAVEL_COMPLETED,
                SoundSource.BLOCKS, 1F, 0.8F);
    }

    /**
     * The digger is kept by UUID rather than by reference, so a player who is gone by the next
     * tick simply is not targeted.
     */
    private record Climb(ServerLevel level, BlockPos pos, BlockState earth, UUID digger) {}

    /** Stirred diggers, waiting out the server tick before they climb out. */
    private final List<Climb> climbing = new ArrayList<>();

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post tickEvent) {
        if (climbing.isEmpty()) return;

        // The list is copied and then cleared, so anything queued while these are processed waits
        // for the following tick.
        List<Climb> due = new ArrayList<>(climbing);
        climbing.clear();
        due.forEach(Tools::climbOut);
    }

    private static void climbOut(Climb climb) {
        ServerLevel level = climb.level();
        BlockPos pos = climb.pos();
        // The block is still there: nothing was broken, so nothing climbs out.
        if (level.getBlockState(pos).is(climb.earth().getBlock())) return;

        // The mob kind depends on the surroundings, and creation can yield null, in which case the
        // climb is dropped.
        Mob mob = kind(level, pos).create(level);
        if (mob == null) return;

        // The mob is centred on the block with its feet at the block's base and a random yaw.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.random.nextFloat() * 360F, 0F);
        // If that spot collides, the mob is tried once a block higher with the same yaw; if that
        // also collides, it is abandoned silently.
        if (!level.noCollision(mob)) {
            pos = pos.above();
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, mob.getYRot(), 0F);
            if (!level.noCollision(mob)) return;
        }

        // The spawn is finalized as an EVENT spawn, using the regional difficulty at the final
        // position.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.EVENT, null);
        // If the level refuses the entity, no target, message or effects follow.
        if (!level.addFreshEntity(mob)) return;

        // The digger is looked up only in this level; if found and attackable, the mob targets
        // them and an action-bar message is shown.
        if (level.getPlayerByUUID(climb.digger()) instanceof ServerPlayer digger && mob.canAttack(digger)) {
            mob.setTarget(digger);
            digger.displayClientMessage(
                    Component.translatable("message.binding.unearthing.climbs")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
        }

        // Effects play at the final position, which may be the raised one.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, climb.earth()),
                pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, 40, 0.4, 0.3, 0.4, 0.15);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0.01);
        level.playSound(null, pos, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.2F, 0.6F);
        level.playSound(null, pos, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1F, 0.7F);
    }

    /**
     * The checks run in order: fluid at the block or above gives a drowned, ahead of any biome
     * rule; badlands or desert gives a husk; snowfall gives a stray 1 time in 3, else a zombie;
     * anywhere else gives a skeleton 1 time in 4, else a zombie.
     */
    private static net.minecraft.world.entity.EntityType<? extends Mob> kind(ServerLevel level, BlockPos pos) {
        if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty())
            return net.minecraft.world.entity.EntityType.DROWNED;

        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(BiomeTags.IS_BADLANDS) || biome.is(Biomes.DESERT))
            return net.minecraft.world.entity.EntityType.HUSK;
        if (biome.value().getPrecipitationAt(pos) == Biome.Precipitation.SNOW)
            return level.random.nextInt(3) == 0 ? net.minecraft.world.entity.EntityType.STRAY
                    : net.minecraft.world.entity.EntityType.ZOMBIE;

        return level.random.nextInt(4) == 0 ? net.minecraft.world.entity.EntityType.SKELETON
                : net.minecraft.world.entity.EntityType.ZOMBIE;
    }
}
