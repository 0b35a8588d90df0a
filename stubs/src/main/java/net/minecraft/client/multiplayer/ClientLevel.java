// Stand-in for the host's ClientLevel: the client's view of a level, mirroring the server level's blocks, entities and time.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final Level mirrored;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final DimensionSpecialEffects effects;

    public ClientLevel(Level mirrored, DimensionSpecialEffects effects) {
        super(mirrored.dimension(), mirrored.dimensionType(), true, 0L);
        this.mirrored = mirrored;
        this.effects = effects;
    }

    public ClientLevel(Level mirrored) {
        this(mirrored, orOverworld(DimensionSpecialEffects.forLocation(mirrored.dimension().location())));
    }

    private static DimensionSpecialEffects orOverworld(@Nullable DimensionSpecialEffects effects) {
        return effects != null ? effects : new DimensionSpecialEffects.OverworldEffects();
    }

    /** The server level this client level shows. */
    public Level getMirrored() {
        return mirrored;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public void addPlayer(AbstractClientPlayer player) {
        players.add(player);
    }

    public void removePlayer(AbstractClientPlayer player) {
        players.remove(player);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    private boolean shown(Entity entity) {
        for (AbstractClientPlayer player : players) {
            if (player.getUUID().equals(entity.getUUID())) {
                return false;
            }
        }
        return true;
    }

    /** The mirrored level's entities, with the client's own players standing in for the server players they mirror. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : mirrored.getAllEntities()) {
            if (shown(entity)) {
                out.add(entity);
            }
        }
        out.addAll(players);
        return out;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return entitiesForRendering();
    }

    @Nullable
    @Override
    public Entity getEntity(int id) {
        for (AbstractClientPlayer player : players) {
            if (player.getId() == id) {
                return player;
            }
        }
        return mirrored.getEntity(id);
    }

    @Nullable
    @Override
    public Entity getEntityByUuid(UUID uuid) {
        for (AbstractClientPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return mirrored.getEntityByUuid(uuid);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return mirrored.getBlockState(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return mirrored.getBlockEntity(pos);
    }

    @Override
    public List<BlockEntity> getAllBlockEntities() {
        return mirrored.getAllBlockEntities();
    }

    /**
     * The client's prediction of a block change: the server's own turn makes it, and the client shows the server's
     * blocks, so nothing is written here (writing through would set the block before the server's turn).
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // The real ClientLevel does write the change into its own client-side chunks.
        return true;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return mirrored.getBrightness(layer, pos);
    }

    @Override
    public long getGameTime() {
        return mirrored.getGameTime();
    }

    @Override
    public long getDayTime() {
        return mirrored.getDayTime();
    }

    @Override
    public float getRainLevel(float partialTick) {
        return mirrored.getRainLevel(partialTick);
    }

    /** A client level has no server of its own. */
    @Nullable
    @Override
    public net.minecraft.server.MinecraftServer getServer() {
        return null;
    }

    /** The registries the server sent at login: the mirrored level's. */
    @Override
    public net.minecraft.core.RegistryAccess registryAccess() {
        return mirrored.registryAccess();
    }

    @Override
    public net.minecraft.world.Difficulty getDifficulty() {
        return mirrored.getDifficulty();
    }

    @Override
    public GameRules getGameRules() {
        return mirrored.getGameRules();
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return mirrored.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // The particle goes straight to the particle engine, so the level renderer's distance and
        // particle-setting checks that the real ClientLevel applies are skipped. This also makes
        // the `force` and always-visible overloads act like plain `addParticle`.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
                                         double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // `distanceDelay` is ignored here. The real ClientLevel delays a sound more than 10 blocks
        // from the camera by the distance over 40 seconds. For example, a sound 80 blocks away
        // starts 2 seconds (40 ticks) late.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    @Override
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    @Override
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The sound plays once at the entity's current position. The real ClientLevel plays an
        // entity-bound sound that moves with the entity.
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                          float pitch) {
        if (player == Minecraft.getInstance().player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSound(player, x, y, z, sound.value(), source, volume, pitch);
    }

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    @Override
    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }
}
