package com.pelnovex.binding.menu;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.TierKnowledge;
import com.pelnovex.binding.binding.crown.CrownSounds;
import com.pelnovex.binding.block.BindingTableBlock;
import com.pelnovex.binding.block.BindingTableBlockEntity;
import com.pelnovex.binding.block.TentacleIdolBlock;
import com.pelnovex.binding.enchant.EldritchTable;
import com.pelnovex.binding.fleshtier.FleshTierSounds;
import com.pelnovex.binding.fleshtier.HeartIdolBlock;
import com.pelnovex.binding.item.BindingPotionItem;
import com.pelnovex.binding.item.HexTotemItem;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BindingTableMenu extends AbstractContainerMenu {
    public static final int POTION_SLOT = 0;
    public static final int FUEL_SLOT = 1;
    /**
     * Slot indices follow the addSlot order below: 0 potion, 1 fuel, 2–28 main inventory, 29–37
     * hotbar. The END bounds are exclusive, as moveItemStackTo expects.
     */
    private static final int INV_START = 2, INV_END = 29, HOTBAR_END = 38;

    /** Screen positions of the potion and fuel slots, side by side in the upper row. */
    public static final int POTION_X = 200, POTION_Y = 24;
    public static final int FUEL_X = 148, FUEL_Y = 24;
    /** Top-left of the main inventory's three rows; the hotbar row sits below at {@code HOTBAR_Y}. */
    public static final int INV_X = 35, INV_Y = 137, HOTBAR_Y = 195;

    /**
     * Forwarding setChanged to slotsChanged lets the menu react whenever the potion slot's
     * contents change. This container lives only in the menu, which is why removed() hands its
     * item back.
     */
    private final Container potionContainer = new SimpleContainer(1) {
        @Override public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final Container fuel;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    /** The standing table's state — {@code null} on the client side. */
    @Nullable private final BindingTableBlockEntity table;


    /** Client-side constructor: empty potion slot, empty fuel, blank data. */
    public BindingTableMenu(int id, Inventory inventory, BlockPos tablePos) {
        // The client has no block entity. The blank data slot is filled from the server through
        // addDataSlots, so getCharge reads 0 until the first sync.
        this(id, inventory, ContainerLevelAccess.create(inventory.player.level(), tablePos),
            null, new SimpleContainer(1), new SimpleContainerData(1));
    }

    /** Standing-table constructor: state (fuel, charge) lives in the block entity, shared here live. */
    public BindingTableMenu(int id, Inventory inventory, ContainerLevelAccess access, BindingTableBlockEntity be) {
        this(id, inventory, access, be, be.fuel(), be.data());
    }

    private BindingTableMenu(int id, Inventory inventory, ContainerLevelAccess access,
                             @Nullable BindingTableBlockEntity be, Container fuel, ContainerData data) {
        super(ModMenus.BINDING_TABLE.get(), id);
        // getCharge reads data index 0 and the fuel slot uses container index 0, so both need at
        // least one entry.
        checkContainerSize(fuel, 1);
        checkContainerDataCount(data, 1);
        this.access = access;
        this.table = be;
        this.fuel = fuel;
        this.data = data;

        // Potion on the right of the screen, fuel on the left.
        // The potion slot only takes what accepts() allows; the fuel slot only fuel.
        addSlot(new Slot(potionContainer, POTION_SLOT, POTION_X, POTION_Y) {
            @Override public boolean mayPlace(ItemStack stack) {
                return BindingTableMenu.accepts(stack);
            }

            @Override public int getMaxStackSize(ItemStack stack) {
                // Hex totems stack up to 4 here; everything else goes in singly.
                return stack.is(ModItems.HEX_TOTEM.get())
                    ? 4 : 1;
            }
        });
        addSlot(new Slot(fuel, 0, FUEL_X, FUEL_Y) {
            @Override public boolean mayPlace(ItemStack stack) {
                return BindingTableBlockEntity.isFuel(stack);
            }
        });

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));

        // This syncs the table's charge to the client every tick it changes.
        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        // The server checks the live block entity. The client, lacking one, checks that the block
        // at the anchored position is still a binding table.
        return table != null
            ? Container.stillValidBlockEntity(table, player)
            : stillValid(access, player, ModBlocks.BINDING_TABLE.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server returns the potion-slot item to the player. Fuel stays in the block
        // entity.
        if (!player.level().isClientSide())
            access.execute((level, pos) -> clearContainer(player, potionContainer));
    }

    /** What a lens can be pressed toward: a binding potion, a voodoo puppet, a stack of hex totems,
     *  or anything the eldritch table accepts. */
    public static boolean accepts(ItemStack stack) {
        return stack.is(ModItems.BINDING_POTION.get()) || stack.is(ModItems.VOODOO_PUPPET.get())
            || stack.is(ModItems.HEX_TOTEM.get()) || EldritchTable.accepts(stack);
    }

    /** Where this menu is anchored. */
    public ContainerLevelAccess access() {
        return access;
    }

    /** The block's tier — the highest binding tier it carves. {@code 1} when the block has no tier. */
    private int readTier() {
        // Falls back to 1 when the access has no level, or when the block has no TIER property.
        return access.evaluate(
            (level, pos) -> {
                BlockState st = level.getBlockState(pos);
                return st.hasProperty(BindingTableBlock.TIER) ? st.getValue(BindingTableBlock.TIER) : 1;
            },
            1);
    }

    /** {@code true} if this menu is open on the block at {@code pos}. */
    public boolean isAt(BlockPos pos) {
        return access.evaluate((level, p) -> p.equals(pos), false);
    }

    // -------- client readouts --------

    public int getTier() {
        return readTier();
    }

    /** The table's own charge, synced to the screen. */
    public int getCharge() {
        return data.get(0);
    }

    /** Charges stored in the nearby Tentacle Idols. */
    public int[] getIdolCharges() {
        // Four zeros when the access has no level.
        return access.evaluate(TentacleIdolBlock::idolCharges, new int[4]);
    }

    /** Charges stored in the nearby Heart Idols. */
    public int[] getHeartCharges() {
        return access.evaluate(HeartIdolBlock::idolCharges, new int[4]);
    }

    /** The idols of {@code binding}'s fuel — Hearts for flesh bindings, Tentacles for everything else. */
    public int[] chargesFor(Binding binding) {
        return binding.flesh() ? getHeartCharges() : getIdolCharges();
    }

    /** {@code true} when {@code binding} at {@code level} can be paid for: a Crown binding needs every
     *  charge of both idol rings, a leveled one every charge of its own idols, anything else the
     *  table's own charge. */
    public boolean canAfford(Binding binding, int level) {
        int cost = binding.cost(level);
        if (binding.crowned()) {
            // Every entry of both rings must reach the cost. With cost 3, tentacle charges {3, 3,
            // 2, 5} fail on the third. An empty array passes this loop.
            for (int c : getIdolCharges()) if (c < cost) return false;
            for (int c : getHeartCharges()) if (c < cost) return false;
            return true;
        }
        if (binding.leveled()) {
            for (int c : chargesFor(binding)) if (c < cost) return false;
            return true;
        }
        return getCharge() >= cost;
    }

    /** The item currently in the table's potion slot. */
    public ItemStack getPotion() {
        return potionContainer.getItem(POTION_SLOT);
    }

    // -------- action --------

    /** Server-side: bind the item in the potion slot with {@code bindingId}. Trusts none of the client. */
    public void tryBind(ServerPlayer player, String rawName, String bindingId, int requestedLevel) {
        Binding binding = Bindings.byId(bindingId);
        // Packets come from the client, so tier and knowledge are rechecked here rather than
        // trusted.
        if (binding == null || binding.tier() > readTier()) return; // not carvable here
        if (!TierKnowledge.knows(player, binding)) return; // claiming an undiscovered tier in a packet

        ItemStack head = getPotion();
        // The level is clamped before any cost is computed, so cost and sounds use the clamped
        // value.
        int level = binding.clampLevel(requestedLevel);
        ItemStack out;
        boolean puppet = head.is(ModItems.VOODOO_PUPPET.get());

        if (head.is(ModItems.HEX_TOTEM.get())) {
            if (HexTotemItem.isBound(head)) return; // already bound
            out = HexTotemItem.bind(head, binding, level);
        } else if (puppet) {
            if (VoodooPuppetItem.isCharged(head)) return; // already bound; one per effigy
            // Only a puppet with a known owner can be charged.
            if (VoodooPuppetItem.ownerId(head) == null && VoodooPuppetItem.ownerName(head) == null) return;
            out = VoodooPuppetItem.charge(head, binding, level);
        } else {
            String name = rawName.trim();
            // The name is trimmed before validation, so leading or trailing spaces never reach the
            // bound potion.
            if (!BindingPotionItem.isValidName(name) || !head.is(ModItems.BINDING_POTION.get())
                    || BindingPotionItem.isBound(head)) return; // invalid name, wrong item or already bound
            out = BindingPotionItem.bind(head, name, binding, level);
        }

        // Affordability is checked only after the item checks pass. Nothing is paid or placed
        // until this succeeds.
        if (!canAfford(binding, level)) {
            // Not enough charge to pay for this binding.
            String key = binding.crowned() ? "message.binding.crown_hungry"
                : binding.flesh() ? "message.binding.hearts_hungry"
                : binding.eldritch() ? "message.binding.idols_hungry" : "message.binding.table_no_charge";
            player.displayClientMessage(
                Component.translatable(key)
                    .withStyle(binding.crowned() ? ChatFormatting.GOLD
                        : binding.flesh() ? ChatFormatting.DARK_RED
                        : binding.eldritch() ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_PURPLE),
                true);
            return;
        }
        // Eldritch stamps come out of the idols, the mundane ones out of the table's own fuel.
        access.execute((level2, pos2) -> {
            if (level2 instanceof ServerLevel sl) {
                if (binding.crowned()) {
                    TentacleIdolBlock.pay(sl, pos2, binding.cost(level));
                    HeartIdolBlock.pay(sl, pos2, binding.cost(level));
                } else if (binding.flesh()) {
                    HeartIdolBlock.pay(sl, pos2, binding.cost(level));
                } else if (binding.eldritch()) {
                    TentacleIdolBlock.pay(sl, pos2, binding.cost(level));
                } else if (table != null) {
                    table.spend(binding.cost(level));
                }
            }
        });

        // setItem triggers the overridden setChanged, so slotsChanged runs for the new item.
        potionContainer.setItem(POTION_SLOT, out);
        ModTriggers.fire(player, "bind");
        if (binding.eldritch()) ModTriggers.fire(player, "bind_eldritch");
        if (binding.flesh()) ModTriggers.fire(player, "bind_flesh");
        if (binding.crowned()) ModTriggers.fire(player, "bind_crowned");
        access.execute((level2, pos2) -> {
            level2.playSound(null, pos2, SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.BLOCKS, 1.0F, level2.random.nextFloat() * 0.1F + 0.9F);
            // Curses rasp; a leveled curse drops in pitch as its level rises.
            if (binding.curse())
                level2.playSound(null, pos2, SoundEvents.WITHER_SPAWN,
                    SoundSource.BLOCKS, 0.15F, binding.leveled() ? 1.8F - level * 0.2F : 1.8F);
            if (binding.flesh()) // fresh flesh answers every stamp
                level2.playSound(null, pos2, FleshTierSounds.IDOL_DRAIN.get(),
                    SoundSource.BLOCKS, 0.9F, 0.7F + level * 0.08F);
            if (binding.crowned()) { // the Crown's own gold stamp over the flesh answer
                level2.playSound(null, pos2, CrownSounds.BIND.get(),
                    SoundSource.BLOCKS, 1.1F, 1.05F - level * 0.05F);
                level2.playSound(null, pos2, FleshTierSounds.IDOL_DRAIN.get(),
                    SoundSource.BLOCKS, 0.5F, 0.8F);
            }
            if (puppet) // the effigy takes the thought
                level2.playSound(null, pos2, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                    SoundSource.BLOCKS, 0.4F, 1.6F);
            if (level2 instanceof ServerLevel sl)
                sl.sendParticles(binding.curse()
                        ? ParticleTypes.SOUL_FIRE_FLAME
                        : ParticleTypes.WITCH,
                    pos2.getX() + 0.5, pos2.getY() + 1.1, pos2.getZ() + 0.5, 25, 0.3, 0.2, 0.3, 0.05);
            if (puppet && level2 instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.SCULK_SOUL,
                    pos2.getX() + 0.5, pos2.getY() + 1.2, pos2.getZ() + 0.5, 12, 0.25, 0.2, 0.25, 0.03);
        });
        // Pushes the new potion-slot item to the client right away.
        broadcastChanges();
    }

    // -------- shift-clicking --------

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(slotIndex);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            if (slotIndex == POTION_SLOT || slotIndex == FUEL_SLOT) {
                // From a table slot back into the player inventory, filling from the hotbar end
                // first.
                if (!moveItemStackTo(stack, INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
            } else if (BindingTableBlockEntity.isFuel(stack) && moveItemStackTo(stack, FUEL_SLOT, INV_START, false)) {
                // fuel into the table's fuel slot
            } else if (accepts(stack) && !slots.get(POTION_SLOT).hasItem()) {
                if (!moveItemStackTo(stack, POTION_SLOT, POTION_SLOT + 1, false)) return ItemStack.EMPTY;
            } else if (slotIndex < INV_END) {
                if (!moveItemStackTo(stack, INV_END, HOTBAR_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, INV_START, INV_END, false)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            // Returning EMPTY when nothing moved stops the caller from repeating the quick move.
            if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
            slot.onTake(player, stack);
        }
        return result;
    }
}
