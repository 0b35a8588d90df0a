package com.pelnovex.binding.block;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.TableTier;
import com.pelnovex.binding.binding.TierKnowledge;
import com.pelnovex.binding.binding.crown.CrownWake;
import com.pelnovex.binding.fleshtier.FleshTierSounds;
import com.pelnovex.binding.menu.BindingTableMenu;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Binding Table block entity: sigilite charge, multiblock scanning and the
 * carved book's reading-animation state. The charge is synced to clients.
 */
public class BindingTableBlockEntity extends BlockEntity
{

    /**
     * One shared random source drives the book's flip targets for every table.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final float TWO_PI = Mth.PI * 2.0f;

    /** Max stored charge; one sigilite yields 4, so at most four fuels. */
    public static final int MAX_CHARGE = 16;
    /**
     * Refuelling only runs at charge 12 or less, so one sigilite can never push the charge past
     * MAX_CHARGE.
     */
    public static final int PER_SIGILITE = 4;

    /** Charge units, spent by the menu. Synced to the client through the update tag. */
    private int charge;

    /** The fuel slot: one sigilite tops the charge (4 units). */
    private final SimpleContainer fuel = new SimpleContainer(1)
    {
        // Forwarding marks the block entity changed whenever the slot changes, so the slot's
        // contents get saved.
        @Override
        public void setChanged()
        {
            super.setChanged();
            BindingTableBlockEntity.this.setChanged();
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack)
        {
            // Only sigilite can be placed into the slot.
            return isFuel(stack);
        }
    };

    /** Container data exposing the charge to the menu. */
    private final ContainerData data = new ContainerData()
    {
        // Index 0 is the charge; any other index reads 0.
        @Override public int get(int id) { return id == 0 ? charge : 0; }
        // This writes the field directly, without marking the entity changed or sending a block
        // update.
        @Override public void set(int id, int value) { if (id == 0) charge = value; }
        @Override public int getCount() { return 1; }
    };

    /** Animation ticks, for the carved book effects. */
    public int time;

    /** Page-flip state, eased toward a random target each tick. */
    public float flip, oFlip, flipT, flipA;
    /** Book open amount in 0..1, and yaw in radians. */
    public float open, oOpen, rot, oRot, tRot;

