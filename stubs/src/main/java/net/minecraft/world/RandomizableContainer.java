// Stand-in for Minecraft's RandomizableContainer: a container filled from a loot table the first time it is opened.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer extends Container {
    String LOOT_TABLE_TAG = "LootTable";
    String LOOT_TABLE_SEED_TAG = "LootTableSeed";

    @Nullable
    ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> table);

    default void setLootTable(ResourceKey<LootTable> table, long seed) {
        setLootTable(table);
        setLootTableSeed(seed);
    }

    long getLootTableSeed();

    void setLootTableSeed(long seed);

    BlockPos getBlockPos();

    @Nullable
    net.minecraft.world.level.Level getLevel();

    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) {
            container.setLootTable(table, random.nextLong());
        }
    }

    default boolean tryLoadLootTable(CompoundTag tag) {
        if (tag.contains(LOOT_TABLE_TAG, 8)) {
            setLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString(LOOT_TABLE_TAG))));
            setLootTableSeed(tag.contains(LOOT_TABLE_SEED_TAG, 4) ? tag.getLong(LOOT_TABLE_SEED_TAG) : 0L);
            return true;
        }
        return false;
    }

    default boolean trySaveLootTable(CompoundTag tag) {
        ResourceKey<LootTable> table = getLootTable();
        if (table == null) {
            return false;
        }
        tag.putString(LOOT_TABLE_TAG, table.location().toString());
        long seed = getLootTableSeed();
        if (seed != 0L) {
            tag.putLong(LOOT_TABLE_SEED_TAG, seed);
        }
        return true;
    }

    /** Fills the container from its loot table once, then forgets the table. */
    default void unpackLootTable(@Nullable Player player) {
        net.minecraft.world.level.Level level = getLevel();
        ResourceKey<LootTable> key = getLootTable();
        if (key != null && level != null && level.getServer() != null) {
            LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
            setLootTable(null);
            // The player argument is ignored in this stub. For a server player, Minecraft also
            // fires the loot-generation trigger. For any non-null player, it adds the player's
            // luck and the player as the looting entity to the loot parameters.
            table.fill(this, new net.minecraft.world.level.storage.loot.LootParams.Builder(
                    (net.minecraft.server.level.ServerLevel) level)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                            net.minecraft.world.phys.Vec3.atCenterOf(getBlockPos()))
                    .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST),
                    getLootTableSeed());
        }
    }
}
