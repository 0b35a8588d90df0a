package com.pelnovex.binding.spoils.client;

import com.pelnovex.binding.spoils.SpoilArmorItem;
import com.pelnovex.binding.spoils.SpoilsText;
import com.pelnovex.binding.spoils.WhirlpoolEntity;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * The spoils' client state: the entities the server reports as hunting or heard, when the
 * set abilities are ready, and who the ink hides.
 */
public final class SpoilsClient {
    private SpoilsClient() {}

    private static IntSet hunting = new IntOpenHashSet();
    private static IntSet heard = new IntOpenHashSet();

    public static void sense(List<Integer> huntingIds, List<Integer> heardIds) {
        // Each sync replaces both sets whole, so ids missing from it stop counting at once.
        hunting = new IntOpenHashSet(huntingIds);
        heard = new IntOpenHashSet(heardIds);
    }

    /** The game time at which the Irisglass and Fathom set abilities are ready. */
    private static long momentAt, inkAt;

    public static void ready(long moment, long ink) {
        // Absolute game times, not durations.
        momentAt = moment;
        inkAt = ink;
    }

    /** Entities the ink hides, and the game time until which it hides them. */
    private static final Int2LongOpenHashMap INKED = new Int2LongOpenHashMap();

    public static void inked(int entityId, int ticks) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Drop entries that have run out.
        INKED.int2LongEntrySet().removeIf(e -> e.getLongValue() <= now);
        // A repeat for the same entity replaces its time, even with a shorter one.
        INKED.put(entityId, now + ticks);
    }

    /** Whether the ink currently hides this entity. */
    private static boolean hiddenInInk(Entity entity) {
        if (INKED.isEmpty()) return false;
        // A missing id reads as 0, which is never later than the game time, so unknown entities
        // are not hidden.
        long until = INKED.get(entity.getId());
        return until > entity.level().getGameTime();
    }

    /** Whether this entity is in the last synced hunting set. */
    public static boolean hunts(Entity entity) { return !hunting.isEmpty() && hunting.contains(entity.getId()); }
    /** Whether this entity is in the last synced heard set. */
    public static boolean heard(Entity entity) { return !heard.isEmpty() && heard.contains(entity.getId()); }
    /** Either of the two. */
    public static boolean sensed(Entity entity) { return hunts(entity) || heard(entity); }

    /** Adds the set ability's wait or readiness to the tooltip of a piece of a worn full set. */
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        Player player = event.getEntity();
        if (!(stack.getItem() instanceof SpoilArmorItem armour)
                || player == null || !SpoilArmorItem.fullSet(player, armour.spoil())) return;
        long at = switch (armour.spoil()) {
            case IRISGLASS -> momentAt;
            // -1 marks no timer, and any negative time shows no line.
            case HEARTSTRING -> -1; // no timer to show
            case FATHOM -> inkAt;
            case FIRSTDARK -> FirstdarkClient.startAt();
        };
        if (at < 0) return;
        // Zero or less left reads as ready.
        long left = at - player.level().getGameTime();
        String key = SpoilArmorItem.setKey(armour.spoil());
        Component state = left > 0
                ? Component.translatable(key + ".waiting", SpoilsText.waitText(left)).withStyle(ChatFormatting.DARK_GRAY)
                : Component.translatable(key + ".ready").withStyle(armour.spoil().colour());
        // After the set's own lines.
        List<Component> lines = event.getToolTip();
        // Inserted after the set's last line, or at the end if there is none.
        lines.add(setLines(lines, key), state);
    }

    /**
     * The index just past the last line whose translation key starts with the set key, or
     * the end of the tooltip if there is none.
     */
    private static int setLines(List<Component> lines, String key) {
        // Searches from the end so the last matching line wins.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).getContents() instanceof TranslatableContents text && text.getKey().startsWith(key))
                return i + 1;
        }
        return lines.size();
    }

    /** Applies the pull of nearby whirlpools that have caught the local player. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // No pull while paused or spectating.
        if (player == null || mc.level == null || mc.isPaused() || player.isSpectator()) return;

        for (WhirlpoolEntity pool : mc.level.getEntitiesOfClass(WhirlpoolEntity.class,
                player.getBoundingBox().inflate(7))) {
            // Only pools that have caught this player and drag it now. Each pool's pull is applied
            // to the velocity the previous one left.
            if (!pool.caught(player.getId()) || !pool.drags(player, 0.0F)) continue;
            player.setDeltaMovement(pool.drag(player.getDeltaMovement(), player.position().subtract(pool.position()),
                    player.isInWater(), 0.0F));
        }
    }

    /** Hides other invisible players while the ink hides them. */
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Never hides the local player, and hides only players already invisible.
        if (player == Minecraft.getInstance().player || !player.isInvisible()) return;
        if (hiddenInInk(player)) event.setCanceled(true);
    }

    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        hunting = new IntOpenHashSet();
        heard = new IntOpenHashSet();
        // Reset to 0, not -1, so a worn full set reads as ready until the server sends new times.
        inkAt = 0;
        momentAt = 0;
        INKED.clear();
    }
}