    public BindingTableBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.BINDING_TABLE.get(), pos, state);
    }

    /** The tier this table is, by its blockstate (what the renderer and particles scale to). */
    public int getTier()
    {
        // The tier is read from the blockstate, not from a field, so it is only as current as the
        // last frame scan.
        return getBlockState().getValue(BindingTableBlock.TIER);
    }

    /** A sigilite fuels the table. */
    public static boolean isFuel(ItemStack stack)
    {
        return stack.is(ModItems.SIGILITE.get());
    }

    /** The stored charge. */
    public int getCharge()
    {
        return charge;
    }

    /** The fuel slot, for the menu to bind. */
    public Container fuel()
    {
        return fuel;
    }

    /** The charge container data, for the menu to bind. */
    public ContainerData data()
    {
        return data;
    }

    /** Server: spends charge, never going below zero. */
    public void spend(int cost)
    {
        setCharge(Math.max(0, charge - cost));
    }

    private void setCharge(int newCharge)
    {
        // An unchanged value returns early, so spending at zero neither marks the entity dirty nor
        // sends a block update.
        if(newCharge == charge) return;
        charge = newCharge;
        setChanged();
        if(level != null && !level.isClientSide)
        {
            // Push the new charge to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Server: a sigilite in the slot tops the charge. */
    private void refuel(Level level, BlockPos pos)
    {
        var stack = fuel.getItem(0);
        // The guard keeps the sum within MAX_CHARGE: charge 12 plus 4 gives 16, while charge 13
        // waits until some is spent.
        if(charge > MAX_CHARGE - PER_SIGILITE || stack.isEmpty()
            || !isFuel(stack)) return;
        // One item is taken from the slot before the charge rises.
        fuel.removeItem(0, 1);
        setCharge(charge + PER_SIGILITE);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE,
            SoundSource.BLOCKS, 0.8f, 1.3f + charge * 0.03f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.BLOCKS, 0.8f, 1.2f);
        if(level instanceof ServerLevel sl)
        {
            sl.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5, pos.getY() + 1.0,
                pos.getZ() + 0.5, 30, 0.4, 0.3, 0.4, 0.4);
            sl.sendParticles(ParticleTypes.WITCH, pos.getX() + 0.5, pos.getY() + 0.9,
                pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.02);
        }
    }

    /** Drops the fuel slot's contents, for the block's broken hook. */
    public void dropFuel(Level level, BlockPos pos)
    {
        Containers.dropContents(level, pos, fuel);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        tag.putInt("Charge", charge);
        // An empty slot writes no Fuel key; loading treats a missing key as an empty slot.
        if(!fuel.getItem(0).isEmpty()) tag.put("Fuel", fuel.getItem(0).save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // A saved charge outside 0..16 is clamped back into range.
        charge = Math.max(0, Math.min(MAX_CHARGE, tag.getInt("Charge")));
        fuel.setItem(0, tag.contains("Fuel")
            ? ItemStack.parseOptional(registries, tag.getCompound("Fuel")) : ItemStack.EMPTY);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        var tag = new CompoundTag();
        // Only the charge goes to clients; the fuel slot is never in the update tag.
        tag.putInt("Charge", charge);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries)
    {
        charge = tag.getInt("Charge");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        // The packet carries the update tag, so onDataPacket reads the same Charge key.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection,
        ClientboundBlockEntityDataPacket packet,
        HolderLookup.Provider registries)
    {
        // A tag with no Charge key reads as 0.
        charge = packet.getTag().getInt("Charge");
    }

    /** Server: refuels every 8 ticks and re-scans the frame every second to keep the block tier in sync. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BindingTableBlockEntity be)
    {
        // A refuel attempt runs every 8 ticks, so at most one sigilite is used per 8 ticks.
        if(level.getGameTime() % 8L == 0L) be.refuel(level, pos);
        // Adding the position staggers the scans of different tables across the second; floorMod
        // keeps the result non-negative for negative position longs.
        if(Math.floorMod(level.getGameTime() + pos.asLong(), 20) != 0) return;
        int tier = BindingStructure.computeTier(level, pos);
        // A negative tier leaves both the frame and the block tier as they are.
        if(tier < 0) return;
        BindingStructure.updateActive(level, pos, tier);

        // The old tier comes from the state passed in, read before setBlock replaces it.
        int oldTier = state.getValue(BindingTableBlock.TIER);
        if(tier != oldTier)
        {
            level.setBlock(pos, state.setValue(BindingTableBlock.TIER, tier), Block.UPDATE_ALL);
            if(level instanceof ServerLevel sl) onTierChanged(sl, pos, oldTier, tier);
        }
    }

    /**
     * A rise plays effects, messages and advancements; a drop only gives a sound and smoke.
     */
    private static void onTierChanged(ServerLevel level, BlockPos pos, int oldTier, int newTier)
    {
        double x = pos.getX() + 0.5, y = pos.getY() + 1.0, z = pos.getZ() + 0.5;
        if(newTier > oldTier)
        {
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS,
                1.0f, 0.6f + newTier * 0.15f);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1.0f, 1.0f);
            // The particle count grows by 20 for each tier: tier 3 gives 120.
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 60 + newTier * 20,
                0.6, 0.8, 0.6, 0.12);
            level.sendParticles(ParticleTypes.WITCH, x, y, z, 40, 1.5, 0.5, 1.5, 0.1);
            // The Idol answers at tier 6 (a beat), the Crown at tier 7 (a wake).
            if(newTier >= 6 && oldTier < 6)
            {
                level.playSound(null, pos, FleshTierSounds.IDOL_BEAT.get(),
                    SoundSource.BLOCKS, 1.6f, 0.7f);
                level.playSound(null, pos, ModSounds.HARVEST_SQUELCH.get(),
                    SoundSource.BLOCKS, 1.2f, 0.6f);
                level.sendParticles(ModParticles.BLOOD.get(), x, y - 0.2, z,
                    60, 0.6, 0.2, 0.6, 0.25);
            }
            if(newTier >= 7 && oldTier < 7) CrownWake.wake(level, pos);
            var message = Component.translatable("message.binding.table_awakened",
                TableTier.fullName(newTier).withStyle(s -> s.withColor(TableTier.color(newTier))))
                .withStyle(ChatFormatting.GRAY);
            // The box is the table block grown 16 blocks on every side.
            for(var p : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(pos).inflate(16)))
            {
                p.displayClientMessage(message, true);
                // Advancements fire for every tier reached so far.
                for(int t = 2; t <= newTier; t++) ModTriggers.fire(p, "tier_" + t);
                // A player at this table's screen learns the new tier at once.
                if(p.containerMenu instanceof BindingTableMenu bm
                    && bm.isAt(pos)) TierKnowledge.reveal(p, newTier);
            }
        }
        else
        {
            level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0f, 0.8f);
            level.sendParticles(ParticleTypes.SMOKE, x, y, z, 30, 0.5, 0.4, 0.5, 0.02);
        }
    }

    /** Client: the carved book's open, turn and page-flip animation. */
    public static void bookAnimationTick(Level level, BlockPos pos, BlockState state, BindingTableBlockEntity be)
    {
        // The previous tick's values, saved before this tick moves them.
        be.oOpen = be.open;
        be.oRot = be.rot;
        // Opens toward a nearby player; otherwise closes and slowly turns.
        Player player = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3.0, false);
        if(player != null)
        {
            double dx = player.getX() - (pos.getX() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            be.tRot = (float) Mth.atan2(dz, dx);
            be.open += 0.1f;
            // While the book is still under half open, or on a 1 in 40 chance, a new flip target
            // is picked.
            if(be.open < 0.5f || RANDOM.nextInt(40) == 0)
            {
                float old;
                do
                {
                    old = be.flipT;
                    be.flipT += RANDOM.nextInt(4) - RANDOM.nextInt(4);
                }
                while(old == be.flipT);
            }
        }
        else
        {
            be.tRot += 0.02f;
            be.open -= 0.1f;
        }
        be.rot = wrap(be.rot);
        be.tRot = wrap(be.tRot);
        // Both angles are wrapped first, so the book eases 40% of the shortest turn. With rot 3.0
        // and tRot -3.0, the difference -6.0 wraps to about 0.28.
        be.rot += wrap(be.tRot - be.rot) * 0.4f;
        // The ±0.1 steps can overshoot, so open is clamped to 0..1.
        be.open = Mth.clamp(be.open, 0, 1);
        be.time++;

        be.oFlip = be.flip;
        // The flip speed is capped at 0.2 per tick, and flipA eases 90% of the way toward it.
        float diff = Mth.clamp((be.flipT - be.flip) * 0.4f, -0.2f, 0.2f);
        be.flipA += (diff - be.flipA) * 0.9f;
        be.flip += be.flipA;
    }

    /**
     * Wraps an angle into [-π, π); the loops handle inputs that are several turns out.
     */
    public static float wrap(float r)
    {
        while(r >= Mth.PI) r -= TWO_PI;
        while(r < -Mth.PI) r += TWO_PI;
        return r;
    }
}
