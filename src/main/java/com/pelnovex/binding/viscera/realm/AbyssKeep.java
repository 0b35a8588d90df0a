package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Keeps the drops of a death that a {@link Keep} takes, and gives them back,
 * worn by the keep's toll, when the player respawns.
 * <p>
 * What is kept waits in the player's {@code PlayerPersisted} data. The entry
 * carries the game tick of its death, and a second death in that same tick
 * does not write over the first.
 * <p>
 * {@link #register} takes any predicate over player and death, so other
 * deaths can be kept as well.
 */
public final class AbyssKeep {
    /** Below this height every death in the Viscera is the Abyss's. */
    public static final int PIT_TOP = 40;
    /** From this height up no death in the Viscera is the Abyss's. */
    public static final int FANGS_TOP = 64;

    /**
     * A way a death is answered with its drops kept. {@link #message} is said
     * to the player when they are given back, in the colour {@link #colour}.
     */
    public record Keep(String id, BiPredicate<ServerPlayer, DamageSource> takes,
                       int toll, String message, ChatFormatting colour) {}

    /** A death in the Viscera's abyss. */
    public static final Keep ABYSS = new Keep("abyss", AbyssKeep::takenByAbyss,
            8, "message.binding.viscera_abyss_kept", ChatFormatting.DARK_RED);

    /** Checked in order; the first keep to take a death wins. */
    private static final List<Keep> KEEPS = new CopyOnWriteArrayList<>(List.of(ABYSS));

    /** The {@code PlayerPersisted} entry the kept items wait in. */
    private static final String KEY = "binding_abyss_kept";
    private static final String ITEMS = "Items";
    private static final String SLOT = "Slot";
    private static final String WORN = "Worn";
    private static final String SAID = "Keeps";   // which keeps took the death
    private static final String TICK = "Tick";    // the game tick of the death

    /**
     * A death seen in {@link net.neoforged.neoforge.event.entity.living.LivingDeathEvent},
     * with the slot of each stack, keyed by identity.
     */
    private record Dying(Keep keep, long time, Map<ItemStack, Integer> slots) {}
    private static final Map<UUID, Dying> DYING = new HashMap<>();

    private AbyssKeep() {}

    /** Register a keep. */
    public static void register(Keep keep) {
        // Ids name keeps in saved entries, so they must be unique.
        for (Keep k : KEEPS) {
            if (k.id().equals(keep.id())) {
                throw new IllegalArgumentException("a keep called " + keep.id() + " is already registered");
            }
        }
        // wear divides by the toll, so 0 would throw and a negative toll would be meaningless.
        if (keep.toll() < 1) throw new IllegalArgumentException("a keep's toll is 1 or more");
        // KEEPS is copy-on-write, so adding here while keeping() iterates does not disturb that
        // loop.
        KEEPS.add(keep);
    }

    /** The {@link Keep} holding a death, or {@code null} and nothing is kept. */
    @Nullable
    public static Keep keeping(ServerPlayer player, DamageSource source) {
        // Spectators never have a death kept, whatever the keeps say.
        if (player.isSpectator()) return null;
        for (Keep keep : KEEPS) {
            // ABYSS is first in the list, so it wins over any keep registered later.
            if (keep.takes().test(player, source)) return keep;
        }
        return null;
    }

    /** The keep registered under an id, or {@code null}. */
    @Nullable
    private static Keep byId(String id) {
        for (Keep k : KEEPS) if (k.id().equals(id)) return k;
        return null;
    }

    /**
     * Whether a death in the Viscera is the Abyss's: any death from
     * {@link VisceraHandler#ABYSS} or below {@link #PIT_TOP}, none from
     * {@link #FANGS_TOP} up, and between the two a death on enamel or a tooth spike.
     */
    public static boolean takenByAbyss(ServerPlayer player, DamageSource source) {
        if (player.isSpectator() || !VisceraHandler.isIn(player)) return false;
        if (source.is(VisceraHandler.ABYSS)) return true;
        if (player.getY() < PIT_TOP) return true;
        if (player.getY() >= FANGS_TOP) return false;
        // Between the two, only the teeth take a death.
        BlockPos feet = player.blockPosition();
        // The feet, the block below them, and the block stood on are all checked. This catches a
        // player inside a spike as well as one standing on enamel.
        return tooth(player, feet) || tooth(player, feet.below()) || tooth(player, player.getOnPos());
    }

    private static boolean tooth(ServerPlayer player, BlockPos pos) {
        var state = player.level().getBlockState(pos);
        return state.is(VisceraBlocks.ENAMEL.get()) || state.is(VisceraBlocks.TOOTH_SPIKE.get());
    }

    /** Notes where each stack sits, before the death empties the inventory. */
    static void noteSlots(ServerPlayer player, DamageSource source) {
        // A record left from an earlier death is dropped first. Otherwise a death that no keep
        // takes could be matched to it.
        DYING.remove(player.getUUID());   // a stale record from an earlier death
        Keep keep = keeping(player, source);
        if (keep == null) return;
        Inventory inventory = player.getInventory();
        // Keyed by identity, so two stacks that look alike each keep their own slot. A stack not
        // found here is kept with slot -1.
        Map<ItemStack, Integer> slots = new IdentityHashMap<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) slots.put(stack, i);
        }
        // The game tick lets takeDrops match this record only to the drops of the same death.
        DYING.put(player.getUUID(), new Dying(keep, player.level().getGameTime(), slots));
    }

    /** Holds the drops of a kept death until the player comes back. */
    static void takeDrops(ServerPlayer player, LivingDropsEvent event) {
        // Always removed, so a record is used for at most one drops event.
        Dying dying = DYING.remove(player.getUUID());
        long now = player.level().getGameTime();
        // A record from another tick belongs to a death whose drops never came, so it is ignored.
        if (dying == null || dying.time() != now) return;   // not a death we have watched

        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        CompoundTag entry = persisted.getCompound(KEY);
        // A second death in the same tick leaves the first one's entry as it is.
        if (entry.contains(TICK) && entry.getLong(TICK) == now) return;   // already kept, this tick

        Keep keep = dying.keep();
        ListTag kept = new ListTag();
        for (ItemEntity entity : event.getDrops()) {
            keep(player, entity.getItem(), dying.slots(), kept, keep.toll());
        }
        event.getDrops().clear();
        // Cancelled and emptied, so no item entities spawn for the held drops.
        event.setCanceled(true);   // the drops are held, not spawned

        // The carried stack and the crafting grid are not among the event's
        // drops, so they are taken here.
        for (var menu : new AbstractContainerMenu[]{player.containerMenu, player.inventoryMenu}) {
            keep(player, menu.getCarried(), null, kept, keep.toll());
            menu.setCarried(ItemStack.EMPTY);
        }
        CraftingContainer grid = player.inventoryMenu.getCraftSlots();
        for (int i = 0; i < grid.getContainerSize(); i++) {
            // removeItemNoUpdate empties each grid slot as it takes the stack, so nothing is left
            // there to be kept twice.
            keep(player, grid.removeItemNoUpdate(i), null, kept, keep.toll());
        }

        // With keepInventory the items stay with the player, so the toll is
        // charged on them in place.
        boolean worn = false;
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                worn |= wear(inventory.getItem(i), keep.toll());
            }
        }
        // With nothing held and nothing worn, no entry is written and no message follows on
        // respawn.
        if (kept.isEmpty() && !worn) return;

        // Type 10 is compound. Items still waiting from an earlier death are appended to, not
        // replaced.
        ListTag items = entry.getList(ITEMS, 10);
        items.addAll(kept);
        entry.put(ITEMS, items);
        if (worn) entry.putBoolean(WORN, true);
        // Every keep that took a death is remembered, not only the last.
        ListTag said = entry.getList(SAID, 8);
        if (!said.contains(StringTag.valueOf(keep.id()))) said.add(StringTag.valueOf(keep.id()));
        entry.put(SAID, said);
        entry.putLong(TICK, now);
        // getCompound hands back a detached empty tag when the key is absent, so both levels are
        // written back.
        persisted.put(KEY, entry);
        data.put("PlayerPersisted", persisted);
    }

    private static void keep(ServerPlayer player, ItemStack stack, @Nullable Map<ItemStack, Integer> slots,
                             ListTag kept, int toll) {
        if (stack.isEmpty()) return;
        wear(stack, toll);
        // Carried and crafting-grid stacks come with no slot map, so they are kept with slot -1.
        Integer slot = slots == null ? null : slots.get(stack);
        CompoundTag tag = new CompoundTag();
        // Slot -1 makes giveBack put the stack wherever the inventory has room.
        tag.putInt(SLOT, slot == null ? -1 : slot);
        kept.add(stack.save(player.registryAccess(), tag));
    }

    /** Whether anything is waiting to be given back to a player. */
    public static boolean waiting(ServerPlayer player) {
        // Type 10 is compound. The entry exists only after a kept death that held or wore
        // something.
        return player.getPersistentData().getCompound("PlayerPersisted").contains(KEY, 10);
    }

    /** How many stacks are waiting to be given back to a player. */
    public static int waitingCount(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted")
                .getCompound(KEY).getList(ITEMS, 10).size();
    }

    /**
     * Gives back what a death kept: each stack to its old slot if that is
     * empty, otherwise wherever the inventory has room.
     */
    static void giveBack(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (!persisted.contains(KEY, 10)) return;
        CompoundTag entry = persisted.getCompound(KEY);
        // The entry is removed before anything is handed out, so a second giveBack finds nothing
        // to give twice.
        persisted.remove(KEY);
        data.put("PlayerPersisted", persisted);

        Inventory inventory = player.getInventory();
        List<ItemStack> homeless = new ArrayList<>();
        ListTag items = entry.getList(ITEMS, 10);
        for (int n = 0; n < items.size(); n++) {
            CompoundTag tag = items.getCompound(n);
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            // A tag that parses to an empty stack is skipped.
            if (stack.isEmpty()) continue;
            int slot = tag.getInt(SLOT);
            // A stack goes to its old slot only if that slot is in range and empty. Otherwise it
            // waits for the rest.
            if (slot >= 0 && slot < inventory.getContainerSize() && inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, stack);
            } else {
                homeless.add(stack);
            }
        }
        // Slotless stacks are placed last, so they cannot take a slot a later stack still owns.
        for (ItemStack stack : homeless) inventory.placeItemBackInInventory(stack);
        inventory.setChanged();

        // An entry that names no keep is the Abyss's.
        ListTag said = entry.getList(SAID, 8);
        // An entry without a keep list is treated as the Abyss's.
        if (said.isEmpty()) said.add(StringTag.valueOf(ABYSS.id()));
        // One message per keep that took the death.
        for (int n = 0; n < said.size(); n++) {
            Keep keep = byId(said.getString(n));
            // An id with no registered keep is passed over and says nothing.
            if (keep != null) {
                player.displayClientMessage(Component.translatable(keep.message())
                        .withStyle(keep.colour(), ChatFormatting.ITALIC), false);
            }
        }
    }

    /**
     * The toll on a single item: a damageable item loses a {@code toll}th of
     * its durability, rounded up, but never breaks.
     *
     * @return whether the item was worn
     */
    public static boolean wear(ItemStack stack, int toll) {
        if (stack.isEmpty() || !stack.isDamageableItem()) return false;
        int max = stack.getMaxDamage();
        int damage = stack.getDamageValue();
        // With max 250 and toll 8, the step is (250+7)/8 = 32, so damage 0 becomes 32. Damage 240
        // is capped at 249, and damage 249 stays at 249, which counts as not worn. The outer max
        // never lowers the damage.
        int worn = Math.max(damage, Math.min(damage + (max + toll - 1) / toll, max - 1));
        if (worn == damage) return false;
        stack.setDamageValue(worn);
        return true;
    }

    /** Drops the death record of a player who logs out. */
    static void forget(UUID id) {
        // This covers a logout that comes between a death and its drops.
        DYING.remove(id);
    }

    /** Drops every death record held in memory. */
    static void clear() {
        DYING.clear();
    }
}
