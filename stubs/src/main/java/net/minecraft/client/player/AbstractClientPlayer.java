// Stand-in for the host's AbstractClientPlayer: a player as the client sees it, with its skin from the player list.
package net.minecraft.client.player;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientLevel clientLevel;
    @Nullable
    private PlayerInfo playerInfo;
    protected Vec3 deltaMovementOnPreviousTick = Vec3.ZERO;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin facing yaw 0, whereas the game's client player starts at the
        // level's shared spawn position and angle.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    @Nullable
    protected PlayerInfo getPlayerInfo() {
        if (playerInfo == null) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) {
                playerInfo = connection.getPlayerInfo(getUUID());
            }
        }
        return playerInfo;
    }

    @Override
    public boolean isSpectator() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.CREATIVE;
    }

    /** Remembers this tick's motion so the next frame can blend from it. */
    protected void rememberDeltaMovement() {
        deltaMovementOnPreviousTick = getDeltaMovement();
    }

    public Vec3 getDeltaMovementLerped(float partialTick) {
        return deltaMovementOnPreviousTick.lerp(getDeltaMovement(), partialTick);
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
