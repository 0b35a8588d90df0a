// Stand-in for the host's MultiPlayerGameMode: the player's block breaking and menu button clicks, done on the mirrored world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean destroyBlock(BlockPos pos) {
        if (minecraft.level == null || minecraft.level.getBlockState(pos).isAir()) {
            return false;
        }
        return minecraft.level.destroyBlock(pos, false, minecraft.player, 512);
    }

    /**
     * Presses the button directly on the open menu, using the mirrored player when there is one.
     * The real game mode instead sends a button-click packet to the server for the given
     * container.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (minecraft.player == null) {
            return;
        }
        Player acting = minecraft.player.getMirrored() != null ? minecraft.player.getMirrored() : minecraft.player;
        if (acting.containerMenu.containerId == containerId && acting.containerMenu.clickMenuButton(acting, buttonId)) {
            acting.containerMenu.broadcastChanges();
        }
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }
}
