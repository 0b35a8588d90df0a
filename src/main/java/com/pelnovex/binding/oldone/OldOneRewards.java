package com.pelnovex.binding.oldone;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Delivers the spoils of a won fight.  Whatever cannot be given right away (the player is
 * dying, or the inventory is full) is kept in the player's persisted data until it can be.
 */
public final class OldOneRewards {

    private OldOneRewards() {
    }

    /**
     * Gives one reward stack; whatever does not fit in the inventory is kept for later.
     */
    public static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Works on a copy so the caller's stack is untouched. Inventory.add shrinks the copy by
        // what fit, so what remains is the part that did not fit.
        ItemStack left = stack.copy();
        player.getInventory().add(left);
        // Pushes the inventory change to the player's open menu.
        player.containerMenu.broadcastChanges();
        if (!left.isEmpty()) {
            // The part that did not fit is kept with no xp.
            keep(player, List.of(left), 0);
        }
    }

    private static final String PENDING = "binding_oldone_pending";

    /**
     * Number of item stacks still waiting for the player.
     */
    private static int waitingCount(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        // Counts kept stacks only. Xp is not included.
        return persisted.getCompound(PENDING).getList("items", Tag.TAG_COMPOUND).size();
    }

    private static void tellWaiting(ServerPlayer player) {
        int n = waitingCount(player);
        if (n > 0) {
            // true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("message.binding.oldone.rewards_waiting", n)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Rolls a loot table as a gift to the player.
     */
    public static List<ItemStack> roll(ServerPlayer player, ResourceLocation table) {
        ServerLevel level = player.serverLevel();
        LootTable loot = level.getServer().reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table));
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.GIFT);
        return loot.getRandomItems(params);
    }

    /**
     * Rewards a win: the given items, then a roll of the fight's own table, then a roll of the
     * Old One's spoils.  A dying player gets it all kept until later.  Fires the advancement
     * event and records the win.
     */
    public static void reward(ServerPlayer player, OldOne one, List<ItemStack> things,
                              ResourceLocation table, int experience, String event) {
        // Copies the list so the caller's list is not changed. The order is the given items, then
        // the fight's table, then the Old One's spoils.
        java.util.List<ItemStack> all = new java.util.ArrayList<>(things);
        all.addAll(roll(player, table));
        all.addAll(roll(player, one.spoils()));
        // A dying player gets everything kept, xp included. deliver gives nothing while the player
        // is not alive.
        if (player.isDeadOrDying()) {
            keep(player, all, experience);
        } else {
            for (ItemStack stack : all) {
                give(player, stack);
            }
            player.giveExperiencePoints(experience);
            // Reports every stack still waiting, including ones kept before this win.
            tellWaiting(player);
        }
        // The event fires and the win is recorded whether the rewards were given or kept.
        ModTriggers.fire(player, event);
        OldOneRecord.get(player.server).markWon(player.getUUID(), one);
    }

    /**
     * Rewards a win for a player who is not here: the win is recorded now, and the rewards are
     * left in the record to be delivered when the player returns.
     */
    public static void rewardAbsent(net.minecraft.server.MinecraftServer server, UUID player, OldOne one,
                                    List<ItemStack> things, ResourceLocation table, int experience, String event) {
        OldOneRecord record = OldOneRecord.get(server);
        // The win is recorded at once, so hasWon is true before any reward is delivered.
        record.markWon(player, one);
        // The loot tables are stored and only rolled on delivery.
        net.minecraft.nbt.CompoundTag left = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : things) {
            if (!stack.isEmpty()) {
                items.add(stack.save(server.registryAccess()));
            }
        }
        left.put("items", items);
        net.minecraft.nbt.ListTag rolls = new net.minecraft.nbt.ListTag();
        // The tables are stored by id and rolled in deliver, so they use the player's position and
        // level at that time.
        rolls.add(net.minecraft.nbt.StringTag.valueOf(table.toString()));
        rolls.add(net.minecraft.nbt.StringTag.valueOf(one.spoils().toString()));
        left.put("rolls", rolls);
        net.minecraft.nbt.ListTag events = new net.minecraft.nbt.ListTag();
        events.add(net.minecraft.nbt.StringTag.valueOf(event));
        left.put("events", events);
        left.putInt("xp", experience);
        record.leaveFor(player, left);
    }

    public static boolean waiting(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted").contains(PENDING);
    }

    /**
     * Keeps items and xp in the player's persisted data until they can be delivered.
     */
    private static void keep(ServerPlayer player, List<ItemStack> things, int experience) {
        net.minecraft.nbt.CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        net.minecraft.nbt.CompoundTag pending = persisted.getCompound(PENDING);
        net.minecraft.nbt.ListTag items = pending.getList("items", Tag.TAG_COMPOUND);
        for (ItemStack stack : things) {
            if (!stack.isEmpty()) {
                items.add(stack.save(player.registryAccess()));
            }
        }
        pending.put("items", items);
        // Xp adds up across calls. Item stacks are appended.
        pending.putInt("xp", pending.getInt("xp") + experience);
        persisted.put(PENDING, pending);
        // getCompound gives a new empty tag when the key is missing. Putting the tags back is what
        // makes the first keep stick.
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    /**
     * Delivers what was left while the player was away, then everything kept for them.
     */
    public static void deliver(ServerPlayer player) {
        // Nothing is taken or given while the player is not alive. Everything stays stored for a
        // later call.
        if (!player.isAlive()) {
            return;
        }
        // Rewards won while away are rolled now and joined with the kept ones.
        CompoundTag away = OldOneRecord.get(player.server).takeLeft(player.getUUID());
        if (away != null) {
            java.util.List<ItemStack> things = new java.util.ArrayList<>();
            for (net.minecraft.nbt.Tag t : away.getList("items", Tag.TAG_COMPOUND)) {
                // Stacks that fail to parse are dropped.
                ItemStack.parse(player.registryAccess(), t).ifPresent(things::add);
            }
            for (net.minecraft.nbt.Tag t : away.getList("rolls", Tag.TAG_STRING)) {
                // Ids that do not parse are skipped.
                ResourceLocation table = ResourceLocation.tryParse(t.getAsString());
                if (table != null) {
                    things.addAll(roll(player, table));
                }
            }
            // Rewards left while away go through keep first, so they are given in the same pass
            // below as the rewards kept before.
            keep(player, things, away.getInt("xp"));
            for (net.minecraft.nbt.Tag t : away.getList("events", Tag.TAG_STRING)) {
                ModTriggers.fire(player, t.getAsString());
            }
        }

        net.minecraft.nbt.CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        if (!persisted.contains(PENDING)) {
            return;
        }
        net.minecraft.nbt.CompoundTag pending = persisted.getCompound(PENDING);
        int before = pending.getList("items", Tag.TAG_COMPOUND).size();
        // The pending data is removed before giving. give keeps again under a fresh entry whatever
        // does not fit, so the count taken afterwards holds only stacks that are still waiting.
        persisted.remove(PENDING);
        player.getPersistentData().put("PlayerPersisted", persisted);

        for (net.minecraft.nbt.Tag t : pending.getList("items", Tag.TAG_COMPOUND)) {
            ItemStack.parse(player.registryAccess(), t).ifPresent(stack -> give(player, stack));
        }
        player.giveExperiencePoints(pending.getInt("xp"));
        int after = waitingCount(player);
        // If everything is given, that is reported. If only some is given, the remainder is
        // reported, for example 5 before and 2 after reports 2. If nothing more fit, no message is
        // shown.
        if (before > 0 && after == 0) {
            player.displayClientMessage(Component.translatable("message.binding.oldone.rewards_given")
                    .withStyle(ChatFormatting.GOLD), true);
        } else if (after < before) {
            tellWaiting(player);
        }
    }
}
