/*
 * Runs a timed shedding of a flesh curse while a server player wears a corpse. Each player tick
 * adds to a counter in the player's persistent data and shows a progress bar and particles. After
 * SHED_TICKS the curse is lifted from the player and stored on a marked copy of the worn corpse.
 * Wearing that marked skin again, or letting it rot away, gives the curse back. Corpse events
 * clear the stored keys. The item-entity handlers stop a dropped marked skin from despawning, from
 * taking non-fire damage and from being lost below the world, while fire or lava destroys it along
 * with its curse.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.disguise.CorpseEvent;
import com.pelnovex.binding.disguise.WornCorpses;
import com.pelnovex.binding.registry.ModParticles;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class Shedding {

    /**
     * At the standard 20 ticks per second this is one minute of continuous wearing.
     */
    public static final int SHED_TICKS = 1200;

    /**
     * Persistent-data key holding the count of ticks spent shedding so far.
     */
    private static final String PROGRESS = "binding_shed_ticks";
    /**
     * Holds the id of the curse being shed, so a different curse coming first restarts the count.
     */
    private static final String CRAWLING = "binding_shed_curse";
    /**
     * One-shot flag set by onWorn when a marked skin is put on, and consumed on the next player
     * tick.
     */
    private static final String PUT_ON = "binding_shed_put_on";
    /**
     * Number of segments in the action-bar progress bar.
     */
    private static final int BAR = 20;

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        CompoundTag data = player.getPersistentData();
        ItemStack worn = WornCorpses.worn(player);

        // With no corpse worn, or while spectating, both progress and any pending put-on flag are
        // dropped, so a shed never resumes after a gap.
        if (worn.isEmpty() || player.isSpectator()) {
            reset(data);
            data.remove(PUT_ON);
            return;
        }

        ShedCurse held = ShedCurse.of(worn);
        // The flag is removed before it is checked, so it acts once. A marked skin gives its curse
        // back and ends the tick. An unmarked one falls through to normal shedding.
        if (data.getBoolean(PUT_ON)) {
            data.remove(PUT_ON);
            if (held != null) {
                crawlIn(player, worn, held);
                return;
            }
        }

        // A worn skin that already holds a curse never sheds a second one, so while it is worn
        // progress is reset every tick.
        Binding curse = held != null ? null : toShed(player);
        if (curse == null) {
            reset(data);
            return;
        } else if (!curse.id().equals(data.getString(CRAWLING))) {
            data.putString(CRAWLING, curse.id());
            data.putInt(PROGRESS, 0);
        }

        // The first counted tick stores 1, so shed runs on the 1200th consecutive tick that gets
        // this far.
        int ticks = data.getInt(PROGRESS) + 1;
        data.putInt(PROGRESS, ticks);
        if (ticks >= SHED_TICKS) shed(player, worn, curse);
        else crawling(player, curse, ticks);
    }

    @Nullable
    public static Binding toShed(Player player) {
        // Returns the first curse, in the order Curses.get gives, whose Binding exists and is
        // flesh. Ids with no Binding are skipped. The result is null when none qualifies.
        for (String id : Curses.get(player)) {
            Binding b = Bindings.byId(id);
            if (b != null && b.flesh()) return b;
        }
        return null;
    }

    /** Moves a shed in progress up to its last 40 ticks; false if no shed is under way. */
    static boolean hurry(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(PROGRESS)) return false;
        // The contains check means no shed is ever started here, and Math.max never moves progress
        // back. For example, 100 becomes 1160, leaving 40 ticks, while 1180 stays 1180.
        data.putInt(PROGRESS, Math.max(data.getInt(PROGRESS), SHED_TICKS - 40));
        return true;
    }

    /**
     * Leaves PUT_ON alone; callers that must also drop a pending put-on remove it themselves.
     */
    private static void reset(CompoundTag data) {
        data.remove(PROGRESS);
        data.remove(CRAWLING);
    }

    private static void crawling(ServerPlayer player, Binding curse, int ticks) {
        ServerLevel level = player.serverLevel();

        // Refreshes the bar on ticks 1, 21, 41 and so on. At tick 601, filled is 601*20/1200,
        // which is 10 in integer division, giving 10 red and 10 grey segments. Ticks stay below
        // 1200 here, so the product cannot overflow.
        if (ticks % 20 == 1) {
            int filled = ticks * BAR / SHED_TICKS;
            MutableComponent bar = Component.literal("|".repeat(filled)).withStyle(ChatFormatting.DARK_RED)
                    .append(Component.literal("|".repeat(BAR - filled)).withStyle(ChatFormatting.DARK_GRAY));
            player.displayClientMessage(Component.translatable("message.binding.shedding", curse.name(
                            Curses.level(player, curse)).withStyle(ChatFormatting.RED), bar)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
        // Flies, maggots and blood drips come at different cadences, so they rarely appear
        // together.
        if (ticks % 6 == 0) {
            level.sendParticles(FleshParticles.FLY.get(),
                    player.getX(), player.getY() + 1.1, player.getZ(), 1, 0.35, 0.5, 0.35, 0.0);
        }
        if (ticks % 15 == 0) {
            level.sendParticles(FleshParticles.MAGGOT.get(),
                    player.getX(), player.getY() + 0.9, player.getZ(), 1, 0.2, 0.3, 0.2, 0.0);
        }
        if (ticks % 25 == 0) {
            level.sendParticles(ModParticles.BLOOD_DRIP.get(),
                    player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.2, 0.3, 0.2, 0.0);
        }

        if (ticks % 60 == 0) {
            // Volume rises with progress: at tick 600 it is 0.5 + 0.4*600/1200 = 0.7. Pitch is
            // random between 0.85 and 1.15.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    FleshTierSounds.SHED_CRAWL.get(), SoundSource.PLAYERS,
                    0.5F + 0.4F * ticks / SHED_TICKS, 0.85F + player.getRandom().nextFloat() * 0.3F);
        }
    }

    private static void shed(ServerPlayer player, ItemStack worn, Binding curse) {
        // The level is read before the curse is lifted, so the stored skin records the level the
        // player had.
        int curseLevel = Curses.level(player, curse);
        Curses.lift(player, curse);

        // A copy is marked and set as the worn stack. The glint override makes the shed skin look
        // enchanted.
        ItemStack cursed = worn.copy();
        cursed.set(ShedCurse.COMPONENT.get(), new ShedCurse(curse.id(), curseLevel));
        cursed.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        WornCorpses.setWorn(player, cursed);
        // Clearing progress here stops the next tick from counting toward another shed of the same
        // skin.
        reset(player.getPersistentData());

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                FleshTierSounds.SHED_DONE.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        level.sendParticles(FleshParticles.FLY.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 10, 0.4, 0.6, 0.4, 0.0);
        level.sendParticles(ModParticles.BLOOD.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.3, 0.5, 0.3, 0.15);
        player.displayClientMessage(Component.translatable("message.binding.shed",
                curse.name(curseLevel).withStyle(ChatFormatting.RED)).withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        // Fires the advancement trigger for completing a shed.
        ModTriggers.fire(player, "shed_curse");
    }

    private static void crawlIn(ServerPlayer player, ItemStack worn, ShedCurse held) {
        // The ShedCurse component and glint are stripped so the skin is plain again and cannot
        // return its curse a second time.
        ItemStack clean = worn.copy();
        clean.remove(ShedCurse.COMPONENT.get());
        clean.remove(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        WornCorpses.setWorn(player, clean);

        Binding curse = held.binding();
        // A held id that no longer resolves to a Binding just leaves the skin plain, with nothing
        // returned.
        if (curse != null) takeBack(player, curse, held.level(), "message.binding.curse_crawls_in");
    }

    /**
     * Shared by crawlIn and onRottedAway, which differ only in the chat message key. The curse is
     * re-added at the level stored on the skin.
     */
    private static void takeBack(ServerPlayer player, Binding curse, int curseLevel, String message) {
        Curses.add(player, curse, curseLevel);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                FleshTierSounds.CURSE_RETURN.get(), SoundSource.PLAYERS, 1.2F, 0.9F);
        level.sendParticles(FleshParticles.MAGGOT.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.3, 0.5, 0.3, 0.0);
        level.sendParticles(ModParticles.BLOOD.get(),
                player.getX(), player.getY() + 1.0, player.getZ(), 16, 0.3, 0.5, 0.3, 0.1);
        player.displayClientMessage(Component.translatable(message, curse.name(curseLevel).withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
    }

    // --- the rules around the act ----------------------------------------------

    @SubscribeEvent
    public void onWorn(CorpseEvent.Worn event) {
        CompoundTag data = event.getPlayer().getPersistentData();
        // Wearing any corpse, marked or not, starts shedding from zero.
        reset(data);
        // Putting a shed skin back on lets its curse crawl back in on the next tick.
        if (ShedCurse.of(event.getStack()) != null) data.putBoolean(PUT_ON, true);
    }

    @SubscribeEvent
    public void onTakenOff(CorpseEvent.TakenOff event) {
        ServerPlayer player = event.getPlayer();
        CompoundTag data = player.getPersistentData();
        // Read before reset, which removes the key.
        boolean halfway = data.getInt(PROGRESS) > 0;
        reset(data);
        data.remove(PUT_ON);

        // A marked skin reports which curse it carries. Otherwise, if a shed was under way, the
        // message names the interrupted curse, which toShed still finds because lifting happens
        // only on completion.
        ShedCurse held = ShedCurse.of(event.getStack());
        if (held != null) {
            Binding b = held.binding();
            if (b != null) player.displayClientMessage(Component.translatable("message.binding.shed_skin_off",
                            b.name(held.level()).withStyle(ChatFormatting.RED))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        } else if (halfway) {
            Binding b = toShed(player);
            if (b != null) player.displayClientMessage(Component.translatable("message.binding.shed_interrupted", b.name(
                            Curses.level(player, b)).withStyle(ChatFormatting.RED))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    @SubscribeEvent
    public void onRottedAway(CorpseEvent.RottedAway event) {
        ServerPlayer player = event.getPlayer();
        // Rotting away returns the curse just as wearing the skin again would, but with a
        // different message.
        reset(player.getPersistentData());
        player.getPersistentData().remove(PUT_ON);

        ShedCurse held = ShedCurse.of(event.getStack());
        Binding curse = held == null ? null : held.binding();
        if (curse != null) takeBack(player, curse, held.level(), "message.binding.curse_returns");
    }

    @SubscribeEvent
    public void onJoin(EntityJoinLevelEvent event) {
        // Only server-side item entities get unlimited lifetime.
        if (event.getLevel().isClientSide) return;
        if (event.getEntity() instanceof ItemEntity item && ShedCurse.of(item.getItem()) != null)
            item.setUnlimitedLifetime();
    }

    @SubscribeEvent
    public void onInvulnerabilityCheck(EntityInvulnerabilityCheckEvent event) {
        // Fire-tagged sources are not blocked, so a marked skin can still catch fire and be
        // destroyed in onEntityTick.
        if (event.getEntity() instanceof ItemEntity item &&
                !event.getSource().is(DamageTypeTags.IS_FIRE) && ShedCurse.of(item.getItem()) != null)
            event.setInvulnerable(true);
    }

    /**
     * A shed skin that falls below the world is brought back to its thrower, or else to the
     * nearest player. With no player to return to, it is parked below the world without gravity.
     */
    @SubscribeEvent
    public void onEntityTickPre(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !(item.level() instanceof ServerLevel level)) return;
        // Acts only more than 32 blocks below the minimum build height, and only for stacks
        // carrying a ShedCurse.
        if (item.getY() >= level.getMinBuildHeight() - 32 || ShedCurse.of(item.getItem()) == null) return;

        // The owner is used only if it is a player in the same level and alive. Otherwise the
        // nearest player is chosen, where a negative distance places no range limit.
        Player to = item.getOwner() instanceof Player p && p.level() == level && p.isAlive()
                ? p : level.getNearestPlayer(item, -1);
        if (to != null) {
            item.teleportTo(to.getX(), to.getY() + 0.5, to.getZ());
            // Gravity is turned back on in case an earlier tick parked the item.
            item.setNoGravity(false);
            level.playSound(null, to.getX(), to.getY(), to.getZ(),
                    SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.8F, 0.6F);
            level.sendParticles(FleshParticles.FLY.get(),
                    to.getX(), to.getY() + 0.8, to.getZ(), 8, 0.4, 0.3, 0.4, 0.0);
        } else if (!item.isNoGravity()) {
            // No player to bring it back to: hold it in place below the world with gravity off
            // until one is found.
            item.teleportTo(item.getX(), level.getMinBuildHeight() - 40, item.getZ());
            // The park height is 40 below the minimum, which is under the 32-block threshold, so
            // this handler keeps running and retries finding a player each tick. The isNoGravity
            // check stops it from teleporting again.
            item.setNoGravity(true);
        }
        // Clearing velocity keeps a teleported item from carrying its fall speed and keeps a
        // parked one from drifting.
        item.setDeltaMovement(Vec3.ZERO);
    }

    /** A dropped shed skin draws flies, and burns away with its curse once it is on fire or in lava. */
    @SubscribeEvent
    public void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !(item.level() instanceof ServerLevel level)) return;
        ShedCurse held = ShedCurse.of(item.getItem());
        if (held == null) return;

        // A marked skin not in lava and not burning only draws a fly every 14 ticks.
        if (!item.isInLava() && item.getRemainingFireTicks() <= 0) {
            if (item.tickCount % 14 == 0)
                level.sendParticles(FleshParticles.FLY.get(),
                        item.getX(), item.getY() + 0.35, item.getZ(), 1, 0.25, 0.15, 0.25, 0.0);
            return;
        }

        Binding curse = held.binding();
        double x = item.getX();
        double y = item.getY() + 0.25;
        double z = item.getZ();
        level.playSound(null, x, y, z, FleshTierSounds.CURSE_BURN.get(), SoundSource.BLOCKS,
                2.0F, 0.9F + level.random.nextFloat() * 0.2F);
        level.playSound(null, x, y, z, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.9F, 0.55F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 26, 0.2, 0.35, 0.2, 0.03);
        level.sendParticles(ParticleTypes.FLAME, x, y, z, 24, 0.2, 0.25, 0.2, 0.05);
        level.sendParticles(ModParticles.BLOOD.get(), x, y, z, 20, 0.2, 0.2, 0.2, 0.2);
        level.sendParticles(FleshParticles.FLY.get(), x, y + 0.3, z, 14, 0.5, 0.4, 0.5, 0.0);

        // A held id that no longer resolves is shown as "?".
        net.minecraft.network.chat.Component name = curse == null
                ? Component.literal("?") : curse.name(held.level());
        // Every server player within 16 blocks of the item gets the burn notice on the action bar.
        for (ServerPlayer near : level.getEntitiesOfClass(ServerPlayer.class, item.getBoundingBox().inflate(16.0)))
            near.displayClientMessage(Component.translatable("message.binding.curse_burned",
                            name.copy().withStyle(ChatFormatting.RED))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);

        // Credits the owner if it is a server player, or else the nearest player within 16 blocks.
        Player burner = item.getOwner() instanceof ServerPlayer p ? p : level.getNearestPlayer(item, 16.0);
        if (burner != null) ModTriggers.fire(burner, "shed");
        // Discarding the item destroys the curse with it; it is not returned to anyone.
        if (!item.isRemoved()) item.discard();
    }
}
