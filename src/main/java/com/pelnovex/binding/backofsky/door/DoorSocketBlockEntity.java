package com.pelnovex.binding.backofsky.door;

import com.pelnovex.binding.backofsky.WhorlBlocks;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What the socket is holding right now: a single token stack, who set it, and when it last
 * changed. All of it is saved to NBT and sent to clients with the block entity's update packet.
 */
public class DoorSocketBlockEntity extends BlockEntity {
    /** The client tick hook; does nothing until replaced. */
    public static Consumer<DoorSocketBlockEntity> clientTicker = be -> { };

    private ItemStack token = ItemStack.EMPTY;
    @Nullable private UUID setter;
    private String setterName = "";
    /** Game time of the last place/remove or touch; 0 when there was no level. */
    private long changedAt;

    public DoorSocketBlockEntity(BlockPos pos, BlockState state) {
        super(WhorlBlocks.DOOR_SOCKET_ENTITY.get(), pos, state);
    }

    public ItemStack token() { return token; }

    @Nullable public UUID setter() { return setter; }

    public String setterName() { return setterName; }

    public long changedAt() { return changedAt; }

    /** Puts a token in (copied down to one) or lifts whatever is held (empty stack). */
    public void hold(ItemStack stack, @Nullable UUID by, String name) {
        // Only one item is ever held; an empty input is copied with count 0 and stays empty.
        this.token = stack.copyWithCount(stack.isEmpty() ? 0 : 1);
        // Emptying the socket also clears the setter and its name, so an empty socket never keeps
        // an owner.
        this.setter = stack.isEmpty() ? null : by;
        this.setterName = stack.isEmpty() ? "" : name;
        // Without a level there is no game time, so the clock reads 0.
        this.changedAt = level == null ? 0 : level.getGameTime();
        sync();
    }

    /** Takes the token out, leaving the socket empty. */
    public ItemStack takeOut() {
        // The held stack is handed out as it is; hold then swaps in a new empty stack rather than
        // altering this one.
        ItemStack out = token;
        hold(ItemStack.EMPTY, null, "");
        return out;
    }

    /** Restarts the change clock without changing what is held. */
    public void touched() {
        this.changedAt = level == null ? 0 : level.getGameTime();
        sync();
    }

    /** Runs the client tick hook. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, DoorSocketBlockEntity be) {
        // Level, position and state go unused; the parameters are there to fit the block entity
        // ticker shape.
        clientTicker.accept(be);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Token and Setter are written only when present, and loading falls back to EMPTY and
        // null. SetterName and ChangedAt are always written, and read back as "" and 0 if missing.
        if (!token.isEmpty()) tag.put("Token", token.save(registries));
        if (setter != null) tag.putUUID("Setter", setter);
        tag.putString("SetterName", setterName);
        tag.putLong("ChangedAt", changedAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        token = tag.contains("Token")
                ? ItemStack.parseOptional(registries, tag.getCompound("Token"))
                : ItemStack.EMPTY;
        setter = tag.hasUUID("Setter") ? tag.getUUID("Setter") : null;
        setterName = tag.getString("SetterName");
        changedAt = tag.getLong("ChangedAt");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Clients get exactly the saved fields, the setter's UUID and name included.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void sync() {
        setChanged();
        // The client only marks itself changed; the update is sent from the server to clients
        // alone, carrying getUpdateTag.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
