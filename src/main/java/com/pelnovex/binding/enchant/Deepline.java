package com.pelnovex.binding.enchant;

import com.pelnovex.binding.deep.kin.DeepKinEntities;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

/**
 * {@link Eldritch#DEEPLINE Deepline}, a fishing rod enchantment. Some catches are
 * swapped for the deep's own loot table; some bring a Sinker up on the line instead.
 */
public class Deepline {

    /** Chance a reel comes up deep, by level — twenty in a hundred, then thirty-five. */
    public static final float[] DEEP_CHANCE = {0.20F, 0.35F};

    /** Chance the deep takes instead of gives, whatever the level. */
    public static final float BITE_CHANCE = 0.10F;

    /** At this many living Sinkers near the hook, a bite spawns no more. */
    static final int CROWD = 3;

    /** Blocks either way to count the crowd. */
    static final int CROWD_RANGE = 24;

    /** The loot table for a catch from the deep. */
    static final ResourceKey<LootTable> CATCH = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("binding", "eldritch/deepline"));

    /** Outcome of a reel. */
    enum Catch {
        /** The ordinary catch stands. */
        THE_CATCH,
        /** The ordinary catch was replaced by the deep's loot. */
        FROM_THE_DEEP,
        /** A Sinker bit instead of a catch. */
        TEETH
    }

    /** Cancels the ordinary catch whenever Deepline replaced it. */
    @SubscribeEvent
    public void onFished(ItemFishedEvent event) {
        // Cancelling drops the ordinary catch both when the deep's loot replaces it and when a
        // Sinker bites. Only server players are reeled.
        if (event.getEntity() instanceof ServerPlayer player
                && reel(player, event.getHookEntity()) != Catch.THE_CATCH) {
            event.setCanceled(true);
        }
    }

    static Catch reel(ServerPlayer player, FishingHook hook) {
        // Client copies always keep the ordinary catch.
        if (!(hook.level() instanceof ServerLevel level)) return Catch.THE_CATCH;

        // The main hand is used when it holds a rod; otherwise the offhand stack is read.
        ItemStack rod = player.getMainHandItem().getItem() instanceof FishingRodItem
                ? player.getMainHandItem() : player.getOffhandItem();
        int deepline = Eldritch.DEEPLINE.level(rod);
        if (deepline <= 0) return Catch.THE_CATCH;

        float roll = level.random.nextFloat();
        if (roll < BITE_CHANCE) {
            // A bite roll never falls through to the deep's loot. On Peaceful, where bite is not
            // even called, or when the spawn fails, the ordinary catch stands.
            return level.getDifficulty() != Difficulty.PEACEFUL && bite(player, hook, level)
                    ? Catch.TEETH : Catch.THE_CATCH;
        }
        // deepline is at least 1 here, and levels beyond the array reuse the top chance.
        if (roll < BITE_CHANCE + DEEP_CHANCE[Math.min(deepline, DEEP_CHANCE.length) - 1]) {
            deepCatch(player, hook, level, rod);
            return Catch.FROM_THE_DEEP;
        }
        return Catch.THE_CATCH;
    }

    /** Rolls the deep loot table and throws the items, with some experience, toward the player. */
    private static void deepCatch(ServerPlayer player, FishingHook hook, ServerLevel level, ItemStack rod) {
        // The rod is passed as the tool, and the player's luck is applied to the roll.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, hook.position())
                .withParameter(LootContextParams.TOOL, rod)
                .withParameter(LootContextParams.THIS_ENTITY, hook)
                .withParameter(LootContextParams.ATTACKING_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.FISHING);
        // Each stack is thrown from the hook toward the player.
        for (ItemStack stack : level.getServer().reloadableRegistries()
                .getLootTable(CATCH).getRandomItems(params)) {
            ItemEntity item = new ItemEntity(level, hook.getX(), hook.getY(), hook.getZ(), stack);
            item.setDeltaMovement(towards(player, hook, 0.08));
            level.addFreshEntity(item);
        }
        // The same experience an ordinary catch pays.
        level.addFreshEntity(new ExperienceOrb(level, player.getX(), player.getY() + 0.5,
                player.getZ() + 0.5, level.random.nextInt(6) + 1));

        level.sendParticles(ParticleTypes.SQUID_INK, hook.getX(), hook.getY() + 0.2, hook.getZ(),
                8, 0.2, 0.1, 0.2, 0.02);
        level.playSound(null, hook.getX(), hook.getY(), hook.getZ(), ModSounds.ICHOR_SPLASH.get(),
                SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    /**
     * The line draws a Sinker up after it, unless enough are already near. Returns
     * false if the Sinker could not be spawned.
     */
    private static boolean bite(ServerPlayer player, FishingHook hook, ServerLevel level) {
        EntityType<? extends Mob> kind = DeepKinEntities.SINKER.get();
        // With CROWD or more live Sinkers within 24 blocks each way, the spawn is skipped, but the
        // bite still counts: the effects play, true is returned and the catch is lost.
        if (level.getEntities(kind, hook.getBoundingBox().inflate(CROWD_RANGE), Entity::isAlive).size() < CROWD) {
            Mob mob = kind.create(level);
            // Returning false on any spawn failure lets the ordinary catch stand.
            if (mob == null) return false;
            mob.moveTo(hook.getX(), hook.getY(), hook.getZ(), level.random.nextFloat() * 360.0F, 0.0F);
            // A Sinker that would spawn inside blocks is discarded.
            if (!level.noCollision(mob)) return false;
            // The mob is finalised as an EVENT spawn before it is added.
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(hook.blockPosition()),
                    MobSpawnType.EVENT, null);
            // Thrown with more lift than the deep's items: 0.12 against 0.08.
            mob.setDeltaMovement(towards(player, hook, 0.12));
            if (!level.addFreshEntity(mob)) return false;
        }
        level.sendParticles(ParticleTypes.SPLASH, hook.getX(), hook.getY() + 0.3, hook.getZ(),
                30, 0.6, 0.2, 0.6, 0.2);
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, hook.getX(), hook.getY(), hook.getZ(),
                20, 0.4, 0.3, 0.4, 0.1);
        level.playSound(null, hook.getX(), hook.getY(), hook.getZ(),
                SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.HOSTILE, 1.2F, 0.5F);
        level.playSound(null, hook.getX(), hook.getY(), hook.getZ(),
                SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 1.0F, 0.6F);
        // Passing true shows the message above the hotbar rather than in chat.
        player.displayClientMessage(Component.translatable("message.binding.deepline.bite")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC),
                true);
        return true;
    }

    /**
     * Velocity from the hook toward the player: a tenth of the way across, lifted in
     * proportion to the root of the distance.
     */
    private static Vec3 towards(ServerPlayer player, FishingHook hook, double lift) {
        double dx = player.getX() - hook.getX();
        double dy = player.getY() - hook.getY();
        double dz = player.getZ() - hook.getZ();
        // The inner root of the squared distance is the distance, so the lift scales with its
        // square root. For a hook 10 blocks off along x, level with the player, and a lift of
        // 0.08, the velocity is (1.0, about 0.253, 0).
        return new Vec3(dx * 0.1, dy * 0.1 + Math.sqrt(Math.sqrt(dx * dx + dy * dy + dz * dz)) * lift, dz * 0.1);
    }
}
