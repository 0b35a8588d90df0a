// Stand-in for Minecraft's PhantomSpawner: by night, phantoms come for the players who have gone long without sleep.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Phantom;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;

public class PhantomSpawner {
    /** The overworld's own (the host hands the overworld its custom spawners as it makes the level). */
    public static final PhantomSpawner OVERWORLD = new PhantomSpawner();

    private int nextTick;

    /**
     * Once every one or two minutes, while the sky is dark, for each player neither in creative nor spectating: the loader's
     * event allows or denies phantoms, or by default they come only to a player under the open sky at or above sea level
     * in a place hard enough, the likelier the longer since the last rest past 72000 ticks. The event's count appears
     * 20 to 34 blocks above the player, up to 10 blocks off each way. Returns how many came.
     */
    public int tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies) {
        if (!spawnEnemies || --nextTick > 0) {
            return 0;
        }
        RandomSource random = level.random;
        nextTick += (60 + random.nextInt(60)) * 20;
        if (level.getSkyDarken() < 5 && level.dimensionType().hasSkyLight()) {
            return 0;
        }
        int spawned = 0;
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            BlockPos pos = player.blockPosition();
            DifficultyInstance difficulty = level.getCurrentDifficultyAt(pos);
            PlayerSpawnPhantomsEvent event = NeoForge.EVENT_BUS.post(
                    new PlayerSpawnPhantomsEvent(player, 1 + random.nextInt(difficulty.getDifficulty().getId() + 1)));
            if (event.getResult() == PlayerSpawnPhantomsEvent.Result.DENY
                    || event.getResult() == PlayerSpawnPhantomsEvent.Result.DEFAULT
                    && !((!level.dimensionType().hasSkyLight() || pos.getY() >= level.getSeaLevel() && level.canSeeSky(pos))
                            && difficulty.isHarderThan(random.nextFloat() * 3.0F)
                            && random.nextInt(Math.max(1, player.getTimeSinceRest())) >= 72000)) {
                continue;
            }
            BlockPos at = pos.above(20 + random.nextInt(15)).east(-10 + random.nextInt(21)).south(-10 + random.nextInt(21));
            for (int i = 0; i < event.getPhantomsToSpawn(); i++) {
                Phantom phantom = EntityType.PHANTOM.create(level);
                if (phantom == null) {
                    continue;
                }
                phantom.moveTo(at, 0.0F, 0.0F);
                EventHooks.finalizeMobSpawn(phantom, level, difficulty, MobSpawnType.NATURAL, null);
                if (level.addFreshEntity(phantom)) {
                    spawned++;
                }
            }
        }
        return spawned;
    }
}
