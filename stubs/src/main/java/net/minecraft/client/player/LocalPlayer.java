// Stand-in for the host's LocalPlayer: the client's own player, mirroring the server player it stands for.
package net.minecraft.client.player;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public Input input = new Input();
    public float yBob;
    public float xBob;
    public float yBobO;
    public float xBobO;
    private int waterVisionTime;
    @Nullable
    private final Player mirrored;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, @Nullable Player mirrored) {
        // With no mirrored player, the profile has a random UUID and a fixed name, whereas the
        // game takes the connection's local game profile.
        super(level, mirrored != null ? mirrored.getGameProfile() : new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Player"));
        this.minecraft = minecraft;
        this.connection = connection;
        this.mirrored = mirrored;
        if (mirrored != null) {
            setUUID(mirrored.getUUID());
            setId(mirrored.getId());
            copyFromMirrored();
        }
    }

    /** The server player this client player mirrors, if any. */
    @Nullable
    public Player getMirrored() {
        return mirrored;
    }

    /** Takes the mirrored player's place, facing, motion, health, inventory and effects. */
    public void copyFromMirrored() {
        if (mirrored == null) {
            return;
        }
        xo = mirrored.xo;
        yo = mirrored.yo;
        zo = mirrored.zo;
        setPos(mirrored.getX(), mirrored.getY(), mirrored.getZ());
        yRotO = mirrored.yRotO;
        xRotO = mirrored.xRotO;
        setYRot(mirrored.getYRot());
        setXRot(mirrored.getXRot());
        yHeadRotO = mirrored.yHeadRotO;
        yHeadRot = mirrored.yHeadRot;
        yBodyRotO = mirrored.yBodyRotO;
        yBodyRot = mirrored.yBodyRot;
        setDeltaMovement(mirrored.getDeltaMovement());
        setHealth(mirrored.getHealth());
        setShiftKeyDown(mirrored.isShiftKeyDown());
        tickCount = mirrored.tickCount;
        // The client holds copies of the server's stacks, as the game's client does: what a
        // client-side use changes in them does not reach the server's.
        for (int slot = 0; slot < mirrored.getInventory().getContainerSize(); slot++) {
            ItemStack stack = mirrored.getInventory().getItem(slot);
            if (!ItemStack.matches(getInventory().getItem(slot), stack)) {
                getInventory().setItem(slot, stack.copy());
            }
        }
        getInventory().selected = mirrored.getInventory().selected;
        getActiveEffectsMap().clear();
        getActiveEffectsMap().putAll(mirrored.getActiveEffectsMap());
    }

    @Override
    public void tick() {
        yBobO = yBob;
        xBobO = xBob;
        rememberDeltaMovement();
        // Copies the mirrored player's state every tick and does not move itself, unlike the
        // game's tick, which runs movement and sends position packets to the server.
        copyFromMirrored();
        if (isUnderWater()) {
            waterVisionTime = Math.min(600, waterVisionTime + 1);
        } else if (waterVisionTime > 0) {
            waterVisionTime = Math.max(0, waterVisionTime - 10);
        }
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
        input.tick(isShiftKeyDown(), 0.3F);
    }

    /** How well the player sees under water: rises over the first 600 ticks below the surface. */
    public float getWaterVision() {
        if (!isUnderWater()) {
            return 0.0F;
        }
        if (waterVisionTime >= 600) {
            return 1.0F;
        }
        float early = Math.min(1.0F, waterVisionTime / 100.0F);
        float late = waterVisionTime < 100 ? 0.0F : Math.min(1.0F, (waterVisionTime - 100.0F) / 500.0F);
        return early * 0.6F + late * 0.39999998F;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    public void closeContainer() {
        // Closes the mirrored player's menu directly, whereas the game sends a container-close
        // packet to the server.
        if (mirrored != null) {
            mirrored.closeContainer();
        }
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
