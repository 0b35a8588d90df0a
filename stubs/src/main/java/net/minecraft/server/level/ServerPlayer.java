// Stand-in for Minecraft's ServerPlayer: a logged-in player on the server; messages to it print to the console.
package net.minecraft.server.level;

import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    @Nullable
    private Entity camera;
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private boolean disconnected;
    private boolean changingDimension;
    private final PlayerAdvancements advancements;

    /** A player named {@code name} standing at the level's spawn (offline-mode UUID from the name). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        this(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name));
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.advancements = server.getPlayerList().getPlayerAdvancements(this);
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
        BlockPos spawn = level.getSharedSpawnPos();
        moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // ---- messages (printed to the console) ----

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + getGameProfile().getName() + (overlay ? " action bar] " : "] ") + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- game mode ----

    /** The game mode's work (a held attack button mines on) comes before the player's own tick. */
    @Override
    public void tick() {
        gameMode.tick();
        super.tick();
    }

    /** The host's own problem first (it is not night), then the loader's event may set another; with none the player lies down. */
    @Override
    public java.util.Optional<Player.BedSleepingProblem> startSleepInBed(BlockPos pos) {
        Player.BedSleepingProblem problem = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent(
                this, pos, level().isDay() ? Player.BedSleepingProblem.NOT_POSSIBLE_NOW : null)).getProblem();
        return problem != null ? java.util.Optional.of(problem) : super.startSleepInBed(pos);
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // ---- movement between places and levels ----

    /** Moves the player, to another level too: it leaves the old level's lists and joins the new one (and the event says so). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level != from) {
            changingDimension = true;
            stopRiding();
            from.removeEntityFromLists(this);
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        level.getChunkSource().move(this);
    }

    /** A move within the level; the chunks round the new place are loaded at once, as the chunk map follows a player. */
    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        serverLevel().getChunkSource().move(this);
    }

    /** A player changes level as itself (no copy is made), unless the travel event is cancelled. */
    @Override
    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        ServerLevel target = transition.newLevel();
        if (target != level() && NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) {
            return null;
        }
        Vec3 to = transition.pos();
        teleportTo(target, to.x, to.y, to.z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = dimension;
        this.respawnPosition = pos == null ? null : pos.immutable();
    }

    /**
     * Takes over from the player this one replaces: everything when returning alive, else the inventory only when the
     * keepInventory rule is on; the persistent data's PlayerPersisted entry and the respawn point either way; then the
     * clone event.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        if (keepEverything) {
            super.restoreFrom(that);
        } else if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < that.getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, that.getInventory().getItem(i).copy());
            }
        }
        if (that.getPersistentData().contains("PlayerPersisted")) {
            getPersistentData().put("PlayerPersisted", that.getPersistentData().getCompound("PlayerPersisted").copy());
        }
        this.respawnDimension = that.respawnDimension;
        this.respawnPosition = that.respawnPosition;
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(@Nullable Entity entity) {
        this.camera = entity;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public boolean isChangingDimension() {
        return changingDimension;
    }

    /** Marks a change of level as finished. */
    public void hasChangedDimension() {
        changingDimension = false;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }

    /** This player's client, told of each menu opened with its title (as the open-screen packet would); set by the launcher's client. */
    @Nullable
    public java.util.function.BiConsumer<net.minecraft.world.inventory.AbstractContainerMenu, Component> menuOpened;

    @Override
    public java.util.OptionalInt openMenu(@Nullable net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && menuOpened != null) {
            menuOpened.accept(containerMenu, provider.getDisplayName());
        }
        return id;
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    /** Runs the fall check for a move the client reported (the block below the feet is the one landed on). */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
        checkFallDamage(dy, onGround, level().getBlockState(below), below);
    }

    public void crit(Entity target) {
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), 4, getGameProfile().getName(),
                getDisplayName(), server, this);
    }
}
